/*
 * Mediates rewarded video ads for one unit at a time across several ad network adapters. A load
 * waits for the advertising id, then fetches media settings (cached after the first success) and
 * unit settings (fetched on every load). It queues the unit's waterfall and bidding instances and
 * tries them one at a time: waterfall instances in server order first, then bidding instances with
 * a price floor taken from a waterfall eCPM. Adapters answer through the listener callbacks in
 * this class, which advance the queues, collect loaded instances in readyNetworks, or end the
 * load. Shared flags link load, show and callbacks; app-facing results are posted to a main-thread
 * Handler, and most steps are reported to ReportQueue.
 */
package com.fendabex.adiscope.core.adapter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.NetworkVersions;
import com.fendabex.adiscope.core.VersionChecker;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.model.MediaInfo;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.transaction.TransactionQueue;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.reward.RewardedVideoAdListener;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * Serves as both the app-facing RewardedVideoAd and the listener that adapters created in
 * loadNetwork are initialized with. The lock is held only while setting the listener and while
 * posting in load and show; all other fields are read and written without it.
 */
public class RewardedVideoMediator implements IMediationRewardedVideoAdListener, RewardedVideoAd {

    /**
     * KEY_UNIT_ID, KEY_NETWORK_TIMEOUT, KEY_IS_CHILD_MEDIA and KEY_CHILD_YN go into the adapter
     * initialization bundle, while KEY_PRICE_FLOOR and KEY_CHILD_YN are written into each
     * instance's server parameter map.
     */
    public static String KEY_UNIT_ID = "unitId";
    public static String KEY_NETWORK_TIMEOUT = "networkTimeout";
    public static String KEY_BID_PAYLOAD = "bid_payload";
    public static String KEY_IS_CHILD_MEDIA = "isChildMedia";
    public static String KEY_PRICE_FLOOR = "priceFloor";
    public static String KEY_CHILD_YN = "child_yn";
    private final Activity activity;
    /**
     * Bound to the activity's main looper, so every runnable posted here, including adapter loadAd
     * calls and listener callbacks, runs on the main thread.
     */
    private final Handler handler;
    /**
     * Set true in startLoad only when the unit has at least one bidding instance. It decides
     * whether failLoad and onAdFailedToShow fall back to ready networks, and whether show ordering
     * uses load order.
     */
    private Boolean biddingMode = false;
    private MediaInfo mediaInfo;
    private UnitInfo unitInfo;
    /**
     * Empty means no loaded unit: isLoaded returns false and showNext reports
     * SHOW_CALLED_BEFORE_LOAD. reset() returns it to empty after a reward.
     */
    private String currentUnitId = "";
    private RewardedVideoAdListener listener;
    /**
     * Adapters are stored under adapter.getName() but looked up by the instance's network name, so
     * the two must match for a cached adapter to be reused or shown. Entries are added only after
     * initialize is called and are removed on initialization failure.
     */
    private final Map<String, AbsMediationRewardedVideoAdAdapter> adapters = new HashMap<>();

    /**
     * The head of each queue is the instance currently loading. It stays in the queue until that
     * instance fails or is skipped, which is why loadNetwork and the failure paths poll rather
     * than tryNextNetwork.
     */
    private final Queue<UnitInfo.NetworkMeta> biddingQueue = new ConcurrentLinkedQueue<>();
    private final Queue<UnitInfo.NetworkMeta> waterfallQueue = new ConcurrentLinkedQueue<>();
    /**
     * Instances that reported a successful load during the current load. A non-empty list makes
     * isLoaded true, and showNext sorts it in place before choosing by showIndex.
     */
    private final ArrayList<UnitInfo.NetworkMeta> readyNetworks = new ArrayList<>();

    /**
     * Set when startLoad begins. Every loadTime value reported from load, failure, no-fill and
     * open events is measured from this point.
     */
    private long loadStartTime;
    /**
     * Starts at 20, then is replaced by the media info's load timeout when unit info arrives. It
     * sets the timer delay and the wording of the timeout description.
     */
    private int timeoutSeconds = 20;
    /**
     * True when the timeout found ready networks and declared the load successful instead of
     * failing it. It is reported as SHOW_IS_RESURRECTION on open and reward events.
     */
    private boolean resurrection;
    /**
     * Waterfall count plus bidding count for the current unit. It is used as the starting load
     * order and to derive each waterfall instance's draw index.
     */
    private int totalInstanceCount;
    private int lastWaterfallSize;
    /**
     * Index into the sorted readyNetworks of the next instance to show. show() resets it to 0, and
     * showNext increments it before calling the adapter.
     */
    private int showIndex;
    /**
     * Set by showNext and cleared when an ad opens or a show fails. While it is set, startLoad
     * ignores new loads.
     */
    private boolean showPending;
    /**
     * Set by showNext and cleared on close or show failure. While it is set, show() returns false
     * without posting anything.
     */
    private boolean showing;
    /**
     * loadStarted and loadActive are always set and cleared together. Adapter load callbacks,
     * failLoad and notifyNoFill do nothing when both are false, so results that arrive after a
     * load ends are dropped.
     */
    private boolean loadStarted;
    /**
     * Set by notifyLoaded and cleared by startLoad and notifyOpened. Because of this, one
     * successful load allows only one ad to open.
     */
    private boolean showReady;
    private boolean loadActive;
    private final Object lock = new Object();
    /**
     * Starts at 0, so when a unit has no waterfall instances the first bidding instance gets a
     * price floor of "0.0".
     */
    private double lastWaterfallEcpm = 0;

    /**
     * Posted with a delay once unit info arrives, and removed at the start of each load. If the
     * load is still running when it fires, ready networks plus a listener turn the outcome into a
     * success. Otherwise a TIME_OUT failure is reported, and failLoad can still convert that into
     * a success in bidding mode.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Either flag being false means the load already ended through success, failure or no
            // fill, so a late timer does nothing.
            if (!loadActive || !loadStarted) {
                return;
            }
            if (!readyNetworks.isEmpty() && listener != null) {
                resurrection = true;
                notifyLoaded(currentUnitId);
            } else {
                Bundle params = new Bundle();
                params.putString("desc", AdiscopeDescription.getTimeOutDescription(timeoutSeconds));
                AdiscopeError error = AdiscopeError.TIME_OUT;
                // When unit info exists, the error carries its trace id; otherwise the plain
                // TIME_OUT constant is used.
                if (unitInfo != null) {
                    error = new AdiscopeError.Builder()
                            .xb3TraceId(unitInfo.getXb3TraceId())
                            .build(AdiscopeError.TIME_OUT);
                }
                reportLoadError(currentUnitId, error, params);
            }
        }
    };

    public RewardedVideoMediator(final Activity activity) {
        this.activity = activity;
        // Activity lifecycle callbacks are registered on the Application. Only onActivityDestroyed
        // does anything.
        this.handler = new Handler(activity.getMainLooper());

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    // The match is by class name, so destroying any instance of the same activity
                    // class, not just the one passed in, destroys all cached adapters. Exceptions
                    // are logged rather than rethrown.
                    if (activity != null && activity.getClass().getName().equals(RewardedVideoMediator.this.activity.getClass().getName())) {
                        destroyAdapters();
                    }
                } catch (Throwable e) {
                    Logger.error("Error occurred when call adapter.onDestroy : " + e);
                }
            }
        });
    }

    /**
     * Calls onDestroy on every cached adapter. It does not remove them from the map.
     */
    private void destroyAdapters() {
        for (IMediationRewardedVideoAdAdapter adapter : adapters.values()) {
            adapter.onDestroy();
        }
    }

    /**
     * Runs after a reward. Clearing the unit id and ready list makes isLoaded false and makes a
     * repeat show fail with SHOW_CALLED_BEFORE_LOAD. The bidding queue and the load and show flags
     * are left as they are.
     */
    public void reset() {
        waterfallQueue.clear();
        readyNetworks.clear();
        currentUnitId = "";
    }

    @Override
    public boolean isLoaded(String unitId) {
        // Both conditions must hold: the unit id must match the last started load and at least one
        // instance must have loaded.
        return currentUnitId.equals(unitId) && readyNetworks.size() > 0;
    }

    /**
     * The actual work is deferred: a runnable is posted to the main thread, and startLoad runs
     * only when the advertising-id fetch calls onReady. Because of this, load returns before any
     * check is made.
     */
    @Override
    public void load(final String unitId) {
        Logger.debug("input.load : " + unitId);


            try {
                synchronized (lock) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdiscopeCore.getInstance().fetchAdvertisingId(new SessionManager.SessionCallback() {
                                @Override
                                public void onReady() {
                                    startLoad(unitId);
                                }
                            });
                        }
                    });
                }
            } catch (Throwable e) {
                // This report goes through failLoad, which returns early when no load is in
                // progress. In that case the error is neither reported nor delivered.
                Bundle params = new Bundle();
                params.putString("desc", AdiscopeDescription.ADISCOPE_LOAD_EXCEPTION + e.getLocalizedMessage());
                reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
            }

    }

    private void startLoad(final String unitId) {
        // A second load during an active one is only reported, with isAlive set to true. The
        // running load continues and the listener hears nothing about the rejected call.
        if (loadActive) {
            Bundle params = new Bundle();
            params.putString("desc", AdiscopeDescription.ALREADY_LOADING);
            failLoad(unitId, AdiscopeError.INTERNAL_ERROR, params, true);
            return;
        }
        // A load while a show waits for its ad to open is ignored and changes nothing.
        if (showPending) {
            return;
        }

        // Per-load state is reset before the fetches start. biddingMode is recomputed after unit
        // info arrives.
        biddingMode = false;
        loadStarted = true;
        loadActive = true;
        showReady = false;
        currentUnitId = unitId;

        waterfallQueue.clear();
        readyNetworks.clear();
        loadStartTime = System.currentTimeMillis();
        // Cancels any pending timeout from an earlier load, so it cannot end this one.
        handler.removeCallbacks(timeoutRunnable);

        // Both onFailure bodies here are empty because fetchMediaInfo and fetchUnitInfo have
        // already reported the error and ended the load before forwarding the failure.
        fetchMediaInfo(unitId, new Callback() {
            @Override
            public void onFailure(Executor executor, Throwable t) { }

            @Override
            public void onResponse(Executor executor, Response response) {
                fetchUnitInfo(unitId, new Callback<UnitInfo>() {
                    @Override
                    public void onFailure(Executor executor, Throwable t) { }

                    @Override
                    public void onResponse(Executor<UnitInfo> executor, Response<UnitInfo> response) {
                        // The timer is armed only after both fetches succeed, so fetch time does
                        // not count toward the load timeout.
                        timeoutSeconds = mediaInfo.getRvLoadTimeoutSecond();
                        resurrection = false;
                        handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000L);

                        // Assigned only on this success path. The failure reports in fetchUnitInfo
                        // read the unitInfo field before this assignment happens.
                        unitInfo = response.body();


                        // For example, 3 waterfall and 2 bidding instances give 5. Every instance
                        // starts with load order 5 until loadWithAdapter or onAdLoaded changes it.
                        totalInstanceCount = unitInfo.getWaterfallInstances().size() + unitInfo.getBiddingInstances().size();

                        if (!unitInfo.getBiddingInstances().isEmpty()) {
                            for (UnitInfo.NetworkMeta meta : unitInfo.getBiddingInstances()) {
                                meta.setLoadOrder(totalInstanceCount);
                                meta.setUnitName(unitId);
                                meta.setXb3TraceId(unitInfo.getXb3TraceId());
                            }
                            biddingMode = true;
                        }
                        if (!unitInfo.getWaterfallInstances().isEmpty()) {
                            for (UnitInfo.NetworkMeta meta : unitInfo.getWaterfallInstances()) {
                                meta.setLoadOrder(totalInstanceCount);

                                meta.setUnitName(unitId);
                                meta.setXb3TraceId(unitInfo.getXb3TraceId());
                            }
                        }
                        // Queue order follows the order of the server's lists.
                        waterfallQueue.addAll(unitInfo.getWaterfallInstances());
                        biddingQueue.addAll(unitInfo.getBiddingInstances());
                        // Starts the chain. From here on, only adapter callbacks and the timeout
                        // move the load forward.
                        tryNextNetwork(unitId);
                    }
                });
            }
        });
    }

    /**
     * Does nothing if no load is running. In bidding mode with at least one ready instance, it
     * reports a successful load instead. Otherwise it enqueues rvLoadFail with timing, trace id,
     * upper-cased unit id, error code and user id, and then either keeps the load going (isAlive)
     * or ends it.
     */
    private void failLoad(String unitId, AdiscopeError adiscopeError, Bundle data, boolean isAlive) {
        if (!loadActive && !loadStarted) {
            return;
        }
        if (biddingMode) {
            if (readyNetworks.size() > 0) {
                notifyLoaded(currentUnitId);
                return;
            }
        }

        long loadTime = Math.round(System.currentTimeMillis() - loadStartTime);
        data.putLong("loadTime", loadTime);
        data.putString("xb3TraceId", unitInfo != null ? unitInfo.getXb3TraceId() : "");
        // For example, a unit id of "abc" is reported as "ABC", and a null id is reported as an
        // empty string.
        data.putString("unitId", unitId != null ? unitId.toUpperCase() : "");
        data.putInt("errorCode", adiscopeError.getCode());
        data.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        ReportQueue.getInstance().enqueue("rvLoadFail", data);

        if (isAlive) {
            return;
        }

        // Clears the flags first, so any adapter callback for this load that arrives later is
        // ignored by the guards.
        loadStarted = false;
        loadActive = false;
        waterfallQueue.clear();
        readyNetworks.clear();
        // The failure is posted only if a listener is already set at this moment.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdFailedToLoad : " + adiscopeError);
                    listener.onRewardedVideoAdFailedToLoad(unitId, adiscopeError);
                }
            });
        }
    }

    /**
     * Terminal failure: the load ends and the listener is told, subject to failLoad's early
     * returns.
     */
    private void reportLoadError(String unitId, AdiscopeError adiscopeError, Bundle data) {
        failLoad(unitId, adiscopeError, data, false);
    }

    /**
     * Expects meta to be the head of its queue, as tryNextNetwork passes it. That is why the
     * missing-network branch can drop the instance by polling.
     */
    private void loadNetwork(String unitId, UnitInfo.NetworkMeta meta) {
        Bundle params;
        // An instance whose network is absent from the media info is skipped without any report.
        MediaInfo.NetworkMeta mediaNetworkMeta = mediaInfo.getNetworks().get(meta.getNetworkName());
        if (mediaNetworkMeta == null) {
            if (meta.isBidding()) {
                biddingQueue.poll();
            } else {
                waterfallQueue.poll();
            }
            tryNextNetwork(unitId);
            return;
        }

        // The bundle is filled only when a new adapter has to be created. A cached adapter that is
        // not yet initialized receives this bundle empty.
        params = new Bundle();

        AbsMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());
        if (adapter == null) {
            try {
                // Server parameters from the media info's valid network entry are copied into the
                // bundle, then the shared keys are added.
                MediaInfo.NetworkMeta validMeta = mediaInfo.getValidNetworkMetas().get(meta.getNetworkName());
                for (Map.Entry<String, String> entry : validMeta.getServerParameters()
                        .entrySet()) {
                    params.putString(entry.getKey(), entry.getValue());
                }
                params.putBoolean(KEY_IS_CHILD_MEDIA, SessionManager.getInstance().isSessionReady());
                params.putString(KEY_CHILD_YN, AdiscopeCore.getInstance().getChildYn());


                params.putString(KEY_UNIT_ID, unitId);
                params.putInt(KEY_NETWORK_TIMEOUT, mediaNetworkMeta.getNetworkTimeout());


                // The adapter class is resolved by network name through this class's loader. A
                // failed cast is logged as "not found", a VersionException as an invalid version,
                // and anything else as a generic load failure.
                adapter = (AbsMediationRewardedVideoAdAdapter) NetworkVersions.loadNetworkAdapter(getClass().getClassLoader(), meta.getNetworkName());
            } catch (Throwable e) {
                // Any failure removes the network from the media info under both its instance name
                // and its network name. It also reports NETWORK_NOT_FOUND with a common-fail
                // result and moves on through tryNextNetwork.
                mediaInfo.removeInvalidNetwork(meta.getInstanceName());

                if (e instanceof ClassCastException) {
                    Logger.debug("Adiscope adapter not found : " + meta.getNetworkName() + ", exception : " + e.getLocalizedMessage());
                } else if (e instanceof VersionChecker.VersionException) {
                    Logger.error("Adiscope adapter version invalid : " + meta.getNetworkName() + ", exception : " + e.getLocalizedMessage());
                } else {
                    Logger.debug("Adiscope adapter load failed : " + meta.getNetworkName() + ", Throwable : " + e.getLocalizedMessage());
                }

                Bundle bundle = fillLogBundle(new Bundle(), meta);
                bundle.putString("desc", AdiscopeDescription.NETWORK_NOT_FOUND);
                bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                ReportQueue.getInstance().enqueue("rvNetworkLoad", bundle);

                mediaInfo.removeInvalidNetwork(meta.getNetworkName());
                tryNextNetwork(unitId);
                return;
            }
        }

        // Initialization passes this mediator as the adapter's listener. An adapter is put into
        // the cache only here, so one that already reports itself initialized is used without
        // being cached.
        if (!adapter.isAdapterInitialized()) {
            adapter.initialize(activity, AdiscopeCore.getInstance().getEncodedUserIdWithAdId(), this, params);
            if (!adapters.containsKey(adapter.getName())) {
                adapters.put(adapter.getName(), adapter);
            }
        }

        loadWithAdapter(meta, adapter);
    }

    /**
     * Prepares the instance and posts adapter.loadAd to the main thread. The catch covers only
     * this setup, because exceptions thrown later inside the posted runnable are outside the try;
     * on a setup exception the head of the queue is dropped and the next instance is tried.
     */
    private void loadWithAdapter(final UnitInfo.NetworkMeta meta, final IMediationRewardedVideoAdAdapter adapter) {
        try {
            if (!meta.isBidding()) {
                // Remembers the eCPM of the last waterfall instance tried.
                // It becomes the price floor for bidding once the waterfall runs out.
                lastWaterfallEcpm = meta.getEcpm();
            }
            // Counts instances already left behind, including the current head. For example, with
            // 5 total and queues of 3 and 2, the first waterfall instance gets 5 - (3 + 2) + 1 =
            // 1; after one failure it gets 5 - (2 + 2) + 1 = 2.
            int drawIndex = totalInstanceCount - (waterfallQueue.size() + biddingQueue.size()) + 1;
            // Only waterfall instances take the draw index. Bidding instances keep the total, or
            // the order set in onAdLoaded.
            if (!meta.isBidding()) {
                meta.setLoadOrder(drawIndex);
            }
            adapter.setAdiscopeTraceId(meta.getAdiscopeTraceId());
            // The child flag is rewritten into the server parameters on every attempt, so each
            // load sees the current value.
            meta.getServerParameters().put(KEY_CHILD_YN, AdiscopeCore.getInstance().getChildYn());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.loadAd(meta);
                }
            });
        } catch (Throwable e) {
            if (meta.isBidding()) {
                biddingQueue.poll();
            } else {
                waterfallQueue.poll();
            }
            tryNextNetwork(currentUnitId);
        }
    }

    /**
     * Picks the waterfall head while the waterfall queue is non-empty, and the bidding head only
     * after it is empty. When both queues are empty, the load ends with NO_MORE_ITEM as a
     * MEDIATION_ERROR. In bidding mode, failLoad may turn that outcome into a success if any
     * instance is ready.
     */
    private void tryNextNetwork(String unitId) {
        UnitInfo.NetworkMeta nextMeta = null;

        if (!waterfallQueue.isEmpty()) {
            nextMeta = waterfallQueue.peek();
        } else if (!biddingQueue.isEmpty()) {
            nextMeta = biddingQueue.peek();
            if (nextMeta != null) {

                try {
                    // For example, if the last waterfall instance tried had eCPM 1.5, the bidding
                    // head gets priceFloor "1.5". Exceptions from the put are ignored, so the
                    // bidding attempt goes ahead without a floor.
                    nextMeta.getServerParameters().put(KEY_PRICE_FLOOR, Double.toString(lastWaterfallEcpm));
                } catch (Exception ignore) {
                }
                // Marks the head as bidding, so loadWithAdapter leaves its load order alone and
                // the failure path polls the bidding queue.
                nextMeta.setIsBidding(true);
            }
        }

        if (nextMeta != null) {
            // Stores the current time in the elapsed-time field. Later load and initialization
            // reports send it as networkTime or initializedTime.
            nextMeta.setElapsedTime(System.currentTimeMillis());
            loadNetwork(unitId, nextMeta);
        } else {
            Bundle params = new Bundle();
            params.putString("desc", AdiscopeDescription.NO_MORE_ITEM);
            AdiscopeError adiscopeError = AdiscopeError.MEDIATION_ERROR;
            if (unitInfo != null) {
                adiscopeError = new AdiscopeError.Builder()
                        .xb3TraceId(unitInfo.getXb3TraceId())
                        .build(AdiscopeError.MEDIATION_ERROR);
            }
            reportLoadError(unitId, adiscopeError, params);
        }
    }

    /**
     * The listener is read when each notify method runs. Outcomes produced while it is null are
     * not queued for later delivery.
     */
    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Network version and placement id are filled only when an adapter for the network is cached
     * and has a version name; otherwise both are empty strings. The placement id is read from
     * server parameters under the adapter's own key. A given bundle is filled and returned, and a
     * null one is replaced by a new bundle.
     */
    private Bundle fillLogBundle(Bundle bundle, UnitInfo.NetworkMeta meta) {
        IMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());

        String networkVersion = "";
        String placementId = "";

        if (adapter != null && adapter.getVersionName() != null) {
            networkVersion = adapter.getVersionName();
            placementId = meta.getServerParameters().get(adapter.getPlacementIdKey());
        }

        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isBidding", meta.isBidding());
        bundle.putString("xb3TraceId", meta.getXb3TraceId());
        bundle.putString("network", meta.getNetworkName());
        bundle.putString("adiscopeTraceId", meta.getAdiscopeTraceId());
        bundle.putString("networkVersion", networkVersion);
        bundle.putDouble("ecpm", meta.getEcpm());
        bundle.putString("placement_id", placementId);
        bundle.putString("unitId", meta.getUnitName());
        bundle.putString("instanceName", meta.getInstanceName());
        bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        bundle.putBoolean("isTimeOut", meta.isTimeout());
        return bundle;
    }

    private void fetchMediaInfo(final String unitId, final Callback callback) {
        // Media info is fetched over the network only until the first success. After that, every
        // load goes straight to the callback.
        if (mediaInfo == null) {
            Executor<MediaInfo> mediaInfoExecutor = SessionManager.getApiService().getMediaInfo();
            // Each failure path ends the load through reportLoadError before the caller's callback
            // runs. Transport failure gives NETWORK_ERROR; a 401, other non-success codes and an
            // empty body each give INTERNAL_ERROR with their own description.
            SessionManager.getInstance().executeWithSession(mediaInfoExecutor, new Callback<MediaInfo>() {
                @Override
                public void onFailure(Executor<MediaInfo> executor, Throwable t) {
                    Logger.info("Fail to query VideoInfo");

                    Bundle params = new Bundle();
                    params.putString("desc", AdiscopeDescription.MEDIA_INFO_FAILURE + t.getLocalizedMessage());
                    reportLoadError(unitId, AdiscopeError.NETWORK_ERROR, params);
                    callback.onFailure(executor, t);
                }

                @Override
                public void onResponse(Executor<MediaInfo> executor, Response<MediaInfo> response) {
                    Bundle params = new Bundle();
                    // The 401 check comes first, so an unauthorized response is reported as a
                    // client error and not as a generic server error.
                    if (response.code() == 401) {
                        Logger.info("Initialize failed.");
                        params.putString("desc", AdiscopeDescription.MEDIA_INFO_CLIENT_ERROR);
                        reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                    } else if (!response.isSuccessful()) {
                        Logger.info("Server response failed.");
                        params.putString("desc", AdiscopeDescription.MEDIA_INFO_SERVER_ERROR);
                        reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                    } else if (response.body() == null) {
                        Logger.info("Response body is empty");
                        params.putString("desc", AdiscopeDescription.MEDIA_INFO_BODY_EMPTY);
                        reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                    } else {
                        mediaInfo = response.body();
                        Map<String, MediaInfo.NetworkMeta> networks = mediaInfo.getValidNetworkMetas();
                        for (String name : mediaInfo.getValidNetworkMetas().keySet()) {
                            MediaInfo.NetworkMeta meta = networks.get(name);
                            Bundle params2 = new Bundle();
                            for (Map.Entry<String, String> entry : meta.getServerParameters().entrySet()) {
                                params2.putString(entry.getKey(), entry.getValue());
                            }
                            params2.putString(KEY_UNIT_ID, unitId);
                            // Runs once per valid network, so it does not run at all when the
                            // media info lists no valid networks.
                            mediaInfo.setInitialize(true);
                        }
                        // The callback receives null executor and response. startLoad's handler
                        // ignores both.
                        callback.onResponse(null, null);
                    }
                }
            });
        } else {
            callback.onResponse(null, null);
        }
    }

    /**
     * Fetched on every load, with the "NETWORK-V2" tag, the child flag and the encoded full user
     * id. Checks run in order and the first match wins: 401, non-success, empty body, inactive,
     * not live, time-limited, no instances. Only a unit that passes all of them reaches the
     * callback.
     */
    private void fetchUnitInfo(final String unitId, final Callback<UnitInfo> callback) {
        String userId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);
        final Executor unitInfoExecutor = SessionManager.getApiService()
                .getUnitInfo(unitId, "NETWORK-V2", AdiscopeCore.getInstance().getChildYn(), userId);
        SessionManager.getInstance().executeWithSession(unitInfoExecutor, new Callback<UnitInfo>() {
            @Override
            public void onFailure(Executor<UnitInfo> executor, Throwable t) {
                Logger.info("Fail to query VideoShowInfo");
                Bundle params = new Bundle();
                params.putString("desc", AdiscopeDescription.UNIT_INFO_FAILURE + t.getLocalizedMessage());
                reportLoadError(unitId, AdiscopeError.NETWORK_ERROR, params);
                callback.onFailure(executor, t);
            }

            @Override
            public void onResponse(Executor<UnitInfo> executor, Response<UnitInfo> response) {
                Bundle params = new Bundle();
                if (response.code() == 401) {
                    Logger.info("Initialize failed.");
                    params.putString("desc", AdiscopeDescription.UNIT_INFO_CLIENT_ERROR);
                    reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                } else if (!response.isSuccessful()) {
                    params.putString("desc", AdiscopeDescription.UNIT_INFO_SERVER_ERROR);
                    reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                    Logger.info("Server response failed.");
                } else if (response.body() == null) {
                    params.putString("desc", AdiscopeDescription.UNIT_INFO_BODY_EMPTY);
                    reportLoadError(unitId, AdiscopeError.INTERNAL_ERROR, params);
                } else {
                    UnitInfo unitInfo = response.body();
                    if (!unitInfo.isActive()) {
                        params.putString("desc", AdiscopeDescription.UNIT_INFO_INACTIVE);
                        reportLoadError(unitId, AdiscopeError.SERVER_SETTING_ERROR, params);
                    } else if (!unitInfo.isLive()) {
                        params.putString("desc", AdiscopeDescription.UNIT_INFO_IS_NOT_LIVE);
                        reportLoadError(unitId, AdiscopeError.SERVER_SETTING_ERROR, params);
                    } else if (unitInfo.isTimeLimited()) {
                        params.putString("desc", AdiscopeDescription.TIME_LIMIT);
                        reportLoadError(unitId, AdiscopeError.TIME_LIMIT, params);
                    } else {
                        // A unit with no waterfall and no bidding instances is a no fill, not an
                        // error. It ends through notifyNoFill, so no rvLoadFail report is made.
                        if (unitInfo.getWaterfallInstances().isEmpty() && unitInfo.getBiddingInstances().isEmpty()) {
                            params.putString("desc", AdiscopeDescription.NO_FILL);
                            AdiscopeError adiscopeError = new AdiscopeError.Builder()
                                    .xb3TraceId(unitInfo.getXb3TraceId())
                                    .build(AdiscopeError.NO_FILL);
                            notifyNoFill(unitId, adiscopeError, params);
                        } else {
                            callback.onResponse(unitInfoExecutor, response);
                        }
                    }
                }
            }
        });
    }

    /**
     * Ends the load the same way failLoad's terminal branch does, but reports rvNoFill and has no
     * bidding fallback to ready networks.
     */
    private void notifyNoFill(final String unitId, final AdiscopeError error, Bundle params) {
        if (!loadActive && !loadStarted) {
            return;
        }
        long loadTime = Math.round(System.currentTimeMillis() - loadStartTime);
        params.putLong("loadTime", loadTime);
        params.putString("xb3TraceId", unitInfo != null ? unitInfo.getXb3TraceId() : "");
        params.putString("unitId", unitId != null ? unitId.toUpperCase() : "");
        params.putInt("errorCode", error.getCode());
        params.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        ReportQueue.getInstance().enqueue("rvNoFill", params);

        loadStarted = false;
        loadActive = false;
        waterfallQueue.clear();
        readyNetworks.clear();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdFailedToLoad : " + error);
                    listener.onRewardedVideoAdFailedToLoad(unitId, error);
                }
            });
        }
    }

    /**
     * Ends the load as a success and sets showReady. The success report lists ready instance names
     * in their current order; for example, ready A and B give showListCount 2 and showList
     * ["A","B"]. The timeout is not cancelled here, but the cleared flags make it return
     * immediately.
     */
    private void notifyLoaded(String unitId) {
        loadStarted = false;
        loadActive = false;
        showReady = true;
        long loadTime = Math.round(System.currentTimeMillis() - loadStartTime);
        Bundle params = new Bundle();
        params.putLong("loadTime", loadTime);
        params.putString("xb3TraceId", unitInfo != null ? unitInfo.getXb3TraceId() : "");
        params.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        if (!readyNetworks.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (UnitInfo.NetworkMeta meta : readyNetworks) {
                jsonArray.put(meta.getInstanceName());
            }
            params.putInt("showListCount", readyNetworks.size());
            params.putString("showList", jsonArray.toString());
        }
        ReportQueue.getInstance().enqueue("rvLoadSuccess", params);

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdLoaded");
                    // A null unit id reaches the listener as an empty string.
                    listener.onRewardedVideoAdLoaded(unitId == null ? "" : unitId);
                }
            });
        }
    }

    /**
     * Queues a requestVideoReward transaction with the same details. The adiscopeTraceId argument
     * is stored under the "userId" key.
     */
    private void reportRewardRequest(String unitId, String network, String videoToken, String adiscopeTraceId,
                                     String instanceName) {
        Bundle bundle = new Bundle();
        bundle.putString("unitId", unitId);
        bundle.putString("network", network);
        bundle.putString("instanceName", instanceName);
        bundle.putString("videoToken", videoToken);
        bundle.putString("userId", adiscopeTraceId);
        TransactionQueue.getInstance().addTransaction("requestVideoReward", bundle);
    }

    /**
     * Only logs and clears the showing flag; nothing is reported to ReportQueue on close.
     */
    @Override
    public void onAdClosed(String unitId, UnitInfo.NetworkMeta meta) {
        IMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());
        if (adapter != null) {
            Logger.info("onAdClosed: " + unitId + ", " + adapter.getName());
        }

        notifyClosed(unitId);
    }

    /**
     * Handles an adapter's load failure for the current load. Results from an earlier load (trace
     * id mismatch) and instances already marked timed out are reported but do not move the queues.
     * Otherwise the failed head is polled and the next instance is tried, except when a bidding
     * instance fails while others are ready; then the load succeeds with those.
     */
    @Override
    public void onAdFailedToLoad(UnitInfo.NetworkMeta meta, AdiscopeError error, Bundle extra) {
        if (!loadActive && !loadStarted) {
            return;
        }
        // A null meta is treated as a waterfall failure: the waterfall head is dropped and the
        // next instance is tried, with no report.
        if (meta == null) {
            waterfallQueue.poll();
            tryNextNetwork(currentUnitId);
            return;
        }

        // Without a trace id the failure is ignored entirely, with no report and no queue change.
        if (meta.getAdiscopeTraceId() == null) {
            return;
        }

        // Writes into the adapter's extra bundle when one is given, so its own keys, such as
        // result, travel with the report.
        Bundle bundle = fillLogBundle(extra, meta);
        lastWaterfallSize = waterfallQueue.size();
        bundle.putInt("load_requestOrder", meta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putLong("networkTime", meta.getElapsedTime());

        if (meta.isBidding()) {
            if (meta.getBiddingInfo() != null) {
                for (Map.Entry<String, Object> entry : meta.getBiddingInfo().entrySet()) {
                    if (entry.getKey().equals("bid_network_revenue")) {
                        // bid_network_revenue is cast to Double, so that entry must hold a Double.
                        // Every other bidding entry is stored as a string.
                        bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                    } else {
                        bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }

            if (meta.getServerParameters() != null) {
                String priceFloor = meta.getServerParameters().get(KEY_PRICE_FLOOR);
                if (priceFloor != null) {
                    bundle.putDouble("priceFloor", Double.parseDouble(priceFloor));
                }
            }
        }

        ReportQueue.getInstance().enqueue("rvNetworkLoad", bundle);
        // An instance from an earlier load carries a different trace id. Its failure is reported
        // but must not advance this load's queues.
        if (unitInfo != null && !meta.getXb3TraceId().equals(unitInfo.getXb3TraceId())) {
            return;
        }

        if (meta.isTimeout()) {
            return;
        }

        // Bundle.getInt returns 0 for a missing key. The timeout mark is set on this failure,
        // which still advances the queue, so only later callbacks for the same instance are cut
        // short by the check above.
        if (bundle.getInt("result") == AdiscopeNetworkResult.RESULT_TIME_OUT) {
            meta.setTimeout(true);
        }

        if (meta.isBidding()) {
            biddingQueue.poll();
            if (readyNetworks.isEmpty()) {
                tryNextNetwork(currentUnitId);
            } else {
                //bidding fail 인데 최소 한개의 ready 가 있을 경우
                waterfallQueue.clear();
                biddingQueue.clear();
                // The unit name was set on the instance in startLoad, so it matches the loading
                // unit id.
                notifyLoaded(meta.getUnitName());
            }
        } else {
            waterfallQueue.poll();
            tryNextNetwork(currentUnitId);
        }
    }

    @Override
    public void onAdFailedToShow(String unitId, UnitInfo.NetworkMeta meta, AdiscopeError error, Bundle bundle) {
        // showIndex has already been incremented by showNext, so it is one past the index of the
        // instance that failed.
        bundle.putInt("show_requestOrder", showIndex);
        bundle.putInt("show_totalInstanceCount", readyNetworks.size());
        bundle.putBoolean("isBidding", meta.isBidding());

        fillLogBundle(bundle, meta);
        if (meta.isBidding() && meta.getBiddingInfo() != null) {
            String priceFloor = meta.getServerParameters().get(KEY_PRICE_FLOOR);
            if (priceFloor != null) {
                bundle.putDouble("priceFloor", Double.parseDouble(priceFloor));
            }

            for (Map.Entry<String, Object> entry : meta.getBiddingInfo().entrySet()) {
                if (entry.getKey().equals("bid_network_revenue")) {
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                } else {
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        ReportQueue.getInstance().enqueue("rvNetworkShowFail", bundle);


        // A failed bidding show falls over to the next ready instance while one is left. For
        // example, with 2 ready and showIndex 1, the second instance is shown; if that fails too,
        // showIndex is 2, which is not less than 2, so the show fails.
        if (biddingMode) {
            if (meta.isBidding()) {
                if (readyNetworks.size() > 0) {
                    if (readyNetworks.size() > showIndex) {
                        showNext();
                        return;
                    }
                }
            }
        }
        notifyShowFailed(unitId, AdiscopeError.MEDIATION_ERROR, bundle);
    }

    /**
     * Handles an adapter's load success. The instance is reported, results from an earlier load
     * are dropped, and then a bidding success or a waterfall success with no bidding left finishes
     * the load. A waterfall success with bidding pending instead starts the bidding head with that
     * eCPM as its floor.
     */
    @Override
    public void onAdLoaded(UnitInfo.NetworkMeta meta) {
        if (!loadActive && !loadStarted) {
            return;
        }

        // A null meta is ignored, and the load keeps waiting for other callbacks or the timeout.
        if (meta == null) {
            return;
        }

        // Instances without a trace id skip reporting and the stale-load check, and go straight to
        // the outcome logic below.
        if (meta.getAdiscopeTraceId() != null) {
            long networkTime = System.currentTimeMillis();
            long loadTime = Math.round(networkTime - loadStartTime);

            Bundle bundle = fillLogBundle(null, meta);
            lastWaterfallSize = waterfallQueue.size();
            bundle.putInt("load_requestOrder", meta.getLoadOrder());
            bundle.putInt("load_totalInstanceCount", totalInstanceCount);
            bundle.putBoolean("isBidding", meta.isBidding());
            bundle.putLong("networkTime", meta.getElapsedTime());
            bundle.putLong("loadTime", loadTime);
            bundle.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);

            if (meta.isBidding()) {
                String priceFloor = meta.getServerParameters().get(KEY_PRICE_FLOOR);
                if (priceFloor != null) {
                    bundle.putDouble("priceFloor", Double.parseDouble(priceFloor));
                }

                if (meta.getBiddingInfo() != null) {
                    for (Map.Entry<String, Object> entry : meta.getBiddingInfo().entrySet()) {
                        if (entry.getKey().equals("bid_network_revenue")) {
                            bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                        } else {
                            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                }
            }

            ReportQueue.getInstance().enqueue("rvNetworkLoad", bundle);
            if (unitInfo != null && !meta.getXb3TraceId().equals(unitInfo.getXb3TraceId())) {
                return;
            }
        }
        // A success from an instance already marked timed out does not end the load. In bidding
        // mode it is still added to readyNetworks, so a later failure or the timer can finish the
        // load as a success.
        if (meta.isTimeout()) {
            if (biddingMode) {
                readyNetworks.add(meta);
                return;
            }
            return;
        }

        // A bidding success wins at once: all remaining instances are dropped and the load
        // succeeds.
        if (meta.isBidding()) {
            readyNetworks.add(meta);
            waterfallQueue.clear();
            biddingQueue.clear();
            notifyLoaded(meta.getUnitName());
        } else if (!biddingQueue.isEmpty()) {
            waterfallQueue.clear();
            // The waterfall is abandoned and this instance is kept as a fallback, while the
            // bidding head gets one more attempt.
            UnitInfo.NetworkMeta nextMeta = biddingQueue.peek();
            if (nextMeta != null) {
                readyNetworks.add(meta);
                nextMeta.setIsBidding(true);
                try {
                    // For example, a loaded waterfall instance with eCPM 2.0 and load order 1
                    // gives the bidding head priceFloor "2.0" and load order 2. If that bid fails,
                    // the ready fallback makes the load succeed.
                    nextMeta.getServerParameters().put(KEY_PRICE_FLOOR, Double.toString(meta.getEcpm()));
                } catch (Exception ignore) {}
                nextMeta.setLoadOrder(meta.getLoadOrder() + 1);
                meta.setElapsedTime(System.currentTimeMillis());
                // The waterfall queue is now empty, so tryNextNetwork picks the bidding head.
                tryNextNetwork(currentUnitId);
            }
        } else {
            // Waterfall success with no bidding left: this instance alone makes the load succeed.
            readyNetworks.add(meta);
            waterfallQueue.clear();
            biddingQueue.clear();
            notifyLoaded(meta.getUnitName());
        }
    }

    /**
     * Reports rewardedVideoView with load and show positions, the resurrection flag and the time
     * since the load started. notifyOpened then clears showPending and showReady, so another show
     * without a new load fails with SHOW_CALLED_BEFORE_LOAD.
     */
    @Override
    public void onAdOpened(String unitId, UnitInfo.NetworkMeta meta) {
        IMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());
        if (adapter != null) {
            Logger.info("onAdOpened: " + unitId + ", " + adapter.getName());
        }

        Bundle bundle = fillLogBundle(null, meta);
        bundle.putInt("load_requestOrder", meta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("show_requestOrder", showIndex);
        bundle.putInt("show_totalInstanceCount", readyNetworks.size());
        bundle.putBoolean("SHOW_IS_RESURRECTION", resurrection);
        bundle.putLong("loadTime", Math.round(System.currentTimeMillis() - loadStartTime));

        if (meta.isBidding() && meta.getBiddingInfo() != null) {
            String priceFloor = meta.getServerParameters().get(KEY_PRICE_FLOOR);
            if (priceFloor != null) {
                bundle.putDouble("priceFloor", Double.parseDouble(priceFloor));
            }

            for (Map.Entry<String, Object> entry : meta.getBiddingInfo().entrySet()) {
                if (entry.getKey().equals("bid_network_revenue")) {
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                } else {
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        ReportQueue.getInstance().enqueue("rewardedVideoView", bundle);

        notifyOpened(unitId);
    }

    /**
     * Reporting only; click events are not forwarded to the app listener.
     */
    @Override
    public void onClicked(String unitId, UnitInfo.NetworkMeta meta) {
        IMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());
        if (adapter != null) {
            Logger.info("onClicked: " + unitId + ", " + adapter.getName());
        }

        Bundle bundle = fillLogBundle(null, meta);
        bundle.putInt("load_requestOrder", meta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        ReportQueue.getInstance().enqueue("rewardedVideoClicked", bundle);
    }

    /**
     * Reports the initialization failure only when a meta is given. It then drops the adapter from
     * the cache, so a later attempt creates a new one, and removes the network from the media
     * info. The load queues are not touched here.
     */
    @Override
    public void onInitializationFailed(AbsMediationRewardedVideoAdAdapter adapter, AdiscopeError adiscopeError, UnitInfo.NetworkMeta meta) {
        if (meta != null) {
            Bundle params = new Bundle();
            lastWaterfallSize = waterfallQueue.size();
            params.putInt("load_requestOrder", meta.getLoadOrder());
            params.putInt("load_totalInstanceCount", totalInstanceCount);
            params.putString("network", adapter.getName());
            params.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
            params.putString("xb3TraceId", unitInfo.getXb3TraceId());
            params.putString("adiscopeTraceId", meta.getAdiscopeTraceId());
            params.putDouble("ecpm", meta.getEcpm());
            params.putString("placement_id", meta.getServerParameters().get(adapter.getPlacementIdKey()));
            params.putString("unitId", meta.getUnitName());
            params.putString("instanceName", meta.getInstanceName());
            params.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
            params.putString("networkVersion", adapter.getVersionName());
            params.putBoolean("isBidding", meta.isBidding());
            params.putLong("initializedTime", meta.getElapsedTime());
            ReportQueue.getInstance().enqueue("rvNetworkInitialized", params);

            Logger.warn("onInitializationFailed: " + adapter.getName() + ", error: " + adiscopeError);
            adapters.remove(adapter.getName());
            mediaInfo.removeInvalidNetwork(adapter.getName());
        }
    }

    /**
     * Reporting only; the load continues through the adapter's load callbacks.
     */
    @Override
    public void onInitializationSucceeded(AbsMediationRewardedVideoAdAdapter adapter, UnitInfo.NetworkMeta meta) {
        if (meta != null) {
            Bundle params = new Bundle();
            params.putInt("load_requestOrder", meta.getLoadOrder());
            params.putInt("load_totalInstanceCount", totalInstanceCount);
            params.putString("network", adapter.getName());
            params.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);
            params.putString("xb3TraceId", meta.getXb3TraceId());
            params.putString("adiscopeTraceId", meta.getAdiscopeTraceId());
            params.putDouble("ecpm", meta.getEcpm());
            params.putString("placement_id", meta.getServerParameters().get(adapter.getPlacementIdKey()));
            params.putString("unitId", meta.getUnitName());
            params.putString("instanceName", meta.getInstanceName());
            params.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
            params.putString("networkVersion", adapter.getVersionName());
            params.putBoolean("isBidding", meta.isBidding());
            params.putLong("initializedTime", meta.getElapsedTime());
            ReportQueue.getInstance().enqueue("rvNetworkInitialized", params);
        }

    }

    /**
     * The reward delivered to the app comes from the unit info, not from the adapter's RewardItem,
     * which is only logged. reset() runs before the listener is told, so the ad cannot be shown
     * again and isLoaded is false by then. A client-side reward goes to the server with the unit's
     * token, and a view stat is posted last.
     */
    @Override
    public void onRewarded(String unitId, UnitInfo.NetworkMeta meta, RewardItem rewardItem) {
        IMediationRewardedVideoAdAdapter adapter = adapters.get(meta.getNetworkName());
        if (adapter != null) {
            Logger.info("onRewarded: " + unitId + ", " + adapter.getName() + ", RewardItem: " + rewardItem.toString());
        }
        String instanceName = meta.getInstanceName();

        RewardItem unitRewardItem = createRewardItem();
        Bundle bundle = fillLogBundle(null, meta);
        bundle.putInt("load_requestOrder", meta.getLoadOrder());
        bundle.putInt("load_totalInstanceCount", totalInstanceCount);
        bundle.putInt("show_requestOrder", showIndex);
        bundle.putInt("show_totalInstanceCount", readyNetworks.size());
        bundle.putString("rewardUnit", unitRewardItem.getType());
        bundle.putLong("rewardAmount", unitRewardItem.getAmount());
        bundle.putBoolean("SHOW_IS_RESURRECTION", resurrection);

        if (meta.isBidding() && meta.getBiddingInfo() != null) {
            String priceFloor = meta.getServerParameters().get(KEY_PRICE_FLOOR);
            if (priceFloor != null) {
                bundle.putDouble("priceFloor", Double.parseDouble(priceFloor));
            }

            for (Map.Entry<String, Object> entry : meta.getBiddingInfo().entrySet()) {
                if (entry.getKey().equals("bid_network_revenue")) {
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                } else {
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        ReportQueue.getInstance().enqueue("rewardedVideoRewarded", bundle);
        reset();
        notifyRewarded(unitId, unitRewardItem);
        if (meta.isClientReward()) {
            sendClientSideReward(unitId, meta.getNetworkName(), unitInfo.getToken(), meta.getAdiscopeTraceId(), instanceName);
        }


        postVideoStats(unitId, meta);
    }

    /**
     * Fire-and-forget: both callbacks are empty. A NullPointerException while building the request
     * is logged instead of propagating out of onRewarded.
     */
    private void postVideoStats(String unitId, UnitInfo.NetworkMeta meta) {
        try {
            String userId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);

            final Executor<Void> statsExecutor = SessionManager.getApiService()
                    .reportVideoView(unitId, meta.getNetworkName(), meta.getInstanceName(),
                            userId);
            SessionManager.getInstance().executeWithSession(statsExecutor, new Callback<Void>() {
                @Override
                public void onFailure(Executor<Void> executor, Throwable t) {
                }

                @Override
                public void onResponse(Executor<Void> executor, Response<Void> response) {
                }
            });
        } catch (NullPointerException e) {
            Logger.error("postVideoStatsView params not found exception : " + e);
        }
    }

    /**
     * Reports the reward to the server. A transport failure or a non-success response queues a
     * requestVideoReward transaction through reportRewardRequest.
     */
    private void sendClientSideReward(String unitId, String network, String token,
                                      String adiscopeTraceId, String instanceName) {

        final Executor<Void> executor = SessionManager.getApiService()
                .reportReward(unitId, network, instanceName, token, adiscopeTraceId);

        SessionManager.getInstance().executeWithSession(executor, new Callback<Void>() {
            @Override
            public void onFailure(Executor<Void> executor, Throwable t) {
                Logger.info("Fail to sendClientSideReward. Throwable : " + t);
                reportRewardRequest(unitId, network, token, adiscopeTraceId, instanceName);
            }

            @Override
            public void onResponse(Executor<Void> executor, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Logger.info("Fail to sendClientSideReward. response.code() : " + response.code());
                    reportRewardRequest(unitId, network, token, adiscopeTraceId, instanceName);
                }
            }
        });
    }

    /**
     * Returns true only when a show was scheduled. Any later failure, including the case where
     * nothing is loaded, reaches the listener through onRewardedVideoAdFailedToShow. It returns
     * false when a show is already in progress or when posting throws.
     */
    @Override
    public boolean show() {
        Logger.debug("input.show");
        try {
            synchronized (lock) {
                if (showing) {
                    return false;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each new show starts from the top of the sorted ready list.
                            showIndex = 0;
                            showNext();
                        } catch (Throwable e) {
                            Bundle params = new Bundle();
                            params.putString("desc", AdiscopeDescription.ADISCOPE_SHOW_EXCEPTION + e.getLocalizedMessage());
                            notifyShowFailed(currentUnitId, AdiscopeError.MEDIATION_ERROR, params);
                        }
                    }
                });
                return true;
            }
        } catch (Throwable e) {
            Bundle params = new Bundle();
            params.putString("desc", AdiscopeDescription.ADISCOPE_SHOW_EXCEPTION + e.getLocalizedMessage());
            notifyShowFailed(currentUnitId, AdiscopeError.MEDIATION_ERROR, params);
        }
        return false;
    }

    /**
     * Sets showPending and showing before any check, so every failure path relies on
     * notifyShowFailed to clear them. It needs a current unit and showReady. It picks the instance
     * at showIndex, increments the index, and hands the show to the cached adapter.
     */
    private void showNext() {
        showPending = true;
        showing = true;
        Bundle params = new Bundle();

        // No unit or no successful load gives SHOW_CALLED_BEFORE_LOAD. A loaded unit whose
        // selection or adapter lookup fails gives MEDIATION_ERROR.
        if (!currentUnitId.isEmpty() && showReady) {
            if (readyNetworks.size() > 0) {
                if (readyNetworks.size() > showIndex) {
                    UnitInfo.NetworkMeta nextMeta = selectNextNetwork();
                    // Incremented before the adapter call, so onAdFailedToShow sees the position
                    // of the next candidate.
                    showIndex++;

                    if (nextMeta != null) {
                        IMediationRewardedVideoAdAdapter adapter = adapters.get(nextMeta.getNetworkName());
                        if (adapter != null) {
                            adapter.showVideo(nextMeta.getUnitName(), nextMeta);
                            return;
                        } else {
                            // The instance loaded, but its adapter is no longer cached, for
                            // example after an initialization failure. The show fails without
                            // trying further instances.
                            params.putBoolean("isRemoveAdapter", true);
                        }
                    }
                }
            }
            params.putString("desc", AdiscopeDescription.NOT_LOADED_TO_SHOW);
            notifyShowFailed(currentUnitId, AdiscopeError.MEDIATION_ERROR, params);
        } else {
            params.putString("desc", AdiscopeDescription.NOT_LOADED_TO_SHOW);
            notifyShowFailed(currentUnitId, AdiscopeError.SHOW_CALLED_BEFORE_LOAD, params);
        }
    }

    /**
     * Sorts readyNetworks in place and returns the entry at showIndex. Collections.sort is stable
     * and the comparator is the same on every call, so repeated calls keep earlier positions
     * consistent.
     */
    private UnitInfo.NetworkMeta selectNextNetwork() {
        if (readyNetworks.isEmpty()) return null;

        Comparator<UnitInfo.NetworkMeta> priorComparator = new Comparator<UnitInfo.NetworkMeta>() {
            public int compareMeta(UnitInfo.NetworkMeta o1, UnitInfo.NetworkMeta o2) {
                // Bidding instances come before waterfall instances, whatever the mode.
                if (o1.isBidding() != o2.isBidding()) return o1.isBidding() ? -1 : 1;

                // In bidding mode a higher load order comes first. For example, waterfall A with
                // order 1 and bidding B with order 2 give B then A. Outside bidding mode, ties
                // keep insertion order.
                if (biddingMode) {
                    return Integer.compare(o2.getLoadOrder(), o1.getLoadOrder());
                }

                return 0;
            }

            @Override public int compare(UnitInfo.NetworkMeta o, UnitInfo.NetworkMeta o2) {
                return compareMeta(o, o2);
            }
        };

        // 최초의 요청 순서로 소팅한다. 나중 순서 우선
        Collections.sort(readyNetworks, priorComparator);

        return readyNetworks.get(showIndex);
    }

    /**
     * The flags are cleared at once. The listener call and the rvShowFail report both happen
     * inside the posted runnable, so with no listener set the report is not enqueued either. A
     * null unit id is replaced by an empty string.
     */
    private void notifyShowFailed(final String unitId, final AdiscopeError error, final Bundle params) {
        showPending = false;
        showing = false;
        String id = "";
        if (unitId != null) {
            id = unitId;
        }
        final String unitId1 = id;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdFailedToShow : " + unitId1 + ", " + error);
                    listener.onRewardedVideoAdFailedToShow(unitId1, error);
                    // These fields are added after the listener has been called, just before the
                    // report is enqueued.
                    params.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
                    params.putString("xb3TraceId", unitInfo != null ? unitInfo.getXb3TraceId() : "");
                    params.putString("unitId", unitId1.toUpperCase());
                    params.putInt("errorCode", error.getCode());
                    ReportQueue.getInstance().enqueue("rvShowFail", params);
                }
            });
        }
    }

    /**
     * Clears only showing; showPending was already cleared when the ad opened.
     */
    private void notifyClosed(final String unitId) {
        showing = false;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdClosed : " + unitId);
                    listener.onRewardedVideoAdClosed(unitId);
                }
            });
        }
    }

    private void notifyOpened(final String unitId) {
        showPending = false;
        // Clearing showReady consumes the load, so one load allows one open.
        showReady = false;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewardedVideoAdOpened : " + unitId);
                    listener.onRewardedVideoAdOpened(unitId);
                }
            });
        }
    }

    /**
     * rewardItem is passed through as given; the log line tolerates null, but the listener
     * receives whatever was passed.
     */
    private void notifyRewarded(final String unitId, final RewardItem rewardItem) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("output.onRewarded : " + unitId + (rewardItem != null ? ", " + rewardItem.getType() + ", " + rewardItem.getAmount() : ""));
                    listener.onRewarded(unitId, rewardItem);
                }
            });
        }
    }

    /**
     * Type and amount are captured once, when the item is created. Without unit info the item has
     * an empty type and an amount of 0.
     */
    private RewardItem createRewardItem() {
        final String type = unitInfo != null ? unitInfo.getRewardUnit() : "";
        final long amount = unitInfo != null ? unitInfo.getRewardAmount() : 0L;

        return new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public long getAmount() {
                return amount;
            }
        };
    }

}
