/*
 * Static entry point that forwards each call either to the process-wide AdiscopeCore singleton or
 * to static version helpers, and holds no state of its own. Initialization must succeed before the
 * interstitial, offerwall and rewarded video getters return anything but null. The option setter
 * getter works at any time, so the child flag and proxy option can be set before initializing.
 */
package com.fendabex.adiscope.core;

import android.app.Activity;
import android.content.Context;

import com.fendabex.adiscope.OptionSetter;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.util.Utils;

public class Adiscope {

    /**
     * Reads the media id and secret from the app manifest's meta-data; the listener gets false if
     * either is missing or reading fails.
     */
    public static void initialize(Activity activity, AdiscopeInitializeListener listener) {
        AdiscopeCore.getInstance().initialize(activity, listener);
    }

    public static void initialize(Activity activity, AdiscopeInitializeListener listener, String callbackTag) {
        AdiscopeCore.getInstance().initialize(activity, listener, callbackTag);
    }

    public static void initialize(Activity activity, AdiscopeInitializeListener listener, String callbackTag, String childYN) {
        AdiscopeCore.getInstance().initialize(activity, listener, callbackTag, childYN);
    }

    /**
     * The deprecated forms take the media id and secret directly instead of reading the manifest;
     * an omitted callback tag or child flag becomes an empty string.
     */
    @Deprecated
    public static void initialize(Activity activity, String mediaId, String mediaSecret,
                                  AdiscopeInitializeListener listener) {
        AdiscopeCore.getInstance().initialize(activity, mediaId, mediaSecret, listener);
    }

    @Deprecated
    public static void initialize(Activity activity, String mediaId, String mediaSecret,
                                  String callbackTag, AdiscopeInitializeListener listener) {
        AdiscopeCore.getInstance().initialize(activity, mediaId, mediaSecret, callbackTag, listener);
    }

    @Deprecated
    public static void initialize(Activity activity, String mediaId, String mediaSecret,
                                  String callbackTag, String childYN, AdiscopeInitializeListener listener) {
        AdiscopeCore.getInstance().initialize(activity, mediaId, mediaSecret, callbackTag, childYN, listener);
    }

    /**
     * Always returns true; a changed id resets the rewarded video mediator if one was already
     * created.
     */
    public static boolean setUserId(String userId) {
        return AdiscopeCore.getInstance().setUserId(userId);
    }

    /**
     * The result arrives asynchronously through iUnitStatus; before initialization nothing is
     * called back at all.
     */
    public static void getUnitStatus(String unitId, IUnitStatus iUnitStatus) {
        AdiscopeCore.getInstance().getUnitStatus(unitId, iUnitStatus);
    }

    public static String getSDKVersion() {
        return Utils.getSdkVersion();
    }

    public static boolean isInitialized() {
        return AdiscopeCore.getInstance().isInitialized();
    }

    public static OptionSetter getOptionSetterInstance(Activity activity) {
        return AdiscopeCore.getInstance().getOptionSetter(activity);
    }

    /**
     * Returns null until initialization succeeds; the first activity passed after that builds the
     * controller, and later calls get that same object whatever activity they pass.
     */
    public static InterstitialAd getInterstitialAdInstance(Activity activity) {
        return AdiscopeCore.getInstance().getInterstitialAd(activity);
    }

    public static OfferwallAd getOfferwallAdInstance(Activity activity) {
        return AdiscopeCore.getInstance().getOfferwallAd(activity);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Activity activity) {
        return AdiscopeCore.getInstance().getRewardedVideoAd(activity);
    }

    /**
     * JSON object mapping each detected network name to its adapter version; networks without a
     * readable version are left out.
     */
    public static String getNetworkVersions() {
        return NetworkVersions.getNetworkVersions();
    }

    public static String getUnitySDKVersion(Context context) {
        return Utils.getUnitySdkVersion(context);
    }
}
