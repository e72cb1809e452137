/*
 * Turns each incoming Google Cloud Messaging intent into a notification that reopens MainActivity
 * with the message extras. onHandleIntent runs on the IntentService worker thread, checks the GCM
 * message type and calls showNotification. Below Android O it then calls
 * GcmBroadcastReceiver.completeWakefulIntent, while on O and later onCreate puts the service in
 * the foreground instead.
 */
package com.telvavex.platt;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    static final String TAG = "PushGcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
        String messageType = googleCloudMessaging.getMessageType(intent);
        if (!extras.isEmpty()) {
            // The three recognised types all produce the same notification, and any other type is
            // ignored. Only regular messages are logged.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                showNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                showNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                showNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    // On O and later the service goes foreground with id 101 on a channel of importance NONE,
    // which keeps that ongoing notification unobtrusive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String CHANNEL_ID = "my_service";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          "My Background Service",
          NotificationManager.IMPORTANCE_NONE);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setPriority(NotificationCompat.PRIORITY_MIN)
          .build();

        startForeground(101, notification);
        }
    }

    private void showNotification(Bundle b){
        String message = b.getString("message");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(GcmIntentService.this);

        // SINGLE_TOP reuses a MainActivity that is already at the top of the stack. The whole GCM
        // bundle is passed along as extras.
        Intent mIntent = new Intent(GcmIntentService.this, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.putExtras(b);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Tapping any notification therefore opens the data of the most recent message.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "M_CH_ID");

        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle("Acme Supply");
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        Notification notification = mBuilder.build();
        // The fixed id 1 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(1, notification);
    }
}
