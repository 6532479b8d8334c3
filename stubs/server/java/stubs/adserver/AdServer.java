/*
 * Stand-in for the ad-mediation server (edge.sdk-service.example and its dev and CloudFront
 * twins), which cannot be had here. It serves HTTPS on 127.0.0.1:443 with the self-signed
 * certificate the build makes (target/adserver.jks); the test JVM reaches it through its hosts
 * file and trust store settings. It computes each answer from the media and units a test or the
 * start gives it: session keys issued on a valid HMAC signature, the media's networks and units,
 * unit states, and it keeps the view statistics and analytics reports it is sent.
 */
package stubs.adserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    private static final Gson GSON = new Gson();
    private static AdServer shared;

    /** A network of a media: its name, adapter class and media-level parameters. */
    public static class Network {
        public final String name;
        public final String packageName;
        public final Map<String, String> serverParameters;

        public Network(String name, String packageName, Map<String, String> serverParameters) {
            this.name = name;
            this.packageName = packageName;
            this.serverParameters = serverParameters;
        }
    }

    /** A rewarded-video or offerwall unit. */
    public static class Unit {
        public boolean active = true;
        public boolean live = true;
        public boolean timeLimited;
        public String rewardUnit = "chips";
        public long rewardAmount = 100;
        /** Network name to its unit-level parameters, in priority order. */
        public final Map<String, Map<String, String>> networks = new LinkedHashMap<>();
        /** For an offerwall unit: the network that fills it. */
        public String primaryNetwork;
    }

    public static class Media {
        public final String secret;
        public final List<Network> networks = new CopyOnWriteArrayList<>();
        public final Map<String, Unit> units = new ConcurrentHashMap<>();

        Media(String secret) {
            this.secret = secret;
        }
    }

    public final Map<String, Media> medias = new ConcurrentHashMap<>();
    /** Session key to media id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Every request as "METHOD /path", and the statistics and reports received. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> views = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** While set, analytics reports are refused (HTTP 503). */
    public volatile boolean refuseReports;

    private HttpsServer server;

    /** The one server of this JVM, started on first use and emptied for each caller. */
    public static synchronized AdServer shared() throws Exception {
        if (shared == null) {
            shared = new AdServer().start(System.getProperty("adserver.keystore", "target/adserver.jks"));
        }
        shared.medias.clear();
        shared.sessions.clear();
        shared.log.clear();
        shared.views.clear();
        shared.reports.clear();
        shared.refuseReports = false;
        return shared;
    }

    public Media addMedia(String mediaId, String secret) {
        Media media = new Media(secret);
        medias.put(mediaId, media);
        return media;
    }

    private AdServer start(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        for (int attempt = 0; ; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                break;
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    private static class Answer {
        final int status;
        final String body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            answer = route(exchange);
        } catch (Exception e) {
            answer = new Answer(500, String.valueOf(e));
        }
        byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/session/init")) {
            return init(query);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String mediaId = authorization == null ? null : sessions.get(authorization.replace("Bearer ", ""));
        if (mediaId == null || !medias.containsKey(mediaId)) {
            return new Answer(401, "no session");
        }
        Media media = medias.get(mediaId);
        Matcher m;
        if (path.equals("/video/v2/info/media")) {
            Map<String, Object> info = new LinkedHashMap<>();
            Map<String, List<String>> unitInfo = new LinkedHashMap<>();
            for (Map.Entry<String, Unit> unit : media.units.entrySet()) {
                unitInfo.put(unit.getKey(), new ArrayList<>(unit.getValue().networks.keySet()));
            }
            info.put("networks", media.networks);
            info.put("unitInfo", unitInfo);
            return new Answer(200, info);
        } else if ((m = match("/video/info/unit/([^/]+)", path)) != null) {
            Unit unit = media.units.get(m.group(1));
            if (unit == null) {
                return new Answer(404, "unknown unit");
            }
            List<Map<String, Object>> networks = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> network : unit.networks.entrySet()) {
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("name", network.getKey());
                meta.put("serverParameters", network.getValue());
                networks.add(meta);
            }
            Map<String, Object> info = state(unit);
            info.put("networks", networks);
            info.put("rewardUnit", unit.rewardUnit);
            info.put("rewardAmount", unit.rewardAmount);
            return new Answer(200, info);
        } else if ((m = match("/session/status/unit/([^/]+)", path)) != null) {
            Unit unit = media.units.get(m.group(1));
            return unit == null ? new Answer(404, "unknown unit") : new Answer(200, state(unit));
        } else if ((m = match("/offerwall/v1/info/unit/([^/]+)", path)) != null) {
            Unit unit = media.units.get(m.group(1));
            if (unit == null) {
                return new Answer(404, "unknown unit");
            }
            Map<String, Object> info = state(unit);
            info.put("primaryNetwork", unit.primaryNetwork);
            return new Answer(200, info);
        } else if ((m = match("/video/statistics/unit/([^/]+)/network/([^/]+)/view", path)) != null) {
            views.add("video " + m.group(1) + " " + m.group(2));
            return new Answer(200, null);
        } else if ((m = match("/offerwall/v1/statistics/unit/([^/]+)/view", path)) != null) {
            views.add("offerwall " + m.group(1) + " " + query.get("primaryNetwork"));
            return new Answer(200, null);
        } else if (path.equals("/analytics/report")) {
            if (refuseReports) {
                log.add("refused " + path);
                return new Answer(503, "reports refused");
            }
            reports.add(JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject());
            return new Answer(200, "ok");
        }
        return new Answer(404, "no route for " + path);
    }

    private Answer init(Map<String, String> query) throws Exception {
        Media media = medias.get(String.valueOf(query.get("mediaId")));
        if (media == null) {
            return new Answer(401, "unknown media");
        }
        String message = query.get("mediaId") + ":" + query.get("udid") + ":" + query.get("adid");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(media.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(query.get("signature"))) {
            return new Answer(401, "bad signature");
        }
        String key = UUID.randomUUID().toString();
        sessions.put(key, query.get("mediaId"));
        return new Answer(200, Collections.singletonMap("sessionKey", key));
    }

    private static Map<String, Object> state(Unit unit) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("active", unit.active);
        state.put("live", unit.live);
        state.put("timeLimited", unit.timeLimited);
        return state;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
