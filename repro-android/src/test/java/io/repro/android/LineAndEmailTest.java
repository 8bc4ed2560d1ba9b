/*
 * Calls the LINE ID and e-mail channel APIs before and after a user ID is set, ends the session by
 * pausing and stopping the activity, then compares the events the backend received. Before
 * setUserID, link and subscribe calls must produce nothing while unlink and unsubscribe do; after
 * it, an empty channel ID, channel 0 and channel -1 must produce nothing. The lines and channels
 * helpers flatten each event's properties so a whole list compares against one expected string.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.repro.stubs.BackendStandIn;

/** LINE ID links and e-mail channel subscriptions arrive as internal events; refused calls don't. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LineAndEmailTest {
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
    public void lineAndEmailChannelEventsArrive() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        // Without a user ID, linking and subscribing are refused; unlinking and unsubscribing are not.
        Repro.linkLineID("U-refused", "C1");
        Repro.subscribeEmailChannel(5);
        Repro.unlinkLineID("U-unlinked", "C3");
        Repro.unsubscribeEmailChannel(7);

        Repro.setUserID("line-user");
        Repro.linkLineID("U-linked", "C2");
        Repro.linkLineID("U-refused", "");
        Repro.subscribeEmailChannel(6);
        Repro.subscribeEmailChannel(0);
        Repro.unsubscribeEmailChannel(-1);

        // The test waits for the background event before reading the channel events.
        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        // Each list must hold exactly one entry, e.g. [U-linked/C2], so none of the refused calls
        // slipped in.
        assertEquals("[U-linked/C2]", lines("___repro___link_line_id").toString());
        assertEquals("[U-unlinked/C3]", lines("___repro___unlink_line_id").toString());
        assertEquals("[6]", channels("___repro___subscribe_email_channel").toString());
        assertEquals("[7]", channels("___repro___unsubscribe_email_channel").toString());
    }

    private static List<String> lines(String name) throws Exception {
        List<String> res = new ArrayList<>();
        for (JSONObject e : backend.getEventsNamed(name)) {
            JSONObject p = e.getJSONObject("properties");
            // Formats each link as user/channel, the form of the expected strings.
            res.add(p.getString("line_provided_user_id") + "/" + p.getString("line_provided_channel_id"));
        }
        return res;
    }

    private static List<Long> channels(String name) throws Exception {
        List<Long> res = new ArrayList<>();
        for (JSONObject e : backend.getEventsNamed(name)) {
            // getLong makes each entry a number, so the list prints as [6] or [7].
            res.add(e.getJSONObject("properties").getLong("email_channel_id"));
        }
        return res;
    }
}
