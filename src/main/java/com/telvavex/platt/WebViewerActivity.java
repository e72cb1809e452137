package com.telvavex.platt;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewerActivity extends Activity {

	/**
	 * Static so the last page outlives the activity instance; it is shared by all viewers.
	 */
	private static String url = "";
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_viewer);

		// Get the url from the calling intent, unless a recreated viewer has its last page
		if (savedInstanceState == null || TextUtils.isEmpty(url)) {
			url = getIntent().getStringExtra("url");
		}
		progressBar = (ProgressBar)findViewById(R.id.webViewerProgressBar);
		TextView title = (TextView) findViewById(R.id.actionBarScreenTitle);

		// Setup the webview to load url web page and show progress
 		webView = (WebView)findViewById(R.id.webViewerWebView);
 		WebSettings webSettings = webView.getSettings();
 		webView.setWebViewClient(new PlattWebViewClient(progressBar, this, webView, title));

 		// Enable pinch to zoom and on screen buttons
 		webSettings.setUseWideViewPort(true);
 		webSettings.setLoadWithOverviewMode(true);
 		webSettings.setSupportZoom(true);
 		webSettings.setBuiltInZoomControls(true);
 		webSettings.setAllowFileAccess(false);

 		// Setup the layout for this activity
		setupActionBar();
 	}

	// Remember the current page so it is loaded again when the activity restarts
	@Override
	protected void onStop() {
		super.onStop();
		// Saved on stop because onStart reloads url; without this a restart would return to the
		// first page.
		url = webView.getUrl();
	}

	// Load the url each time the activity starts
	@Override
	protected void onStart() {
		super.onStart();
 		// Runs on every start, including the first right after onCreate; this is the only place a
 		// page is loaded.
 		webView.loadUrl(url);
	}

	// Catch the back button if web view can go back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through WebView history first and only closes the activity when no history is
	    // left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	// Show the title and turn the cart button into a close button
	private void setupActionBar() {
	    View actionBar = findViewById(R.id.webViewerActionBar);
	    TextView title = (TextView) actionBar.findViewById(R.id.actionBarScreenTitle);
	    title.setVisibility(View.VISIBLE);
	    ImageButton imgButton = (ImageButton)actionBar.findViewById(R.id.actionBarCartButton);
	    imgButton.setImageResource(R.drawable.actionbar_close);
	    imgButton.setOnClickListener(closeButtonListener);
	}

	// Set the app's cookies and close the viewer
	public void closeWebViewer() {
	    // The viewer's cookies are handed back to the application before finishing, so this cast
	    // needs ApplicationClass to be the app's application class.
	    ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();
	    applicationClass.setCookies();
	    this.finish();
	}

	private View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeWebViewer();
		}
	};
}
