// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(int code, String message);
}
