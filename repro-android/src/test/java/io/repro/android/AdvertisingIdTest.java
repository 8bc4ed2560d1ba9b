package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.repro.stubs.BackendStandIn;

/** AAID collection on (manifest meta-data) on a host without Google Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdvertisingIdTest.App.class)
public class AdvertisingIdTest {
    public static class App extends TestApp {
        @Override
        public void onCreate() {
            Backend.metaData(this).putBoolean("io.repro.android.AAIDCollectionEnabled", true);
            super.onCreate();
        }
    }

    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // No in-app campaigns: this test's SDK logs come from session ends (and its own crash) only.
        backend = Backend.start(Backend.dataWith("apps.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void withoutPlayServicesTheSessionGoesOnWithoutAnId() throws Exception {
        Backend.startActivity(Activity.class).pause().stop();
        Backend.await("chunk and SDK log", () -> !backend.getEventChunks().isEmpty() && !backend.getLogs().isEmpty());
        assertEquals("", backend.getEventChunks().get(0).getJSONObject("context").optString("idfa"));
        assertEquals(1, backend.getEventsNamed("___repro___move_to_background").size());
        // The request went through the real Play services client, which found no Play services.
        String logs = new JSONObject(backend.getLogs().get(0)).getJSONArray("logs").toString();
        assertTrue(logs.contains("Exception while requesting AAID"));
        assertTrue(logs.contains("GooglePlayServicesNotAvailableException"));
    }
}
