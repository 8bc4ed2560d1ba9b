/*
 * Forwards every ActorLoggerInterface call to a wrapped logger by wrapping it in a
 * FlavouredRunnable and passing it to dispatchAsync on the stage given at construction. The
 * caller's arguments are captured as finals in each runnable and passed through unchanged, so the
 * wrapped logger sees exactly the values the caller gave. The constructor also hands this proxy to
 * the wrapped actor through _internalPassProxy, which links the two before any call is forwarded.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.message.trigger.EventProtocol;

import org.json.JSONObject;

/**
 * Proxies all of ActorLogger's methods&mdash;processing things asynchronously on the stage.
 */
public final class ActorLoggerProxy extends AbstractProxy implements ActorLoggerInterface {
    /**
     * Target of every forwarded call; set once in the constructor.
     */
    protected ActorLoggerInterface actor;

    public ActorLoggerProxy(AbstractStage stage, ActorLoggerInterface actor) {
        super(stage);
        // The next line casts the actor to AbstractActor, so an actor not extending AbstractActor
        // fails here with a ClassCastException.
        this.actor = actor;
        ((AbstractActor) actor)._internalPassProxy(this);
    }

    // Proxies

    @Override
    public void debut(final ActorLogger.ActorLoggerDelegateInterface delegate) {
        // Even activation goes through the stage, so the logger's buffers exist only once this
        // task has run on it.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(delegate);
            }
        });
    }

    @Override
    public void injectApplication(final Application application) {
        // The application reaches the logger only when this task runs; until then a log file
        // cannot be generated.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.injectApplication(application);
            }
        });
    }

    @Override
    public void resetAndStopActiveLogging() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.resetAndStopActiveLogging();
            }
        });
    }

    @Override
    public void startActiveLoggingFromCleanState() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.startActiveLoggingFromCleanState();
            }
        });
    }

    @Override
    public void sessionDidCycle(final SessionToken sessionToken) {
        // The session token is captured as is and passed unchanged to the wrapped logger.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.sessionDidCycle(sessionToken);
            }
        });
    }

    @Override
    public void sessionDidConfigure(final SessionToken sessionToken, final Configuration.LoggerActorConfiguration configuration) {
        // The token may be null, which the wrapped logger logs as a configure not caused by a
        // normal session cycle.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.sessionDidConfigure(sessionToken, configuration);
            }
        });
    }

    @Override
    public void sessionEndGenerateLogFileAndResetCycleFor(final SessionToken sessionToken) {
        // The token may be null here too; the wrapped logger then logs an end not caused by a
        // normal session end.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.sessionEndGenerateLogFileAndResetCycleFor(sessionToken);
            }
        });
    }

    @Override
    public void forceLogWriteDueToAbnormalSessionEnd() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.forceLogWriteDueToAbnormalSessionEnd();
            }
        });
    }

    @Override
    public void setLogLevel(final int level) {
        // The level check happens in the wrapped logger, so an out-of-range level is dropped only
        // when this task runs.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.setLogLevel(level);
            }
        });
    }

    @Override
    public void addMostRecentUserProfile(final JSONObject userProfile) {
        // The profile object is captured by reference, so it is read only when the task runs.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.addMostRecentUserProfile(userProfile);
            }
        });
    }

    @Override
    public void addGeneratedChunkContext(final JSONObject context) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.addGeneratedChunkContext(context);
            }
        });
    }

    @Override
    public void addOccurredEvent(final EventProtocol event) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.addOccurredEvent(event);
            }
        });
    }

    @Override
    public void logAssert(final String msg, final String function, final int line, final Throwable t) {
        // The throwable may be null; it is passed through unchanged, and the wrapped logger
        // chooses the matching logcat call.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logAssert(msg, function, line, t);
            }
        });
    }

    @Override
    public void logTrace(final String msg, final String function, final int line, final Throwable t) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logTrace(msg, function, line, t);
            }
        });
    }

    @Override
    public void logDebug(final String msg, final String function, final int line, final Throwable t) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logDebug(msg, function, line, t);
            }
        });
    }

    @Override
    public void logInfo(final String msg, final String function, final int line, final Throwable t) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logInfo(msg, function, line, t);
            }
        });
    }

    @Override
    public void logWarn(final String msg, final String function, final int line, final Throwable t) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logWarn(msg, function, line, t);
            }
        });
    }

    @Override
    public void logError(final String msg, final String function, final int line, final Throwable t) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.logError(msg, function, line, t);
            }
        });
    }
}
