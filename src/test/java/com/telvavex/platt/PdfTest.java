/*
 * Robolectric tests of PDF links. A tapped link is downloaded from a local HTTPS server, saved
 * under the "Pdf" external files folder and opened through FileProvider with an ACTION_VIEW
 * intent. When the download or the opening fails, an alert is shown instead. setUp makes a key
 * pair with the JDK's keytool, builds one SSLContext that both serves and trusts that certificate,
 * installs it as HttpsURLConnection's default and starts an HttpsServer on a free loopback port.
 * tap drives the main looper until the app starts an activity or shows an alert.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A small payload that starts with the PDF header; tests compare the saved bytes with it.
     */
    private static final byte[] PDF = "%PDF-1.4 spec sheet".getBytes(StandardCharsets.US_ASCII);

    private HttpsServer server;
    /**
     * Counts every request the server gets, so a test can show that a saved file is reused without
     * a download.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean missingServed;
    private MainActivity activity;
    private PlattWebViewClient client;

    /** Serves PDFs over https on loopback, with a certificate made here that the app's connections trust. */
    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        // The key store lives in the per-test temporary folder, so each test makes a new one.
        File keyStoreFile = new File(folder.getRoot(), "server.p12");
        // The running JDK's keytool makes a self-signed RSA key whose CN and SAN are "localhost",
        // so host name checks for "localhost" pass; its output goes to a log file in the same
        // folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), "keytool.log")).start();
        // A nonzero exit fails the setup before any server starts.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so the self-signed certificate is trusted.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The default factory is process-wide, so HttpsURLConnections that use the default factory
        // trust this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // system.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Paths that contain "missing" get a 404 until missingServed is set; every other path
            // gets 200 with the PDF bytes.
            boolean missing = exchange.getRequestURI().toString().contains("missing") && !missingServed;
            // A length of -1 sends no body; PDF.length sends a fixed-length body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : PDF.length);
            if (!missing) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(PDF);
                }
            }
            // Ends the exchange in both cases, including a 404 where no body stream was opened.
            exchange.close();
        });
        server.start();

        activity = AppReset.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The same client that MainActivity's WebView uses, so taps go through the app's own
        // routing.
        client = (PlattWebViewClient) shadowOf(webView(activity)).getWebViewClient();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String link(String path) {
        // Links use the http scheme, but the server only speaks TLS, so a completed download shows
        // the request went over https.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Taps the link on the store page and waits for the download to end in an opened file or an alert. */
    private Intent tap(String link) throws Exception {
        WebView webView = webView(activity);
        // The client must claim the link, so that the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        // Up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so that
        // work posted there by the download runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // Returns null when the download ended in an alert instead of an opened file.
            if (opened != null || ShadowAlertDialog.getLatestAlertDialog() != null) {
                return opened;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the download neither opened nor failed");
    }

    @Test
    public void pdfLinkDownloadsOverHttpsAndOpensTheSavedFile() throws Exception {
        Intent opened = tap(link("/docs/spec-sheet.pdf"));
        // The file is named after the last segment of the link's path.
        File saved = new File(activity.getExternalFilesDir("Pdf"), "spec-sheet.pdf");
        assertTrue(java.util.Arrays.equals(PDF, Files.readAllBytes(saved.toPath())));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The file is opened through a FileProvider URI under its "pdf" root, not as a file path.
        assertEquals("content://com.telvavex.platt.fileprovider/pdf/spec-sheet.pdf", opened.getData().toString());
        // The read grant lets the viewer app open the content URI.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Saved once, opened again without a second download.
        assertNotNull(tap(link("/docs/spec-sheet.pdf")));
        // The second tap opened the saved file, so the server still saw one request.
        assertEquals(1, requests.get());
    }

    @Test
    public void queryNamesTheFileOfALinkThatIsNoPdfName() throws Exception {
        // A link whose name is not a PDF name takes the file name from its penc value.
        tap(link("/downloaditm.aspx?penc=AB12"));
        assertTrue(new File(activity.getExternalFilesDir("Pdf"), "AB12.pdf").exists());
        tap(link("/SuperToolDay.pdf?dt=2026-05-01"));
        // A CamelCase PDF name is split into lowercase words joined by hyphens, and the dt value
        // is added after a further hyphen.
        assertTrue(new File(activity.getExternalFilesDir("Pdf"), "super-tool-day-2026-05-01.pdf").exists());
    }

    @Test
    public void failedDownloadShowsTheDownloadError() throws Exception {
        tap(link("/docs/missing.pdf"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title and message come from the app's download error strings.
        assertEquals(activity.getString(R.string.download_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.download_error_message), shadowOf(dialog).getMessage().toString());

        // Nothing is kept of the failed download: once the server has the file, the next tap downloads it.
        ShadowAlertDialog.reset();
        // From now on the server serves the file that gave 404 before.
        missingServed = true;
        assertNotNull(tap(link("/docs/missing.pdf")));
        assertTrue(java.util.Arrays.equals(PDF, Files.readAllBytes(new File(activity.getExternalFilesDir("Pdf"), "missing.pdf").toPath())));
    }

    @Test
    public void noPdfReaderShowsTheReaderError() throws Exception {
        // With checkActivities on, starting an activity that nothing handles fails, so no app can
        // view the PDF and the reader alert is expected.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(link("/docs/spec-sheet.pdf"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pdf_reader_error_title), shadowOf(dialog).getTitle().toString());
    }
}
