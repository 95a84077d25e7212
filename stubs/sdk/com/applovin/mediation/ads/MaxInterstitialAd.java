// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.ads.MaxInterstitialAd: plain replacement so the SDK's code runs here; not the real SDK.
// loadAd answers on the main looper: onAdLoadFailed(code 204) when AppLovinSdk.maxNoFill, else onAdLoaded with a
// filled MaxAd (revenue 0.01). showAd: onAdDisplayed, onAdHidden. After destroy() no load answer is delivered.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing here; the MAX SDK stores extra parameters and applies them to the ad unit's
     * loads.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (AppLovinSdk.maxNoFill) {
                listener.onAdLoadFailed(adUnitId, noFillError());
            } else {
                ad = newAd(adUnitId);
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        final MaxAdListener l = listener;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdDisplayed(shown);
            l.onAdHidden(shown);
        });
    }

    public void destroy() {
        listener = null;
        ad = null;
    }

    static MaxAd newAd(final String adUnitId) {
        return new MaxAd() {
            public String getAdUnitId() { return adUnitId; }
            public String getCreativeId() { return "creative"; }
            public String getNetworkName() { return "AppLovin"; }
            public double getRevenue() { return 0.01; }
            public String getNetworkPlacement() { return adUnitId; }
            public String getRevenuePrecision() { return "exact"; }
        };
    }

    static MaxError noFillError() {
        return new MaxError() {
            public int getCode() { return 204; }
            public String getMessage() { return "No Fill"; }
        };
    }
}
