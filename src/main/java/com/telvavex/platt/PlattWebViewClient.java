/*
 * Decides where each link navigation in the app's WebView goes, and exposes native features to the
 * page's scripts under the name "Android". The constructor configures the WebView (JavaScript, DOM
 * storage, app cache, a chrome client that handles location prompts) and fills the static URL
 * prefix and postfix once per process. shouldOverrideUrlLoading then sends each URL to another
 * app, the scanner, voice search, a PDF download or the web viewer activity, or lets the WebView
 * load it. The page-load callbacks drive the progress bar and title, and after pages whose URL
 * contains "pfapp" they copy cookies into ApplicationClass.cookieDict and persist the "theforce"
 * cookie in the default SharedPreferences. Camera, gallery and speech requests use request codes
 * from MainActivity, with the requested photo width and quality left in MainActivity statics,
 * while PDFs are fetched and opened by a background AsyncTask.
 */
package com.telvavex.platt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavex.platt.scanner.ActivityCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PlattWebViewClient extends WebViewClient {
      /**
       * Request code that showWebViewerWithResult passes to startActivityForResult, so the parent
       * activity's result handler can tell the viewer's result apart.
       */
      static final int WEB_REQUEST=1;
    /**
     * Static, so the most recently constructed client sets it for all of them; it holds the
     * package versionName, or "4.0" when the package lookup fails.
     */
    private static String version;
    private ProgressBar progressBar;
    private Activity parentActivity;
    private TextView pageTitle;
    private WebChromeClient webChromeClient;
    /**
     * Static and filled from string resources only while empty, so the first client constructed in
     * the process fixes both values for every later client. urlPrefix decides which URLs load in
     * place and is the base of the offline page.
     */
    private static String urlPrefix="";
    private static String urlPostfix="";

    /**
     * Request codes for requestPermissions; the activity's permission callback has to compare
     * against these same values.
     */
    public static final int  PERMISSIONS_REQUEST_CAMERA = 8731;
    public static final int  PERMISSIONS_REQUEST_LOCATION = 8732;

    ActivityCapture scannerActivity;

    public PlattWebViewClient() {
        super();
    }
    /**
     * Configures the given WebView's settings and chrome client but does not call
     * setWebViewClient, so the caller attaches this client itself.
     */
    public PlattWebViewClient(ProgressBar progressBar, Activity activity, WebView webView, TextView pageTitle) {
        WebSettings webSettings = webView.getSettings();

        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "4.0";
        }

        webChromeClient = new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Without the location permission, the callback and origin are parked in
                // MainActivity so they can be answered once the user responds to the system
                // prompt. With it, the origin is allowed at once, and retain=false keeps the
                // WebView from remembering that grant.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.setLocationCallback(callback, origin);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION);
                } else {
                    callback.invoke(origin, true, false);
                }
            }
        };

       // setWebContentsDebuggingEnabled exists only from API 19, and is limited to debug builds.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.DEBUG)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The cache path is set before app cache is enabled further down.
        webSettings.setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());

        webSettings.setJavaScriptEnabled(true);
        // the web viewer shows other sites' pages, which get no access to the app
        if (!(activity instanceof WebViewerActivity)) {
            // Registering this object makes every @JavascriptInterface method below callable from
            // the page's scripts; those calls arrive on a WebView background thread, not the UI
            // thread.
            webView.addJavascriptInterface(this, "Android");
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        webView.setWebChromeClient(webChromeClient);

        this.progressBar = progressBar;
        parentActivity = activity;
        this.pageTitle = pageTitle;
        if(TextUtils.isEmpty(urlPrefix)) {
            urlPrefix = activity.getString(R.string.store_url_prefix);
        }

        if(TextUtils.isEmpty(urlPostfix)) {
            urlPostfix = activity.getString(R.string.store_url_postfix);
            // The version is appended once, when the postfix is first filled, so a later client
            // cannot append a second "&version=".
            urlPostfix += "&version=" + version;
        }
    }

    /**
     * Returns true when the URL was handed elsewhere and false to let the WebView load it. The
     * checks run in order and the first match wins. Most match by substring, so a page URL that
     * merely contains "tel:" in its query is dialed rather than loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading( WebView  view,  String url) {
        super.shouldOverrideUrlLoading(view, url);
        // Matching uses this lowercased copy, and so do the dial, email and map intents built from
        // uri. The external-site, PDF and web viewer paths keep the original url, so
        // case-sensitive paths survive there.
        String urlLowercase = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(urlLowercase);

        // A "pfapp" URL closes the web viewer, but processing continues, so the same URL is still
        // routed by the checks below.
        if(url.contains("pfapp") && view.getId()== R.id.webViewerWebView)
        {
            parentActivity.finish();
        }

        // these sites are opened in the external browser
        if(url.contains("ewingfoley") || url.contains("freetraining") || url.contains("projects.platt.com")
                || url.contains("testprojects.platt.com"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            parentActivity.startActivity(intent);
            return true;
        }

        // the "open" query parameter can ask for the scanner or the voice search
        String openParam = "";
        // getQueryParameter throws UnsupportedOperationException on opaque URIs such as "mailto:"
        // links. Catching it leaves openParam empty, and a missing parameter yields null. Either
        // way neither comparison below matches.
        try {
            openParam = uri.getQueryParameter("open");
        } catch (Exception e) {
        }

        if("scanner".equals(openParam))
        {
            Log.d("Opening", "scanner");
            showScanner(MainActivity.DEFAULT_SCAN_URL);
            return true;
        }

        if("voice".equals(openParam))
        {
            Log.d("Opening", "voice");
            showVoice();
            return true;
        }

        // Matches any URL containing ".pdf", even in its query, as well as the download page.
        // Downloads are handled natively rather than loaded in the WebView.
        if(urlLowercase.contains(".pdf") || urlLowercase.contains("downloaditm.aspx?penc="))
        {
            if(urlLowercase.contains("http://"))
            {
                //convert link to https if http
                url = url.replace("http://","https://");
            }

            downloadPdf(url);
            return true;
        }
        else if(urlLowercase.contains("tel:"))
        {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            parentActivity.startActivity(intent);
            return true;
        }else if(urlLowercase.contains("mailto:"))
        {
            // Handed to the mail app through the same resolve-then-start pattern as showMap.
            showEmail(uri);
            return true;
        }
        else if(urlLowercase.contains("maps.google.com") || urlLowercase.contains("www.google.com/maps"))
        {
            showMap(uri);
            return true;
        }else if(urlLowercase.contains("plattforce.platt.com") || urlLowercase.contains("sales.rexelapps.com")) {

            // Outside the web viewer, the URL is handed to whatever app handles ACTION_VIEW. When
            // urlPrefix contains "mtest", the target is swapped for the test host. The cookie
            // cache is cleared unless the user is logged in as that kind of user. Inside the web
            // viewer, false lets the page load in place.
            if(!parentActivity.getClass().getName().contains("WebViewerActivity")) {
                ApplicationClass applicationClass = (ApplicationClass) parentActivity.getApplication();

                Log.d("Opening", "web viewer");
                if (urlPrefix.contains("mtest"))
                    url = "https://testforce.platt.com";

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                parentActivity.startActivity(intent);

                if (!applicationClass.isLoggedInAsPlattForceUser()) {
                    applicationClass.cookieDict.clear();
                }
                return true;
            }

            return false;
        }
        else if (
             (urlLowercase.contains("market.android.com") || urlLowercase.contains("play.google.com"))
                && urlLowercase.contains("details?id=")) {

            // get package name
            Uri u = Uri.parse(url);
            // The market: scheme lets the store app open the listing. If no app handles it,
            // startActivity throws ActivityNotFoundException; returning false in the catch lets
            // the WebView load the web page instead.
            String packageName = u.getQueryParameter("id");

            // open link in market
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                parentActivity.startActivity(i);
                return true;
            } catch (Exception anfe) {
                // market app not available
                return false;
            }
        }
        else if(urlLowercase.startsWith(urlPrefix)  || urlLowercase.startsWith(urlPrefix.replace("https://", "http://"))|| isPlattHost(uri) || parentActivity.getClass().getName().contains("WebViewerActivity"))
        {
            //Load the page normally
            return false;
        }else
        {
            // open web viewer activity
            Log.d("Opening", "web viewer");
            // Any other URL opens in the web viewer activity rather than in the main WebView.
            showWebViewer(url);
            return true;
        }

    }

    /**
     * Accepts only http or https URIs whose host equals the domain or ends with a dot plus the
     * domain. A subdomain therefore passes, while a longer host that merely ends in the same
     * letters without the dot fails. The caller passes a lowercased Uri, so case never affects the
     * match.
     */
    private static boolean isPlattHost(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equals(scheme) || "http".equals(scheme))) {
            return false;
        }
        return host.equals("platt.com") || host.endsWith(".platt.com");
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        super.onPageStarted(webview, url, favicon);
        // The progress bar is optional; a null bar is skipped here and in onPageFinished.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);

        // extract cookie setting for this page
        ApplicationClass applicationClass = ((ApplicationClass)parentActivity.getApplicationContext());

        // Created lazily here so the puts below always have a map to write into.
        if (applicationClass.cookieDict == null) {
            applicationClass.cookieDict = new HashMap<String, String>();
        }

        if (pageTitle != null) {
            pageTitle.setText(webview.getTitle());
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if(url.contains("pfapp"))
        {
            CookieManager cookieManager = CookieManager.getInstance();
            // Only acts when the cookie string returned for that domain contains "force" in any
            // letter case.
            String cookies = cookieManager.getCookie(".platt.com");
            if(cookies!=null && cookies.toLowerCase().contains("force")) {
                SharedPreferences preferences = PreferenceManager.
                        getDefaultSharedPreferences(parentActivity.getApplicationContext());

                SharedPreferences.Editor edit = preferences.edit();

                // save all the cookies for this page into the list
                String[] cookieList = cookies.split(";");
                // Each piece is keyed by its trimmed name, and the value stored is the whole
                // trimmed "name=value" text. For example, "a=1; theforce=xyz" stores "theforce" →
                // "theforce=xyz". Entries from earlier pages stay until something clears the map.
                for (int i = 0; i < cookieList.length; i++) {
                    String[] cookiePart = cookieList[i].split("=");
                    applicationClass.cookieDict.put(cookiePart[0].trim(), cookieList[i].trim());
                }

                // look for a "theforce" entry and if found set the preference
                if (!applicationClass.cookieDict.isEmpty()) {
                    // The preference therefore holds the full "theforce=..." pair, not just the
                    // value; commit writes it synchronously.
                    if (applicationClass.cookieDict.get("theforce") != null) {
                        edit.putString("theforce", applicationClass.cookieDict.get("theforce"));
                        edit.commit();
                    }
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Any failed load is replaced by the offline page under urlPrefix. The "offline.aspx"
        // check stops an endless reload when that page itself fails to load.
        if(!failingUrl.toLowerCase(Locale.ENGLISH).contains("offline.aspx")) {
            view.loadUrl(urlPrefix + "Offline.aspx");
        }
    }

    public void showWebViewer(String url)
    {
        // An implicit action string, resolved by whichever activity declares this action; the
        // target URL travels in the "url" extra.
        Intent intent = new Intent("com.telvavex.platt.intent.action.ShowWebViewer");
        intent.putExtra("url", url);
        parentActivity.startActivity(intent);
    }

    public void showWebViewerWithResult(String url)
    {
        Intent intent = new Intent("com.telvavex.platt.intent.action.ShowWebViewer");
        intent.putExtra("url", url);
        // Same as showWebViewer, but the result comes back to the parent activity under
        // WEB_REQUEST.
        parentActivity.startActivityForResult(intent, WEB_REQUEST);
    }

    public void showMap(Uri geoLocation)
    {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(geoLocation);
        // resolveActivity returns null when no app handles the URI. In that case nothing happens,
        // instead of startActivity throwing.
        if (sendIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            parentActivity.startActivity(sendIntent);
        }
    }

    public void showEmail(Uri uri)
    {

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(uri);
        if (sendIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            parentActivity.startActivity(sendIntent);
        }
    }

    private void downloadPdf(String url)
    {
        // Each call needs a new task, because an AsyncTask instance can only be executed once. The
        // URL goes through the constructor, so the execute argument is ignored.
        PdfDownloader pdfDownloader = new PdfDownloader(url);
        pdfDownloader.execute((String) null);
    }

    private void requestCameraPermission(){

        if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // If we do not have permission, we should request it.
            ((MainActivity)parentActivity).isPicForChat=true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(parentActivity,
                        new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            } else {
                ActivityCompat.requestPermissions(parentActivity,
                        new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }


    //region JAVASCRIPT INTERFACE

    @JavascriptInterface
    public void showScanner(String scanUrl)
    {
        // The scan URL is stored even when the permission is missing. Without the permission, only
        // the request is made. With it, the scanner opens only when the parent is a MainActivity.
        MainActivity.scanUrl = scanUrl;

        // check for camera permission
        if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // no camera permission, so request it
            ActivityCompat.requestPermissions(parentActivity,
                    new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
        else if(parentActivity instanceof MainActivity) {

            // we have access to the camera, so show scanner
            ((MainActivity) parentActivity). showScanner(scanUrl);
        }
    }

    @JavascriptInterface
    public void showVoice() {

        // no permission required for voice search
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // "web_search" is the value of RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, which tunes
        // recognition for short search phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "web_search");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Platt Product Search");

        // The recognized text comes back to the parent activity under MainActivity.SPEECH_REQUEST.
        parentActivity.startActivityForResult(intent, MainActivity.SPEECH_REQUEST);
    }

    @JavascriptInterface
    public void getPhotoFromCamera(int width, int quality) {

        // set up application values
        ApplicationClass application = ((ApplicationClass)parentActivity.getApplication());
        Context context = parentActivity.getApplicationContext();

        // check for camera permission
        String permissions[] = {Manifest.permission.CAMERA };
        // Without the camera permission, this requests it with code 1 and returns without opening
        // the camera.
        if (!ApplicationClass.hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(parentActivity, permissions, 1 );
            return;
        }

        // Width and quality are left in MainActivity statics for whatever processes the captured
        // photo.
        MainActivity.maxPhotoDimension = width;
        MainActivity.photoQuality = quality;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(parentActivity.getPackageManager()) != null) {
            File photoFile = null;

            PhotoHelper photoHelper = new PhotoHelper(parentActivity, width, quality);
            try {
                // An IOException leaves photoFile null, which skips the launch below without
                // telling the page.
                photoFile = photoHelper.setupPhotoFile(parentActivity.getApplicationContext());
            }
            catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(parentActivity.getApplicationContext(),
                        "com.telvavex.platt.fileprovider",
                        photoFile);

                List<ResolveInfo> resInfoList=context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Read and write access to the content URI is granted to every app that can handle
                // the capture intent, so whichever one the user picks can write the photo there.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                parentActivity.startActivityForResult(intent, MainActivity.CAMERA_REQUEST);
                // The URI is kept on the application object so it is still available when the
                // capture result arrives.
                application.aPhotoUri=photoURI;
            }
        }
    }

    @JavascriptInterface
    public void getPhotoFromGallery(int width, int quality) {
        MainActivity.maxPhotoDimension = width;
        MainActivity.photoQuality = quality;

        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The chooser is started from MainActivity.getMainActivity(), not parentActivity, so the
        // pick result always returns to that activity under GALLERY_REQUEST.
        MainActivity.getMainActivity().startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                MainActivity.GALLERY_REQUEST);
    }

    @JavascriptInterface
    public String getCurrentPhoto() {
        // Hands the page whatever PhotoHelper currently holds as its photo.
        return PhotoHelper.getCurrentPhoto();
    }


    /**
     * Downloads and opens one PDF off the UI thread; every toast and dialog is posted back through
     * runOnUiThread.
     */
    private class PdfDownloader extends AsyncTask<String, Integer, String> {
        String pdfUrl;

        public PdfDownloader(String pdfUrl)
        {
            this.pdfUrl = pdfUrl;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // save the pdf into the app's "Pdf" files dir

            File directory = parentActivity.getExternalFilesDir("Pdf");


            // obtain file name from the URL
            String name = FilenameUtils.getName(pdfUrl);

            // FilenameUtils.getName keeps everything after the last slash, query included. So
            // "…/file.pdf?x=1" fails this test, has neither "penc" nor "dt", and becomes
            // "file.pdf%3Fx%3D1.pdf". A download-page name instead takes its "penc" value and gets
            // ".pdf" added.
            if( !name.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ) {
                // not a .pdf name, so build one from the query and add a .pdf extension
                Uri aUri = Uri.parse(name);
                String someFileName  = "";

                if(aUri.getQueryParameter("penc")!=null && !aUri.getQueryParameter("penc").isEmpty()) {
                    someFileName = aUri.getQueryParameter("penc");
                } else if(aUri.getQueryParameter("dt")!=null && !aUri.getQueryParameter("dt").isEmpty()){
                    String dt = aUri.getQueryParameter("dt");
                    someFileName = "super-tool-day-" + dt;
                }else {
                    someFileName = name;
                }

                try
                {
                    // Encoding turns characters such as '/', '?' and '=' into %XX, so the result
                    // is a single file name inside the Pdf directory. On failure, the unencoded
                    // text is kept.
                    someFileName = URLEncoder.encode(someFileName, "UTF-8");
                }
                catch(UnsupportedEncodingException ex)
                {
                    Log.e("Error encoding filename", ex.getMessage());
                }

                name = someFileName + ".pdf";
            }

            // create the file if it doesnt already exist
            File file = new File(directory, name);
            // An existing file of the same name is opened directly without downloading it again.
            if(!file.exists()) {
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    showDownloadStartedToast();

                    // The file is created and opened before the connection, so a failed connection
                    // also leaves a file behind for the catch block to delete.
                    file.createNewFile();

                    fos = new FileOutputStream(file);

                    // get a stream of bytes from the web url
                    URL url = new URL(pdfUrl);
                    URLConnection conn = url.openConnection();
                    is = conn.getInputStream();

                    // copy the stream to the local file
                    IOUtils.copy(is,fos);

                    // make sure we clear up
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(fos);
                    IOUtils.closeQuietly(is);
                    // The partial file is deleted so the exists check above does not later open a
                    // truncated PDF. Returning here skips the open step.
                    file.delete();
                    showDownloadErrorAlert(e);

                    Log.e("Error downloading pdf", e.getMessage());
                    return null;
                }
            }

            try {
                openPdf(file);
            }
            catch(ActivityNotFoundException ex) {
                showPDFReaderErrorAlert(ex);

                Log.e("Error opening pdf", ex.getMessage());
            }

            return null;
        }

        private void showDownloadStartedToast() {
            // toast must be shown on the UI thread
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(parentActivity.getApplicationContext(), "Download started.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Builds the dialog with parentActivity as its context; it only reports that the download
         * failed, without showing the exception text.
         */
        private void showDownloadErrorAlert(final Exception ex) {
            // dialog must be shown on the UI thread
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String title = parentActivity.getString(R.string.download_error_title);
                    String message = parentActivity.getString(R.string.download_error_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        private void showPDFReaderErrorAlert(final Exception ex) {
            // dialog must be shown on the UI thread
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Same dialog pattern as showDownloadErrorAlert, with the no-PDF-reader texts.
                    String title = parentActivity.getString(R.string.pdf_reader_error_title);
                    String message = parentActivity.getString(R.string.pdf_reader_error_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        protected void openPdf(File file)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Same FileProvider authority as the camera photo, so the file under the app's
            // external files dir is shared as a content URI.
            Uri uriForFile = FileProvider.getUriForFile(parentActivity.getApplicationContext(),
                    "com.telvavex.platt.fileprovider",
                    file);
            intent.setDataAndType(uriForFile, "application/pdf");

            // The read grant lets the chosen viewer open the content URI. setFlags replaces any
            // flags already set on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            parentActivity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openMapsApp()
    {
        Uri gmmIntentUri = Uri.parse("geo:");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Limited to the Google Maps package, so no other map app is offered; the bare "geo:" URI
        // just opens the map.
        mapIntent.setPackage("com.google.android.apps.maps");

        parentActivity.startActivity(mapIntent);

    }

    @JavascriptInterface
    public void openMapsApp(String query)
    {
        // Encoding keeps spaces and characters such as '&' inside the q parameter. For example, "1
        // Main St" becomes "geo:0,0?q=1%20Main%20St", which asks Maps to search for that text.
        String encodedQuery = Uri.encode(query);
        String uriString = "geo:0,0?q=" + encodedQuery;
        Uri gmmIntentUri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        parentActivity.startActivity(mapIntent);

    }
    //endregion

}
