/*
 * Robolectric tests of interstitial ads, run through the SDK and through each interstitial adapter
 * on its own. setUp resets the SDK, initializes it and installs a listener that writes each
 * callback into events as text; mark marks where this test's server requests begin, and
 * viewedNetworks reads the accepted view statistics after it. Static fill switches on the network
 * SDK classes, including Unity Ads' noAnswer, steer each load and are cleared after every test.
 * Waterfall order, bidding floors and time-outs are checked through the interstitialNetworkLoad
 * reports and through which network's view was recorded.
 */
package com.fendabex.adiscope.core.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.Harness;
import com.fendabex.adiscope.adapter.max.MaxAdapter;
import com.fendabex.adiscope.adapter.pangle.PangleAdapter;
import com.fendabex.adiscope.adapter.unityads.UnityAdsAdapter;
import com.fendabex.adiscope.adapter.vungle.VungleAdapter;
import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.core.model.InterstitialInfo;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.interstitial.InterstitialAdListener;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter;
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener;
import com.google.gson.Gson;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private InterstitialAd ad;
    private AdServer server;
    private int mark; // the server's requests before this one came from earlier tests

    @Before
    public void setUp() throws Exception {
        Harness.resetSdk();
        server = Harness.server();
        activity = Harness.activity();
        assertTrue(Harness.initialize(activity));
        useInterstitial();
    }

    @After
    public void resetSwitches() {
        // These switches are static, so each is cleared after the test to keep it out of the next
        // one.
        Vungle.noFill = false;
        PAGSdk.noFill = false;
        AppLovinSdk.maxNoFill = false;
        UnityAds.noAnswer = false;
    }

    private void useInterstitial() {
        mark = server.requests().size();
        ad = Adiscope.getInterstitialAdInstance(activity);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            // The loaded callback carries no unit id, so the event is just "loaded".
            public void onInterstitialAdLoaded() { events.add("loaded"); }
            public void onInterstitialAdFailedToLoad(AdiscopeError e) { events.add("loadFailed " + e.getCode()); }
            public void onInterstitialAdOpened(String unitId) { events.add("opened " + unitId); }
            public void onInterstitialAdClosed(String unitId) { events.add("closed " + unitId); }
            public void onInterstitialAdFailedToShow(String unitId, AdiscopeError e) { events.add("showFailed " + unitId + " " + e.getCode()); }
        });
    }

    private String last() {
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private String load(String unit) {
        events.clear();
        ad.load(unit);
        // startsWith("load") matches both "loaded" and "loadFailed", so the wait ends on either
        // outcome.
        Harness.await(() -> last().startsWith("load"));
        return last();
    }

    /** Loads and shows the unit; returns the listener's calls. */
    private List<String> loadAndShow(String unit) {
        load(unit);
        ad.show();
        Harness.await(() -> last().startsWith("closed") || last().contains("Failed"));
        return new ArrayList<>(events);
    }

    /** Network of each interstitial view statistic the server accepted since the mark. */
    private List<String> viewedNetworks() {
        List<AdServer.Request> all = server.requests();
        // Only 200 answers count, listed as "unit network".
        return all.subList(mark, all.size()).stream().filter(r -> r.path().startsWith("/interstitial/statistics/") && r.status() == 200)
                .map(r -> r.params().get("unitId") + " " + r.params().get("networkId")).collect(Collectors.toList());
    }

    @Test
    public void everyNetworkLoadsAndShowsThroughItsAdapter() {
        List<String> wrong = new ArrayList<>();
        for (String network : new String[]{"max", "pangle", "unityads", "vungle"}) {
            // Units are named after the network, e.g. IS_MAX for max.
            String unit = "IS_" + network.toUpperCase();
            load(unit);
            boolean loaded = ad.isLoaded(unit);
            ad.show();
            Harness.await(() -> last().startsWith("closed") || last().contains("Failed"));
            Harness.await(() -> viewedNetworks().contains(unit + " " + network));
            String got = loaded + " " + events + " viewed " + viewedNetworks().contains(unit + " " + network) + " " + ad.isLoaded(unit);
            // Expected: loaded, opened and closed in order, a recorded view, and no longer loaded
            // after the show.
            String want = "true [loaded, opened " + unit + ", closed " + unit + "] viewed true false";
            if (!want.equals(got)) wrong.add(network + ": " + got);
        }
        assertEquals(List.of(), wrong);
    }

    @Test
    public void failuresReachTheListener() {
        // show returns true even with nothing loaded; the failure then comes through the listener
        // as INTERNAL_ERROR with an empty unit id.
        assertTrue(ad.show());
        Harness.await(() -> !events.isEmpty());
        assertEquals(List.of("showFailed  " + AdiscopeError.INTERNAL_ERROR.getCode()), events);
        assertEquals("loadFailed " + AdiscopeError.SERVER_SETTING_ERROR.getCode(), load("IS_INACTIVE"));
        assertEquals("loadFailed " + AdiscopeError.SERVER_SETTING_ERROR.getCode(), load("IS_NOT_LIVE"));
        PAGSdk.noFill = true;
        // With Pangle set to no fill, the IS_PANGLE load fails with MEDIATION_ERROR and nothing
        // stays loaded.
        assertEquals("loadFailed " + AdiscopeError.MEDIATION_ERROR.getCode(), load("IS_PANGLE"));
        assertFalse(ad.isLoaded("IS_PANGLE"));
    }

    @Test
    public void loadCalledDuringALoadIsRejectedAndTheFirstGoesOn() {
        // Three loads in a row: the second and third are rejected at once while the first is
        // running, so two failures come before "loaded".
        ad.load("IS_VUNGLE");
        ad.load("IS_VUNGLE");
        ad.load("IS_VUNGLE");
        Harness.await(() -> events.contains("loaded"));
        ad.show(); // a second load would answer before the show's callbacks
        Harness.await(() -> last().startsWith("closed"));
        // The show's opened and closed events carry the unit id and are removed, leaving only the
        // load results.
        events.removeIf(e -> e.contains("IS_VUNGLE"));
        String rejected = "loadFailed " + AdiscopeError.INTERNAL_ERROR.getCode();
        assertEquals(List.of(rejected, rejected, "loaded"), events);
        List<AdServer.Request> all = server.requests();
        // Only the first load reached the server: exactly one info request since the mark.
        assertEquals(1, all.subList(mark, all.size()).stream().filter(r -> r.path().startsWith("/interstitial/v3/info/")).count());
    }

    /** Each adapter driven as the controller drives it: initialized once loaded, also when its SDK already runs, and no longer loaded once shown. */
    @Test
    public void anAdapterIsInitializedWhenLoadedAndNotLoadedOnceShown() {
        load("IS_VUNGLE"); // the Vungle SDK runs before the adapters below load
        List<String> wrong = new ArrayList<>();
        // Each adapter is created fresh and driven directly, without the SDK's controller.
        for (MediationInterstitialAdAdapter adapter : new MediationInterstitialAdAdapter[]{new MaxAdapter(), new PangleAdapter(), new UnityAdsAdapter(), new VungleAdapter()}) {
            List<String> calls = new ArrayList<>();
            Bundle params = new Bundle();
            params.putString("appId", "app-1001");
            // A dynamic proxy implements the adapter listener and logs only the method names it is
            // called with.
            adapter.initializeInterstitial(activity, (MediationInterstitialAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{MediationInterstitialAdListener.class}, (proxy, method, args) -> { calls.add(method.getName()); return null; }), params);
            // The instance is parsed with Gson as a bidding instance whose placement_id server
            // parameter matches its placementId.
            InterstitialInfo.InstanceMeta instance = new Gson().fromJson(
                    "{\"placementId\": \"is-direct\", \"isBidding\": true, \"serverParameters\": {\"placement_id\": \"is-direct\"}}", InterstitialInfo.InstanceMeta.class);
            adapter.loadInterstitial(instance);
            Harness.await(() -> calls.contains("onAdLoaded"));
            // Read before showing, as it must already be true once the load has answered.
            boolean initialized = adapter.isInitializedInterstitial();
            adapter.showInterstitial("IS_DIRECT", instance);
            Harness.await(() -> calls.contains("onAdClosed"));
            String got = initialized + " " + calls.contains("onAdClosed") + " " + adapter.isLoadedInterstitial(instance);
            // Expected for every adapter: initialized, closed after the show, and no longer
            // loaded.
            if (!got.equals("true true false")) wrong.add(adapter.getName() + ": " + got);
        }
        assertEquals(List.of(), wrong);
    }

    private List<String> networkLoads() {
        // The network field is used here rather than an instance name, so loads read like "vungle
        // failed".
        return Harness.reported(mark, "interstitialNetworkLoad").stream().map(d -> d.get("network")
                + (((Number) d.get("result")).intValue() == 1 ? " loaded" : " failed")
                + (d.containsKey("priceFloor") ? " floor " + d.get("priceFloor") : "")).collect(Collectors.toList());
    }

    @Test
    public void waterfallRunsInOrderThenBiddingWithTheLastEcpmAsPriceFloor() {
        // No fill moves the waterfall on; the fill's eCPM is the bidder's floor; the bidder is shown first.
        Vungle.noFill = true;
        // Interstitials have no reward event, so index 2 is the close.
        assertEquals("closed IS_MIXED", loadAndShow("IS_MIXED").get(2));
        Vungle.noFill = false;
        // A bidder without fill leaves the waterfall fill to show.
        AppLovinSdk.maxNoFill = true;
        assertEquals("closed IS_MIXED", loadAndShow("IS_MIXED").get(2));
        assertTrue(Harness.await(() -> viewedNetworks().size() == 2));
        // The bidder (max) is shown the first time; the second time it had no fill, so the Vungle
        // waterfall fill is shown.
        assertEquals(List.of("IS_MIXED max", "IS_MIXED vungle"), viewedNetworks());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the report queue's first upload
        // Vungle fails and Unity Ads fills, so max bids with floor 1.5 and fills; the second time
        // Vungle fills and max fails.
        List<String> want = List.of("vungle failed", "unityads loaded", "max loaded floor 1.5", "vungle loaded", "max failed");
        Harness.await(() -> networkLoads().equals(want));
        assertEquals(want, networkLoads());
        // A bidder that attaches no bid details loads and shows as well.
        assertEquals("closed IS_VUNGLE_BIDDING", loadAndShow("IS_VUNGLE_BIDDING").get(2));
    }

    @Test
    public void aNetworkThatTimesOutIsPassedOver() throws Exception {
        // Media 1002 gives Vungle no time: the waterfall moves on to Unity Ads, which shows.
        Harness.resetSdk();
        AtomicReference<Boolean> result = new AtomicReference<>();
        Adiscope.initialize(activity, "1002", "sample-media-secret-1002", result::set);
        assertTrue(Harness.await(() -> result.get() != null) && result.get());
        // The listener is reinstalled after the new initialize, which also moves the mark.
        useInterstitial();
        AppLovinSdk.maxNoFill = true;
        assertEquals("closed IS_MIXED", loadAndShow("IS_MIXED").get(2));
        assertTrue(Harness.await(() -> !viewedNetworks().isEmpty()));
        // Only Unity Ads' view is recorded, so Vungle's time-out moved the waterfall on.
        assertEquals(List.of("IS_MIXED unityads"), viewedNetworks());

        // Vungle's late fill, then its late no fill, leave Unity Ads' time-out armed; when it times out too, the
        // late fill is shown (bidding is on) and without it the load fails.
        UnityAds.noAnswer = true;
        for (String want : new String[]{"loaded", "loadFailed " + AdiscopeError.MEDIATION_ERROR.getCode()}) {
            // First pass: Vungle fills late, so "loaded" is expected; second pass: no fill as
            // well, so the load must fail with MEDIATION_ERROR.
            Vungle.noFill = want.startsWith("loadFailed");
            events.clear();
            ad.load("IS_MIXED");
            Harness.await(() -> {
                // Each poll moves the main looper 11 seconds forward so the pending time-outs
                // fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
                return last().startsWith("load");
            });
            assertEquals(want, last());
        }
    }
}
