/*
 * Builds its own campaign list before starting the backend: a data directory with apps.json and
 * dialog.png, then campaigns.json holding four campaigns under the key 1001. With foreground
 * messages disabled, show_bad must show only good-1, while the carousel campaign and the one
 * without panels are dropped. Re-enabling foreground messages then shows launch-1, whose trigger
 * is the app launch event, on the same activity without any new event.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import io.repro.android.message.DialogFragment;
import io.repro.stubs.BackendStandIn;

/**
 * Job 9: the message shown when the app comes to the foreground is held back while the app has
 * disabled it and shows once enabled; campaigns of an unknown kind or without a panel are dropped
 * while the others still work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InAppForegroundAndBadCampaignsTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The images directory is created first so dialog.png has somewhere to go.
        Path data = Backend.dataWith("apps.json");
        Files.createDirectories(data.resolve("images"));
        Backend.addData(data, "images/dialog.png");
        // By priority, bad-kind-1 and no-panel-1 at 90 outrank good-1 at 50, so good-1 can only
        // show if both are dropped and handling goes on.
        JSONArray campaigns = new JSONArray()
                .put(campaign("bad-kind-1", "carousel", "show_bad", 90, panel("Never shown", "")))
                .put(campaign("no-panel-1", "dialog", "show_bad", 90, null))
                .put(campaign("good-1", "dialog", "show_bad", 50, panel("Still here", "${server}/images/dialog.png")))
                .put(campaign("launch-1", "dialog", "___repro___app_launch_and_web_session_start", 50, panel("Welcome back", "")));
        Files.write(data.resolve("campaigns.json"),
                new JSONObject().put("1001", campaigns).toString().getBytes(StandardCharsets.UTF_8));
        backend = Backend.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void foregroundMessageWaitsWhileDisabledAndBadCampaignsAreDropped() throws Exception {
        // Called before the activity starts, so the launch event's message is held back from the
        // start.
        Repro.disableInAppMessagesOnForegroundTransition();
        Activity activity = Backend.startActivity(Activity.class).get();
        Backend.awaitCampaigns(backend);

        // Handled after the foreground event, show_bad shows the one good campaign of its three:
        // the foreground message stayed back, and the other two were dropped (the panel-less one
        // outranks it) without stopping the in-app message actor.
        Repro.track("show_bad");
        Backend.await("good campaign", () -> Backend.shownDialog(activity, DialogFragment.class) != null);
        Dialog dialog = Backend.shownDialog(activity, DialogFragment.class);
        assertEquals("Still here", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_title"))));
        // The good dialog is closed first so that the next dialog seen can only be the foreground
        // message.
        dialog.findViewById(Backend.id("io_repro_android_message_close_button")).performClick();
        Backend.await("closed", () -> activity.getFragmentManager()
                .findFragmentByTag(DialogFragment.class.getCanonicalName()) == null);

        // Enabled again, the foreground message shows on the front activity.
        Repro.enableInAppMessagesOnForegroundTransition();
        // Nothing is tracked and no activity started here: re-enabling alone must bring launch-1.
        Backend.await("foreground message", () -> Backend.shownDialog(activity, DialogFragment.class) != null);
        dialog = Backend.shownDialog(activity, DialogFragment.class);
        assertEquals("Welcome back", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_title"))));
        // Never shown is the header of bad-kind-1; finding no such text shows that campaign stayed
        // dropped.
        assertNull(Backend.findText(activity, "Never shown"));
    }

    /**
     * Builds an event-triggered campaign whose variant group is vg- plus the id, e.g. vg-good-1; a
     * null panel leaves the panels key out entirely, the shape no-panel-1 needs.
     */
    private static JSONObject campaign(String id, String kind, String event, int priority, JSONObject panel) throws Exception {
        JSONObject c = new JSONObject().put("id", id).put("variant_group_id", "vg-" + id).put("kind", kind)
                .put("priority", priority)
                .put("trigger", new JSONObject().put("type", "event").put("condition", new JSONObject().put("event_name", event)));
        return panel == null ? c : c.put("panels", new JSONArray().put(panel));
    }

    /**
     * All panels share body, button, colors and timestamp; only header and image_url vary, and an
     * empty string is passed where no image is wanted.
     */
    private static JSONObject panel(String header, String imageUrl) throws Exception {
        return new JSONObject().put("header", header).put("body", "From the test's data").put("image_url", imageUrl)
                .put("cta_primary", "OK").put("window_bg_color", "000000B3").put("dialog_bg_color", "FFFFFFFF")
                .put("header_text_color", "303030FF").put("body_text_color", "303030FF")
                .put("cta_primary_text_color", "FFFFFFFF").put("cta_primary_bg_color", "303030FF")
                .put("cta_secondary_text_color", "FFFFFFFF").put("cta_secondary_bg_color", "808080FF")
                .put("updated_at", "2024-01-01T00:00:00.000Z");
    }
}
