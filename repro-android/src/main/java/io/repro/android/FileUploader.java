/*
 * Drains the pending upload directory one file at a time on a single background thread. Each file
 * is posted to a URL picked from its name prefix and deleted once its outcome is final. run()
 * starts the loop unless the shared running flag is already set. Each pass picks the newest
 * non-writable file, uploads it synchronously and hands the UploadResult to handleResult, which
 * either deletes the file or sleeps before another pass. The loop ends when no file is left, the
 * user has opted out, retries run out or the wait is interrupted, and each of these clears the
 * running flag.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class FileUploader {

    /**
     * DoNext means the file is done with and gets deleted, whatever the server said. NeedRetry
     * keeps the file and waits; the next pass picks again, which may be the same file or a newer
     * one.
     */
    enum UploadResult {
        DoNext,
        NeedRetry,
    }

    /**
     * Upper bound on files kept in the pending directory; removeExcessiveFiles deletes the oldest
     * ones beyond this count on every pass.
     */
    private static final int MAX_PENDING_UPLOAD_FILES_NUM = 20;
    private static final int TIMEOUT_MILLS = 15000;
    /**
     * 1 MiB; larger files are treated as invalid and deleted without being sent.
     */
    private static final long MAX_FILE_SIZE = 1024L * 1024L;
    private static final int RETRY_WAIT_MILLS = 10000;
    /**
     * Compared with sRetryCount using >, so a streak of failures gets three waits before the loop
     * stops; see handleResult.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Guarded by sFieldLock through setIsRunning and getIsRunning, because run() reads it on the
     * caller thread while the worker clears it.
     */
    private static boolean sIsRunning = false;
    private static final Object sFieldLock = new Object();
    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.FileUploader");
    /**
     * Counts consecutive NeedRetry results. It is only read and written on the worker thread
     * inside handleResult and waitRetryInterval, and is reset to 0 on any DoNext or when the loop
     * stops.
     */
    private static int sRetryCount = 0;

    private FileUploader() {}

    /**
     * Returns at once if a loop is already active; otherwise marks it running and queues one loop
     * on the single-thread executor, so repeated calls while running add no work.
     */
    public static void run() {
        if (getIsRunning()) {
            Log.v("FileUploader: still running.");
            return;
        }

        setIsRunning(true);

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Every pass rereads the directory, so files added during an upload are picked up.
                // A flag cleared by handleResult or waitRetryInterval ends the loop after the
                // current pass.
                while (getIsRunning()) {
                    File latestFile = getLatestFile();
                    if (latestFile == null) {
                        setIsRunning(false);
                        return;
                    }

                    // Opt-out is checked before each file, so an opt-out during a long drain stops
                    // at the next file and leaves the remaining files in place.
                    if (!OptInStatus.isOptedIn()) {
                        Log.v("FileUploader: end user opted out.");
                        setIsRunning(false);
                        return;
                    }

                    UploadResult result;
                    // An oversize file gets DoNext, so handleResult deletes it instead of sending
                    // it.
                    if ( isValidFile(latestFile) ) {
                        result = upload(latestFile); // sync call.
                    } else {
                        result = UploadResult.DoNext;
                    }
                    handleResult(latestFile, result);
                }
            }
        });
    }

    /**
     * Applies an upload outcome. DoNext deletes the file and clears the retry streak. NeedRetry
     * either sleeps and counts or, once the streak exceeds MAX_RETRY_COUNT, stops the loop and
     * leaves the file on disk for the next run().
     */
    private static void handleResult(final File file, final UploadResult result) {
        switch (result) {
            case DoNext:
                Utils.deleteFile(file);
                sRetryCount = 0;
                break;
            case NeedRetry:
                Log.v("FileUploader: retry count " + sRetryCount);
                // With MAX_RETRY_COUNT 2, failures seen at counts 0, 1 and 2 each wait 10 s and
                // increment. The fourth consecutive failure sees 3 > 2, stops the loop and resets
                // the count, so at most four attempts happen per run.
                if (sRetryCount > MAX_RETRY_COUNT) {
                    Log.v("FileUploader: reached max in succession retry count.");
                    setIsRunning(false);
                    sRetryCount = 0;
                } else {
                    Log.v("FileUploader: will retry " + file.getName());
                    waitRetryInterval();
                }
                break;
            default:
                Assert.assertFailed("FileUploader: got invalid result.");
                Utils.deleteFile(file);
        }
    }

    private static boolean isValidFile(File file) {

        if (file == null) {
            return false;
        }

        // delete if a file size is over 1MB.
        if (file.length() > MAX_FILE_SIZE) {
            Log.v("FileUploader: delete file because file size is over 1MB");
            return false;
        }

        return true;
    }

    private static void setIsRunning(boolean status) {
        synchronized (sFieldLock) {
            sIsRunning = status;
        }
    }

    private static boolean getIsRunning() {
        synchronized (sFieldLock) {
            return sIsRunning;
        }
    }

    /**
     * send a request.
     * callable only from a worker thread.
     */
    private static UploadResult upload(File file) {
        // The name prefix selects the endpoint; an unknown prefix yields null and the file is
        // dropped via DoNext rather than retried.
        String url = getUrl(file);
        if (url == null) {
            Log.v("FileUploader: delete file because url is null: file name: "
                  + file.getName());
            return UploadResult.DoNext;
        }

        String fileName = file.getName();
        // A .deflate suffix means the file holds an already compressed body, which is sent as raw
        // bytes; anything else is parsed as JSON and sent as its string form. Unreadable or
        // unparsable files return DoNext and are deleted.
        boolean isCompressed = fileName.endsWith(".deflate");

        Request postRequest;
        if ( isCompressed ) {
            postRequest = buildPostRequestForBinary(url, file);
            if (postRequest == null) {
                return UploadResult.DoNext;
            }
        } else {
            JSONObject json = parseJson(file);
            if (json == null) {
                return UploadResult.DoNext;
            }
            postRequest = buildPostRequest(url, json.toString());
        }

        Log.v("FileUploader: request url: " + url);
        ResponsiveURLRequest urlRequest = new ResponsiveURLRequest();

        Response response;
        try {
            // Network-level failures and a null response are treated as transient and keep the
            // file for a retry.
            response = urlRequest.performRequestWithTimeout(postRequest, (long) TIMEOUT_MILLS,
                                                            isCompressed);
        } catch (IOException | IllegalStateException e) {
            Log.v("FileUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.NeedRetry;
        }
        if (response == null) {
            Log.v("FileUploader: response is null");
            return UploadResult.NeedRetry;
        }

        int statusCode = response.getStatus();
        // 429 and 5xx keep the file. Every other status, including 3xx and 4xx such as 400, ends
        // with DoNext, so the file is deleted even though the server did not accept it.
        if (needRetry(statusCode)) {
            Log.v("FileUploader: failed to upload. will retry. status code: " + statusCode);
            return UploadResult.NeedRetry;
        }

        if (statusCode >= 200 && statusCode < 300) {
            Log.v("FileUploader: succeeded to upload");
        } else {
            Log.v("FileUploader: failed to upload. status code: " + statusCode);
        }

        return UploadResult.DoNext;
    }

    /**
     * Builds a JSON body with the token header; both connection and read timeouts use the same 15
     * s value that upload passes as the overall request timeout.
     */
    private static Request buildPostRequest(String url, String requestBody) {
        return new Request.Builder(Request.HttpMethod.POST, url)
                .setHeaders(buildRequestHeader())
                .setRequestProperties(buildRequestProperty())
                .setRequestBody(requestBody)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();
    }

    /**
     * Reads the whole file into memory, and a null read result makes upload delete the file. The
     * query parameter and the Content-Encoding header both mark the body as deflate-compressed,
     * while Content-Type stays application/json.
     */
    private static Request buildPostRequestForBinary(String url, File file) {

        byte[] compressedBody = readBinaryFile(file);
        if (compressedBody == null) return null;

        String params = "?compression-method=deflate";
        return new Request.Builder(Request.HttpMethod.POST, url + params)
                .setHeaders(buildRequestHeaderForBinary())
                .setRequestProperties(buildRequestProperty())
                .setBinaryRequestBody(compressedBody)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();

    }

    /**
     * Read a binary file.
     */
    private static byte[] readBinaryFile(File file) {

        // Returns null rather than throwing for a missing path or a directory.
        if (file == null || !file.exists() || !file.isFile()) {
            Log.v("FileUploader: invalid file specified " + file);
            return null;
        }

        InputStream _in = null;
        ByteArrayOutputStream _out = new ByteArrayOutputStream();

        try {
            _in = new BufferedInputStream(new FileInputStream(file));

            byte[] readData = new byte[8192];
            int readByte;
            // Copies in 8 KiB chunks until read returns -1; read may fill less than the buffer, so
            // only readByte bytes are written each time.
            for (; (readByte = _in.read(readData)) != -1;) {
                _out.write(readData, 0, readByte); // Write the read compressed data on ByteArrayOutputStream.
            }

            return _out.toByteArray();

        } catch (IOException e) {
            Log.v("FileUploader: failed to read the compressed file.", e);
            return null;

        } finally {
            // Closing happens in finally, so the input is released on both the success and the
            // IOException paths; a close failure is only logged and does not change the returned
            // value.
            try {
                if (_in != null) {
                    _in.close();
                }
                _out.close();

            } catch (IOException e) {
                Log.v("FileUploader: failed to close the input/output stream", e);
            }
        }

    }

    /**
     * Returns null when the file has vanished or when Utils.loadJSON returns null; either way
     * upload deletes the file.
     */
    private static JSONObject parseJson(File file) {
        JSONObject json;
        try {
            json = Utils.loadJSON(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Log.v("FileUploader: failed to load json.", e);
            return null;
        }
        return json;
    }

    private static boolean needRetry(int status) {
        // Retry when 429.
        // When server error, retry.
        return status == 429 || (status >= 500 && status < 600);
    }

    /**
     * A fresh map is built on each call, so Config.getToken() is read at request time.
     */
    private static Map<String, String> buildRequestHeader() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", Config.getToken());
        }};
    }

    private static Map<String, String> buildRequestHeaderForBinary() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", Config.getToken());
            put("Content-Encoding", "deflate");
        }};
    }

    private static Map<String, String> buildRequestProperty() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json");
        }};
    }

    /**
     * Return the newest file that is not writable, to post.
     *
     * Returns null to post in the following conditions.
     * * The number of files is 0.
     * * every file is writable.
     */
    @Nullable
    private static File getLatestFile() {
        // Trimming happens before the selection, so excess oldest files are deleted even when
        // every remaining file is still writable.
        File[] sortedFiles = getOldestFirstFiles();
        if (sortedFiles == null || sortedFiles.length == 0) {
            return null;
        }

        List<File> files = removeExcessiveFiles(sortedFiles);
        if (files == null) {
            return null;
        }

        // Scans from the newest end and skips files that can still be written; with [older
        // read-only, newer writable], the older read-only file is chosen.
        for (int i = files.size() - 1; i >= 0; i--) {
            File f = files.get(i);
            if (!f.canWrite()) {
                return f;
            }
        }

        return null;
    }

    @Nullable
    private static List<File> removeExcessiveFiles(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        }

        ArrayList<File> copiedFiles = new ArrayList<>(Arrays.asList(files));

        // Negative or zero with at most 20 files, so nothing is removed; with 25 files, indices 0
        // to 4 of the oldest-first list are deleted and 20 are returned.
        int excessiveFileSize = copiedFiles.size() - MAX_PENDING_UPLOAD_FILES_NUM;
        // delete excessive oldest files.
        for (int i = 0; i < excessiveFileSize; i++) {
            File targetRemoveFile = copiedFiles.remove(0);
            if (targetRemoveFile != null) {
                Utils.deleteFile(targetRemoveFile);
                Log.v("FileUploader: deleted excessive file, file name: " +
                                           targetRemoveFile.getName());
            } else {
                Log.v("FileUploader: deleted excessive file, but file was null.");
            }
        }

        return copiedFiles;
    }

    // The oldest file comes first.
    @Nullable
    private static File[] getOldestFirstFiles() {
        File pendingUploadDir = Utils.getPendingUploadDir();
        if (pendingUploadDir == null) {
            Log.v("FileUploader: failed to get pending_upload for unknown reason.");
            return null;
        }

        final File[] files = pendingUploadDir.listFiles();
        if (files == null || files.length == 0) {
            Log.v("FileUploader: pending upload file was 0.");
            return null;
        }

        // Timestamps are captured once before sorting so the comparator sees fixed values; a file
        // touched mid-sort could otherwise make comparisons inconsistent, which Arrays.sort may
        // reject with an exception.
        final Map<File, Long> fileWithLastModified = new HashMap<>();
        for (File f: files) {
            fileWithLastModified.put(f, f.lastModified());
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                Long f1LastModifiedAt = fileWithLastModified.get(f1);
                Long f2LastModifiedAt = fileWithLastModified.get(f2);
                if (f1LastModifiedAt != null && f2LastModifiedAt != null) {
                    // ascending order of last modified time.
                    return f1LastModifiedAt.compareTo(f2LastModifiedAt);
                } else {
                    return 0;
                }
            }
        });

        return files;
    }

    private static String getUrl(File file) {
        String fileName = file.getName();

        // legacy_clip_ names are produced by LegacyFileSorter when it moves old clips into the
        // pending upload directory.
        if (fileName.startsWith("legacy_clip")) {
            return Config.env.getLegacyClipUrl();

        } else if (fileName.startsWith("crash")) {
            return Config.env.getCrashReportUrl();

        } else if (fileName.startsWith("event_chunk")) {
            return Config.env.getEventChunkUrl();

        } else if (fileName.startsWith("log")) {
            return Config.env.getLogUrl();

        } else {
            Assert.assertFailed("FileUploader: unknown file name: " + fileName);
            return null;
        }
    }

    /**
     * The count is incremented only after a full 10 s sleep; an interrupt instead stops the loop
     * and resets the count, leaving the file in place.
     */
    private static void waitRetryInterval() {
        try {
            Thread.sleep(RETRY_WAIT_MILLS);
            sRetryCount++;
        } catch (InterruptedException e) {
            Log.v("FileUploader: thread was interrupted while wait fo retry.", e);
            setIsRunning(false);
            sRetryCount = 0;
        }
    }

}
