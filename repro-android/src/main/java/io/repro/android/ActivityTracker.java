/*
 * Receives the application's activity lifecycle events and logs each one. Start, resume, pause and
 * stop are forwarded to Mediator only when the matching TaskManager method returns true for that
 * activity. Start and resume can also be suppressed by a boolean Intent extra on the activity,
 * while pause and stop always go to TaskManager. Create, destroy and save-state events are only
 * logged.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks exist from API level 14.
 */
@TargetApi(14)
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    // constants

    private static final String INTENT_EXTRA_KEY_PREVENT_CONFIG = "___repro_prevent_session_start___";

    // static properties

    static boolean isRegistered = false;

    // public methods

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Started: " + activity.getLocalClassName());

        boolean shouldPrevent = false;
        Intent intent = activity.getIntent();
        if (intent != null) {
            shouldPrevent = activity.getIntent().getBooleanExtra(
                ActivityTracker.INTENT_EXTRA_KEY_PREVENT_CONFIG, false);
        }
        // Short-circuit order matters: when the extra is set, TaskManager.onActivityStarted is not
        // called at all, so its own bookkeeping never records this start.
        if (!shouldPrevent && TaskManager.onActivityStarted(activity)) {
            Mediator.activityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Stopped: " + activity.getLocalClassName());

        // Stops are not filtered by the extra, so TaskManager also receives stops for activities
        // whose start was suppressed.
        if (TaskManager.onActivityStopped(activity)) {
            Mediator.activityStopped(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Resumed: " + activity.getLocalClassName());

        boolean shouldPrevent = false;
        Intent intent = activity.getIntent();
        if (intent != null) {
            shouldPrevent = activity.getIntent().getBooleanExtra(
                ActivityTracker.INTENT_EXTRA_KEY_PREVENT_CONFIG, false);
        }
        if (!shouldPrevent && TaskManager.onActivityResumed(activity)) {
            Mediator.activityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Paused: " + activity.getLocalClassName());

        // Pause, like stop, skips the extra check and leaves the forwarding decision to
        // TaskManager alone.
        if (TaskManager.onActivityPaused(activity)) {
            Mediator.activityPaused(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Destroyed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return;
        }

        Log.i("Activity SaveInstanceState: " + activity.getLocalClassName());
    }
}
