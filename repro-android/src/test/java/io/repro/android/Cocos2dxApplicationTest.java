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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.repro.stubs.BackendStandIn;

/**
 * An app named Cocos2dxApplication is set up without a token; Cocos2dxBridge.startSession completes
 * it. The bridge tracks JSON properties and takes dates in seconds (its log level: LogLevelTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Cocos2dxApplication.class)
public class Cocos2dxApplicationTest {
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
    public void bridgeStartsSessionTracksAndSetsDatesInSeconds() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        Cocos2dxBridge.startSession(Backend.TOKEN);
        Backend.await("configuration request", () -> !backend.getConfigurationRequests().isEmpty());
        assertEquals(Backend.TOKEN, backend.getConfigurationRequests().get(0).getString("token"));

        Cocos2dxBridge.trackWithProperties("cocos_event", "{\"level\":3,\"stage\":\"boss\"}");
        Cocos2dxBridge.trackWithProperties("broken_json", "{level:");
        Cocos2dxBridge.setDateUserProfile("joined", 86400L);

        activity.pause().stop();
        Backend.await("session end", () -> !backend.getEventsNamed("___repro___move_to_background").isEmpty());

        JSONObject props = backend.getEventsNamed("cocos_event").get(0).getJSONObject("properties");
        assertEquals(3, props.getInt("level"));
        assertEquals("boss", props.getString("stage"));
        assertTrue(backend.getEventsNamed("broken_json").isEmpty());
        assertEquals("1970-01-02 00:00:00.000", backend.getUserProfile("device:" + Repro.getDeviceID())
                .getJSONObject("joined").getString("value"));
    }
}
