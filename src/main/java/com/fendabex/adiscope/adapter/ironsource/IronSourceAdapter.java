/*
 * Connects IronSource rewarded video to the mediation base class. sdkInitialize takes the app key
 * from the init server parameters and registers the forwarder's reward listener for manual
 * loading. It then initializes IronSource with the forwarder's init listener. loadPlacement starts
 * a load, and showVideo attaches a per-unit show listener to the forwarder before it shows the ad
 * or reports a failure. Every SDK callback reaches the framework through the single forwarder that
 * getMediationEventForwarder creates, so that forwarder must exist before initialization or
 * showing.
 */
package com.fendabex.adiscope.adapter.ironsource;

import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.util.OpenLogger;

public class IronSourceAdapter extends AbsMediationRewardedVideoAdAdapter<IronSourceMediationEventForwarder, String> {

    private static final String APP_KEY = "app_key";
    private static final String PLACEMENT_ID = "placement_id";

    private String[] dangerousPermissions;

    @Override
    public String getVersionName() {
        return "7.2.1.3";
    }

    @Override
    public String getName() {
        return "ironsource";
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
    public boolean isLoaded(UnitInfo.NetworkMeta meta) {
        // The placement id is read from the server parameters under "placement_id". The ad counts
        // as loaded only when the SDK has a rewarded video available and that placement is not
        // capped.
        String placementId = meta.getServerParameters().get(getPlacementIdKey());
        return IronSource.isRewardedVideoAvailable() && !IronSource.isRewardedVideoPlacementCapped(placementId);
    }

    @Override
    protected IronSourceMediationEventForwarder getMediationEventForwarder() {
        // The forwarder is created once and reused, so the listener instances registered with
        // IronSource stay the same across calls.
        if (mForwarder == null) {
            mForwarder = new IronSourceMediationEventForwarder(mActivity);
        }
        return mForwarder;
    }

    @Override
    public boolean isSDKInitialized() {
        // This reads a flag that only the forwarder's init-complete callback sets, so it stays
        // false until IronSource reports success.
        return mForwarder.getSDKInit();
    }

    @Override
    public void sdkInitialize(UnitInfo.NetworkMeta meta) {
        String appKey = mInitServerParameters.getString(APP_KEY);
        // With a missing or empty app key, the load waiter is torn down and an init failure is
        // reported as a server setting error. IronSource is never initialized in that case.
        if (TextUtils.isEmpty(appKey)) {
            destroyLoadEventWaiter();
            mMediationRewardedVideoAdListener
                    .onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR, meta);
            return;
        }

        // The manual-load listener is registered before init, so the forwarder is already in place
        // when load callbacks arrive.
        IronSource.setManualLoadRewardedVideo(mForwarder.getNetworkRewardListener());
        IronSource.init(mActivity, appKey, mForwarder.getNetworkInitListener(),
                IronSource.AD_UNIT.REWARDED_VIDEO);
    }

    @Override
    protected void loadPlacement(UnitInfo.NetworkMeta meta) {
        // The load does not name a placement. Its outcome arrives through the forwarder's ready or
        // load-failed callbacks.
        IronSource.loadRewardedVideo();
    }

    @Override
    public void showVideo(final String unitId, UnitInfo.NetworkMeta meta) {
        // The show listener and unit id are set before any show attempt, so the forwarder's open,
        // close, reward and failure callbacks are tied to this unit.
        mForwarder.setShowAdapterListener(createShowListener(unitId, meta));
        mForwarder.setUnitId(unitId);

        // The trace id is passed to IronSource as the dynamic user id on every show.
        IronSource.setDynamicUserId(mAdiscopeTraceId);

        String placementId = meta.getServerParameters().get(PLACEMENT_ID);
        if (isLoaded(meta)) {
            showPlacement(placementId, unitId, meta);
        } else {
            // Nothing is shown here; the caller gets onAdFailedToShow with the NOT_LOADED_ITEM
            // description.
            OpenLogger.logw("Ironsource.showVideo no isRewardedVideoAvailable");
            Bundle bundle = new Bundle();
            bundle.putString("desc", AdiscopeDescription.NOT_LOADED_ITEM);
            mMediationRewardedVideoAdListener
                    .onAdFailedToShow(unitId, meta,
                            AdiscopeError.MEDIATION_ERROR, bundle);
        }
    }

    @Override
    protected void showPlacement(String placementId, String unitId, UnitInfo.NetworkMeta meta) {
        IronSource.showRewardedVideo(placementId);
    }

    @Override
    public void onResume() {
        // The host activity's resume and pause are passed straight through to IronSource.
        IronSource.onResume(mActivity);
    }

    @Override
    public void onPause() {
        IronSource.onPause(mActivity);
    }

    @Override
    public void onDestroy() {

    }
}
