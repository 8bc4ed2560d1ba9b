/*
 * Checks that the SDK setup run from TestApp's onCreate leaves a Stage in place, and that starting
 * an activity makes the SDK send a configuration request with the app token and os "android". The
 * backend is started once for the class and stopped after it.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.repro.android.actor.Stage;
import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SetupTest {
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
    public void setupBootsStageAndActivityStartSendsConfiguration() throws Exception {
        assertNotNull(Stage.stage());
        Backend.startActivity(Activity.class);

        // The request goes out asynchronously, so the test waits until the backend has recorded
        // one before reading index 0.
        Backend.await("configuration request", () -> !backend.getConfigurationRequests().isEmpty());
        JSONObject request = backend.getConfigurationRequests().get(0);
        assertEquals(Backend.TOKEN, request.getString("token"));
        assertEquals("android", request.getString("os"));
    }
}
