// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.ads.Rewarded: plain replacement so the SDK's code runs here; not the real SDK.
// cache() answers on the main looper: onAdLoaded(event, CacheError NO_AD_FOUND) when Chartboost.noFill, else
// onAdLoaded(event, null). show(): onAdShown(event, null), onRewardEarned (reward 1), onAdDismiss.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Rewarded {
    private final RewardedCallback callback;
    private boolean cached;

    public Rewarded(String location, RewardedCallback callback) {
        this.callback = callback;
    }

    public void cache() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Chartboost.noFill) {
                callback.onAdLoaded(new CacheEvent(), new CacheError(CacheError.Code.NO_AD_FOUND));
            } else {
                cached = true;
                callback.onAdLoaded(new CacheEvent(), null);
            }
        });
    }

    /**
     * Plays here even when nothing is cached and never calls onAdRequestedToShow or
     * onImpressionRecorded; Chartboost answers onAdShown with a ShowError when no ad is cached.
     */
    public void show() {
        cached = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShown(new ShowEvent(), null);
            callback.onRewardEarned(new RewardEvent(1));
            callback.onAdDismiss(new DismissEvent());
        });
    }

    public boolean isCached() {
        return cached;
    }
}
