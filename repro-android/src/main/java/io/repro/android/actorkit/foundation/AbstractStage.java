package io.repro.android.actorkit.foundation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Owns the actor queues. Every queue is held back until liftActorExecutorSuspension, so the stage
 * can create all proxies and queue their debut calls first.
 */
public abstract class AbstractStage {
    /**
     * Counted down once by liftActorExecutorSuspension. Each queue's first task waits on it.
     */
    private final CountDownLatch executorSuspension = new CountDownLatch(1);

    protected AbstractStage() {
        // Must not log: the stage singleton is not assigned yet.
    }

    /**
     * Releases every actor queue. Tasks queued before this run in their queue's order. Calling it
     * again does nothing.
     */
    protected void liftActorExecutorSuspension() {
        executorSuspension.countDown();
    }

    /**
     * Creates one actor's serial FIFO queue, run by a single daemon thread with the given name.
     * A task that throws is not caught: its exception reaches the thread's uncaught exception
     * handler, and the executor replaces the thread (same name) for the remaining tasks.
     */
    ExecutorService createActorQueue(final String threadName) {
        final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first task holds the queue until the suspension is lifted.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                awaitSuspensionLift();
            }
        });
        return queue;
    }

    private void awaitSuspensionLift() {
        while (true) {
            try {
                executorSuspension.await();
                return;
            } catch (InterruptedException e) {
                // keep waiting: nothing may run before the lift
            }
        }
    }
}
