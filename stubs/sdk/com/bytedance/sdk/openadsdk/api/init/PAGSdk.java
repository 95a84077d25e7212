// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.init.PAGSdk: plain replacement so the SDK's code runs here; not the real SDK.
// init answers success() on the main looper. Switch for tests and the example:
//   PAGSdk.noFill = true -> every PAGRewardedAd.loadAd / PAGInterstitialAd.loadAd answers onError(20001, "no fill")
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    public static boolean noFill = false;

    private static boolean initSuccess;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * Always succeeds here whatever the config; Pangle can answer fail instead.
     */
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initSuccess = true;
            callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }
}
