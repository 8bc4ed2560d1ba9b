/*
 * Forwards each ActorConfiguratorInterface call to an ActorConfigurator through dispatchAsync,
 * using the same capture-and-forward task shape as the chunk uploader proxy.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

public final class ActorConfiguratorProxy extends AbstractProxy
implements ActorConfiguratorInterface {
protected ActorConfiguratorInterface                        actor;

/**
 * Casting to AbstractActor lets the actor learn its proxy via _internalPassProxy, and an actor
 * that does not extend AbstractActor throws ClassCastException here.
 */
public ActorConfiguratorProxy(AbstractStage parentStage, ActorConfiguratorInterface actor)
{
super(parentStage);

// Assign actor
this.actor                                                  = actor;

// Receive actors proxy
//noinspection unchecked
((AbstractActor) actor)._internalPassProxy(this);
}


public void debut(
final ActorConfigurator.ActorConfiguratorDelegateInterface delegate)
{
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

public void setAPIToken(
final String token)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.setAPIToken(token);
}
});
}

public void userAnnotationHasChangedTo(
final String userAnnotation)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.userAnnotationHasChangedTo(userAnnotation);
}
});
}

/**
 * In ActorConfigurator this only moves the state to CONFIGURING; nothing is fetched until a
 * reconfigure call arrives.
 */
public void enableWithSessionToken(
final SessionToken sessionToken)
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.enableWithSessionToken(sessionToken);
}
});
}

/**
 * The actor aborts its pending timer and network request, resets failed attempts and sets
 * DISABLED. After that, reconfigure calls do nothing until enableWithSessionToken is called again.
 */
public void disableAndUnconfigure()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.disableAndUnconfigure();
}
});
}

/**
 * softReconfigure keeps any in-flight network request, so while one is pending the actor's
 * reconfigure check returns early without a new fetch. forceImmediateReconfigure aborts that
 * request first.
 */
public void softReconfigure()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.softReconfigure();
}
});
}

public void forceImmediateReconfigure()
{
dispatchAsync(new FlavouredRunnable(this)
{
public void task()
{
actor.forceImmediateReconfigure();
}
});
}
}
