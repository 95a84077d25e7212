// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.Chartboost: plain replacement so the SDK's code runs here; not the real SDK.
// startWithAppId answers onStartCompleted(null) on the main looper. Switch for tests and the example:
//   Chartboost.noFill = true -> every Rewarded.cache() answers onAdLoaded(event, CacheError NO_AD_FOUND)
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;

public class Chartboost {
    public static boolean noFill = false;

    private static boolean started;

    public static boolean isSdkStarted() {
        return started;
    }

    public static void setLoggingLevel(LoggingLevel level) {
    }

    /**
     * Always succeeds here and ignores the app id and signature; Chartboost can answer a
     * StartError.
     */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            started = true;
            callback.onStartCompleted(null);
        });
    }
}
