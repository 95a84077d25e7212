// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.ads.MaxRewardedAd: plain replacement so the SDK's code runs here; not the real SDK.
// One instance per ad unit id until destroy(). loadAd answers on the main looper: onAdLoadFailed(code 204) when
// AppLovinSdk.maxNoFill, else onAdLoaded. showAd: onAdDisplayed, onUserRewarded {label "coin", amount 1}, onAdHidden.
// After destroy() no load answer is delivered.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is dropped, so onCreativeIdGenerated is never called here; MAX calls it when Ad
     * Review produces a creative id.
     */
    public void setAdReviewListener(MaxAdReviewListener listener) {
    }

    /**
     * Extra parameters are dropped here, while MAX keeps them for the ad unit.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (AppLovinSdk.maxNoFill) {
                listener.onAdLoadFailed(adUnitId, MaxInterstitialAd.noFillError());
            } else {
                ad = MaxInterstitialAd.newAd(adUnitId);
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        final MaxRewardedAdListener l = listener;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdDisplayed(shown);
            l.onUserRewarded(shown, new MaxReward() {
                public String getLabel() { return "coin"; }
                public int getAmount() { return 1; }
            });
            l.onAdHidden(shown);
        });
    }

    public void destroy() {
        INSTANCES.remove(adUnitId);
        listener = null;
        ad = null;
    }
}
