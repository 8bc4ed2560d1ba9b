package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;

/**
 * Implemented by ActorSystemMonitor and by ActorSystemMonitorProxy. The proxy queues each call,
 * so no method returns a result.
 */
public interface ActorSystemMonitorInterface extends CommonActorInterfaceAdditions {
    void debut(ActorSystemMonitor.ActorSystemMonitorDelegateInterface delegate);

    void injectApplication(Application application);

    /**
     * Registers for activity life-cycle events. Needs injectApplication first.
     */
    void startListeningForSystemEvents();

    // activity life cycle, from LifeCycleListener
    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    /**
     * From the configurator. Ignored unless sToken is the current session's token.
     */
    void mainConfigurationReceived(SessionToken sToken, Configuration cfg);

    /**
     * From the chunk uploader when the last chunk of a session is done.
     */
    void chunkUploaderFinishedUploadingForSession(SessionToken sToken, boolean successfully);

    /**
     * From the file uploader when its pending files are done.
     */
    void fileUploaderFinishedUploadingForSession(SessionToken sToken);

    // opt-in status changes
    void didOptIn();

    void didOptOut();
}
