// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.MaxRewardedAdListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
