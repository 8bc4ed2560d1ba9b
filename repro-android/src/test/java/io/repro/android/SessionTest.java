/*
 * Runs one foreground/background cycle against the backend and checks the uploads. It checks the
 * token of the configuration request and picks the chunk holding the background event. In that
 * chunk the foreground event must come before the background event, and the context must carry the
 * session and device fields. Every event_chunks upload must have been sent deflated and answered
 * 200.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SessionTest {
    private static final String FOREGROUND = "___repro___move_to_foreground";
    private static final String BACKGROUND = "___repro___move_to_background";

    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** A foreground/background cycle: configuration, then one deflated chunk with both session events and the context. */
    @Test
    public void activityStartAndStopUploadsSessionChunk() throws Exception {
        // Pausing and stopping ends the session, which uploads the chunk the test waits for.
        Backend.startActivity(Activity.class).pause().stop();

        Backend.await("session end in a chunk", () -> !backend.getEventsNamed(BACKGROUND).isEmpty());
        assertEquals(Backend.TOKEN, backend.getConfigurationRequests().get(0).getString("token"));

        JSONObject chunk = null;
        // Keeps the last chunk that contains the background event; the wait above ensures there is
        // one.
        for (JSONObject c : backend.getEventChunks()) {
            if (names(c).contains(BACKGROUND)) {
                chunk = c;
            }
        }
        List<String> names = names(chunk);
        // indexOf gives -1 when the foreground event is missing, which fails the first condition;
        // the list is the failure message.
        assertTrue(names.toString(), names.indexOf(FOREGROUND) >= 0 && names.indexOf(FOREGROUND) < names.indexOf(BACKGROUND));

        JSONObject context = chunk.getJSONObject("context");
        String sessionId = context.getString("session_id");
        assertFalse(sessionId.isEmpty());
        // The chunk's session id matches the one on the foreground event.
        assertEquals(sessionId, backend.getEventsNamed(FOREGROUND).get(0).getString("session_id"));
        assertTrue(context.has("user_annotation"));
        assertFalse(context.getString("device").isEmpty());
        assertEquals("android", context.getString("os"));
        assertFalse(context.getString("idfv").isEmpty());

        // App 1001 allows compression: every chunk came deflated and was read.
        List<Map<String, String>> uploads = backend.getRequests("event_chunks");
        assertFalse(uploads.isEmpty());
        for (Map<String, String> upload : uploads) {
            assertEquals("deflate", upload.get("compression-method"));
            assertEquals("200", upload.get("status"));
        }
    }

    private static List<String> names(JSONObject chunk) {
        List<String> names = new ArrayList<>();
        // A chunk without "events" gives null here and so an empty list.
        JSONArray events = chunk.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            // optString gives "" for an event with no name.
            names.add(events.optJSONObject(i).optString("name"));
        }
        return names;
    }
}
