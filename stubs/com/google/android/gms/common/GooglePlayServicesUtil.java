/*
 * Stand-in for Google Play services' availability check, which no registry serves. The services it
 * stands for are the GCM stand-in beside it, which is always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whatever the device; the real check reports missing or outdated
        // services.
        return ConnectionResult.SUCCESS;
    }
}
