/*
 * Every call to create builds a new RewardedVideoMediator for the given activity, through the one
 * shared factory instance.
 */
package com.fendabex.adiscope.core.adapter;

import android.app.Activity;

import com.fendabex.adiscope.reward.RewardedVideoAd;

/**
 * Creates the rewarded-video object; AdiscopeCore keeps the one it creates.
 */
public class RewardedVideoAdFactory {
    private static final RewardedVideoAdFactory INSTANCE = new RewardedVideoAdFactory();

    public static RewardedVideoAdFactory getInstance() {
        return INSTANCE;
    }

    public RewardedVideoAd create(Activity activity) {
        return new RewardedVideoMediator(activity);
    }
}
