// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
