/*
 * Forwards each ActorSystemMonitorInterface call to the monitor actor by queuing it, so the caller
 * returns at once and the actor handles calls one at a time on its own thread. Every method
 * captures its arguments in a FlavouredRunnable flavoured with this proxy and passes it to
 * dispatchAsync. Tasks run in the order they were dispatched, and none run until the stage lifts
 * its suspension. The constructor both creates that queue and links the actor back to this proxy,
 * so work the actor defers or settles later lands on the same queue.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

// proxied actor for the system monitor
public final class ActorSystemMonitorProxy extends AbstractProxy implements ActorSystemMonitorInterface {
    /**
     * Calls are forwarded to this actor, always through dispatchAsync.
     */
    protected ActorSystemMonitorInterface actor;

    /**
     * iface must also be an AbstractActor, or the cast below throws ClassCastException. The actor
     * receives this proxy through _internalPassProxy.
     */
    public ActorSystemMonitorProxy(AbstractStage stage, ActorSystemMonitorInterface iface) {
        // Creates the queue on a thread named "io.repro.ActorSystemMonitor", since the trailing
        // "Proxy" is stripped from the class name.
        super(stage);
        this.actor = iface;
        AbstractActor abstract_actor_iface = (AbstractActor) iface;
        // Without this link the actor's appendDeferBlock, makePromise and makeCallback would find
        // no proxy and fail with NullPointerException.
        abstract_actor_iface._internalPassProxy(this);
    }

    @Override
    public void debut(final ActorSystemMonitor.ActorSystemMonitorDelegateInterface d) {
        // Queued like any other call: calls dispatched after debut see the delegate set, and calls
        // dispatched before it do not.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(d);
            }
        });
    }

    @Override
    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                // The Application reaches the actor only when this task runs, so a
                // startListeningForSystemEvents dispatched afterwards finds it set.
                actor.injectApplication(application);
            }
        });
    }

    @Override
    public void startListeningForSystemEvents() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.startListeningForSystemEvents();
            }
        });
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // Called on the main thread by LifeCycleListener. The activity is handled later on the
        // actor's queue, in the order the callbacks arrived.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.onActivityStarted(activity);
            }
        });
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.onActivityResumed(activity);
            }
        });
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.onActivityPaused(activity);
            }
        });
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        // The closure keeps the Activity reachable until the task has run.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.onActivityStopped(activity);
            }
        });
    }

    @Override
    public void mainConfigurationReceived(final SessionToken sToken, final Configuration cfg) {
        // The token is not checked here; a stale sToken is still queued and then dropped by the
        // actor.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.mainConfigurationReceived(sToken, cfg);
            }
        });
    }

    @Override
    public void chunkUploaderFinishedUploadingForSession(final SessionToken sToken, final boolean successfully) {
        // successfully is captured by value at call time.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.chunkUploaderFinishedUploadingForSession(sToken, successfully);
            }
        });
    }

    @Override
    public void fileUploaderFinishedUploadingForSession(final SessionToken sToken) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.fileUploaderFinishedUploadingForSession(sToken);
            }
        });
    }

    @Override
    public void didOptIn() {
        // Opt-in and opt-out are queued in call order, so the last one made is the last one the
        // actor handles.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.didOptIn();
            }
        });
    }

    @Override
    public void didOptOut() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.didOptOut();
            }
        });
    }
}
