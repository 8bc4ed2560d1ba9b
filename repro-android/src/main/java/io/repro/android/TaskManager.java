/*
 * Tracks which of the app's activities are started in which Android task, so that the SDK can ask
 * whether the current task is visible and which activity is resumed. The static lifecycle entry
 * points (started, stopped, resumed, paused) look up a Task by the activity's task id in mTasks
 * and then push, remove or re-state an ActivityContainer on that task's stack. onActivityStarted
 * is the only method that creates tasks and sets mCurrentTask, so the other callbacks find no task
 * unless a start was recorded first. All shared state is static and every entry point synchronizes
 * on the class.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Utility class to manage running tasks.
 * This class is thread-safe.
 */
class TaskManager {

    /**
     * Pairs an activity with the last lifecycle state reported for it; it begins as Started, only
     * resume and pause change it, and currentVisibleActivity selects only entries in the Resumed
     * state.
     */
    private static final class ActivityContainer {

        enum State {
            Started,
            Resumed,
            Paused
        }

        final Activity mActivity;
        State mState;

        ActivityContainer(Activity activity) {
            mActivity = activity;
            mState = State.Started;
        }
    }

    /**
     * One Android task, identified by its id, holding its started-but-not-stopped activities with
     * the newest start on top; an activity can be removed from anywhere in the stack, not just the
     * top.
     */
    private static final class Task {

        final int mId;

        private final Stack<ActivityContainer> mActivities = new Stack<>();

        Task(int id) {
            mId = id;
        }

        void pushActivity(Activity activity) {
            Log.v("TaskManager.Task(" + mId + "): push " + activity.getLocalClassName() + " to stack");
            mActivities.push(new ActivityContainer(activity));
        }

        void removeActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);

            if (container != null) {
                Log.v("TaskManager.Task(" + mId + "): remove " + activity.getLocalClassName() + " from stack");
                mActivities.remove(container);
            }
        }

        void resumeActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);

            if (container != null) {
                Log.v("TaskManager.Task(" + mId + "): resume " + activity.getLocalClassName());
                container.mState = ActivityContainer.State.Resumed;
            }
        }

        void pauseActivity(Activity activity) {
            ActivityContainer container = findContainerByActivity(activity);

            if (container != null) {
                Log.v("TaskManager.Task(" + mId + "): pause " + activity.getLocalClassName());
                container.mState = ActivityContainer.State.Paused;
            }
        }

        int countOfActivity() {
            return mActivities.size();
        }

        /**
         * Searches from the top of the stack (lastOrNull), so if the same activity was pushed
         * twice without a stop, the most recent entry is the one updated or removed.
         */
        private ActivityContainer findContainerByActivity(final Activity activity) {
            return lastOrNull(mActivities, new Predicator<ActivityContainer>() {
                @Override
                public boolean predicate(ActivityContainer item) {
                    return item.mActivity.equals(activity);
                }
            });
        }
    }

    private interface Predicator<T> {
        boolean predicate(T item);
    }

    /**
     * Linear scan from index 0 that returns the first match, or null for an empty list or no
     * match; used for the task-id lookup and the app-task lookup.
     */
    private static <T, L extends List<T>> T firstOrNull(L list, Predicator<T> pred) {
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (pred.predicate(item)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Scans from the last index down; on a Stack the last index is the top, so this returns the
     * most recently pushed match.
     */
    private static <T, L extends List<T>> T lastOrNull(L list, Predicator<T> pred) {
        for (int i = list.size() - 1; i >= 0; i--) {
            T item = list.get(i);
            if (pred.predicate(item)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Below API 21 every activity is assumed to run in this app's own task; otherwise the
     * activity's task id must appear among getAppTasks(). A SecurityException yields false, which
     * makes onActivityStarted treat the activity as foreign.
     */
    private static Boolean isRunningInSelf(final Activity activity) {
        if (21 > Build.VERSION.SDK_INT) {
            return true;
        }

        final int taskId = activity.getTaskId();

        final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);

        try {
            ActivityManager.AppTask t = firstOrNull(am.getAppTasks(), new Predicator<ActivityManager.AppTask>() {
                @SuppressLint("NewApi")
                @Override
                public boolean predicate(ActivityManager.AppTask item) {
                    return item.getTaskInfo().id == taskId;
                }
            });

            // appTask is nullable
            return t != null;

        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every task id seen while running in the app's own task; an entry stays even after its stack
     * empties and is removed only when onActivityStarted finds that id is not the app's own task.
     */
    private static final ArrayList<Task> mTasks = new ArrayList<>();

    /**
     * Task of the most recently started own activity; cleared only when that task's stack empties
     * in onActivityStopped.
     */
    private static Task mCurrentTask;

    /**
     * Returns true only when the activity was pushed and its task became current; a null activity,
     * a task id of -1 or a foreign task gives false and changes nothing else, except that a
     * foreign task's record is dropped.
     */
    static synchronized boolean onActivityStarted(final Activity activity) {
        if (activity == null) {
            // inconsistent state
            return false;
        }

        int taskId = activity.getTaskId();

        // Activity.getTaskId() returns -1 when the activity has no task
        if (taskId == -1) {
            // inconsistent state
            return false;
        }

        Task task = findTaskById(taskId);

        // Dropping the record means later stop, resume or pause calls for this task id reach the
        // missing-task assertion paths instead of updating stale state.
        if (!isRunningInSelf(activity)) {
            if (task != null) {
                mTasks.remove(task);
            }

            Log.v("TaskManager: ignore " + activity.getLocalClassName() + " while starting");
            return false;
        }

        if (task == null) {
            task = new Task(taskId);
            mTasks.add(task);

            Log.v("TaskManager: new task(" + task.mId + ") found");
        } else {
            // An empty stack means all of this task's activities were stopped earlier; the task is
            // reused and the activity is pushed onto it below.
            if (0 == task.countOfActivity()) {
                Log.v("TaskManager: found task(" + task.mId + ") that has empty stack. this type of task might be associated with the other application.");
            }
        }

        task.pushActivity(activity);
        Log.v("TaskManager: current running task id = " + task.mId);
        mCurrentTask = task;

        return true;
    }

    /**
     * Only the stopped activity's own task is touched; stopping an activity in another tracked
     * task leaves mCurrentTask as it is.
     */
    static synchronized boolean onActivityStopped(final Activity activity) {
        if (activity == null) {

            // inconsistent state
            Assert.assertFailed("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();

        if (taskId == -1) {

            // inconsistent state
            return false;
        }

        Task task = findTaskById(taskId);

        if (task == null) {

            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
            return false;
        }

        task.removeActivity(activity);

        // Example: task 7 holds A and B; stopping B leaves one entry and task 7 stays current,
        // stopping A then leaves zero and clears mCurrentTask.
        if (0 == task.countOfActivity() &&
                mCurrentTask == task) {

            Log.v("TaskManager: current running task id = (nothing)");
            mCurrentTask = null;
        }

        return true;
    }

    /**
     * An unknown task asserts and returns false; a known task whose stack lacks the activity is
     * left unchanged and the method still returns true.
     */
    static synchronized boolean onActivityResumed(final Activity activity) {
        if (activity == null) {

            // inconsistent state
            Assert.assertFailed("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();

        if (taskId == -1) {

            // inconsistent state
            return false;
        }

        Task task = findTaskById(taskId);

        if (task == null) {

            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
            return false;
        }

        task.resumeActivity(activity);

        return true;
    }

    static synchronized boolean onActivityPaused(final Activity activity) {
        if (activity == null) {

            // inconsistent state
            Assert.assertFailed("activity should not be null");
            return false;
        }

        int taskId = activity.getTaskId();

        if (taskId == -1) {

            // inconsistent state
            return false;
        }

        Task task = findTaskById(taskId);

        if (task == null) {

            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
            return false;
        }

        task.pauseActivity(activity);

        return true;
    }

    /**
     * Paused activities still count, so the task is visible as long as one activity is started and
     * not yet stopped.
     */
    static synchronized boolean isCurrentTaskVisible() {
        return mCurrentTask != null && 0 < mCurrentTask.countOfActivity();
    }

    /**
     * Returns the top-most Resumed activity of the current task, or null when there is no current
     * task or every remaining activity is Started or Paused.
     */
    static synchronized Activity currentVisibleActivity() {
        if (mCurrentTask == null) {
            return null;
        }

        ActivityContainer container = lastOrNull(mCurrentTask.mActivities, new Predicator<ActivityContainer>() {
            @Override
            public boolean predicate(ActivityContainer item) {
                return item.mState == ActivityContainer.State.Resumed;
            }
        });
        return container == null ? null : container.mActivity;
    }

    /**
     * Callers already hold the class lock; Java monitors are reentrant, so synchronizing here
     * again does not block.
     */
    private static synchronized Task findTaskById(final int id) {
        return firstOrNull(mTasks, new Predicator<Task>() {
            @Override
            public boolean predicate(Task item) {
                return item.mId == id;
            }
        });
    }
}
