package com.telvavex.platt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.manateeworks.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The app keeps its state in statics, which outlive one test in Robolectric's sandbox: this clears
 * them as a new process would, and points push registration at a closed port on this machine.
 * The camera is shared as well: it is released; FileProvider's roots, which lie in each test's own
 * folder, are looked up again.
 */
final class AppReset {

    static void reset() {
        MainActivity.setURL("");
        MainActivity.universalUrl = "";
        MainActivity.query = "";
        MainActivity.externalPlattPath = "";
        MainActivity.barcode = null;
        MainActivity.scanUrl = MainActivity.DEFAULT_SCAN_URL;
        MainActivity.pushUrlPrefix = "http://localhost:9/";
        // shortcutUrl is private, so it is set by reflection.
        ReflectionHelpers.setStaticField(MainActivity.class, "shortcutUrl", "");
        CameraManager.get().closeDriver();
        // A fresh map empties the cache, so the next FileProvider call reads its roots again.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The user goes on to another page, leaves the app and comes back: that page stays. */
    static void browseOnAndComeBack(ActivityController<MainActivity> controller) {
        // Pushing history makes this the last loaded URL without a real page load.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://m.acme.example/Cart.aspx");
        // The activity instance survives a stop and restart, so this checks that coming back does
        // not reload the start page.
        controller.pause().stop().restart().resume();
        assertEquals("https://m.acme.example/Cart.aspx", lastUrl(webView(controller.get())));
    }
}
