/*
 * Walks the SDK through one fixed sequence from a single Activity that listens for all three ad
 * kinds. onCreate initializes, and inside that callback it sets the user id and asks for the
 * rewarded unit's status. Each later step starts only from a callback of the step before: rewarded
 * video, then interstitial, then offerwall. Every outcome of a step, whether closed, failed to
 * load or failed to show, leads to the next, so one failing unit does not stop the chain.
 */
package com.fendabex.adiscope.example;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.interstitial.InterstitialAdListener;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.reward.RewardedVideoAdListener;

/**
 * The host app's part, as an app does it: initialize from the manifest meta-data, set the user, ask for a unit's
 * status, load and show a rewarded video, then an interstitial, then open the offerwall. Each step starts when the
 * previous one has ended; every callback is printed on one line.
 */
public class ExampleActivity extends Activity
        implements RewardedVideoAdListener, InterstitialAdListener, OfferwallAdListener {
    /**
     * Unit ids for the three steps; RV_UNIT is also the unit whose status is asked for before the
     * first load.
     */
    static final String RV_UNIT = "RV_UNITYADS";
    static final String IS_UNIT = "IS_PANGLE";
    static final String OW_UNIT = "OW_MAIN";

    /** True once the last step (the offerwall) has ended. */
    public boolean done;

    /**
     * Kept in fields because the loaded callbacks call show() on the same object that load() was
     * called on.
     */
    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initialize; newlines in the network list are removed so it stays on one
        // printed line.
        print("SDK " + Adiscope.getSDKVersion() + ", networks " + Adiscope.getNetworkVersions().replace("\n", ""));
        Adiscope.initialize(this, isSuccess -> {
            print("onInitialized(" + isSuccess + ")");
            if (!isSuccess) {
                // A failed initialization ends the chain at once, so the poller stops instead of
                // waiting out its timeout.
                done = true;
                return;
            }
            print("setUserId -> " + Adiscope.setUserId("example-user"));
            // The status is only printed, error or not; loading starts in every case.
            Adiscope.getUnitStatus(RV_UNIT, (error, status) -> {
                print("getUnitStatus(" + RV_UNIT + ") -> error=" + error + ", " + status);
                loadRewardedVideo();
            });
        });
    }

    private void loadRewardedVideo() {
        rewardedVideoAd = Adiscope.getRewardedVideoAdInstance(this);
        // The listener is set before load so that the load callbacks, which drive the next steps,
        // reach this Activity.
        rewardedVideoAd.setRewardedVideoAdListener(this);
        rewardedVideoAd.load(RV_UNIT);
    }

    private void loadInterstitial() {
        interstitialAd = Adiscope.getInterstitialAdInstance(this);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load(IS_UNIT);
    }

    private void showOfferwall() {
        OfferwallAd offerwallAd = Adiscope.getOfferwallAdInstance(this);
        offerwallAd.setOfferwallAdListener(this);
        // The third argument is an empty String array. The return value is only printed; done is
        // set later by the closed or failed-to-show callback.
        print("offerwall.show(" + OW_UNIT + ") -> " + offerwallAd.show(this, OW_UNIT, new String[0]));
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onRewardedVideoAdLoaded(String unitId) {
        print("onRewardedVideoAdLoaded(" + unitId + ")");
        // Show starts as soon as the load ends; the chain moves on from the closed or
        // failed-to-show callback, not from here.
        print("rewardedVideo.show() -> " + rewardedVideoAd.show());
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(String unitId, AdiscopeError error) {
        print("onRewardedVideoAdFailedToLoad(" + unitId + ", " + error + ")");
        // A load failure skips the show and goes straight to the interstitial.
        loadInterstitial();
    }

    @Override
    public void onRewardedVideoAdOpened(String unitId) {
        print("onRewardedVideoAdOpened(" + unitId + ")");
    }

    @Override
    public void onRewarded(String unitId, RewardItem rewardItem) {
        // Only printed; moving on is left to the close callback.
        print("onRewarded(" + unitId + ", " + rewardItem.getAmount() + " " + rewardItem.getType() + ")");
    }

    @Override
    public void onRewardedVideoAdClosed(String unitId) {
        print("onRewardedVideoAdClosed(" + unitId + ")");
        loadInterstitial();
    }

    @Override
    public void onRewardedVideoAdFailedToShow(String unitId, AdiscopeError error) {
        print("onRewardedVideoAdFailedToShow(" + unitId + ", " + error + ")");
        loadInterstitial();
    }

    @Override
    public void onInterstitialAdLoaded() {
        print("onInterstitialAdLoaded()");
        print("interstitial.show() -> " + interstitialAd.show());
    }

    @Override
    public void onInterstitialAdFailedToLoad(AdiscopeError error) {
        print("onInterstitialAdFailedToLoad(" + error + ")");
        showOfferwall();
    }

    @Override
    public void onInterstitialAdOpened(String unitId) {
        print("onInterstitialAdOpened(" + unitId + ")");
    }

    @Override
    public void onInterstitialAdClosed(String unitId) {
        print("onInterstitialAdClosed(" + unitId + ")");
        showOfferwall();
    }

    @Override
    public void onInterstitialAdFailedToShow(String unitId, AdiscopeError error) {
        print("onInterstitialAdFailedToShow(" + unitId + ", " + error + ")");
        showOfferwall();
    }

    @Override
    public void onOfferwallAdOpened(String unitId) {
        print("onOfferwallAdOpened(" + unitId + ")");
    }

    @Override
    public void onOfferwallAdFailedToShow(String unitId, AdiscopeError error) {
        print("onOfferwallAdFailedToShow(" + unitId + ", " + error + ")");
        done = true;
    }

    @Override
    public void onOfferwallAdClosed(String unitId) {
        print("onOfferwallAdClosed(" + unitId + ")");
        done = true;
    }
}
