/*
 * Defines the calls that drive the chunk uploader actor: setup through debut and
 * injectApplication, event upload in cycles that open with a list of events, take single in-cycle
 * events and close with one end event, plus configuration changes and identity updates.
 * ActorChunkUploaderProxy implements the same type, so a caller can hold either the proxy or the
 * actor through it, and it extends CommonActorInterfaceAdditions for the contract shared by
 * actors.
 */
package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.message.trigger.EventProtocol;

import java.util.List;

public interface ActorChunkUploaderInterface extends CommonActorInterfaceAdditions {
/**
 * The delegate type is nested in ActorChunkUploader, so changing that nested interface changes
 * this signature and the proxy's with it.
 */
void                                                debut(                                                      ActorChunkUploader.ActorChunkUploaderDelegateInterface                  delegate);
void                                                injectApplication(                                          Application                                                             application);
/**
 * A cycle starts with a whole list of events, whereas the in-cycle and end calls below each carry
 * a single event.
 */
void                                                startCycleWithEvents(                                       List<EventProtocol>                                                     cycleEvents);
void                                                uploadInCycleEvent(                                         EventProtocol                                                           inCycleEvent);
void                                                endCycleWithEvent(                                          EventProtocol                                                           endCycleEvent);
void                                                reconfigureWith(                                            Configuration.UploaderConfiguration                                     configuration);
void                                                unconfigure();
void                                                resetAllPendingUploadsAndGiveUp();
void                                                pushDeviceTokenWasSetTo(                                    @Nullable String                                                        pushDeviceToken);
void                                                userAnnotationChangedTo(                                    String                                                                  newUserAnnotation);
void                                                aaidHasBeenRetrieved(                                       String                                                                  aaid);
void                                                notificationAcceptanceReevaluation();
void                                                notifyAboutUserProfileChange();
void                                                includePlatformIdentifier(                                  @Nullable String                                                        identifier,         @Nullable String platformVersion,       @Nullable String bridgeVersion,     @Nullable String runtimeVersion);
}
