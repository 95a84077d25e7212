/*
 * Declares the app-level interstitial calls: register a listener, load a unit by id, check whether
 * it is loaded, then show.
 */
package com.fendabex.adiscope.interstitial;

/**
 * App-facing interstitial. show() shows the last loaded unit; results arrive through the listener.
 */
public interface InterstitialAd {
    void setInterstitialAdListener(InterstitialAdListener listener);

    boolean isLoaded(String unitId);

    void load(String unitId);

    boolean show();
}
