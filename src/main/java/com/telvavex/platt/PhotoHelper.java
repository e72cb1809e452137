/*
 * Turns a photo from the camera or gallery into a JPEG data URI held in the static currentPhoto,
 * read through getCurrentPhoto. For the camera, setupPhotoFile must run before the picture is
 * taken, because setPhotoFromCamera later decodes whatever file photoPath names. photoPath,
 * photoCount, currentPhoto and the size and quality settings are static, so each new instance
 * shares them, and each constructor call resets the size and quality for all. Both photo sources
 * pass through getResizedBase64Photo, which scales and compresses the image.
 */
package com.telvavex.platt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for handling multiple methods of getting photos.
 */
public class PhotoHelper {

    //Camera
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    //this sets the directory constraint
    private AlbumStorageDirFactory albumStorageDirFactory = null;
    public static final int PHOTO_SAMPLE_SIZE = 2;

    //Parent activity handle
    private Activity parentActivity;

    //Storage of photos.
    private static String currentPhoto = "";
    /**
     * Written by createImageFile and setupPhotoFile and read by setPhotoFromCamera; being static,
     * it outlives the instance that created the file.
     */
    public static String photoPath = "";
    public static int photoCount = 0;

    //Variables set during creation or on call.
    private static int maxPhotoDimension;
    private static int photoQuality;

    /**
     * maxDimension becomes the length of the longer side of every resized photo, and quality is
     * the JPEG quality passed to Bitmap.compress.
     */
    public PhotoHelper(Activity parentActivity, int maxDimension, int quality) {
        this.parentActivity = parentActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            albumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            albumStorageDirFactory = new BaseAlbumDirFactory();
        }
        maxPhotoDimension = maxDimension;
        photoQuality = quality;
    }

    public static String getCurrentPhoto() {
        return currentPhoto;
    }


    public String getCurrentPhotoPath() {

        // The name depends only on photoCount, so with photoCount 3 this is
        // "<filesDir>/photo_3.jpg"; calling it twice without changing the count gives the same
        // path.
        return parentActivity.getFilesDir().getAbsolutePath() + "/photo_" + photoCount + ".jpg";
    }

    public String getNextPhotoPath() {

        // The counter moves before the first check. From 2, photo_3.jpg is tried; if it exists and
        // is deleted, photo_3 is returned; if it cannot be deleted, photo_4 is tried next.
        ++photoCount;
        File file = new File(getCurrentPhotoPath());

        // Skip paths whose existing file cannot be deleted.
        while (file.exists() && !file.delete()) {

            ++photoCount;
             file = new File(getCurrentPhotoPath());
        }

        return getCurrentPhotoPath();
    }

    //Reset file path if we have a bad path
    public void resetPhotoPath() {
        photoPath = "";
    }

    //For returning real path from media store file path
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Returns null when the query yields no cursor, no first row or no DATA column; the
            // finally block closes any cursor that was opened.
            cursor = parentActivity.getContentResolver().query(
                    contentUri, proj, null, null, null);
            // no row or no data column: no path
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column_index < 0 ? null : cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //Get bitmap
    public Bitmap getPhotoFromPath(String path) {
        // Default options decode at full size; a missing file returns null without decoding.
        BitmapFactory.Options options = new BitmapFactory.Options();
        File f = new File(path);
        if (f.exists()) {

            Bitmap photo = BitmapFactory.decodeFile(path, options);

            return photo;
        }

        return null;

    }

    //get resized base 64 photo
    public String getResizedBase64Photo(Bitmap photo) {
        boolean scaleByWidth;
        // The longer side is set to maxPhotoDimension, and a square photo takes the height branch.
        // With 2000x1000 and max 500, width becomes 500 and height (500/2000)*1000 = 250. Photos
        // smaller than the maximum are scaled up.
        scaleByWidth = photo.getWidth() > photo.getHeight();

        int newHeight;
        int newWidth;

        if (scaleByWidth) {
            newWidth = maxPhotoDimension;
            newHeight = (int) (((float) newWidth / photo.getWidth()) * photo.getHeight());
        } else {
            newHeight = maxPhotoDimension;
            newWidth = (int) (((float) newHeight / photo.getHeight()) * photo.getWidth());
        }

        photo = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, photoQuality, outputStream);

        // The prefix makes the result a complete data URI rather than bare Base64.
        return "data:image/jpeg;base64," + Base64.encodeToString(outputStream.toByteArray(),
                Base64.DEFAULT);
    }

    //Assures file object has a photo path
    public File setupPhotoFile(Context context) throws IOException {
        File f = null;

        // An IOException is caught here, so the caller gets null and an empty photoPath instead of
        // an exception and must check for null.
        try {
            f = createImageFile(context);

            photoPath = f.getAbsolutePath();

        } catch (IOException e) {
            f = null;
            resetPhotoPath();
        }

        return f;
    }

    private File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        // getExternalFilesDir can return null, and File.createTempFile then uses the default
        // temporary directory.
        File albumF = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);

        photoPath = imageF.getAbsolutePath();

        return imageF;

    }

    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = albumStorageDirFactory.getAlbumStorageDir("PhotoAlbum");

            if (storageDir != null) {
                // mkdirs returns false when the directory already exists, so the exists check
                // separates that case from a real failure, which returns null.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v(parentActivity.getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    //Sets the currentPhoto variable with the photo resized at the path declared in photoPath
    public void setPhotoFromCamera() {
        //Photo is taken

        Bitmap photo = getPhotoFromPath(photoPath);

        // a camera that saved no picture leaves no photo
        currentPhoto = photo == null ? "" : getResizedBase64Photo(photo);

    }

    //Sets the currentPhoto variable with the photo returns at the URI provided as data
    public void setPhotoFromGallery(Uri photoUri) {

        try {
            // Any failure while loading is logged and clears currentPhoto, so an earlier photo is
            // never sent again in its place.
            Bitmap photo = MediaStore.Images.Media.getBitmap(
                    parentActivity.getContentResolver(), photoUri);
            if (photo != null) {
                currentPhoto = getResizedBase64Photo(photo);
            } else {
                // A null bitmap means the URI could not be read as an image; the dialog is shown
                // on parentActivity before currentPhoto is cleared.
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setMessage("Try choosing a different photo.  Videos are not allowed.");
                builder.setTitle("Error getting photo.");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
                currentPhoto = "";
            }
        } catch (Exception e) {
            Log.e("error getting photo", String.valueOf(e.getMessage()));
            currentPhoto = "";
        }

    }


}
