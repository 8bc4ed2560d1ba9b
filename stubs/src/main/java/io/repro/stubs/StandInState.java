/*
 * Stands in for the vendor backend's storage of what devices send: configuration requests, event
 * chunks (and the events, user profiles and push tokens in them), SDK logs, crash reports,
 * forwarder calls, news feed state per device, and a record of every fetch. Thread-safe; every
 * accessor returns a copy.
 */
package io.repro.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInState {

    private final List<JSONObject> configurationRequests = new ArrayList<>();
    private final List<JSONObject> chunks = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, JSONObject> userProfiles = new LinkedHashMap<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    /** device id (idfv) → the user annotation it last reported. */
    private final Map<String, String> userOfDevice = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> crashLogs = new ArrayList<>();
    /** kind ("event_chunks", "in_app_messages", "markup", "forwarder", "newsfeeds", "newsfeed_update", "recommend", "image") → requests. */
    private final Map<String, List<Map<String, String>>> requests = new LinkedHashMap<>();
    /** app id + ":" + device id → newsfeed id → the device's copy of the entry. */
    private final Map<String, Map<Long, JSONObject>> newsfeeds = new LinkedHashMap<>();

    // Recording

    synchronized void recordConfiguration(JSONObject body) {
        configurationRequests.add(copy(body));
        String idfv = body.optString("idfv", "");
        if (!idfv.isEmpty() && body.has("user_annotation")) {
            userOfDevice.put(idfv, body.optString("user_annotation", ""));
        }
        notifyAll();
    }

    /** Keeps the chunk and files its events, user profile and push token. Returns the event count. */
    synchronized int recordChunk(long appId, JSONObject chunk) {
        chunks.add(copy(chunk));
        JSONObject context = chunk.optJSONObject("context");
        if (context == null) {
            context = new JSONObject();
        }
        String idfv = context.optString("idfv", "");
        String user = context.isNull("user_annotation") ? "" : context.optString("user_annotation", "");
        if (!idfv.isEmpty()) {
            userOfDevice.put(idfv, user);
            if (!context.isNull("push_token") && !context.optString("push_token", "").isEmpty()) {
                pushTokens.put(idfv, context.optString("push_token"));
            }
        }
        String userKey = userKey(user, idfv);
        JSONObject profile = chunk.optJSONObject("user");
        if (profile != null) {
            // The SDK sends the whole current profile ({key: {type, value}}), so it replaces.
            userProfiles.put(userKey, copy(profile));
        }
        JSONArray list = chunk.optJSONArray("events");
        int n = 0;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject ev = list.optJSONObject(i);
            if (ev == null) {
                continue;
            }
            JSONObject kept = copy(ev);
            put(kept, "app_id", appId);
            put(kept, "device_id", idfv);
            put(kept, "user_annotation", user);
            put(kept, "session_id", context.optString("session_id", ""));
            events.add(kept);
            n++;
        }
        notifyAll();
        return n;
    }

    synchronized void recordLog(String body) {
        logs.add(body);
        notifyAll();
    }

    synchronized void recordCrashLog(String body) {
        crashLogs.add(body);
        notifyAll();
    }

    synchronized void recordRequest(String kind, Map<String, String> params) {
        requests.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(params));
        String idfv = params.get("idfv");
        if ("in_app_messages".equals(kind) && idfv != null && !idfv.isEmpty() && params.containsKey("user_annotation")) {
            userOfDevice.put(idfv, params.get("user_annotation"));
        }
        notifyAll();
    }

    // News feeds: each device keeps its own copy of every entry delivered to it.

    /** The device's entries by id, created on first use (the caller fills it). */
    synchronized Map<Long, JSONObject> newsfeedsOf(long appId, String deviceId) {
        return newsfeeds.computeIfAbsent(appId + ":" + deviceId, k -> new LinkedHashMap<>());
    }

    // Accessors

    synchronized List<JSONObject> configurationRequests() {
        return copies(configurationRequests);
    }

    synchronized List<JSONObject> chunks() {
        return copies(chunks);
    }

    synchronized List<JSONObject> events() {
        return copies(events);
    }

    synchronized List<JSONObject> eventsNamed(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) {
            if (name.equals(e.optString("name"))) {
                out.add(copy(e));
            }
        }
        return out;
    }

    synchronized List<JSONObject> eventsOfUser(String userKey) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events) {
            if (userKey.equals(userKey(e.optString("user_annotation", ""), e.optString("device_id", "")))) {
                out.add(copy(e));
            }
        }
        return out;
    }

    synchronized Map<String, JSONObject> userProfiles() {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : userProfiles.entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    synchronized String userOfDevice(String deviceId) {
        return userOfDevice.get(deviceId);
    }

    synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    synchronized List<String> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    synchronized List<Map<String, String>> requests(String kind) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : requests.getOrDefault(kind, List.of())) {
            out.add(new LinkedHashMap<>(r));
        }
        return out;
    }

    /** Waits until an event with this name has arrived; false on time-out. */
    synchronized boolean awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (JSONObject e : events) {
                if (name.equals(e.optString("name"))) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    /** Waits until at least count configuration requests have arrived; false on time-out. */
    synchronized boolean awaitConfigurations(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (configurationRequests.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Everything received, as one JSON object (the /received route). */
    synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("configuration_requests", new JSONArray(configurationRequests));
            o.put("event_chunks", new JSONArray(chunks));
            JSONObject byName = new JSONObject();
            for (JSONObject e : events) {
                String name = e.optString("name");
                byName.put(name, byName.optInt(name, 0) + 1);
            }
            o.put("event_counts", byName);
            o.put("events", new JSONArray(events));
            JSONObject users = new JSONObject();
            for (Map.Entry<String, JSONObject> e : userProfiles.entrySet()) {
                users.put(e.getKey(), e.getValue());
            }
            o.put("user_profiles", users);
            JSONObject tokens = new JSONObject();
            for (Map.Entry<String, String> e : pushTokens.entrySet()) {
                tokens.put(e.getKey(), e.getValue());
            }
            o.put("push_tokens", tokens);
            o.put("logs", new JSONArray(logs));
            o.put("crash_logs", new JSONArray(crashLogs));
            JSONObject reqs = new JSONObject();
            for (Map.Entry<String, List<Map<String, String>>> e : requests.entrySet()) {
                JSONArray a = new JSONArray();
                for (Map<String, String> r : e.getValue()) {
                    JSONObject ro = new JSONObject();
                    for (Map.Entry<String, String> p : r.entrySet()) {
                        ro.put(p.getKey(), p.getValue());
                    }
                    a.put(ro);
                }
                reqs.put(e.getKey(), a);
            }
            o.put("requests", reqs);
            JSONObject feeds = new JSONObject();
            for (Map.Entry<String, Map<Long, JSONObject>> e : newsfeeds.entrySet()) {
                feeds.put(e.getKey(), new JSONArray(e.getValue().values()));
            }
            o.put("newsfeeds", feeds);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Events and profiles are filed under the user ID, or under the device ID when none is set. */
    static String userKey(String userAnnotation, String deviceId) {
        return userAnnotation != null && !userAnnotation.isEmpty() ? userAnnotation : "device:" + deviceId;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>(list.size());
        for (JSONObject o : list) {
            out.add(copy(o));
        }
        return out;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
