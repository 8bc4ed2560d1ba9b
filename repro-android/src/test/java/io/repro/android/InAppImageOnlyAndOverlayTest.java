package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Collections;

import io.repro.android.message.DialogImageOnlyFragment;
import io.repro.android.message.OverlayFragment;
import io.repro.android.message.data.ImageStore;
import io.repro.stubs.BackendStandIn;

/**
 * Job 9: the image-only dialog (an occurrence trigger: the 2nd view_item of the session) and the
 * overlay (a property trigger: purchase with amount >= 1000) from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class InAppImageOnlyAndOverlayTest {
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
    public void imageOnlyDialogOnSecondOccurrenceAndOverlayOnPropertyThreshold() throws Exception {
        Activity activity = Backend.startActivity(Activity.class).get();
        Backend.awaitCampaigns(backend);
        // The configuration's image_download_timeout (4000 ms) is the one in force for message images.
        Method timeout = ImageStore.class.getDeclaredMethod("getImageDownloadTimeout");
        timeout.setAccessible(true);
        assertEquals(4000L, timeout.invoke(null));

        // Neither the 1st view_item nor a purchase below the threshold shows anything: the 2nd
        // view_item (handled after them) is what shows the image-only dialog.
        Repro.track("view_item");
        Repro.track("purchase", Collections.<String, Object>singletonMap("amount", 500));
        Repro.track("view_item");
        Backend.await("image-only dialog", () -> Backend.shownDialog(activity, DialogImageOnlyFragment.class) != null);
        assertNull(activity.getFragmentManager().findFragmentByTag(OverlayFragment.class.getCanonicalName()));
        Dialog imageOnly = Backend.shownDialog(activity, DialogImageOnlyFragment.class);
        ImageView image = imageOnly.findViewById(Backend.id("io_repro_android_message_image"));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(backend.getRequests("image").stream().anyMatch(r -> "dialog.png".equals(r.get("name"))));

        // A tap on the image is its CTA: it opens the panel's URL and closes the dialog.
        image.performClick();
        assertEquals("https://example.com/image", shadowOf(activity).getNextStartedActivity().getDataString());
        Backend.await("image-only dialog closed", () -> activity.getFragmentManager()
                .findFragmentByTag(DialogImageOnlyFragment.class.getCanonicalName()) == null);

        // A purchase at the threshold shows the overlay with its title, body and two buttons.
        Repro.track("purchase", Collections.<String, Object>singletonMap("amount", "1000"));
        Backend.await("overlay", () -> Backend.shownDialog(activity, OverlayFragment.class) != null);
        Dialog overlay = Backend.shownDialog(activity, OverlayFragment.class);
        assertEquals("Thank you", Backend.text(overlay.findViewById(Backend.id("io_repro_android_message_title"))));
        assertEquals("An overlay for big purchases", Backend.text(overlay.findViewById(Backend.id("io_repro_android_message_subtext"))));
        assertEquals("OK", Backend.text(overlay.findViewById(Backend.id("io_repro_android_message_button_1"))));
        assertEquals("Close", Backend.text(overlay.findViewById(Backend.id("io_repro_android_message_button_2"))));

        // The secondary button has no URL: it opens nothing, records the click and closes the overlay.
        overlay.findViewById(Backend.id("io_repro_android_message_button_2")).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Backend.await("overlay closed", () -> activity.getFragmentManager()
                .findFragmentByTag(OverlayFragment.class.getCanonicalName()) == null);
        Backend.await("presented and click events", () ->
                backend.getEventsNamed("___repro___show_in_app_message").size() == 2
                        && backend.getEventsNamed("___repro___click_in_app_message_button").size() == 2);
    }
}
