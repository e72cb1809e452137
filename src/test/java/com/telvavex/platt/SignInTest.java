/*
 * Checks under Robolectric that launching MainActivity with a saved account makes a hidden WebView
 * fill in and post the sign-in form once, and load STORE_PAGE on later launches or when a saved
 * value is missing. RecordingWebView replaces WebView's loadUrl so that each load runs the
 * client's page-load callbacks and records the WebView. startAndFinishSignInPage launches the app,
 * drains the main looper and picks the non-main WebView from that record, while setUp seeds the
 * saved values each test starts from.
 */
package com.telvavex.platt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.RecordingWebView.class)
public class SignInTest {

    /**
     * Pages load as in a browser, calling the client back; every WebView that loads one is kept, so
     * that the hidden sign-in WebView can be found.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so one list spans every shadowed WebView; setUp and startAndFinishSignInPage
         * clear it so one launch's WebViews never mix with another's.
         */
        static final List<WebView> loaded = new ArrayList<>();
        @RealObject WebView realWebView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Runs the client's page-load callbacks so that code waiting for a finished page goes
            // on as it would in a browser.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            loaded.add(realWebView);
        }
    }

    private static final String STORE_PAGE = "https://m.acme.example/?app=android";

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppReset.reset();
        RecordingWebView.loaded.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The quote and backslash in these values test escaping: o'neil must reach the script as
        // o\'neil, and pa\ss'word as pa\\ss\'word, with the backslash doubled and the quote
        // escaped.
        prefs.edit().putString("acctNumPref", "10042").putString("userNamePref", "o'neil")
                .putString("passwordPref", "pa\\ss'word").commit();
    }

    /** Starts MainActivity, lets the hidden page load and returns what that WebView loaded last. */
    private String startAndFinishSignInPage() {
        AppReset.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idle();
        WebView signIn = null;
        for (WebView webView : RecordingWebView.loaded) {
            // Any WebView other than the main one counts, and the last such WebView in load order
            // wins.
            if (webView.getId() != R.id.mainWebView) {
                signIn = webView;
            }
        }
        // Cleared so that a second call in the same test sees only the WebViews from its own
        // launch.
        RecordingWebView.loaded.clear();
        assertNotNull("the sign-in WebView loaded nothing", signIn);
        return shadowOf(signIn).getLastLoadedUrl();
    }

    @Test
    public void savedAccountSignsInOnce() {
        assertEquals("javascript:"
                + "document.MainForm.LoginForm$AccountNumBox.value='10042';"
                + "document.MainForm.LoginForm$UserNameBox.value='o\\'neil';"
                + "document.MainForm.LoginForm$PasswordBox.value='pa\\\\ss\\'word';"
                + "__doPostBack('LoginForm$SignInButton','');", startAndFinishSignInPage());
        // The flag is checked before a second launch, which must load STORE_PAGE rather than post
        // the form again.
        assertTrue(prefs.getBoolean("hasSignedIn", false));

        assertEquals(STORE_PAGE, startAndFinishSignInPage());
    }

    @Test
    public void missingValuePostsNothing() {
        // With no saved password the form must not be posted, so the hidden WebView only loads the
        // store page.
        prefs.edit().remove("passwordPref").commit();
        assertEquals(STORE_PAGE, startAndFinishSignInPage());
    }
}
