/*
 * Stand-in for the SDK's ad server (https://edge.ads-platform.example, edge-dev., edge-cf.): a plain JDK HTTPS server
 * for the tests and the example, so the SDK's code runs here; not the real server. It listens on 127.0.0.1:443 with
 * the self-signed key in stubs/server/server.p12 (reach it with the JVM settings of the pom's surefire argLine, see
 * the README) and serves the NetworkApi endpoints the SDK calls, answering from the data file it was started with
 * (see data.json) and from what it was sent:
 * - POST /session/init checks the signature, HmacSHA256(media secret, "mediaId:udid:adid:time") as lowercase hex
 *   (as core/util/SignatureUtils signs), and issues a session key; every other endpoint needs
 *   "Authorization: Bearer <key>", else 401.
 * - A campaign that lists "units" is offered on those units only (the unit is the third "|" part of the userId).
 * - An unknown unit or campaign gives 404. A join (requestJoin) and a completion (completeOffer) go into that user's
 *   history; the user is the first "|" part of the decoded userId. A sponsorship's join (validate) answers its
 *   pageUrl and is refused once the user joined it, unless it is re-attendable.
 * - GET /icons/... and /banners/... (the data's image URLs) answer, without a session, a small PNG of one colour
 *   made from the path.
 * - Every request is kept in memory (requests(), reports(), rewards(), viewStatistics(), inquiries()).
 * - Tests can expire all session keys (expireTokens) and make paths fail (failPath / clearFailures).
 * completeOffer codes: 0 = not completed (item kept), 3100 = already completed (item removed).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {

    /** One request as received: path (decoded), headers (first value, case-insensitive names), query, form or JSON
     *  body fields and path variables together in params, and the status it was answered with. */
    public record Request(String method, String path, Map<String, String> headers, Map<String, Object> params,
                          int status) {
    }

    private interface Handler {
        Object answer(Map<String, Object> q, String mediaId);
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final String KEY_STORE = "stubs/server/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, Object> data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();    // session key -> media id
    private final Map<String, String> videoTokens = new ConcurrentHashMap<>(); // unit info token -> unit id
    private final Map<String, List<Map<String, Object>>> attended = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> done = new ConcurrentHashMap<>();
    private final Map<String, Set<Object>> joinedSponsorships = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();   // path prefix -> status
    private HttpsServer server;

    private AdServer(Map<String, Object> data) {
        this.data = data;
        routes.put("POST /session/init", (q, m) -> initSession(q));
        routes.put("GET /video-v2/v5/info/media", (q, m) -> mediaInfo(m));
        routes.put("GET /video-v2/v6/info/unit/{unitId}/networkGroup/{networkGroup}",
                (q, m) -> unitInfo(unit(q, "rewardedUnits"), q, m, true));
        routes.put("GET /video-v2/status/unit/{unitId}",
                (q, m) -> status(unit(q, "rewardedUnits", "interstitialUnits"), "active"));
        routes.put("POST /video-v2/reward/{unitId}/{network}/{instanceName}", (q, m) -> reward(q));
        routes.put("POST /video-v2/statistics/unit/{unitId}/network/{networkId}/instance/{instanceName}/view",
                (q, m) -> { unit(q, "rewardedUnits"); return null; }); // 404 for an unknown unit
        routes.put("GET /interstitial/v3/info/unit/{unitId}/networkGroup/{networkGroup}",
                (q, m) -> unitInfo(unit(q, "interstitialUnits"), q, m, false));
        routes.put("POST /interstitial/statistics/unit/{unitId}/network/{networkId}/view",
                (q, m) -> { unit(q, "interstitialUnits"); return null; }); // 404 for an unknown unit
        routes.put("GET /offerwall/v2/info/unit/{unitId}", (q, m) -> offerwallUnitInfo(q));
        routes.put("GET /offerwall/v1/status/unit/{unitId}", (q, m) -> status(unit(q, "offerwallUnits"), "unitActive"));
        routes.put("GET /offerwall/v6/sponsorship/info", (q, m) -> map("items", items("sponsorships", q, false)));
        routes.put("GET /offerwall/v5/offerwalls", (q, m) -> map("campaignList", items("campaigns", q, true)));
        routes.put("GET /offerwall/v5/offerwalls/done", (q, m) -> map("attendOfferwallList", attended(user(q)),
                "doneOfferwallList", done(user(q))));
        routes.put("GET /offerwall/v5/requestJoin", (q, m) -> requestJoin(q));
        routes.put("GET /offerwall/v2/sponsorship/validate/item/{itemId}/creatives/{creativesId}/user",
                (q, m) -> validateSponsorship(q));
        routes.put("POST /offerwall/v5/completeOffer", (q, m) -> completeOffer(q));
        routes.put("POST /offerwall/v2/inquire", (q, m) -> null);
        routes.put("POST /analytics/v2/report", (q, m) -> null);
    }

    public static AdServer start(File dataJson) throws Exception {
        return start(dataJson, new File(KEY_STORE));
    }

    public static AdServer start(File dataJson, File keyStore) throws Exception {
        AdServer adServer = new AdServer(obj(Json.parse(Files.readString(dataJson.toPath()))));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        adServer.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        adServer.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        adServer.server.createContext("/", adServer::handle);
        adServer.server.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the server alone: args [data.json [server.p12]], from the repository root by default. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server/data.json"),
                new File(args.length > 1 ? args[1] : KEY_STORE));
        System.out.println("stand-in ad server listening on https://127.0.0.1:443");
    }

    // ==== what tests read and switch ==== //

    public List<Request> requests() {
        return List.copyOf(requests);
    }

    /** Requests whose path starts with pathPrefix and that were answered with a 2xx status. */
    public List<Request> received(String pathPrefix) {
        return requests.stream().filter(r -> r.path().startsWith(pathPrefix) && r.status() / 100 == 2)
                .collect(Collectors.toList());
    }

    public List<Request> reports() {
        return received("/analytics/v2/report");
    }

    public List<Request> rewards() {
        return received("/video-v2/reward/");
    }

    public List<Request> viewStatistics() {
        List<Request> views = new ArrayList<>(received("/video-v2/statistics/"));
        views.addAll(received("/interstitial/statistics/"));
        return views;
    }

    public List<Request> inquiries() {
        return received("/offerwall/v2/inquire");
    }

    /** Forgets every session key issued so far: the next call with one gets 401. */
    public void expireTokens() {
        sessions.clear();
    }

    /** Answers every request whose path starts with pathPrefix with status, until clearFailures. */
    public void failPath(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
    }

    public void clearFailures() {
        failures.clear();
    }

    // ==== HTTP ==== //

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
        Map<String, Object> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (method.equals("GET") && (path.startsWith("/icons/") || path.startsWith("/banners/"))) {
            byte[] png = png(path);
            requests.add(new Request(method, path, headers, q, 200));
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
            return;
        }
        int status = 200;
        Object answer;
        try {
            q.putAll(body.startsWith("{") ? obj(Json.parse(body)) : form(body));
            answer = answer(method, path, q, headers.get("Authorization"));
        } catch (RuntimeException e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            answer = map("error", String.valueOf(e.getMessage()));
        }
        requests.add(new Request(method, path, headers, q, status));
        byte[] out = answer == null ? null : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        if (out != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private Object answer(String method, String path, Map<String, Object> q, String authorization) {
        for (Map.Entry<String, Integer> f : failures.entrySet()) {
            if (path.startsWith(f.getKey())) throw new Fail(f.getValue(), "failing " + f.getKey() + " on request");
        }
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] mt = route.getKey().split(" ");
            if (!mt[0].equals(method) || !match(mt[1], path, q)) continue;
            String mediaId = null;
            if (!mt[1].equals("/session/init")) {
                mediaId = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
                if (mediaId == null) throw new Fail(401, "missing or unknown session key");
            }
            return route.getValue().answer(q, mediaId);
        }
        throw new Fail(404, "no endpoint " + method + " " + path);
    }

    /** Matches a NetworkApi path template; on a match its {name} segments are put into q. */
    private static boolean match(String template, String path, Map<String, Object> q) {
        String[] t = template.split("/"), p = path.split("/");
        if (t.length != p.length) return false;
        Map<String, Object> vars = new LinkedHashMap<>();
        for (int i = 0; i < t.length; i++) {
            if (t[i].startsWith("{")) vars.put(t[i].substring(1, t[i].length() - 1), p[i]);
            else if (!t[i].equals(p[i])) return false;
        }
        q.putAll(vars);
        return true;
    }

    private static Map<String, Object> form(String raw) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ==== endpoints ==== //

    private Object initSession(Map<String, Object> q) {
        Map<String, Object> media = media(str(q.get("mediaId")));
        if (media == null) throw new Fail(401, "unknown media " + q.get("mediaId"));
        String signed = q.get("mediaId") + ":" + q.get("udid") + ":" + q.get("adid") + ":" + q.get("time");
        if (!hmac(str(media.get("secret")), signed).equals(q.get("signature"))) throw new Fail(401, "bad signature");
        String sessionKey = id();
        sessions.put(sessionKey, str(media.get("id")));
        return map("sessionKey", sessionKey, "childMedia", bool(media.get("childMedia")));
    }

    private Object mediaInfo(String mediaId) {
        Map<String, Object> media = media(mediaId);
        return map("rvLoadTimeoutSecond", media.get("rvLoadTimeoutSecond"), "networks", media.get("networks"));
    }

    /** UnitInfo (video) or InterstitialInfo: the unit's settings with fresh trace ids and its instances. */
    private Object unitInfo(Map<String, Object> unit, Map<String, Object> q, String mediaId, boolean video) {
        String unitId = str(q.get("unitId"));
        String trace = id();
        Map<String, Object> info = new LinkedHashMap<>(unit);
        info.remove("waterfall");
        info.remove("bidding");
        info.put("xb3TraceId", trace);
        info.put("waterfallInstance", instances(unit.get("waterfall"), false, unitId, trace, video));
        info.put("biddingInstance", instances(unit.get("bidding"), true, unitId, trace, video));
        if (video) {
            String token = id();
            videoTokens.put(token, unitId);
            info.put("guid", id());
            info.put("token", token);
        } else {
            Map<String, Object> networks = obj(media(mediaId).get("networks"));
            Set<Object> names = new LinkedHashSet<>();
            for (Object group : Arrays.asList(unit.get("waterfall"), unit.get("bidding"))) {
                list(group).forEach(e -> names.add(e.get("network")));
            }
            List<Object> metas = new ArrayList<>();
            for (Object name : names) {
                if (!networks.containsKey(name)) continue;
                Map<String, Object> meta = new LinkedHashMap<>(obj(networks.get(name)));
                meta.put("name", name);
                meta.put("appId", obj(meta.get("serverParameters")).get("app_id"));
                metas.add(meta);
            }
            info.put("networks", metas);
        }
        return info;
    }

    private static List<Object> instances(Object entries, boolean bidding, String unitId, String trace, boolean video) {
        List<Object> out = new ArrayList<>();
        int order = 0;
        for (Map<String, Object> e : list(entries)) {
            Map<String, Object> params = obj(e.get("serverParameters"));
            Map<String, Object> m = map("name", e.get("name"), "ecpm", str(e.getOrDefault("ecpm", "0")),
                    "serverParameters", params, "adiscopeTraceId", id(), "loadOrder", ++order, "isBidding", bidding);
            if (video) {
                m.put("networkName", e.get("network"));
                m.put("unitName", unitId);
                m.put("xb3TraceId", trace);
                m.put("clientReward", bool(e.get("clientReward")));
            } else {
                m.put("network", e.get("network"));
                m.put("unitId", unitId);
                m.put("placementId", params.get("placement_id"));
            }
            out.add(m);
        }
        return out;
    }

    private static Object status(Map<String, Object> unit, String activeKey) {
        return map("active", bool(unit.get(activeKey)), "live", bool(unit.get("live")));
    }

    private Object reward(Map<String, Object> q) {
        unit(q, "rewardedUnits");
        if (!str(q.get("unitId")).equals(videoTokens.get(str(q.get("token"))))) {
            throw new Fail(400, "token " + q.get("token") + " was not issued for unit " + q.get("unitId"));
        }
        return null;
    }

    private Object offerwallUnitInfo(Map<String, Object> q) {
        Map<String, Object> info = new LinkedHashMap<>(unit(q, "offerwallUnits"));
        info.put("guid", id());
        return info;
    }

    /** Sponsorship items or campaigns, without the excluded ad types (and campaigns the user finished for good). */
    private List<Object> items(String group, Map<String, Object> q, boolean campaigns) {
        Set<String> excluded = Arrays.stream(str(q.get("excludeAdType")).split(","))
                .map(String::trim).collect(Collectors.toSet());
        List<Map<String, Object>> finished = campaigns ? done(user(q)) : List.of();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : list(data.get(group))) {
            if (excluded.contains(str(item.get("adType")))) continue;
            if (find(finished, item.get("campaignKey")) != null && !bool(item.get("rejoinable"))) continue;
            if (item.containsKey("units") && !((List<?>) item.get("units")).contains(unitOf(q))) continue;
            out.add(item(item));
        }
        return out;
    }

    private Object requestJoin(Map<String, Object> q) {
        Map<String, Object> campaign = campaign(q);
        String user = user(q);
        if (find(done(user), campaign.get("campaignKey")) != null && !bool(campaign.get("rejoinable"))) {
            return map("result", false, "campaignRemove", true, "code", 6100, "clientTitle", "Already completed",
                    "clientMessage", campaign.get("title") + " was already completed.");
        }
        if (find(attended(user), campaign.get("campaignKey")) == null) {
            Map<String, Object> entry = item(campaign);
            entry.put("attendTime", System.currentTimeMillis() / 1000);
            entry.put("validStatus", 0);
            attended(user).add(entry);
        }
        return map("result", true, "actionUrl", campaign.get("actionUrl"));
    }

    private Object validateSponsorship(Map<String, Object> q) {
        Map<String, Object> item = list(data.get("sponsorships")).stream()
                .filter(i -> str(i.get("itemId")).equals(q.get("itemId")) && str(i.get("creativesId")).equals(q.get("creativesId")))
                .findFirst().orElseThrow(() -> new Fail(404, "unknown sponsorship " + q.get("itemId")));
        Set<Object> joined = joinedSponsorships.computeIfAbsent(user(q), k -> ConcurrentHashMap.newKeySet());
        if (!joined.add(item.get("itemId")) && !bool(item.get("reAttendAvailable"))) {
            return map("result", false, "clientTitle", "Already joined",
                    "clientMessage", item.get("advertiserName") + " was already joined.");
        }
        return map("result", true, "pageUrl", item.get("pageUrl"));
    }

    private Object completeOffer(Map<String, Object> q) {
        Map<String, Object> campaign = campaign(q);
        String user = user(q);
        Map<String, Object> entry = find(attended(user), campaign.get("campaignKey"));
        if (entry == null) {
            boolean finished = find(done(user), campaign.get("campaignKey")) != null;
            return map("result", false, "code", finished ? 3100 : 0,
                    "clientTitle", finished ? "Already completed" : "Not joined",
                    "clientMessage", campaign.get("title") + (finished ? " was already completed." : " was not joined yet."));
        }
        attended(user).remove(entry);
        entry.put("doneTime", System.currentTimeMillis() / 1000);
        done(user).add(entry);
        return map("result", true, "code", 0, "clientTitle", "Completed", "clientMessage",
                "You earned " + campaign.get("rewardAmount") + " " + campaign.get("rewardUnit") + ".");
    }

    // ==== data and state ==== //

    private Map<String, Object> media(String mediaId) {
        return list(data.get("media")).stream().filter(m -> str(m.get("id")).equals(mediaId)).findFirst().orElse(null);
    }

    private Map<String, Object> unit(Map<String, Object> q, String... groups) {
        for (String group : groups) {
            Object unit = obj(data.get(group)).get(str(q.get("unitId")));
            if (unit != null) return obj(unit);
        }
        throw new Fail(404, "unknown unit " + q.get("unitId"));
    }

    private Map<String, Object> campaign(Map<String, Object> q) {
        Map<String, Object> campaign = find(list(data.get("campaigns")), q.get("campaignKey"));
        if (campaign == null) throw new Fail(404, "unknown campaign " + q.get("campaignKey"));
        return campaign;
    }

    /** The app user: first part of the decoded full user id. */
    private String user(Map<String, Object> q) {
        String userId = URLDecoder.decode(str(q.get("userId")), StandardCharsets.UTF_8);
        return userId.split("\\|")[0];
    }

    private String unitOf(Map<String, Object> q) {
        String[] parts = URLDecoder.decode(str(q.get("userId")), StandardCharsets.UTF_8).split("\\|");
        return parts.length > 2 ? parts[2] : "";
    }

    private List<Map<String, Object>> attended(String user) {
        return attended.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    private List<Map<String, Object>> done(String user) {
        return done.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, Object campaignKey) {
        return items.stream().filter(i -> campaignKey != null && campaignKey.equals(i.get("campaignKey")))
                .findFirst().orElse(null);
    }

    /** A campaign or sponsorship as sent: the data entry without the server-only actionUrl or pageUrl, with a trace id. */
    private static Map<String, Object> item(Map<String, Object> entry) {
        Map<String, Object> item = new LinkedHashMap<>(entry);
        item.remove("actionUrl");
        item.remove("pageUrl");
        item.put("adiscopeTraceId", id());
        return item;
    }

    /** An 8x8 RGB PNG of one colour taken from the path's hash. */
    private static byte[] png(String path) throws IOException {
        int rgb = path.hashCode();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 8; y++) {
                z.write(0); // filter type of the row
                for (int x = 0; x < 8; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0}); // 8x8, 8 bits, RGB
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    private static String hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o == null ? List.of() : (List<Map<String, Object>>) o;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean bool(Object o) {
        return Boolean.TRUE.equals(o);
    }
}
