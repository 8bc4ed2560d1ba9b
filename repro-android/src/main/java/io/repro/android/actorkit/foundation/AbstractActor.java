package io.repro.android.actorkit.foundation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every actor. The actor's methods run on its own queue, reached through its proxy.
 * Promises and callbacks made here bring their results back to that queue.
 */
public abstract class AbstractActor implements CommonActorInterfaceAdditions {

    /**
     * Shared pool for blocking work off the actor queues. Its threads are daemons named
     * "io.repro.commonBackgroundQueue".
     */
    public static final ExecutorService commonBackgroundQueue = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "io.repro.commonBackgroundQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The proxy that owns this actor's queue.
     */
    private AbstractProxy proxy;

    /**
     * Called by the proxy's constructor. Must not log.
     */
    public void _internalPassProxy(AbstractProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void appendDeferBlock(Runnable block) {
        proxy.appendDeferBlock(block);
    }

    /**
     * Runs block on a new background thread and returns at once. The thread serves only this
     * block, so it may block, and interrupting it touches no other work.
     */
    protected void exitActorQueue(Runnable block) {
        Thread thread = new Thread(block, "io.repro." + getClass().getSimpleName() + ".background");
        thread.setDaemon(true);
        thread.start();
    }

    protected <T> Promise<T> makePromise(PromiseHandler<T> handler) {
        return new Promise<T>(proxy, handler);
    }

    protected <T> Callback<T> makeCallback(CallbackHandler<T> handler) {
        return new Callback<T>(proxy, handler);
    }

    /**
     * Unique token of one Promise or Callback, handed to its handler.
     */
    public static class CallbackIdentifier {
        private volatile Object passthroughObject;

        private CallbackIdentifier() {
        }

        /**
         * What Promise.setPassthroughObject stored, or null.
         */
        public Object getPassthroughObject() {
            return passthroughObject;
        }
    }

    public interface PromiseHandler<T> {
        void onSuccess(CallbackIdentifier identifier, T result);

        void onFailure(CallbackIdentifier identifier, Throwable error);
    }

    /**
     * Settles once: the first fulfill or rejectWithError wins, later ones are ignored. Either may
     * be called from any thread; the handler then runs on the owning actor's queue unless the
     * promise was aborted.
     */
    public static class Promise<T> {
        private final AbstractProxy owner;
        private final PromiseHandler<T> handler;
        private final CallbackIdentifier identifier = new CallbackIdentifier();
        private final AtomicBoolean settled = new AtomicBoolean(false);
        private volatile boolean aborted = false;

        private Promise(AbstractProxy owner, PromiseHandler<T> handler) {
            this.owner = owner;
            this.handler = handler;
        }

        public void fulfill(final T result) {
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            owner.dispatchAsync(new FlavouredRunnable(owner) {
                @Override
                public void task() {
                    if (!aborted) {
                        handler.onSuccess(identifier, result);
                    }
                }
            });
        }

        public void rejectWithError(final Throwable error) {
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            owner.dispatchAsync(new FlavouredRunnable(owner) {
                @Override
                public void task() {
                    if (!aborted) {
                        handler.onFailure(identifier, error);
                    }
                }
            });
        }

        /**
         * The handler never runs after this, even for a result already queued.
         */
        public void abort() {
            aborted = true;
        }

        public boolean isIdentifiedBy(CallbackIdentifier identifier) {
            return this.identifier == identifier;
        }

        /**
         * Stores an object the handler reads back through CallbackIdentifier.getPassthroughObject.
         */
        public void setPassthroughObject(Object passthroughObject) {
            identifier.passthroughObject = passthroughObject;
        }
    }

    public interface CallbackHandler<T> {
        /**
         * result is always null.
         */
        void onExecute(CallbackIdentifier identifier, T result);
    }

    /**
     * A call back into the owning actor, fired by the timer.
     */
    public static class Callback<T> {
        private final AbstractProxy owner;
        private final CallbackHandler<T> handler;
        private final CallbackIdentifier identifier = new CallbackIdentifier();
        private volatile boolean aborted = false;

        private Callback(AbstractProxy owner, CallbackHandler<T> handler) {
            this.owner = owner;
            this.handler = handler;
        }

        /**
         * Queues the handler on the owning actor's queue. It runs there unless aborted by then.
         */
        public void fire() {
            owner.dispatchAsync(new FlavouredRunnable(owner) {
                @Override
                public void task() {
                    if (!aborted) {
                        handler.onExecute(identifier, null);
                    }
                }
            });
        }

        /**
         * The handler never runs after this.
         */
        public void abort() {
            aborted = true;
        }

        public boolean isIdentifiedBy(CallbackIdentifier identifier) {
            return this.identifier == identifier;
        }
    }
}
