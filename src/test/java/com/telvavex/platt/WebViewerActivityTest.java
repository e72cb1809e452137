/*
 * Drives WebViewerActivity through Robolectric and checks that the ShowWebViewer action resolves
 * to it. The viewer must load the url extra without adding an Android JavaScript interface, title
 * the action bar from the finished page, and keep its current page across restart and recreation.
 * On close it must copy the application's cookie dictionary into CookieManager and then finish. A
 * second test checks that a store link passed to the client closes the viewer, and each test calls
 * AppReset.reset before building its own activity.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewerActivityTest {

    private static final String PAGE = "https://www.supplier.example/datasheet";

    @Test
    public void viewerShowsThePageAndHandsTheCookiesBackOnClose() {
        AppReset.reset();
        Intent intent = new Intent("com.telvavex.platt.intent.action.ShowWebViewer").putExtra("url", PAGE);
        // Resolving the action through the package manager shows that the manifest routes it to
        // the viewer, not only that the class can be built directly.
        assertEquals(WebViewerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ActivityController<WebViewerActivity> controller = Robolectric.buildActivity(WebViewerActivity.class, intent).setup();
        WebViewerActivity viewer = controller.get();
        WebView webView = viewer.findViewById(R.id.webViewerWebView);
        assertEquals(PAGE, lastUrl(webView));
        // Other sites' pages get no bridge into the app.
        assertNull(shadowOf(webView).getJavascriptInterface("Android"));

        // The page's title in the action bar.
        shadowOf(webView).pushEntryToHistory(PAGE);
        // onPageFinished is called by hand here, and the title shown must match what the WebView
        // reports.
        PlattWebViewClient client = (PlattWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, PAGE);
        TextView title = viewer.findViewById(R.id.actionBarScreenTitle);
        assertEquals(webView.getTitle(), title.getText().toString());

        // A restart reloads the last page; back walks the history.
        shadowOf(webView).pushEntryToHistory(PAGE + "/page2");
        // Pushing page2 first makes it the current history entry, so the restart must reload page2
        // rather than the url extra.
        controller.pause().stop().restart().resume();
        assertEquals(PAGE + "/page2", lastUrl(webView));
        // A true result means the key was consumed, and exactly one goBack invocation shows that
        // back went through the history.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Rotation keeps the page too.
        shadowOf(webView).pushEntryToHistory(PAGE + "/page3");
        controller.recreate();
        // recreate builds a new activity instance, so the viewer and its WebView have to be looked
        // up again.
        viewer = controller.get();
        assertEquals(PAGE + "/page3", lastUrl(viewer.findViewById(R.id.webViewerWebView)));

        // Close hands the cookies to the app and finishes.
        ((ApplicationClass) viewer.getApplication()).cookieDict.put("PlattForceLogin", "PlattForceLogin=1");
        ImageButton close = viewer.findViewById(R.id.actionBarCartButton);
        // The close control uses the cart button's id but shows the close drawable.
        assertEquals(R.drawable.actionbar_close, shadowOf(close.getDrawable()).getCreatedFromResId());
        // Checked first so that finishing afterwards can only come from the click.
        assertFalse(viewer.isFinishing());
        close.performClick();
        assertEquals("PlattForceLogin=1", CookieManager.getInstance().getCookie(".storefront.example"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void storeLinkClosesTheViewer() {
        AppReset.reset();
        Intent intent = new Intent("com.telvavex.platt.intent.action.ShowWebViewer").putExtra("url", PAGE);
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, intent).setup().get();
        WebView webView = viewer.findViewById(R.id.webViewerWebView);
        PlattWebViewClient client = (PlattWebViewClient) shadowOf(webView).getWebViewClient();
        // A link on the store host that carries pfapp=1 must finish the viewer rather than load
        // inside it.
        client.shouldOverrideUrlLoading(webView, "https://m.acme.example/Home.aspx?pfapp=1");
        assertTrue(viewer.isFinishing());
    }
}
