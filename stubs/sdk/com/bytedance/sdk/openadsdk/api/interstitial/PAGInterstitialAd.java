// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd: plain replacement so the SDK's code runs here; not the real SDK.
// loadAd answers on the main looper: onError(20001, "no fill") when PAGSdk.noFill, else onAdLoaded(ad).
// show: onAdShowed, onAdDismissed.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;

    PAGInterstitialAd() {
    }

    /**
     * placementId and request are ignored; Pangle loads for the given placement.
     */
    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (PAGSdk.noFill) {
                listener.onError(20001, "no fill");
            } else {
                listener.onAdLoaded(new PAGInterstitialAd());
            }
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        final PAGInterstitialAdInteractionListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdShowed();
            l.onAdDismissed();
        });
    }
}
