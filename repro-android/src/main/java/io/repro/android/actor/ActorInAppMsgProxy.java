/*
 * Wraps an in-app message actor so that each interface call is packaged as a FlavouredRunnable and
 * submitted with dispatchAsync instead of running on the caller's thread. Every method returns at
 * once, before the actor has done anything, and passes its arguments through unchanged; the
 * parameters are final so the anonymous runnables can capture them. The wrapped actor is linked
 * back to this proxy at construction.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.message.trigger.EventProtocol;

import org.json.JSONArray;

public final class ActorInAppMsgProxy extends AbstractProxy implements ActorInAppMsgInterface {
    /**
     * The actor must be an AbstractActor or the cast throws ClassCastException; _internalPassProxy
     * hands the actor a reference to this proxy.
     */
    public ActorInAppMsgProxy(AbstractStage stage, ActorInAppMsgInterface actor) {
        super(stage);
        this.actor = actor;

        ((AbstractActor)actor)._internalPassProxy(this);
    }

    /**
     * Because dispatch is asynchronous, callers cannot assume the delegate or counter is set when
     * this returns.
     */
    public void debut(final ActorInAppMsg.ActorInAppMsgDelegateInterface delegate) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(delegate);
            }
        });
    }

    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.injectApplication(application);
            }
        });
    }

    public void activityInFrontChangedTo(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.activityInFrontChangedTo(activity);
            }
        });
    }

    /**
     * Problems such as a missing session token show up only as log output on the actor side, since
     * nothing is returned here.
     */
    public void startLoadingCampaignsWith(final Configuration.InAppMsgActorConfiguration configuration) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.startLoadingCampaignsWith(configuration);
            }
        });
    }

    /**
     * The token travels with the list so the actor, not the proxy, decides whether it belongs to
     * the current session.
     */
    public void receivedFirstInitialMessageList(final JSONArray rawMessages, final SessionToken requestedOnSession) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.receivedFirstInitialMessageList(rawMessages, requestedOnSession);
            }
        });
    }

    public void receivedPeriodicFollowupMessageList(final JSONArray rawMessages, final SessionToken requestedOnSession) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.receivedPeriodicFollowupMessageList(rawMessages, requestedOnSession);
            }
        });
    }

    public void resetTriggersAndDisable() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.resetTriggersAndDisable();
            }
        });
    }

    public void notifyAboutSessionStartWithToken(final SessionToken sessionToken) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.notifyAboutSessionStartWithToken(sessionToken);
            }
        });
    }

    /**
     * The event is passed by reference; its name is read only when the actor runs the task.
     */
    public void informAboutEvent(final EventProtocol event) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.informAboutEvent(event);
            }
        });
    }

    /**
     * Setting the override and re-enabling on foreground are separate tasks; the actor re-enables
     * only if the flag is set at the moment the enable task runs.
     */
    public void setCustomerDoNotPresentOverride() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.setCustomerDoNotPresentOverride();
            }
        });
    }

    public void enableInAppMessagesOnForegroundTransition(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.enableInAppMessagesOnForegroundTransition(activity);
            }
        });
    }

    public void updateIsShowingSystemKeyboardState(final boolean isShowingKeyboard) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.updateIsShowingSystemKeyboardState(isShowingKeyboard);
            }
        });
    }

    public void userAnnotationChangedTo(final String newUserAnnotation) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.userAnnotationChangedTo(newUserAnnotation);
            }
        });
    }

    public void markMessagePresented(final InAppMessageProtocol message) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.markMessagePresented(message);
            }
        });
    }

    public void markMessageDismissed(final InAppMessageProtocol message, final String actionHref) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.markMessageDismissed(message, actionHref);
            }
        });
    }

    public void notifyAboutFailureToPresent(final InAppMessageProtocol message) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.notifyAboutFailureToPresent(message);
            }
        });
    }

    /**
     * Target of every dispatched task; assigned in the constructor.
     */
    protected ActorInAppMsgInterface actor;
}
