/*
 * Bridges the Unity Ads SDK into the mediation layer for rewarded video and interstitials.
 * Rewarded video goes through the base class: sdkInitialize starts the SDK with the app id from
 * mInitServerParameters, and loadPlacement and showPlacement give UnityAds the forwarder's
 * listeners. Interstitials take their own path: initializeInterstitial must run first to store the
 * activity, listener and parameters, then loadInterstitial starts the SDK if needed and loads.
 * Each loaded placement is recorded in mInterstitialMap, which isLoadedInterstitial reads and
 * showInterstitial clears. Both paths share the one SDK state that UnityAds.isInitialized reports.
 */
package com.fendabex.adiscope.adapter.unityads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.InterstitialInfo;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.ads.metadata.PlayerMetaData;

import java.util.HashMap;
import java.util.Map;

public class UnityAdsAdapter extends AbsMediationRewardedVideoAdAdapter<UnityAdsMediationEventForwarder, String> implements MediationInterstitialAdAdapter {
    /**
     * Bundle key read in sdkInitialize; true selects the mixed privacy mode, and a missing key
     * reads as false.
     */
    public static String IS_CHILD_MEDIA = "isChildMedia";
    /**
     * Interstitial parameters stored by initializeInterstitial; loadInterstitial reads the appId
     * key from them when the SDK is not yet running.
     */
    private Bundle mServerParameters;
    private static final String APP_ID = "app_id";
    private static final String PLACEMENT_ID = "placement_id";
    private static final String APP_ID_FOR_INTERSTITIAL = "appId";
    private static final String DELIMITER = ";";
    /**
     * Empty, so getRequiredPermissions asks for no permissions.
     */
    private final String[] mDangerousPermissions = new String[]{};
    /**
     * Only ever set to true, once an interstitial load finds the SDK running; no code here resets
     * it.
     */
    private boolean isInterstitialInitialize = false;
    /**
     * Placement ids whose interstitial load succeeded, each mapped to itself; an entry is removed
     * just before its show, so a placement must load again before the next show.
     */
    private final Map<String, String> mInterstitialMap = new HashMap<>();
    private MediationInterstitialAdListener mInterstitialListener;

    @Override
    protected UnityAdsMediationEventForwarder getMediationEventForwarder() {
        // Builds a new forwarder bound to the current mActivity on each call.
        return new UnityAdsMediationEventForwarder(mActivity);
    }

    @Override
    public String getName() {
        return "unityads";
    }

    @Override
    public String getVersionName() {
        return "4.2.1.1";
    }

    @Override
    public String getPlacementIdKey() {
        return PLACEMENT_ID;
    }

    @Override
    public String[] getRequiredPermissions() {
        return mDangerousPermissions;
    }

    @Override
    public boolean isSDKInitialized() {
        return UnityAds.isInitialized();
    }

    @Override
    public boolean isLoaded(UnitInfo.NetworkMeta instance) {
        // Rewarded readiness is false for a missing or empty placement id; otherwise it is whether
        // mRewardVideoMap holds that id as a key.
        boolean ret = false;
        String placement = instance.getServerParameters().get(getPlacementIdKey());
        if (!TextUtils.isEmpty(placement)) {
            ret = mRewardVideoMap.containsKey(placement);
        }
        return ret;
    }

    @Override
    protected void loadPlacement(UnitInfo.NetworkMeta instance) {
        // The placement id is passed as read, with no empty check, and events go to the
        // forwarder's load listener.
        UnityAds.load(instance.getServerParameters().get(getPlacementIdKey()), mForwarder.getNetworkLoadListener());
    }

    @Override
    protected void showPlacement(String loadedPlacementId, String unitId, UnitInfo.NetworkMeta instance) {
        // The placement is read again from the server parameters; loadedPlacementId is not used.
        String placementId = instance.getServerParameters().get(PLACEMENT_ID);

        // Attaches mAdiscopeTraceId as the player's server id and commits it before UnityAds.show,
        // so the id is in place for this show.
        PlayerMetaData playerMetaData = new PlayerMetaData(mActivity);
        playerMetaData.setServerId(mAdiscopeTraceId);
        playerMetaData.commit();

        UnityAds.show(mActivity, placementId, new UnityAdsShowOptions(), mForwarder.getNetworkShowListener());
    }

    @Override
    public void sdkInitialize(UnitInfo.NetworkMeta metaData) {
        // getString gives null for a missing key, which TextUtils.isEmpty treats like an empty
        // string, sending it to the failure branch.
        String appId = mInitServerParameters.getString(APP_ID);
        boolean isChildMedia = mInitServerParameters.getBoolean(IS_CHILD_MEDIA);
        if (!TextUtils.isEmpty(appId)) {
            MetaData gdprMetaData;
            gdprMetaData = new MetaData(mActivity);

            // Child media maps to privacy mode mixed and all other media to none; the metadata is
            // committed before initialize is called.
            if (isChildMedia) {
                gdprMetaData.set("privacy.mode", "mixed");

            } else {
                gdprMetaData.set("privacy.mode", "none");

            }
            gdprMetaData.commit();

            // The application context is passed rather than the activity, and test mode is off.
            UnityAds.initialize(mActivity.getApplicationContext(),
                    appId, false, mForwarder.getNetworkInitListener());
        } else {
            // Without an app id the SDK is not started: destroyLoadEventWaiter runs first, then
            // the rewarded listener gets SERVER_SETTING_ERROR for this metaData.
            destroyLoadEventWaiter();
            mMediationRewardedVideoAdListener.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR, metaData);
        }
    }

    @Override
    public void loadInterstitialCancel(InterstitialInfo.InstanceMeta instance) {

    }

    @Override
    public String getInterstitialPlacementId() {
        return PLACEMENT_ID;
    }

    @Override
    public void initializeInterstitial(Activity activity, MediationInterstitialAdListener listener, Bundle parameters) {
        // Must run before loadInterstitial, which uses all three fields; mActivity is shared with
        // the rewarded path, so the last activity set is the one both paths use.
        mActivity = activity;
        mInterstitialListener = listener;
        mServerParameters = parameters;

    }

    @Override
    public boolean isInitializedInterstitial() {
        // Both must hold. If the rewarded path initialized the SDK, the first load sets the flag.
        return isInterstitialInitialize && UnityAds.isInitialized();
    }

    private void _loadInterstitial(final InterstitialInfo.InstanceMeta instance) {

        // The placement comes from the instance itself, not from its server parameters as on the
        // rewarded path.
        String placement = instance.getPlacementId();
        if (!TextUtils.isEmpty(placement)) {
            UnityAds.load(placement, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placement) {
                    // The id is recorded before the listener is told, so isLoadedInterstitial is
                    // already true when onAdLoaded arrives.
                    mInterstitialMap.put(placement, placement);
                    mInterstitialListener.onAdLoaded(instance);
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("network_desc", message);
                    // The error code is the position of the enum constant, not a numeric code sent
                    // by the network.
                    errorBundle.putInt("network_error_code", error.ordinal());
                    mInterstitialListener.onAdFailedToLoad(instance, AdiscopeError.MEDIATION_ERROR, errorBundle);
                }
            });
        } else {
            // An empty placement fails without calling the SDK; the bundle carries the adapter
            // name and the count of server parameters, e.g. 0 when none were sent.
            Bundle bundle = new Bundle();
            bundle.putString("PLACEMENT_EMPTY_ADAPTER_NAME", getName());
            bundle.putInt("PLACEMENT_EMPTY_ENTRY_SIZE", instance.getServerParameters().entrySet().size());
            bundle.putString("desc", AdiscopeDescription.NETWORK_LOAD_PLACEMENT_EMPTY);
            mInterstitialListener.onAdFailedToLoad(instance, AdiscopeError.SERVER_SETTING_ERROR, bundle);
        }
    }

    @Override
    public void loadInterstitial(final InterstitialInfo.InstanceMeta instance) {

        // With the SDK stopped it is started with the interstitial appId and the load runs only
        // from the success callback; on failure no load is tried and only onInitializationFailed
        // is sent.
        if (!UnityAds.isInitialized()) {
            String app_key = mServerParameters.getString("appId");
            UnityAds.initialize(mActivity, app_key, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    isInterstitialInitialize = true;
                    mInterstitialListener.onInitializationSucceeded(UnityAdsAdapter.this, instance);
                    _loadInterstitial(instance);
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    mInterstitialListener.onInitializationFailed(UnityAdsAdapter.this, AdiscopeError.SERVER_SETTING_ERROR, instance);
                }
            });
        } else {
            // When the SDK is already up, onInitializationSucceeded is not sent; the flag is set
            // here.
            isInterstitialInitialize = true;
            _loadInterstitial(instance);
        }
    }

    @Override
    public boolean isLoadedInterstitial(InterstitialInfo.InstanceMeta instance) {
        // Reads only the local map; the SDK is not asked.
        return mInterstitialMap.containsKey(instance.getPlacementId());

    }

    @Override
    public void showInterstitial(String unitId, final InterstitialInfo.InstanceMeta instance) {
        // Each show gets a new listener bound to this instance. Clicks are not forwarded. The shown
        // placement is no longer loaded.
        mInterstitialMap.remove(instance.getPlacementId());
        UnityAds.show(mActivity, instance.getPlacementId(), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String adUnintId, UnityAds.UnityAdsShowError error, String message) {
                Bundle bundle = new Bundle();
                bundle.putString("network_desc", message);
                bundle.putInt("network_error_code", error.ordinal());
                mInterstitialListener.onAdFailedToShow(instance, AdiscopeError.MEDIATION_ERROR, bundle);
            }

            @Override
            public void onUnityAdsShowStart(String adUnitId) {
                mInterstitialListener.onAdOpened(instance);

            }

            @Override
            public void onUnityAdsShowClick(String adUnitId) {
            }

            @Override
            public void onUnityAdsShowComplete(String adUnitId, UnityAds.UnityAdsShowCompletionState completionState) {
                // Close is reported for every completion state, skipped or completed alike.
                mInterstitialListener.onAdClosed(instance);
            }
        });
    }

    /**
     * The lifecycle hooks do nothing for this network.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }
}
