/*
 * Contract one ad network implements so the interstitial controller can initialize it with server
 * parameters and a listener, then load, cancel, check and show per InstanceMeta. Results of every
 * later call come back only through the listener given to initializeInterstitial, so that call has
 * to come first.
 */
package com.fendabex.adiscope.mediation.interstitial;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.core.model.InterstitialInfo;

/**
 * A network's interstitial adapter as the interstitial controller drives it.
 */
public interface MediationInterstitialAdAdapter {
    String getName();

    String getVersionName();

    String getInterstitialPlacementId();

    void initializeInterstitial(Activity activity, MediationInterstitialAdListener listener, Bundle serverParameters);

    boolean isInitializedInterstitial();

    void loadInterstitial(InterstitialInfo.InstanceMeta instance);

    void loadInterstitialCancel(InterstitialInfo.InstanceMeta instance);

    boolean isLoadedInterstitial(InterstitialInfo.InstanceMeta instance);

    void showInterstitial(String unitId, InterstitialInfo.InstanceMeta instance);
}
