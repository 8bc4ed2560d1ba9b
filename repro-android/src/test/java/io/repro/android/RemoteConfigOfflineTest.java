/*
 * With no backend running, a fetch with a 1500 ms timeout reports TIMEOUT_REACHED exactly once,
 * there is nothing to activate, and the JSON defaults are the only values.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.repro.android.remoteconfig.RemoteConfig;
import io.repro.android.remoteconfig.RemoteConfigListener.FetchStatus;

/** The backend is down (no stand-in started): the fetch times out and the defaults stay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RemoteConfigOfflineTest {

    @Test
    public void fetchTimesOutAndDefaultsStay() throws Exception {
        RemoteConfig rc = Repro.getRemoteConfig();
        assertTrue(rc.setDefaultsFromJsonString("{\"welcome_text\": \"Hi (default)\"}"));
        // The earlier defaults survive the refused string, as the checks at the end show.
        assertFalse(rc.setDefaultsFromJsonString("not json")); // refused; the defaults stay
        // A copy-on-write list, because the listener may add to it from another thread while the
        // test polls.
        List<FetchStatus> statuses = new CopyOnWriteArrayList<>();
        // The fetch is requested before the activity starts; its result comes after the start.
        rc.fetch(1500, statuses::add);
        Backend.startActivity(Activity.class);

        Backend.await("fetch result", () -> !statuses.isEmpty());
        assertEquals(Arrays.asList(FetchStatus.TIMEOUT_REACHED), statuses);
        // Nothing was fetched, so activation reports false.
        assertFalse(rc.activateFetched());
        assertEquals("Hi (default)", rc.get("welcome_text").asString());
        assertEquals(1, rc.getAllValues().size());
    }
}
