/*
 * Fetches Silver Egg recommendation JSON for one in-app message with a GET request to a prebuilt
 * URL, run as a task by MarkupStore's executor. execute first checks under mRequestLock whether
 * the request was already cancelled, then performs the call, validates the body as JSON, and wraps
 * it in a SilverEggMessage. Each failure path logs and returns null. cancel takes the same lock
 * and can be called from another thread while the request is in flight, and equals and hashCode
 * let the executor compare tasks.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverEggFetchTask implements TaskExecutor.Task<MarkupStore.SilverEggMessage> {
    /**
     * Used as the connect timeout, the read timeout and the overall request timeout, and by
     * MarkupStore as its wait on this task's future.
     */
    public static final int FETCH_TIMEOUT_MILLIS = 1000;

    private final InAppMessage mInAppMessage;
    private String mUrl;
    /**
     * Guards the replacement of mRequest in execute against a concurrent cancel.
     */
    private final Object mRequestLock = new Object();
    private ResponsiveURLRequest mRequest;

    SilverEggFetchTask(InAppMessage inAppMessage, String url) {
        this.mInAppMessage = inAppMessage;
        this.mUrl = url;
        mRequest = new ResponsiveURLRequest();
    }


    @Override
    public MarkupStore.SilverEggMessage execute() {
        synchronized (mRequestLock) {
            if (mRequest.isCancelled()) {
                Log.v("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. (ID: " + mInAppMessage.getId() + ")");
                // A fresh request replaces the cancelled one, so a later execute of this same task
                // does not see the earlier cancellation.
                mRequest = new ResponsiveURLRequest();
                return null;
            }
        }

        // The call runs outside the lock, so cancel() is not blocked while the request is in
        // flight.
        String silverEggApiResult = callSilverEggApi();
        if (!isValidResponse(silverEggApiResult)) {
            return null;
        }
        return new MarkupStore.SilverEggMessage(silverEggApiResult);
    }

    private String callSilverEggApi() {
        Response response;
        try {
            response = mRequest.performRequestWithTimeout(buildGetRequest(), FETCH_TIMEOUT_MILLIS, false);
            if (response == null) {
                Log.e("SilverEggFetchTask: Received an empty response. (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                Log.e("SilverEggFetchTask: Received a message with an error status (" + response.getStatus() + "). (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            byte[] bytes = response.getResponseBody();
            if (bytes == null) {
                Log.e("SilverEggFetchTask: Response's byte is zero. (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String resultString = new String(bytes);
            if (resultString.isEmpty()) {
                Log.e("SilverEggFetchTask: Received empty response. (ID: " + mInAppMessage.getId() + ")");
                return null;
            }
            return resultString;

        } catch (ResponsiveURLRequest.TimeoutException e) {
            Log.e("SilverEggFetchTask: Timeout expired. The connection has been terminated. (ID: " + mInAppMessage.getId() + ")");
            return null;
        } catch (IOException | IllegalStateException e) {
            Log.e("SilverEggFetchTask: An error occurred while fetching a message. (ID: " + mInAppMessage.getId() + ")", e);
            return null;
        }
    }

    /**
     * Accepts only a JSON object whose "items" is a non-empty array: {"items":[]} is rejected,
     * {"items":[{}]} passes, and a top-level JSON array fails to parse; optJSONArray yields null
     * when "items" is missing or not an array.
     */
    private boolean isValidResponse(String silverEggResponse) {
        if (silverEggResponse == null || silverEggResponse.isEmpty()) {
            return false;
        }

        JSONObject responseJson;
        try {
            responseJson = new JSONObject(silverEggResponse);
        } catch (JSONException e) {
            Log.e("SilverEggFetchTask: Received an invalid JSON string. (ID:" + mInAppMessage.getId() + ")");
            return false;
        }
        JSONArray items = responseJson.optJSONArray("items");
        if (items == null || items.length() == 0) {
            Log.e("SilverEggFetchTask: Received empty recommendation info. (ID:" + mInAppMessage.getId() + ")");
            return false;
        }
        return true;
    }

    private Request buildGetRequest() {
        return new Request.Builder(Request.HttpMethod.GET, mUrl)
                .setConnectionTimeout(FETCH_TIMEOUT_MILLIS)
                .setReadTimeout(FETCH_TIMEOUT_MILLIS)
                .build();
    }


    /**
     * Cancel the HTTP request immediately.
     *
     * A lock is used to separate the cancellation
     * process from the connect-and-read process.
     */
    @Override
    public void cancel() {
        synchronized (mRequestLock) {
            if (mRequest != null) {
                mRequest.cancel();
            }
        }
    }

    @Override
    public boolean equals(TaskExecutor.Task o) {
        if (!(o instanceof SilverEggFetchTask)) {
            return false;
        }
        SilverEggFetchTask another = (SilverEggFetchTask) o;
        if (this.mInAppMessage.getUpdatedAt() == null || another.mInAppMessage.getUpdatedAt() == null) {
            return false;
        }
        return this.mInAppMessage.getId().equals(another.mInAppMessage.getId())
                && this.mInAppMessage.getKind() == another.mInAppMessage.getKind()
                && this.mInAppMessage.getUpdatedAt().equals(another.mInAppMessage.getUpdatedAt());
    }

    @Override
    public int hashCode() {
        // Delegates to the message object's hash; the URL plays no part.
        return mInAppMessage.hashCode();
    }

    @Override
    public String toString() {
        return mInAppMessage.getId();
    }
}
