/*
 * Drives one network's rewarded video ads through load, timeout, show and reload, and reports each
 * step to an IMediationRewardedVideoAdListener. initialize must run before loadAd, because it
 * stores the listener, the forwarder from getMediationEventForwarder, the activity the timeout
 * Handler is built from, and the timeout itself. loadAd starts a main-looper timeout and
 * initializes the network SDK if needed. It then reports an ad already cached or calls
 * loadPlacement, and the forwarder's load listener caches the result in mRewardVideoMap by
 * placement id. Reloads queue their ids in mLoadQueue, and once a load succeeds or fails the head
 * is dropped and the next waiting id is loaded.
 */
package com.fendabex.adiscope.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * RV is the network's ad object. It is cached in mRewardVideoMap and passed as is to
 * showPlacement.
 */
public abstract class AbsMediationRewardedVideoAdAdapter<T extends AbsMediationEventForwarder, RV> implements IMediationRewardedVideoAdAdapter {

    /**
     * initialize reads the timeout under this key, in milliseconds, since it is passed unchanged
     * to Handler.postDelayed.
     */
    public static final String PARAM_KEY_NETWORK_TIMEOUT = "networkTimeout";
    public static final String PARAM_KEY_NETWORK_ERROR_CODE = "network_error_code";
    public static final String PARAM_KEY_NETWORK_DESC = "network_desc";
    public static final String PARAM_KEY_BID_NETWORK_ERROR_CODE = "bid_network_error_code";
    public static final String PARAM_KEY_BID_NETWORK_ERROR_MESSAGE = "bid_network_error_message";
    public static final String PARAM_KEY_PLACEMENT_ID = "placement_id";
    public static final String PARAM_KEY_RESULT = "result";
    public static final String PARAM_KEY_DESC = "desc";
    public static final String PARAM_KEY_NETWORK_VERSION = "networkVersion";
    public static final String PARAM_KEY_TRACE_ID = "adiscopeTraceId";
    public static final String PARAM_KEY_NETWORK = "network";

    /**
     * Bundle.getInt gives 0 when the key is absent, and the timeout check then runs on the next
     * main-loop pass.
     */
    private int mNetworkTimeout;
    protected boolean adapterInitialized;

    protected Bundle mInitServerParameters;
    protected Activity mActivity;
    protected IMediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    private LoadEventWaiter mLoadEventWaiter;
    /**
     * An entry is removed when its ad is shown, opened, fails to show, or fails to load.
     */
    protected HashMap<String, RV> mRewardVideoMap = new HashMap<>();
    /**
     * Only reloadAd adds ids here, and it skips duplicates. When it finds the queue empty it
     * starts that load at once, so the head is the id whose load is under way.
     */
    protected ConcurrentLinkedQueue<String> mLoadQueue = new ConcurrentLinkedQueue<>();
    /**
     * The meta reloadAd was given for each queued id, so a waiting id can be loaded in its turn.
     */
    private final HashMap<String, UnitInfo.NetworkMeta> mLoadQueueMetas = new HashMap<>();
    protected T mForwarder;
    protected String mAdiscopeTraceId;

    protected abstract T getMediationEventForwarder();

    @Override
    public void initialize(Activity activity, String appKey,
                           IMediationRewardedVideoAdListener mediatedAdapterListener,
                           Bundle networkData) {
        this.mActivity = activity;
        this.mMediationRewardedVideoAdListener = mediatedAdapterListener;
        this.mInitServerParameters = networkData;
        this.mForwarder = getMediationEventForwarder();
        mNetworkTimeout = networkData.getInt(PARAM_KEY_NETWORK_TIMEOUT);
        adapterInitialized = true;
    }

    @Override
    public boolean isAdapterInitialized() {
        return adapterInitialized;
    }

    @Override
    public void setAdiscopeTraceId(String adiscopeTraceId) {
        mAdiscopeTraceId = adiscopeTraceId;
    }

    @Override
    public void loadAd(final UnitInfo.NetworkMeta networkMeta) {
        // The timer starts before SDK init, so a network whose init never calls back is still
        // failed when the timeout fires.
        startLoadEventWaiter(networkMeta);

        if (!isSDKInitialized()) {
            // Set before sdkInitialize runs, so the callback is already in place whenever the
            // network reports.
            mForwarder.setInitAdapterListener(new MediationEventForwardInterface.onInitListener() {
                @Override
                public void onResultInit(boolean isSuccess) {
                    if (isSuccess) {
                        mMediationRewardedVideoAdListener.onInitializationSucceeded(AbsMediationRewardedVideoAdAdapter.this, networkMeta);
                        loadAdCallback(networkMeta);
                    } else {
                        Bundle params = new Bundle();
                        params.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_INITIALIZATION_FAILED);
                        mMediationRewardedVideoAdListener.onInitializationFailed(AbsMediationRewardedVideoAdAdapter.this, AdiscopeError.SERVER_SETTING_ERROR, networkMeta);
                        loadFail(networkMeta, AdiscopeError.SERVER_SETTING_ERROR, params, false);
                    }
                }
            });
            sdkInitialize(networkMeta);
        } else {
            loadAdCallback(networkMeta);
        }
    }

    protected void loadAdCallback(final UnitInfo.NetworkMeta networkMeta) {
        final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());

        // A missing or empty placement id fails the load at once. The bundle names the adapter and
        // the key that was looked up, and counts the server parameters. For example, when the key
        // is absent from a map of 3 entries, PLACEMENT_EMPTY_ENTRY_SIZE is 3.
        if (TextUtils.isEmpty(placementId)) {
            Bundle params = new Bundle();
            params.putString("PLACEMENT_EMPTY_ADAPTER_NAME", getName());
            params.putString("PLACEMENT_EMPTY_PLACEMENT_ID", getPlacementIdKey());
            params.putInt("PLACEMENT_EMPTY_ENTRY_SIZE", networkMeta.getServerParameters().entrySet().size());
            params.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_LOAD_PLACEMENT_EMPTY);

            loadFail(networkMeta, AdiscopeError.SERVER_SETTING_ERROR, params, false);
            return;
        }

        // An ad already cached for this placement is reported straight away and the timeout
        // cancelled, with no new network request.
        if ( isLoaded(networkMeta) ) {
            destroyLoadEventWaiter();
            mMediationRewardedVideoAdListener.onAdLoaded(networkMeta);
        } else {
            // The forwarder keeps only this latest load listener. While mLoadQueue holds a reload,
            // no new load starts here, and the timer started in loadAd judges this request by
            // isLoaded.
            mForwarder.setLoadAdapterListener(createLoadListener(networkMeta));
           if (mLoadQueue.isEmpty()) {
                loadPlacement(networkMeta);
            }
        }
    }

    /**
     * Does nothing before the first loadAd, when no waiter exists yet. Otherwise it clears the
     * pending timer, so the next startLoadWaiter posts a new one.
     */
    protected void destroyLoadEventWaiter() {
        if (mLoadEventWaiter != null) {
            mLoadEventWaiter.destroy();
        }
    }

    protected MediationEventForwardInterface.onLoadListener createLoadListener(final UnitInfo.NetworkMeta networkMeta) {
        // The id is captured once, so every callback of this listener stores and drops the ad
        // under the same key.
        final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
        return new MediationEventForwardInterface.onLoadListener<RV>() {
            @Override
            public void onSuccessBidLoad(RV rewardedVideoAd, HashMap<String, Object> bidSettings) {
                networkMeta.setBiddingInfo(bidSettings);
                onSuccessLoad(rewardedVideoAd);
            }

            @Override
            public void onSuccessLoad(RV rewardedVideoAd) {
                mRewardVideoMap.put(placementId, rewardedVideoAd);
                onSuccessLoad();
            }

            @Override
            public void onSuccessLoad() {
                // Success is checked again with isLoaded. If the network still reports no ad, the
                // callback becomes a MEDIATION_ERROR load failure with RESULT_COMMON_FAIL.
                if (isLoaded(networkMeta)) {
                    destroyLoadEventWaiter();
                    mMediationRewardedVideoAdListener.onAdLoaded(networkMeta);
                    // Drops the finished queue entry. When more ids are still waiting, the next
                    // one is loaded.
                    mLoadQueue.poll();

                    // mLoadQueueMetas holds the meta reloadAd was given, so the next load uses
                    // that id's own server parameters.
                    if (mLoadQueue.peek() != null)
                        loadPlacement(mLoadQueueMetas.get(mLoadQueue.peek()));

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_KEY_DESC, AdiscopeDescription.LOAD_FAILED);
                    bundle.putInt(PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                    onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle);
                }
            }

            @Override
            public void onFailedLoad(AdiscopeError error, Bundle params) {
                loadFail(networkMeta, error, params, true);
            }
        };
    }

    // 광고 로드 실패한경우
    protected void loadFail(UnitInfo.NetworkMeta networkMeta, AdiscopeError error, Bundle metaInfo, Boolean isReload) {
        final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
        // Cancels the timeout, drops the queue head and discards any cached ad for this placement,
        // so a failed load leaves no ad to show. The next waiting id, if any, is loaded.
        destroyLoadEventWaiter();
        // The listener hears the failure before the queue moves on, so it is told before the next
        // id's load begins.
        mMediationRewardedVideoAdListener.onAdFailedToLoad(networkMeta, error, metaInfo);
        mLoadQueue.poll();
        mRewardVideoMap.remove(placementId);

        if (mLoadQueue.peek() != null)
            loadPlacement(mLoadQueueMetas.get(mLoadQueue.peek()));
    }

    protected abstract void loadPlacement(final UnitInfo.NetworkMeta networkMeta);

    protected abstract void showPlacement(RV rv, String unitId, final UnitInfo.NetworkMeta networkMeta);

    @Override
    public void loadAdCancel(UnitInfo.NetworkMeta networkMeta) {
    }


    /**
     * No timeout is started and the load listener is not replaced here. For example, with the
     * queue at [A], reloading B appends B, which is loaded once A's load ends. Reloading A again
     * changes nothing, and A's stored meta is kept.
     */
    protected void reloadAd(final UnitInfo.NetworkMeta networkMeta) {
        try {
            final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());

            if(mLoadQueue.isEmpty()) {
                loadPlacement(networkMeta);
            }
            if (!mLoadQueue.contains(placementId)) {
                mLoadQueue.add(placementId);
                mLoadQueueMetas.put(placementId, networkMeta);
            }
        } catch(Exception ce) {
        }
    }

    /**
     * One instance per adapter, created lazily by startLoadEventWaiter and reused for every later
     * load.
     */
    private class LoadEventWaiter {
        private final AbsMediationRewardedVideoAdAdapter mAdapter;
        private UnitInfo.NetworkMeta mNetworkMeta;
        private boolean isWaiting = false;
        /**
         * mActivity must already be set by initialize, because the Handler is built from its main
         * looper.
         */
        private final Handler mHandler = new Handler(mActivity.getMainLooper());

        public LoadEventWaiter(AbsMediationRewardedVideoAdAdapter adapter) {
            mAdapter = adapter;
        }

        public void destroy() {
            mHandler.removeCallbacksAndMessages(null);
            isWaiting = false;
        }

        public void setNetworkMeta(UnitInfo.NetworkMeta networkMeta) {
            mNetworkMeta = networkMeta;
        }

        public void startLoadWaiter() {
            // While a timer is pending, later calls only swap mNetworkMeta. The single timeout
            // keeps the first start time but judges the latest meta. For example, with 5000 ms it
            // fires 5 s after the first start.
            if (!isWaiting) {
                // Reports a timeout if the load has not finished within the network timeout
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the SDK is still not initialized when the timer fires, it reports an
                        // init failure as well as a timed-out load.
                        if (!isSDKInitialized()) {
                            destroy();
                            mMediationRewardedVideoAdListener.onInitializationFailed(mAdapter, AdiscopeError.SERVER_SETTING_ERROR, mNetworkMeta);
                            Bundle params = new Bundle();
                            params.putInt(PARAM_KEY_NETWORK_TIMEOUT, mNetworkTimeout);
                            params.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_TIME_OUT);
                            params.putInt(PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_TIME_OUT);
                            loadFail(mNetworkMeta, AdiscopeError.MEDIATION_ERROR, params, false);
                        } else {
                            // The SDK is ready but no ad has come: the load fails as timed out,
                            // and loadFail also moves the queue on.
                            if (!isLoaded(mNetworkMeta)) {
                                destroy();
                                Bundle params = new Bundle();
                                params.putInt(PARAM_KEY_NETWORK_TIMEOUT, mNetworkTimeout);
                                params.putString(PARAM_KEY_DESC, AdiscopeDescription.NETWORK_TIME_OUT);
                                params.putInt(PARAM_KEY_RESULT, AdiscopeNetworkResult.RESULT_TIME_OUT);
                                loadFail(mNetworkMeta, AdiscopeError.MEDIATION_ERROR, params, false);
                            } else {
                                // An ad did arrive, but no success callback cancelled the timer,
                                // so the load is reported as succeeded here.
                                destroyLoadEventWaiter();
                                mMediationRewardedVideoAdListener.onAdLoaded(mNetworkMeta);
                                // loadFail drops the queue head in the other branch.
                                mLoadQueue.poll();
                            }
                        }
                    }
                }, mNetworkTimeout);
            }
            // Set outside the check, so it stays true until destroy clears it.
            isWaiting = true;
        }
    }


    protected void startLoadEventWaiter(UnitInfo.NetworkMeta networkMeta){
        if (mLoadEventWaiter == null) {
            mLoadEventWaiter = new LoadEventWaiter(this);
        }
        mLoadEventWaiter.setNetworkMeta(networkMeta);
        mLoadEventWaiter.startLoadWaiter();
    }

    @Override
    public void showVideo(String unitId, final UnitInfo.NetworkMeta networkMeta) {
        // The show listener and unit id go to the forwarder before the ad is handed over, so
        // events raised during showPlacement carry this unit.
        mForwarder.setShowAdapterListener(createShowListener(unitId, networkMeta));
        mForwarder.setUnitId(unitId);
        final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
        final RV rv = mRewardVideoMap.get(placementId);
        if (isLoaded(networkMeta)) {
            // The ad leaves the cache before showPlacement, so the map no longer holds it while it
            // plays.
            mRewardVideoMap.remove(placementId);
            showPlacement(rv, unitId, networkMeta);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_KEY_DESC, AdiscopeDescription.NOT_LOADED_ITEM);
            showFail(unitId, networkMeta, AdiscopeError.MEDIATION_ERROR, bundle);
        }
    }

    protected MediationEventForwardInterface.onShowListener createShowListener(final String unitId, final UnitInfo.NetworkMeta networkMeta) {
        return new MediationEventForwardInterface.onShowListener() {
            @Override
            public void onAdOpened() {
                final Object placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
                mRewardVideoMap.remove(placementId);
                mMediationRewardedVideoAdListener.onAdOpened(unitId, networkMeta);
            }

            @Override
            public void onAdClick() {
                mMediationRewardedVideoAdListener.onClicked(unitId, networkMeta);
            }

            @Override
            public void onAdClosed() {
                // Reports the close first, then asks reloadAd to load this placement again.
                mMediationRewardedVideoAdListener.onAdClosed(unitId, networkMeta);
                reloadAd(networkMeta);
            }

            @Override
            public void onAdShowFailed(AdiscopeError error, Bundle metaInfo) {
                final Object placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
                mRewardVideoMap.remove(placementId);
                showFail(unitId, networkMeta, error, metaInfo);
            }

            @Override
            public void onRewarded(RewardItem reward) {
                mMediationRewardedVideoAdListener.onRewarded(unitId, networkMeta, reward);
            }
        };
    }

    private void showFail(String unitId, UnitInfo.NetworkMeta networkMeta, AdiscopeError error, Bundle metaInfo) {
        final String placementId = networkMeta.getServerParameters().get(getPlacementIdKey());
        // Writes into the caller's bundle in place, so the bundle passed in must be non-null.
        metaInfo.putString(PARAM_KEY_NETWORK_VERSION, getVersionName());
        metaInfo.putString(PARAM_KEY_NETWORK, getName());
        metaInfo.putString(PARAM_KEY_TRACE_ID, networkMeta.getAdiscopeTraceId());
        metaInfo.putString(PARAM_KEY_PLACEMENT_ID, placementId);
        mMediationRewardedVideoAdListener.onAdFailedToShow(unitId, networkMeta,error, metaInfo);
    }

}
