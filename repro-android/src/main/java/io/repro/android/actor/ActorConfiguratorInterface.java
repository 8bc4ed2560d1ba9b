/*
 * Declares what ActorConfiguratorProxy forwards to ActorConfigurator. There, debut sets the state
 * to disabled and enableWithSessionToken sets it to configuring. The two reconfigure calls fetch a
 * configuration only once the API token, the application and the session token are all set.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;

public interface ActorConfiguratorInterface extends CommonActorInterfaceAdditions {
void        debut(ActorConfigurator.ActorConfiguratorDelegateInterface              delegate);
void        injectApplication(Application                                           application);
void        setAPIToken(String                                                      token);
void        userAnnotationHasChangedTo(String                                       userAnnotation);
void        enableWithSessionToken(SessionToken                                     sessionToken);
void        forceImmediateReconfigure();
void        softReconfigure();
void        disableAndUnconfigure();
}
