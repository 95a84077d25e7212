// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.callbacks.RewardedCallback: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.RewardEvent;

public interface RewardedCallback extends DismissibleAdCallback {
    void onRewardEarned(RewardEvent rewardEvent);
}
