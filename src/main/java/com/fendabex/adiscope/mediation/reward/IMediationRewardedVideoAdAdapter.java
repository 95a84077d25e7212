/*
 * Contract for a network's rewarded-video adapter: initialize with the app key, a listener and
 * network data, then load, cancel, check and show per NetworkMeta. It also exposes the permissions
 * the network needs, separate adapter and network SDK initialization checks, and Activity
 * lifecycle hooks.
 */
package com.fendabex.adiscope.mediation.reward;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.core.model.UnitInfo;

/**
 * A network's rewarded-video adapter as the mediator drives it.
 */
public interface IMediationRewardedVideoAdAdapter {
    void initialize(Activity activity, String appKey, IMediationRewardedVideoAdListener listener, Bundle networkData);

    boolean isAdapterInitialized();

    void setAdiscopeTraceId(String adiscopeTraceId);

    void loadAd(UnitInfo.NetworkMeta meta);

    void loadAdCancel(UnitInfo.NetworkMeta meta);

    void showVideo(String unitId, UnitInfo.NetworkMeta meta);

    boolean isLoaded(UnitInfo.NetworkMeta meta);

    boolean isSDKInitialized();

    void sdkInitialize(UnitInfo.NetworkMeta meta);

    String getName();

    String getVersionName();

    String getPlacementIdKey();

    /**
     * PermissionUtil.hasPermissions can check this array, and it returns true when the array is
     * empty.
     */
    String[] getRequiredPermissions();

    void onResume();

    void onPause();

    void onDestroy();
}
