package io.repro.android.actor;

import io.repro.android.actorkit.foundation.AbstractActor;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Delivers delayed calls for the other actors.
 */
public class ActorTimer extends AbstractActor implements ActorTimerInterface {

    public interface ActorTimerDelegateInterface {
    }

    static class ActorTimerDefaultDelegate implements ActorTimerDelegateInterface {
    }

    private ActorTimerDelegateInterface delegate;

    /**
     * Waits out the delays on one daemon thread. No thread starts before the first timed call.
     */
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "io.repro.ActorTimer.scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void debut(ActorTimerDelegateInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    public void timedCallAfterDelay(long delayMillis, final Callback<Object> callback) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // The scheduler only hands over: the callback fires on this actor's queue, where
                // an exception is not swallowed by the scheduled future.
                appendDeferBlock(new Runnable() {
                    @Override
                    public void run() {
                        callback.fire();
                    }
                });
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
