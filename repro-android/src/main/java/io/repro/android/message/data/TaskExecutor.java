package io.repro.android.message.data;

import androidx.annotation.NonNull;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class allows to enqueue a task that returns a result of type {@link V}.
 */
class TaskExecutor<V> {

    /**
     * mTaskDeque's monitor also guards mRunningTask and mThread. DequeueLoop and enqueueTask both
     * rely on this.
     */
    protected final LinkedList<TaskWrapper<V>> mTaskDeque = new LinkedList<>();
    protected TaskWrapper<V> mRunningTask;
    protected Thread mThread;

    enum Priority {
        HIGHEST, LOWEST
    }

    protected static class TaskResult<V> implements Future<V> {
        /**
         * This holds a result by a task.
         */
        private V mResult;
        /**
         * The latch is single-shot. Once counted down, isDone stays true and get never blocks
         * again.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private final Object mLock = new Object();

        TaskResult() {
        }

        /**
         * Sets a result and notify it to sender by {@link #get()}.
         */
        void setResult(V result) {
            Log.v("setResult " + this);

            synchronized (mLock) {
                // The result is stored before countDown, so a woken get() sees it. A second
                // setResult overwrites the value, but countDown is then a no-op.
                mResult = result;
            }

            mLatch.countDown();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            Assert.assertFailed("not supported");
            return false;
        }

        @Override
        public boolean isCancelled() {
            Assert.assertFailed("not supported");
            return false;
        }

        @Override
        public boolean isDone() {
            return mLatch.getCount() <= 0;
        }

        @Override
        public V get() throws InterruptedException {
            Log.v("await before " + this);
            mLatch.await();
            Log.v("await after " + this);

            synchronized (mLock) {
                return mResult;
            }
        }

        @Override
        public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {
            Log.v("await before " + this);

            boolean success = mLatch.await(timeout, unit);

            Log.v("await after " + this);

            synchronized (mLock) {
                // get(timeout) throws only when the latch was not released in time. A released
                // latch always returns mResult, which may be null.
                if (!success) {
                    throw new TimeoutException();
                }
                return mResult;
            }
        }
    }

    interface Task<V> {
        /**
         * This should be long-running task.
         * @return A result of this task.
         */
        V execute();

        /**
         * If this task has not started yet, it simply notifies "this has been cancelled" to the
         * enqueuer. On the other hand, if this task is running, it continues without canceling
         * for side effects, and then notifies "this has been cancelled" to the enqueuer. The
         * enqueuer reruns this task. So, for that case, a stateful task should make sure about side
         * effects. If you need a strict cancellation API that aborts a task; make a new one instead
         * of using this class.
         */
        void cancel();

        /**
         * It is allowed override this for adding condition what should be regarded as same tasks.
         * If you don't care this, just rely on Object#equals().
         */
        boolean equals(Task other);

        /**
         * If you override #equals(), override this, too.
         */
        @Override
        int hashCode();
    }

    protected static class TaskWrapper<V> {
        protected Task<V> mTask;
        Priority mPriority;

        /**
         * The refList is replaceable by other tasks merged with this.
         */
        private LinkedList<TaskResult<V>> mRefList = new LinkedList<>();

        private boolean mIsCancelled = false;

        TaskWrapper(Task<V> task, Priority priority, TaskResult<V> ref) {
            mTask = task;
            mPriority = priority;
            mRefList.add(ref);
        }

        void merge(TaskWrapper<V> another) {
            // Once merged, HIGHEST sticks. A wrapper that absorbed a high-priority request
            // survives cancelPrecachingTasks.
            if (another.mPriority == Priority.HIGHEST) {
                mPriority = Priority.HIGHEST;
            }
            mRefList.addAll(another.mRefList);
            // The absorbed wrapper gives up its refs. It must not be queued or run afterwards,
            // because its refs are the only way to deliver results.
            another.mRefList = null; // discard if merged
        }

        boolean cancel() {
            mTask.cancel();
            mIsCancelled = true;
            return true;
        }

        boolean isCancelled() {
            return mIsCancelled;
        }

        void setIsCancelled(boolean isCancelled) {
            mIsCancelled = isCancelled;
        }

        @Override
        public boolean equals(Object o) {
            if (getClass().equals(o.getClass())) {
                // mTask is statically a Task, so this picks the Task.equals(Task) overload. Queue
                // contains/indexOf and merging all follow that definition.
                return mTask.equals(((TaskWrapper)o).mTask);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return mTask.hashCode();
        }

        @Override
        public String toString() {
            return mPriority + "#" + mTask + "#" + mRefList;
        }
    }

    Future<V> enqueueTask(Task<V> t, Priority p) {

        TaskResult<V> ref = new TaskResult<>();
        TaskWrapper<V> task = new TaskWrapper<>(t, p, ref);

        synchronized (mTaskDeque) {
            Log.v("enqueueTask: task = " + task);
            // do/while(false) is a single pass over the three mutually exclusive cases.
            do {
                // A request equal to the running task just adds its ref. It receives the in-flight
                // result instead of a second run.
                if (mRunningTask != null && mRunningTask.equals(task)) {
                    // If it's possible to use the running task's result, merge into it.
                    mRunningTask.merge(task);
                    Log.v("enqueueTask: merged to running task = " + mRunningTask);
                } else if (task.mPriority == Priority.HIGHEST) {
                    // Cancel the running task and then enqueue the task into the beginning of
                    // queue. The current running task can't be used for the task that just arrived
                    // because it should be run immediately.
                    if (mRunningTask != null && !mRunningTask.isCancelled() && mRunningTask.cancel()) {
                        // The interrupted task goes to the head first. The new task is pushed in
                        // front of it below, so the new one runs next and the interrupted one
                        // reruns right after.
                        mTaskDeque.offerFirst(mRunningTask);
                        Log.v("enqueueTask: cancelled running task = " + mRunningTask);
                    }

                    // A queued duplicate is folded into the new wrapper, so one high-priority run
                    // fulfils both sets of refs.
                    if (mTaskDeque.contains(task)) {
                        int i = mTaskDeque.indexOf(task);
                        TaskWrapper<V> another = mTaskDeque.remove(i);
                        task.merge(another);
                        Log.v("enqueueTask: merged another task = " + task);
                    }

                    mTaskDeque.offerFirst(task);
                    Log.v("enqueueTask: added to head");
                } else if (task.mPriority == Priority.LOWEST) {
                    // A low-priority duplicate joins the existing wrapper and keeps that wrapper's
                    // position and priority.
                    if (mTaskDeque.contains(task)) {
                        int i = mTaskDeque.indexOf(task);
                        TaskWrapper<V> another = mTaskDeque.get(i);
                        another.merge(task);
                        Log.v("enqueueTask: merged by another task = " + another);
                    } else {
                        mTaskDeque.offerLast(task);
                        Log.v("enqueueTask: added to tail");
                    }
                }
            } while (false);

            // A thread starts only if none is running and the executor is not paused.
            // setIsPaused(false) does not start one; the next enqueueTask does.
            if (mThread == null && !getIsPaused()) {
                mThread = new Thread(new DequeueLoop(), "io.repro.android.message.data.TaskExecutor#enqueueTask");
                mThread.start();
            }
        }

        return ref;
    }

    /**
     * It's possible to add more conditions to be canceled without enqueuing any tasks, but,
     * for now, cancels low priority tasks unconditionally.
     */
    public void cancelPrecachingTasks() {
        synchronized (mTaskDeque) {
            if (mRunningTask != null && mRunningTask.mPriority == Priority.LOWEST) {
                Log.d("TaskExecutor#cancelPrecachingTasks: Cancelled a running precaching-task. " + mRunningTask);
                mRunningTask.cancel();
                // Clearing mRunningTask makes DequeueLoop discard the result once execute returns.
                mRunningTask = null;
            }

            Iterator<TaskWrapper<V>> taskDequeIter = mTaskDeque.iterator();
            TaskWrapper<V> task;
            while (taskDequeIter.hasNext()) {
                task = taskDequeIter.next();
                if (task.mPriority == Priority.LOWEST) {
                    Log.d("TaskExecutor#cancelPrecachingTasks: Cancelled a precaching-task. " + task);
                    task.cancel();
                    taskDequeIter.remove();
                }
            }
        }
    }

    /**
     * Guarded by this object's monitor, not mTaskDeque's. getIsPaused is called while mTaskDeque
     * is held.
     */
    private boolean mIsPaused = false;

    synchronized void setIsPaused(boolean isPaused) {
        mIsPaused = isPaused;
    }

    protected synchronized boolean getIsPaused() {
        return mIsPaused;
    }

    /**
     * Runs queued tasks one by one until the queue is empty. enqueueTask() starts it only when
     * no thread is running.
     */
    class DequeueLoop implements Runnable {

        @Override
        public void run() {
            while (true) {

                final Task<V> taskImpl;
                    synchronized (mTaskDeque) {
                        TaskWrapper<V> task = mTaskDeque.pollFirst();
                        if (task == null) {
                            // mThread is cleared under the same lock enqueueTask checks. A task
                            // enqueued after this point therefore starts a new thread instead of
                            // being stranded.
                            mThread = null;
                            break;
                        }

                        mRunningTask = task;
                        Log.v("execution start: " + mRunningTask);

                        // A cancelled wrapper that was re-queued arrives here with the flag still
                        // set. The flag is reset so this rerun can deliver its result.
                        task.setIsCancelled(false);

                        taskImpl = task.mTask;
                    }

                    // execute runs outside the lock so enqueueTask and cancelPrecachingTasks can
                    // proceed meanwhile. Refs merged in during the run receive this result.
                    V result;
                    try {
                        result = taskImpl.execute();
                    } catch (RuntimeException e) {
                        Log.d("execution failed: " + e);
                        result = null;
                    }

                    synchronized (mTaskDeque) {
                        if (mRunningTask == null) {
                            Log.v("execution end: the running task is null");
                            // mRunningTask could be null when it has been cancelled by
                            // cancelPrecachingTasks().
                            continue;
                        }

                        Log.v("execution end: " + mRunningTask);

                        // The cancelled wrapper is already back in the queue with its refs. They
                        // are fulfilled when it reruns, so nothing is delivered here.
                        if (mRunningTask.isCancelled()) {
                            Log.v("execution was cancelled: " + mRunningTask);

                            // do nothing:
                            // canceled task has been already enqueued again.
                        } else {
                            for (TaskResult<V> ref : mRunningTask.mRefList) {
                                ref.setResult(result);
                            }
                        }

                        mRunningTask = null;
                    }
            }
        }
    }

}
