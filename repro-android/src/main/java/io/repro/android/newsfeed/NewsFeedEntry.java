/*
 * Holds one news-feed item, built from a JSON object that is either given directly or parsed from
 * a string. Missing fields fall back to org.json's opt defaults: 0, an empty string or false. An
 * unrecognised campaign name becomes Unknown, and an unparseable delivery time becomes null. shown
 * and read are the only mutable fields, and NewsFeedAPIRequest sends their current values in its
 * PATCH.
 */
package io.repro.android.newsfeed;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedEntry {
    public final long id;
    public final String deviceID;
    public final String title, summary, body;
    public boolean shown;
    public boolean read;
    public final Date deliveredAt;
    public final Uri linkUrl;
    public final String linkUrlString;
    public final Uri imageUrl;
    public final String imageUrlString;
    public final NewsFeedCampaignType campaignType;

    public NewsFeedEntry(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    public NewsFeedEntry(JSONObject json) {
        this.id = json.optLong("newsfeed_id");
        this.deviceID = json.optString("device_id");
        this.title = json.optString("title");
        this.summary = json.optString("summary");
        this.body = json.optString("body");
        this.shown = json.optBoolean("shown");
        this.read = json.optBoolean("read");
        // delivered_at must follow the pattern in parseDateString, with a numeric offset such as
        // +0900; otherwise deliveredAt is null.
        this.deliveredAt = parseDateString(json.optString("delivered_at"));
        this.campaignType = NewsFeedCampaignType.getType(json.optString("campaign_type"));
        String urlString = json.optString("link_url");

        // The Uri is parsed from the raw string even when linkUrlString ends up empty.
        this.linkUrl = Uri.parse(urlString);
        // a JSON null or empty value becomes an empty string
        this.linkUrlString = !json.isNull("link_url") && !urlString.isEmpty() ? urlString : "";

        urlString = json.optString("image_url");

        this.imageUrl = Uri.parse(urlString);
        // a JSON null or empty value becomes an empty string
        this.imageUrlString = !json.isNull("image_url") && !urlString.isEmpty() ? urlString : "";
    }

    private Date parseDateString(String str) {
        try {
            // A new formatter is built on each call; an empty or malformed string throws
            // ParseException, which is turned into null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            return sdf.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
