package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.repro.stubs.BackendStandIn;

/** Job 6: the push token reaches the backend as push_token in the chunk context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTokenTest {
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
    public void tokenFromFirebaseAndFromTheAppReachTheBackend() throws Exception {
        ActivityController<Activity> activity = Backend.startActivity(Activity.class);
        Backend.await("configuration", () -> !backend.getConfigurationRequests().isEmpty());

        Repro.enablePushNotification();
        shadowOf(Looper.getMainLooper()).idle(); // the token task's listener runs on the main thread
        activity.pause().stop();
        String firebaseToken = FirebaseMessaging.getInstance().getToken().getResult();
        Backend.await("Firebase token", () -> backend.getPushTokens().containsValue(firebaseToken));

        // The app passes a token of its own: it replaces the first in the next session's chunk.
        activity = Backend.startActivity(Activity.class);
        Backend.await("second configuration", () -> backend.getConfigurationRequests().size() == 2);
        Repro.setPushRegistrationID("app-token-42");
        activity.pause().stop();
        Backend.await("app's token", () -> backend.getPushTokens().containsValue("app-token-42"));
        assertEquals(1, backend.getPushTokens().size());
    }
}
