/*
 * Starts the local ad server from a JSON file, builds ExampleActivity, then pumps the main looper
 * until the activity sets done or 60 seconds pass. Any Activity started with an explicit intent is
 * built and closed at once, as a user leaving it would. The server is stopped whether the run
 * ends, times out or throws.
 */
package com.fendabex.adiscope.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import adserver.AdServer;

/**
 * Runs ExampleActivity under Robolectric, which plays the Android host, against the stand-in ad server and the network
 * SDK stand-ins. Not a test (surefire's default includes leave it out); run it with
 * mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(new File("stubs/server/data.json"));
        try {
            // setup() takes the activity through create, start and resume, so onCreate starts the
            // chain here.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long end = System.currentTimeMillis() + 60000;
            // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms so work
            // on other threads can post more.
            while (!activity.done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // The host starts the screen the SDK asks for (the offerwall); the user then closes it.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Only intents with a component are handled; the named class is loaded by
                // reflection and must be an Activity.
                if (next != null && next.getComponent() != null) {
                    System.out.println("[host] starts " + next.getComponent().getShortClassName() + ", then the user closes it");
                    ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                    shadowOf(Looper.getMainLooper()).idle();
                    // Closing takes the screen through pause, stop and destroy.
                    screen.close();
                }
                Thread.sleep(10);
            }
            if (!activity.done) {
                System.out.println("[example] timed out after 60 s waiting for the next callback");
            }
            assertTrue("the example did not finish", activity.done);
        } finally {
            server.stop();
        }
    }
}
