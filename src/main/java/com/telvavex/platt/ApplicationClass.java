/*
 * Holds app-wide state and manages WebView cookies for the FORCE_DOMAIN host through the shared
 * CookieManager singleton. setCookies copies selected entries from cookieDict, forceCookieExists
 * restores one saved in default shared preferences, and clearCookiesAndCache wipes cookies when a
 * marker is present. Each change is followed by syncCookies so that it is written to storage.
 * hasPermissions is a static helper for runtime permission checks.
 */
package com.telvavex.platt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;

public class ApplicationClass extends Application {
    private static String FORCE_DOMAIN = ".storefront.example";
    public Uri aPhotoUri;
    /**
     * Maps a cookie name to a full cookie string. It must be assigned before setCookies runs,
     * because that method dereferences it without a null check.
     */
    public HashMap<String, String> cookieDict;

    public void onCreate() {
        super.onCreate();
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void clearCookiesAndCache(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        String mCookies = cookieManager.getCookie(FORCE_DOMAIN);
        // This is a substring match, so a PlattForceLogin cookie also triggers it. When it fires,
        // the cookies for every host are removed, not only those for FORCE_DOMAIN.
        if (mCookies != null && mCookies.contains("PlattForce")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            } else {
                cookieManager.removeAllCookie();
            }
            syncCookies();
        }
    }

    public boolean isLoggedInAsPlattForceUser() {
        String mCookies = CookieManager.getInstance().getCookie(FORCE_DOMAIN);
        return mCookies != null && mCookies.contains("PlattForceLogin");
    }

    public void setCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (!this.cookieDict.isEmpty()) {
            for (String key : this.cookieDict.keySet()) {
                // Only these three names are copied. Each value is passed as the whole cookie
                // string, so it must already be in name=value form for setCookie.
                if (key.equals("PlattForceLogin") || key.equals("PlattForceUser") || key.equals("theforce")) {
                    cookieManager.setCookie(FORCE_DOMAIN, this.cookieDict.get(key));
                }
            }
            syncCookies();
        }
    }

    /**
     * Persists in-memory cookie changes with flush on API 21 and later, or with
     * CookieSyncManager.sync before that, which requires createInstance to have been called.
     */
    private void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public void forceCookieExists() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.contains("theforce")) {
            CookieManager.getInstance().setCookie(".storefront.example", sharedPreferences.getString("theforce", ""));
            syncCookies();
        }
    }

    /**
     * Before API 23, or with a null context or list, this reports true without checking.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
