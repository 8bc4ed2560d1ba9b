package io.repro.android.actorkit.foundation;

import java.util.concurrent.ExecutorService;

/**
 * Base of every actor proxy. Each proxy owns its actor's queue: one thread named
 * "io.repro." + the actor's simple name (the proxy's simple name without "Proxy").
 */
public abstract class AbstractProxy implements CommonActorInterfaceAdditions {
    private final ExecutorService actorQueue;

    protected AbstractProxy(AbstractStage stage) {
        // Must not log: this runs while the stage is being built.
        this.actorQueue = stage.createActorQueue("io.repro." + actorName());
    }

    private String actorName() {
        final String name = getClass().getSimpleName();
        return name.endsWith("Proxy") ? name.substring(0, name.length() - "Proxy".length()) : name;
    }

    /**
     * Queues task on the actor's queue and returns. Never runs it inline; tasks run one at a time
     * in the order they were dispatched.
     */
    protected void dispatchAsync(FlavouredRunnable task) {
        actorQueue.execute(task);
    }

    @Override
    public void appendDeferBlock(final Runnable block) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                block.run();
            }
        });
    }
}
