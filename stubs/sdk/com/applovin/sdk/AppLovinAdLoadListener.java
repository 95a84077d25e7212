// Stand-in for AppLovin SDK 11.9 com.applovin.sdk.AppLovinAdLoadListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
