/*
 * Fetches the in-app message list from a list API over HTTP on a background executor. It hands the
 * parsed message array, or null on any failure, to a Callback together with the session token it
 * was given. initialize must supply the URL, token, interval and device ID first. fetchOnce queues
 * a single fetch, while start queues a loop that sleeps the refetch interval before each fetch.
 * The loop stops once the session turns inactive, the user opts out or the executor shuts down,
 * and session state is pushed in through the propagate methods.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFetcher {

    /**
     * Receives null instead of an array when the fetch fails or is skipped. The token is the one
     * passed to fetchOnce or start, not a fresh one.
     */
    public interface Callback {
        void onCompleted(JSONArray messageListJson, SessionToken sessionToken);
    }

    private static final String EXECUTOR_NAME_PREFIX = "io.repro.android.message_list_fetcher";
    /**
     * This timeout exceeds the sum of the 3000 ms connection timeout and the 3000 ms read timeout
     * (6000 ms) by 100 ms.
     */
    private static final int THREAD_TIMEOUT_MS = 6100;
    private static final int CONNECTION_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;
    private static final MessageListFetcher sInstance = new MessageListFetcher();
    private final ResponsiveURLRequest mRequest = new ResponsiveURLRequest();
    /**
     * Volatile because it is written by the session callers and read by the refetch loop on the
     * executor thread.
     */
    private volatile boolean mSessionIsActive;
    private long mRefetchInterval;
    private boolean mIsFirstLaunchWithinInstallDataRange;
    private String mDeviceId;
    private String mListApiUrl;
    private String mApiToken;
    /**
     * Replaced in initialize once it has been shut down. After shutdown(), neither fetchOnce nor
     * start does any work until initialize runs again.
     */
    private ExecutorService mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
    /**
     * Guards start against queuing a second loop. It is set before the task is queued and cleared
     * only when that loop exits.
     */
    private volatile boolean mIsPeriodicalFetcherRunning = false;

    private MessageListFetcher() {}

    public static MessageListFetcher getInstance() {
        return sInstance;
    }

    public void propagateSessionStateActive() {
        mSessionIsActive = true;
    }

    public void propagateSessionStateInactive() {
        mSessionIsActive = false;
    }

    public synchronized void initialize(String listApiUrl, long refetchInterval, String apiToken, String deviceId, boolean isFirstLaunchWithinInstallDataRange) {
        mListApiUrl = listApiUrl;
        mApiToken = apiToken;
        mRefetchInterval = refetchInterval;
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
        }
        mIsFirstLaunchWithinInstallDataRange = isFirstLaunchWithinInstallDataRange;
        mDeviceId = deviceId;
    }

    public synchronized void fetchOnce(final SessionToken startedSessionId, final Callback callback) {
        // On a shut-down executor the callback runs at once on the caller's thread with null.
        // start, by contrast, returns in that case without calling the callback at all.
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            callback.onCompleted(null, startedSessionId);
            Log.d("MessageListFetcher#fetchOnce: The Executor has already been shut down.");
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task, so the user ID is read at the moment the fetch actually
                // runs.
                if (hasNotEnoughProperties()) {
                    Log.d("MessageListFetcher#fetchOnce: The Message List API was not called because the UserAnnotation and IDFV could not be obtained.");
                    callback.onCompleted(null, startedSessionId);
                    return;
                }
                JSONArray resultJson = fetch();
                if (resultJson == null) {
                    Log.d("Failed to fetch a message list.");
                } else {
                    Log.d("Succeeded to fetch a message list.");
                }
                callback.onCompleted(resultJson, startedSessionId);
            }
        });
    }

    public synchronized void start(final SessionToken startedSessionId, final Callback callback) {
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.d("MessageListFetcher#start: The Executor has already been shut down.");
            return;
        }
        if (mIsPeriodicalFetcherRunning) {
            Log.d("MessageListFetcher#start: The refetcher is already running");
            return;
        }
        mIsPeriodicalFetcherRunning = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps first, so the first periodic fetch comes one full interval
                // after start. shutdown() ends the loop either through this check or by
                // interrupting the sleep via shutdownNow.
                while (!(mExecutor.isTerminated() || mExecutor.isShutdown())) {
                    try {
                        waitIntervalAndRunningTasks();
                    } catch (InterruptedException e) {
                        Log.d("MessageListFetcher#start: The sleep process has been interrupted.");
                        break;
                    }
                    // Opting out or an inactive session ends the loop for good. Missing IDs below
                    // only skip one round.
                    if (!isRefetchEnabled()) {
                        break;
                    }
                    if (hasNotEnoughProperties()) {
                        Log.d("MessageListFetcher#start: The refetching task was skipped because the UserAnnotation and IDFV could not be obtained.");
                        continue;
                    }
                    JSONArray resultJson = fetch();
                    if (resultJson == null) {
                        Log.d("Failed to fetch a message list.");
                    } else {
                        Log.d("Succeeded to fetch a message list.");
                    }
                    callback.onCompleted(resultJson, startedSessionId);
                }
                // Cleared here so that a later start can queue a new loop.
                mIsPeriodicalFetcherRunning = false;
                Log.d("MessageListFetcher#start: Periodic refetch was interrupted.");
            }
        });
    }

    public synchronized void shutdown() {
        mExecutor.shutdown();
        try {
            // Waits up to one second for queued tasks. A loop that is still sleeping is then
            // interrupted by shutdownNow, which makes the sleep throw and the loop break.
            if (!mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }
    }

    private void waitIntervalAndRunningTasks() throws InterruptedException {
        Thread.sleep(getSleepTime());
    }

    /**
     * Returns true when a fetch must be skipped. Within the first launch range a device ID is
     * required; otherwise either ID is enough. For example, an empty device ID with user ID "u1"
     * returns false, and the fetch proceeds.
     */
    private boolean hasNotEnoughProperties() {
        String currentUserId = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication());
        if (mIsFirstLaunchWithinInstallDataRange) {
            return mDeviceId == null || mDeviceId.isEmpty();
        } else {
            return (mDeviceId == null || mDeviceId.isEmpty()) && (currentUserId == null || currentUserId.isEmpty());
        }
    }

    private boolean isRefetchEnabled() {
        return OptInStatus.isOptedIn() && mSessionIsActive;
    }

    private JSONArray fetch() {
        // Every failure path below returns null rather than throwing. The callers pass that null
        // on to the callback.
        if (mListApiUrl == null || mListApiUrl.isEmpty()) {
            Assert.assertFailed("Failed to fetch a message list: no dest url");
            return null;
        }
        String url = buildUrl(mListApiUrl);
        Request request = buildGetRequest(CONNECTION_TIMEOUT_MS, READ_TIMEOUT_MS, url);

        Response response;
        try {
            response = mRequest.performRequestWithTimeout(request, THREAD_TIMEOUT_MS, false);
        } catch (ResponsiveURLRequest.TimeoutException e) {
            return null;
        } catch (IOException | IllegalStateException e) {
            return null;
        }

        JSONArray json = checkAndParseResponse(response);
        if (json == null) {
            return null;
        } else {
            Log.d("Received a message list. " + buildLogMessage(json));
            return json;
        }
    }

    private String buildLogMessage(@NonNull JSONArray json) {
        JSONArray outputJsonArray = new JSONArray();
        // Logs only the id and variant_group_id of each message. At the first element lacking
        // either field, the loop stops and the elements gathered so far are logged.
        for (int i = 0; i < json.length(); i++) {
            JSONObject outputJsonObj = new JSONObject();
            try {
                outputJsonObj.put("id", json.getJSONObject(i).getString("id"));
                outputJsonObj.put("variant_group_id", json.getJSONObject(i).getString("variant_group_id"));
            } catch (JSONException e) {
                Log.d("Received an invalid message list.");
                break;
            }
            outputJsonArray.put(outputJsonObj);
        }
        return outputJsonArray.toString();
    }

    private Request buildGetRequest(int connectionTimeout, int readTimeout, String url) {
        return new Request.Builder(Request.HttpMethod.GET, url)
                .setConnectionTimeout(connectionTimeout)
                .setReadTimeout(readTimeout)
                .build();
    }

    /**
     * The idfv parameter is read from DeviceID here, not from mDeviceId. The user annotation is
     * also read again on each call.
     */
    private String buildUrl(String listApiUrl) {
        return Uri.parse(listApiUrl)
                .buildUpon()
                .appendQueryParameter("idfv", DeviceID.get(Utils.getApplication()))
                .appendQueryParameter("os", "android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", "5.22.0")
                .appendQueryParameter("token", mApiToken)
                .appendQueryParameter("user_annotation", UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication()))
                .appendQueryParameter("is_first_launch", String.valueOf(mIsFirstLaunchWithinInstallDataRange))
                .build()
                .toString();
    }

    private JSONArray checkAndParseResponse(Response response) {
        if (response == null) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }
        int status = response.getStatus();
        // Any 2xx status passes this check, so a 204 with no body is rejected only by one of the
        // body checks below.
        if (!(status >= 200 && status < 300)) {
            Log.e("Failed to fetch a message list because it returns error status. (" + status + ")");
            return null;
        }

        byte[] responseBodyBytes = response.getResponseBody();
        if (responseBodyBytes == null) {
            Log.e("Failed to fetch a message list because its response's byte is zero.");
            return null;
        }

        String responseBodyString = new String(responseBodyBytes);
        if (responseBodyString.isEmpty()) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }

        try {
            // The body must be a JSON object holding an in_app_messages array. A bare top-level
            // array, or an object without that key, is treated as invalid.
            JSONArray inAppMessagesJson = new JSONObject(responseBodyString).getJSONArray("in_app_messages");
            return inAppMessagesJson;
        } catch (JSONException e) {
            Log.e("Failed to fetch a message list because the response is invalid JSON string.");
            return null;
        }
    }

    /**
     * Thread.sleep takes this value as milliseconds. A zero interval makes the loop fetch back to
     * back.
     */
    private long getSleepTime() {
        return mRefetchInterval;
    }
}
