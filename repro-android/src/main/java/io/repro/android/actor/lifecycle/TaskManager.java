/*
 * Keeps a stack of started activities for each task of the app, and turns activity start, resume,
 * pause and stop events into answers about whether the app as a whole changed state. A start
 * pushes onto its task's stack and makes that task current. A stop removes from the stack, and the
 * stop that empties the current task clears currentTask and reports true. Resume and pause only
 * change a container's state, then tell Stage's in-app message and icon presenter which activity
 * is the newest resumed one. Tasks stay in taskList after a stop; one is dropped only when a start
 * shows it belongs to another document task.
 */
package io.repro.android.actor.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import io.repro.android.Assert;
import io.repro.android.L;
import io.repro.android.actor.Stage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

public class TaskManager {

    /**
     * Wraps one started activity with its latest lifecycle state. A new container stays Started
     * until a resume marks it Resumed.
     */
    private final static class ActivityContainer {
        enum State { Started, Resumed, Paused }
        Activity activity;
        State state = State.Started;

        ActivityContainer(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Tracks the order of pushed/removed activities for a single task id.
     */
    private final static class Task {
        final int id;
        private final Stack<ActivityContainer> activities = new Stack<>();

        Task(int id) {
            this.id = id;
        }

        void pushActivity(@NonNull Activity activity) {
            L.Trace("TaskManager.Task("+id+"): push "+activity.getLocalClassName()+" to stack");
            this.activities.push(new ActivityContainer(activity));
        }

        void resumeActivity(@NonNull Activity activity) {
            ActivityContainer c = findContainerByActivity(activity);
            if (c != null) {
                L.Trace("TaskManager.Task("+id+"): resume "+activity.getLocalClassName());
                c.state = ActivityContainer.State.Resumed;
                updateFrontActivityOnInAppMsgActor();
            }
        }

        void pauseActivity(@NonNull Activity activity) {
            ActivityContainer c = findContainerByActivity(activity);
            if (c != null) {
                L.Trace("TaskManager.Task("+id+"): pause "+activity.getLocalClassName());
                c.state = ActivityContainer.State.Paused;
                updateFrontActivityOnInAppMsgActor();
            }
        }

        /**
         * Removes only the newest container for this activity. An activity pushed twice without a
         * stop in between needs two removals before the stack is empty.
         */
        void removeActivity(@NonNull Activity activity) {
            ActivityContainer c = findContainerByActivity(activity);
            if (c != null) {
                L.Trace("TaskManager.Task("+id+"): remove "+activity.getLocalClassName()+" from stack");
                activities.remove(c);
            }
        }

        int activityCount() {
            return activities.size();
        }

        /**
         * Searches from the top of the stack down, so the most recently pushed container for the
         * same activity wins.
         */
        private ActivityContainer findContainerByActivity(Activity lookingFor) {
            ListIterator<ActivityContainer> li = activities.listIterator(activities.size());
            while (li.hasPrevious()) {
                ActivityContainer c = li.previous();
                if (c.activity.equals(lookingFor)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Sends the newest resumed activity, or null when none is resumed, to both listeners. For
         * example, a stack of A Paused and B Resumed reports B, and pausing B then reports null.
         */
        void updateFrontActivityOnInAppMsgActor() {
            ActivityContainer c = getNewestResumedActivity();
            Stage.stage().inAppMsg().activityInFrontChangedTo(c == null ? null : c.activity);
            Stage.stage().iconPresenter().activityInFrontHasChanged(c == null ? null : c.activity);
        }

        ActivityContainer getNewestResumedActivity() {
            ListIterator li = activities.listIterator(activities.size());
            while (li.hasPrevious()) {
                ActivityContainer c = (ActivityContainer) li.previous();
                if (c.state == ActivityContainer.State.Resumed) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Every task seen by a start, in first-seen order; findTaskById scans it in that order.
     */
    private final ArrayList<Task> taskList = new ArrayList<>();

    /*
     * currentTask turns null when all activities of the current task are stopped.
     */
    private Task currentTask;

    /**
     * Returns false only for an activity whose task this app does not list, and first forgets any
     * Task with that id. Otherwise the activity is pushed, its task becomes current and true is
     * returned, even when that task was already current.
     */
    public boolean onActivityStartedEventIndicatesAppGlobalEvent(@NonNull Activity activity) {
        Task t = findTaskById(activity.getTaskId());

        if (activityBelongsToAnotherDocumentSpawnTask(activity)) {
            if (t != null) {
                taskList.remove(t);
            }
            L.Trace("TaskManager: ignore " + activity.getLocalClassName() +
                    " (was push noti with url or belongs to another document of the same app)");
            return false;
        }

        if (t == null) {
            t = new Task(activity.getTaskId());
            taskList.add(t);
            L.Trace("TaskManager: Adding new task("+t.id+") found");
        }
        else if (t.activityCount() == 0){
            L.Trace("TaskManager: found task("+t.id+") that has empty activity stack. "+
                    "This type of task might be associated with another application.");
        }
        else {
            L.Trace("TaskManager: Adding Activity (%s) to existing Task(%d)",
                    activity.getLocalClassName(), t.id);
        }

        t.pushActivity(activity);

        if (currentTask != t) {
            L.Trace("TaskManager: Current main task switched to = "+t.id);
            currentTask = t;
        }

        return true;
    }

    /**
     * Returns true only when this stop empties the current task. Example: the current task holds
     * only A, and stopping A leaves 0 and returns true. If another task had become current
     * meanwhile, emptying this one returns false and currentTask is kept.
     */
    public boolean onActivityStoppedEventIndicatesAppGlobalEvent(@NonNull Activity activity) {
        Task t = findTaskById(activity.getTaskId());
        if (t == null) {
            L.Trace("TaskManager: ignore " + activity.getLocalClassName() +" while stopping");
            return false;
        }

        t.removeActivity(activity);

        if (t.activityCount() <= 0 && currentTask == t) {
            L.Trace("TaskManager: Current running task lost all activities. (= no task anymore)");
            currentTask = null;
            // the task itself stays in the task list
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike start and stop, an unknown task here is reported through Assert. The result is true
     * whenever the task is known, whether or not the activity was found in it.
     */
    public boolean onActivityResumedEventIndicatesAppGlobalEvent(@NonNull Activity activity) {
        Task t = findTaskById(activity.getTaskId());
        if (t == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() +" while resuming");
            return false;
        }
        t.resumeActivity(activity);
        return true;
    }

    public boolean onActivityPausedEventIndicatesAppGlobalEvent(@NonNull Activity activity) {
        Task t = findTaskById(activity.getTaskId());
        if (t == null) {
            Assert.assertFailed("TaskManager: ignore " + activity.getLocalClassName() +" while pausing");
            return false;
        }
        t.pauseActivity(activity);
        return true;
    }

    /**
     * True when no task is current or the current one has no activities left.
     */
    public boolean currentTaskDidNotBootAnotherActivity() {
        return (currentTask == null || currentTask.activityCount() == 0);
    }

    private Task findTaskById(int id) {
        for (Task t : taskList) {
            if (t.id == id) return t;
        }
        return null;
    }

    /**
     * Returns true when none of this app's tasks from getAppTasks has the activity's task id, and
     * also when the lookup throws SecurityException. Below API 21 it returns false, so every such
     * activity is tracked.
     */
    private Boolean activityBelongsToAnotherDocumentSpawnTask(Activity activity) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        int lookingFor = activity.getTaskId();

        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            Iterator<ActivityManager.AppTask> iterator = am.getAppTasks().iterator();
            while (iterator.hasNext()) {
                ActivityManager.AppTask t = iterator.next();
                if (t.getTaskInfo().id == lookingFor) {
                    return false;
                }
            }
            return true;
        } catch (SecurityException ex) {
            // the app tasks could not be checked
            L.Warn("activityBelongsToAnotherApplication exception", ex);
        }
        return true;
    }
}
