/*
 * Fetches and updates news-feed entries over HTTP. getNewsFeeds checks its arguments and builds a
 * GET URL with buildGetUrl. It leaves connection setup and the send to the
 * NewsFeedAPIRequestListener given at construction, then parses the body as a JSON array of
 * NewsFeedEntry objects. updateNewsFeeds sends one PATCH per entry through the same listener;
 * buildPatchUrl builds each URL from the entry's id and its shown and read flags. Both methods
 * turn JSON and main-thread network errors into RuntimeException and rethrow I/O errors, except
 * that a 404 on fetch gives an empty list.
 */
package io.repro.android.newsfeed;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import io.repro.android.Log;
import io.repro.android.Repro;
import io.repro.android.Static;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedAPIRequest {

    /**
     * Both bounds are inclusive: a limit of 1 or 200 is accepted, while 0 or 201 throws.
     */
    private static final int REQUEST_LIMIT_MIN = 1;
    private static final int REQUEST_LIMIT_MAX = 200;
    private NewsFeedAPIRequestListener listener;

    public NewsFeedAPIRequest(NewsFeedAPIRequestListener listener) {
        this.listener = listener;
    }

    public List<NewsFeedEntry> getNewsFeeds(int limit, Long offsetID, NewsFeedCampaignType campaignType)
            throws IOException, RuntimeException {

        // limit number check
        if (limit < REQUEST_LIMIT_MIN || limit > REQUEST_LIMIT_MAX) {
            Log.d("Bad limit number: " + limit);
            throw new IllegalArgumentException(
                    String.format(Locale.US, "Invalid argument: limit is out of range. It should be %d <= limit <= %d.",
                            REQUEST_LIMIT_MIN, REQUEST_LIMIT_MAX));
        }

        // offsetID check
        if (offsetID != null && offsetID <= 0) {
            Log.d("Bad offsetID: "+ offsetID);
            throw new IllegalArgumentException("Invalid argument: offsetID");
        }

        // campaign types check
        if (campaignType == null || campaignType == NewsFeedCampaignType.Unknown) {
            throw new IllegalArgumentException("Invalid argument: campaignTypes");
        }

        // Declared outside the try so the IOException handler can ask it for the response code.
        HttpURLConnection connection = null;
        try {
            URL url = buildGetUrl(limit, offsetID, campaignType);
            connection = listener.buildConnection(url, "GET");
            String responseBody = listener.sendRequest(connection);
            // A body that is not a JSON array throws JSONException, which surfaces as "Response
            // JSON error".
            JSONArray json = new JSONArray(responseBody);

            List<NewsFeedEntry> newsFeeds = new ArrayList<>();

            for (int i = 0; i < json.length(); i++) {
                NewsFeedEntry feed = new NewsFeedEntry(json.getJSONObject(i));
                newsFeeds.add(feed);
            }
            return newsFeeds;

        } catch (IOException e) {
            try {
                // a 404 response yields an empty list
                if (connection != null && connection.getResponseCode() == 404) {
                    return new ArrayList<>();
                }
            } catch (IOException exc) {
                Log.d("error in getNewsFeeds(): " + exc.getMessage());
                throw e;
            }
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw e;

        } catch (JSONException e) {
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");

        } catch (NullPointerException e) {
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");

        } catch (NetworkOnMainThreadException e) {
            // Android raises this for network calls made on the main thread; it is rethrown as a
            // RuntimeException telling callers to move off that thread.
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("This API should not be called on main thread.");
        }
    }

    public void updateNewsFeeds(List<NewsFeedEntry> newsFeeds) throws IOException, RuntimeException {
        try {
            // Entries are sent one at a time, and the loop stops at the first failure, so the
            // entries before it have already been sent when the exception escapes.
            for (NewsFeedEntry newsFeed : newsFeeds) {

                URL url = buildPatchUrl(newsFeed);
                HttpURLConnection connection = listener.buildConnection(url, "PATCH");
                String responseBody = listener.sendRequest(connection);
                JSONObject json = new JSONObject(responseBody);

                // getBoolean throws JSONException when "updated" is missing or not a boolean,
                // which surfaces as "Response JSON error"; an explicit false raises its own
                // RuntimeException, which none of the catches intercept.
                boolean updated = json.getBoolean("updated");
                if (!updated) {
                    throw new RuntimeException("Update error: The NewsFeeds might not registered on the server.");
                }
            }

        } catch (IOException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw e;

        } catch (JSONException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");

        } catch (NullPointerException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");

        } catch (NetworkOnMainThreadException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("This API should not be called on main thread.");
        }

    }

    /**
     * limit is boxed so it can be skipped when null, though getNewsFeeds always passes a value;
     * Uri.Builder encodes each parameter in the order device_id, limit, offset_newsfeed_id,
     * campaign_type.
     */
    private URL buildGetUrl(Integer limit, Long offsetID, NewsFeedCampaignType campaignType)
            throws IOException {

        Uri.Builder builder = Static.endpoint_newsfeeds().buildUpon()
                .appendQueryParameter("device_id", Repro.getDeviceID());

        if (limit != null) {
            builder.appendQueryParameter("limit", limit.toString());
        }
        if (offsetID != null) {
            builder.appendQueryParameter("offset_newsfeed_id", offsetID.toString());
        }
        builder.appendQueryParameter("campaign_type", campaignType.getValue());

        return new URL(builder.build().toString());
    }

    private URL buildPatchUrl(NewsFeedEntry newsFeed)
            throws IOException {

        // The entry id becomes a path segment, and shown and read are sent as "true" or "false",
        // so the server receives the entry's current flags.
        Uri.Builder builder = Static.endpoint_newsfeeds().buildUpon()
                .appendPath(String.valueOf(newsFeed.id))
                .appendQueryParameter("device_id", Repro.getDeviceID())
                .appendQueryParameter("shown", String.valueOf(newsFeed.shown))
                .appendQueryParameter("read", String.valueOf(newsFeed.read));

        return new URL(builder.build().toString());
    }

}
