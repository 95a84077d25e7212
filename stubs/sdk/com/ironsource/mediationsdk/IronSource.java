// Stand-in for ironSource SDK 7.2 com.ironsource.mediationsdk.IronSource: plain replacement so the SDK's code runs here; not the real SDK.
// Manual-load rewarded video; every answer is posted to the main looper to the listener given to
// setManualLoadRewardedVideo. init: onInitializationComplete. loadRewardedVideo: onRewardedVideoAdReady, or
// onRewardedVideoAdLoadFailed(IronSourceError 509) when noFill. showRewardedVideo: onRewardedVideoAdOpened,
// onRewardedVideoAdRewarded (reward "coin" x1), onRewardedVideoAdClosed. Switch for tests and the example:
//   IronSource.noFill = true -> every loadRewardedVideo answers no fill (code 509)
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

public class IronSource {
    public static boolean noFill = false;

    private static RewardedVideoManualListener rewardedVideoListener;
    private static boolean available;

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    public static void setManualLoadRewardedVideo(RewardedVideoManualListener listener) {
        rewardedVideoListener = listener;
    }

    public static void init(Activity activity, String appKey, InitializationListener listener, AD_UNIT... adUnits) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    public static void loadRewardedVideo() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                available = true;
                rewardedVideoListener.onRewardedVideoAdReady();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    /**
     * Never capped in this stub; ironSource answers true once the placement's capping or pacing is
     * reached.
     */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    /**
     * Plays here even when no video was loaded and ignores the placement name; ironSource answers
     * onRewardedVideoAdShowFailed when no ad is available.
     */
    public static void showRewardedVideo(String placementName) {
        available = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("coin", 1));
            rewardedVideoListener.onRewardedVideoAdClosed();
        });
    }

    public static boolean setDynamicUserId(String dynamicUserId) {
        return true;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
