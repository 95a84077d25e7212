/*
 * Static helpers shared by the SDK: the SDK version string, the single Nson instance, the Unity
 * plugin version from manifest meta-data, opening links, long values in a private
 * SharedPreferences file named "adiscope", and lenient int parsing.
 */
package com.fendabex.adiscope.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendabex.adiscope.core.model.UserAgent;

public final class Utils {

    private static final String SDK_VERSION = "2.1.0";

    /**
     * One mapper for the process; JsonConverter and NRest both reach it through getNson.
     */
    private static final Nson NSON = new Nson();

    private Utils() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The Unity plugin's version from the host app's meta-data "adiscope_unity_sdk_version", or ""
     * when the app has none.
     */
    public static String getUnitySdkVersion(Context context) {
        try {
            // GET_META_DATA is required, otherwise ApplicationInfo.metaData is null.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object version = metaData != null ? metaData.get("adiscope_unity_sdk_version") : null;
            // toString also covers a numeric meta-data value, which Android stores as an Integer
            // or Float rather than a String.
            return version != null ? version.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static Nson getNson() {
        return NSON;
    }

    public static UserAgent getUserAgent(Context context) {
        return new UserAgent(context);
    }

    /** Opens url with ACTION_VIEW. False for an empty url or when nothing can open it. */
    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
            // without it startActivity throws, and the catch would turn that into false.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveLong(Context context, String key, long value) {
        context.getSharedPreferences("adiscope", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static long loadLong(Context context, String key) {
        // A key never saved reads as 0, indistinguishable from a stored 0.
        return context.getSharedPreferences("adiscope", Context.MODE_PRIVATE).getLong(key, 0);
    }

    /** 0 for null or non-numeric text. */
    public static int convertStringToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
