/*
 * Robolectric tests of the Adiscope entry class, checked through the requests an in-process
 * AdServer records. Each test resets the SDK with Harness.resetSdk, takes the shared server, then
 * drives initialization, options, the user id, unit status or the report queue. The server's
 * recorded requests carry over from earlier tests, so most checks compare against a count read
 * just before the action rather than an absolute number. Callbacks arrive asynchronously: their
 * results go into AtomicReference or copy-on-write lists and are polled with Harness.await. The
 * helpers at the end filter recorded requests by path prefix and status, and unwrap report batches
 * and URL-encoded values.
 */
package com.fendabex.adiscope.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.Harness;
import com.fendabex.adiscope.OptionSetter;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.reward.RewardedVideoAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import adserver.AdServer;
import adserver.AdServer.Request;

@RunWith(RobolectricTestRunner.class)
public class AdiscopeTest {
    /**
     * Shared server whose request history accumulates across tests; the tests read counts from it
     * before and after each action.
     */
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so isInitialized starts false and singletons such as ReportQueue
        // start over; the server is fetched afterwards.
        Harness.resetSdk();
        server = Harness.server();
    }

    @Test
    public void initializeFromManifestOpensASession() throws Exception {
        Activity activity = Harness.activity();
        assertFalse(Adiscope.isInitialized());
        // Counted before initializing because session calls from earlier tests stay recorded; the
        // last assertion expects exactly one more.
        int sessions = server.received("/session/init").size();
        assertTrue(Harness.initialize(activity));
        assertTrue(Adiscope.isInitialized());
        assertEquals(sessions + 1, server.received("/session/init").size());
    }

    @Test
    public void networkVersionsNameTheListedAdaptersPresent() throws Exception {
        // Read without initializing: the JSON object maps network names to adapter version
        // strings.
        JSONObject versions = new JSONObject(Adiscope.getNetworkVersions());
        // MAX is present but not among the listed names.
        assertEquals(6, versions.length());
        assertFalse(versions.has("max"));
        assertEquals("11.9.0.0", versions.getString("applovin"));
        assertEquals("6.12.1.1", versions.getString("vungle"));
    }

    @Test
    public void anAdapterAtExactlyItsNetworksMinimumVersionIsAccepted() throws Exception {
        // There is no assertion; the test passes only if checkVersion returns normally, so a
        // version equal to the network's minimum must count as enough.
        VersionChecker.checkVersion("19.4.0.2", "admob"); // throws VersionException if refused
    }

    @Test
    public void initializeFailsWithoutValidCredentialsOrWithARefusedSecret() throws Exception {
        Activity activity = Harness.activity();
        // This is the live manifest metadata Bundle, so removing or replacing keys changes what
        // the next initialize reads.
        Bundle metaData = metaData(activity);
        metaData.remove("adiscope_media_secret");
        assertFalse(Harness.initialize(activity));
        metaData.putString("adiscope_media_secret", Harness.SECRET);
        // The secret is restored, but a media id that is not numeric must still make initialize
        // fail.
        metaData.putString("adiscope_media_id", "not-a-number");
        assertFalse(Harness.initialize(activity));

        // Only 401 answers to session init are counted: the wrong secret has to reach the server
        // and be refused there, adding exactly one such answer.
        int refused = requests("/session/init", 401).size();
        assertFalse(initialized(l -> Adiscope.initialize(activity, Harness.MEDIA_ID, "wrong-secret", l)));
        assertEquals(refused + 1, requests("/session/init", 401).size());
        assertFalse(Adiscope.isInitialized());
    }

    @Test
    public void initializeWithCredentialsCarriesCallbackTagAndChildYN() throws Exception {
        Activity activity = Harness.activity();
        // The six-argument form also passes a callback tag and a childYN value; both show up later
        // in the unit info request.
        assertTrue(initialized(l -> Adiscope.initialize(activity, Harness.MEDIA_ID, Harness.SECRET, "tag-7", "NO", l)));
        assertTrue(Adiscope.isInitialized());
        // Once initialized, a further call answers true at once, without a new session.
        int sessions = server.received("/session/init").size();
        AtomicReference<Boolean> again = new AtomicReference<>();
        // No await before reading: an already initialized SDK must call the listener
        // synchronously, inside this call.
        Adiscope.initialize(activity, Harness.MEDIA_ID, Harness.SECRET, again::set);
        assertEquals(Boolean.TRUE, again.get());
        assertEquals(sessions, server.received("/session/init").size());

        Request unitInfo = loadRewardedVideo(activity, "RV_APPLOVIN");
        assertEquals("NO", unitInfo.params().get("childYN"));
        // The decoded userId ends with the callback tag as its last '|'-separated field.
        assertTrue(decode(unitInfo.params().get("userId")).endsWith("|tag-7"));
    }

    @Test
    public void askCallsReportTheVersions() throws Exception {
        Activity activity = Harness.activity();
        assertEquals("", Adiscope.getUnitySDKVersion(activity));
        // Written into the manifest bundle after the first call, and the second call sees it, so
        // the value is read from the metadata on every call.
        metaData(activity).putString("adiscope_unity_sdk_version", "3.4.1");
        assertEquals("3.4.1", Adiscope.getUnitySDKVersion(activity));

        assertTrue(Harness.initialize(activity));
        // The SDK version travels in the user-agent header of every request.
        assertTrue(Adiscope.getSDKVersion().matches("\\d+\\.\\d+\\.\\d+"));
        // The user-agent header holds a JSON object, whose sdkVersion field must equal
        // getSDKVersion.
        String userAgent = last(server.received("/session/init")).headers().get("user-agent");
        assertEquals(Adiscope.getSDKVersion(), new JSONObject(userAgent).getString("sdkVersion"));
    }

    @Test
    public void userIdReachesTheServerAndANewOneResetsTheRewardedVideo() throws Exception {
        Activity activity = Harness.activity();
        assertTrue(Harness.initialize(activity));
        assertTrue(Adiscope.setUserId("user-12"));
        Request unitInfo = loadRewardedVideo(activity, "RV_APPLOVIN");
        // Base64 without padding, then the ad id and the unit.
        String[] userId = decode(unitInfo.params().get("userId")).split("\\|");
        // The first field is the encoded user id and the third is the unit; the middle field is
        // not checked here.
        assertEquals("dXNlci0xMg", userId[0]);
        assertEquals("RV_APPLOVIN", userId[2]);

        RewardedVideoAd ad = Adiscope.getRewardedVideoAdInstance(activity);
        // Setting the same id again keeps the loaded ad, while a different id clears it, so
        // isLoaded turns false.
        Adiscope.setUserId("user-12");
        assertTrue(ad.isLoaded("RV_APPLOVIN"));
        Adiscope.setUserId("user-13");
        assertFalse(ad.isLoaded("RV_APPLOVIN"));
    }

    @Test
    public void optionsApplyBeforeAndAfterInitialize() throws Exception {
        Activity activity = Harness.activity();
        // The option setter is obtained and used before initialize; its values must still apply to
        // the first requests afterwards.
        OptionSetter options = Adiscope.getOptionSetterInstance(activity);
        // Given in lower case; the request must carry it upper-cased.
        options.setChildYN("no");
        options.setUseCloudFrontProxy(true);
        assertTrue(Harness.initialize(activity));
        Request before = loadRewardedVideo(activity, "RV_APPLOVIN");
        assertEquals("NO", before.params().get("childYN"));
        // The proxy option is seen in the Host header of the unit info request.
        assertEquals("edge-cf.ads-platform.example", before.headers().get("Host"));

        // Changing the options after initialize takes effect on the next load, without
        // initializing again.
        options.setChildYN("yes");
        options.setUseCloudFrontProxy(false);
        Request after = loadRewardedVideo(activity, "RV_APPLOVIN");
        assertEquals("YES", after.params().get("childYN"));
        assertEquals("edge.ads-platform.example", after.headers().get("Host"));
    }

    @Test
    public void unitStatusComesFromTheVideoRouteOrElseTheOfferwallRoute() throws Exception {
        assertTrue(Harness.initialize(Harness.activity()));
        // The answer is {error, status}: the video route knows RV_NOT_LIVE and reports it as
        // active but not live.
        Object[] video = unitStatus("RV_NOT_LIVE");
        assertNull(video[0]);
        assertTrue(((UnitStatus) video[1]).isActive());
        assertFalse(((UnitStatus) video[1]).isLive());

        // OW_MAIN is not a video unit, so the video route answers 404 and the status comes from
        // the offerwall route.
        Object[] offerwall = unitStatus("OW_MAIN");
        assertNull(offerwall[0]);
        assertTrue(((UnitStatus) offerwall[1]).isActive() && ((UnitStatus) offerwall[1]).isLive());
        assertEquals(1, requests("/video-v2/status/unit/OW_MAIN", 404).size());
    }

    @Test
    public void unitStatusFailuresGiveAnErrorWithAnEmptyStatus() throws Exception {
        assertTrue(Harness.initialize(Harness.activity()));
        // Even on failure a non-null UnitStatus is handed over; an unknown unit gives
        // INVALID_REQUEST.
        assertEmpty(AdiscopeError.INVALID_REQUEST, unitStatus("NO_SUCH_UNIT"));
        // With the server stopped the request cannot connect, and the error must be NETWORK_ERROR.
        Harness.stopServer();
        try {
            assertEmpty(AdiscopeError.NETWORK_ERROR, unitStatus("RV_APPLOVIN"));
        } finally {
            // Called in finally so the server is running again for later tests, even if the
            // assertion fails.
            Harness.server();
        }
    }

    @Test
    public void analyticsAreKeptInAFileQueueAndUploadedInBatches() throws Exception {
        Activity activity = Harness.activity();
        assertTrue(Harness.initialize(activity)); // queues "successInit"
        Bundle data = new Bundle();
        data.putString("unitId", "RV_APPLOVIN");
        // Ten more events: together with the init event the queue holds 11 before the restart.
        for (int i = 0; i < 10; i++) {
            ReportQueue.getInstance().enqueue("rvLoadSuccess", data);
        }
        // The events outlive the SDK's state: a fresh start reads them back from the file.
        assertTrue(new File(activity.getCacheDir(), "report_log.queue").length() > 0);
        // resetSdk clears the in-memory state but the file survives; the second initialize adds
        // one more event, so 1 + 10 + 1 = 12 are pending.
        Harness.resetSdk();
        assertTrue(Harness.initialize(activity)); // a second "successInit"
        ReportQueue queue = ReportQueue.getInstance();
        assertEquals(12, queue.getPendingReports().size());

        int before = server.reports().size();
        // flush uploads in the background; the wait polls until the pending list is empty.
        queue.flush();
        assertTrue(Harness.await(() -> queue.getPendingReports().isEmpty()));
        List<Request> reports = server.reports().subList(before, server.reports().size());
        // The 12 events go out in two requests, 10 then 2, oldest first: the first successInit,
        // then the ten loads.
        assertEquals(List.of(10, 2), reports.stream().map(r -> items(r).size()).collect(Collectors.toList()));
        // The server parses the numeric mediaId field as a Long, hence the 1001L literal.
        assertEquals(1001L, reports.get(0).params().get("mediaId"));
        assertEquals("successInit", items(reports.get(0)).get(0).get("event"));
        assertEquals("RV_APPLOVIN", ((Map<?, ?>) items(reports.get(0)).get(1).get("data")).get("unitId"));
    }

    @Test
    public void reportQueueKeepsAFailedBatchAndOnlyTheNewest100() throws Exception {
        assertTrue(Harness.initialize(Harness.activity()));
        ReportQueue queue = ReportQueue.getInstance();
        // 105 events against a cap of 100: the five oldest (n = 0 to 4) must be dropped, so the
        // later check expects n = 5 first.
        for (int i = 0; i < 105; i++) {
            Bundle data = new Bundle();
            data.putInt("n", i);
            queue.enqueue("rvNetworkLoad", data);
        }
        assertEquals(100, queue.getPendingReports().size());

        int before = server.reports().size();
        int failed = requests("/analytics/v2/report", 500).size();
        // Every upload is answered 500 until the failures are cleared; the wait ends once at least
        // one more refused upload is recorded.
        server.failPath("/analytics/v2/report", 500);
        queue.flush();
        assertTrue(Harness.await(() -> requests("/analytics/v2/report", 500).size() > failed));
        server.clearFailures();
        // flush is called again on each poll because a flush made while the failed upload is still
        // finishing is refused; polling ends when the queue is empty.
        assertTrue(Harness.await(() -> {
            queue.flush(); // refused while the failed upload is still finishing
            return queue.getPendingReports().isEmpty();
        }));
        List<Map<String, Object>> sent = new ArrayList<>();
        server.reports().subList(before, server.reports().size()).forEach(r -> sent.addAll(items(r)));
        // All 100 kept events arrive after the failure, with none lost or sent twice, and the
        // oldest survivor comes first.
        assertEquals(100, sent.size());
        assertEquals(5L, ((Map<?, ?>) sent.get(0).get("data")).get("n"));
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestSentAgain() throws Exception {
        Activity activity = Harness.activity();
        // Copy-on-write because the callbacks add rows from another thread while the test thread
        // reads them.
        List<Object[]> results = new CopyOnWriteArrayList<>();
        // Asked from the init callback, while the session task is still finishing: the request waits for it.
        Adiscope.initialize(activity, ok -> Adiscope.getUnitStatus("RV_APPLOVIN", (e, s) -> results.add(new Object[]{e, s})));
        // One answer with no error: the call made from the init callback was held until the
        // session was ready, then succeeded.
        assertTrue(Harness.await(() -> results.size() == 1));
        assertNull(results.get(0)[0]);

        int sessions = server.received("/session/init").size();
        int fallbacks = requests("/offerwall/v1/status/unit/RV_APPLOVIN", 0).size();
        // The tokens the server has issued stop being valid, so the next authorized call is
        // answered 401.
        server.expireTokens();
        results.clear();
        Adiscope.getUnitStatus("RV_APPLOVIN", (e, s) -> results.add(new Object[]{e, s}));
        // Waits for an answer with no error; if the 401 had also reached the callback, the size
        // check after this would catch the extra row.
        assertTrue(Harness.await(() -> results.stream().anyMatch(r -> r[0] == null)));
        // Only the resent request's answer reaches the caller: the 401 does not send it to the offerwall route.
        assertEquals(1, results.size());
        assertEquals(fallbacks, requests("/offerwall/v1/status/unit/RV_APPLOVIN", 0).size());
        // Exactly one new session: the 401 triggered a single renewal.
        assertEquals(sessions + 1, server.received("/session/init").size());
        List<Request> calls = requests("/video-v2/status/unit/RV_APPLOVIN", 0);
        // The last two video-route calls are the refused one and the resent one, in that order,
        // and the resent one carries a new bearer token.
        Request refused = calls.get(calls.size() - 2), resent = calls.get(calls.size() - 1);
        assertEquals(401, refused.status());
        assertEquals(200, resent.status());
        assertNotEquals(refused.headers().get("Authorization"), resent.headers().get("Authorization"));
    }

    @Test
    public void uncaughtExceptionsReachTheAppsOwnHandler() throws Exception {
        // The previous default handler is saved and restored in finally, so this test's handler
        // does not leak into other tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler app = (thread, e) -> seen.add(e);
        Thread.setDefaultUncaughtExceptionHandler(app);
        try {
            assertTrue(Harness.initialize(Harness.activity()));
            // Initializing puts the SDK's own default handler in place of the app's.
            assertNotSame(app, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("crash");
            // An exception thrown on a plain thread reaches the SDK handler, which must pass that
            // same exception to the app handler exactly once.
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            assertEquals(List.of(crash), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void sessionInitIsSignedAndLaterCallsCarryItsToken() throws Exception {
        Activity activity = Harness.activity();
        assertTrue(Harness.initialize(activity));
        Request init = last(server.received("/session/init"));
        Map<String, Object> form = init.params();
        // The session init carries no Authorization header, since it is the call that obtains the
        // token.
        assertNull(init.headers().get("Authorization"));
        assertEquals(Harness.MEDIA_ID, form.get("mediaId"));
        assertEquals(activity.getPackageName(), form.get("packageName"));
        assertEquals("00000000-0000-0000-0000-000000000000", form.get("adid"));
        // The udid is sent twice, as a header and as a form field, with the same value.
        assertEquals(init.headers().get("udid"), form.get("udid"));
        // Fourteen digits, checked by pattern only.
        assertTrue(form.get("time").toString().matches("\\d{14}"));

        unitStatus("RV_APPLOVIN");
        Request call = last(server.received("/video-v2/status/unit/RV_APPLOVIN"));
        // Later calls carry the session's token as a bearer credential, with the same udid and the
        // mediaId.
        assertTrue(call.headers().get("Authorization").matches("Bearer \\S+"));
        assertEquals(form.get("udid"), call.headers().get("udid"));
        assertEquals(Harness.MEDIA_ID, call.params().get("mediaId"));
    }

    // ==== helpers ==== //

    private static Bundle metaData(Activity activity) {
        // Robolectric's mutable package info: edits to this Bundle are seen by code that reads the
        // manifest metadata later in the same test.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * Runs the given initialize call with a listener that stores its Boolean, waits for the
     * answer, and returns false also when the wait ends with no answer, since null is not TRUE.
     */
    private static boolean initialized(Consumer<AdiscopeInitializeListener> initialize) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        initialize.accept(result::set);
        Harness.await(() -> result.get() != null);
        return Boolean.TRUE.equals(result.get());
    }

    /** Loads the unit's rewarded video and returns the unit info request the load sent. */
    private Request loadRewardedVideo(Activity activity, String unitId) {
        RewardedVideoAd ad = Adiscope.getRewardedVideoAdInstance(activity);
        // The trailing slash is part of the path, so a prefix match cannot pick up a unit whose id
        // only starts with unitId.
        String path = "/video-v2/v6/info/unit/" + unitId + "/";
        // The request count is read first; the wait needs both a new request and a loaded ad, and
        // the last recorded request is returned.
        int before = server.received(path).size();
        ad.load(unitId);
        assertTrue(Harness.await(() -> server.received(path).size() > before && ad.isLoaded(unitId)));
        return last(server.received(path));
    }

    /** The first answer of getUnitStatus: {error, status}. */
    private static Object[] unitStatus(String unitId) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // compareAndSet keeps only the first answer, so a second callback cannot replace it.
        Adiscope.getUnitStatus(unitId, (error, status) -> result.compareAndSet(null, new Object[]{error, status}));
        assertTrue(Harness.await(() -> result.get() != null));
        return result.get();
    }

    private static void assertEmpty(AdiscopeError error, Object[] result) {
        // The error is compared by identity, as the SDK hands out the enum constant itself.
        assertSame(error, result[0]);
        UnitStatus status = (UnitStatus) result[1];
        assertNotNull(status);
        assertFalse(status.isActive() || status.isLive());
    }

    /** Requests to the path (prefix) answered with the status (0: any). */
    private List<Request> requests(String path, int status) {
        // Matches by path prefix, so one path can cover a family of routes; status 0 accepts any
        // status. It scans the server's whole history, not just this test's requests.
        return server.requests().stream().filter(r -> r.path().startsWith(path) && (status == 0 || r.status() == status))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Request report) {
        // The cast is unchecked: items is a list of JSON objects parsed into maps.
        return (List<Map<String, Object>>) report.params().get("items");
    }

    private static String decode(Object value) {
        // The userId field arrives URL-encoded; it is decoded as UTF-8 so its '|' separators can
        // be split on.
        return URLDecoder.decode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test at that point.
        return list.get(list.size() - 1);
    }
}
