/*
 * Builds one upload payload from a set of stored event files plus a context object. The
 * constructor loads each file, rewrites its tracked_at time using the time offset, and appends it
 * to the events array, deleting files that cannot be parsed or dated so that they are not read
 * again. While loading it records whether any event requires the user profile and whether a
 * background event is present; getEventChunkJSON then assembles the final object from that state.
 */
package io.repro.android.event_chunk_upload;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Session;
import io.repro.android.Utils;
import io.repro.android.util.EventChunkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventChunk {
    /**
     * Event names whose presence makes getEventChunkJSON attach the current user profile under
     * "user".
     */
    private static final Set<String> UPLOAD_EVENTS_WITH_USER_PROFILE = new HashSet<String>() {
        {
            add("___repro___move_to_foreground");
            add("___repro___update_user_profile");
        }
    };

    private JSONArray eventsJSON = new JSONArray();
    private JSONObject contextJSON;
    private boolean needToUploadUserProfile = false;
    /**
     * Read by the uploader: a chunk with a background event deletes the whole session directory
     * once it is handled, and is the only kind of chunk that counts retries.
     */
    boolean hasBackgroundEvent = false;

    /**
     * Initialize a EventChunk instance.
     * @param eventFiles    the list of the Event file object
     * @param contextJSON   the Context JSONObject
     * @param offset        time offset
     */
    EventChunk(File[] eventFiles, JSONObject contextJSON, long offset) {
        this.contextJSON = contextJSON;

        for (File eventFile : eventFiles) {
            try {
                JSONObject eventJSON = Utils.loadJSON(new FileInputStream(eventFile));

                if (eventJSON == null) {
                    Log.v("EventChunk: failed to load json from event file.");
                    Utils.deleteFile(eventFile);
                    continue;
                }

                // The stored time goes through the offset correction and then the UTC time-zone
                // fix; a null or empty result discards the event and deletes its file.
                String time = eventJSON.getString("tracked_at");
                time = EventChunkUtils.getFixedTime(time, offset);
                time = EventChunkUtils.fixUTCTimeZoneInDateString(time);

                if (time == null || time.isEmpty()) {
                    Log.v("EventChunk: failed to get fixed time.");
                    Utils.deleteFile(eventFile);
                    continue;
                }

                eventJSON.put("tracked_at", time);


                String eventName = eventJSON.getString("name");
                // Both flags are sticky: once any event sets them, later events in the same chunk
                // cannot clear them.
                if (!needToUploadUserProfile) {
                    needToUploadUserProfile = UPLOAD_EVENTS_WITH_USER_PROFILE.contains(eventName);
                }
                if (!hasBackgroundEvent) {
                    hasBackgroundEvent = eventName.equals("___repro___move_to_background");
                }
                eventsJSON.put(eventJSON);

            } catch (FileNotFoundException e) {
                // A missing file only triggers an assertion; nothing is deleted and the event is
                // not added.
                Assert.assertFailed("EventFileUtil: Failed to load an event file.", e);
            } catch (JSONException | NullPointerException e) {
                // Malformed JSON or a missing "tracked_at" or "name" field deletes the file, so
                // that the broken event is dropped and not retried.
                Log.v("EventFileUtil: Failed to get data from json.", e);
                Utils.deleteFile(eventFile);
            }
        }
    }

    boolean hasEvents() {
        return eventsJSON.length() != 0;
    }

    /**
     * Returns {"schema_version": 1, "context", "events"} plus "user" when needed, or null if any
     * put throws JSONException.
     */
    JSONObject getEventChunkJSON() {
        JSONObject json;

        try {
            json = new JSONObject() {{
                put("schema_version", 1);
                put("context", contextJSON);
                put("events", eventsJSON);

                if (needToUploadUserProfile) {
                    put("user", Session.buildUserProfile());
                }
            }};

        } catch (JSONException e) {
            json = null;
            Assert.assertFailed("Failed to build event chunk json.", e);
        }

        return json;
    }
}
