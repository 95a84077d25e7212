package com.fendabex.adiscope.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fendabex.adiscope.Harness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdiscopeTest {

    @Before
    public void setUp() throws Exception {
        Harness.resetSdk();
    }

    @Test
    public void initializeFromManifestOpensASession() throws Exception {
        Activity activity = Harness.activity();
        assertFalse(Adiscope.isInitialized());
        assertTrue(Harness.initialize(activity));
        assertTrue(Adiscope.isInitialized());
        assertEquals(1, Harness.server().received("/session/init").size());
    }

    @Test
    public void networkVersionsNameTheAdaptersPresent() throws Exception {
        // MAX ships inside the AppLovin SDK: SUPPORTED_NETWORKS leaves it out, so six names show.
        JSONObject versions = new JSONObject(Adiscope.getNetworkVersions());
        assertEquals(6, versions.length());
        assertEquals("11.9.0.0", versions.getString("applovin"));
        assertEquals("6.12.1.1", versions.getString("vungle"));
    }
}
