// Stand-in for AppLovin SDK 11.9 com.applovin.sdk.AppLovinAdDisplayListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.sdk;

/**
 * Empty here; AppLovin's declares adDisplayed and adHidden.
 */
public interface AppLovinAdDisplayListener {
}
