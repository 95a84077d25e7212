/*
 * Test support for Robolectric tests: starts one ad server from the data file on first use and
 * shares it, clears SDK singletons and queue fields by reflection so each test starts
 * uninitialized, and pumps the main looper while waiting, because SDK callbacks are posted there.
 * initialize waits on its listener the same way, and reported reads back what the server logged.
 */
package com.fendabex.adiscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.Adiscope;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.transaction.TransactionQueue;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Test support: the stand-in ad server (one per JVM), a fresh SDK state per test, and waiting on the main looper. */
public final class Harness {
    public static final String MEDIA_ID = "1001";
    public static final String SECRET = "sample-media-secret-1001";
    private static AdServer server;

    private Harness() {
    }

    /**
     * synchronized so tests on different threads never start two servers.
     */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = AdServer.start(new File("stubs/server/data.json"));
        }
        return server;
    }

    /** Forgets the SDK's singletons so each test starts from an uninitialized SDK. */
    public static void resetSdk() throws Exception {
        // Sends Robolectric's shadowed android.util.Log output to the console.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        setStatic(AdiscopeCore.class, "instance", null);
        setStatic(SessionManager.class, "instance", null);
        // The two queue singletons are kept; only their field named queue is set to null.
        for (Object queue : new Object[]{ReportQueue.getInstance(), TransactionQueue.getInstance()}) {
            Field field = queue.getClass().getDeclaredField("queue");
            field.setAccessible(true);
            field.set(queue, null);
        }
        // The server outlives tests, so failures set up by an earlier test are cleared here.
        server().clearFailures();
    }

    /** Stops the stand-in server, so the SDK finds it unreachable; the next server() starts a fresh one. */
    public static synchronized void stopServer() throws Exception {
        server().stop();
        // Nulling the field makes the next server() build a fresh one from the data file.
        server = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones; the
        // null target works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle runs every task already posted to the main looper, which is where Executor
            // delivers callbacks; without it those callbacks would never fire under a paused
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Sleeping lets pool-thread network calls progress between idles; with 10 ms steps
                // the 20 s limit allows at most about 2000 checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** The data of every analytics event of that name the server has accepted since its request number since. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> reported(int since, String event) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Reads the field directly, so server() must have run first.
        List<AdServer.Request> requests = server.requests();
        // since is an index into the server's request log; passing requests().size() taken before
        // an action limits the search to requests made after it.
        for (AdServer.Request report : requests.subList(since, requests.size())) {
            // Only accepted uploads count, so an event appears once the server returned 200 for
            // it.
            if (!report.path().equals("/analytics/v2/report") || report.status() != 200) continue;
            // Each accepted report's "items" is a list of maps with "event" and "data" keys; the
            // unchecked casts assume that shape.
            for (Map<String, Object> item : (List<Map<String, Object>>) report.params().get("items")) {
                if (event.equals(item.get("event"))) found.add((Map<String, Object>) item.get("data"));
            }
        }
        return found;
    }

    public static Activity activity() {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes from the manifest meta-data and returns the listener's answer. */
    public static boolean initialize(Activity activity) throws Exception {
        server();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The listener stores its boolean when it fires on the main looper that await pumps.
        Adiscope.initialize(activity, result::set);
        await(() -> result.get() != null);
        // A timeout leaves result null, which also counts as false.
        return Boolean.TRUE.equals(result.get());
    }
}
