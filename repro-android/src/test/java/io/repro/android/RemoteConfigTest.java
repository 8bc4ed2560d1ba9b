/*
 * Checks remote config against the backend: defaults are set, then a fetch is requested before the
 * activity starts, and the test waits for its status. Fetched values stay hidden until
 * activateFetched and are merged with defaults that have no fetched value. A second fetch in the
 * same session returns ALREADY_FETCHED, and forceReset clears everything. At session end, the
 * activation is sent to the backend as an event carrying the campaign and variant ids.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.repro.android.remoteconfig.RemoteConfig;
import io.repro.android.remoteconfig.RemoteConfigListener.FetchStatus;
import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RemoteConfigTest {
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
    public void fetchedConfigIsActivatedOverDefaultsAndForceResetClearsAll() throws Exception {
        RemoteConfig rc = Repro.getRemoteConfig();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("welcome_text", "Hi (default)");
        defaults.put("only_default", "local");
        rc.setDefaultsFromMap(defaults);
        List<FetchStatus> statuses = new CopyOnWriteArrayList<>();
        // A timeout of 20000 ms.
        rc.fetch(20000, statuses::add);
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);

        Backend.await("fetch result", () -> !statuses.isEmpty());
        assertEquals(Arrays.asList(FetchStatus.SUCCESS), statuses);
        // Fetched values are not visible until activated.
        assertEquals("Hi (default)", rc.get("welcome_text").asString()); // fetched, not active yet
        assertTrue(rc.activateFetched());
        // A second activation finds nothing newly fetched and returns false.
        assertFalse(rc.activateFetched());
        assertEquals("Hello from the stand-in backend", rc.get("welcome_text").asString());
        assertEquals("5", rc.get("max_items").asString());
        // A key with only a default value is still visible after activation.
        assertEquals("local", rc.get("only_default").asString());
        // An unknown key gives a value whose asString is null, not a null value.
        assertNull(rc.get("unknown").asString());
        // The local default keeps its own value even after the fetched one is activated.
        assertEquals("Hi (default)", rc.getLocalDefaultValue("welcome_text").asString());
        // Three fetched keys plus the one default-only key make four.
        assertEquals(new HashSet<>(Arrays.asList("welcome_text", "feature_enabled", "max_items", "only_default")),
                rc.getAllValues().keySet());
        assertEquals("true", rc.getAllValuesWithPrefix("feature").get("feature_enabled").asString());
        // The prefix filter keeps only feature_enabled.
        assertEquals(1, rc.getAllValuesWithPrefix("feature").size());

        rc.fetch(20000, statuses::add); // once per session: answered at once
        Backend.await("second fetch result", () -> statuses.size() == 2);
        assertEquals(FetchStatus.ALREADY_FETCHED, statuses.get(1));

        rc.forceReset();
        // forceReset clears defaults as well as fetched values.
        assertNull(rc.get("welcome_text").asString());
        assertNull(rc.get("only_default").asString());
        assertTrue(rc.getAllValues().isEmpty());

        // The activation of the config's campaign reaches the backend as an event.
        activity.pause().stop();
        Backend.await("activation event", () -> !backend.getEventsNamed("___repro___get_remote_config").isEmpty());
        JSONObject activated = backend.getEventsNamed("___repro___get_remote_config").get(0).getJSONObject("properties");
        assertEquals("301", activated.getString("campaign_id"));
        assertEquals("1", activated.getString("variant_id"));
    }
}
