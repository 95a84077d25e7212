// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.IUnityAdsLoadListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
