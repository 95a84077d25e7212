// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd: plain replacement so the SDK's code runs here; not the real SDK.
// loadAd answers on the main looper: onError(20001, "no fill") when PAGSdk.noFill, else onAdLoaded(ad).
// show: onAdShowed, onUserEarnedReward ("coin" x1), onAdDismissed.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGRewardedAd {
    private PAGRewardedAdInteractionListener listener;

    PAGRewardedAd() {
    }

    /**
     * placementId and request are ignored; Pangle loads for the given placement.
     */
    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (PAGSdk.noFill) {
                listener.onError(20001, "no fill");
            } else {
                listener.onAdLoaded(new PAGRewardedAd());
            }
        });
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * onUserEarnedRewardFail is never called here.
     */
    public void show(Activity activity) {
        final PAGRewardedAdInteractionListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdShowed();
            l.onUserEarnedReward(new PAGRewardItem(1, "coin"));
            l.onAdDismissed();
        });
    }
}
