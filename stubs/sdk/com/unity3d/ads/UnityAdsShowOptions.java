// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.UnityAdsShowOptions: plain replacement so the SDK's code runs here; not the real SDK.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
