/*
 * Robolectric tests of PlattWebViewClient in MainActivity's WebView. They cover which tapped links
 * stay in the WebView and which go to other apps, the dialer, the Play store, the in-app web
 * viewer or voice search. They also cover the offline page after load errors, the location
 * permission prompt, map links, and how the "theforce" cookie is copied into ApplicationClass's
 * cookieDict, saved to shared preferences and put back. Each test launches a fresh activity after
 * AppReset.reset() and reads the results from the shadow activity's started intents and the shadow
 * WebView.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.lastUrl;
import static com.telvavex.platt.AppReset.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlattWebViewClientTest {

    private static final String PREFIX = "https://m.acme.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private PlattWebViewClient client;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        AppReset.reset();
        controller = AppReset.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        webView = webView(activity);
        client = (PlattWebViewClient) shadowOf(webView).getWebViewClient();
        shadow = shadowOf(activity);
    }

    /** An app on the device that shows links of the scheme. */
    private void install(String packageName, String scheme) {
        // A fake app with a VIEW filter for the scheme, so external intents for such links
        // resolve.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Taps the link on the store page: whether the WebView keeps it, and what it started instead. */
    private Intent tap(String url, boolean handled) {
        // Checks first whether the client claimed the link (true) or left it to the WebView
        // (false). It then returns the next started intent, or null if none was started.
        assertEquals(handled, client.shouldOverrideUrlLoading(webView, url));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void storePageLinksGoWhereTheirRulesSay() {
        // Mail and https apps are installed so that external links have a handler to go to.
        install("com.mail", "mailto");
        install("com.maps", "https");

        // An outside training site opens in an external VIEW intent with its URL unchanged.
        Intent browser = tap("https://freetraining.example/course/7", true);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://freetraining.example/course/7", browser.getDataString());

        // The open=voice query starts speech recognition instead of loading a page.
        tap(PREFIX + "Home.aspx?open=voice", true);
        ShadowActivity.IntentForResult voice = shadow.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());

        // Phone links open the dialer with ACTION_DIAL and the number unchanged.
        Intent dial = tap("tel:555-0100", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        // Mail and map links come out in lower case: "Sales" becomes "sales" and "Branch" becomes
        // "branch".
        assertEquals("mailto:sales@acme.example", tap("mailto:Sales@acme.example", true).getDataString());
        assertEquals("https://maps.google.com/?q=branch", tap("https://maps.google.com/?q=Branch", true).getDataString());

        Intent market = tap("https://play.google.com/store/apps/details?id=com.acme.Tools", true);
        assertEquals("market://details?id=com.acme.Tools", market.getDataString());

        // Store pages, their http form and one further host stay in the WebView and start nothing.
        assertNull(tap(PREFIX + "Products.aspx?search=pipe", false));
        assertNull(tap("http://m.acme.example/Cart.aspx", false));
        assertNull(tap("https://www.platt.com/Locations", false));

        // Any other host opens in the in-app web viewer through its own action, with the URL in
        // the "url" extra.
        Intent viewer = tap("https://www.supplier.example/datasheet", true);
        assertEquals("com.telvavex.platt.intent.action.ShowWebViewer", viewer.getAction());
        assertEquals("https://www.supplier.example/datasheet", viewer.getStringExtra("url"));
    }

    @Test
    public void forceSiteOpensOutsideAndDropsTheCookieListUnlessLoggedIn() {
        ApplicationClass app = (ApplicationClass) activity.getApplication();
        // A fresh dictionary holding only the force cookie.
        app.cookieDict = new HashMap<>();
        app.cookieDict.put("theforce", "theforce=abc");

        // Without a login cookie, the force site opens externally and the cookie dictionary is
        // emptied.
        Intent force = tap("https://sales.rexelapps.com/leads", true);
        assertEquals(Intent.ACTION_VIEW, force.getAction());
        assertEquals("https://sales.rexelapps.com/leads", force.getDataString());
        assertTrue(app.cookieDict.isEmpty());

        app.cookieDict.put("theforce", "theforce=abc");
        // With a PlattForceLogin cookie on the app's force domain, the dictionary is kept.
        CookieManager.getInstance().setCookie(".storefront.example", "PlattForceLogin=1");
        tap("https://sales.rexelapps.com/leads", true);
        assertEquals("theforce=abc", app.cookieDict.get("theforce"));
    }

    @Test
    public void loadErrorShowsTheOfflinePageUnlessItFailedItself() {
        // Error code -2 for a store page makes the client load the offline page.
        client.onReceivedError(webView, -2, "host lookup", PREFIX + "Cart.aspx");
        assertEquals(PREFIX + "Offline.aspx", lastUrl(webView));

        webView.loadUrl(PREFIX + "Cart.aspx");
        client.onReceivedError(webView, -2, "host lookup", PREFIX + "Offline.aspx");
        // When the offline page itself fails, nothing is loaded, so there is no reload loop; the
        // last URL stays the cart.
        assertEquals(PREFIX + "Cart.aspx", lastUrl(webView));
    }

    @Test
    public void locationPromptAsksForThePermissionThenAnswersThePage() {
        final List<String> answers = new ArrayList<>();
        // Records each answer as "origin allow retain".
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PREFIX, page);
        // 8732 is the location permission request code, and the page gets no answer before the
        // result.
        assertEquals(8732, shadow.getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(8732, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The page is allowed, and the answer is not kept (retain false).
        assertEquals("[" + PREFIX + " true false]", answers.toString());

        // Granted already: answered at once.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PREFIX, page);
        // Once granted, a second prompt is answered at once, for two answers in all.
        assertEquals(2, answers.size());
    }

    @Test
    public void pageOpensGoogleMaps() {
        PlattWebViewClient android = (PlattWebViewClient) shadowOf(webView).getJavascriptInterface("Android");
        android.openMapsApp();
        Intent maps = shadow.getNextStartedActivity();
        // With no address, a bare "geo:" intent goes to the Google Maps package.
        assertEquals(Uri.parse("geo:"), maps.getData());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        android.openMapsApp("12 Main St, Unit #4");
        // The address is URI-encoded after "geo:0,0?q=": space becomes %20, comma %2C and "#" %23.
        assertEquals("geo:0,0?q=12%20Main%20St%2C%20Unit%20%234", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void forceCookiesAreKeptSavedAndPutBack() {
        ApplicationClass app = (ApplicationClass) activity.getApplication();
        CookieManager cookies = CookieManager.getInstance();
        // A force cookie and a login cookie are set on the site's domain before the page finishes.
        cookies.setCookie(".platt.com", "theforce=abc");
        cookies.setCookie(".platt.com", "PlattForceLogin=yes");
        // Finishing a pfapp page copies the theforce cookie into cookieDict and into the default
        // shared preferences.
        client.onPageFinished(webView, PREFIX + "Home.aspx?pfapp=1");
        assertEquals("theforce=abc", app.cookieDict.get("theforce"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("theforce=abc", prefs.getString("theforce", null));

        // The app's force domain gets the list's cookies back.
        assertFalse(app.isLoggedInAsPlattForceUser());
        app.setCookies();
        assertTrue(app.isLoggedInAsPlattForceUser());
        // Clearing removes the cookies again, so the restore below starts from nothing.
        app.clearCookiesAndCache(activity);
        assertNull(cookies.getCookie(".storefront.example"));

        // MainActivity's resume puts the saved cookie back.
        controller.pause().resume();
        assertEquals("theforce=abc", cookies.getCookie(".storefront.example"));
    }
}
