// Stand-in for ironSource SDK 7.2 com.ironsource.mediationsdk.sdk.InitializationListener: plain replacement so the SDK's code runs here; not the real SDK.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
