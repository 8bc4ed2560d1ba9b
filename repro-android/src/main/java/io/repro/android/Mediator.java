/*
 * Routes activity lifecycle callbacks to session start and stop work, running that work in order
 * on one single-thread executor. A stop is checked after a one-second timer, and only when no task
 * is visible does it tear down message state and stop an active session. Commands that arrive
 * mid-transition (ACTIVATING, or STOPPING for resumes) are parked in a shared queue under
 * mFieldLock and run when sessionStateChanged drains it. In-app messages are gated on an active
 * session and a visible activity.
 */
package io.repro.android;

import android.app.Activity;

import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * Mediate between ActivityTracker and other classes.
 */
final class Mediator {

    private static final ExecutorService mExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.Mediator");

    private final static Object mFieldLock = new Object();
    /**
     * FIFO of commands deferred during a session transition; only touched under mFieldLock and
     * drained all at once by sessionStateChanged.
     */
    private static final LinkedList<Command> mCommandsForSessionStateChanged = new LinkedList<>();

    static void activityStarted(Activity activity) {}

    static void activityStopped(Activity activity) {
        try {
            // A new Timer is created per stop; the task cancels its own timer when it fires, so
            // the timer thread ends after its single run.
            final Timer timer = createActivityStoppedTimer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Because the check runs after the wait, a stop followed within a second by
                    // another visible activity is ignored.
                    if (TaskManager.isCurrentTaskVisible()) {
                        return;
                    }

                    MarkupStore.getInstance().clearAllTasks();
                    MessageListFetcher.getInstance().shutdown();

                    // In any state other than ACTIVE and ACTIVATING, the stop is dropped after the
                    // teardown above.
                    switch (Session.getState()) {
                        case ACTIVE:
                            Command.exec(new ActivityStoppedCommand(), mExecutor);
                            return;
                        case ACTIVATING:
                            Command cmd = new ActivityStoppedCommand();
                            synchronized (mFieldLock) {
                                mCommandsForSessionStateChanged.addLast(cmd);
                            }
                            return;
                        default:
                            break;
                    }
                }
            }, APP_VISIBILITY_CHECK_WAIT);
        } catch (InternalError e) {
            // Timer may throw InternalError; in this case, do nothing.
        }
    }

    static void activityResumed(Activity activity) {
        Command cmd = new ActivityResumedCommand(activity);

        // INACTIVE and ACTIVE run the command now; ACTIVATING and STOPPING hold it until
        // sessionStateChanged drains the queue.
        switch (Session.getState()) {
            case INACTIVE:
                Command.exec(cmd, mExecutor);
                break;
            case ACTIVATING:
                synchronized (mFieldLock) {
                    mCommandsForSessionStateChanged.addLast(cmd);
                }
                break;
            case ACTIVE:
                Command.exec(cmd, mExecutor);
                break;
            case STOPPING:
                synchronized (mFieldLock) {
                    mCommandsForSessionStateChanged.addLast(cmd);
                }
                break;
        }
    }

    static void activityPaused(Activity activity) {}

    static void sessionStateChanged() {
        LinkedList<Command> commandsForSessionStateChanged;
        synchronized (mFieldLock) {
            // Copies and clears under the lock, then submits outside it, so the lock is not held
            // while submitting and commands added after the copy wait for the next call.
            commandsForSessionStateChanged = new LinkedList<>(mCommandsForSessionStateChanged);
            mCommandsForSessionStateChanged.clear();
        }

        for (Command cmd : commandsForSessionStateChanged) {
            Command.exec(cmd, mExecutor);
        }
    }

    /**
     * true runs activation on the Mediator executor, in order with queued commands; false runs it
     * on the calling thread.
     */
    static void startSession(boolean useExecutor) {
        if (useExecutor) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    startSession();
                }
            });
        } else {
            startSession();
        }
    }

    private static void startSession() {
        if (!Session.isNeedActivate()) {
            return;
        }

        if (AAIDUtil.getAaidCollectionFlag()) {
            // Requested only when the collection flag is set; the result is stored through
            // Config.setAAID in the callback.
            AAIDUtil.retrieveAAID(Utils.getApplication(), new AAIDUtil.Callback() {
                @Override
                public void onRetrieveAAID(String aaid) {
                    Log.v("AAID: " + aaid);
                    Config.setAAID(aaid);
                }
            });
        }

        // Without a token the session is left unactivated, and a later startSession call can
        // activate it once a token is set.
        if (Config.getToken().isEmpty()) {
            Log.v("When working on the cross platform, Unity/Cordova/Cocos2d-x, ActivityTracker is started "
                    + "and call Session.activate() before setting token");
            return;
        }

        // Trigger counts are reset before the foreground event is tracked and the session is
        // activated.
        OccurrenceTriggerCounter.reset();

        Tracker.trackMoveToForeground();
        Session.activate();
    }

    /**
     * Show in-app message for the specified event.
     */
    static void showInAppMessage(EventProtocol event) {
        showInAppMessage(event, null);
    }

    /**
     * Show in-app message for the specified event, in the case of specific parent activity.
     */
    static void showInAppMessage(EventProtocol event, Activity activity) {
        // Messages show only while ACTIVE, and an explicitly passed activity takes precedence over
        // the currently visible one.
        if (Session.getState() != Session.State.ACTIVE) {
            Log.v("didn't show in-app message because the Session is not active");
            return;
        }

        if (activity == null) {
            activity = TaskManager.currentVisibleActivity();
        }
        if (activity == null) {
            Log.v("didn't show in-app message because the parent Activity was not found");
            return;
        }

        InAppMessageManager.getInstance().showMessageIfAvailable(activity, event);
    }

    private static Timer createActivityStoppedTimer() {
        return new Timer("io.repro.android.Mediator#createActivityStoppedTimer");
    }

    /****************************************************************************
     * Commands
     ****************************************************************************/

    private static abstract class Command {
        abstract void exec();

        /**
         * Only wraps the command in a Runnable, so the command's own exec runs on the executor
         * thread.
         */
        static void exec(final Command cmd, ExecutorService executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    cmd.exec();
                }
            });
        }
    }

    private static final class ActivityResumedCommand extends Command {
        final Activity activity;

        ActivityResumedCommand(Activity activity) {
            this.activity = activity;
        }

        @Override
        void exec() {
            if (Session.isNeedActivate()) {
                // Opt-in is checked when the command runs, so a deferred command sees the status
                // current at that time.
                if (OptInStatus.isOptedIn()) {
                    Mediator.startSession();
                } else {
                    Log.v("Didn't restart session: end user opted out.");
                }
            }
        }
    }

    private static final long APP_VISIBILITY_CHECK_WAIT = 1000L;

    private final static class ActivityStoppedCommand extends Command {
        private ActivityStoppedCommand() {}

        @Override
        public void exec() {
            Session.stop();
        }
    }

}
