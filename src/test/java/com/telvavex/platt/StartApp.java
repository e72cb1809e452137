package com.telvavex.platt;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints the page it loads.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68");
        // setup() creates, starts and resumes the activity, so mainWebView has loaded before it is
        // read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        // Nothing is asserted; the URL is only printed.
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
