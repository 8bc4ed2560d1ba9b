/*
 * Declares the operations of the file uploader: delegate and application injection, configuration
 * changes, session recovery, uploading and reset. Both the actor and the proxy that forwards calls
 * to it implement these operations.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;

import java.io.File;
import java.util.List;

public interface ActorFileUploaderInterface extends CommonActorInterfaceAdditions {

    // dependency delegation

    public void debut(ActorFileUploader.ActorFileUploaderDelegateInterface delegate);


    public void injectApplication(Application application);



    public void trySessionRecoveryForDirectories(List<File> listOfUnrecoveredSessions);


    public void reconfigureWith(Configuration.UploaderConfiguration configuration);

    public void unconfigure();

    public void uploadAllPendingFiles();

    public void resetAllPendingUploadsAndGiveUp();




}
