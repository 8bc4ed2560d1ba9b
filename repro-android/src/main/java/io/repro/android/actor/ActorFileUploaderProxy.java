/*
 * Forwards each uploader call to the wrapped actor through the stage's dispatcher. Every method
 * wraps the same call in a FlavouredRunnable and passes it to dispatchAsync, and its task invokes
 * the matching actor method with the captured arguments. The proxy adds no logic, so the actor
 * sees calls in whatever order the dispatcher runs them.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

import java.io.File;
import java.util.List;

public final class ActorFileUploaderProxy extends AbstractProxy implements ActorFileUploaderInterface {

    protected ActorFileUploaderInterface actor;

    /**
     * Registers this proxy with the actor through _internalPassProxy; the cast assumes the actor
     * passed in extends AbstractActor.
     */
    public ActorFileUploaderProxy(AbstractStage stage, ActorFileUploaderInterface actor) {
        super(stage);

        this.actor = actor;

        ((AbstractActor) actor)._internalPassProxy(this);
    }


    @Override
    public void debut(final ActorFileUploader.ActorFileUploaderDelegateInterface delegate) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(delegate);
            }
        });
    }

    @Override
    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.injectApplication(application);
            }
        });
    }

    @Override
    public void unconfigure() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.unconfigure();
            }
        });
    }

    @Override
    public void reconfigureWith(final Configuration.UploaderConfiguration configuration) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.reconfigureWith(configuration);
            }
        });
    }

    @Override
    public void trySessionRecoveryForDirectories(final List<File> listOfUnrecoveredSessions) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trySessionRecoveryForDirectories(listOfUnrecoveredSessions);
            }
        });
    }

    @Override
    public void resetAllPendingUploadsAndGiveUp() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.resetAllPendingUploadsAndGiveUp();
            }
        });
    }

    @Override
    public void uploadAllPendingFiles() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.uploadAllPendingFiles();
            }
        });
    }
}
