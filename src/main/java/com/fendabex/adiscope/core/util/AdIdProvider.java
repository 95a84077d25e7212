/*
 * Obtains the advertising id either synchronously on a caller's background thread or
 * asynchronously through fetch, which posts the result to a Handler. isValidAdId then tells a real
 * id from the ZERO_AD_ID fallback.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id from Google Play services. The zero id stands in when the user
 * limits ad tracking or Play services is missing or fails.
 */
public class AdIdProvider {

    public static final String ZERO_AD_ID = "00000000-0000-0000-0000-000000000000";

    /** Blocking: call off the main thread. Never null. */
    public static String getAdvertisingId(Context context) {
        try {
            // Called on the main thread, this throws IllegalStateException, which the catch below
            // turns into ZERO_AD_ID.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && !info.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(info.getId())) {
                return info.getId();
            }
        } catch (Throwable t) {
            Logger.warn("advertising id unavailable: " + t);
        }
        return ZERO_AD_ID;
    }

    /** Reads the id on a worker thread and sends it to handler as msg.obj (a String). */
    public static void fetch(final Context context, final Handler handler) {
        // Each call starts a new thread. The handler's looper thread receives the message, so a
        // Handler made on the main thread gets the id there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.obj = getAdvertisingId(context);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /** False for null, empty or the zero id. */
    public static boolean isValidAdId(String adId) {
        return !TextUtils.isEmpty(adId) && !ZERO_AD_ID.equals(adId);
    }
}
