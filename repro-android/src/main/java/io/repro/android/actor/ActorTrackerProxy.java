/*
 * Forwards every ActorTrackerInterface call to a wrapped tracker actor by packaging it as a
 * FlavouredRunnable and handing it to dispatchAsync, so the caller never runs the tracking work
 * itself. The constructor registers this proxy with the actor, and Stage builds one such pair and
 * hands out only the proxy. Arguments are captured in final parameters and read when the task
 * runs. The proxy adds no validation, conversion or state of its own beyond the actor reference.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.StandardEventBundler;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public final class ActorTrackerProxy extends AbstractProxy implements ActorTrackerInterface {
    /**
     * The cast requires the actor to also be an AbstractActor; any other ActorTrackerInterface
     * makes the constructor throw ClassCastException before the proxy can be used.
     */
    public ActorTrackerProxy(AbstractStage stage, ActorTrackerInterface actor) {
        super(stage);
        this.actor = actor;
        ((AbstractActor)this.actor)._internalPassProxy(this);
    }

    /**
     * The delegate is captured now but reaches the actor only when the dispatched task runs, so
     * the actor has no delegate from this path before then.
     */
    @Override
    public void debut(final ActorTracker.ActorTrackerDelegateInterface delegate) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.debut(delegate);
            }
        });
    }


    /**
     * Only the Application reference is forwarded; Stage calls this from bootReproWithApplication,
     * after its constructor has already issued debut.
     */
    @Override
    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.injectApplication(application);
            }
        });
    }


    /**
     * The flag is forwarded unchanged; the proxy keeps no blocking state, so whether later calls
     * are dropped is decided inside the actor alone.
     */
    @Override
    public void deleteRecoveryDataAndBlockIncomingEvents(final boolean continueToBlock) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.deleteRecoveryDataAndBlockIncomingEvents(
                        continueToBlock
                );
            }
        });
    }

    /**
     * Takes no arguments and, like every method here, returns void, so the caller gets no
     * confirmation that tracking was unblocked.
     */
    @Override
    public void unblockTracking() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.unblockTracking(
                );
            }
        });
    }

    /**
     * This overload forwards to the actor's one-argument overload rather than to the Date variant,
     * so any default time is chosen by the actor.
     */
    @Override
    public void trackPushNotificationWithId(final String reproPushId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackPushNotificationWithId(
                        reproPushId
                );
            }
        });
    }

    /**
     * Date is mutable and is passed by reference, not copied here, so changing it after this call
     * and before the task runs changes the time the actor sees.
     */
    @Override
    public void trackPushNotificationWithId(final String reproPushId, final Date trackedTime) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackPushNotificationWithId(
                        reproPushId,
                        trackedTime
                );
            }
        });
    }

    /**
     * The token is forwarded as the same object; nothing here checks it for null.
     */
    @Override
    public void trackSessionStart(final SessionToken sessionToken) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackSessionStart(
                        sessionToken
                );
            }
        });
    }

    /**
     * The properties map is shared with the caller, not copied by the proxy; mutating it before
     * the task runs alters what the actor receives for the deeplink event.
     */
    @Override
    public void trackReceivedDeeplinkUrlEvent(final String eventName, final Map<String, Object> properties) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackReceivedDeeplinkUrlEvent(
                        eventName,
                        properties
                );
            }
        });
    }

    /**
     * Configuration arrives asynchronously like everything else, so tracking calls dispatched
     * earlier through this proxy may reach the actor before this configuration does.
     */
    @Override
    public void sessionDidConfigure(final Configuration.TrackerConfiguration configuration) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.sessionDidConfigure(
                        configuration
                );
            }
        });
    }

    /**
     * No token is passed, so pairing this end with an earlier trackSessionStart is left to the
     * actor.
     */
    @Override
    public void trackSessionEnd() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackSessionEnd(
                );
            }
        });
    }

    /**
     * Message and properties are captured in one task, so the actor receives them together as a
     * pair.
     */
    @Override
    public void trackInAppMessageWasPresented(final InAppMessageProtocol message, final Map<String, Object> properties) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInAppMessageWasPresented(
                        message,
                        properties
                );
            }
        });
    }

    /**
     * btnInfo is passed through as a plain string; the proxy does not interpret or check it.
     */
    @Override
    public void trackInAppMessageWasDismissed(final InAppMessageProtocol message, final String btnInfo) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInAppMessageWasDismissed(
                        message,
                        btnInfo
                );
            }
        });
    }

    /**
     * customEventName is forwarded unchanged, with no check for null or empty here.
     */
    @Override
    public void trackInAppMessageCustomCallToActionEvent(final InAppMessageProtocol message, final String customEventName) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInAppMessageCustomCallToActionEvent(
                        message,
                        customEventName
                );
            }
        });
    }

    /**
     * Name and properties are not validated here; null or empty values reach the actor unchanged.
     */
    @Override
    public void trackCustomEvent(final String name, final Map<String, Object> properties) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackCustomEvent(
                        name,
                        properties
                );
            }
        });
    }

    /**
     * The bundle is forwarded as one object; the proxy does not look inside it.
     */
    @Override
    public void trackStandardEvent(final StandardEventBundler.StandardEventBundle bundle) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackStandardEvent(
                        bundle
                );
            }
        });
    }

    /**
     * Nothing here prevents repeated calls; each call dispatches another task, so guarding against
     * more than one first-launch event rests with callers or the actor.
     */
    @Override
    public void trackInternalEventFirstLaunch() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventFirstLaunch(
                );
            }
        });
    }

    /**
     * The properties map is passed by reference, the same as in the other map-taking methods.
     */
    @Override
    public void trackInternalEventGetRemoteConfigWithProperties(final Map<String, Object> properties) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventGetRemoteConfigWithProperties(
                        properties
                );
            }
        });
    }

    /**
     * Key, type and value are forwarded as given; value is an untyped Object, so whether it
     * matches type is not checked here.
     */
    @Override
    public void trackInternalEventSetUserProfileForKey(final String key, final String type, final Object value) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventSetUserProfileForKey(
                        key,
                        type,
                        value
                );
            }
        });
    }

    /**
     * Same three arguments as the plain set method; only the actor method called differs.
     */
    @Override
    public void trackInternalEventSetIfAbsentUserProfileForKey(final String key, final String type, final Object value) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventSetIfAbsentUserProfileForKey(
                        key,
                        type,
                        value
                );
            }
        });
    }

    /**
     * Only the key is forwarded; no type or value goes with a delete.
     */
    @Override
    public void trackInternalEventDeleteUserProfileForKey(final String key) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventDeleteUserProfileForKey(
                        key
                );
            }
        });
    }

    /**
     * Both amount and newValue come from the caller and the proxy computes neither; for example,
     * amount 3 and newValue 10 reach the actor as exactly 3 and 10.
     */
    @Override
    public void trackInternalEventIncrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventIncrementUserProfileForKey(
                        key,
                        type,
                        amount,
                        newValue
                );
            }
        });
    }

    /**
     * Mirrors the increment method but calls the decrement actor method, forwarding the same
     * caller-supplied pair.
     */
    @Override
    public void trackInternalEventDecrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventDecrementUserProfileForKey(
                        key,
                        type,
                        amount,
                        newValue
                );
            }
        });
    }

    /**
     * JSONObject is mutable and passed by reference; edits the caller makes before the task runs
     * reach the actor's recovery context.
     */
    @Override
    public void setRecoveryChunkContext(final JSONObject context) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.setRecoveryChunkContext(
                        context
                );
            }
        });
    }

    /**
     * Both parameters are primitives, so their values are fixed at call time, unlike the object
     * arguments elsewhere in this class.
     */
    @Override
    public void prepareSessionRecoveryMetadataWith(final long timestampOffset, final boolean shouldUseCompression) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.prepareSessionRecoveryMetadataWith(
                        timestampOffset,
                        shouldUseCompression
                );
            }
        });
    }

    /**
     * The user id and channel id go to the actor together in one task; unlink takes the same pair.
     */
    @Override
    public void trackInternalEventLinkLineId(final String lineUserId, final String lineChannelId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventLinkLineId(
                        lineUserId,
                        lineChannelId
                );
            }
        });
    }

    /**
     * Same argument pair as linking; only the actor method called differs.
     */
    @Override
    public void trackInternalEventUnlinkLineId(final String lineUserId, final String lineChannelId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalEventUnlinkLineId(
                        lineUserId,
                        lineChannelId
                );
            }
        });
    }

    /**
     * The long channel id is copied when captured, so the task sees the value given at call time.
     */
    @Override
    public void trackInternalSubscribeEmailChannel(final long channelId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalSubscribeEmailChannel(
                        channelId
                );
            }
        });
    }

    /**
     * Captured the same way as in the subscribe method, with the unsubscribe actor method as
     * target.
     */
    @Override
    public void trackInternalUnsubscribeEmailChannel(final long channelId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                ActorTrackerProxy.this.actor.trackInternalUnsubscribeEmailChannel(
                        channelId
                );
            }
        });
    }



    /**
     * Read through ActorTrackerProxy.this when each task runs, not when it is dispatched; because
     * it is protected and not final, replacing it would redirect tasks already queued.
     */
    protected ActorTrackerInterface actor;
}
