/*
 * Stands in front of an ActorNetworkInterface implementation and turns each call into a
 * FlavouredRunnable passed to dispatchAsync, so the caller returns before the actor runs it.
 * Because nothing comes back directly, results flow only through the promises passed in. The
 * constructor registers the proxy with the actor it wraps, tying the two together for their
 * lifetime.
 */
package io.repro.android.actor;

import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.util.BinaryData;

import java.util.UUID;

// proxied actor for the network
public final class ActorNetworkProxy extends AbstractProxy implements ActorNetworkInterface {
    /**
     * The wrapped implementation; every method body calls it from inside a dispatched runnable.
     */
    protected ActorNetworkInterface actor;

    public ActorNetworkProxy(AbstractStage stage, ActorNetworkInterface iface) {
        super(stage);
        this.actor = iface;
        // The cast requires the implementation to be an AbstractActor; any other class throws
        // ClassCastException here.
        AbstractActor abstract_actor_iface = (AbstractActor) iface;
        abstract_actor_iface._internalPassProxy(this);
    }

    @Override
    public void debut(final ActorNetwork.ActorNetworkDelegateInterface d) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(d);
            }
        });
    }

    /**
     * Arguments are captured as they are; validation, the slot check and queuing all happen later
     * when the actor runs the task.
     */
    @Override
    public void request(final HttpNetworkRequest request, final ActorNetwork.NetworkPriority priority, final AbstractActor.Promise<BinaryData> promiseoutdata) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.request(request, priority, promiseoutdata);
            }
        });
    }

    /**
     * Called from the worker thread. Dispatching keeps the map change off that thread, as the
     * actor's field rule requires.
     */
    @Override
    public void registerSecurityTimeout(final UUID networkRequestIdentifier, final ActorNetwork.RunningNetworkTask runningNetworkTask, final long originalTimeout) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.registerSecurityTimeout(networkRequestIdentifier, runningNetworkTask, originalTimeout);
            }
        });
    }

    /**
     * Also called from the worker thread after the connection ends, so removal is dispatched the
     * same way as registration.
     */
    @Override
    public void unregisterSecurityTimeout(final UUID networkRequestIdentifier, final ActorNetwork.RunningNetworkTask runningNetworkTask) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.unregisterSecurityTimeout(networkRequestIdentifier, runningNetworkTask);
            }
        });
    }

    /**
     * Success and failure are both dispatched, so the actor's cycleDownloadTasks and its
     * runningTasks counter run only inside the actor's own dispatched tasks.
     */
    @Override
    public void networkResponseSuccess(final AbstractActor.Promise<BinaryData> promiseoutdata, final BinaryData response) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.networkResponseSuccess(promiseoutdata, response);
            }
        });
    }

    @Override
    public void networkResponseFailure(final AbstractActor.Promise<BinaryData> promiseoutdata, final Throwable exception) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.networkResponseFailure(promiseoutdata, exception);
            }
        });
    }
}
