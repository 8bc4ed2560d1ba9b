/*
 * Stands in for the vendor backend's stores of apps, campaigns, HTML messages, news feeds,
 * recommendation items and images: it reads them from a data folder of plain JSON files (or, when
 * no folder is given, from the defaults shipped in this jar under io/repro/stubs/data/).
 *
 * Files are read on every request, so a test may rewrite them while the server runs. In their
 * text, ${server} becomes the stand-in's http base URL (http://127.0.0.1:PORT), ${tls_server} its
 * https base URL and ${silver_egg_domain} the host:port of its https listener.
 *
 * Layout (all optional except apps.json):
 *   apps.json        {"apps":[{"token", "app_id", "insight"{…}, "remote_config"{…}?, "silver_egg"{…}?}]}
 *   campaigns.json   {"<app_id>":[in-app message, with an optional "audience" the server applies]}
 *   html/<id>.html   markup of the HTML campaign whose id (encoded_id) is <id>
 *   newsfeeds.json   {"<app_id>":[news feed entry, with optional "device_id"/"user_id" targeting]}
 *   recommend.json   {"<merchant_id>":[recommendation item, each with an "id"]}
 *   images/<name>    files served at /images/<name>
 */
package io.repro.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInData {

    private static final String DEFAULTS = "/io/repro/stubs/data/";

    private final Path dir;
    private volatile Map<String, String> placeholders = Map.of();

    /** dir null: the defaults shipped in the jar. */
    StandInData(Path dir) {
        this.dir = dir == null ? null : dir.toAbsolutePath().normalize();
    }

    void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = Map.copyOf(placeholders);
    }

    String describe() {
        return dir != null ? dir.toString() : "classpath:" + DEFAULTS;
    }

    /** The file's bytes, or null when absent or when the name leaves the data folder. */
    byte[] bytes(String relative) {
        if (relative == null || relative.isEmpty() || relative.contains("..") || relative.startsWith("/")
                || relative.contains("\\")) {
            return null;
        }
        try {
            if (dir != null) {
                Path p = dir.resolve(relative).normalize();
                if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
                    return null;
                }
                return Files.readAllBytes(p);
            }
            try (InputStream in = StandInData.class.getResourceAsStream(DEFAULTS + relative)) {
                return in == null ? null : in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's text with the placeholders filled in, or null when absent. */
    String text(String relative) {
        byte[] b = bytes(relative);
        if (b == null) {
            return null;
        }
        String s = new String(b, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        }
        return s;
    }

    /** The file as a JSON object; an absent file is an empty object, a malformed one an error. */
    JSONObject json(String relative) {
        String s = text(relative);
        if (s == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalStateException("Data file " + relative + " in " + describe() + " is not a JSON object", e);
        }
    }

    /** The app whose token is given, or null. */
    JSONObject appByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        JSONArray apps = json("apps.json").optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app != null && token.equals(app.optString("token", null))) {
                return app;
            }
        }
        return null;
    }

    JSONArray campaigns(long appId) {
        return arrayFor("campaigns.json", String.valueOf(appId));
    }

    JSONObject campaign(long appId, String id) {
        JSONArray all = campaigns(appId);
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            if (c != null && id != null && id.equals(c.optString("id", null))) {
                return c;
            }
        }
        return null;
    }

    String html(String encodedId) {
        return text("html/" + encodedId + ".html");
    }

    JSONArray newsfeeds(long appId) {
        return arrayFor("newsfeeds.json", String.valueOf(appId));
    }

    /** The merchant's items, or null when the merchant is unknown. */
    JSONArray recommendItems(String merchantId) {
        JSONObject all = json("recommend.json");
        return merchantId == null ? null : all.optJSONArray(merchantId);
    }

    private JSONArray arrayFor(String file, String key) {
        JSONArray a = json(file).optJSONArray(key);
        return a != null ? a : new JSONArray();
    }
}
