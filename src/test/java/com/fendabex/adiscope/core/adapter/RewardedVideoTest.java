/*
 * Robolectric tests of rewarded video ads, run through the SDK and through single network
 * adapters. setUp resets the SDK, initializes it against the shared AdServer and installs a
 * listener that writes each callback into events as a string, so tests compare whole callback
 * sequences as text. mark holds the server's request count at the moment the listener is
 * installed, and requests() looks only past it. Static switches on the network SDK classes
 * (noFill, playError, maxNoFill) steer fills and failures; they are reset after each test together
 * with the server's failure rules. Waterfall and bidding outcomes are read back from the
 * rvNetworkLoad reports through Harness.reported.
 */
package com.fendabex.adiscope.core.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.Harness;
import com.fendabex.adiscope.adapter.unityads.UnityAdsAdapter;
import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.reward.IMediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.reward.RewardedVideoAdListener;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    /**
     * Each listener callback as text, e.g. "rewarded RV_APPLOVIN coin 10", in the order received.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RewardedVideoAd rv;
    private AdServer server;
    private int mark; // the server's requests before this one came from earlier tests

    @Before
    public void setUp() throws Exception {
        Harness.resetSdk();
        server = Harness.server();
        activity = Harness.activity();
        assertTrue(Harness.initialize(activity));
        useRewardedVideo();
    }

    @After
    public void resetSwitches() {
        // These switches are static and outlive the test instance, so each must be cleared here or
        // it would change the next test.
        Vungle.noFill = false;
        Vungle.playError = false;
        UnityAds.noFill = false;
        AppLovinSdk.maxNoFill = false;
        server.clearFailures();
    }

    private void useRewardedVideo() {
        // The mark moves forward whenever the listener is reinstalled, so initializeMedia also
        // restarts the request window.
        mark = server.requests().size();
        rv = Adiscope.getRewardedVideoAdInstance(activity);
        rv.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            public void onRewardedVideoAdLoaded(String unitId) { events.add("loaded " + unitId); }
            public void onRewardedVideoAdFailedToLoad(String unitId, AdiscopeError e) { events.add("loadFailed " + unitId + " " + e.getCode()); }
            public void onRewardedVideoAdOpened(String unitId) { events.add("opened " + unitId); }
            public void onRewardedVideoAdClosed(String unitId) { events.add("closed " + unitId); }
            public void onRewarded(String unitId, RewardItem r) { events.add("rewarded " + unitId + " " + r.getType() + " " + r.getAmount()); }
            public void onRewardedVideoAdFailedToShow(String unitId, AdiscopeError e) { events.add("showFailed " + unitId + " " + e.getCode()); }
        });
    }

    /** Starts over on another media of the stand-in server (with other time-outs). */
    private void initializeMedia(String mediaId) throws Exception {
        Harness.resetSdk();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The secret is built from the media id, so each media the tests switch to has its own
        // credentials.
        Adiscope.initialize(activity, mediaId, "sample-media-secret-" + mediaId, result::set);
        assertTrue(Harness.await(() -> result.get() != null) && result.get());
        useRewardedVideo();
    }

    private String last() {
        // Empty string rather than null, so the startsWith checks in the waits work before any
        // event has arrived.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private String load(String unit) {
        // events is cleared first so last() reflects only this load; the wait ends on either
        // outcome.
        events.clear();
        rv.load(unit);
        // The await result is ignored: if time runs out, whatever event came last is returned and
        // the caller's assertion fails on it.
        Harness.await(() -> last().startsWith("loaded") || last().startsWith("loadFailed"));
        return last();
    }

    /** Loads and shows the unit; returns the listener's calls. */
    private List<String> loadAndShow(String unit) {
        load(unit);
        rv.show();
        // contains("Failed") also ends the wait on loadFailed, when the show never got a loaded
        // ad.
        Harness.await(() -> last().startsWith("closed") || last().contains("Failed"));
        return new ArrayList<>(events);
    }

    /** Requests to paths starting with prefix since the mark; only those answered 2xx when ok. */
    private List<AdServer.Request> requests(String prefix, boolean ok) {
        List<AdServer.Request> all = server.requests();
        // status / 100 == 2 accepts any 2xx answer, e.g. 200 or 204; with ok false, refused
        // attempts are included.
        return all.subList(mark, all.size()).stream().filter(r -> r.path().startsWith(prefix) && (!ok || r.status() / 100 == 2))
                .collect(Collectors.toList());
    }

    private List<String> viewedInstances() {
        // Instance name of each view statistic the server accepted, i.e. which instance was
        // actually shown.
        return requests("/video-v2/statistics/", true).stream().map(r -> (String) r.params().get("instanceName")).collect(Collectors.toList());
    }

    private List<String> rewardTokens(boolean ok) {
        // Token of each reward post; with ok false every attempt is listed, so retries of the same
        // reward appear more than once.
        return requests("/video-v2/reward/", ok).stream().map(r -> (String) r.params().get("token")).collect(Collectors.toList());
    }

    @Test
    public void everyNetworkLoadsShowsAndRewardsThroughItsAdapter() {
        List<String> wrong = new ArrayList<>();
        // Each row pairs a unit suffix with the instance name its view statistic must carry.
        String[][] units = {{"APPLOVIN", "applovin_rv"}, {"MAX", "max_rv_bidding"}, {"CHARTBOOST", "chartboost_rv"},
                {"IRONSOURCE", "ironsource_rv"}, {"PANGLE", "pangle_rv"}, {"UNITYADS", "unityads_rv"}, {"VUNGLE", "vungle_rv"}};
        for (String[] network : units) {
            String unit = "RV_" + network[0];
            load(unit);
            boolean loaded = rv.isLoaded(unit);
            rv.show();
            Harness.await(() -> last().startsWith("closed") || last().contains("Failed"));
            Harness.await(() -> viewedInstances().contains(network[1]));
            // One summary string per network, with mismatches collected, so a single assertion at
            // the end reports every failing network at once.
            String got = loaded + " " + events + " viewed " + viewedInstances().contains(network[1]) + " " + rv.isLoaded(unit);
            // Expected: loaded before showing, the four callbacks in order with a coin 10 reward,
            // a recorded view, and no longer loaded after the show.
            String want = "true [loaded " + unit + ", opened " + unit + ", rewarded " + unit + " coin 10, closed " + unit + "] viewed true false";
            if (!want.equals(got)) wrong.add(network[0] + ": " + got);
        }
        assertEquals(List.of(), wrong);
        assertEquals(List.of(), rewardTokens(false)); // none of these units rewards on the client
    }

    @Test
    public void failuresReachTheListener() {
        rv.show();
        Harness.await(() -> !events.isEmpty());
        // Showing with nothing loaded fails with SHOW_CALLED_BEFORE_LOAD and an empty unit id,
        // hence the two spaces.
        assertEquals(List.of("showFailed  " + AdiscopeError.SHOW_CALLED_BEFORE_LOAD.getCode()), events);
        // Inactive and not-live units fail from their server settings, before any network is
        // tried.
        assertEquals("loadFailed RV_INACTIVE " + AdiscopeError.SERVER_SETTING_ERROR.getCode(), load("RV_INACTIVE"));
        assertEquals("loadFailed RV_NOT_LIVE " + AdiscopeError.SERVER_SETTING_ERROR.getCode(), load("RV_NOT_LIVE"));
        Vungle.playError = true; // the network fails to play the loaded ad
        assertEquals(List.of("loaded RV_VUNGLE", "showFailed RV_VUNGLE " + AdiscopeError.MEDIATION_ERROR.getCode()), loadAndShow("RV_VUNGLE"));
        Vungle.noFill = true;
        UnityAds.noFill = true;
        AppLovinSdk.maxNoFill = true;
        // With every network of the unit set to no fill, the load fails with MEDIATION_ERROR and
        // nothing stays loaded.
        assertEquals("loadFailed RV_MIXED " + AdiscopeError.MEDIATION_ERROR.getCode(), load("RV_MIXED"));
        assertFalse(rv.isLoaded("RV_MIXED"));
    }

    @Test
    public void loadCalledWhileAShowOpensIsIgnoredAndLaterLoadsRun() throws Exception {
        // Media 1004 is for children: the zero advertising id lets the load start before the ad opens.
        // Pangle does not reload after closing, so no late fill ends a load left hanging.
        initializeMedia("1004");
        load("RV_PANGLE");
        rv.show();
        // This load happens while the show is opening; no event is awaited for it, and the test
        // then only needs the close and a later successful load.
        rv.load("RV_PANGLE");
        Harness.await(() -> last().startsWith("closed"));
        assertEquals("loaded RV_PANGLE", load("RV_PANGLE"));
    }

    @Test
    public void clientRewardIsPostedToTheServer() {
        assertEquals("[loaded RV_CLIENT_REWARD, opened RV_CLIENT_REWARD, rewarded RV_CLIENT_REWARD coin 20, closed RV_CLIENT_REWARD]",
                loadAndShow("RV_CLIENT_REWARD").toString());
        assertTrue(Harness.await(() -> rewardTokens(true).size() == 1));
        Map<String, Object> reward = requests("/video-v2/reward/", true).get(0).params();
        // The reward post names the network and the instance that earned the reward.
        assertEquals("applovin applovin_rv_client", reward.get("network") + " " + reward.get("instanceName"));
    }

    /** A failed client reward is queued; each failed send counts a retry, and the third drops it. */
    @Test
    public void transactionQueueRetriesAFailedRewardAtMostThreeTimes() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the queue's sends run in the looper's turn
        // Every reward post is refused with 500 until the failures are cleared.
        server.failPath("/video-v2/reward/", 500);
        // Posts tried so far after each reward: its own post, then one send of the queue, which holds
        // A; A B; A B C; B C D (A is dropped after its third failed send; the fourth send succeeds).
        int[] tries = {2, 5, 9, 13};
        for (int reward = 0; reward < 4; reward++) {
            loadAndShow("RV_CLIENT_REWARD");
            // Before the fourth reward's queue send, the test waits for all 10 failed posts (9
            // earlier plus the reward's own) and then lets posts succeed.
            if (reward == 3) {
                Harness.await(() -> rewardTokens(false).size() == 10);
                server.clearFailures();
            }
            int want = tries[reward];
            assertTrue("posts after reward " + (reward + 1) + ": " + rewardTokens(false).size(), Harness.await(() -> {
                // Each poll advances the main looper 30 seconds so the queue's timed send can
                // fire; polling repeats until the count matches.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
                return rewardTokens(false).size() == want;
            }));
        }
        String first = rewardTokens(false).get(0);
        // The first reward's token was posted four times: its own post plus three queue sends.
        assertEquals(4, rewardTokens(false).stream().filter(first::equals).count());
        List<String> delivered = rewardTokens(true);
        // Three rewards got through, and the first one, dropped after its third failed send, is
        // not among them.
        assertEquals(3, delivered.size());
        assertFalse(delivered.contains(first));
    }

    private static UnitInfo.NetworkMeta meta(String placement) {
        // A NetworkMeta whose only server parameter is placement_id, which the adapter reads to
        // tell the placements apart.
        UnitInfo.NetworkMeta meta = new UnitInfo.NetworkMeta();
        meta.getServerParameters().put("placement_id", placement);
        return meta;
    }

    /** A second close lands before the first close's reload answers: both placements are reloaded and a later load starts. */
    @Test
    public void anAdapterReloadsEveryPlacementQueuedByClosesAndLoadsAgain() {
        UnitInfo.NetworkMeta a = meta("Rewarded_A"), b = meta("Rewarded_B");
        UnityAdsAdapter adapter = new UnityAdsAdapter();
        List<String> calls = new ArrayList<>(); // the adapter's calls to its mediator, as "method placement"
        Bundle params = new Bundle();
        params.putString("app_id", "unity-game-1001");
        params.putInt("networkTimeout", 10000);
        // A dynamic proxy stands in for the mediator listener and logs each call as "method
        // placement".
        adapter.initialize(activity, "", (IMediationRewardedVideoAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediationRewardedVideoAdListener.class}, (proxy, method, args) -> {
                    // The NetworkMeta is the first argument of some listener methods and the
                    // second of others.
                    UnitInfo.NetworkMeta m = (UnitInfo.NetworkMeta) args[args[0] instanceof UnitInfo.NetworkMeta ? 0 : 1];
                    calls.add(method.getName() + " " + m.getServerParameters().get("placement_id"));
                    if (method.getName().equals("onAdClosed") && m == a) adapter.showVideo("RV", b); // B closes before A's reload answers
                    return null;
                }), params);
        adapter.loadAd(a);
        Harness.await(() -> calls.contains("onAdLoaded Rewarded_A"));
        adapter.loadAd(b);
        Harness.await(() -> calls.contains("onAdLoaded Rewarded_B"));
        // Showing A starts the chain: A's close, inside the proxy, shows B, so B's close lands
        // before A's reload answers.
        adapter.showVideo("RV", a);
        Harness.await(() -> calls.contains("onAdClosed Rewarded_B"));
        // Cleared so that only calls made after both closes count.
        calls.clear();
        adapter.loadAd(a);
        assertTrue(calls.toString(), Harness.await(() -> calls.contains("onAdLoaded Rewarded_A")));
    }

    private List<String> networkLoads() {
        // Formats each rvNetworkLoad report as "instance loaded" when result is 1, otherwise
        // "instance failed", adding the price floor when the report has one.
        return Harness.reported(mark, "rvNetworkLoad").stream().map(d -> d.get("instanceName")
                + (((Number) d.get("result")).intValue() == 1 ? " loaded" : " failed")
                + (d.containsKey("priceFloor") ? " floor " + d.get("priceFloor") : "")).collect(Collectors.toList());
    }

    @Test
    public void waterfallRunsInOrderThenBiddingWithTheLastEcpmAsPriceFloor() {
        // No fill moves the waterfall on; the fill's eCPM is the bidder's floor; the bidder is shown first.
        Vungle.noFill = true;
        // Index 2 is the reward event; gem 5 is the reward of the instance shown.
        assertEquals("rewarded RV_MIXED gem 5", loadAndShow("RV_MIXED").get(2));
        Vungle.noFill = false;
        // A bidder without fill leaves the waterfall fill to show.
        AppLovinSdk.maxNoFill = true;
        assertEquals("rewarded RV_IRONSOURCE_MAX coin 10", loadAndShow("RV_IRONSOURCE_MAX").get(2));
        assertTrue(Harness.await(() -> viewedInstances().size() == 2));
        // Two views in order: the bidder shown for RV_MIXED, then the waterfall fill shown for
        // RV_IRONSOURCE_MAX.
        assertEquals(List.of("max_rv_bidding_mixed", "ironsource_rv_floor"), viewedInstances());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the report queue's first upload
        // Vungle fails and Unity Ads fills, so the bidder gets floor 1.5 and fills; for the second
        // unit ironSource fills and the bidder, with floor 1.6, gets no fill.
        List<String> want = List.of("vungle_rv_high failed", "unityads_rv_mid loaded", "max_rv_bidding_mixed loaded floor 1.5",
                "ironsource_rv_floor loaded", "max_rv_bidding_is failed floor 1.6");
        Harness.await(() -> networkLoads().equals(want));
        assertEquals(want, networkLoads());
    }

    @Test
    public void networkAndUnitTimeOutsEndTheirLoads() throws Exception {
        // Media 1002 gives Vungle no time: the waterfall moves on to Unity Ads, which shows.
        initializeMedia("1002");
        AppLovinSdk.maxNoFill = true;
        assertEquals("rewarded RV_MIXED gem 5", loadAndShow("RV_MIXED").get(2));
        assertTrue(Harness.await(() -> viewedInstances().contains("unityads_rv_mid")));
        // Media 1003 gives the whole load no time.
        initializeMedia("1003");
        // With no time for the whole load, a unit whose network could fill still fails with
        // TIME_OUT.
        assertEquals("loadFailed RV_VUNGLE " + AdiscopeError.TIME_OUT.getCode(), load("RV_VUNGLE"));
    }
}
