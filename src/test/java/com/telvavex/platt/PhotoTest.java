/*
 * Robolectric tests of the photos that the store page asks for through its "Android" JavaScript
 * interface, taken by a camera app or picked from the gallery. A returned photo is scaled to the
 * asked width on its long side and handed to the page as a base64 JPEG data URL from
 * getCurrentPhoto. The page is told by a load of "javascript:addPhotoFromAndroid();". Each test
 * launches a fresh MainActivity after AppReset.reset(). Results are delivered while the activity
 * is stopped, as when the user comes back from another app.
 */
package com.telvavex.platt;

import static com.telvavex.platt.AppReset.lastUrl;
import static com.telvavex.platt.AppReset.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlattWebViewClient android;

    @Before
    public void setUp() {
        AppReset.reset();
        controller = AppReset.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        android = (PlattWebViewClient) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /**
     * A plain one-colour JPEG; only its size matters to the tests.
     */
    private static void writeJpeg(int width, int height, OutputStream out) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** The photo the page reads: its size. */
    private static int[] currentPhotoSize(PlattWebViewClient android) {
        // An empty string means no photo; otherwise a JPEG data URL is required.
        String photo = android.getCurrentPhoto();
        assertTrue(photo.startsWith("data:image/jpeg;base64,"));
        // Strips the data URL prefix, decodes the base64 and then the JPEG to read its size.
        byte[] jpeg = Base64.decode(photo.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /** The user is away in another app, which returns its result when the app comes back. */
    private void returnFromOtherApp(Intent request, Intent result) {
        // The result arrives between stop and restart, in the order it would when the user comes
        // back from another app.
        controller.pause().stop();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        controller.restart().resume();
    }

    @Test
    public void cameraPhotoIsScaledToTheWidthOnItsLongSideAndHandedToThePage() throws Exception {
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        // A fake camera app that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent has somewhere to go.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        // The camera waits for its permission.
        android.getPhotoFromCamera(800, 70);
        // Before CAMERA is granted, the call starts only a request with code 1 and no capture.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        android.getPhotoFromCamera(800, 70);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 1235 is the capture request code, and the output URI comes from the app's FileProvider
        // authority.
        assertEquals(1235, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telvavex.platt.fileprovider", output.getAuthority());

        // Writes the picture where the camera app would have saved it, at the path given in the
        // capture request.
        try (FileOutputStream out = new FileOutputStream(PhotoHelper.photoPath)) {
            writeJpeg(1600, 1200, out);
        }
        // The result carries no data, so the photo can only come from the saved file.
        returnFromOtherApp(request.intent, null);
        assertEquals("javascript:addPhotoFromAndroid();", lastUrl(webView(activity)));
        int[] size = currentPhotoSize(android);
        assertEquals(800, size[0]);
        // The long side of 1600 becomes 800, and the ratio is kept: 1200 * 800 / 1600 = 600.
        assertEquals(600, size[1]);

        // A camera that saved no picture leaves no photo.
        android.getPhotoFromCamera(800, 70);
        // Deleting the file stands in for a camera that saved nothing.
        new File(PhotoHelper.photoPath).delete();
        returnFromOtherApp(shadowOf(activity).getNextStartedActivityForResult().intent, null);
        assertEquals("", android.getCurrentPhoto());
    }

    @Test
    public void galleryPhotoIsScaledTooAndAPickWithoutPictureLeavesNoPhoto() {
        android.getPhotoFromGallery(600, 80);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1236, request.requestCode);
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Robolectric's MediaStore hands every picked picture over as 100 x 100 pixels.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI comes back as the result's data.
        returnFromOtherApp(request.intent, new Intent().setData(picked));
        assertEquals("javascript:addPhotoFromAndroid();", lastUrl(webView(activity)));
        int[] size = currentPhotoSize(android);
        assertEquals(600, size[0]);
        // 100 x 100 scaled to 600 on its long side gives 600 x 600, so small pictures are enlarged
        // too.
        assertEquals(600, size[1]);

        // A pick that holds no picture.
        returnFromOtherApp(request.intent, new Intent());
        // A pick with no data leaves the photo empty.
        assertEquals("", android.getCurrentPhoto());
    }
}
