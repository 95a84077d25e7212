/*
 * Loads and shows one interstitial ad unit at a time by trying network adapters in turn, and
 * reports each step to ReportQueue. load waits for the advertising id, fetches the unit's
 * InterstitialInfo from the server, then fills a waterfall queue and a bidding queue.
 * loadNextInstance takes the waterfall head first and only then the bidding head, arms a timeout
 * for it, and initializeAdapter loads the adapter class by reflection and asks it to load. Adapter
 * callbacks such as onAdLoaded and onAdFailedToLoad move this chain on or end it, and filled
 * instances collect in loadedInstances, which show sorts and walks through via showIndex. The
 * loading, loaded and showing flags gate the public calls, and every listener callback is posted
 * to a Handler on the activity's main looper.
 */
package com.fendabex.adiscope.core.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.NetworkVersions;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.model.InterstitialInfo;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.interstitial.InterstitialAdListener;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener;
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
 * Acts both as the public interstitial API and as the listener each adapter is initialized with,
 * since initializeInterstitial receives this, so load and show results come back into the same
 * object.
 */
public class InterstitialAdController implements InterstitialAd, MediationInterstitialAdListener {

    /**
     * Key under which the child flag from AdiscopeCore.getChildYn is put into each instance's
     * server parameters and into the adapter init bundle.
     */
    public static String childYnKey = "child_yn";
    /**
     * Server-parameter key read by putBiddingParams; the floor itself is written under the same
     * literal "priceFloor" in loadNextInstance and onAdLoaded.
     */
    public static String priceFloorKey = "priceFloor";

    private final Activity activity;
    /**
     * Created on the activity's main looper; adapter load calls, show steps, timeouts and all
     * listener callbacks are posted through it.
     */
    private final Handler handler;

    private InterstitialAdListener adListener;

    /**
     * Adapter cache filled by initializeAdapter and kept across loads: when a key is present,
     * initializeAdapter takes the cached adapter instead of loading the class again.
     */
    private final Map<String, MediationInterstitialAdAdapter> adapters = new HashMap<>();
    /**
     * Network settings by network name, filled from each server response; an instance whose
     * network has no entry is skipped by initializeAdapter.
     */
    private final Map<String, InterstitialInfo.NetworkMeta> networkMetas = new HashMap<>();

    /**
     * The head of each queue is the instance now being tried: loadNextInstance only peeks, and the
     * head is polled when that instance fails or is skipped. The waterfall queue is drained before
     * any bidding instance is picked.
     */
    private final Queue<InterstitialInfo.InstanceMeta> biddingQueue = new ConcurrentLinkedQueue<>();
    private final Queue<InterstitialInfo.InstanceMeta> waterfallQueue = new ConcurrentLinkedQueue<>();

    /**
     * Instances that filled during the current load, in arrival order; load clears it and
     * getNextLoadInstance sorts it in place for show.
     */
    private final ArrayList<InterstitialInfo.InstanceMeta> loadedInstances = new ArrayList<>();


    /**
     * The single pending timeout of the instance now loading; loadNextInstance cancels the old one
     * before it assigns a new one.
     */
    private Runnable timeoutTask;

    private InterstitialInfo interstitialInfo;

    /**
     * Wall-clock start of the current load; every loadTime in the reports is measured from it.
     */
    private long loadStartTime;
    /**
     * Set by notifyLoaded; cleared when a new load starts and when show begins.
     */
    private boolean loaded;
    /**
     * True from load until notifyLoaded, notifyNoFill or a load failure that is not marked alive.
     */
    private boolean loading;
    /**
     * True from show until notifyShowFailed or notifyClosed; while set, load and a second show are
     * refused.
     */
    private boolean showing;

    /**
     * Set when a server response has bidding instances; it lets late fills from timed-out
     * instances join the show list and makes show order follow descending load order.
     */
    private Boolean biddingActive = false;
    /**
     * Waterfall plus bidding instance count of the current response; loadInstance derives each
     * waterfall instance's load order from it.
     */
    private int instanceCount;
    /**
     * Index into the sorted loadedInstances of the next instance to show; show resets it to 0 and
     * showNextInstance advances it.
     */
    private int showIndex;

    /**
     * Unit id of the most recent load; isLoaded and show act only on it.
     */
    private String unitId = null;
    /**
     * eCPM of the instance most recently handed to an adapter; loadNextInstance uses it as the
     * price floor for a bidding instance.
     */
    private double ecpm = 0;

    public InterstitialAdController(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(activity.getMainLooper());
    }

    @Override
    public void setInterstitialAdListener(InterstitialAdListener listener) {
        Logger.info("input.interstitial.setInterstitialAdListener");
        adListener = listener;
    }

    /**
     * True only after a completed load for this exact unit id: after load("A") fills,
     * isLoaded("A") is true while isLoaded("B") or an empty id is false. show clears loaded, so it
     * turns false once showing starts.
     */
    @Override
    public synchronized boolean isLoaded(String unitId) {
        if (loaded && !TextUtils.isEmpty(unitId) && unitId.equals(this.unitId)) {
            Logger.info("input.interstitial.isLoaded : " + unitId + " : true");
            return true;
        }
        Logger.info("input.interstitial.isLoaded : " + unitId + " : false");
        return false;
    }

    @Override
    public synchronized void load(final String unitId) {
        Logger.info("input.interstitial.load");

        // A concurrent load is rejected. Only one load process runs per controller at a time; the
        // running one keeps its flag and queues.
        if (loading) {
            notifyLoadFailedWithTrace(unitId, AdiscopeError.INTERNAL_ERROR, "Load api called while performing an load process", null, true);
            return;
        }

        // Unlike the concurrent-load case, this refusal goes through notifyLoadFailed, so it also
        // resets loading and clears both queues.
        if (showing) {
            notifyLoadFailed(unitId, AdiscopeError.INTERNAL_ERROR, "cannot load. because interstitial is showing now");
            return;
        }

        // Fills from the previous load are dropped here, so show can only pick instances of this
        // load.
        loadedInstances.clear();

        loadStartTime = System.currentTimeMillis();
        loaded = false;

        loading = true;
        this.unitId = unitId;

        // Drops any timeout still pending from an earlier load so it cannot fire into this one.
        handler.removeCallbacks(timeoutTask);

        // The server request is sent only once the advertising id is ready; until then loading
        // stays true and further load calls are refused.
        AdiscopeCore.getInstance().fetchAdvertisingId(new SessionManager.SessionCallback() {
            @Override
            public void onReady() {
                requestInterstitialInfo(unitId);
            }
        });
    }

    /**
     * Returns false only when already showing; when nothing is loaded it still returns true and
     * reports the failure through the listener instead.
     */
    @Override
    public synchronized boolean show() {


        Logger.info("input.interstitial.show");

        if (showing) {
            Logger.error("cannot show. because interstitial is showing now");
            return false;
        }

        final String unitId = this.unitId;

        if (!loaded) {
            Bundle bundle = new Bundle();
            bundle.putString("desc", "cannot show. because interstitial is not loaded");
            notifyShowFailed(unitId, AdiscopeError.INTERNAL_ERROR, bundle);
            return true;
        }


        // Both flags change before the posted step runs, so an immediate second show or isLoaded
        // call already sees the new state.
        showing = true;
        loaded = false;

        // The actual show runs on the main looper and starts again from the first entry of the
        // sorted list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showIndex = 0;
                showNextInstance();
            }
        });

        return true;
    }

    /**
     * Shows the instance at showIndex after sorting and advances showIndex, so a call after a show
     * failure takes the next one; with nothing left, or no adapter for the chosen network, it
     * reports NO_FILL through notifyShowFailed, which clears showing.
     */
    private void showNextInstance() {


        if (loadedInstances.size() > 0 && loadedInstances.size() > showIndex) {
            InterstitialInfo.InstanceMeta instance = getNextLoadInstance();
            showIndex++;

            if (instance != null) {
                String network = instance.getNetwork();
                Bundle serverParameterBundle = new Bundle();
                Map<String, String> serverParameters = instance.getServerParameters();
                for (Map.Entry<String, String> entry : serverParameters.entrySet()) {
                    serverParameterBundle.putString(entry.getKey(), entry.getValue());
                }
                MediationInterstitialAdAdapter adapter = adapters.get(network);
                if (adapter != null) {
                    adapter.showInterstitial(unitId, instance);
                    return;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("desc", "no fill");
        notifyShowFailed(unitId, AdiscopeError.NO_FILL, bundle);
    }


    /**
     * Copies the price floor and the instance's bidding info into a report payload. The floor must
     * be in the server parameters as a numeric string, since Double.parseDouble throws on a
     * missing or non-numeric value; bid_network_revenue must hold a Double, and all other bidding
     * entries are sent as strings.
     */
    private void putBiddingParams(Bundle payload, InterstitialInfo.InstanceMeta instance) {
        payload.putDouble("priceFloor", Double.parseDouble(instance.getServerParameters().get(priceFloorKey)));

        Map<String, Object> biddingInfo = instance.getBiddingInfo();

        for (Map.Entry<String, Object> entry : biddingInfo.entrySet()) {
            if (entry.getKey().equals("bid_network_revenue")) {
                payload.putDouble(entry.getKey(), (Double) entry.getValue());
            } else {
                payload.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Hands the instance to its cached adapter on the main looper; with no adapter for the network
     * the whole load ends through notifyLoadFailed.
     */
    private void loadInstance(final InterstitialInfo.InstanceMeta instance) {
        String network = instance.getNetwork();
        final MediationInterstitialAdAdapter adapter = adapters.get(network);


        if (adapter != null) {

            // Remembered so that a bidding instance tried next uses this eCPM as its floor.
            ecpm = instance.getEcpm();

            // Queue heads are only peeked, so the remaining sizes still count this instance.
            // Example: 3 waterfall and 1 bidding give instanceCount 4; the first waterfall
            // instance sees 3+1 left and gets order 1, and after one failure poll the next sees
            // 2+1 and gets order 2.
            int sendOrder = instanceCount - (waterfallQueue.size() + biddingQueue.size()) + 1;
            // Bidding instances keep the order set earlier: instanceCount from the response, or
            // the filled waterfall order plus one.
            if (!instance.isBidding()) {
                instance.setLoadOrder(sendOrder);
            }

            instance.getServerParameters().put(childYnKey, AdiscopeCore.getInstance().getChildYn());

            // Stores the send time as a timestamp; the timeout report passes it on as networkTime.
            instance.setElapsedTime(System.currentTimeMillis());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.loadInterstitial(instance);
                }
            });
        } else {
            notifyLoadFailed(unitId, AdiscopeError.INTERNAL_ERROR, "No adapters available");
        }
    }

    /**
     * Fetches the unit's settings and, if every check passes, fills the queues and starts the
     * chain; each rejected response ends the load through notifyLoadFailed or notifyNoFill, both
     * of which reset loading.
     */
    private void requestInterstitialInfo(final String unitId) {
        final String encodedFullUserId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);
        final Executor<InterstitialInfo> executor = SessionManager.getApiService().getInterstitialInfo(unitId, "NETWORK-V2", AdiscopeCore.getInstance().getChildYn(), encodedFullUserId);
        SessionManager.getInstance().executeWithSession(executor, new Callback<InterstitialInfo>() {
            @Override
            public void onResponse(Executor<InterstitialInfo> executor, Response<InterstitialInfo> response) {
                // A 401 is checked before the general success test so that it is reported as
                // INITIALIZE_ERROR rather than INTERNAL_ERROR.
                if (response.code() == 401) {
                    Logger.debug("Initialize failed.");
                    notifyLoadFailed(unitId, AdiscopeError.INITIALIZE_ERROR, "getIntersitialInfo - response.code() == 401");
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger.debug("Server response failed.");
                    notifyLoadFailed(unitId, AdiscopeError.INTERNAL_ERROR, "getIntersitialInfo - !response.isSuccessful()");
                    return;
                }

                if (response.body() == null) {
                    Logger.debug("Response body is empty");
                    notifyLoadFailed(unitId, AdiscopeError.INTERNAL_ERROR, "getIntersitialInfo - response.body() == null");
                    return;
                }

                // Kept in a field because the trace id in every later report is read from it.
                interstitialInfo = response.body();

                if (!interstitialInfo.isActive()) {
                    notifyLoadFailed(unitId, AdiscopeError.SERVER_SETTING_ERROR, "getIntersitialInfo - !interstitialInfo.isActive()");
                    return;
                }

                if (!interstitialInfo.isLive()) {
                    notifyLoadFailed(unitId, AdiscopeError.SERVER_SETTING_ERROR, "getIntersitialInfo - !interstitialInfo.isLive()");
                    return;
                }

                // No instances of either kind is a no-fill; instances with no network settings are
                // also sent as no-fill, but with SERVER_SETTING_ERROR.
                if ((interstitialInfo.getWaterfallInstances().isEmpty()) && (interstitialInfo.getBiddingInstances().isEmpty())) {
                    notifyNoFill(unitId, AdiscopeError.NO_FILL, "getIntersitialInfo - interstitialInfo.getInstances().isEmpty()");
                    return;
                }

                if (interstitialInfo.getNetworks().isEmpty()) {
                    notifyNoFill(unitId, AdiscopeError.SERVER_SETTING_ERROR, "getIntersitialInfo - interstitialInfo.getNetworks().isEmpty()");
                    return;
                }

                for (InterstitialInfo.NetworkMeta networkMeta : interstitialInfo.getNetworks()) {
                    networkMetas.put(networkMeta.getName(), networkMeta);
                }

                instanceCount = interstitialInfo.getWaterfallInstances().size() + interstitialInfo.getBiddingInstances().size();


                if (!interstitialInfo.getBiddingInstances().isEmpty()) {

                    // Bidding instances get the last order number: with 3 waterfall and 1 bidding,
                    // the bidding one gets order 4 unless a waterfall fill later renumbers it.
                    for (InterstitialInfo.InstanceMeta bidding : interstitialInfo.getBiddingInstances()) {
                        bidding.setLoadOrder(instanceCount);
                    }
                    biddingActive = true;
                }

                waterfallQueue.addAll(interstitialInfo.getWaterfallInstances());
                biddingQueue.addAll(interstitialInfo.getBiddingInstances());

                // Starts with the waterfall head, or the bidding head when the response has no
                // waterfall instances.
                loadNextInstance(unitId);
            }

            @Override
            public void onFailure(Executor<InterstitialInfo> executor, Throwable t) {
                // Transport failures end the load as NETWORK_ERROR.
                Logger.debug("Fail to query getIntersitialInfo");
                notifyLoadFailed(unitId, AdiscopeError.NETWORK_ERROR, "getIntersitialInfo - onFailure");
            }
        });
    }

    /**
     * Prepares the adapter for the head instance and starts its load. An instance whose network
     * has no settings, or whose adapter class cannot be loaded, is polled from its queue and the
     * next one is tried, so one missing network does not end the load.
     */
    private void initializeAdapter(final String unitId, final InterstitialInfo.InstanceMeta instance) {
        String network = instance.getNetwork();
        instance.setUnitId(unitId);
        InterstitialInfo.NetworkMeta networkMeta = networkMetas.get(network);

        if (networkMeta == null) {
            if (instance.isBidding()) {
                biddingQueue.poll();
            } else {
                waterfallQueue.poll();
            }

            loadNextInstance(unitId);
            return;
        }

        // Init bundle order: child flag first, then the instance's server parameters, which can
        // overwrite it, then the network's appId.
        Bundle serverParameters = new Bundle();
        serverParameters.putString(childYnKey, AdiscopeCore.getInstance().getChildYn());

        Map<String, String> itemSet = instance.getServerParameters();
        for (Map.Entry<String, String> entry : itemSet.entrySet()) {
            serverParameters.putString(entry.getKey(), entry.getValue());
        }

        serverParameters.putString("appId", networkMeta.getAppId());
        MediationInterstitialAdAdapter adapter = null;

        if (!adapters.containsKey(network)) {
            try {
                // Adapter classes are resolved by network name through NetworkVersions; a missing
                // class or any other load error leaves adapter null and falls through to the skip
                // path below.
                adapter = (MediationInterstitialAdAdapter) NetworkVersions.loadNetworkAdapter(InterstitialAdController.class.getClassLoader(), network);
            } catch (ClassNotFoundException ce) {
                Logger.info("Adiscope adapter not found : " + network + ", exception : " + ce);
            } catch (Throwable t) {
                Logger.info("Adiscope adapter load failed : " + network + ", Throwable : " + t);
            }
        } else {
            adapter = adapters.get(network);
        }

        if (adapter != null) {
            // Initialization is not awaited: loadInstance runs right after it, whatever the init
            // callbacks report later.
            adapter.initializeInterstitial(activity, this, serverParameters);

            // Cached under the adapter's own name, while loadInstance and the callbacks look
            // adapters up by the instance's network string.
            adapters.put(adapter.getName(), adapter);
            loadInstance(instance);
        } else {
            if (instance.isBidding()) {
                biddingQueue.poll();
            } else {
                waterfallQueue.poll();
            }

            loadNextInstance(unitId);
        }
    }


    /**
     * Reports a failed or timed-out load and moves the chain on. Adapters call it, and so does the
     * timeout task, which passes RESULT_TIME_OUT in the bundle.
     */
    @Override
    public void onAdFailedToLoad(InterstitialInfo.InstanceMeta instance, AdiscopeError adError, Bundle extraParams) {
        // Any callback for the current instance stops its pending timeout. A late one from an
        // instance that already timed out leaves the timeout of the instance now loading.
        if (instance == null || !instance.isTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }

        String name = "";
        String unitId = this.unitId;

        // With no instance, the adapter's bundle is reported as it came.
        Bundle payload = extraParams;

        if (instance != null) {
            MediationInterstitialAdAdapter adapter = adapters.get(instance.getNetwork());
            if (adapter != null) {
                name = adapter.getName();
            }

            unitId = instance.getUnitId();

            // buildEventBundle writes into extraParams when it is non-null and returns that same
            // bundle.
            payload = buildEventBundle(extraParams, instance);
            payload.putInt("load_requestOrder", instance.getLoadOrder());
            payload.putInt("load_totalInstanceCount", instanceCount);
        }

        Logger.debug("interstitial.onAdFailedToLoad: " + name + ", error: " + adError);

        payload.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
        // An adapter may supply its own result; only a missing one becomes RESULT_COMMON_FAIL.
        if (!payload.containsKey("result")) {
            payload.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
        }

        if (instance != null && instance.isBidding() && instance.getBiddingInfo() != null) {
            putBiddingParams(payload, instance);
        }

        ReportQueue.getInstance().enqueue("interstitialNetworkLoad", payload);

        if (instance != null) {

            // a late result for an instance that already timed out is only reported
            if (instance.isTimeout()) {
                return;
            }

            // Only the timeout task sends RESULT_TIME_OUT. The instance is checked above before
            // this flag is set, so the timed-out attempt still advances the queue once. Any later
            // callback for it is only reported.
            if (payload.getInt("result") == AdiscopeNetworkResult.RESULT_TIME_OUT) {
                instance.setTimeout(true);
            }

            // For a failed bidding instance with no fill yet, the next bidding head is tried with
            // the same floor; when a waterfall fill is already held, the load ends successfully
            // with that fill.
            if (instance.isBidding()) {
                if (loadedInstances.isEmpty()) {
                    biddingQueue.poll();
                    loadNextInstance(this.unitId);
                } else {
                    waterfallQueue.clear();
                    biddingQueue.clear();

                    notifyLoaded();
                }
                return;
            }
        }
        // A failed waterfall instance is still the queue head, so this poll drops exactly that
        // instance before the next is tried.
        waterfallQueue.poll();
        loadNextInstance(unitId);
    }

    /**
     * Sends the view report to the server for the closed ad; the outcome is ignored either way.
     */
    private void reportAdClosed(final String unitId, final String network) {
        final String encodedFullUserId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);
        final Executor<Void> executor = SessionManager.getApiService().reportInterstitialView(unitId, network, encodedFullUserId);
        SessionManager.getInstance().executeWithSession(executor, new Callback<Void>() {
            @Override
            public void onResponse(Executor<Void> executor, Response<Void> response) {
            }

            @Override
            public void onFailure(Executor<Void> executor, Throwable t) {
            }
        });
    }

    /**
     * Adds the common event fields for an instance to bundle, creating one if null, and returns
     * it. networkVersion and placement_id stay empty strings unless the network's adapter is
     * cached and has a version name.
     */
    private Bundle buildEventBundle(Bundle bundle, InterstitialInfo.InstanceMeta instance) {
        String network = instance.getNetwork();
        MediationInterstitialAdAdapter adapter = adapters.get(network);

        String networkVersion = "";
        String placementId = "";


        if (adapter != null && adapter.getVersionName() != null) {
            networkVersion = adapter.getVersionName();
            placementId = instance.getPlacementId();
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
        bundle.putString("network", instance.getNetwork());
        bundle.putString("adiscopeTraceId", instance.getAdiscopeTraceId());
        bundle.putString("networkVersion", networkVersion);
        bundle.putString("placement_id", placementId);
        bundle.putDouble("ecpm", instance.getEcpm());
        // unitId is taken from the controller's current load, not from the instance.
        bundle.putString("unitId", this.unitId);
        bundle.putBoolean("isTimeOut", instance.isTimeout());
        bundle.putBoolean("isBidding", instance.isBidding());

        bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());

        return bundle;
    }


    /**
     * Reports a show failure, then either tries the next loaded instance or ends the show.
     */
    @Override
    public void onAdFailedToShow(InterstitialInfo.InstanceMeta instance, AdiscopeError adError, Bundle extraParams) {

        MediationInterstitialAdAdapter adapter = adapters.get(instance.getNetwork());


        String name;
        Logger.debug("interstitial.onAdFailedToShow: ");

        if (instance.getUnitId() != null && adapter != null && adError != null) {
            name = adapter.getName();
            Logger.debug("interstitial.onAdFailedToShow: " + instance.getUnitId() + ", " + name + ", error: " + adError);

            String adiscopeTraceId = instance.getAdiscopeTraceId();
            if (!TextUtils.isEmpty(adiscopeTraceId)) {
                extraParams.putString("adiscopeTraceId", adiscopeTraceId);
            }
            // payload is extraParams itself, so the order fields put on extraParams below also
            // land in the reported payload.
            Bundle payload = buildEventBundle(extraParams, instance);
            extraParams.putInt("load_requestOrder", instance.getLoadOrder());
            extraParams.putInt("load_totalInstanceCount", instanceCount);
            extraParams.putInt("show_requestOrder", showIndex);
            extraParams.putInt("show_totalInstanceCount", loadedInstances.size());
            payload.putInt("errorCode", adError.getCode());

            if (instance.isBidding() && instance.getBiddingInfo() != null) {
                putBiddingParams(extraParams, instance);
            }

            ReportQueue.getInstance().enqueue("interstitialNetworkShowFail", payload);
        }


        // a failed bidding instance falls back to the next loaded instance
        if (biddingActive && instance.isBidding() && loadedInstances.size() > 0 && loadedInstances.size() > showIndex) {
            showNextInstance();
            return;
        }
        // notifyShowFailed clears showing and reports the failure with the adapter's extraParams.
        notifyShowFailed(instance.getUnitId(), adError, extraParams);
    }

    /**
     * The view report is sent only when the adapter is known, but showing is always cleared and
     * the listener is told.
     */
    @Override
    public void onAdClosed(InterstitialInfo.InstanceMeta instance) {
        MediationInterstitialAdAdapter adapter = adapters.get(instance.getNetwork());
        String name;

        if (adapter != null) {
            name = adapter.getName();
            Logger.debug("interstitial.onAdClosed: " + instance.getUnitId() + ", " + name);
            reportAdClosed(instance.getUnitId(), adapter.getName());
        }
        notifyClosed(instance.getUnitId());

    }

    /**
     * Decides how a fill moves the load on: a bidding fill, or a waterfall fill with no bidding
     * left, ends the load; a waterfall fill with bidding pending is kept and the bidding instance
     * is started.
     */
    @Override
    public void onAdLoaded(InterstitialInfo.InstanceMeta instance) {

        // A late load of a timed-out instance leaves the timeout of the instance now loading.
        if (!instance.isTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }

        Bundle payload = buildEventBundle(null, instance);
        if (instance.isBidding() && instance.getBiddingInfo() != null) {
            putBiddingParams(payload, instance);
        }

        // loadTime runs from the start of the whole load, not from this instance's request.
        payload.putLong("loadTime", System.currentTimeMillis() - loadStartTime);
        payload.putInt("load_requestOrder", instance.getLoadOrder());
        payload.putInt("load_totalInstanceCount", instanceCount);
        payload.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);
        payload.putString("desc", "");

        ReportQueue.getInstance().enqueue("interstitialNetworkLoad", payload);

        // A late fill from a timed-out instance is kept for show only while bidding is active; the
        // chain has already moved on, so nothing else changes.
        if (instance.isTimeout()) {

            if (biddingActive) {
                loadedInstances.add(instance);
            }

            return;
        }


        if (instance.isBidding()) {
            loadedInstances.add(instance);
            waterfallQueue.clear();
            biddingQueue.clear();

            notifyLoaded();
        } else if (!biddingQueue.isEmpty()) {
            // a waterfall fill sets the price floor for the pending bidding instance
            waterfallQueue.clear();

            InterstitialInfo.InstanceMeta bidding = biddingQueue.peek();

            if (bidding != null) {
                loadedInstances.add(instance);
                bidding.setIsBidding(true);
                try {
                    // Example: a waterfall fill at eCPM 3.5 sets the bidding floor to "3.5";
                    // loadNextInstance then writes ecpm, which loadInstance took from this same
                    // instance, so the value stays.
                    bidding.getServerParameters().put("priceFloor", Double.toString(instance.getEcpm()));
                } catch (Exception ignored) {
                }

                bidding.setUnitId(this.unitId);
                // The bidding instance is counted right after the waterfall fill, so a fill at
                // order 2 gives the bidding instance order 3.
                bidding.setLoadOrder(instance.getLoadOrder() + 1);

                // The waterfall queue is empty now, so this picks the bidding head.
                loadNextInstance(this.unitId);
            }
        } else {
            loadedInstances.add(instance);
            waterfallQueue.clear();
            biddingQueue.clear();

            notifyLoaded();
        }
    }

    /**
     * Reports the view with load and show positions; showNextInstance has already advanced
     * showIndex past this instance, so show_requestOrder is its position counted from 1.
     */
    @Override
    public void onAdOpened(InterstitialInfo.InstanceMeta instance) {
        MediationInterstitialAdAdapter adapter = adapters.get(instance.getNetwork());
        if (adapter != null) {
            Logger.debug("interstitial.onAdOpened: " + instance.getUnitId() + ", " + adapter.getName());
        }
        Bundle payload = buildEventBundle(null, instance);
        payload.putInt("load_requestOrder", instance.getLoadOrder());
        payload.putInt("load_totalInstanceCount", instanceCount);
        payload.putInt("show_requestOrder", showIndex);
        payload.putInt("show_totalInstanceCount", loadedInstances.size());

        if (instance.isBidding() && instance.getBiddingInfo() != null) {
            putBiddingParams(payload, instance);
        }

        ReportQueue.getInstance().enqueue("interstitialView", payload);
        notifyOpened(instance.getUnitId());
    }

    /**
     * Reports the click only; no listener callback is made for it.
     */
    @Override
    public void onAdClick(InterstitialInfo.InstanceMeta instance) {

        MediationInterstitialAdAdapter adapter = adapters.get(instance.getNetwork());
        if (adapter != null) {
            Logger.debug("onClicked: " + instance.getUnitId() + ", " + adapter.getName());
        }

        Bundle payload = buildEventBundle(new Bundle(), instance);
        payload.putInt("load_requestOrder", instance.getLoadOrder());
        payload.putInt("load_totalInstanceCount", instanceCount);

        ReportQueue.getInstance().enqueue("interstitialClick", payload);
    }


    /**
     * Sorts loadedInstances in place and returns the entry at showIndex; returns null only when
     * the list is empty, and callers check that the index is in range.
     */
    private InterstitialInfo.InstanceMeta getNextLoadInstance() {
        if (loadedInstances.isEmpty()) {
            return null;
        }


        // bidding instances first, then waterfall instances by descending load order
        Comparator comp = new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareMeta((InterstitialInfo.InstanceMeta) a, (InterstitialInfo.InstanceMeta) b);
            }

            public int compareMeta(InterstitialInfo.InstanceMeta a, InterstitialInfo.InstanceMeta b) {
                if (a.isBidding() != b.isBidding()) {
                    return a.isBidding() ? -1 : 1;
                } else if (biddingActive) {
                    return Integer.compare(b.getLoadOrder(), a.getLoadOrder());
                } else {
                    return 0;
                }
            }
        };

        Collections.sort(loadedInstances, comp);
        return loadedInstances.get(showIndex);
    }


    /**
     * Picks the next instance to try, arms its timeout and initializes its adapter; with both
     * queues empty the load fails as NO_MORE_ITEM.
     */
    private void loadNextInstance(final String unitId) {
        InterstitialInfo.InstanceMeta instance = null;

        if (!waterfallQueue.isEmpty()) {
            instance = waterfallQueue.peek();
        } else if (!biddingQueue.isEmpty()) {

            instance = biddingQueue.peek();

            if (null != instance) {
                try {
                    // The floor is the eCPM of the last instance sent, stored as a string in the
                    // bidding instance's server parameters.
                    instance.getServerParameters().put("priceFloor", Double.toString(ecpm));
                } catch (Exception ignored) {
                }

                instance.setIsBidding(true);
            }
        }

        if (instance != null) {
            InterstitialInfo.NetworkMeta networkMeta = networkMetas.get(instance.getNetwork());

            // Fallback wait of 10 seconds when the network has no settings.
            long timeout = 10000L;

            if (networkMeta != null) {
                timeout = networkMeta.getNetworkTimeout();
            }

            final InterstitialInfo.InstanceMeta timedInstance = instance;

            // cancels the network load and reports a timeout if it does not answer in time
            handler.removeCallbacks(timeoutTask);
            timeoutTask =
                    new Runnable() {
                        @Override
                        public void run() {

                            // If the load has already ended, the task does nothing, so a stray
                            // timeout cannot restart the chain.
                            if (loading) {
                                InterstitialInfo.NetworkMeta networkMeta = networkMetas.get(timedInstance.getNetwork());

                                MediationInterstitialAdAdapter adapter = adapters.get(timedInstance.getNetwork());

                                if (adapter != null) {
                                    adapter.loadInterstitialCancel(timedInstance);
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
                                bundle.putLong("networkTime", timedInstance.getElapsedTime());

                                if (adapter != null) {
                                    bundle.putLong("networkTimeout", networkMeta.getNetworkTimeout());
                                }
                                bundle.putString("desc", AdiscopeDescription.NETWORK_TIME_OUT);
                                bundle.putInt("result", AdiscopeNetworkResult.RESULT_TIME_OUT);
                                // The timeout goes through the normal failure path with
                                // RESULT_TIME_OUT, which marks the instance timed out and advances
                                // the queue once.
                                onAdFailedToLoad(timedInstance, AdiscopeError.MEDIATION_ERROR, bundle);
                            }
                        }
                    };

            handler.postDelayed(timeoutTask, timeout);
            // The timeout is armed before initializeAdapter; if the instance is skipped there, the
            // nested loadNextInstance replaces it with the next instance's timeout.
            initializeAdapter(unitId, instance);
        } else {
            notifyLoadFailed(
                    unitId, AdiscopeError.MEDIATION_ERROR, AdiscopeDescription.NO_MORE_ITEM);
        }
    }

    /**
     * Only reports adapter initialization; the load path does not wait for this callback.
     */
    @Override
    public void onInitializationSucceeded(MediationInterstitialAdAdapter adapter, InterstitialInfo.InstanceMeta instance) {
        Bundle payload = new Bundle();
        payload.putInt("load_requestOrder", instance.getLoadOrder());
        payload.putInt("load_totalInstanceCount", instanceCount);
        payload.putString("network", adapter.getName());

        payload.putString("xb3TraceId", interstitialInfo.getXb3TraceId());
        payload.putInt("result", AdiscopeNetworkResult.RESULT_SUCCESS);
        payload.putString("adiscopeTraceId", instance.getAdiscopeTraceId());
        payload.putString("placement_id", instance.getPlacementId());
        payload.putString("unitId", instance.getUnitId());

        payload.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        payload.putString("networkVersion", adapter.getVersionName());
        payload.putLong("initializedTime", instance.getElapsedTime());

        ReportQueue.getInstance().enqueue("interstitialNetworkInitialized", payload);
    }

    /**
     * Only reports the failure and logs a warning while a load is running or held; the queues are
     * left alone because loadInstance already ran after initializeInterstitial.
     */
    @Override
    public void onInitializationFailed(MediationInterstitialAdAdapter adapter, AdiscopeError adError, InterstitialInfo.InstanceMeta instance) {

        Bundle payload = new Bundle();
        payload.putInt("load_requestOrder", instance.getLoadOrder());
        payload.putInt("load_totalInstanceCount", instanceCount);
        payload.putString("network", adapter.getName());
        payload.putString("xb3TraceId", interstitialInfo.getXb3TraceId());
        payload.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
        payload.putString("adiscopeTraceId", instance.getAdiscopeTraceId());
        payload.putString("placement_id", instance.getPlacementId());
        payload.putString("unitId", instance.getUnitId());
        payload.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());
        payload.putString("networkVersion", adapter.getVersionName());
        payload.putLong("initializedTime", instance.getElapsedTime());

        ReportQueue.getInstance().enqueue("interstitialNetworkInitialized", payload);

        if (loaded || loading) {
            Logger.warn("onInitializationFailed: " + adapter.getName() + ", error: " + adError);
        }
    }

    /**
     * Ends the current load with a failure: loading is reset and both queues are cleared.
     */
    private void notifyLoadFailed(final String unitId, final AdiscopeError adError, final String desc) {
        notifyLoadFailedWithTrace(unitId, adError, desc, null, false);
    }


    private void notifyLoadFailedWithTrace(final String unitId, final AdiscopeError adError, final String desc, final String adiscopeTraceId, boolean isAlive) {


        // State is reset before the listener check, so the queues are cleared even with no
        // listener set. The interstitialLoadFail report, however, is sent only when a listener is
        // set. With isAlive the running load is left as it is.
        if (!isAlive) {
            loading = false;

            waterfallQueue.clear();
            biddingQueue.clear();
        }

        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("output.interstitial.onInterstitialAdFailedToLoad : " + adError + ", desc : " + desc);
                    adListener.onInterstitialAdFailedToLoad(adError);

                    Bundle payload = new Bundle();

                    payload.putLong("loadTime", System.currentTimeMillis() - loadStartTime);
                    payload.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
                    // The unit id is reported upper-cased, or as an empty string when null.
                    payload.putString("unitId", unitId != null ? unitId.toUpperCase() : "");
                    payload.putInt("errorCode", adError.getCode());
                    payload.putString("desc", desc);

                    if (!TextUtils.isEmpty(adiscopeTraceId)) {
                        payload.putString("adiscopeTraceId", adiscopeTraceId);
                    }

                    ReportQueue.getInstance().enqueue("interstitialLoadFail", payload);
                }
            });
        }
    }

    /**
     * Works like a load failure that is not alive, but reports interstitialNoFill; loading and the
     * queues are reset even when no listener is set.
     */
    private void notifyNoFill(final String unitId, final AdiscopeError adError, final String desc) {

        loading = false;
        waterfallQueue.clear();
        biddingQueue.clear();

        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("output.interstitial.onInterstitialAdFailedToLoadNoFill : " + adError + ", desc : " + desc);
                    adListener.onInterstitialAdFailedToLoad(adError);

                    Bundle payload = new Bundle();
                    payload.putLong("loadTime", System.currentTimeMillis() - loadStartTime);
                    payload.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
                    payload.putString("unitId", unitId != null ? unitId.toUpperCase() : "");
                    payload.putInt("errorCode", adError.getCode());
                    payload.putString("desc", desc);

                    ReportQueue.getInstance().enqueue("interstitialNoFill", payload);
                }
            });
        }
    }

    /**
     * Marks the load done and reports the show list by instance name in arrival order, before any
     * sorting; the listener is told on the main looper.
     */
    private void notifyLoaded() {
        loading = false;
        loaded = true;

        Bundle payload = new Bundle();
        payload.putLong("loadTime", Math.round(System.currentTimeMillis() - loadStartTime));
        payload.putString("xb3TraceId", interstitialInfo.getXb3TraceId() != null ? interstitialInfo.getXb3TraceId() : "");
        payload.putString("userId", AdiscopeCore.getInstance().getEncodedUserIdWithAdId());

        if (!loadedInstances.isEmpty()) {
            JSONArray array = new JSONArray();
            for (InterstitialInfo.InstanceMeta instance : loadedInstances) {
                array.put(instance.getName());
            }

            payload.putInt("showListCount", loadedInstances.size());
            payload.putString("showList", array.toString());
        }

        ReportQueue.getInstance().enqueue("interstitialLoadSuccess", payload);

        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("output.interstitial.onInterstitialAdLoaded");
                    adListener.onInterstitialAdLoaded();
                }
            });
        }
    }

    /**
     * The open callback is posted to the main looper and only when a listener is set.
     */
    private void notifyOpened(final String unitId) {
        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("output.interstitial.onInterstitialAdOpened");
                    adListener.onInterstitialAdOpened(unitId);
                }
            });
        }
    }

    /**
     * Clears showing at once so that show and load are allowed again, then reports on the main
     * looper with the given bundle; a null unitId becomes an empty string.
     */
    private void notifyShowFailed(final String unitId, final AdiscopeError adError, final Bundle bundle) {
        showing = false;
        final String adUnitId = unitId != null ? unitId : "";
        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("output.interstitial.onInterstitialAdFailedToShow. unitId: " + adUnitId + ", error: " + adError);
                    adListener.onInterstitialAdFailedToShow(adUnitId, adError);

                    bundle.putString("xb3TraceId", interstitialInfo != null ? interstitialInfo.getXb3TraceId() : "");
                    bundle.putString("unitId", adUnitId.toUpperCase());
                    bundle.putInt("errorCode", adError.getCode());
                    ReportQueue.getInstance().enqueue("interstitialShowFail", bundle);
                }
            });
        }
    }

    /**
     * Clears showing at once; the close callback is posted to the main looper.
     */
    private void notifyClosed(final String unitId) {
        showing = false;
        if (adListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("output.interstitial.onInterstitialAdClosed");
                    adListener.onInterstitialAdClosed(unitId);
                }
            });
        }
    }
}
