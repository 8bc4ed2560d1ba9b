package io.repro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
    /** Waits until the SDK has taken the campaign list: it precaches the campaigns' images right after. */
    static void awaitCampaigns(BackendStandIn backend) throws InterruptedException {
        await("campaign list taken", () -> !backend.getRequests("image").isEmpty());
    }

    /** The id of a view of the SDK's layouts. */
    static int id(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The dialog of the SDK's message fragment of that class on the activity, once its content shows; else null. */
    static Dialog shownDialog(Activity activity, Class<? extends DialogFragment> type) {
        Fragment f = activity.getFragmentManager().findFragmentByTag(type.getCanonicalName());
        Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
        View root = dialog == null ? null : dialog.findViewById(id("io_repro_android_message_root"));
        return dialog != null && dialog.isShowing() && root != null && root.isShown() ? dialog : null;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The shown TextView with this text in any window of the activity (its own, popups, dialogs); else null. */
    static View findText(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        roots.addAll(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
        for (View root : roots) {
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What a page's script or link does: a main-frame navigation that the WebView hands to its client. */
    static boolean navigate(WebView webView, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }
}
