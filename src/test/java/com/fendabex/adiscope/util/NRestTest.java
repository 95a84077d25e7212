/*
 * Checks that NRest turns NetworkApi calls into the expected HTTP requests and reads the answers
 * back. setUp builds a fresh NRest for each test, with a base URL and a converter that parses
 * answer text with Utils.getNson(), then creates api from it. Each test executes calls, fetches
 * what the server recorded through last(), and checks the path, params and headers beside the
 * Response's code, body() and errorBody().
 */
package com.fendabex.adiscope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendabex.adiscope.Harness;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.core.model.request.AnalyticData;
import com.fendabex.adiscope.core.model.request.AnalyticsReport;
import com.fendabex.adiscope.core.network.NetworkApi;
import com.fendabex.adiscope.core.util.SignatureUtils;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.util.nrest.NRest;
import com.fendabex.adiscope.util.nrest.Response;
import com.fendabex.adiscope.util.nrest.ResponseBodyConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import adserver.AdServer;
import adserver.AdServer.Request;

/** NRest's requests built from NetworkApi's annotations, and the answers read back, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NRestTest {
    private AdServer server;
    private NRest rest;
    private NetworkApi api;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        rest = new NRest();
        rest.setBaseUrl("https://edge.ads-platform.example");
        rest.setBodyConverter(new ResponseBodyConverter() {
            @Override
            public <T> T convert(Class<T> type, String string) {
                return Utils.getNson().fromJson(string, type);
            }
        });
        api = rest.create(NetworkApi.class);
    }

    @Test
    public void buildsPathQueryAndFormFromTheAnnotations() throws Exception {
        // Path values are percent-encoded (a space as %20), query values URL-encoded, null ones left out.
        Response<UnitInfo> noToken = api.getUnitInfo("u ?#+1", "NETWORK-V2", null, "a|b&c=d é").execute();
        // The recorded path is compared with the raw unit id. If the id went out unencoded, '?'
        // and '#' would cut the path short and '+' could come back as a space.
        Request sent = last("/video-v2/v6/info/unit/u");
        assertEquals("/video-v2/v6/info/unit/u ?#+1/networkGroup/NETWORK-V2", sent.path());
        // The '&' and '=' would split this value into extra query parameters unless they were
        // encoded; 'é' checks non-ASCII text.
        assertEquals("a|b&c=d é", sent.params().get("userId"));
        assertFalse(sent.params().containsKey("childYN"));
        // No authorize() runs in this test, so the call is expected to fail with 401, a null body
        // and the message in errorBody().
        assertEquals(401, noToken.code());
        assertNull(noToken.body());
        assertTrue(noToken.errorBody().contains("session key"));

        // Form fields: the server accepts the signature only if every value arrives as sent.
        String udid = "ud id&=|é+";
        // The signed text joins the media id, udid, "0" and the timestamp with colons, the same
        // values passed to initSession, so a change to one must be made in both.
        String signature = SignatureUtils.sign(Harness.SECRET, Harness.MEDIA_ID + ":" + udid + ":0:20250101120000");
        SessionInit session = api.initSession(Harness.MEDIA_ID, udid, "0", "20250101120000", signature, "p").execute().body();
        assertFalse(session.getSessionKey().isEmpty());
        assertFalse(session.isChildMedia());
    }

    @Test
    public void sendsHeadersAndJsonBodiesAndReadsTheAnswers() throws Exception {
        authorize();
        rest.addDefaultHeader("udid", "h-1");
        // A default header with a null value is expected to be left out of the request, as checked
        // below.
        rest.addDefaultHeader("offerwallGuid", null);
        UnitStatus status = api.getUnitStatus("RV_NOT_LIVE", Harness.MEDIA_ID).execute().body();
        assertTrue(status.isActive() && !status.isLive());
        Request sent = last("/video-v2/status/unit/RV_NOT_LIVE");
        assertEquals("h-1", sent.headers().get("udid"));
        assertFalse(sent.headers().containsKey("offerwallGuid"));

        // The 1001 comes back as mediaId, and AnalyticData(7, "ev", {k: v}) comes back as the item
        // {time: 7, event: "ev", data: {k: v}}. The params hold whole numbers as Long, hence 1001L
        // and 7L.
        AnalyticsReport report = new AnalyticsReport(5, 1001, List.of(new AnalyticData(7, "ev", Map.of("k", "v"))));
        assertEquals("", api.reportAnalytics(report).execute().body());
        sent = last("/analytics/v2/report");
        assertEquals("application/json", sent.headers().get("Content-Type"));
        assertEquals(1001L, sent.params().get("mediaId"));
        assertEquals(List.of(Map.of("time", 7L, "event", "ev", "data", Map.of("k", "v"))), sent.params().get("items"));

        Response<Void> view = api.reportVideoView("RV_APPLOVIN", "applovin", "applovin_rv", "u").execute();
        assertTrue(view.isSuccessful());
        // A Void call gives a null body() even when it succeeds.
        assertNull(view.body());
        Response<UnitStatus> unknown = api.getUnitStatus("NO_SUCH_UNIT", Harness.MEDIA_ID).execute();
        assertEquals(404, unknown.code());
        assertNull(unknown.body());
        assertTrue(unknown.errorBody().contains("unknown unit"));
    }

    /** Opens a session and sends its key with every later request. */
    private void authorize() throws Exception {
        String signature = SignatureUtils.sign(Harness.SECRET, Harness.MEDIA_ID + ":u:0:20250101120000");
        String key = api.initSession(Harness.MEDIA_ID, "u", "0", "20250101120000", signature, "p").execute().body()
                .getSessionKey();
        rest.setConnectionInterceptor(connection -> connection.setRequestProperty("Authorization", "Bearer " + key));
    }

    private Request last(String pathPrefix) {
        List<Request> requests = server.requests().stream().filter(r -> r.path().startsWith(pathPrefix)).toList();
        // Takes the newest matching request, since the list may already hold earlier ones with the
        // same prefix. With no match, get(-1) throws IndexOutOfBoundsException.
        return requests.get(requests.size() - 1);
    }
}
