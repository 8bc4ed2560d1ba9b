package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SdkLogsAndCrashReportsTest {
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // No in-app campaigns: this test's SDK logs come from session ends (and its own crash) only.
        backend = Backend.start(Backend.dataWith("apps.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static void crashThread(String name) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash probe in " + name);
        }, name);
        thread.start();
        thread.join(10000);
    }

    @Test
    public void sessionLogIsUploadedAtSessionEndAndCrashReportAtNextStart() throws Exception {
        Backend.startActivity(Activity.class).pause().stop();
        Backend.await("SDK log", () -> !backend.getLogs().isEmpty());
        JSONObject log = new JSONObject(backend.getLogs().get(0));
        JSONObject context = log.getJSONObject("context");
        assertEquals(5001, context.getLong("insight_id"));
        assertEquals(backend.getEvents().get(0).getString("session_id"), context.getString("session_id"));
        assertTrue(log.getJSONArray("events").toString().contains("___repro___move_to_background"));
        assertTrue(log.getJSONArray("logs").toString().contains("FOREGROUND"));

        // The session has ended once its uploads are done; crashes from then on are outside a session.
        Backend.await("session end", () -> ShadowLog.getLogsForTag("Repro").stream().anyMatch(l -> l.msg.startsWith("Repro suspended.")));
        // Crashes while in the background; only the io.repro thread's one is reported.
        crashThread("app-worker");
        crashThread("io.repro.CrashProbe");
        Backend.startActivity(Activity.class);
        // The report and the log written at the crash are uploaded at the next start, oldest first.
        Backend.await("crash report and log", () -> backend.getLogs().size() == 2 && !backend.getCrashLogs().isEmpty());
        assertEquals(1, backend.getCrashLogs().size());
        JSONObject crash = new JSONObject(backend.getCrashLogs().get(0));
        assertEquals("io.repro.CrashProbe", crash.getString("thread_name"));
        assertEquals("java.lang.IllegalStateException: crash probe in io.repro.CrashProbe", crash.getString("reason"));
        assertTrue(crash.getString("stack_trace").contains("crashThread"));
        assertEquals(5001, crash.getLong("insight_id"));
        assertFalse(crash.getBoolean("is_session_active"));
        assertTrue(backend.getLogs().get(1).contains("Session ended due to crash in repro thread (io.repro.CrashProbe)"));
    }
}
