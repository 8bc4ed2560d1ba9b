/*
 * Turns the directories left by earlier sessions into upload chunks. recover() lists the recovery
 * directories and submits one task per directory to a two-thread pool. Each task skips the live
 * session directory, stops and waits for any uploader still running for it, then reads
 * context.json, responded_at.json and the event_ files. It rewrites each event's tracked_at and
 * writes one chunk file into the pending upload directory. The directory is deleted when its data
 * is unusable or once the chunk is written, and kept when writing fails, so a later recover() can
 * retry it.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.util.EventChunkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recovers events left in session recovery directories and stores them
 * as event chunks in the pending upload directory.
 */
class SessionRecovery {

    private SessionRecovery() {}

    /**
     * Two threads, so up to two directories are processed at once. Each task reads only its own
     * directory and writes its own chunk file name.
     */
    private static ExecutorService sExecutor =
            Utils.newFixedThreadExecutor(2, "io.repro.android.SessionRecovery");

    static void recover() {
        File[] sessionDirs = Utils.getSessionRecoveryDirs();
        // A null listing and an empty listing are both treated as nothing to recover.
        if (sessionDirs == null || sessionDirs.length == 0) {
            Log.v("SessionRecovery: Recovery Session Directory doesn't exist.");
            return;
        }
        File pendingUploadDir = Utils.getPendingUploadDir();
        // Checked once before scheduling, so no task is queued when there is no pending upload
        // directory to write into.
        if (pendingUploadDir == null) {
            Assert.assertFailed("pending Upload Directory doesn't exist for unknown reason.");
            return;
        }

        for (File sessionDir : sessionDirs) {
            sExecutor.execute(new SessionRecoveryTask(sessionDir));
        }
    }

    private static class SessionRecoveryTask implements Runnable {

        final private File mSessionDir;

        /**
         * Set only after the chunk file is fully written. run() deletes the directory only when it
         * is true.
         */
        private boolean mChunkWritten = false;

        SessionRecoveryTask(final File sessionDir) {
            mSessionDir = sessionDir;
        }

        @Override
        public void run() {
            // wait for the upload end if needed
            final File currentSessionDir = Session.getCurrentSessionDir();
            // When no session is live, the current directory is null and equals() is false, so
            // every listed directory is processed.
            if (this.mSessionDir.equals(currentSessionDir)) {
                Log.v("SessionRecovery: current session directory was found.");
                return;
            }
            final String sessionDirName = this.mSessionDir.getName();
            final EventChunkUploader uploader = EventChunkUploaderList.get(sessionDirName);
            // An uploader still running for this directory is told to stop, then the task sleeps
            // one upload interval plus 15 s. For example, a 10,000 ms interval gives a 25,000 ms
            // wait, which holds one of the two pool threads.
            if (uploader != null && uploader.getIsKeepUploading()) {
                Log.v("SessionRecovery: start for waiting for EventChunkUploader's upload end.");
                uploader.setIsKeepUploading(false);
                try {
                    Thread.sleep(uploader.mDataUploadIntervalMills + 15000);
                } catch (InterruptedException e) {
                    Log.v("SessionRecovery: thread was interrupted while waiting for EventChunkUploader's upload end.", e);
                    // When interrupted, the task returns with the directory and the registered
                    // uploader left in place.
                    return;
                }
                Log.v("SessionRecovery: finished waiting for EventChunkUploader's upload.");
                // The uploader is unregistered only after the wait completes.
                EventChunkUploaderList.remove(sessionDirName);
            }

            // The session dir may have been removed in the meantime.
            if (!this.mSessionDir.exists()) {
                Log.v("SessionRecovery: session dir does not exist.");
                return;
            }

            JSONObject contextJson = this.buildContextJson();
            // A missing or duplicated context.json makes the directory unusable, so it is deleted.
            if (contextJson == null) {
                Log.v("SessionRecovery: context json is null unexpectedly.");
                Utils.deleteFile(this.mSessionDir);
                return;
            }
            RecoveryMetadata metadata = this.buildRespondedAt();
            // Without metadata, events cannot be time-corrected, so the directory is deleted.
            if (metadata == null) {
                Utils.deleteFile(this.mSessionDir);
                return;
            }
            JSONArray eventJson = this.buildEventJsonArray(metadata.respondedAt);
            // Deleted when no event file exists or every event was skipped as unreadable.
            if (eventJson == null || eventJson.length() == 0) {
                Utils.deleteFile(this.mSessionDir);
                return;
            }
            this.writeEventChunkToPendingUpload(contextJson, eventJson, metadata.shouldCompressRecoveredChunk);
            // writeEventChunkToPendingUpload() catches its own errors; the directory is deleted
            // only when the chunk was written, otherwise it is left for a later recovery.
            if (!this.mChunkWritten) {
                return;
            }
            Utils.deleteFile(this.mSessionDir);
        }

        @Nullable
        private JSONObject buildContextJson() {
            // listFiles() returns null when the path is not a readable directory. Exactly one
            // matching file is required.
            File[] contextJsonFile = mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("context.json");
                }
            });
            JSONObject contextJson;
            FileInputStream stream;
            if (contextJsonFile == null || contextJsonFile.length != 1) {
                Log.v("SessionRecovery: context.json file doesn't exists, or multiply created");
                return null;
            }
            try {
                stream = new FileInputStream(contextJsonFile[0]);
                // loadJSON() may yield null; run() handles that case.
                contextJson = Utils.loadJSON(stream);
            } catch (FileNotFoundException e) {
                Log.v("SessionRecovery: failed to load json from context.json file.");
                return null;
            }
            return contextJson;
        }

        private static class RecoveryMetadata {
            /**
             * Boxed because it is filled from the file after construction.
             */
            public Long respondedAt;
            public boolean shouldCompressRecoveredChunk = false;
        }

        @Nullable
        private RecoveryMetadata buildRespondedAt() {
            File[] respondedAtJsonFile = this.mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("responded_at.json");
                }
            });
            JSONObject respondedAtJson;
            if (respondedAtJsonFile == null || respondedAtJsonFile.length != 1) {
                Log.v("SessionRecovery: responded_at.json file doesn't exists, or multiply created");
                return null;
            }
            try {
                FileInputStream stream = new FileInputStream(respondedAtJsonFile[0]);
                respondedAtJson = Utils.loadJSON(stream);
                if (respondedAtJson == null) {
                    Log.v("SessionRecovery: failed to load responded_at file.");
                    return null;
                }
                RecoveryMetadata metadata = new RecoveryMetadata();
                // getLong() throws when the key is missing, which returns null and leads run() to
                // delete the directory. A missing allow_data_compression key gives an uncompressed
                // chunk.
                metadata.respondedAt = respondedAtJson.getLong("responded_at");
                metadata.shouldCompressRecoveredChunk = respondedAtJson.optBoolean(
                        "allow_data_compression", false);
                return metadata;
            } catch (FileNotFoundException e) {
                Log.v("SessionRecovery: failed to locate responded_at file.", e);
                return null;
            } catch (JSONException e) {
                Log.v("SessionRecovery: failed to get responded_at value.", e);
                return null;
            }
        }

        @Nullable
        private JSONArray buildEventJsonArray(long respondedAt) {
            File[] eventsJsonFile = this.mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Every file whose name starts with event_ is read. listFiles() guarantees no
                    // order, so the order of the events array follows the directory listing.
                    return name.startsWith("event_");
                }
            });
            if (eventsJsonFile == null || eventsJsonFile.length < 1) {
                Log.v("SessionRecovery: event json file doesn't exits.");
                return null;
            }
            JSONArray eventJsonArray = new JSONArray();
            JSONObject eventJson;
            FileInputStream stream;
            for (File eventFile : eventsJsonFile) {
                try {
                    stream = new FileInputStream(eventFile);
                    eventJson = Utils.loadJSON(stream);
                    if (eventJson == null) {
                        Log.v("SessionRecovery: failed to load json.");
                        continue;
                    }
                    // optString() returns an empty string when tracked_at is missing, so that
                    // event is skipped with an assertion.
                    String time = eventJson.optString("tracked_at");
                    if (time.isEmpty()) {
                        Assert.assertFailed("failed to get tracked_at from event json.");
                        continue;
                    }
                    // tracked_at is adjusted with the stored offset, then its time zone notation
                    // is fixed. A null or empty result skips just this event.
                    String fixedTime = EventChunkUtils.getFixedTime(time, respondedAt);
                    fixedTime = EventChunkUtils.fixUTCTimeZoneInDateString(fixedTime);
                    if (fixedTime == null || fixedTime.isEmpty()) {
                        Log.v("SessionRecovery: failed to load json.");
                        continue;
                    }
                    eventJson.put("tracked_at", fixedTime);
                } catch (FileNotFoundException e) {
                    Log.v("SessionRecovery: failed to load json from file.", e);
                    continue;
                } catch (JSONException e) {
                    Log.v("SessionRecovery: failed to load tracked_at.", e);
                    continue;
                }
                // Reached only when every step succeeded for this file. Failing events are skipped
                // one by one and the rest are kept.
                eventJsonArray.put(eventJson);
            }
            return eventJsonArray;
        }

        private void writeEventChunkToPendingUpload(JSONObject contextJson,
                                                    JSONArray eventJsonArray,
                                                    boolean useCompression) {
            try {
                JSONObject eventChunkJson = new JSONObject() {
                    {
                        // The chunk holds schema_version 1, the saved context and the corrected
                        // events array.
                        put("schema_version", 1);
                        put("context", contextJson);
                        put("events", eventJsonArray);
                    }
                };

                // Compression follows the flag saved in the session's own directory, not the
                // current configuration. The file name comes from the directory name, so each
                // session directory maps to one chunk file.
                if (useCompression) {
                    File targetFile
                            = new File(Utils.getPendingUploadDir(),
                            "event_chunk_" + mSessionDir.getName() + ".json.deflate");
                    // When deflating fails, the method returns without setting mChunkWritten, so
                    // run() keeps the directory for a later retry.
                    if (!Compressor.deflate(eventChunkJson.toString(), targetFile)) {
                        return;
                    }
                } else {
                    File targetFile
                            = new File(Utils.getPendingUploadDir(),
                            "event_chunk_" + mSessionDir.getName() + ".json");
                    Utils.saveJsonToFile(eventChunkJson, targetFile, true);
                }
                // Reached only after the chunk file was written without an exception.
                mChunkWritten = true;
            } catch (JSONException e) {
                Log.v("SessionRecovery: failed to write event chunk to json", e);
            } catch (IOException e) {
                Log.v("SessionRecovery: failed to write event chunk to file", e);
            }
            Log.v("SessionRecovery: succeeded to save event chunk to file.");
        }
    }
}
