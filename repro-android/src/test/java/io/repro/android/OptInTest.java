/*
 * Runs one activity session against the backend. One event is tracked and the user opts out before
 * it is uploaded; an event and a profile update follow while opted out; then the user opts back in
 * and tracks again. Ending the session flushes uploads, after which only the post-opt-in event and
 * the session events may appear.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.repro.stubs.BackendStandIn;

/** Opting out drops pending events and stops tracking; opting in again resumes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OptInTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void optOutPurgesAndStopsTrackingAndOptInResumes() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        // This waits until the first chunk has arrived, so "pending" is still queued and not yet
        // sent when the opt-out comes.
        Backend.await("first chunk", () -> !backend.getEventsNamed("___repro___move_to_foreground").isEmpty());

        Repro.track("pending");
        Repro.optIn(false);
        Repro.track("while_out");
        Repro.setStringUserProfile("while_out", "x");
        Thread.sleep(4000); // longer than the stand-in app's 3 s upload interval

        Repro.optIn(true);
        Repro.track("after_in");
        // Pausing and stopping ends the session, and the background event shows that the final
        // upload has arrived.
        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        assertTrue(backend.getEventsNamed("pending").isEmpty());
        assertTrue(backend.getEventsNamed("while_out").isEmpty());
        // The profile update made while opted out is never sent.
        assertTrue(backend.getEventsNamed("___repro___update_user_profile").isEmpty());
        assertEquals(1, backend.getEventsNamed("after_in").size());
        // The first foreground event plus a second one shows that opting back in records a new
        // foreground.
        assertEquals(2, backend.getEventsNamed("___repro___move_to_foreground").size());
    }
}
