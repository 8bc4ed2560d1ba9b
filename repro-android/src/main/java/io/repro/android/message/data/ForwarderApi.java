/*
 * Reports an in-app message to a forwarder endpoint through an HTTP PUT whose query carries the
 * message, device and service identifiers. Each report is a task handed to a shared static
 * executor. The task builds the URL once and then calls the endpoint. Server errors (5xx) and I/O
 * failures count as access failures and are retried after waits of 3, 10 and 30 seconds, for at
 * most four attempts. Success or an invalid response ends the task at once.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Repro;
import io.repro.android.Static;
import io.repro.android.Utils;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwarderApi {

    /**
     * Every task created by enqueueForwarderApiTask runs on this one static executor, so the retry
     * sleeps happen there and not on the caller's thread.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.data.ForwarderApi");
    /**
     * The same 1000 ms is passed to performRequestWithTimeout and used as both the connection and
     * read timeout in buildPutRequest.
     */
    private static final int API_REQUEST_TIMEOUT_MILLIS = 1000;

    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Only wraps the arguments in a task; the URL is built later, inside the task, when it runs.
     */
    public static synchronized void enqueueForwarderApiTask(InAppMessage inAppMessage, String silverEggProd, String silverEggCref, String silverEggCookie) {
        Runnable task = createRetriableTask(inAppMessage, silverEggProd, silverEggCref, silverEggCookie);
        sExecutor.execute(task);
    }

    private static Runnable createRetriableTask(final InAppMessage inAppMessage, final String silverEggProd, final String silverEggCref, final String silverEggCookie) {

        return new Runnable() {
            @Override
            public void run() {
                int retryCount = 0;

                ForwarderApiResultStatus result;

                // The URL is built once so every attempt sends the same request; null means the
                // message has no panel, and the task ends without sending anything.
                String httpQueryString = buildHttpQuery(inAppMessage, silverEggProd, silverEggCref, silverEggCookie);
                if (httpQueryString == null) {
                    Log.e("Forwarder API: Frailed to build request URL.");
                    return;
                }

                // Trace for repeated failures: attempt 1 sets retryCount to 1 and waits 3000 ms,
                // attempt 2 waits 10000 ms, attempt 3 waits 30000 ms, and attempt 4 sets
                // retryCount to 4, which exceeds MAX_RETRY_COUNT, so the task stops.
                do {
                    if (retryCount == 0) {
                        Log.i("Forwarder API: Attempt to access Forwarder API.");
                    } else {
                        Log.i("Forwarder API: (Retry) Attempt to access Forwarder API (" + retryCount + ").");
                    }

                    result = callForwarderApi(httpQueryString);

                    retryCount++;
                    // This check comes before the wait, so the final failure is not followed by a
                    // needless sleep.
                    if (retryCount > MAX_RETRY_COUNT && result == ForwarderApiResultStatus.AccessFailure) {
                        Log.w("Forwarder API: Retried " + MAX_RETRY_COUNT + " times but still an error occurring. The request was canceled.");
                        return;
                    }

                    if (result == ForwarderApiResultStatus.AccessFailure) {
                        // The wait length depends on how many attempts have already been made.
                        waitRetryInterval(retryCount);
                    }

                } while (result == ForwarderApiResultStatus.AccessFailure);
            }
        };
    }

    private static ForwarderApiResultStatus callForwarderApi(String httpQueryString) {
        ResponsiveURLRequest httpRequest = new ResponsiveURLRequest();

        Response response = null;
        // the query carries the API token, so only the endpoint is logged
        Log.i("Try to request Forwarder API: " + Uri.parse(httpQueryString).buildUpon().clearQuery().build());
        try {
            // The request is sent with the 1000 ms timeout; a null response is treated as an
            // invalid response and is not retried.
            response = httpRequest.performRequestWithTimeout(buildPutRequest(httpQueryString),
                    (long)API_REQUEST_TIMEOUT_MILLIS,
                    false);

            if (response == null) {
                Log.e("Forwarder API: Received invalid response. ");
                return ForwarderApiResultStatus.InvalidResponse;
            }

            int responseStatus = response.getStatus();
            // Any status other than 200 is sorted into one of two cases: 5xx is retried, for
            // example 503, while everything else, for example 404, is not.
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                if (500 <= responseStatus && responseStatus < 600) {
                    return ForwarderApiResultStatus.AccessFailure;
                } else {
                    return ForwarderApiResultStatus.InvalidResponse;
                }
            }
            byte[] responseAry = response.getResponseBody();
            if (responseAry == null) {
                Log.e("Forwarder API: Received invalid response, get response's byte is zero. ");
                return ForwarderApiResultStatus.InvalidResponse;
            }

            // The body is decoded with the platform default charset.
            String responseStr = new String(responseAry);

            // The body must be a JSON object whose "status" is "OK"; optString gives an empty
            // string when the key is missing, so a missing status counts as invalid.
            JSONObject jsonObj = new JSONObject(responseStr);
            String responseJsonObjectStatus = jsonObj.optString("status");
            if (!"OK".equals(responseJsonObjectStatus)) {
                Log.e("Forwarder API: Received invalid response. " + responseStr);
                return ForwarderApiResultStatus.InvalidResponse;
            }
            Log.i("Forwarder API: Sending API request succeeded.");
            return ForwarderApiResultStatus.Success;

        } catch (JSONException e) {
            Log.e("Forwarder API: Failed to parse the response.", e);
            return ForwarderApiResultStatus.InvalidResponse;

        } catch(IOException e) {
            // Network and I/O errors are treated like server errors and lead to a retry.
            Log.e("Forwarder API: Failed due to IOException.");
            return ForwarderApiResultStatus.AccessFailure;

        } catch(IllegalStateException e) {
            // This case ends the task without a retry.
            Log.w("Forwarder API: Failed to send API request.", e);
            return ForwarderApiResultStatus.InvalidResponse;
        }
    }

    /**
     * Builds the PUT request with the whole payload in the URL query.
     */
    private static Request buildPutRequest(String requestUrl) {
        return new Request.Builder(Request.HttpMethod.PUT, requestUrl)
                .setConnectionTimeout(API_REQUEST_TIMEOUT_MILLIS)
                .setReadTimeout(API_REQUEST_TIMEOUT_MILLIS)
                .build();
    }

    /**
     * Only AccessFailure keeps the retry loop in run() going; the other two values end it.
     */
    public enum ForwarderApiResultStatus {
        Success,
        InvalidResponse,
        AccessFailure,
    }

    /**
     * Returns null when the message has no panel. Uri.Builder encodes each key and value,
     * including the bracketed service_params names.
     */
    private static String buildHttpQuery(InAppMessage inAppMessage, String silverEggProd, String silverEggCref, String silverEggCookie) {
        Panel panel = inAppMessage.getPanel();
        if (panel == null) {
            return null;
        }

        Uri.Builder uriBuilder = Static.endpoint_htmlMessageForwarder().buildUpon()
            .appendQueryParameter("token", VolatileStorage.getReproApiToken())
            .appendQueryParameter("encoded_id", inAppMessage.getId())
            .appendQueryParameter("service_name", panel.getServiceName())
            .appendQueryParameter("service_user_id", silverEggCookie)
            .appendQueryParameter("idfv", Repro.getDeviceID())
            .appendQueryParameter("service_params[product_id]", silverEggProd)
            .appendQueryParameter("service_params[silver_egg_request_id]", silverEggCref);

        return uriBuilder.build().toString();
    }

    private static void waitRetryInterval(int retry) {

        try {
            Thread.sleep(getRetryInterval(retry));
        } catch (InterruptedException e) {
            Assert.assertFailed("Forwarder API: Sleep for retrying interval is interrupted.", e);
        }
    }

    /**
     * Maps an attempt count to a wait in ms: 1 gives 3000, 2 gives 10000, 3 gives 30000, and
     * anything else gives 0. The caller only passes 1 to 3, because it stops before waiting once
     * the count goes past 3.
     */
    private static int getRetryInterval(int retry) {
        switch (retry) {
            case 1:
                return 3000;
            case 2:
                return 10000;
            case 3:
                return 30000;
            default:
                return 0;
        }
    }
}
