/*
 * Checks which log priorities reach logcat for each level set through Cocos2dxBridge.setLogLevel
 * and Repro.setLogLevel. shownPriorities provokes four known SDK messages, one each at DEBUG,
 * INFO, WARN and ERROR, then keeps only those texts from the captured logs with tag Repro. Since
 * logging goes through the logger actor, loggerIdle runs before clearing and after probing, so no
 * earlier line leaks in and no probe line is missed.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.repro.android.actor.Stage;
import io.repro.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LogLevelTest {
    /**
     * Exact texts of the four probe messages; matching by text ignores any other SDK logging.
     */
    private static final List<String> PROBES = Arrays.asList(
            "OpenUrlFilter cannot be null or empty",
            "URL pattern '^probe' is set in OpenUrlFilter.",
            "Remote config or local defaults both did not contain a value for key: probe",
            "Remote config lookup key can't be null");
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Waits until the logger actor has handled everything queued so far. */
    private static void loggerIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The deferred block runs after everything queued before it, so its count-down marks the
        // queue drained; the 10-second bound turns a stuck actor into a failure.
        Stage.stage().logger().appendDeferBlock(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Has the SDK log one line each at DEBUG, INFO, WARN, ERROR; returns the priorities that reach logcat. */
    private static List<Integer> shownPriorities() throws InterruptedException {
        loggerIdle();
        ShadowLog.clear();
        // The four calls match the texts in PROBES: empty filter, ^probe filter, missing
        // remote-config key, null key.
        Repro.addOpenUrlFilterRegEx("");
        Repro.addOpenUrlFilterRegEx("^probe");
        Repro.getRemoteConfig().get("probe");
        Repro.getRemoteConfig().get(null);
        loggerIdle();
        List<Integer> shown = new ArrayList<>();
        // Each item's type is its Log priority, which is what the assertions compare.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Repro")) {
            if (PROBES.contains(item.msg)) {
                shown.add(item.type);
            }
        }
        return shown;
    }

    @Test
    public void logLevelChoosesWhatReachesLogcat() throws Exception {
        Backend.startActivity(Activity.class);
        List<Integer> all = Arrays.asList(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR);

        // subList(1, 4) is INFO, WARN and ERROR; subList(4, 4) is the empty list expected for
        // None.
        assertEquals(all.subList(1, 4), shownPriorities()); // INFO by default
        Cocos2dxBridge.setLogLevel("Debug");
        assertEquals(all, shownPriorities());
        Cocos2dxBridge.setLogLevel("Info");
        assertEquals(all.subList(1, 4), shownPriorities());
        Cocos2dxBridge.setLogLevel("Warn");
        assertEquals(all.subList(2, 4), shownPriorities());
        Cocos2dxBridge.setLogLevel("Error");
        assertEquals(all.subList(3, 4), shownPriorities());
        Cocos2dxBridge.setLogLevel("None");
        assertEquals(all.subList(4, 4), shownPriorities());
        Cocos2dxBridge.setLogLevel("Verbose"); // not a name: no change
        Repro.setLogLevel(Log.VERBOSE); // at or below VERBOSE: ignored
        // Still empty: neither the unknown name nor VERBOSE changed the None level.
        assertEquals(all.subList(4, 4), shownPriorities());
        // An int level works like the names: WARN lets WARN and ERROR through.
        Repro.setLogLevel(Log.WARN);
        assertEquals(all.subList(2, 4), shownPriorities());
    }
}
