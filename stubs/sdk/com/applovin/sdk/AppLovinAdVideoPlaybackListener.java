// Stand-in for AppLovin SDK 11.9 com.applovin.sdk.AppLovinAdVideoPlaybackListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
