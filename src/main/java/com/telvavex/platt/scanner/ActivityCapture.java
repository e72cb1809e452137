/*
 * Shows a camera preview above a WebView that loads the scanner page, and decodes preview frames
 * with ZXing one at a time while scanning is on. onCreate works out the page URL and its "scan"
 * query value. The surface callbacks open and close the camera driver. startScanning and
 * showScannerCamera turn scanning on and ask for one frame. onPreviewFrame tries the frame as it
 * is and then turned, asks for another frame on failure, and on success turns scanning off and
 * hands the text to handleDecode, where the page's scan type picks where the result goes.
 */
package com.telvavex.platt.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.manateeworks.CameraManager;
import com.telvavex.platt.MainActivity;
import com.telvavex.platt.QRCodeActivity;
import com.telvavex.platt.R;
import com.telvavex.platt.ScannerWebViewClient;

import java.io.IOException;
import java.util.Collections;

/**
 * The scanner: the camera preview above the scanner page. Preview frames are decoded one at a time
 * until a code is read, which then goes where the scan type of the page says.
 */
public class ActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * A scanned code, the format it was read as and the scan type of the page that asked for it.
     */
    public static class Barcode {
        /**
         * The decoded text; type holds BarcodeFormat.toString() of the format it was read as.
         */
        public String code;
        public String type;
        /**
         * The page's "scan" query value, an empty string when the page URL has none.
         */
        public String scanType;

        public Barcode(String code, String type, String scanType) {
            this.code = code;
            this.type = type;
            this.scanType = scanType;
        }
    }

    /**
     * Page path without MainActivity.urlPrefix; both the page load and the result URL are built by
     * putting the prefix in front of it.
     */
    private String scanUrl;
    /**
     * Never null after onCreate, so the equals calls in handleDecode need no null check.
     */
    private String scanType;
    private SurfaceView previewView;
    private WebView webView;
    /**
     * Preview height taken from the layout at creation, the base for both expansion (twice it) and
     * collapse.
     */
    private int collapsedHeight;
    /**
     * Set true only by startScanning; set false by hideScannerCamera, onDestroy and a successful
     * decode. While false, onPreviewFrame drops frames and surfaceCreated requests none.
     */
    private boolean scanning = false;
    /**
     * One reader serves every decode; decode resets it after each attempt so no state carries over
     * between frames.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner);

        // A missing or empty extra falls back to the default scan URL.
        scanUrl = getIntent().getStringExtra("scanUrl");
        if (TextUtils.isEmpty(scanUrl)) {
            scanUrl = MainActivity.DEFAULT_SCAN_URL;
        }
        // For example "Scanner.aspx?scan=search" gives "search".
        scanType = Uri.parse(scanUrl).getQueryParameter("scan");
        if (scanType == null) {
            scanType = "";
        }

        // TRY_HARDER makes the reader spend more time per frame looking for a code.
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));

        previewView = (SurfaceView) findViewById(R.id.scannerPreview);
        previewView.getHolder().addCallback(this);
        // Read before any resize, so it is the layout's own height and not an expanded one.
        collapsedHeight = previewView.getLayoutParams().height;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.scannerProgressBar);
        webView = (WebView) findViewById(R.id.scannerWebView);
        webView.setWebViewClient(new ScannerWebViewClient(webView, this, progressBar));
        webView.loadUrl(MainActivity.urlPrefix + scanUrl);
    }

    @Override
    protected void onDestroy() {
        // Cleared before the camera closes, so a late frame callback neither decodes nor asks for
        // another frame.
        scanning = false;
        CameraManager.get().closeDriver();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The driver is opened on every surface creation, because surfaceDestroyed closes it.
            // If scanning is already on, a frame is requested so decoding goes on with the new
            // surface.
            CameraManager.get().openDriver(holder);
            CameraManager.get().startPreview();
            if (scanning) {
                CameraManager.get().requestPreviewFrame(this);
            }
        } catch (IOException e) {
            // The failure is only logged and no frame is requested, so nothing is scanned until
            // the surface is created again.
            Log.e("Scanner", "Camera could not be opened", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraManager.get().closeDriver();
    }

    /**
     * Takes preview frames until one decodes.
     */
    public void startScanning() {
        // Posted to the UI thread, so the flag and the frame request are set there even when this
        // is called from another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                scanning = true;
                CameraManager.get().requestPreviewFrame(ActivityCapture.this);
            }
        });
    }

    public void hideScannerCamera() {
        runOnUiThread(new Runnable() {
            public void run() {
                // With the flag cleared, a frame that is still pending is ignored and no new one
                // is requested.
                scanning = false;
                previewView.setVisibility(View.GONE);
            }
        });
    }

    public void showScannerCamera() {
        runOnUiThread(new Runnable() {
            public void run() {
                previewView.setVisibility(View.VISIBLE);
            }
        });
        // startScanning posts its own runnable after the one above, so the preview is made visible
        // before the frame request runs.
        startScanning();
    }

    /**
     * Enlarges the preview for cycle counting.
     */
    public void surfaceExpansion() {
        // For example, a collapsed height of 200 px gives 400 px.
        setPreviewHeight(collapsedHeight * 2);
    }

    public void surfaceCollapse() {
        setPreviewHeight(collapsedHeight);
    }

    private void setPreviewHeight(final int height) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The existing params are changed and set back, because setLayoutParams is what
                // makes the view lay out again.
                ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
                layoutParams.height = height;
                previewView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Returning without a new request ends the request loop once scanning is off.
        if (!scanning) {
            return;
        }
        // Only the first width*height bytes are read, the luminance plane of the preview frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result == null) {
            // Codes held across a portrait screen lie turned in the camera's frame: read it once more turned.
            byte[] turned = new byte[size.width * size.height];
            // Turns the frame a quarter turn clockwise: pixel (x, y) moves to row x, column
            // height-1-y of a frame that is height wide. In a 4 x 2 frame, (0,0) lands at index 1
            // and (3,1) at index 6.
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    turned[x * size.height + size.height - 1 - y] = data[y * size.width + x];
                }
            }
            // Width and height swap places for the turned frame.
            result = decode(turned, size.height, size.width);
        }
        if (result == null) {
            // Each failed frame asks for exactly one next frame, so decoding goes on frame by
            // frame until a code is read or scanning is turned off.
            CameraManager.get().requestPreviewFrame(this);
            return;
        }
        // Cleared before the result is handled, so a frame already under way is dropped.
        scanning = false;
        handleDecode(result.getText(), result.getBarcodeFormat());
    }

    private Result decode(byte[] data, int width, int height) {
        // The crop covers the whole frame; false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame with no readable code gives null, which makes the caller try the turned
            // frame and then the next frame.
            return null;
        } finally {
            // Runs in finally, so the reader is reset after both a success and a failure.
            reader.reset();
        }
    }

    /**
     * Search and change-van scans go back to MainActivity, other QR codes to the QR code screen,
     * and every other code to the scanner page.
     */
    private void handleDecode(String code, BarcodeFormat format) {
        // These two scan types leave the result in MainActivity.barcode and close the scanner.
        if (scanType.equals("search") || scanType.equals("changevans")) {
            MainActivity.barcode = new Barcode(code, format.toString(), scanType);
            finish();
        } else if (format == BarcodeFormat.QR_CODE) {
            Intent intent = new Intent(this, QRCodeActivity.class);
            intent.putExtra("data", code);
            startActivity(intent);
            finish();
        } else {
            // Any other code reloads the scanner page with barcode and type query values added.
            // For example "Scanner.aspx?scan=x" with an EAN_13 code 123 ends in
            // "?scan=x&barcode=123&type=EAN_13". The activity stays open and scanning stays off
            // until startScanning runs again.
            webView.loadUrl(Uri.parse(MainActivity.urlPrefix + scanUrl).buildUpon()
                    .appendQueryParameter("barcode", code)
                    .appendQueryParameter("type", format.toString())
                    .build().toString());
        }
    }
}
