package io.repro.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import io.repro.stubs.BackendStandIn;

/**
 * Runs the example app through one foreground/background cycle against the backend stand-in and
 * prints what the backend received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
    /** The port that src/main/assets/repro.config.json points at. */
    private static final int PORT = 18812;
    private static final String FOREGROUND = "___repro___move_to_foreground";
    private static final String BACKGROUND = "___repro___move_to_background";

    @Test
    public void foregroundBackgroundCycle() throws Exception {
        BackendStandIn backend = BackendStandIn.start(null, PORT);
        try {
            // The app is up: ExampleApplication.onCreate has called Repro.setup. Open the screen,
            // then leave it; the SDK ends the session shortly after the app goes to the background.
            ActivityController<MainActivity> screen = startInAppTask(MainActivity.class);
            screen.pause().stop();
            await("the session's end", () -> !backend.getEventsNamed(BACKGROUND).isEmpty());

            System.out.println("== Configuration request\n" + backend.getConfigurationRequests().get(0).toString(2));
            System.out.println("== Session events");
            for (JSONObject event : backend.getEvents()) {
                if (FOREGROUND.equals(event.optString("name")) || BACKGROUND.equals(event.optString("name"))) {
                    System.out.println(event.optString("tracked_at") + "  " + event.optString("name")
                            + "  session " + event.optString("session_id"));
                }
            }
            for (JSONObject chunk : backend.getEventChunks()) {
                System.out.println("== Chunk context (" + chunk.getJSONArray("events").length() + " events)\n"
                        + chunk.getJSONObject("context").toString(2));
            }
            System.out.println("== Chunk uploads " + backend.getRequests("event_chunks"));
        } finally {
            backend.stop();
        }
    }

    /**
     * Builds the activity in a task that the OS lists as the app's own, as a launcher start does
     * (the SDK follows only activities of the app's tasks), and brings it to the front.
     */
    private static <T extends android.app.Activity> ActivityController<T> startInAppTask(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = controller.get().getTaskId();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return controller.setup();
    }

    /** Runs the main looper until the condition holds; the SDK works on its own threads. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
