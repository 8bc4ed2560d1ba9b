/*
 * Checks the token path and the date unit of the Unity bridge. No configuration request is
 * expected until startSession passes the token, and a date profile given as a long is read as
 * epoch milliseconds.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.repro.stubs.BackendStandIn;

/** An app named UnityApplication is set up without a token; UnityBridge.startSession completes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UnityApplication.class)
public class UnityApplicationTest {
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
    public void startSessionCompletesSetupAndDatesAreMilliseconds() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        UnityBridge.startSession(Backend.TOKEN);
        Backend.await("configuration request", () -> !backend.getConfigurationRequests().isEmpty());
        assertEquals(Backend.TOKEN, backend.getConfigurationRequests().get(0).getString("token"));

        // 86400000 ms is one day after the epoch, so the backend should hold 1970-01-02; read as
        // seconds it would be 1000 days later.
        UnityBridge.setDateUserProfile("joined", 86400000L);
        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        // With no user ID set, the profile is keyed by "device:" plus the device ID.
        assertEquals("1970-01-02 00:00:00.000", backend.getUserProfile("device:" + Repro.getDeviceID())
                .getJSONObject("joined").getString("value"));
    }
}
