package com.telvavex.platt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService. Below API 26 the service is started
 * wakefully and releases the wake lock when done; from API 26 it runs as a foreground service.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // The explicit component sends the intent to GcmIntentService in this package, whatever
        // component the incoming intent named.
        intent.setComponent(comp);

        // From API 26 a background app may not start a plain service, so the foreground start is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            startWakefulService(context, intent);
        }
    }
}
