/*
 * Uploads the files queued in the upload-pending directory one at a time through the network
 * actor. It also rebuilds interrupted sessions from their per-event files into single
 * recovered-session files in that same directory. reconfigureWith stores a configuration and calls
 * uploadAllPendingFiles, which snapshots the directory, oldest first, into pendingFilesToUpload.
 * cycleUploadLoop then takes one file per turn, and the success or error callback deletes or keeps
 * that file before calling the loop again, so only one request is outstanding at a time. The
 * delegate does all file reading, listing and deletion, so it and the application must be injected
 * before recovery or uploads can run.
 */
package io.repro.android.actor;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.Nullable;

import io.repro.android.DataCompression;
import io.repro.android.L;
import io.repro.android.ReproException;
import io.repro.android.Static;
import io.repro.android.Utils;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestJsonPost;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// State
// - pendingFilesToUpload

// Dependencies
// - Network Actor



public class ActorFileUploader extends AbstractActor implements ActorFileUploaderInterface {

    /**
     * Needed to locate the upload-pending directory; while it is null, recovery and uploads stop
     * at their first check.
     */
    private Application application;

    /**
     * Holds the API token for request headers and the session token reported to the system
     * monitor; null means uploading stops at the next loop turn.
     */
    private Configuration.UploaderConfiguration configuration;

    /**
     * Files still to be taken by cycleUploadLoop, oldest first; each is removed when picked, so
     * the head is always the next candidate.
     */
    private List<File> pendingFilesToUpload;

    /**
     * Set just before a request is sent and cleared by a validated callback; it keeps
     * uploadAllPendingFiles from starting a second loop alongside the first.
     */
    private boolean networkUploadInProgress;

    /**
     * The promise of the single request in flight; validateNetworkCall matches callbacks against
     * it and then clears it, so a stale or repeated callback is ignored.
     */
    private Promise<BinaryData> waitingOnNetworkResponsePromise;


    // Delegate

    public interface ActorFileUploaderDelegateInterface {

        /**
         * Returns null when the file cannot be read or decoded, and the caller then skips that
         * event.
         */
        @Nullable
        EventProtocol readEventFromFile(File file);

        @Nullable
        RecoveryMetadata readMetadataFile(File file) throws ReproException;

        @Nullable
        JSONObject readContextFile(File file);

        /**
         * Oldest first, and null rather than empty when the directory is missing or holds no
         * files.
         */
        @Nullable
        List<File> orderedListOfFilesIn(File sessionDir);

        List<File> listOfEventFilesIn(File sessionDir);

        boolean fileExistAt(File file);


        boolean remove(File file);

        long fileSizeForFileAt(File file);

        long maxPendingFilesToUpload();


        /**
         * Returns false only when nothing usable was written; a failed compressed write falls back
         * to a plain one.
         */
        boolean saveFullyRecoveredSessionAsUploadPending(JSONObject recoveredSession, File destination, boolean useCompression);

        @Nullable
        InputStream openFileAsInputStream(File file);

    }

    /**
     * Backs each delegate call with FileSystem, JsonUtil and DataCompression, and turns read
     * failures into null after logging them.
     */
    static class ActorFileUploaderDefaultDelegate implements ActorFileUploaderDelegateInterface {

        @Override
        @Nullable
        public EventProtocol readEventFromFile(File file) {
            try {
                JSONObject data = JsonUtil.readJsonObjectFromFile(file);
                EventProtocol event = Event.decodeFromJsonObject(data);
                return event;
            } catch (ReproException e) {
                L.Error("Failed to read event data from file", e);
                return null;
            }
        }

        @Override
        @Nullable
        public RecoveryMetadata readMetadataFile(File file) {
            try {
                JSONObject data = JsonUtil.readJsonObjectFromFile(file);
                RecoveryMetadata metaData = new RecoveryMetadata(data);
                return metaData;
            } catch (ReproException e) {
                L.Error("Failed to read recover metadata data from file", e);
                return null;
            }
        }

        @Override
        @Nullable
        public JSONObject readContextFile(File file) {
            try {
                JSONObject data = JsonUtil.readJsonObjectFromFile(file);
                // A context without a session_id is treated as unreadable, so the whole session is
                // left unrecovered.
                if (!data.has("session_id")) {
                    L.Error("Failed to unarchive session context file. No 'session_id' found in json data.");
                    return null;
                }
                return data;
            } catch (ReproException e) {
                L.Error("Failed to read session context data from file", e);
                return null;
            }
        }

        @Override
        @Nullable
        public List<File> orderedListOfFilesIn(File sessionDir) {
            if (!FileSystem.directoryExists(sessionDir)) {
                return null;
            }
            List<File> fileList = FileSystem.listFilesIn(sessionDir);
            if (fileList == null || fileList.isEmpty()) {
                return null;
            }
            // Ascending creation order makes the upload loop send the oldest pending file first.
            return FileSystem.orderFilesByCreationDate(fileList, FileSystem.OrderMethod.Ascending);
        }

        @Override
        public List<File> listOfEventFilesIn(File sessionDir) {
            List<File> res = new ArrayList<>();
            List<File> files = FileSystem.listFilesIn(sessionDir);
            // Returns an empty list, not null, so the recovery code can iterate without a check.
            if (files == null) {
                return res;
            }
            for (File file : files) {
                // Only files prefixed "event_" count; the metadata and context files in the same
                // directory are read separately.
                if (file.getName().startsWith("event_")) {
                    res.add(file);
                }
            }
            return res;
        }

        @Override
        public boolean fileExistAt(File file) {
            return FileSystem.fileExists(file);
        }

        @Override
        public boolean remove(File file) {
            return FileSystem.remove(file);
        }

        @Override
        public long fileSizeForFileAt(File file) {
            return FileSystem.fileSize(file);
        }

        @Override
        public long maxPendingFilesToUpload() {
            // after `maxPendingFilesToUpload` already queued to upload,
            // new `pendingUpload`s are just deleted.
            return 20;
        }



        // data recovery

        @Override
        public boolean saveFullyRecoveredSessionAsUploadPending(JSONObject recoveredSession, File destination, boolean useCompression) {

            ////// First create directory if it does not exist yet

            if (!FileSystem.mkdir(destination)) {
                L.Error("Failed to create upload pending directory after recovering session");
                return false;
            }

            ////// Save it as a upload pending

            // Build Filename
            String fnameTimeStamped = String.format("recovered_session_%s.json", Utils.formatDateInyyyyMMddHHmmssSSS(new Date()));
            File filename;

            // Do compression
            if (useCompression) {
                // The ".deflate" suffix is what later makes generateUploadRequestForFile add the
                // deflate query parameter and Content-Encoding header.
                filename = new File(destination, fnameTimeStamped + ".deflate");
                try {
                    BinaryData data = new BinaryData(recoveredSession);
                    if (!DataCompression.deflate(data, filename)) {
                        // Retries with useCompression false, which takes the plain branch and
                        // never recurses again, so there is at most one retry.
                        return saveFullyRecoveredSessionAsUploadPending(recoveredSession, destination, false);
                    }
                } catch (IOException e) {
                    L.Warn("Failed to compress the session recovery file. Will retry without compression.", e);
                    return saveFullyRecoveredSessionAsUploadPending(recoveredSession, destination, false);
                }
            }

            // Plain .. no compression
            else {
                // Names start with "recovered_session_", so the upload loop sends them to the
                // chunks endpoint.
                filename = new File(destination, fnameTimeStamped);
                try {
                    JsonUtil.writeJsonObjectToFile(recoveredSession, filename);
                } catch (IOException e) {
                    L.Error("Failed to create recovered session upload file", e);
                    return false;
                }
            }

            // Success!
            L.Trace("Saved recovered session as: '%s'", fnameTimeStamped);
            return true;
        }


        // network upload

        @Override
        @Nullable
        public InputStream openFileAsInputStream(File file) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A null return makes cycleUploadLoop delete the file and move on.
                return null;
            }
        }

    }

    /**
     * Set by debut; the recovery and upload paths call it without a null check, so debut must run
     * before them.
     */
    private ActorFileUploaderDelegateInterface delegate;

    @Override
    public void debut(ActorFileUploaderDelegateInterface delegate) {
        this.delegate = delegate;
    }








    @Override
    public void injectApplication(Application application) {
        this.application = application;
    }








    @Override
    public void unconfigure() {
        this.configuration = null;
    }

    @Override
    public void reconfigureWith(Configuration.UploaderConfiguration configuration) {
        this.configuration = configuration;

        // Each new configuration triggers a fresh scan, so files left over from earlier runs are
        // retried.
        uploadAllPendingFiles();
    }






    /**
     * Turns each leftover session directory into one pending upload file but does not start
     * uploading; files written here are sent by a later uploadAllPendingFiles.
     */
    @Override
    public void trySessionRecoveryForDirectories(List<File> listOfUnrecoveredSessions) {


        ////// Prerequisites

        if (application == null) {
            L.Error("Never received application object. Can't recover sessions.");
            return;
        }

        if (listOfUnrecoveredSessions.isEmpty()) {
            L.Trace("No sessions pending recovery found");
            return;
        }

        L.Trace("Found '%d' sessions to recover", listOfUnrecoveredSessions.size());






        ////// Recover each session found

        // Iterate each directory
        for (File chunkySession : listOfUnrecoveredSessions) {


            // The directory is deleted after recoverSession whether or not recovery succeeded, so
            // a broken session is tried only once.
            L.Trace("Will try to recover: '%s'", chunkySession.getName());







            ////// Recover Session

            recoverSession(chunkySession);





            ////// Delete Session

            // Delete folder after merging
            delegate.remove(chunkySession);
        }

    }





    @Override
    public void resetAllPendingUploadsAndGiveUp() {
        // Show trace to notify this has happened
        L.Trace("File uploader will stop immediately");

        // Discard any pending files to be uploaded
        unconfigure();
        // With configuration null, a callback still in flight reaches cycleUploadLoop, which stops
        // at its configuration check instead of sending more.
        pendingFilesToUpload = null;
    }


    @Override
    public void uploadAllPendingFiles() {

        ////// Make sure we have application
        if (application == null) {
            L.Error("Can't upload any files. Application object never received.");
            cantContinue();
            return;
        }


        ////// Gather all pending files

        // Try to get list of files
        List<File> fileList = delegate.orderedListOfFilesIn(Static.directoryUploadPending(application));
        // A null or empty listing ends the pass and still reports completion through cantContinue.
        if (fileList == null || fileList.isEmpty()) {
            L.Trace("Nothing to upload");
            cantContinue();
            return;
        }

        // List files to upload
        {
            StringBuilder builder = new StringBuilder();
            boolean isFirstItem = true;
            for (File f : fileList) {
                if (!isFirstItem) {
                    builder.append(", ");
                }
                builder.append(f.getName());
                isFirstItem = false;
            }
            L.Trace("Will upload: " + builder);
        }


        ////// Upload each file

        // Store files to upload
        pendingFilesToUpload = fileList;

        // Start upload loop
        if (!networkUploadInProgress) {
            // When an upload is already running, only the list is replaced; the running loop picks
            // from the new list after its current request finishes.
            cycleUploadLoop();
        }


    }

    /**
     * Called on every path where uploading stops; with a session token it reports completion to
     * the system monitor, otherwise it only logs.
     */
    private void cantContinue() {
        if (configuration != null && configuration.getSessionToken() != null) {
            SessionToken stoken = configuration.getSessionToken();
            L.Trace("File Uploader Finished Uploading for session: %s", stoken);
            Stage.stage().systemMonitor().fileUploaderFinishedUploadingForSession(stoken);
            return;
        }

        L.Trace("Can't notify system monitor because file uploader has no configuration");
    }

    /**
     * Each call sends at most one file; files it discards (too many queued, over 1 MB, unopenable
     * or of unknown type) are deleted and the method calls itself for the next one.
     */
    private void cycleUploadLoop() {
        if (networkUploadInProgress) {
            L.Assert("cycleUploadLoop should not be called while a file uploader network upload is in progress.");
            return;
        }

        ///// Make sure we still have a configuration
        if (configuration == null) {
            L.Trace("Won't upload. File Uploader not configured");
            cantContinue();
            return;
        }

        ////// Try to pick a file to upload

        // Make sure that there are still files pending to upload
        if (pendingFilesToUpload == null || pendingFilesToUpload.isEmpty()) {
            L.Trace("Everything uploaded, file uploader stopping");
            cantContinue();
            return;
        }

        // Pick a file pending upload (and remove it from list, until request and delete completes)
        File firstFile = pendingFilesToUpload.get(0);
        // Removed now, before the request, so a failed upload is not retried in this pass; the
        // file stays on disk for the next scan unless deleted.
        pendingFilesToUpload.remove(0);






        ////// Prepare file

        // Check if already too many files were added to queue
        if (pendingFilesToUpload.size() >= delegate.maxPendingFilesToUpload()) {
            // Reached while 20 or more files remain after this one: with 25 queued, the five
            // oldest are deleted here and the sixth is the first to go on to the size check.
            L.Trace("Upload failed for file: '%s' (too much other files pending upload)", firstFile.getName());
            delegate.remove(firstFile);
            cycleUploadLoop();
            return;
        }

        // Check if file is to big
        final long maxAllowedFileSize = 1024*1024; // 1 MB
        // The limit is 1,048,576 bytes; a file of exactly that size is still sent.
        if (delegate.fileSizeForFileAt(firstFile) > maxAllowedFileSize) {
            L.Trace("Upload failed for file: '%s' (over 1MB, too big)", firstFile.getName());
            delegate.remove(firstFile);
            cycleUploadLoop();
            return;
        }

        // Create input stream
        InputStream fis = delegate.openFileAsInputStream(firstFile);
        if (fis == null) {
            L.Error("Failed to open input stream for file pending for upload. Will delete");
            delegate.remove(firstFile);
            cycleUploadLoop();
            return;
        }




        ////// Upload file

        // Say Trace
        L.Trace("Will upload file: '%s'", firstFile.getName());

        // Generate network request
        HttpNetworkRequest request = generateUploadRequestForFile(firstFile,fis);
        if (request == null) {
            // The assert inside generateUploadRequestForFile notifies of the issue.
            try {
                // The request was never built, so the stream is closed here rather than handed to
                // a request.
                fis.close();
            } catch (IOException e) {
                L.Warn("Failed to close input stream for file pending for upload", e);
            }
            delegate.remove(firstFile);
            cycleUploadLoop();
            return;
        }

        // Receive response
        this.waitingOnNetworkResponsePromise = makePromise(new PromiseHandler<BinaryData>() {
            @Override
            public void onSuccess(CallbackIdentifier networkCallbackID, BinaryData response) {
                receivedNetworkResponseFor(networkCallbackID, networkCallbackID.getPassthroughObject(), response);
            }

            @Override
            public void onFailure(CallbackIdentifier networkCallbackID, Throwable error) {
                receivedNetworkErrorFor(networkCallbackID, networkCallbackID.getPassthroughObject(), error);
            }
        });

        // Set object to identify this upload on response
        this.waitingOnNetworkResponsePromise.setPassthroughObject(firstFile);

        // Make the network request
        networkUploadInProgress = true;
        // The flag is set before the request so a reentrant uploadAllPendingFiles will not start
        // another loop.
        Stage.stage().network().request(request, ActorNetwork.NetworkPriority.NORMAL, waitingOnNetworkResponsePromise);
    }

    /**
     * Deletes the uploaded file and removes it from the list as well, because
     * uploadAllPendingFiles may have rescanned during the request and queued the same file again.
     */
    private void receivedNetworkResponseFor(CallbackIdentifier identifier, Object arg, BinaryData responseData) {

        // Validate call
        if (!validateNetworkCall(identifier, arg)) {
            return;
        }

        // Recover object
        File file = (File) arg;

        // Say Debug
        networkUploadInProgress = false;
        L.Debug("Successfully uploaded file: '%s' (will delete)", file.getName());

        // Delete file
        delegate.remove(file);

        // Update pending to upload
        if (pendingFilesToUpload != null) {
            pendingFilesToUpload.remove(file);
        }

        // Next loop
        cycleUploadLoop();
    }

    /**
     * Decides by HTTP code whether to delete or keep the file, then always continues with the next
     * one.
     */
    private void receivedNetworkErrorFor(CallbackIdentifier identifier, Object arg, Throwable error) {
        // Validate call
        if (!validateNetworkCall(identifier, arg)) {
            return;
        }

        // Cast
        File file = (File) arg;
        networkUploadInProgress = false;



        ////// need to determine http code
        if (!(error instanceof ActorNetwork.ReproHttpNetworkException)) {
            // Errors of another type keep the file on disk; it is only skipped in this pass.
            L.Error("Received non network error from network actor", error);
            cycleUploadLoop();
            return;
        }

        int httpcode = ((ActorNetwork.ReproHttpNetworkException) error).getHttpCode();



        ////// Print debug according to error

        // Non-HTTP error
        if (httpcode == 0) {
            // A code of 0 means no HTTP response; the file is kept for a later scan.
            L.Warn("File uploader received non-http network error", error);
        }

        // Http error
        else {
            L.Warn("File uploader received http error (code: " + httpcode + ")", error);

            // HTTP 4XX errors indicate an issue with the payload, so the file is deleted.
            // Exception:
            //  - 429 Too Many Requests
            boolean codeIsWithinRangeOf4XXErrors = 400 <= httpcode && httpcode < 500;
            boolean otherException = httpcode == 429; // Too many requests.
            // Example: 400 or 413 deletes the file; 429, 500 or 503 keeps it on disk.
            if (codeIsWithinRangeOf4XXErrors && !otherException) {
                L.Trace("HTTP 4XX indicates wrong format or similar. Will delete: '%s'", file);
                delegate.remove(file);

                // Update pending to upload
                if (pendingFilesToUpload != null) {
                    pendingFilesToUpload.remove(file);
                }
            }
        }


        ////// Do next loop cycle to process more pending files

        cycleUploadLoop();
    }

    /**
     * Returns true only for the callback of the current promise carrying a File, and clears the
     * promise so the same request cannot be handled twice.
     */
    private boolean validateNetworkCall(CallbackIdentifier networkCallbackID, Object file) {
        // Validate
        if (waitingOnNetworkResponsePromise == null) {
            L.Trace("Received out of sync network callback. Was not waiting anymore. Probably the session just ended");
            return false;
        }
        if (!waitingOnNetworkResponsePromise.isIdentifiedBy(networkCallbackID)) {
            L.Trace("Received out of sync network callback. Was waiting on different callback. Will ignore.");
            return false;
        }
        // The identity and type checks come before clearing, so a mismatched callback leaves the
        // current wait intact.
        if (!(file instanceof File)) {
            L.Trace("Received out of sync network callback. 'file' was of an unexpected type.");
            return false;
        }

        // Mark as no longer waiting for the reponse
        waitingOnNetworkResponsePromise = null;

        // Success
        return true;
    }

    /**
     * Picks the endpoint from the file name prefix: "log_" goes to logs, "recovered_session_" to
     * chunks and "crash_report_" to crash reports; any other prefix returns null and the caller
     * deletes the file.
     */
    private HttpNetworkRequest generateUploadRequestForFile(File pendingUpload, InputStream openFis) {

        // Filename
        String filename = pendingUpload.getName();

        // Determine
        boolean isDeflated = filename.endsWith(".deflate");


        // Determine Endpoint
        Uri endpoint;
        {

            // Log
            if (filename.startsWith("log_")) {
                endpoint = Static.endpoint_logs();
            }

            // Recovered
            else if (filename.startsWith("recovered_session_")) {
                endpoint = Static.endpoint_chunks();
            }

            // Crash
            else if (filename.startsWith("crash_report_")) {
                endpoint = Static.endpoint_crashReports();
            }

            // Unknown file type
            else {
                L.Assert("Failed to generate upload request for file: %s (will delete)", filename);
                return null;
            }
        }

        // Determine compression
        if (isDeflated) {
            // Example: "recovered_session_X.json.deflate" is posted to the chunks endpoint with
            // compression-method=deflate and a Content-Encoding deflate header.
            endpoint = endpoint.buildUpon().appendQueryParameter("compression-method", "deflate").build();
        }

        // New network request
        HttpNetworkRequest httpNetworkRequest = new HttpNetworkRequestJsonPost(endpoint, openFis);
        // The configuration is non-null here because cycleUploadLoop checked it before calling.
        httpNetworkRequest.appendHeaderPair("X-Repro-SDK-Token", configuration.getApiToken());
        if (isDeflated) {
            httpNetworkRequest.appendHeaderPair("Content-Encoding", "deflate");
        }

        // Return
        return httpNetworkRequest;
    }







    /**
     * Builds a JSON object with schema_version 1, the events sorted by timestamp and adjusted by
     * the server clock offset, and the context. It is saved compressed or plain according to the
     * metadata.
     */
    private void recoverSession(File limboSession) {

        ////// Read metadata and context

        RecoveryMetadata metadata = recoverMetadata(limboSession);
        JSONObject context = recoverContext(limboSession);
        // Both readers run before this check, so both files are already deleted even when only one
        // of them is missing or unreadable.
        if (metadata == null || context == null) {
            return;
        }

        // read event data
        List<EventProtocol> events = recoverEventDataInOrderFrom(limboSession);


        ////// Detect if any events exist

        if (events.isEmpty()) {
            L.Trace("No events found that need to be uploaded at: '%s'", limboSession.getName());
            return;
        }




        ////// Assemble Session Data

        // Create json data
        JSONObject recoveredSession = new JSONObject();
        try {

            // Version
            recoveredSession.put("schema_version", 1);

            // Events
            recoveredSession.put("events", fixEventTimestampOffsets(events, metadata.getServerClockOffset()));

            // Context
            recoveredSession.put("context", context);

        } catch (JSONException e) {
            L.Error("Failed to load a recovery json: '%s'", limboSession);
            return;
        }




        ////// Save it as a upload pending

        File destination = Static.directoryUploadPending(application);
        // On failure nothing is retried; the caller still deletes the session directory.
        if (!delegate.saveFullyRecoveredSessionAsUploadPending(recoveredSession, destination, metadata.shouldCompressRecoveredChunk())){
            L.Error("Failed so save recovered session. Will delete recovery data.");
            return;
        }

        L.Debug("Session recovered with '%d' events", events.size());

    }

    /**
     * Returns null when the file is missing or unreadable; the finally block deletes the file
     * either way, so a corrupt file cannot fail every later attempt.
     */
    private RecoveryMetadata recoverMetadata(File limboSession) {
        // Locate metadata file
        File metaDataFile = new File(limboSession, Static.fileName_RecoveryMetadata());
        if (!delegate.fileExistAt(metaDataFile)) {
            L.Trace("Recovery metadata file does not exist. Treated as completed upload. Will ignore.");
            return null;
        }

        // Read Metadata
        RecoveryMetadata metadata = null;

        try {
            metadata = delegate.readMetadataFile(metaDataFile);
        } catch (ReproException e) {}
        finally {
            delegate.remove(metaDataFile);
        }

        return metadata;
    }

    /**
     * Returns null when the file is missing or lacks a session_id; an existing file is deleted
     * after one read attempt.
     */
    private JSONObject recoverContext(File limboSession) {
        // Read and Assemble Context File (if present)
        File contextDataFile = new File(limboSession, Static.fileName_RecoveryContext());
        if (!delegate.fileExistAt(contextDataFile)) {
            L.Trace("Recovery context file does not exist. Treated as completed upload. Will ignore.");
            return null;
        }

        JSONObject context = delegate.readContextFile(contextDataFile);

        // Delete context
        delegate.remove(contextDataFile); // delete to avoid failing every time

        return context;
    }

    /**
     * Each event is formatted with the offset applied; the log text is only for the info trace.
     */
    private JSONArray fixEventTimestampOffsets(List<EventProtocol> events, long offset) throws JSONException {
        StringBuilder eventLogString = new StringBuilder(events.size());
        int counter = 0;
        JSONArray res = new JSONArray();
        for (EventProtocol event : events) {
            // Get Payload
            JSONObject formattedEvent = event.archivableFormatWithTimeStampOffset(offset);
            res.put(formattedEvent);

            // Increase counter
            counter++;

            // Debug
            String dent = "";
            // With 10 or more events, counters 1 to 9 get an extra space so they line up with
            // two-digit counters, e.g. "Event  #3" beside "Event #12".
            if (events.size() >= 10 && counter < 10) {
                dent = " ";
            }
            String time = formattedEvent.optString("tracked_at", "ERROR");
            String name = formattedEvent.optString("name", "ERROR");
            String line = String.format(Locale.US, "\n  Event %s#%d: %s: '%s'", dent, counter, time, name);
            eventLogString.append(line);
        }

        L.Info("Preparing single file chunk for upload containing %d events: %s", counter, eventLogString);
        return res;
    }

    /**
     * Files are read in listing order, then sorted ascending by timestamp so that order does not
     * matter; unreadable event files are logged and skipped.
     */
    private List<EventProtocol> recoverEventDataInOrderFrom(File limboSession) {
        // Read files (ignore processing order issue as they will be sorted next)
        List<File> eventFiles = delegate.listOfEventFilesIn(limboSession);

        // read events
        List<EventProtocol> res = new ArrayList<>();
        for (File file : eventFiles) {

            EventProtocol evt = delegate.readEventFromFile(file);
            if (evt == null) {
                L.Error("Failed to recover one event. Failed file: '%s'", file.getName());
                continue;
            }

            res.add(evt);
        }

        // Sort resulting list
        Collections.sort(res, new Comparator<EventProtocol>() {
            @Override
            public int compare(EventProtocol o1, EventProtocol o2) {
                return o1.getTimeStamp().compareTo(o2.getTimeStamp());

            }
        });

        // Return result
        return res;

    }

}
