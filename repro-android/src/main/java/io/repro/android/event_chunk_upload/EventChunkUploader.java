/*
 * Periodically uploads the stored events of one session on a single background thread. run()
 * starts a loop that sleeps for the upload interval, checks opt-in and session id, refreshes the
 * context, collects the session's event files into an EventChunk, and posts the JSON (deflated
 * when configured). The result from upload() decides in handleResult whether the files are
 * deleted, kept for the next pass, or the loop stops. The loop runs while mIsKeepUploading is
 * true; any exit path sets it false, and other threads can read it or clear it through the
 * synchronized accessors.
 */
package io.repro.android.event_chunk_upload;

import io.repro.android.Compressor;
import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.OptInStatus;
import io.repro.android.Session;
import io.repro.android.SubSDKUtils;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.trigger.EventFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class archives a list of Event file and the
 * Context file. Then, uploads them to the repro server.
 */
public class EventChunkUploader {
    public static final int TIMEOUT_MILLS = 15000;
    /**
     * Compared with <= in handleResult, so a chunk holding a background event gets three retries:
     * counts 0, 1 and 2 pass, and count 3 stops the loop.
     */
    private static final int BACKGROUND_MAX_RETRY_COUNT = 2;
    /**
     * If the event chunk size exceeds the maximum, will ignore uploading the event chunk and all its events.
     *
     * @attention UTF-8 encoding only
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    /**
     * Succeeded and Failed both delete the chunk's files; DoNext keeps them, so the next loop pass
     * reads and sends the same events again.
     */
    enum UploadResult {
        Succeeded,
        Failed,
        DoNext
    }

    /**
     * Written from the upload thread and from callers of setIsKeepUploading, always through the
     * synchronized accessors.
     */
    private boolean mIsKeepUploading = false;
    public int mDataUploadIntervalMills;

    private long mTimeOffsetMills;

    private final ExecutorService mExecutor = Utils.newSingleThreadExecutor(
            "io.repro.android.EventChunkUploader");

    private File mSessionDirectory;

    private String mSessionId;

    /**
     * Counts DoNext results for chunks containing a background event; chunks without one never
     * increment it.
     */
    private int mRetryCount = 0;

    /**
     * Becomes true only after a successful upload whose context carried "extras"; until then every
     * pass tries to add extras again.
     */
    private boolean mIsSentExtras = false;

    /**
     * Initialize an EventChunkUploader instance.
     * @param sessionDirectory Session directory that points the List of Event files and a Context file
     * @param dataUploadIntervalMills Data upload interval
     * @param timeOffsetMills Time offset
     * @param sessionId Session Id
     */
    public EventChunkUploader(File sessionDirectory,
                              int dataUploadIntervalMills,
                              long timeOffsetMills,
                              String sessionId) {
        mSessionDirectory = sessionDirectory;
        mDataUploadIntervalMills = dataUploadIntervalMills;
        mTimeOffsetMills = timeOffsetMills;
        mSessionId = sessionId;
    }

    public synchronized boolean getIsKeepUploading() {
        return mIsKeepUploading;
    }

    public synchronized void setIsKeepUploading(boolean isKeepUploading) {
        mIsKeepUploading = isKeepUploading;
    }

    /**
     * Void run method to execute runnable. Once take off the sleep in runnable,
     * archive a list of Event file and Context file then upload them to the repro server.
     */
    public void run() {
        // The work is queued on a single-thread executor, so if run() is called again the new loop
        // starts only after the current one exits.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setIsKeepUploading(true);

                // if sleep duration is 1 second in loop below, we will upload data every 1 second.
                // if sleep duration is 10 seconds, we will upload data every 10 seconds.
                while (getIsKeepUploading()) {

                    // First sleep mDataUploadIntervalMills milliseconds
                    try {
                        // Sleeping first means the first upload happens one full interval after
                        // run(), e.g. 10000 ms later for a 10000 ms interval.
                        Thread.sleep(mDataUploadIntervalMills);
                    } catch (InterruptedException e) {
                        Log.v("EventChunkUploader: interrupted when waiting for next upload interval", e);
                        setIsKeepUploading(false);
                        return;
                    }

                    // we might get `isOptedIn: false` while we are sleeping
                    if (!OptInStatus.isOptedIn()) {
                        Log.v("EventChunkUploader: user opted out.");
                        setIsKeepUploading(false);
                        return;
                    }

                    // check if current config session is the same as this uploader session
                    if (!mSessionId.equals(Config.getSessionID())) {
                        Log.v("EventChunkUploader: runs on another session. This Uploader Session ID: " + mSessionId + " Config's Session ID: + " + Config.getSessionID());
                        setIsKeepUploading(false);
                        return;
                    }

                    JSONObject contextJSON = Session.buildContext(mSessionId);

                    // Extras go into the same object used both for the context file and for the
                    // chunk, so both carry them on this pass.
                    if (!mIsSentExtras && contextJSON != null) {
                        putExtras(contextJSON);
                    }

                    if (contextJSON == null) {
                        Log.v("EventChunkUploader: context json object was null.");
                        setIsKeepUploading(false);
                        return;
                    }

                    // Persists the refreshed context before the upload; the file is rewritten only
                    // if it already exists.
                    updateContextFile(contextJSON);

                    File[] eventFiles = EventFileUtil.getEventFiles(mSessionDirectory);

                    // The loop stops once the directory has no event files left; a later run() is
                    // needed to upload newer events.
                    if (eventFiles == null || eventFiles.length == 0) {
                        Log.v("EventChunkUploader: there are no event files, stop uploading.");
                        setIsKeepUploading(false);
                        return;
                    }

                    EventChunk eventChunk = new EventChunk(eventFiles, contextJSON, mTimeOffsetMills);
                    JSONObject eventChunkJSON = eventChunk.getEventChunkJSON();

                    UploadResult result;

                    // With no usable events (the constructor may have deleted them all) or no
                    // JSON, Failed sends the chunk to handleResult's deletion path.
                    if (!eventChunk.hasEvents() || eventChunkJSON == null) {
                        result = UploadResult.Failed;
                    } else {
                        String json = eventChunkJSON.toString();

                        // The limit is measured in UTF-8 bytes: a 1,048,577-byte payload is over
                        // 1024 * 1024 and is treated as Failed, so its events are deleted unsent.
                        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_FILE_SIZE) {
                            Log.v("EventChunkUploader: Event chunk size exceeds 1 MB.");
                            result = UploadResult.Failed;
                        } else {
                            result = upload(json);
                        }
                    }

                    handleResult(result,
                            eventChunk.hasBackgroundEvent,
                            eventChunkJSON,
                            eventFiles);
                }

                Log.v("EventChunkUploader: finished all uploads");
            }
        });
    }

    /**
     * Overwrites context.json only when it is already present, retrying the write once if the
     * first IOException occurs; a second failure is logged and ignored.
     */
    private void updateContextFile(JSONObject json) {
        File contextFile = new File(mSessionDirectory, "context.json");

        if (!contextFile.exists()) {
            Log.v("EventChunkUploader: context json doesn't exist");
            return;
        }

        try {
            Utils.saveJsonToFile(json, contextFile, false);
        } catch (IOException e) {
            Log.v("EventChunkUploader: failed write context information to file for the first time.", e);

            try {
                Utils.saveJsonToFile(json, contextFile, false);
            } catch (IOException e2) {
                Log.v("EventChunkUploader: failed write context information to file for the second time.", e2);
            }
        }
    }

    /**
     * Applies the upload result to the files on disk, to the extras flag and to the retry counter.
     */
    private void handleResult(UploadResult uploadResult,
                              boolean hasBackgroundEvent,
                              JSONObject eventChunkJSON,
                              File[] eventFiles) {
        switch (uploadResult) {
            case Succeeded:
                JSONObject contextJSON = eventChunkJSON.optJSONObject("context");
                if (contextJSON != null && contextJSON.has("extras")) {
                    mIsSentExtras = true;
                }

                // falls through: uploaded files are deleted as well
            case Failed:
                // When the chunk holds a background event, the loop stops and the entire session
                // directory is deleted, not just the listed files.
                if (hasBackgroundEvent) {
                    setIsKeepUploading(false);

                    Utils.deleteFile(mSessionDirectory);
                    return;
                }

                // Otherwise only the files that went into this chunk are deleted; files written
                // after the listing stay for the next pass.
                for (File file : eventFiles) {
                    Utils.deleteFile(file);
                }
                break;

            // Without a background event DoNext changes nothing, so the loop retries the same
            // files indefinitely until another result or a stop condition occurs.
            case DoNext:

                // retry only uploaded includes background event, but continue uploading foreground events

                if (hasBackgroundEvent) {
                    Log.v("EventChunkUploader: retry count " + mRetryCount);

                    // Example trace: mRetryCount 0 becomes 1, then 2, then 3; the fourth DoNext
                    // sees 3 > 2 and stops the loop, leaving the files on disk.
                    if (mRetryCount <= BACKGROUND_MAX_RETRY_COUNT) {
                        Log.v("EventChunkUploader: will retry");
                        mRetryCount++;
                    } else {
                        Log.v("EventChunkUploader: reached max retry count.");
                        setIsKeepUploading(false);
                        break;
                    }
                }

        }
    }

    /**
     * Maps the HTTP outcome to an UploadResult; transport errors and a null response are DoNext so
     * the files stay for the next pass.
     */
    private UploadResult upload(String eventChunkJSONString) {
        Log.v("EventChunkUploader: start uploading.");

        Response response;

        try {
            ResponsiveURLRequest urlRequest = new ResponsiveURLRequest();

            // When compression is allowed but deflate fails, the plain request is sent instead;
            // the final argument to performRequestWithTimeout is true only for the compressed
            // request.
            if (Config.isAllowDataCompression()) {
                Request request = buildPostRequestForBinary(eventChunkJSONString);

                if (request == null) {
                    // error occurred
                    request = buildPostRequest(eventChunkJSONString);
                    response = urlRequest.performRequestWithTimeout(request, TIMEOUT_MILLS, false);
                } else {
                    response = urlRequest.performRequestWithTimeout(request, TIMEOUT_MILLS, true);
                }

            } else {
                Request request = buildPostRequest(eventChunkJSONString);
                response = urlRequest.performRequestWithTimeout(request, TIMEOUT_MILLS, false);
            }

        } catch (IOException | IllegalStateException e) {
            Log.v("EventChunkUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.DoNext;
        }

        if (response == null) {
            Log.v("EventChunkUploader: response is null");
            return UploadResult.DoNext;
        }

        int statusCode = response.getStatus();

        // Checked first so that 429, which is also a 4xx, is retried instead of falling into the
        // Failed branch.
        if (needRetry(statusCode)) {
            Log.v("EventChunkUploader: failed to upload. will retry. status code: " + statusCode);
            return UploadResult.DoNext;
        } else if (200 <= statusCode && statusCode < 300) {
            Log.v("EventChunkUploader: succeeded to upload");
            return UploadResult.Succeeded;
        } else if (400  <= statusCode && statusCode < 500) {
            Log.v("EventChunkUploader: failed to upload. status code: " + statusCode);
            return UploadResult.Failed;
        }

        // Any other status, e.g. 302 or 100, is treated as retryable and keeps the files.
        Log.v("returned invalid status: " + statusCode);
        return UploadResult.DoNext;
    }

    /**
     * True for 429 and for 500 through 599, e.g. 503; 600 is outside the range.
     */
    private boolean needRetry(int status) {
        return status == 429 || (500 <= status && status < 600);
    }

    private Map<String, String> buildRequestHeader() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", Config.getToken());
        }};
    }

    /**
     * Same token header as the plain request, plus a Content-Encoding header that marks the body
     * as deflated.
     */
    private Map<String, String> buildRequestHeaderForBinary() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", Config.getToken());
            put("Content-Encoding", "deflate");
        }};
    }

    private Map<String, String> buildRequestProperty() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json");
        }};
    }

    private Request buildPostRequest(final String postData) {
        return new Request.Builder(Request.HttpMethod.POST, Config.env.getEventChunkUrl())
                .setHeaders(buildRequestHeader())
                .setRequestProperties(buildRequestProperty())
                .setRequestBody(postData)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();
    }

    /**
     * Builds a request with deflate-compressed data.
     * Returns null if compression fails, so that the caller can fall back to plain text.
     *
     * @param postData the data which will be send to server
     * @return Request object for deflate(Compressed) data.
     */
    private Request buildPostRequestForBinary(final String postData) {

        // A null result from Compressor.deflate makes this method return null, which upload()
        // treats as the signal to send plain JSON.
        byte[] compressedData = Compressor.deflate(postData);
        if (compressedData == null) {
            Log.v("Failed to compress the data. Will upload in plain text.");
            return null;
        }

        String urlQuery = "?compression-method=deflate";

        return new Request.Builder(Request.HttpMethod.POST, Config.env.getEventChunkUrl() + urlQuery)
                .setHeaders(buildRequestHeaderForBinary())
                .setRequestProperties(buildRequestProperty())
                .setBinaryRequestBody(compressedData)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();
    }

    /**
     * put extras info into context.
     * @param contextJSON context json object.
     */
    private void putExtras(final JSONObject contextJSON) {
        // Adds only the sub-SDK values that are non-null; if all four are null, nothing is added
        // and mIsSentExtras can never become true.
        try {
            final JSONObject extras = new JSONObject();

            final String platformName = SubSDKUtils.getPlatform();
            if (platformName != null) {
                extras.put(SubSDKUtils.SUB_SDK_PLATFORM_NAME_KEY, platformName);
            }

            final String platformVersion = SubSDKUtils.getPlatformVersion();
            if (platformVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_PLATFORM_VERSION_KEY, platformVersion);
            }

            final String bridgeVersion = SubSDKUtils.getBridgeVersion();
            if (bridgeVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_BRIDGE_VERSION_KEY, bridgeVersion);
            }

            final String runtimeVersion = SubSDKUtils.getRuntimeVersion();
            if (runtimeVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_RUNTIME_VERSION_KEY, runtimeVersion);
            }

            if (extras.length() == 0) { return; }

            contextJSON.put("extras", extras);

        } catch (JSONException e) {
            Log.e("EventChunkUploader#putExtras: Failed to put extras into the context. " + e.getMessage());
        }
    }
}
