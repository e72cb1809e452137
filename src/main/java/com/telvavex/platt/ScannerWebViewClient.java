/*
 * Drives the scanner screen's WebView. It enables JavaScript, registers itself as "Android" so the
 * page can control the ActivityCapture scanner, and reacts to page loads. Loads whose URL marks a
 * cycle or transfer scan expand the camera surface as they start. Scan pages start scanning three
 * seconds after they finish, through a single timer that each new matching load or
 * hideScannerCamera cancels. Page scripts can also show or hide the camera, resize its surface,
 * toggle the torch on the CameraManager camera, open a map app, or close the scanner after handing
 * MainActivity a new URL.
 */
package com.telvavex.platt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.manateeworks.CameraManager;
import com.telvavex.platt.scanner.ActivityCapture;

import java.util.Timer;
import java.util.TimerTask;

public class ScannerWebViewClient extends WebViewClient {

    /**
     * Holds the one pending scan start; it is null until the first scan page finishes loading.
     */
    Timer scanTimer=null;

    ProgressBar progressBar;
    ActivityCapture scannerActivity;

    /**
     * progressBar must not be null, because both page callbacks use it without a check. The caller
     * still has to attach this client with setWebViewClient.
     */
    public ScannerWebViewClient(WebView webView,ActivityCapture scannerActivity, ProgressBar progressBar) {
        this.progressBar = progressBar;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.DEBUG)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.addJavascriptInterface(this, "Android");
        this.scannerActivity =scannerActivity;



    }


    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        super.onPageStarted(webview, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
        // Expands the surface as soon as a cycle or transfer scan page starts, before it finishes
        // loading.
        if(url.contains("scan=cycle") || url.contains("scan=transfer"))
        {
            scannerActivity.surfaceExpansion();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        progressBar.setVisibility(View.GONE);

        // start scanning a few seconds after the scan page has loaded; a new load replaces the timer of the last
        if(url.toLowerCase().contains("step=1")||url.toLowerCase().contains("scan=cycle")||url.toLowerCase().contains("scan=transfer")) {
            if(scanTimer!=null)
                scanTimer.cancel();
            // A new Timer is needed because a cancelled Timer rejects further schedules.
            // startScanning then runs on the timer's thread, 3000 ms after the load finishes,
            // unless a later load or hideScannerCamera cancels it first.
            scanTimer=new Timer();
            scanTimer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       scannerActivity.startScanning();
                                   }
                               }
                    , 3000);
        }
    }


    @JavascriptInterface
    public void stopScanningAndGoTo(String path)
    {
        String url=MainActivity.urlPrefix+path;
        // A null or empty path leaves MainActivity's URL untouched; the scanner closes either way.
        if(path !=null && !path.isEmpty()) {
            MainActivity.setURL(url);
        }

        scannerActivity.finish();

    }

    @JavascriptInterface
    public void hideScannerCamera()
    {
        // Cancels a pending start, so a hidden camera does not begin scanning when the timer
        // fires.
        if(scanTimer!=null)
            scanTimer.cancel();

        scannerActivity.hideScannerCamera();
    }

    @JavascriptInterface
    public void expandCycleScannerSurface()
    {
        scannerActivity.surfaceExpansion();
    }
    @JavascriptInterface
    public void collapseCycleScannerSurface()
    {
        scannerActivity.surfaceCollapse();
    }

    @JavascriptInterface
    public void showScannerCamera()
    {
        scannerActivity.showScannerCamera();
    }

    @JavascriptInterface
    public void toggleFlashlight() {
        PackageManager packageManager = scannerActivity.getPackageManager();
        // Toggles the torch only on devices reporting a flash. It uses the camera held by
        // CameraManager, so the scanner must already have opened it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            // Gain a reference to default camera
            Camera camera = CameraManager.get().camera;
            Camera.Parameters cameraParameters = camera.getParameters();

            // Toggle the flashlight state (on/off)
            String mode = Camera.Parameters.FLASH_MODE_OFF;
            // Torch mode turns the light off; any other mode turns the torch on.
            if (Camera.Parameters.FLASH_MODE_TORCH.contentEquals(cameraParameters.getFlashMode())) {
                mode = Camera.Parameters.FLASH_MODE_OFF;
            } else {
                mode = Camera.Parameters.FLASH_MODE_TORCH;
            }
            cameraParameters.setFlashMode(mode);

            // Apply the new camera parameters to the camera
            camera.setParameters(cameraParameters);
        }
    }

    @JavascriptInterface
    public void openMapsApp()
    {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:");
        // Unlike PlattWebViewClient's version, no package is set here, so any app handling "geo:"
        // may answer.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Attempt to start an activity that can handle the Intent
        scannerActivity.startActivity(mapIntent);
    }

}
