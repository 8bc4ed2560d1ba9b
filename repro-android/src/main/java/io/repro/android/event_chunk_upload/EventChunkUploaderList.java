/*
 * Keeps a process-wide, synchronized map from session directory name to that session's
 * EventChunkUploader, so that one uploader can be found, replaced or removed per session.
 * clearAllOldSessionEventChunkUploader prunes the map, keeping only the current session's entry
 * and uploaders whose loop is still running.
 */
package io.repro.android.event_chunk_upload;

import io.repro.android.Log;
import io.repro.android.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventChunkUploaderList {
    private EventChunkUploaderList() {
        // nop ctor
    }

    // map of session dir name and EventChunkUploader object
    private static final Map<String, EventChunkUploader> sEventChunkUploads = new HashMap<>();

    public static synchronized EventChunkUploader get(String sessionDirName) {
        return sEventChunkUploads.get(sessionDirName);
    }

    public static synchronized void put(String sessionDirName, EventChunkUploader uploader) {
        sEventChunkUploads.put(sessionDirName, uploader);
    }

    public static synchronized void remove(String sessionDirName) {
        sEventChunkUploads.remove(sessionDirName);
    }

    /**
     * Removes an entry unless its key is the current session directory name or its uploader still
     * reports isKeepUploading.
     */
    public static synchronized void clearAllOldSessionEventChunkUploader() {
        // Remove old EventChunkUploader instances from the static list
        File sessionDir = Session.getCurrentSessionDir();
        // With no current session directory the name is null; no key matches it, so every idle
        // uploader, and every entry with a null uploader, is removed.
        String currentSessionDirName = sessionDir == null ? null : sessionDir.getName();

        Iterator<Map.Entry<String, EventChunkUploader>> iterator =
                sEventChunkUploads.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, EventChunkUploader> entry = iterator.next();

            String oldSessionDirName = entry.getKey();
            EventChunkUploader eventChunkUploader = entry.getValue();

            if (oldSessionDirName != null && oldSessionDirName.equals(currentSessionDirName)) {
                continue;
            }

            // keep uploaders that are still uploading
            if (eventChunkUploader != null && eventChunkUploader.getIsKeepUploading()) {
                continue;
            }

            Log.v("EventChunkUploaderList: will delete old chunk uploader, name: " + oldSessionDirName);
            iterator.remove();
        }
    }
}
