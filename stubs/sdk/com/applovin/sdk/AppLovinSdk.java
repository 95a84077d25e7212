// Stand-in for AppLovin SDK 11.9 com.applovin.sdk.AppLovinSdk: plain replacement so the SDK's code runs here; not the real SDK.
// Callbacks are posted to the main looper. Switches for tests and the example:
//   AppLovinSdk.noFill = true    -> every AppLovinIncentivizedInterstitial.preload answers failedToReceiveAd(204) (no fill)
//   AppLovinSdk.maxNoFill = true -> every MAX MaxRewardedAd/MaxInterstitialAd.loadAd answers onAdLoadFailed(code 204)
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
    public static boolean noFill = false;
    public static boolean maxNoFill = false;

    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private boolean initialized;
    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            INSTANCE.initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration() { });
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnabled() {
        return initialized;
    }

    /**
     * The id is dropped here; the SDK keeps it to identify the user.
     */
    public void setUserIdentifier(String userIdentifier) {
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    /**
     * Does nothing here; the MAX SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
    }
}
