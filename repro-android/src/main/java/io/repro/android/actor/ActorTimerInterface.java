package io.repro.android.actor;

import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;

/**
 * Implemented by ActorTimer and by ActorTimerProxy.
 */
public interface ActorTimerInterface extends CommonActorInterfaceAdditions {
    void debut(ActorTimer.ActorTimerDelegateInterface delegate);

    /**
     * Fires callback after delayMillis. Its handler then runs on the queue of the actor that
     * made it, unless the callback was aborted.
     */
    void timedCallAfterDelay(long delayMillis, AbstractActor.Callback<Object> callback);
}
