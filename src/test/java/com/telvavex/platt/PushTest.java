/*
 * Checks the push-notification wiring of the app under Robolectric. The first test launches
 * MainActivity with a loopback HTTP server set as the push URL prefix. It then expects a token and
 * app version in the "MainActivity" preferences, plus a SOAP post carrying the device ID, token
 * and type. The second test resolves the manifest's receiver for a GCM message and starts
 * GcmIntentService from the intent the receiver queues. It then reads notification 1 and opens its
 * tap intent in MainActivity to check which page loads for each message type.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.lastUrl;
import static com.telvavex.platt.AppReset.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Application shared by both tests; AppReset.reset() before each test puts app state back to a
     * known start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppReset.reset();
    }

    @Test
    public void launchRegistersWithGcmAndPostsTheTokenToThePushService() throws Exception {
        // Each entry is the SOAPAction header, a newline, then the request body, so one string
        // checks both. Capacity 4: add() throws on the server thread if a fifth post arrives
        // unread.
        final BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Notifier.asmx", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // read() returns -1 at end of stream, which ends the loop; the whole body is
                // gathered before it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            posts.add(exchange.getRequestHeaders().getFirst("SOAPAction") + "\n" + body.toString("UTF-8"));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Must be set before launch, since the registration that runs on launch posts to this
            // prefix.
            MainActivity.pushUrlPrefix = "http://localhost:" + server.getAddress().getPort() + "/";
            // The value the device_id element must echo.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1c3");
            AppReset.launch(new Intent(Intent.ACTION_MAIN));

            // Registration and the post run off the test thread, so this waits up to 20 seconds; a
            // null result means nothing was posted in time.
            String post = posts.poll(20, TimeUnit.SECONDS);
            assertNotNull("no SOAP post arrived", post);
            SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String token = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
            assertTrue(!token.isEmpty());
            assertEquals(93, prefs.getInt(MainActivity.PROPERTY_APP_VERSION, 0));
            assertTrue(post.startsWith("http://push.store.example/SetDeviceTokenAndID\n"));
            assertTrue(post, post.contains("<device_id>d3v1c3</device_id>"));
            assertTrue(post, post.contains("<device_token>" + token + "</device_token>"));
            assertTrue(post, post.contains("<device_type>android-6.63</device_type>"));
        } finally {
            // Runs even when an assertion fails, so the port is freed; 0 means stop without
            // waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void gcmMessageShowsANotificationWhoseTapOpensItsPage() throws Exception {
        // Each pair is a messageType extra and the page path the notification's tap should load.
        String[][] cases = {{"vaninventory", "MyVan.aspx?show=inventory"}, {"chat", "Chat.aspx"}};
        for (String[] c : cases) {
            // Reset inside the loop, since every case reads notification id 1 and the next started
            // service afresh.
            AppReset.reset();
            // As the system delivers GCM's broadcast: to the receiver that the manifest declares for it.
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("message", "Your van was restocked").putExtra("messageType", c[0]);
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(message, 0);
            // Exactly one receiver must be declared, so the one found is the one instantiated by
            // name and called directly.
            assertEquals(1, receivers.size());
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, message);

            // The receiver is expected to hand the message on by starting GcmIntentService;
            // onHandleIntent is then called on the test thread, so its notification exists right
            // after.
            Intent serviceIntent = shadowOf(app).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), serviceIntent.getComponent().getClassName());
            GcmIntentService service = Robolectric.buildService(GcmIntentService.class, serviceIntent).create().get();
            service.onHandleIntent(serviceIntent);

            Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            assertEquals("Acme Supply", shadowOf(notification).getContentTitle().toString());
            assertEquals("Your van was restocked", shadowOf(notification).getContentText().toString());

            // The intent saved inside the notification's PendingIntent, launched as if the user
            // tapped it.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            ActivityController<MainActivity> main = AppReset.launch(tap);
            assertEquals("https://m.acme.example/" + c[1], lastUrl(webView(main.get())));
            AppReset.browseOnAndComeBack(main);
        }
    }
}
