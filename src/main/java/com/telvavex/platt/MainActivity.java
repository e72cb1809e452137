package com.telvavex.platt;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.telvavex.platt.scanner.ActivityCapture;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * Single activity that hosts the store site in a WebView. The static fields carry the next page,
 * scan results and link data across recreation and in from static callers, and onStart decides
 * which one page to load.
 */
public class MainActivity extends Activity {

    private ProgressBar mainProgressBar;
    private WebView mainWebView;
    private PlattWebViewClient plattWebViewClient;
    /**
     * Non-null means a scan result is waiting. onStart reads it once and then clears it.
     */
    public static ActivityCapture.Barcode barcode;
    public static String query = "";
    /**
     * Page to load on start. onStop saves it, static setters rewrite it, and onCreate rebuilds it
     * only when it is empty or null.
     */
    private static String url = "";
    private Intent notificationIntent;
    private static String shortcutUrl = "";
    private static String regid = "";

    private static Activity mainActivity;

    public static String urlPrefix = "";
    public static String pushUrlPrefix = "";
    public static String urlPostfix = "";

    public static final String DEFAULT_SCAN_URL = "Scanner.aspx?step=1";

    /**
     * Reset to the default after every showScanner call, so a custom scan page applies to one
     * launch only.
     */
    public static String scanUrl = DEFAULT_SCAN_URL;

    private static String version = "";

    private static GeolocationPermissions.Callback geoCallback;
    private static String geoOrigin;
    public static String universalUrl = "";

    // Speech Request Constant
    public static final int SPEECH_REQUEST = 1234;

    //Camera request code
    public static final int CAMERA_REQUEST = 1235;

    //Gallery request code
    public static final int GALLERY_REQUEST = 1236;

    //Stores the photo path used to save a photo.
    String photoPath;

    public Uri mUri;

    public static int maxPhotoDimension = 500;
    public static int photoQuality = 50;

    public static String externalPlattPath = "";

    /**
     * Set when a camera or gallery photo comes back and consumed by onStart, which then calls the
     * page's addPhotoFromAndroid.
     */
    private Boolean wasPhotoRequest = false;

    public boolean isPicForChat = false;

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;
    SharedPreferences prefs;
    Resources resources;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TAG = "GCMDemo";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get started call for appcenter library with analytics and crashes.
        AppCenter.start(getApplication(), "YOUR_APP_CENTER_SECRET",
                Analytics.class, Crashes.class);

        //Create notification channel for status bar notification
        createNotificationChannel();

        //Keep the launching intent for handling a clicked notification.
        notificationIntent = getIntent();

        Uri data = notificationIntent.getData();

        context = getApplicationContext();
        resources = context.getResources();


        //If opened from shortcut on home screen
        if (getIntent().getExtras() != null){
            shortcutUrl = getIntent().getExtras().getString("shortcuturl");
        }

        //Check for universal link load the given page based on the query in the link.
        if (data != null) {

            // This runs before urlPrefix is loaded further down, so isStoreLink falls back to the
            // string resource itself.
            boolean storeLink = isStoreLink(data);

            if (data.getQuery() != null) {

                if (data.getPath() != null) {
                    externalPlattPath = data.getPath();
                }

                // Store query from universal link.
                if (data.getQuery().contains("pfapp")) {
                    // The query is kept for any link carrying "pfapp", but only a store link sets
                    // universalUrl.
                    query = data.getQuery();
                    if (storeLink) {
                        universalUrl = data.toString();
                    }
                }


            }
            // Different urls from app ssl links
            if (storeLink && (data.getPath().contains("Products.aspx") || data.getPath().contains("BranchLocator.aspx") || data.getPath().contains("AccountView.aspx") || data.getPath().contains("/pl/") || data.getPath().contains("ResetPassword.aspx") || data.getPath().contains("CreatePassword.aspx"))) {
                universalUrl = data.toString();
            }

        }

        try {
            // The version feeds both urlPostfix and the push device_type. If the package lookup
            // fails, "4.0" is used.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "4.0";
        }

        //normal item on create
        setContentView(R.layout.activity_main);

        //Get activity variable for getting in static way
        MainActivity.mainActivity = MainActivity.this;

        //Get html elements.
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        mainWebView = (WebView) findViewById(R.id.mainWebView);

        plattWebViewClient = new PlattWebViewClient(mainProgressBar, this, mainWebView, null);
        //Assign web view client to the html element.
        mainWebView.setWebViewClient(plattWebViewClient);

        mainWebView.setBackgroundColor(resources.getColor(R.color.clear));

        //check static variables for values, if not there load them.
        if (TextUtils.isEmpty(urlPrefix)) urlPrefix = getString(R.string.store_url_prefix);

        // The empty check keeps the version from being appended twice when the activity is
        // recreated in the same process. For example, a postfix of "app=1" with version "4.0"
        // becomes "app=1&version=4.0".
        if (TextUtils.isEmpty(urlPostfix)) {
            urlPostfix = getString(R.string.store_url_postfix);
            urlPostfix += "&version=" + version;
        }

        if (TextUtils.isEmpty(url)) {
            SettingsManager sm = new SettingsManager(this);
            String deviceId = sm.getDeviceId();

            // urlPostfix already holds the version here, so the start page has the form
            // prefix?postfix&version=V&deviceid=ID.
            url = urlPrefix + "?" + urlPostfix + "&deviceid=" + deviceId;
        }


        if (TextUtils.isEmpty(pushUrlPrefix)) pushUrlPrefix = getString(R.string.push_url_prefix);
        //Set up web view for reuse
        SettingsManager settingsManager = new SettingsManager(this);
        settingsManager.setupSignInWebView();

        // This must follow the assignments of context and pushUrlPrefix above, because the
        // background registration reads both.
        registerWithGCM();
    }


    /**
     * Whether the link is an http(s) link on the store's own host.
     */
    private boolean isStoreLink(Uri link) {
        String prefix = TextUtils.isEmpty(urlPrefix) ? getString(R.string.store_url_prefix) : urlPrefix;
        String storeHost = Uri.parse(prefix).getHost();
        String host = link.getHost();
        String scheme = link.getScheme();
        // A URI missing a host or scheme, such as a relative or opaque one, never counts as a
        // store link.
        if (storeHost == null || host == null || scheme == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        storeHost = storeHost.toLowerCase(Locale.US);
        return host.equals(storeHost) || host.endsWith("." + storeHost) || storeHost.endsWith("." + host);
    }

    /**
     * setIntent is not called, so getIntent() keeps the launching intent. onStart reads
     * notificationIntent instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        //Set current intent to the new intent.
        notificationIntent = intent;
    }

    /**
     * Used to save state (url, search results) when screen rotate allowing landscape and portrait modes.
     **/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mainWebView.saveState(outState);
    }

    /**
     * Allows landscape and portrait view states.
     **/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mainWebView.restoreState(savedInstanceState);
    }


    /**
     * Assures whenever coming from different activity that there is a valid cookie.
     **/
    @Override
    public void onResume() {
        super.onResume();
        ((ApplicationClass) this.getApplicationContext()).forceCookieExists();
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DESTROY", "We were destroyed");
    }




    /**
     * Save mainWebView URL before the activity is killed or resumed
     */
    @Override
    protected void onStop() {
        super.onStop();
        // getUrl() may return null. onCreate then treats url as empty and rebuilds the start page.
        url = mainWebView.getUrl();
    }

    /**
     * On start for main activity from backgrounded, run this to get or reload the correct url
     * User is sent in from tocs, chat, notification or the scanner scan.
     */
    @Override
    protected void onStart() {
        super.onStart();

        String messageType="";

        try {

            if (notificationIntent != null) {
                // getStringExtra returns null when the extra is absent. The catch below turns the
                // resulting exception into an empty messageType.
                messageType = notificationIntent.getStringExtra("messageType").toLowerCase(Locale.US);
            }

        } catch (Exception ex) {

            messageType = "";
        }

        //handle app shortcut for sign in call the switch also

        if (shortcutUrl != "" && shortcutUrl != null) {
            // A missing camera permission keeps shortcutUrl set, so onRequestPermissionsResult can
            // tell the request came from the shortcut.
            switch(shortcutUrl){
                case "launchscanner":
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.CAMERA},
                                PlattWebViewClient.PERMISSIONS_REQUEST_CAMERA);

                    } else {
                        mainWebView.loadUrl(url);
                        showScanner("Scanner.aspx?scan=search");
                        shortcutUrl="";
                    }
                    break;
                default:
                    // Any other shortcut value is treated as a page path relative to urlPrefix.
                    mainWebView.loadUrl(urlPrefix+shortcutUrl);
                    shortcutUrl="";
                    break;


        }
        }


            //Received back from scanner with a search query parameter.
        else if (MainActivity.barcode != null) {

            // Only the first matching branch of this chain runs per start, in this order:
            // shortcut, scan, photo, notification, links, then url.
            switch (MainActivity.barcode.scanType) {

                case "search":
                    // This rewrites url to the barcode search, and the next line then loads it.
                    setBarcodeSearch(MainActivity.barcode.code, MainActivity.barcode.type);
                    // set search to search query
                    mainWebView.loadUrl(url);
                    break;

                case "changevans":
                    changeVan(MainActivity.barcode);
                    break;

                //Other scan types need no page change.
                default:
                    break;


            }
            // Cleared so a later start does not repeat the scan.
            MainActivity.barcode = null;

            //send back from camera and Gallery for takePicture
        } else if(wasPhotoRequest){

            //Load current photo into the image array and signal js to user the uploaded photo.
            mainWebView.loadUrl("javascript:addPhotoFromAndroid();");
            // Reset so the page is told about the photo only once.
            wasPhotoRequest = false;

        } else if (!messageType.isEmpty()) {


            //Handle push notification local notification here based pm messageType
            if (messageType.contentEquals("vaninventory")) {

                // Only "vaninventory" and "chat" change the page. Any other message type loads
                // nothing on this start.
                mainWebView.loadUrl(urlPrefix + "MyVan.aspx?show=inventory");
            } else if (messageType.contentEquals("chat")) {

                mainWebView.loadUrl(urlPrefix + "Chat.aspx");
            }
            // handled once: later starts keep the page the user went on to
            notificationIntent = null;


        } else if (!universalUrl.isEmpty() && universalUrl.contains("pfapp")) {


            // The link already has a query, since it contains "pfapp", so the postfix is joined
            // with "&".
            mainWebView.loadUrl(universalUrl+ "&"+urlPostfix);

            universalUrl = "";


        } else if (!query.isEmpty() && universalUrl.contains("Products.aspx") || universalUrl.contains("CutSheets")) {

            // load the search from the universal link.
            mainWebView.loadUrl(universalUrl + "&"+urlPostfix);
            universalUrl = "";

        } else if (!externalPlattPath.isEmpty() && externalPlattPath.contains("/pl/")) {

            // External /pl/ paths load against this fixed base, not urlPrefix.
            String baseUrl = "https://store.example";

            // load the external path inside app
            mainWebView.loadUrl(baseUrl+externalPlattPath);
            // Cleared so the path is loaded only once.
            externalPlattPath = "";

        } else if (!universalUrl.isEmpty() && (universalUrl.contains("BranchLocator.aspx") || universalUrl.contains("AccountView.aspx") || universalUrl.contains("Products.aspx") || universalUrl.contains("ResetPassword.aspx") || universalUrl.contains("CreatePassword.aspx"))) {

            mainWebView.loadUrl(universalUrl);
            universalUrl = "";

            //otherwise load the MainActivity url
        } else {



            // Fallback that reloads the page saved in onStop or set by a static setter.
            mainWebView.loadUrl(url);

        }

    }

    /**
     * Override onKeyDown method to capture Back button - this is the device back buttons
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mainWebView.canGoBack()) {
            // Back first walks the WebView history, and leaves the activity only when there is
            // none.
            mainWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the result of the camera and location permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PlattWebViewClient.PERMISSIONS_REQUEST_CAMERA: {
                // Shortcut case. shortcutUrl is cleared first so the next onStart does not request
                // the permission again. The start page loads either way, and the scanner opens
                // only on a grant.
                if(shortcutUrl != ""){
                    shortcutUrl="";
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        mainWebView.loadUrl(url);
                        showScanner("Scanner.aspx?scan=search");

                    } else {
                       mainWebView.loadUrl(url);
                    }
                    break;
                }

                // Page-triggered case. The scanner opens only on a grant and not for a chat photo.
                // isPicForChat is reset only on a grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(!this.isPicForChat) {
                        showScanner(scanUrl);
                    }

                    this.isPicForChat = false;


                }

                break;
            }
            // The stored geolocation callback is invoked only on a grant with a non-empty origin,
            // and never retained. On denial it is dropped without being invoked. Both fields are
            // cleared either way.
            case PlattWebViewClient.PERMISSIONS_REQUEST_LOCATION: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && geoCallback != null){
                    if(geoOrigin != null && geoOrigin.isEmpty() == false){
                        geoCallback.invoke(geoOrigin, true, false);
                    }
                }
                geoCallback = null;
                geoOrigin = null;
            }
        }
    }

    /**
     * Held until the location permission result arrives. A newer call replaces an unanswered one.
     */
    public static void setLocationCallback(GeolocationPermissions.Callback callback, String origin){
        geoCallback = callback;
        geoOrigin = origin;
    }

    /**
     * Gets the cookie manager; no cookies are removed.
     */
    public void clearCookies(Context context){
        CookieManager cookieManager = CookieManager.getInstance();

    }

    /**
     * Start the function in the sub-activity for checking for a new Barcode.
     * Uses android scanner.
     */
    public void showScanner(String url) {
        Intent activity = new Intent("com.telvavex.platt.intent.action.ShowScanner");

        activity.putExtra("scanUrl", url);
        startActivity(activity);
        // Runs after the scanner is launched, so the next scan uses the default page unless
        // scanUrl is set again.
        scanUrl = DEFAULT_SCAN_URL;

    }

    /**
     * Sets the url to a text search for the given query.
     */
    public static void setSearchQuery(String query) {
        try {
            // If encoding throws, the raw query is used. For example, "wire nut" encodes as
            // "wire+nut".
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Just don't encode it
        }

        // Each search starts from result 0.
        url = urlPrefix + "Products.aspx?search=" + query + "&start=0";
    }

    /**
     * Sets the url to a search for the given Barcode.
     */
    public static void setBarcodeSearch(String code, String type) {
        StringBuffer modifiedURL = new StringBuffer();
        modifiedURL.append(urlPrefix + "Products.aspx?search=");
        try {
            // If encoding throws, the search value stays empty while the type and start are still
            // appended.
            modifiedURL.append(URLEncoder.encode(code, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("Error encoding barcode", e.getMessage());
        }
        modifiedURL.append("&barCodeType=" + getTypeCode(type));

        modifiedURL.append("&start=0");

        url = modifiedURL.toString();
    }

    /**
     * Calls the page's changeVans function with the scanned Barcode.
     */
    private void changeVan(ActivityCapture.Barcode barcode) {

        mainProgressBar.setVisibility(View.VISIBLE);

        // Escape the code so it stays inside the JavaScript string literal.
        String code = barcode.code == null ? null
                : barcode.code.replace("\\", "\\\\").replace("'", "\\'");

        StringBuffer jsFunction = new StringBuffer();
        jsFunction.append("javascript:changeVans('" +
                code + "');");

        mainWebView.loadUrl(jsFunction.toString());

    }


    public static void setPreference() {
    }

    /**
     * Determines the integer value of the bar code type
     */
    private static int getTypeCode(String type) {
        // Unlisted formats, including QR codes, map to 0.
        int typeCode;
        if ("EAN_13".contentEquals(type)) {
            typeCode = 13;
        } else if ("UPC_A".contentEquals(type)) {
            typeCode = 12;
        } else if ("ITF".contentEquals(type)) {
            typeCode = 25;
        } else {
            typeCode = 0;  //Puts default value as QRCode and such
        }
        return typeCode;
    }

    /**
     * Sets the url to load when the activity starts.
     */
    public static void setURL(String url) {
        MainActivity.url = url;
    }



    /**
     * Get the MainActivity while in PlattWebViewClient.
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }




    /**
     * Handles the results of voice search, camera and gallery requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled or failed results change nothing, so wasPhotoRequest stays false.
        if (resultCode == RESULT_OK) {
            //Photo Helper for getting the right photo path
            PhotoHelper photoHelper = new PhotoHelper(this, maxPhotoDimension, photoQuality);
            switch (requestCode) {
                //Speech Recognition
                case SPEECH_REQUEST:
                    List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The recognizer lists results best match first, so only the top one is
                    // searched.
                    setSearchQuery(results.get(0));
                    mainWebView.loadUrl(url);
                    break;
                //Photo from Camera
                case CAMERA_REQUEST:

                    // This reads the static PhotoHelper.photoPath set when the capture file was
                    // created.
                    photoHelper.setPhotoFromCamera();

                    ApplicationClass applicationClass = (ApplicationClass)getApplication();

                    // onStart acts on this flag by calling the page's addPhotoFromAndroid.
                    wasPhotoRequest = true;
                    Uri uri = applicationClass.aPhotoUri;

                    // Withdraws the read and write access to the photo URI that was granted for
                    // the capture.
                    context.revokeUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                    break;
                //Photo from Gallery.
                case GALLERY_REQUEST:

                    photoHelper.setPhotoFromGallery(data.getData());
                    wasPhotoRequest = true;

                    break;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // google cloud messaging registration Id

    private void registerWithGCM() {

        // Registration is attempted only when Play services report SUCCESS. Otherwise no token is
        // sent.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty result, either never stored or stored by another app version, makes the
            // background task register anew.
            regid = getRegistrationId(context);
            registerInBackground();
        }

    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The Integer.MIN_VALUE default never equals a real versionCode, so an ID without a stored
        // version is treated as missing.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     *
     */
    private void registerInBackground() {

        // Registration and the HTTP post block, so they run off the main thread.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                // A cached ID skips gcm.register but is still sent to the push service on every
                // launch.
                if (regid.isEmpty()) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regid;

                        // Persist the regID - no need to register again.

                        storeRegistrationId(context, regid);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        // no id to send: the server keeps the device's last token
                        return msg;
                    }
                }
                sendRegistrationIDToPlatt(regid);

                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Send application's GCM registration ID to the push web service
     */
    private void sendRegistrationIDToPlatt(String registrationID) {
        // device_type combines the versionName, for example "android-4.0".
        String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "<soap:Body>\n" +
                "<SetDeviceTokenAndID xmlns=\"http://push.store.example/\">\n" +
                "<device_id>" + new SettingsManager(this).getDeviceId() + "</device_id>\n" +
                "<device_token>" + registrationID + "</device_token>\n" +
                "<device_type>android-" + version + "</device_type>\n" +
                "</SetDeviceTokenAndID>\n" +
                "</soap:Body>\n" +
                "</soap:Envelope>\n";

        HttpClient httpclient;
        HttpPost httpPost;

        httpclient = new DefaultHttpClient();
        // pushUrlPrefix must end with a path separator, because the endpoint name is appended
        // directly. urlPrefix follows the same rule for page names.
        httpPost = new HttpPost(pushUrlPrefix + "Notifier.asmx");

        // Make soap post request
        try {
            StringEntity entity = new StringEntity(soapMessage, HTTP.UTF_8);
            entity.setContentType("text/xml");
            httpPost.setHeader("Content-Type", "text/xml; charset=UTF-8");
            httpPost.setHeader("SOAPAction", "http://push.store.example/SetDeviceTokenAndID");
            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);
            Log.w("HTTPStatus", response.getStatusLine().toString());

        } catch (ClientProtocolException e) {
            Log.w("Soap Error: ", e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.w("Soap Error: ", e.toString());
        } catch (IOException e) {
            Log.w("Soap Error: ", e.toString());
        } catch (Exception se) {
            Log.w("Unknown Error: ", se.toString());
        } finally {
            // Runs whatever the outcome, so the client's connections are always released.
            httpclient.getConnectionManager().shutdown();
        }
    }



    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regID   registration ID
     */
    private void storeRegistrationId(Context context, String regID) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regID);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously. This runs on the registration background thread.
        editor.commit();
    }

    /**
     * This only sets url. The cart page loads on the next onStart.
     */
    public static void showCart(){
        //Navigate to cart when cart button is pressed.
        url = urlPrefix + "ShoppingCartView.aspx?" + urlPostfix;

    }

    public static void showWorkOrder(){

        url = urlPrefix + "MyVan.aspx?show=workorder&" + urlPostfix;

    }


    private void createNotificationChannel(){

        // Notification channels exist only on API 26 and above. Re-creating an existing channel
        // only updates its name and description.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notification";
            String description = "Notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Notifications posted on API 26+ must use this same channel id, or they are not
            // shown.
            NotificationChannel notificationChannel = new NotificationChannel("M_CH_ID", name, importance);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

}
