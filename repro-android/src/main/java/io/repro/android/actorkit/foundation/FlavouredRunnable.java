package io.repro.android.actorkit.foundation;

/**
 * A task for one actor's queue. Proxies create it with themselves as the flavour and hand it to
 * dispatchAsync.
 */
public abstract class FlavouredRunnable implements Runnable {
    /**
     * The proxy whose actor queue this task is meant for.
     */
    private final AbstractProxy flavour;

    public FlavouredRunnable(AbstractProxy flavour) {
        this.flavour = flavour;
    }

    /**
     * The work, run on the actor's thread.
     */
    public abstract void task();

    @Override
    public final void run() {
        task();
    }
}
