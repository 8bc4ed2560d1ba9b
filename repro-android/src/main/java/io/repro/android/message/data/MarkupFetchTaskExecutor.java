/*
 * Markup-specific executor built on TaskExecutor's deque, running-task slot and worker thread,
 * which these methods change only while holding the deque's lock. It adds bulk removal and removal
 * of duplicate tasks for one message. Its enqueue lets an urgent task preempt the running one by
 * cancelling it and interrupting the worker thread.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.util.Iterator;
import java.util.concurrent.Future;

class MarkupFetchTaskExecutor<V> extends TaskExecutor<V> {

    void removeAllTasks() {
        // Unlike enqueueTask, this does not interrupt the thread. A MarkupFetchTask that is still
        // sleeping finishes its interval and then sees its cancelled request.
        synchronized( mTaskDeque ){
            if( mRunningTask != null ){
                mRunningTask.cancel();
            }
            mTaskDeque.clear();
        }
        Log.v("MarkupFetchTaskExecutor: Cleared fetching queue.");
    }

    void removeTasks(InAppMessage messageToSkip, MarkupFetchTask selfTask) {
        synchronized( mTaskDeque )
        {   // 現在走っている優先度の低いタスクの処理を止める
            // The running task is cancelled only when it is for the same message ID, has LOWEST
            // priority and is not equal to selfTask, so an urgent fetch and the caller itself keep
            // running.
            if( mRunningTask != null && mRunningTask.mTask instanceof MarkupFetchTask ) {
                MarkupFetchTask runningMarkupFetchTask = (MarkupFetchTask)mRunningTask.mTask;
                String runningDecideId = runningMarkupFetchTask.getInAppMessage().getId();
                if ( runningDecideId.equals( messageToSkip.getId() )
                        && mRunningTask.mPriority == Priority.LOWEST
                        && !runningMarkupFetchTask.equals( selfTask ) ){
                    mRunningTask.cancel();
                }
            }

            // A queued task that equals selfTask, meaning the same ID, kind, updatedAt, priority
            // and trial, is kept.
            Iterator<TaskWrapper<V>> iterator = mTaskDeque.iterator();
            while( iterator.hasNext() ){
                TaskWrapper<V> current = iterator.next();
                if( current.mTask instanceof MarkupFetchTask ){
                    MarkupFetchTask curMarkupTask = (MarkupFetchTask)current.mTask;
                    String decideId = curMarkupTask.getInAppMessage().getId();
                    if (decideId.equals(messageToSkip.getId()) && !curMarkupTask.equals( selfTask )) {
                        // priorityに関わらず削除する
                        iterator.remove();
                    }
                }
            }
        }
    }

    // enqueueTaskでpriority==HIGHESTならTaskをQueueの先頭へ配置する。
    // LOWESTならQueueの最後部へ追加する。
    @Override
    Future<V> enqueueTask( Task<V> innerTask, Priority priority ) {
        TaskResult<V> result = new TaskResult<>();
        TaskWrapper<V> task = new TaskWrapper<>(innerTask, priority, result);
        synchronized( mTaskDeque ) {

            Log.v("MarkupFetchTaskExecutor#enqueueTask: task = " + task);
            if( task.mPriority== Priority.HIGHEST ){
                if( mRunningTask != null ){
                    mRunningTask.cancel();
                    // The interrupt ends a sleeping MarkupFetchTask at once instead of after its
                    // retry interval.
                    mThread.interrupt();
                    Log.v("MarkupFetchTaskExecutor#enqueueTask: cancelled running task = " + mRunningTask);
                }
                mTaskDeque.offerFirst(task);
                Log.v("MarkupFetchTaskExecutor#enqueueTask: added to head");
            }
            else {
                mTaskDeque.offerLast(task);
                Log.v("MarkupFetchTaskExecutor#enqueueTask: added to tail");
            }

            // The worker thread is started lazily on the first enqueue and not while the executor
            // is paused.
            if( mThread == null && !getIsPaused() ){
                mThread = new Thread(new DequeueLoop(), "io.repro.android.message.data.MarkupFetchTaskExecutor#enqueueTask");
                mThread.start();
            }
        }
        return result;
    }
}
