// Stand-in for AppLovin SDK 11.9 com.applovin.adview.AppLovinIncentivizedInterstitial: plain replacement so the SDK's code runs here; not the real SDK.
// preload answers on the main looper, after preload has returned: failedToReceiveAd(204) when AppLovinSdk.noFill,
// else adReceived. show plays the loaded ad: videoPlaybackBegan, userRewardVerified {amount 1, currency "coin"},
// videoPlaybackEnded(100, fully watched).
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
    private AppLovinAd ad;

    /**
     * zoneId and sdk are ignored, so every instance acts alike; the AppLovin SDK loads ads for the
     * given zone.
     */
    public AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
    }

    public void preload(AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.noFill) {
                listener.failedToReceiveAd(204);
            } else {
                ad = new AppLovinAd() { };
                listener.adReceived(ad);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        final AppLovinAd shown = ad;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            playbackListener.videoPlaybackBegan(shown);
            Map<String, String> response = new HashMap<>();
            response.put("amount", "1");
            response.put("currency", "coin");
            rewardListener.userRewardVerified(shown, response);
            playbackListener.videoPlaybackEnded(shown, 100.0, true);
        });
    }
}
