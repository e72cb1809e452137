/*
 * Robolectric tests of the URL that MainActivity's WebView loads on a plain launch, for store
 * links, for links of other hosts, for shortcuts and for voice search, and of the static setters
 * that are read on the next start. MainActivity keeps its state in statics that outlive a test in
 * the sandbox, so each test starts from AppReset.reset(). Activities are built through
 * AppReset.launch and checked through the shadow WebView's last loaded URL. Permission results and
 * activity results are delivered by hand through the shadow activity.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.browseOnAndComeBack;
import static com.telvavex.platt.AppReset.lastUrl;
import static com.telvavex.platt.AppReset.launch;
import static com.telvavex.platt.AppReset.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.microsoft.appcenter.AppCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The query the app adds to store URLs, expected in several assertions below.
     */
    private static final String POSTFIX = "app=android&version=6.63";

    @Before
    public void setUp() {
        AppReset.reset();
    }

    /**
     * Builds the kind of VIEW intent that a tapped link delivers to the app.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void launchStartsAppCenterMakesTheChannelAndLoadsTheStorePage() {
        // Sets ANDROID_ID to a known value, so the deviceid parameter of the home URL can be
        // checked exactly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();

        assertTrue(AppCenter.isConfigured());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("M_CH_ID"));
        // A plain launch loads the home page with POSTFIX and then the device id.
        assertEquals("https://m.acme.example/?" + POSTFIX + "&deviceid=a1b2c3", lastUrl(webView(activity)));

        // Rotation keeps the page.
        shadowOf(webView(activity)).pushEntryToHistory("https://m.acme.example/Products.aspx?search=pipe");
        // recreate stands in for a rotation; the page last pushed to the history must come back
        // rather than the home page.
        controller.recreate();
        WebView webView = webView(controller.get());
        assertEquals("https://m.acme.example/Products.aspx?search=pipe", lastUrl(webView));

        // Back walks the page history.
        shadowOf(webView).pushEntryToHistory("https://m.acme.example/");
        shadowOf(webView).pushEntryToHistory("https://m.acme.example/Cart.aspx");
        // true means the key was consumed: the WebView went back once instead of the activity
        // finishing.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void storeLinksOpenTheirPages() {
        String pfapp = "https://m.acme.example/Products.aspx?search=pipe&pfapp=1";
        // A pfapp link keeps its own query, and POSTFIX is added after it.
        assertEquals(pfapp + "&" + POSTFIX, lastUrl(webView(launch(view(pfapp)).get())));

        // Each launch leaves state in statics, so the next link starts from a reset.
        AppReset.reset();
        String reset = "https://m.acme.example/ResetPassword.aspx?token=t1";
        // A password reset link is loaded unchanged, with no POSTFIX.
        assertEquals(reset, lastUrl(webView(launch(view(reset)).get())));

        AppReset.reset();
        String branches = "https://m.acme.example/BranchLocator.aspx";
        ActivityController<MainActivity> controller = launch(view(branches));
        assertEquals(branches, lastUrl(webView(controller.get())));
        // Coming back from the background must not load the launch link again over the page the
        // user went on to.
        browseOnAndComeBack(controller);

        AppReset.reset();
        controller = launch(view("https://m.acme.example/pl/copper-pipe?ref=mail"));
        // A "/pl/" link is mapped to a page on another host, and its query is dropped.
        assertEquals("https://store.example/pl/copper-pipe", lastUrl(webView(controller.get())));
        browseOnAndComeBack(controller);
    }

    @Test
    public void linksOfAnotherHostDoNotOpenTheAppsPages() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The manifest's link filter matches the store host only.
        assertFalse(pm.queryIntentActivities(view("https://m.acme.example/Products.aspx?pfapp=1"), 0).isEmpty());
        assertTrue(pm.queryIntentActivities(view("https://other.example/Products.aspx?pfapp=1"), 0).isEmpty());

        MainActivity activity = launch(view("https://other.example/Products.aspx?search=x&pfapp=1")).get();
        // A foreign link started by hand is ignored and the home page loads; only the prefix is
        // checked because the device id is not fixed here.
        assertTrue(lastUrl(webView(activity)).startsWith("https://m.acme.example/?" + POSTFIX + "&deviceid="));
    }

    @Test
    public void scannerShortcutAsksForTheCameraThenOpensTheSearchScanner() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).putExtra("shortcuturl", "launchscanner")).get();
        ShadowActivity shadow = shadowOf(activity);
        // 8731 is the request code of the camera permission request that the shortcut makes.
        assertEquals(8731, shadow.getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the granted result is handed to the
        // activity directly.
        activity.onRequestPermissionsResult(8731, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scanner = shadow.getNextStartedActivity();
        assertEquals("com.telvavex.platt.intent.action.ShowScanner", scanner.getAction());
        // The scanner opens with the search scan type.
        assertEquals("Scanner.aspx?scan=search", scanner.getStringExtra("scanUrl"));
        // One scanner only.
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            // The loop drains every other started intent and fails if a second scanner was
            // started.
            assertFalse(scanner.getAction().equals(next.getAction()));
        }
    }

    @Test
    public void anyOtherShortcutLoadsItsPage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).putExtra("shortcuturl", "ShoppingCartView.aspx")).get();
        // Any other shortcut value is a page path that is put after the store prefix.
        assertEquals("https://m.acme.example/ShoppingCartView.aspx", lastUrl(webView(activity)));
    }

    @Test
    public void voiceSearchLoadsTheFirstResult() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The object behind the page's "Android" JavaScript interface is the PlattWebViewClient.
        PlattWebViewClient android = (PlattWebViewClient) shadowOf(webView(activity)).getJavascriptInterface("Android");
        android.showVoice();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // 1234 is the request code of the speech recognition request.
        assertEquals(1234, request.requestCode);
        ArrayList<String> results = new ArrayList<>(Arrays.asList("copper wire", "copper fire"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        // Only the first result is used: its space is encoded as "+", and start=0 is added.
        assertEquals("https://m.acme.example/Products.aspx?search=copper+wire&start=0", lastUrl(webView(activity)));
    }

    @Test
    public void settersChooseThePageOfTheNextStart() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        String prefix = "https://m.acme.example/";
        // URLs in the order of the switch cases below: "/" is encoded as %2F, and the format
        // EAN_13 becomes barCodeType=13.
        String[] expected = {
                prefix + "Chat.aspx",
                prefix + "Products.aspx?search=3%2F4+elbow&start=0",
                prefix + "Products.aspx?search=0123456789012&barCodeType=13&start=0",
                prefix + "ShoppingCartView.aspx?" + POSTFIX,
                prefix + "MyVan.aspx?show=workorder&" + POSTFIX};
        for (int i = 0; i < expected.length; i++) {
            // Each setter runs while the activity is stopped, and its page must be the one loaded
            // on restart and resume.
            controller.pause().stop();
            switch (i) {
                case 0: MainActivity.setURL(prefix + "Chat.aspx"); break;
                case 1: MainActivity.setSearchQuery("3/4 elbow"); break;
                case 2: MainActivity.setBarcodeSearch("0123456789012", "EAN_13"); break;
                case 3: MainActivity.showCart(); break;
                // Covers the last case, i = 4.
                default: MainActivity.showWorkOrder(); break;
            }
            controller.restart().resume();
            assertEquals(expected[i], lastUrl(webView(controller.get())));
        }
    }
}
