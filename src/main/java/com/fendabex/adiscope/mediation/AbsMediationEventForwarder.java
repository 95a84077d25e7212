/*
 * Keeps the state one ad network shares with its adapter: the activity, the current unit id, the
 * adapter's init, load and show callbacks set through the setters, and four listeners typed by the
 * class parameters and read through the getters.
 */
package com.fendabex.adiscope.mediation;

import android.app.Activity;

public abstract class AbsMediationEventForwarder<InitListener, LoadListener, ShowListener, RewardListener> {

    protected String mUnitId;
    protected Activity mActivity;

    /**
     * Each setter replaces the earlier listener of its kind, so only the one set last is held.
     */
    protected MediationEventForwardInterface.onInitListener initAdapterListener;
    protected MediationEventForwardInterface.onLoadListener loadAdapterListener;
    protected MediationEventForwardInterface.onShowListener showAdapterListener;

    /**
     * No code in this class assigns these four fields, so each getter returns null until a
     * subclass sets its field.
     */
    protected InitListener networkInitListener;
    protected LoadListener networkLoadListener;
    protected RewardListener networkRewardListener;
    protected ShowListener networkShowListener;

    public AbsMediationEventForwarder(Activity activity) {
        mActivity = activity;
    }

    public InitListener getNetworkInitListener() {
        return networkInitListener;
    }

    public LoadListener getNetworkLoadListener() {
        return networkLoadListener;
    }

    public RewardListener getNetworkRewardListener() {
        return networkRewardListener;
    }

    public ShowListener getNetworkShowListener() {
        return networkShowListener;
    }

    public void setInitAdapterListener(MediationEventForwardInterface.onInitListener adapterListener) {
        initAdapterListener = adapterListener;
    }

    public void setLoadAdapterListener(MediationEventForwardInterface.onLoadListener adapterListener) {
        loadAdapterListener = adapterListener;
    }

    public void setShowAdapterListener(MediationEventForwardInterface.onShowListener adapterListener) {
        showAdapterListener = adapterListener;
    }

    /**
     * Replaced on every call. AbsMediationRewardedVideoAdAdapter.showVideo sets it just before
     * handing an ad over, so it holds the unit of the latest show.
     */
    public void setUnitId(String unitId) {
        mUnitId = unitId;
    }
}
