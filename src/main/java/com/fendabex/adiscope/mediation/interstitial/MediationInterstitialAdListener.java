/*
 * Events an interstitial adapter sends back to the controller, each tagged with the InstanceMeta
 * it concerns so the controller can match it to the load or show it started. Initialization
 * results also carry the adapter itself; failures add an AdiscopeError and a Bundle of extra
 * details.
 */
package com.fendabex.adiscope.mediation.interstitial;

import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.InterstitialInfo;

/**
 * Adapter events reported to the interstitial controller.
 */
public interface MediationInterstitialAdListener {
    void onInitializationSucceeded(MediationInterstitialAdAdapter adapter, InterstitialInfo.InstanceMeta instance);

    void onInitializationFailed(MediationInterstitialAdAdapter adapter, AdiscopeError error, InterstitialInfo.InstanceMeta instance);

    void onAdLoaded(InterstitialInfo.InstanceMeta instance);

    void onAdFailedToLoad(InterstitialInfo.InstanceMeta instance, AdiscopeError error, Bundle extra);

    void onAdOpened(InterstitialInfo.InstanceMeta instance);

    void onAdClick(InterstitialInfo.InstanceMeta instance);

    void onAdClosed(InterstitialInfo.InstanceMeta instance);

    void onAdFailedToShow(InterstitialInfo.InstanceMeta instance, AdiscopeError error, Bundle extra);
}
