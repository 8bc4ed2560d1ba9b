/*
 * Forwards the app's activity start, resume, pause and stop callbacks to the system monitor held
 * by Stage. Activities are dropped when they are null, have task id -1, or were launched with an
 * intent whose prevent-session extra is true. The create, destroy and save-state callbacks do
 * nothing.
 */
package io.repro.android.actor.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import io.repro.android.L;
import io.repro.android.actor.Stage;

public class LifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Intent extra key read by hasIgnoreFlag. Only a boolean true under this key marks an activity
     * as ignored; a missing or false extra does not.
     */
    final String INTENT_EXTRA_KEY_PREVENT_CONFIG = "___repro_prevent_session_start___";

    /**
     * An activity with task id -1 is skipped, so the monitor only sees activities that belong to a
     * task.
     */
    private boolean shouldBeIgnored(Activity activity) {
        if (activity == null || activity.getTaskId() == -1) {
            return true;
        }

        return hasIgnoreFlag(activity.getIntent());
    }

    private boolean hasIgnoreFlag(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra(INTENT_EXTRA_KEY_PREVENT_CONFIG, false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityStarted(activity);
        } else if (hasIgnoreFlag(activity.getIntent())) {
            L.Debug("========>  Ignoring Activity: %s (tid: %d) because of prevent session flag",
                    activity.getLocalClassName(), activity.getTaskId());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
