/*
 * Stands in for the vendor backend the SDK talks to (configuration, event chunk upload, SDK log
 * and crash report upload, in-app message list, HTML message markup, forwarder, news feeds,
 * images) and for the SilverEgg recommend API (served over TLS on a second listener). An HTTP
 * server on 127.0.0.1 built on the JDK's com.sun.net.httpserver: it checks API tokens against
 * the apps in its data folder, keeps what it receives, and answers from that state and its data
 * files (see StandInData for the layout).
 *
 * Command line: BackendStandIn [--port N] [--tls-port N] [--data DIR | DIR]
 * Tests: BackendStandIn.start(dataDir) (a free port), getPort(), the accessors below, stop().
 */
package io.repro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern TEMPLATE_FIELD = Pattern.compile("\\{\\{([A-Za-z0-9_]+)\\}\\}");
    private static final List<String> CAMPAIGN_TYPES =
            List.of("push_notification", "in_app_message", "web_message", "all");

    private final StandInData data;
    private final StandInState state = new StandInState();
    private final SelfSignedTls tls;
    private final ExecutorService executor;
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts both listeners on 127.0.0.1. dataDir null serves the data shipped in this jar; a port
     * of 0 picks a free one.
     */
    public BackendStandIn(Path dataDir, int port, int tlsPort) throws IOException {
        this.data = new StandInData(dataDir);
        try {
            this.tls = SelfSignedTls.generate();
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not make the TLS certificate", e);
        }
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer plain = null;
        try {
            plain = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            this.https = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
        } catch (IOException e) {
            if (plain != null) {
                plain.stop(0);
            }
            executor.shutdownNow();
            tls.deleteFiles();
            throw e;
        }
        this.http = plain;
        this.http.createContext("/", this::handleHttp);
        this.http.setExecutor(executor);
        this.https.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext()));
        this.https.createContext("/", this::handleHttps);
        this.https.setExecutor(executor);
        this.http.start();
        this.https.start();
        data.setPlaceholders(Map.of(
                "server", getBaseUrl(),
                "tls_server", "https://" + getSilverEggDomain(),
                "silver_egg_domain", getSilverEggDomain()));
    }

    public BackendStandIn(Path dataDir, int port) throws IOException {
        this(dataDir, port, 0);
    }

    /** Starts on free ports. */
    public static BackendStandIn start(Path dataDir) throws IOException {
        return new BackendStandIn(dataDir, 0, 0);
    }

    public static BackendStandIn start(Path dataDir, int port) throws IOException {
        return new BackendStandIn(dataDir, port, 0);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        tls.deleteFiles();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getTlsPort() {
        return https.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the "server" for the app's assets/repro.config.json. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** 127.0.0.1:TLSPORT, what the configuration answers as silver_egg.domain unless the app's data names one. */
    public String getSilverEggDomain() {
        return "127.0.0.1:" + getTlsPort();
    }

    /** The self-signed certificate of the https listener and the means to trust it. */
    public SelfSignedTls getTls() {
        return tls;
    }

    // What was received (copies)

    public List<JSONObject> getConfigurationRequests() {
        return state.configurationRequests();
    }

    /** The event chunks as received (inflated). */
    public List<JSONObject> getEventChunks() {
        return state.chunks();
    }

    /** Every event received, each with app_id, device_id, user_annotation and session_id added. */
    public List<JSONObject> getEvents() {
        return state.events();
    }

    public List<JSONObject> getEventsNamed(String name) {
        return state.eventsNamed(name);
    }

    /** Events of a user: the user ID, or "device:" + device ID for a device with no user ID. */
    public List<JSONObject> getEventsOfUser(String userKey) {
        return state.eventsOfUser(userKey);
    }

    /** The latest profile ({key: {type, value}}) per user key (user ID, or "device:" + device ID). */
    public Map<String, JSONObject> getUserProfiles() {
        return state.userProfiles();
    }

    public JSONObject getUserProfile(String userKey) {
        return state.userProfiles().get(userKey);
    }

    /** device ID → the latest push token it reported. */
    public Map<String, String> getPushTokens() {
        return state.pushTokens();
    }

    public List<String> getLogs() {
        return state.logs();
    }

    public List<String> getCrashLogs() {
        return state.crashLogs();
    }

    /**
     * Query parameters (plus "status", the answer's HTTP status) of the requests of one kind:
     * "event_chunks", "in_app_messages", "markup", "forwarder", "newsfeeds", "newsfeed_update", "image", "recommend".
     */
    public List<Map<String, String>> getRequests(String kind) {
        return state.requests(kind);
    }

    /** Everything received, as served by GET /received. */
    public JSONObject getReceived() {
        return state.toJson();
    }

    public boolean awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        return state.awaitEvent(name, timeoutMillis);
    }

    public boolean awaitConfigurations(int count, long timeoutMillis) throws InterruptedException {
        return state.awaitConfigurations(count, timeoutMillis);
    }

    // HTTP plumbing

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            return json(status, obj("error", message));
        }
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        serve(ex, false);
    }

    private void handleHttps(HttpExchange ex) throws IOException {
        serve(ex, true);
    }

    private void serve(HttpExchange ex, boolean secure) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            reply = secure ? routeHttps(ex, path) : route(ex, path);
        } catch (Exception e) {
            // org.json's JSONException is unchecked, Android's is checked: catch both forms here.
            reply = Reply.error(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                ex.getResponseBody().write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/v1/insights/config":
                return method.equals("POST") ? configuration(ex) : notAllowed();
            case "/v2/internal/event-chunks":
                return recorded("event_chunks", q, method.equals("POST") ? eventChunk(ex, q) : notAllowed());
            case "/v2/internal/sdk/logs":
                return method.equals("POST") ? logUpload(ex, q, false) : notAllowed();
            case "/v2/internal/sdk/crash-logs":
                return method.equals("POST") ? logUpload(ex, q, true) : notAllowed();
            case "/v3/internal/in_app_messages":
                return recorded("in_app_messages", q, method.equals("GET") ? inAppMessages(q) : notAllowed());
            case "/v1/internal/native/message":
                return recorded("markup", q, method.equals("GET") ? markup(q) : notAllowed());
            case "/v1/internal/native/forwarder":
                return recorded("forwarder", q, method.equals("PUT") ? forwarder(q) : notAllowed());
            case "/v1/newsfeeds":
                return recorded("newsfeeds", q, method.equals("GET") ? newsfeeds(ex, q) : notAllowed());
            case "/received":
                return method.equals("GET") ? Reply.json(200, state.toJson().toString(2)) : notAllowed();
            default:
                break;
        }
        if (path.startsWith("/v1/newsfeeds/")) {
            Map<String, String> p = new LinkedHashMap<>(q);
            p.put("newsfeed_id", path.substring("/v1/newsfeeds/".length()));
            return recorded("newsfeed_update", p, method.equals("PATCH") ? newsfeedUpdate(ex, p) : notAllowed());
        }
        if (path.startsWith("/images/")) {
            Map<String, String> p = Map.of("name", path.substring("/images/".length()));
            return recorded("image", p, method.equals("GET") ? image(p.get("name")) : notAllowed());
        }
        return Reply.error(404, "No route for " + method + " " + path);
    }

    private Reply routeHttps(HttpExchange ex, String path) throws JSONException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/pycre5/json/recommend")) {
            return recorded("recommend", q, ex.getRequestMethod().equals("GET") ? recommend(q) : notAllowed());
        }
        return Reply.error(404, "No route for " + ex.getRequestMethod() + " " + path);
    }

    private Reply recorded(String kind, Map<String, String> params, Reply reply) {
        Map<String, String> r = new LinkedHashMap<>(params);
        r.put("status", String.valueOf(reply.status));
        state.recordRequest(kind, r);
        return reply;
    }

    private static Reply notAllowed() {
        return Reply.error(405, "Method not allowed");
    }

    // E1 configuration

    private Reply configuration(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = parseObject(ex.getRequestBody().readAllBytes());
        if (body == null) {
            return Reply.error(400, "The body is not a JSON object");
        }
        state.recordConfiguration(body);
        JSONObject app = data.appByToken(body.optString("token", ""));
        if (app == null) {
            // The SDK stops (no retry) on a 2xx answer carrying "error".
            return Reply.json(200, obj("error", "Invalid API token"));
        }
        long appId = app.getLong("app_id");
        JSONObject insight = app.optJSONObject("insight") != null
                ? StandInState.copy(app.optJSONObject("insight")) : new JSONObject();
        if (!insight.has("id")) {
            insight.put("id", appId);
        }
        insight.put("app_id", appId);
        if (!insight.has("trackable")) {
            insight.put("trackable", true);
        }
        if (!insight.has("in_app_message_refetchable")) {
            insight.put("in_app_message_refetchable", false);
        }
        JSONObject res = new JSONObject();
        res.put("responded_at", System.currentTimeMillis() / 1000L);
        res.put("insight", insight);
        if (app.optJSONObject("remote_config") != null) {
            res.put("remote_config", app.getJSONObject("remote_config"));
        }
        if (app.optJSONObject("silver_egg") != null) {
            JSONObject se = StandInState.copy(app.getJSONObject("silver_egg"));
            if (se.optString("domain", "").isEmpty()) {
                se.put("domain", getSilverEggDomain());
            }
            res.put("silver_egg", se);
        }
        return Reply.json(200, res);
    }

    // E2, E8 uploads

    private Reply eventChunk(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONObject app = data.appByToken(ex.getRequestHeaders().getFirst("X-Repro-SDK-Token"));
        if (app == null) {
            return Reply.error(401, "Invalid X-Repro-SDK-Token");
        }
        byte[] body = uploadedBody(ex, q);
        JSONObject chunk = body == null ? null : parseObject(body);
        if (chunk == null) {
            return Reply.error(400, "The body is not a (deflated) JSON object");
        }
        if (chunk.optJSONArray("events") == null || chunk.optJSONObject("context") == null) {
            return Reply.error(400, "A chunk needs context and events");
        }
        int n = state.recordChunk(app.getLong("app_id"), chunk);
        return Reply.json(200, obj("received_events", n));
    }

    private Reply logUpload(HttpExchange ex, Map<String, String> q, boolean crash) throws IOException, JSONException {
        JSONObject app = data.appByToken(ex.getRequestHeaders().getFirst("X-Repro-SDK-Token"));
        if (app == null) {
            return Reply.error(401, "Invalid X-Repro-SDK-Token");
        }
        byte[] body = uploadedBody(ex, q);
        if (body == null) {
            return Reply.error(400, "The body could not be inflated");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (crash) {
            state.recordCrashLog(text);
        } else {
            state.recordLog(text);
        }
        return Reply.json(200, obj("received_bytes", body.length));
    }

    /** The body, inflated (zlib) when the query or Content-Encoding says deflate; null if that fails. */
    private static byte[] uploadedBody(HttpExchange ex, Map<String, String> q) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        boolean deflated = "deflate".equals(q.get("compression-method"))
                || "deflate".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        return deflated ? inflate(raw) : raw;
    }

    private static byte[] inflate(byte[] raw) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4 + 64);
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    // E3 in-app message list

    private Reply inAppMessages(Map<String, String> q) throws JSONException {
        JSONObject app = data.appByToken(q.get("token"));
        if (app == null) {
            return Reply.error(401, "Invalid token");
        }
        String user = q.getOrDefault("user_annotation", "");
        String device = q.getOrDefault("idfv", "");
        boolean firstLaunch = "true".equals(q.get("is_first_launch"));
        JSONArray all = data.campaigns(app.getLong("app_id"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            if (c != null && inAudience(c.optJSONObject("audience"), user, device, firstLaunch)) {
                JSONObject served = StandInState.copy(c);
                served.remove("audience");
                out.put(served);
            }
        }
        return Reply.json(200, obj("in_app_messages", out));
    }

    /**
     * audience (absent: everyone): user_ids [..], device_ids [..], first_launch_only true,
     * user_profile {key: value} matched against the profile the device last uploaded.
     */
    private boolean inAudience(JSONObject audience, String user, String device, boolean firstLaunch) {
        if (audience == null) {
            return true;
        }
        if (audience.optJSONArray("user_ids") != null && !contains(audience.optJSONArray("user_ids"), user)) {
            return false;
        }
        if (audience.optJSONArray("device_ids") != null && !contains(audience.optJSONArray("device_ids"), device)) {
            return false;
        }
        if (audience.optBoolean("first_launch_only", false) && !firstLaunch) {
            return false;
        }
        JSONObject wanted = audience.optJSONObject("user_profile");
        if (wanted != null) {
            JSONObject profile = state.userProfiles().get(StandInState.userKey(user, device));
            java.util.Iterator<String> keys = wanted.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = profile == null ? null : profile.optJSONObject(key);
                if (entry == null || !String.valueOf(entry.opt("value")).equals(String.valueOf(wanted.opt(key)))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    // E4 HTML markup

    private Reply markup(Map<String, String> q) throws JSONException {
        JSONObject app = data.appByToken(q.get("token"));
        if (app == null) {
            return Reply.json(401, obj("success", false));
        }
        String id = q.get("encoded_id");
        JSONObject campaign = data.campaign(app.getLong("app_id"), id);
        String html = campaign == null ? null : data.html(id);
        if (html == null) {
            return Reply.json(404, obj("success", false));
        }
        JSONArray panels = campaign.optJSONArray("panels");
        JSONObject panel = panels != null && panels.optJSONObject(0) != null ? panels.optJSONObject(0) : new JSONObject();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = TEMPLATE_FIELD.matcher(html);
        StringBuilder rendered = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String value;
            if (key.equals("device_id")) {
                value = q.getOrDefault("idfv", "");
            } else if (key.equals("id")) {
                value = id;
            } else if (panel.has(key)) {
                value = panel.optString(key);
            } else {
                value = m.group();
            }
            fields.put(key, value);
            m.appendReplacement(rendered, Matcher.quoteReplacement(value));
        }
        m.appendTail(rendered);
        JSONObject metadata = campaign.optJSONObject("metadata");
        JSONObject message = new JSONObject();
        message.put("rendered_html", rendered.toString());
        message.put("metadata", metadata != null ? metadata.toString() : "{}");
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("results", obj("message", message));
        return Reply.json(200, res);
    }

    // E6 forwarder

    private Reply forwarder(Map<String, String> q) throws JSONException {
        JSONObject app = data.appByToken(q.get("token"));
        if (app == null) {
            return Reply.json(401, obj("status", "INVALID_TOKEN"));
        }
        if (data.campaign(app.getLong("app_id"), q.get("encoded_id")) == null) {
            return Reply.json(404, obj("status", "UNKNOWN_MESSAGE"));
        }
        if (q.getOrDefault("service_name", "").isEmpty()) {
            return Reply.json(400, obj("status", "NO_SERVICE_NAME"));
        }
        return Reply.json(200, obj("status", "OK"));
    }

    // E9, E10 news feeds

    private Reply newsfeeds(HttpExchange ex, Map<String, String> q) throws JSONException {
        JSONObject app = data.appByToken(ex.getRequestHeaders().getFirst("X-Repro-Token"));
        if (app == null) {
            return Reply.error(401, "Invalid X-Repro-Token");
        }
        String device = q.getOrDefault("device_id", "");
        if (device.isEmpty()) {
            return Reply.error(400, "device_id is required");
        }
        int limit;
        Long offset = null;
        try {
            limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            if (q.containsKey("offset_newsfeed_id")) {
                offset = Long.parseLong(q.get("offset_newsfeed_id"));
            }
        } catch (NumberFormatException e) {
            return Reply.error(400, "limit and offset_newsfeed_id are numbers");
        }
        String type = q.getOrDefault("campaign_type", "all");
        if (limit < 1 || limit > 200 || (offset != null && offset <= 0) || !CAMPAIGN_TYPES.contains(type)) {
            return Reply.error(400, "Bad limit, offset_newsfeed_id or campaign_type");
        }
        JSONArray out = new JSONArray();
        synchronized (state) {
            Map<Long, JSONObject> mine = deliverNewsfeeds(app.getLong("app_id"), device);
            if (mine.isEmpty()) {
                return Reply.error(404, "No news feeds for this device");
            }
            List<Long> ids = new ArrayList<>(mine.keySet());
            ids.sort((a, b) -> Long.compare(b, a)); // newest first
            for (Long id : ids) {
                JSONObject e = mine.get(id);
                if (out.length() >= limit) {
                    break;
                }
                if ((offset == null || id < offset)
                        && (type.equals("all") || type.equals(e.optString("campaign_type")))) {
                    out.put(StandInState.copy(e));
                }
            }
        }
        return Reply.json(200, out);
    }

    private Reply newsfeedUpdate(HttpExchange ex, Map<String, String> q) throws JSONException {
        JSONObject app = data.appByToken(ex.getRequestHeaders().getFirst("X-Repro-Token"));
        if (app == null) {
            return Reply.error(401, "Invalid X-Repro-Token");
        }
        String device = q.getOrDefault("device_id", "");
        if (device.isEmpty()) {
            return Reply.error(400, "device_id is required");
        }
        if (!q.containsKey("shown") && !q.containsKey("read")) {
            return Reply.error(400, "shown or read is required");
        }
        long id;
        try {
            id = Long.parseLong(q.get("newsfeed_id"));
        } catch (NumberFormatException e) {
            return Reply.json(404, obj("updated", false));
        }
        synchronized (state) {
            JSONObject entry = deliverNewsfeeds(app.getLong("app_id"), device).get(id);
            if (entry == null) {
                return Reply.json(404, obj("updated", false));
            }
            if (q.containsKey("shown")) {
                entry.put("shown", Boolean.parseBoolean(q.get("shown")));
            }
            if (q.containsKey("read")) {
                entry.put("read", Boolean.parseBoolean(q.get("read")));
            }
        }
        return Reply.json(200, obj("updated", true));
    }

    /**
     * The device's own copies of the app's entries: entries of the data files whose audience
     * takes this device are copied in on first sight (shown/read false unless the data says,
     * delivered_at now unless the data says). Call with the state's lock held.
     */
    private Map<Long, JSONObject> deliverNewsfeeds(long appId, String device) throws JSONException {
        Map<Long, JSONObject> mine = state.newsfeedsOf(appId, device);
        JSONArray all = data.newsfeeds(appId);
        String user = state.userOfDevice(device);
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e == null || !e.has("newsfeed_id") || mine.containsKey(e.getLong("newsfeed_id"))) {
                continue;
            }
            if (!inAudience(e.optJSONObject("audience"), user == null ? "" : user, device, false)) {
                continue;
            }
            JSONObject copy = StandInState.copy(e);
            copy.remove("audience");
            copy.put("device_id", device);
            copy.put("shown", e.optBoolean("shown", false));
            copy.put("read", e.optBoolean("read", false));
            if (copy.optString("delivered_at", "").isEmpty()) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                copy.put("delivered_at", f.format(new Date()));
            }
            mine.put(e.getLong("newsfeed_id"), copy);
        }
        return mine;
    }

    // E5 images

    private Reply image(String name) {
        byte[] b = data.bytes("images/" + name);
        if (b == null) {
            return Reply.error(404, "No image " + name);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        return new Reply(200, type, b);
    }

    // E7 SilverEgg recommend (https)

    private Reply recommend(Map<String, String> q) throws JSONException {
        JSONArray items = data.recommendItems(q.get("merch"));
        if (items == null) {
            return Reply.error(404, "Unknown merchant");
        }
        if (q.getOrDefault("cookie", "").isEmpty() || q.getOrDefault("spec", "").isEmpty()) {
            return Reply.error(400, "cookie and spec are required");
        }
        int num;
        try {
            num = Integer.parseInt(q.getOrDefault("num", ""));
        } catch (NumberFormatException e) {
            return Reply.error(400, "num is a number");
        }
        if (num <= 0) {
            return Reply.error(400, "num must be positive");
        }
        String prod = q.get("prod");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length() && out.length() < num; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && (prod == null || !prod.equals(item.optString("id")))) {
                out.put(item);
            }
        }
        JSONObject res = new JSONObject();
        res.put("merch", q.get("merch"));
        res.put("spec", q.get("spec"));
        res.put("cref", UUID.randomUUID().toString());
        res.put("items", out);
        return Reply.json(200, res);
    }

    // Helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JSONObject parseObject(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Command line

    public static void main(String[] args) throws Exception {
        int port = 0;
        int tlsPort = 0;
        Path dataDir = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[++i]);
                    break;
                case "--tls-port":
                    tlsPort = Integer.parseInt(args[++i]);
                    break;
                case "--data":
                    dataDir = Paths.get(args[++i]);
                    break;
                case "-h":
                case "--help":
                    System.out.println("BackendStandIn [--port N] [--tls-port N] [--data DIR | DIR]");
                    return;
                default:
                    dataDir = Paths.get(args[i]);
            }
        }
        BackendStandIn server = new BackendStandIn(dataDir, port, tlsPort);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        System.out.println("Backend stand-in on " + server.getBaseUrl() + " (data: " + server.data.describe() + ")");
        System.out.println("SilverEgg recommend API on https://" + server.getSilverEggDomain()
                + " (certificate: " + server.getTls().getCertificatePemFile() + ")");
        System.out.println("GET " + server.getBaseUrl() + "/received lists what it received. Ctrl-C stops it.");
        stopped.await();
    }
}
