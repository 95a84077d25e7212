// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.UnityAds: plain replacement so the SDK's code runs here; not the real SDK.
// Every answer is posted to the main looper. initialize: onInitializationComplete. load: onUnityAdsAdLoaded(placementId),
// or onUnityAdsFailedToLoad(placementId, NO_FILL, "No fill") when noFill. show: onUnityAdsShowStart,
// onUnityAdsShowComplete(placementId, COMPLETED). Switches for tests and the example:
//   UnityAds.noFill = true -> every load answers NO_FILL
//   UnityAds.noAnswer = true -> every load stays unanswered
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public static boolean noFill = false;
    public static boolean noAnswer = false;

    private static boolean initialized;

    public enum UnityAdsInitializationError {
    }

    /**
     * Unity Ads also has other load errors, such as TIMEOUT.
     */
    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        initialize(context, gameId, false, listener);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        // With noAnswer set, no callback ever comes here; Unity Ads ends a load that runs too long
        // with a TIMEOUT failure.
        if (noAnswer) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
            } else {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * Plays here without any prior load; Unity Ads answers onUnityAdsShowFailure when the
     * placement is not ready.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions, IUnityAdsShowListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
