/*
 * Wraps an ActorChunkUploaderInterface actor so that each interface call is packed into a
 * FlavouredRunnable and handed to dispatchAsync rather than calling the actor directly. The
 * constructor links proxy and actor both ways. Every method follows one pattern: final parameters
 * are captured by an anonymous task, and its task() forwards the same arguments to the actor,
 * unchanged and in the same order.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.message.trigger.EventProtocol;

import java.util.List;

public final class ActorChunkUploaderProxy extends AbstractProxy
implements ActorChunkUploaderInterface {
protected ActorChunkUploaderInterface                       actor;

/**
 * The actor must extend AbstractActor; otherwise the cast throws ClassCastException before
 * _internalPassProxy can give the actor its proxy.
 */
public ActorChunkUploaderProxy(AbstractStage parentStage, ActorChunkUploaderInterface actor)
{
super(parentStage);

// Assign actor
this.actor                                                  = actor;

// Receive actors proxy
//noinspection unchecked
((AbstractActor) actor)._internalPassProxy(this);
}


/**
 * Parameters are final so the anonymous FlavouredRunnable can capture them, and the same holds for
 * every method below.
 */
public void debut(
final ActorChunkUploader.ActorChunkUploaderDelegateInterface delegate)
{
// The runnable receives this proxy, and the proxy itself never touches the actor, so the delegate
// reaches the actor only when task() is run.
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.debut(delegate);
}
});
}

public void injectApplication(
final Application application)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.injectApplication(application);
}
});
}

public void unconfigure()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.unconfigure();
}
});
}

public void resetAllPendingUploadsAndGiveUp()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.resetAllPendingUploadsAndGiveUp();
}
});
}

public void reconfigureWith(
final Configuration.UploaderConfiguration configuration)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.reconfigureWith(configuration);
}
});
}

/**
 * Only the list reference is captured here, not a copy, so changes made to the list before the
 * task runs are visible to the actor.
 */
public void startCycleWithEvents(
final List<EventProtocol> cycleEvents)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.startCycleWithEvents(cycleEvents);
}
});
}

public void uploadInCycleEvent(
final EventProtocol inCycleEvent)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.uploadInCycleEvent(inCycleEvent);
}
});
}

public void endCycleWithEvent(
final EventProtocol endCycleEvent)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.endCycleWithEvent(endCycleEvent);
}
});
}

public void pushDeviceTokenWasSetTo(
final String pushDeviceToken)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.pushDeviceTokenWasSetTo(pushDeviceToken);
}
});
}

public void userAnnotationChangedTo(
final String newUserAnnotation)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.userAnnotationChangedTo(newUserAnnotation);
}
});
}

public void aaidHasBeenRetrieved(
final String aaid)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.aaidHasBeenRetrieved(aaid);
}
});
}

public void notificationAcceptanceReevaluation()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.notificationAcceptanceReevaluation();
}
});
}

public void notifyAboutUserProfileChange()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.notifyAboutUserProfileChange();
}
});
}

public void includePlatformIdentifier(
final String identifier, final String platformVersion, final String bridgeVersion, final String runtimeVersion)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.includePlatformIdentifier(identifier, platformVersion, bridgeVersion, runtimeVersion);
}
});
}
}
