/*
 * Checks that an icon campaign loaded from a Base64 JSON string shows as an image over the front
 * activity, moves to the next activity after a pause, and on tap records its CTA event, opens its
 * URL and goes away. The custom application stores a timestamp for icon-0 in the icon preferences
 * before the base startup runs, so of the two data sets loaded only icon-1 may show. The helpers
 * iconImage and bitmapImage find the visible bitmap ImageView among the window manager's root
 * views, and every presence or absence check goes through them.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;

import io.repro.android.actor.Stage;
import io.repro.android.message.IconFragment;
import io.repro.stubs.BackendStandIn;

/** Job 11: an icon campaign loaded from its raw string shows on the front activity after its event. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IconCampaignTest.EarlierRunApp.class)
public class IconCampaignTest {
    /** The test host after an earlier run that blacklisted icon-0 forever, stored as the SDK stores it. */
    public static class EarlierRunApp extends TestApp {
        /**
         * Writes the entry before calling the base onCreate, so it already exists when anything
         * that onCreate starts reads it.
         */
        @Override
        public void onCreate() {
            try {
                // The file name ends in the uppercase hex SHA-1 of an empty byte array, two digits
                // per byte from %02X, the name for the state with no user ID.
                StringBuilder noUserIdSha1 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(new byte[0])) {
                    noUserIdSha1.append(String.format("%02X", b));
                }
                // commit writes synchronously; the key is the icon id and the value the current
                // time in milliseconds.
                getSharedPreferences("io.repro.icon." + noUserIdSha1, MODE_PRIVATE).edit()
                        .putLong("icon-0", System.currentTimeMillis()).commit();
            } catch (NoSuchAlgorithmException e) {
                // SHA-1 must be supported by every Java platform, so this only turns the checked
                // exception into a test failure.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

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
    public void iconShowsOnTheFrontActivityAfterItsEventAndItsTapRecordsAndOpens() throws Exception {
        ActivityController<Activity> first = Backend.startActivity(Activity.class);
        Backend.awaitCampaigns(backend);
        JSONObject icon = new JSONObject()
                .put("icon_type", "image").put("icon_group", "group-1").put("icon_id", "icon-1")
                .put("position", "bottom_right").put("size_ratio", 0.2).put("vertical_inset", 0.05)
                .put("horizontal_inset", 0.05).put("ignore_security_insets", false).put("persistent", false)
                .put("close_button_position", "right").put("image_url", backend.getBaseUrl() + "/images/banner.png")
                .put("screen_show_on", new JSONArray().put("show_icon"))
                .put("screen_hide_on", new JSONArray().put("hide_icon"))
                .put("should_blacklist", "session").put("cta_event", "icon_tapped").put("cta_url", "https://example.com/icon");
        // Copying through toString gives an independent object, so putting group-0 and icon-0
        // leaves icon unchanged; the two differ only in group and id.
        JSONObject blacklisted = new JSONObject(icon.toString()).put("icon_group", "group-0").put("icon_id", "icon-0");
        // The raw string is the Base64 of the UTF-8 JSON array, with the blacklisted entry first
        // and icon-1 second.
        String raw = Base64.getEncoder().encodeToString(new JSONArray().put(blacklisted).put(icon).toString().getBytes(StandardCharsets.UTF_8));
        Stage.stage().iconPresenter().loadIconDataSetsFromRawString(raw);

        Repro.track("show_icon");
        Backend.await("icon on screen", () -> iconImage(first.get()) != null);
        // The sleep and the idle let late posts on the main thread finish before counting, so a
        // second icon fragment added late would be caught.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one IconFragment: the stored entry for icon-0 keeps it from showing.
        assertEquals(1, first.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof IconFragment).count());
        assertNotNull(((BitmapDrawable) iconImage(first.get()).getDrawable()).getBitmap());

        // It follows the front activity: it waits while none is in front, then shows on the next one.
        first.pause();
        // Pausing leaves no activity in front, so the fragment must leave the first activity
        // before any other activity starts.
        Backend.await("icon off the paused activity", () -> first.get().getFragmentManager().getFragments()
                .stream().noneMatch(f -> f instanceof IconFragment));
        // No second show_icon is tracked: the icon must come back on this activity by itself.
        Activity activity = Backend.startActivity(Activity.class).get();
        Backend.await("icon on the next activity", () -> iconImage(activity) != null);

        // A tap records the CTA event with the icon's id, opens its URL and takes the icon away.
        iconImage(activity).performClick();
        // The CTA event carries the icon's id as icon_message_id.
        Backend.await("CTA event", () -> !backend.getEventsNamed("icon_tapped").isEmpty());
        assertEquals("icon-1", backend.getEventsNamed("icon_tapped").get(0).getJSONObject("properties").getString("icon_message_id"));
        // Idling runs whatever the tap posted; the URL's intent is then read from the application,
        // not from the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/icon",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it slides out
        Backend.await("icon gone", () -> activity.getFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof IconFragment));
        // Both the fragment and its visible image must be gone.
        assertNull(iconImage(activity));
    }

    /** The icon's image in a popup window over the activity (its first ImageView showing a bitmap). */
    private static ImageView iconImage(Activity activity) {
        // Walks each root view registered with the activity's window manager, in order, and
        // returns the first match.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ImageView image = bitmapImage(root);
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    private static ImageView bitmapImage(View view) {
        // Only a shown ImageView holding a BitmapDrawable counts, so other drawables and views
        // that are hidden or in hidden parents are skipped.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && view.isShown()) {
            return (ImageView) view;
        }
        // The loop condition checks for ViewGroup each time, so a plain view runs no iterations;
        // the search is depth first, first child first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = bitmapImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
