// Stand-in for ironSource SDK 7.2 com.ironsource.mediationsdk.sdk.RewardedVideoManualListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface RewardedVideoManualListener extends RewardedVideoListener {
    void onRewardedVideoAdReady();

    void onRewardedVideoAdLoadFailed(IronSourceError error);
}
