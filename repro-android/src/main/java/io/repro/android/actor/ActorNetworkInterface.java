package io.repro.android.actor;

import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.util.BinaryData;

import java.util.UUID;

/**
 * Every method is void. Outcomes come back only through the promises passed in.
 */
public interface ActorNetworkInterface extends CommonActorInterfaceAdditions {
    /**
     * Must be called before any request, which reads the delegate's limits.
     */
    public void debut(final ActorNetwork.ActorNetworkDelegateInterface d);

    /**
     * API entry point. will schedule a network request and call back on its outcome.
     *
     * @param request        - what to request
     * @param priority       - prio to schedule the request on when the work-pool is full
     * @param promiseoutdata - where to go through with the outcome of this request
     */
    public void request(final HttpNetworkRequest request, ActorNetwork.NetworkPriority priority, final AbstractActor.Promise<BinaryData> promiseoutdata);

    // ##########################################################################################
    // connection timeout watchdogs
    // the timeout has 2 levels:
    // 1: the timeout set on the network connection itself
    // 2: a watchdog that rejects the promise and interrupts the network thread
    // ##########################################################################################

    /**
     * called by the network thread before connecting
     * @param networkRequestIdentifier - map-key for the conn
     * @param runningNetworkTask - map-value for the conn
     * @param originalTimeout - the original timeout for the main-level network timeout, used for
     *                        calculating the timeout for the watchdog
     */
    public void registerSecurityTimeout(final UUID networkRequestIdentifier, ActorNetwork.RunningNetworkTask runningNetworkTask, long originalTimeout);

    /**
     * called by the network thread after the connection is done
     * @param networkRequestIdentifier - map-key for the conn
     * @param runningNetworkTask - map-value for the conn
     */
    public void unregisterSecurityTimeout(final UUID networkRequestIdentifier, ActorNetwork.RunningNetworkTask runningNetworkTask);

    // ##########################################################################################
    // used internally for dispatching the outcome of a request,
    // do NOT use
    // ##########################################################################################

    void networkResponseSuccess(final AbstractActor.Promise<BinaryData> promiseoutdata, final BinaryData response);

    /**
     * Accepts any Throwable. Like networkResponseSuccess, it frees one pool slot, so exactly one
     * of the two is called per started connection.
     */
    void networkResponseFailure(final AbstractActor.Promise<BinaryData> promiseoutdata, final Throwable exception);
}
