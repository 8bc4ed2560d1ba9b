/*
 * Runs a dialog campaign and a banner campaign against a backend started once for the class. The
 * dialog is triggered, its texts and image request checked, and its primary button tapped, after
 * which the test expects a VIEW intent, a CTA event and the dialog closing. The dialog's event is
 * then tracked again together with the banner's to show the dialog doesn't come back. The banner
 * is tapped with a synthesized down and up touch, and since its URL matches the registered regex,
 * the URL goes to the callback list instead of starting an activity.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.repro.android.message.BannerFragment;
import io.repro.android.message.DialogFragment;
import io.repro.stubs.BackendStandIn;

/** Job 9: dialog and banner campaigns from the stand-in, shown on their events; CTAs; shown once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InAppDialogAndBannerTest {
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
    public void dialogAndBannerShowOnTheirEventsTheirCtasTrackAndOpenAndTheyShowOnce() throws Exception {
        List<Uri> opened = new ArrayList<>();
        Repro.addOpenUrlFilterRegEx("https://example\\.com/banner.*");
        // Each URL the SDK hands to the callback is appended to opened, which the banner step
        // counts.
        Repro.setOpenUrlCallback(opened::add);
        Activity activity = Backend.startActivity(Activity.class).get();
        Backend.awaitCampaigns(backend);

        // The dialog: title, body and both buttons from the campaign's panel, its image from the stand-in.
        Repro.track("show_dialog");
        Backend.await("dialog", () -> Backend.shownDialog(activity, DialogFragment.class) != null);
        Dialog dialog = Backend.shownDialog(activity, DialogFragment.class);
        assertEquals("Dialog title", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_title"))));
        assertEquals("A dialog with two buttons", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_subtext"))));
        assertEquals("Open", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_button_1"))));
        assertEquals("Later", Backend.text(dialog.findViewById(Backend.id("io_repro_android_message_button_2"))));
        // The image request must name dialog.png, showing the panel's image was fetched from the
        // backend.
        assertTrue(backend.getRequests("image").stream().anyMatch(r -> "dialog.png".equals(r.get("name"))));

        // Its primary CTA opens its URL, records its event and the click, and closes it.
        dialog.findViewById(Backend.id("io_repro_android_message_button_1")).performClick();
        // The dialog's URL is not filtered, so it arrives as an intent started from the activity.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/open", view.getDataString());
        Backend.await("CTA event", () -> !backend.getEventsNamed("dialog_open_tapped").isEmpty());
        assertEquals("dialog-1", backend.getEventsNamed("dialog_open_tapped").get(0)
                .getJSONObject("properties").getString("in_app_message_id"));
        Backend.await("dialog closed", () -> Backend.shownDialog(activity, DialogFragment.class) == null);

        // Shown once: its event again brings nothing, while the banner's event (handled after it) shows the banner.
        Repro.track("show_dialog");
        Repro.track("show_banner");
        Backend.await("banner", () -> activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BannerFragment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it slides in after 500 ms
        // Checked only after the banner is in and the looper has run a further second, so a late
        // dialog from the repeated event would be seen.
        assertNull(activity.getFragmentManager().findFragmentByTag(DialogFragment.class.getCanonicalName()));

        // A tap on the banner hands its URL, which matches the app's filter, to the open-URL callback.
        View banner = Backend.findText(activity, "A banner from the stand-in backend");
        // The touch pair goes to the text's parent, 50 ms apart, at the local point (10, 10).
        View wrapper = (View) banner.getParent();
        long t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Exactly one URL reached the callback and no activity was started: the filter took over
        // the opening.
        assertEquals(1, opened.size());
        assertEquals("https://example.com/banner", opened.get(0).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two click events are expected: the dialog's primary CTA and this banner tap.
        Backend.await("click events", () -> backend.getEventsNamed("___repro___click_in_app_message_button").size() == 2);
        Backend.await("banner gone", () -> activity.getFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof BannerFragment));
    }
}
