package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import io.repro.stubs.BackendStandIn;

/** deepLinkReceived tracks the link's event; DeepLinkHandler takes tester links of this app only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DeepLinkTest {
    /** DeepLinkHandler's hash of the stand-in app's ID "1001" (its calcHash, worked by hand). */
    private static final String APP_1001_HASH = "298844324";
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
    public void deepLinksAreTrackedAndTesterLinksSetTheProfile() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The app's launcher activity, which DeepLinkHandler relaunches.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(app, Activity.class);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);

        Repro.deepLinkReceived(app, Uri.parse("myapp://open?reproEventKey=opened_from_link"
                + "&reproEventPropertyKey=source&reproEventPropertyValue=mail"));
        Repro.deepLinkReceived(app, Uri.parse("myapp://open?reproEventKey=json_link&reproEventPropertyJson="
                + Uri.encode("{\"campaign\":\"spring\",\"rank\":2,\"flag\":true}")));
        Backend.metaData(app).putString("io.repro.android.RPRDeepLinkCustomParamKey", "ev");
        Repro.deepLinkReceived(app, Uri.parse("myapp://open?ev=custom_key_link&reproEventKey=ignored"));

        DeepLinkHandler wrong = startHandler("rpr-1001://298844325/set_user_profile/v1/___repro___tester_candidate_date");
        assertFalse(wrong.isFinishing());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        DeepLinkHandler handler = startHandler("rpr-1001://" + APP_1001_HASH + "/set_user_profile/v1/___repro___tester_candidate_date");
        assertTrue(handler.isFinishing());
        assertEquals(launcher, shadowOf(handler).getNextStartedActivity().getComponent());

        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        assertEquals("mail", backend.getEventsNamed("opened_from_link").get(0).getJSONObject("properties").getString("source"));
        JSONObject json = backend.getEventsNamed("json_link").get(0).getJSONObject("properties");
        assertEquals("spring", json.getString("campaign"));
        assertEquals(2, json.getInt("rank"));
        assertFalse(json.has("flag"));
        assertEquals(1, backend.getEventsNamed("custom_key_link").size());
        assertTrue(backend.getEventsNamed("ignored").isEmpty());
        JSONObject profile = backend.getUserProfile("device:" + Repro.getDeviceID());
        assertEquals("datetime", profile.getJSONObject("___repro___tester_candidate_date").getString("type"));
    }

    private static DeepLinkHandler startHandler(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(DeepLinkHandler.class, intent).create().get();
    }
}
