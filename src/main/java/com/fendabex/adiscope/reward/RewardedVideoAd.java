/*
 * Declares the app-level rewarded-video calls: register a listener, load by unit id, check
 * isLoaded, then show.
 */
package com.fendabex.adiscope.reward;

/**
 * App-facing rewarded video. show() shows the last loaded unit; results arrive through the
 * listener.
 */
public interface RewardedVideoAd {
    boolean isLoaded(String unitId);

    void load(String unitId);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean show();
}
