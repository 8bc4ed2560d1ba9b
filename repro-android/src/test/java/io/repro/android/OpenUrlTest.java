/*
 * Checks that a URL opened from a push goes to the open-URL callback when it matches a filter, and
 * is opened as usual otherwise. Filters come from the manifest meta-data set in App.onCreate and
 * from addOpenUrlFilterRegEx. pushOpen builds the intent a notification tap delivers and runs
 * IntentHandler on it. A URL that matches before any callback is set is held back, and it is
 * handed over when the callback is first set.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.repro.android.notification.IntentHandler;
import io.repro.stubs.BackendStandIn;

/** Open-URL filters and callback, on the path a push open takes (notification.IntentHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(application = OpenUrlTest.App.class)
public class OpenUrlTest {
    /** An app whose manifest lists URL filters (empty entries among them). */
    public static class App extends TestApp {
        @Override
        public void onCreate() {
            // The value holds one pattern and empty entries separated by ';'. The news URL later
            // opening shows that the empty entries match nothing.
            Backend.metaData(this).putString("io.repro.android.OpenUrlFilterRegExList", "^myapp://;;");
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

    private static void pushOpen(String url) {
        // Each URL gets its own message id from its hashCode.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), IntentHandler.class)
                .putExtra("repro", "push-" + url.hashCode())
                .putExtra("rpr_url", url);
        // create() runs the handler's onCreate, where it acts on the intent.
        Robolectric.buildActivity(IntentHandler.class, tap).create();
    }

    @Test
    public void matchingUrlsGoToTheCallbackOnceAndOthersOpen() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, Activity.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The launcher activity and its MAIN/LAUNCHER filter are registered so that the app's
        // launch intent can resolve; the check on the launch component depends on it.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        Backend.startActivity(Activity.class);
        // The shadow records started activities; getNextStartedActivity takes them in order and
        // gives null when there are none.
        ShadowApplication started = shadowOf(app);
        // An empty pattern adds nothing that matches, like the empty manifest entries.
        Repro.addOpenUrlFilterRegEx("");
        Repro.addOpenUrlFilterRegEx("example\\.com/deals");

        // A matching URL before any callback: the app starts with its launch intent, the URL waits.
        pushOpen("myapp://item/1");
        Intent launch = started.getNextStartedActivity();
        assertEquals(launcher, launch.getComponent());
        // The launch intent does not carry the URL; the callback set below receives it instead.
        assertNull(launch.getStringExtra("rpr_url"));
        List<Uri> opened = new ArrayList<>();
        Repro.setOpenUrlCallback(opened::add);
        assertEquals(Arrays.asList(Uri.parse("myapp://item/1")), opened);
        // Setting the callback again does not hand over the held URL a second time.
        Repro.setOpenUrlCallback(opened::add);
        assertEquals(1, opened.size());

        // With the callback set, a matching URL goes to it and opens nothing.
        pushOpen("https://www.example.com/deals/7");
        assertEquals(Uri.parse("https://www.example.com/deals/7"), opened.get(1));
        // Null means the matching URL started nothing.
        assertNull(started.getNextStartedActivity());

        // Others open as usual.
        pushOpen("https://www.example.com/news");
        // A URL that matches no filter is started as an ACTION_VIEW intent with the URL as its
        // data, and the callback count stays at 2.
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/news"), view.getData());
        assertEquals(2, opened.size());
    }
}
