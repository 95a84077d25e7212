/*
 * Bridges the Vungle SDK into the mediation layer for rewarded video and interstitials. Rewarded
 * video follows the base class: sdkInitialize calls Vungle.init with the app id from
 * mInitServerParameters, and loadPlacement and showPlacement use the shared listeners from
 * VungleMediationEventForwarder. Interstitials need initializeInterstitial first to store the
 * activity, listener and parameters. loadInterstitial then starts the SDK with the interstitial
 * appId if it is not running, and loads and plays through new callbacks made on each call that
 * report straight to mInterstitialListener, with load and play errors sorted into no-fill or
 * common failure.
 */
package com.fendabex.adiscope.adapter.vungle;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.model.InterstitialInfo;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleAdapter extends AbsMediationRewardedVideoAdAdapter<VungleMediationEventForwarder, String> implements MediationInterstitialAdAdapter {
    /**
     * Server parameter keys: app_id feeds the rewarded init and appId the interstitial init.
     */
    private static final String APP_ID_FOR_RV = "app_id";
    private static final String PLACEMENT_ID = "placement_id";
    private static final String APP_ID_FOR_INTERSTITIAL = "appId";
    private static final String DELIMITER = ";";
    private static final String PLACEMENT_IDS = "placement_ids";
    /**
     * Interstitial parameters stored by initializeInterstitial and read by loadInterstitial when
     * the SDK must be started.
     */
    private Bundle mServerParameters;
    /**
     * The one permission that getRequiredPermissions reports.
     */
    private final String[] dangerousPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Only ever set to true, either in the interstitial init callback or when a load finds the SDK
     * running; nothing here resets it.
     */
    private boolean isInterstitialInitialize = false;
    private MediationInterstitialAdListener mInterstitialListener;

    @Override
    protected VungleMediationEventForwarder getMediationEventForwarder() {
        // Builds a new forwarder bound to the current mActivity on each call.
        return new VungleMediationEventForwarder(mActivity);
    }

    @Override
    public String getName() {
        return "vungle";
    }

    @Override
    public String getVersionName() {
        return "6.12.1.1";
    }

    @Override
    public String getPlacementIdKey() {
        return PLACEMENT_ID;
    }

    @Override
    public String[] getRequiredPermissions() {
        return dangerousPermissions;
    }

    @Override
    public boolean isSDKInitialized() {
        return Vungle.isInitialized();
    }

    @Override
    public boolean isLoaded(UnitInfo.NetworkMeta instance) {

        // Three checks must all pass: a non-empty placement, a key in mRewardVideoMap, then
        // Vungle.canPlayAd; canPlayAd is not asked for a placement missing from the map.
        String placement = instance.getServerParameters().get(getPlacementIdKey());
        boolean ret = false;
        if (!TextUtils.isEmpty(placement)) {
            if (mRewardVideoMap.containsKey(placement)) {
                ret = Vungle.canPlayAd(placement);
            }
        }
        return ret;
    }

    @Override
    protected void loadPlacement(UnitInfo.NetworkMeta instance) {
        Vungle.loadAd(instance.getServerParameters().get(getPlacementIdKey()), mForwarder.getNetworkLoadListener());
    }

    @Override
    protected void showPlacement(String loadedPlacementId, String unitId, UnitInfo.NetworkMeta instance) {
        // The placement is read again from the server parameters; loadedPlacementId is not used.
        String placementId = instance.getServerParameters().get(PLACEMENT_ID);

        // Passes mAdiscopeTraceId as the first incentivized field, the rest null, before playAd so
        // it applies to this play.
        Vungle.setIncentivizedFields(mAdiscopeTraceId, null, null, null, null);

        // No ad config is passed, and events go to the forwarder's shared show listener.
        Vungle.playAd(placementId, null, mForwarder.getNetworkShowListener());
    }

    @Override
    public void sdkInitialize(UnitInfo.NetworkMeta metaData) {

        String appId = mInitServerParameters.getString(APP_ID_FOR_RV);

        // Only null is rejected here; an empty string goes on to Vungle.init.
        if (null != appId) {
            Vungle.init(appId, mActivity.getApplicationContext(), mForwarder.getNetworkInitListener());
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
        // the rewarded path.
        mActivity = activity;
        mInterstitialListener = listener;
        mServerParameters = parameters;
    }

    @Override
    public boolean isInitializedInterstitial() {
        // The flag is set by the interstitial init callback, or by the first load that finds the
        // SDK already running from the rewarded path.
        return isInterstitialInitialize && Vungle.isInitialized();
    }

    private void _loadInterstitial(final InterstitialInfo.InstanceMeta instance) {
        // The placement comes from the instance itself, not from its server parameters.
        String placement = instance.getPlacementId();
        if (!TextUtils.isEmpty(placement)) {
            Vungle.loadAd(placement, new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementId) {
                    // Nothing is recorded locally; the listener is only told the instance loaded.
                    mInterstitialListener.onAdLoaded(instance);
                }

                @Override
                public void onError(String placementId, VungleException e) {
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("network_desc", e.getLocalizedMessage());
                    errorBundle.putInt("network_error_code", e.getExceptionCode());

                    // Exception code 1 goes out as RESULT_NO_FILL and every other code as
                    // RESULT_COMMON_FAIL, next to the message and raw code.
                    if (e.getExceptionCode() == 1) {
                        errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL);
                    } else {
                        errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                    }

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

        // With the SDK stopped it is started with the interstitial appId, and the load runs only
        // from onSuccess; on error no load is tried and only onInitializationFailed is sent.
        if (!Vungle.isInitialized()) {
            String app_key = mServerParameters.getString(APP_ID_FOR_INTERSTITIAL);
            Vungle.init(app_key, mActivity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    isInterstitialInitialize = true;
                    mInterstitialListener.onInitializationSucceeded(VungleAdapter.this, instance);
                    _loadInterstitial(instance);
                }

                @Override
                public void onError(VungleException e) {
                    mInterstitialListener.onInitializationFailed(VungleAdapter.this, AdiscopeError.SERVER_SETTING_ERROR, instance);
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                }
            });
        } else {
            isInterstitialInitialize = true;
            _loadInterstitial(instance);
        }
    }

    @Override
    public boolean isLoadedInterstitial(InterstitialInfo.InstanceMeta instance) {
        String placement = instance.getServerParameters().get(getPlacementIdKey());
        boolean ret = false;
        if (!TextUtils.isEmpty(placement)) {
            if (mRewardVideoMap.containsKey(placement)) {
                ret = Vungle.canPlayAd(placement);
            }
        }
        return ret;
    }

    @Override
    public void showInterstitial(String unitId, InterstitialInfo.InstanceMeta instance) {

        final String placementId = instance.getPlacementId();
        // The trace id is set before the play, as on the rewarded path.
        Vungle.setIncentivizedFields(mAdiscopeTraceId, null, null, null, null);
        Vungle.playAd(placementId, null, new PlayAdCallback() {

            @Override
            public void creativeId(String creativeId) {

            }

            @Override
            public void onAdStart(String placementReferenceId) {
                mInterstitialListener.onAdOpened(instance);
            }

            @Override
            public void onAdViewed(String placementReferenceId) {

            }

            @Override
            public void onAdLeftApplication(String placementReferenceId) {

            }

            // The three-argument end event is ignored; the close is reported from the one-argument
            // onAdEnd.
            @Override
            public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {

            }

            @Override
            public void onAdEnd(String placementReferenceId) {
                mInterstitialListener.onAdClosed(instance);
            }

            @Override
            public void onAdClick(String placementReferenceId) {
                // Clicks are passed on for interstitials.
                mInterstitialListener.onAdClick(instance);
            }

            // Reward events are ignored for interstitials.
            @Override
            public void onAdRewarded(String placementReferenceId) {

            }

            @Override
            public void onError(String placementReferenceId, VungleException e) {
                Bundle errorBundle = new Bundle();
                errorBundle.putString("network_desc", e.getLocalizedMessage());
                errorBundle.putInt("network_error_code", e.getExceptionCode());

                // Same mapping as load errors: code 1 is sent as no fill and any other code as a
                // common failure.
                if (e.getExceptionCode() == 1) {
                    errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL);
                } else {
                    errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                }

                mInterstitialListener.onAdFailedToShow(instance, AdiscopeError.MEDIATION_ERROR, errorBundle);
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
