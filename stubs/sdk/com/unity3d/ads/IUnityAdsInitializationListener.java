// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.IUnityAdsInitializationListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
