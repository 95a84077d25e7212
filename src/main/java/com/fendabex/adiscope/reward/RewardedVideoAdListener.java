/*
 * Rewarded-video callbacks for the app, each naming its unit id; the reward arrives in its own
 * onRewarded call with the RewardItem, separate from open and close.
 */
package com.fendabex.adiscope.reward;

import com.fendabex.adiscope.AdiscopeError;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded(String unitId);

    void onRewardedVideoAdFailedToLoad(String unitId, AdiscopeError error);

    void onRewardedVideoAdOpened(String unitId);

    void onRewardedVideoAdClosed(String unitId);

    void onRewarded(String unitId, RewardItem rewardItem);

    void onRewardedVideoAdFailedToShow(String unitId, AdiscopeError error);
}
