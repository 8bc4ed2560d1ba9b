package io.repro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import java.util.function.BooleanSupplier;

import io.repro.stubs.BackendStandIn;

/** Starts the backend stand-in where the test app's assets/repro.config.json points, and waits on it. */
final class Backend {
    /** The token of the shipped stand-in data's first app (app 1001, compression on). */
    static final String TOKEN = "3f1c2a8e-5b7d-4c9e-9a61-2d4e8f0b7c15";
    static final int PORT = Integer.getInteger("standin.port", 18765);

    private Backend() {
    }

    static BackendStandIn start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        return BackendStandIn.start(null, PORT);
    }

    /** Starts the stand-in on a data folder of its own (see dataWith). */
    static BackendStandIn start(Path dataDir) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        return BackendStandIn.start(dataDir, PORT);
    }

    /** A new data folder holding copies of these shipped data files (e.g. "apps.json"), no others. */
    static Path dataWith(String... shippedFiles) throws IOException {
        return addData(Files.createTempDirectory("standin-data"), shippedFiles);
    }

    /** Copies these shipped data files into the folder; the stand-in reads its files on every request. */
    static Path addData(Path dataDir, String... shippedFiles) throws IOException {
        for (String name : shippedFiles) {
            try (InputStream in = BackendStandIn.class.getResourceAsStream("/io/repro/stubs/data/" + name)) {
                Files.copy(in, dataDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dataDir;
    }

    /**
     * Starts an activity in the app's task, which the OS lists among the app's own tasks (the SDK
     * ignores activities of other tasks).
     */
    static <T extends Activity> ActivityController<T> startActivity(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = controller.get().getTaskId();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return controller.setup();
    }

    /**
     * The app's manifest meta-data, to fill as an app's AndroidManifest.xml would: from a TestApp
     * subclass's onCreate, before it calls super.onCreate (Repro.setup).
     */
    static Bundle metaData(Application app) {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /** Runs the main looper until the condition holds; the actors work on their own threads. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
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
