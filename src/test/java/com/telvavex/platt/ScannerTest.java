/*
 * Runs the barcode scanner end to end under Robolectric. setUp launches MainActivity and grants
 * the camera permission. openScanner has the page's "Android" interface start ActivityCapture,
 * backgrounds MainActivity, and fires surfaceCreated so the camera starts. showToCamera renders a
 * barcode with ZXing into a synthetic NV21 frame and hands it to the camera's preview callback.
 * Results then land in MainActivity's URL after restart().resume(), in QRCodeActivity, or back in
 * the scanner page's URL, depending on the scan URL. Page calls drive surface size, camera
 * visibility, flashlight, maps and leaving the scanner.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.manateeworks.CameraManager;
import com.telvavex.platt.scanner.ActivityCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Every page URL the tests expect is this prefix plus a relative path.
     */
    private static final String PREFIX = "https://m.acme.example/";
    /**
     * Frame size of every synthetic preview frame; showToCamera indexes rows by WIDTH.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private ActivityController<MainActivity> main;
    private ActivityCapture scanner;

    @Before
    public void setUp() {
        AppReset.reset();
        main = AppReset.launch(new Intent(Intent.ACTION_MAIN));
        // Granted before any scanner opens, so the camera can start on surface creation.
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The store page asks for the scanner; it opens over MainActivity and its camera surface comes up. */
    private void openScanner(String scanUrl) {
        // The object the main page reaches as "Android" in JavaScript; calling showScanner here
        // stands for the page's call.
        PlattWebViewClient android = (PlattWebViewClient) shadowOf(webView(main.get())).getJavascriptInterface("Android");
        android.showScanner(scanUrl);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing and stopping MainActivity as the scanner covers it lets restart().resume() later
        // run its return handling.
        main.pause().stop();
        scanner = Robolectric.buildActivity(ActivityCapture.class, intent).setup().get();
        assertEquals(PREFIX + scanUrl, lastUrl(scannerWebView()));
        SurfaceView preview = preview();
        // Robolectric's fake surface never reports creation on its own, so every registered
        // callback is told here to start the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    private SurfaceView preview() {
        return scanner.findViewById(R.id.scannerPreview);
    }

    private WebView scannerWebView() {
        return scanner.findViewById(R.id.scannerWebView);
    }

    private ScannerWebViewClient page() {
        return (ScannerWebViewClient) shadowOf(scannerWebView()).getJavascriptInterface("Android");
    }

    private static void showToCamera(String text, BarcodeFormat format) throws Exception {
        showToCamera(text, format, false);
    }

    /** The camera hands a preview frame (NV21) showing the code, level or turned by 90 degrees, to whoever asked for one. */
    private static void showToCamera(String text, BarcodeFormat format, boolean turned) throws Exception {
        boolean square = format == BarcodeFormat.QR_CODE;
        // QR codes render at 300x300, linear formats at 400x120, leaving room inside the 640x480
        // frame at the 60-pixel offset either way.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, square ? 300 : 400, square ? 300 : 120);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter size: 640 * 480
        // * 3 / 2 = 460,800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // Chroma 128 means no color and luma 255 means white, so the frame starts as a blank white
        // image.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Dark modules go to luma 0 with a 60-pixel margin; swapping x and y
                    // transposes the code so its bars run the other way.
                    frame[((turned ? x : y) + 60) * WIDTH + (turned ? y : x) + 60] = 0;
                }
            }
        }
        // Runs work already posted to the main thread, such as camera setup, before the frame
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(CameraManager.get().camera).invokePreviewCallback(frame);
    }

    @Test
    public void searchScanLoadsTheProductSearchWithTheBarcodeType() throws Exception {
        // Each case is text, format, the expected barCodeType value, and whether the code is
        // turned.
        Object[][] cases = {
                {"4006381333931", BarcodeFormat.EAN_13, 13, false},
                {"4006381333931", BarcodeFormat.EAN_13, 13, true},
                {"036000291452", BarcodeFormat.UPC_A, 12, false},
                {"00123456789012", BarcodeFormat.ITF, 25, false},
                {"ABC-123", BarcodeFormat.CODE_128, 0, false}};
        for (Object[] c : cases) {
            openScanner("Scanner.aspx?scan=search");
            page().showScannerCamera();
            showToCamera((String) c[0], (BarcodeFormat) c[1], (Boolean) c[3]);
            assertTrue(scanner.isFinishing());

            // MainActivity comes back to the front and must load the search page; its static
            // barcode is cleared once used.
            main.restart().resume();
            assertEquals(PREFIX + "Products.aspx?search=" + c[0] + "&barCodeType=" + c[2] + "&start=0",
                    lastUrl(webView(main.get())));
            assertNull(MainActivity.barcode);
        }
    }

    @Test
    public void changeVansScanCallsThePage() throws Exception {
        openScanner("Scanner.aspx?scan=changevans");
        page().showScannerCamera();
        showToCamera("VAN'7\\", BarcodeFormat.CODE_128);
        assertTrue(scanner.isFinishing());

        main.restart().resume();
        // The quote and backslash are escaped so the value stays one JavaScript string literal.
        assertEquals("javascript:changeVans('VAN\\'7\\\\');", lastUrl(webView(main.get())));
    }

    @Test
    public void qrCodeOnTheDefaultPageOpensTheQrCodeScreen() throws Exception {
        PlattWebViewClient client = (PlattWebViewClient) shadowOf(webView(main.get())).getWebViewClient();
        // The scanner link is handled in-app and starts the scanner with the default scan URL;
        // peek leaves that intent queued.
        assertTrue(client.shouldOverrideUrlLoading(webView(main.get()), PREFIX + "Home.aspx?open=scanner"));
        assertEquals(MainActivity.DEFAULT_SCAN_URL,
                shadowOf(main.get()).peekNextStartedActivity().getStringExtra("scanUrl"));
        openScanner(MainActivity.DEFAULT_SCAN_URL);

        // Scanning starts by itself, three seconds after the page has loaded.
        shadowOf(scannerWebView()).getWebViewClient().onPageFinished(scannerWebView(), PREFIX + MainActivity.DEFAULT_SCAN_URL);
        // Sleeps past the three-second delay so scanning is running when the frame arrives.
        Thread.sleep(3500);
        showToCamera("WIFI:S:Shop;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);

        // A QR result opens QRCodeActivity with the raw text in "data" and closes the scanner.
        Intent qr = shadowOf(scanner).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("WIFI:S:Shop;T:WPA;P:secret;;", qr.getStringExtra("data"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cycleScanGoesToThePageAndScanningGoesOn() throws Exception {
        openScanner("Scanner.aspx?scan=cycle");
        WebView webView = scannerWebView();
        SurfaceView preview = preview();
        // Baseline height; loading the cycle page, or the expand call, doubles it.
        int collapsed = preview.getLayoutParams().height;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PREFIX + "Scanner.aspx?scan=cycle", null);
        // The size change is posted, so the looper must run before it shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(collapsed * 2, preview.getLayoutParams().height);

        // In cycle mode each scan needs startScanning again, and the result reloads the scanner
        // page instead of closing it.
        scanner.startScanning();
        showToCamera("BIN 12/A", BarcodeFormat.CODE_128);
        // The barcode is URL-encoded (space as %20, '/' as %2F) and the format name is added as
        // type.
        assertEquals(PREFIX + "Scanner.aspx?scan=cycle&barcode=BIN%2012%2FA&type=CODE_128", lastUrl(webView));
        assertFalse(scanner.isFinishing());

        scanner.startScanning();
        showToCamera("BIN 13/B", BarcodeFormat.CODE_128);
        assertEquals(PREFIX + "Scanner.aspx?scan=cycle&barcode=BIN%2013%2FB&type=CODE_128", lastUrl(webView));
    }

    @Test
    public void pageCallsDriveTheScanner() throws Exception {
        openScanner("Scanner.aspx?scan=transfer");
        ScannerWebViewClient page = page();
        SurfaceView preview = preview();
        int collapsed = preview.getLayoutParams().height;

        page.expandCycleScannerSurface();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(collapsed * 2, preview.getLayoutParams().height);
        page.collapseCycleScannerSurface();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(collapsed, preview.getLayoutParams().height);

        // The page loads twice; hiding the camera stops the scanning that both loads would start.
        for (int i = 0; i < 2; i++) {
            shadowOf(scannerWebView()).getWebViewClient().onPageFinished(scannerWebView(), PREFIX + "Scanner.aspx?scan=transfer");
        }
        page.showScannerCamera();
        page.hideScannerCamera();
        // Sleeps past the auto-start delay of both loads; the hidden camera must still ignore the
        // frame, so the URL stays unchanged.
        Thread.sleep(3500);
        showToCamera("ABC-123", BarcodeFormat.CODE_128);
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(PREFIX + "Scanner.aspx?scan=transfer", lastUrl(scannerWebView()));
        page.showScannerCamera();
        showToCamera("ABC-123", BarcodeFormat.CODE_128);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(PREFIX + "Scanner.aspx?scan=transfer&barcode=ABC-123&type=CODE_128", lastUrl(scannerWebView()));

        // Flash support is reported first so toggleFlashlight switches between torch and off.
        shadowOf(scanner.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        page.toggleFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraManager.get().camera.getParameters().getFlashMode());
        page.toggleFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraManager.get().camera.getParameters().getFlashMode());

        page.openMapsApp();
        assertEquals(Uri.parse("geo:"), shadowOf(scanner).getNextStartedActivity().getData());

        // Leaving with a path closes the scanner, and MainActivity loads that path when it
        // resumes.
        page.stopScanningAndGoTo("Transfers.aspx?done=1");
        assertTrue(scanner.isFinishing());
        main.restart().resume();
        assertEquals(PREFIX + "Transfers.aspx?done=1", lastUrl(webView(main.get())));
    }
}
