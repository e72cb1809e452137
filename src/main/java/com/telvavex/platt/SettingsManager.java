package com.telvavex.platt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SettingsManager {

	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;
	private WebView signInWebView;
	private Activity parentActivity;
	private String deviceId;
	private String accountNumber, userName, password;

	// Constructor
	// Loads the default shared preferences that are used
	// throughout the app
	public SettingsManager (Activity parentActivity) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

	    //get device id
	    deviceId = Settings.Secure.getString(
	            parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

	    // ANDROID_ID can be null, so the telephony device id is the fallback; that call needs the
	    // phone permission and can itself return null.
	    if (deviceId == null) {
	        deviceId = ((TelephonyManager) parentActivity
	                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	    }

		// Assigned after the device id lookup; setupSignInWebView relies on this field, so the
		// constructor must run before it.
		this.parentActivity = parentActivity;

		// Cache the password and user info
		accountNumber = getAcctNum();
		// Cached once: later calls to setUserName or setPassword are not seen by trySignIn until a
		// new SettingsManager is built.
		userName = getUserName();
		password = getPassword();
	}

	/**
	 * Runs on every page load of the sign-in WebView. The flag is set even when a credential is
	 * empty, so an incomplete account is never retried automatically.
	 */
	public void trySignIn () {
		// Return immediately if user has already signed in
		if ( getHasSignedIn() ) {
			return;
		}

		// The login info is cached in the constructor, before any page
		// can finish loading
		if ( !(TextUtils.isEmpty(accountNumber)) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) ) {

			// Builds a javascript: URL that fills the three login boxes and fires the postback;
			// every stored value goes through escapeJs first.
			StringBuffer jsCommands = new StringBuffer();

			// TODO Strings relating to website should be in strings.xml since
			// they could change over time
			jsCommands.append("javascript:")
				.append("document.MainForm.LoginForm$AccountNumBox.value='")
				.append(escapeJs(accountNumber))
				.append("';")
				.append("document.MainForm.LoginForm$UserNameBox.value='")
				.append(escapeJs(userName))
				.append("';")
				.append("document.MainForm.LoginForm$PasswordBox.value='")
				.append(escapeJs(password))
				.append("';")
				.append("__doPostBack('").append("LoginForm$SignInButton','');");

			// Requires setupSignInWebView to have run, otherwise signInWebView is null here.
			signInWebView.loadUrl(jsCommands.toString());
		}

		// Set hasSignedIn pref so sign in does not happen more than once.
		// TODO: How to keep track of never before run vs run but errors? Add hasRun var
		setHasSignedIn(true);
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs (String value) {
		// Assumes a non-null value; the getters default to an empty string, so cached fields are
		// never null.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': escaped.append("\\\\"); break;
				case '\'': escaped.append("\\'"); break;
				case '"': escaped.append("\\\""); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '<': escaped.append("\\u003C"); break;
				case '>': escaped.append("\\u003E"); break;
				case '%': escaped.append("\\u0025"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Must be called after the constructor and before trySignIn; a WebView is only created on the
	 * UI thread.
	 */
	public void setupSignInWebView () {
		signInWebView = new WebView(parentActivity);

		String urlPrefix = parentActivity.getString(R.string.store_url_prefix);
		String urlPostfix = parentActivity.getString(R.string.store_url_postfix);

		// Disable saving of passwords and form data in this WebView. This
		// prevents the user being asked
		// "Would you like to save your password"
		signInWebView.getSettings().setSavePassword(false);
		// JavaScript is needed both for the injected login script and for the HTMLOUT interface.
		signInWebView.getSettings().setJavaScriptEnabled(true);
		signInWebView.getSettings().setSaveFormData(false);

		// Interface exposed to the page's JavaScript; its callback runs on
		// the UI thread
		class JavaScriptInterface
		{
		    @JavascriptInterface
		    public void processHTML(final String html)
		    {
		        parentActivity.runOnUiThread(new Runnable() {
		        	@Override
		        	public void run() {
		        		// Do nothing since accounts page is never displayed
		        		return;
					}
		        });
		    }
		}

		// The page sees this object as window.HTMLOUT; processHTML is the only method it exposes
		// and its result is dropped.
		signInWebView.addJavascriptInterface(new JavaScriptInterface() , "HTMLOUT");

		// Try to sign in after the page finishes loading
		signInWebView.setWebViewClient(new WebViewClient() {

			@Override
            public void onPageFinished(WebView view, String url)
			{
				// trySignIn does nothing once the user has signed in
				trySignIn();
			}
		});

		signInWebView.loadUrl(urlPrefix + "?" + urlPostfix);
	}

	// Setters
	public void setHasSignedIn (Boolean hasSignedIn) {
		// commit writes synchronously and blocks the caller; every setter here follows the same
		// pattern.
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("hasSignedIn", hasSignedIn);
		prefEditor.commit();
	}

	public void setName (String name) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("namePref", name);
		prefEditor.commit();
	}

	public void setEmail (String email) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("emailPref", email);
		prefEditor.commit();
	}

	public void setCell (String cell) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("cellPref", cell);
		prefEditor.commit();
	}

	public void setAcctNum (String acctNum) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("acctNumPref", acctNum);
		prefEditor.commit();
	}

	public void setUserName (String userName) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("userNamePref", userName);
		prefEditor.commit();
	}

	public void setPassword (String password) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("passwordPref", password);
		prefEditor.commit();
	}

	public void setSignedIn (Boolean isSignedIn) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("signedInPref", isSignedIn);
		prefEditor.commit();
	}

	public void setHistoryJson (String historyJson) {
		prefEditor = sharedPrefs.edit();
		prefEditor.putString("historyJsonPref", historyJson);
		prefEditor.commit();
	}

	// Getters
	public Boolean getHasSignedIn () {
		// Defaults to false, so a fresh install always attempts one sign-in.
		return sharedPrefs.getBoolean("hasSignedIn", false);
	}

	public String getName () {
		return sharedPrefs.getString("namePref", "");
	}

	public String getEmail () {
		return sharedPrefs.getString("emailPref", "");
	}

	public String getCell () {
		return sharedPrefs.getString("cellPref", "");
	}

	public String getAcctNum () {
		return sharedPrefs.getString("acctNumPref", "");
	}

	public String getUserName () {
		return sharedPrefs.getString("userNamePref", "");
	}

	public String getPassword () {
		return sharedPrefs.getString("passwordPref", "");
	}

	public Boolean getSignedIn () {
		return sharedPrefs.getBoolean("signedInPref", false);
	}

	public String getHistoryJson () {
		return sharedPrefs.getString("historyJsonPref", "");
	}

	public String getDeviceId () {
		return deviceId;
	}
}
