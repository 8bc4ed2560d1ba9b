/*
 * Forwards each timer call to the wrapped actor by queuing it on that actor's own queue, so
 * callers return at once and the calls run one at a time, in dispatch order, on the timer's
 * thread. The constructor links the actor back to this proxy, so the actor's deferred blocks land
 * on the same queue.
 */
package io.repro.android.actor;

import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

// proxied actor for the timer
public final class ActorTimerProxy extends AbstractProxy implements ActorTimerInterface {
    protected ActorTimerInterface actor;

    public ActorTimerProxy(AbstractStage stage, ActorTimerInterface iface) {
        super(stage);
        this.actor = iface;
        // The cast needs iface to extend AbstractActor; any other implementation throws
        // ClassCastException here.
        AbstractActor abstract_actor_iface = (AbstractActor) iface;
        abstract_actor_iface._internalPassProxy(this);
    }

    @Override
    public void debut(final ActorTimer.ActorTimerDelegateInterface d) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(d);
            }
        });
    }

    @Override
    public void timedCallAfterDelay(final long delayMillis, final AbstractActor.Callback<Object> callback) {
        // The delay counts from when the timer actor runs this task, not from this call.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.timedCallAfterDelay(delayMillis, callback);
            }
        });
    }
}
