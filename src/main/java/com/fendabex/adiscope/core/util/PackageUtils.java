/*
 * Static helpers over the platform: a device id with a stored fallback, checks of whether a
 * package is present and launchable, and a banner height from the screen width.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class PackageUtils {

    /** The device's ANDROID_ID; where there is none, a random id kept for this install. */
    public static String getUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        // The fallback is saved in private shared preferences under the key udid, so it stays the
        // same until the app's data is cleared; apply writes it in the background.
        SharedPreferences prefs = context.getSharedPreferences("adiscope", Context.MODE_PRIVATE);
        udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the package has a launcher activity. */
    public static boolean isExecutable(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /** Height in pixels of a sponsorship banner: 9/16 of the screen width. */
    public static int getBannerHeight(Context context) {
        // Multiplying before dividing keeps precision; a width of 1080 gives 9720 / 16 = 607, with
        // the fraction dropped.
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 16;
    }
}
