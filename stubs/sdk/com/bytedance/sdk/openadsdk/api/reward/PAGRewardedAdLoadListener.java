// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdLoadListener {
    void onAdLoaded(PAGRewardedAd ad);

    void onError(int code, String message);
}
