/*
 * Stands in front of an ActorPresenterInterface implementation and turns each call into a
 * FlavouredRunnable passed to dispatchAsync, so callers on any thread return at once and the actor
 * runs the work later. Arguments are captured by the anonymous runnables as final locals. The
 * constructor registers the proxy with the wrapped actor.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.message.model.InAppMessage;

import java.util.List;

// proxied actor for the presenter
public final class ActorPresenterProxy extends AbstractProxy implements ActorPresenterInterface {
    /**
     * The wrapped implementation that each dispatched task calls.
     */
    protected ActorPresenterInterface actor;

    /**
     * The cast below requires interface_impl to be an AbstractActor, or the constructor throws
     * ClassCastException.
     */
    public ActorPresenterProxy(final AbstractStage stage, final ActorPresenterInterface interface_impl) {
        super(stage);

        this.actor = interface_impl;
        // Hands the proxy to the actor through _internalPassProxy, linking the pair.
        AbstractActor actor_iface = (AbstractActor)interface_impl;
        actor_iface._internalPassProxy(this);
    }

    @Override
    public void debut(final ActorPresenter.ActorPresenterDelegateInterface d) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(d);
            }
        });
    }

    /**
     * The Application reference is captured, and the actor stores it only when the task runs.
     */
    @Override
    public void injectApplication(final Application application_context) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.injectApplication(application_context);
            }
        });
    }



    @Override
    public void present(final InAppMessageProtocol inAppMessage) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.present(inAppMessage);
            }
        });
    }

    @Override
    public void dismiss(final InAppMessageProtocol inAppMessage) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.dismiss(inAppMessage);
            }
        });
    }


    /**
     * Stopping downloads happens only when the dispatched task runs, not at the moment of this
     * call.
     */
    @Override
    public void cancelAllCacheDownloadTasks() {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.cancelAllCacheDownloadTasks();
            }
        });
    }

    /**
     * The timeout is captured as a primitive, so the value at call time is the one the actor
     * receives.
     */
    @Override
    public void setAuxiliaryContentDownloadTimeout(final long timeoutInMillis) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.setAuxiliaryContentDownloadTimeout(timeoutInMillis);
            }
        });
    }

    /**
     * The list reference is captured without a copy, so changes the caller makes before the task
     * runs are what the actor sees.
     */
    @Override
    public void cleanPrecachedContentExceptCurrentCampaigns(final List<InAppMessageProtocol> campaigns) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.cleanPrecachedContentExceptCurrentCampaigns(campaigns);
            }
        });
    }

    /**
     * The campaign object is passed through unchanged and captured by reference.
     */
    @Override
    public void registerForPresentationAndPrecacheContentFor(final InAppMessageProtocol campaign) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.registerForPresentationAndPrecacheContentFor(campaign);
            }
        });
    }



    /**
     * Carries the UI's dismissal response across to the actor's thread.
     */
    @Override
    public void inAppMessageUiResponseReceived(final InAppMessage.DismissalResponse dismissal_response) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.inAppMessageUiResponseReceived(dismissal_response);
            }
        });
    }
}
