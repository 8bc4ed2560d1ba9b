package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.repro.android.CrashReporter;
import io.repro.android.DeviceID;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.MessageListFetcher;
import io.repro.android.OptInStatus;
import io.repro.android.PushNotification;
import io.repro.android.Static;
import io.repro.android.User;
import io.repro.android.actor.lifecycle.LifeCycleListener;
import io.repro.android.actor.lifecycle.TaskManager;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.remoteconfig.RemoteConfigStorage;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** Monitors the app life cycle and drives session start and end. */
@SuppressWarnings("all")
public class ActorSystemMonitor
        extends    AbstractActor
        implements ActorSystemMonitorInterface
{
    //===================================================================================================
    // Delegate interface
    //---------------------------------------------------------------------------------------------------
    public interface ActorSystemMonitorDelegateInterface
    {
        /**
         * Implementations receive the Application injected into the monitor. They may see null if
         * injectApplication was never called.
         */
        String idfv(Application application);

        List<File> createListOfSessionDirectoriesThatNeedRecovery(Application application);

        boolean isFirstLaunch(Application application);
        void markFirstLaunch(Application application);

        boolean installDateWithinFirstLaunchTrackRange(Application application);
    }


    //===================================================================================================
    // Local constants
    //---------------------------------------------------------------------------------------------------
    private final static long  TIMEOUT_MS = 700; //msec


    /**
     * Keeps the launched flag in SharedPreferences. A missing key counts as a first launch.
     */
    static class ActorSystemMonitorDefaultDelegate implements ActorSystemMonitorDelegateInterface
    {
        private static final String RPR_SHARED_PREF_MASTER_KEY = "io.repro.tracking";
        private static final String RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY = "haveLaunched";

        @Override
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public List<File> createListOfSessionDirectoriesThatNeedRecovery(Application application) {
            return FileSystem.listFilesIn(Static.directorySessionRecovery(application));
        }

        public boolean isFirstLaunch(Application application) {
            // Mode 0 is Context.MODE_PRIVATE. If the key is absent, the default false makes this
            // return true.
            SharedPreferences pref = application.getSharedPreferences(RPR_SHARED_PREF_MASTER_KEY, 0);
            return !pref.getBoolean(RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY, false);
        }

        public void markFirstLaunch(Application application) {
            SharedPreferences.Editor editor = application.getSharedPreferences(RPR_SHARED_PREF_MASTER_KEY,0).edit();
            editor.putBoolean(RPR_SHARED_PREF_HAS_BEEN_LAUNCHED_KEY, true);
            // apply() updates the in-memory preferences immediately and writes to disk
            // asynchronously, so an isFirstLaunch call right after this returns false.
            editor.apply();
        }

        @Override
        public boolean installDateWithinFirstLaunchTrackRange(Application application) {
            Date installDate = getInstallDate(application);

            // A failed package lookup counts as out of range, so no first-launch event is tracked.
            if (installDate == null) {
                L.Assert("installDate should not be null");
                return false;
            }
            Date today = new Date();
            // 604800000 ms = 7 * 24 * 60 * 60 * 1000. Both comparisons are strict: an install
            // exactly 7 days ago, or one dated in the future, is out of range.
            Date rangeAgo = new Date(System.currentTimeMillis() - 604800000L); // 7 days

            // check range
            return (installDate.after(rangeAgo) && installDate.before(today));
        }
        public Date getInstallDate(Application application) {
            Context context = application;
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                L.Warn("Failed to get install Date. error: ", e);
                return null;
            }
            // firstInstallTime is in milliseconds since the epoch.
            return new Date(packageInfo.firstInstallTime);
        }
    }

    
    //===================================================================================================
    // Instance members
    //---------------------------------------------------------------------------------------------------
    private ActorSystemMonitorDelegateInterface delegate;
    private Application application;
    private TaskManager taskManager;
    /**
     * Stays null until startListeningForSystemEvents registers it. The null check there prevents
     * registering the callbacks twice.
     */
    private LifeCycleListener lifeCycleListenerDelegate = null;

    private SessionToken sessionToken;
    private boolean inForeground;
    private boolean firstActivityDidResume;
    private boolean isOptedIn;
    private boolean sessionGotActiveByConfiguration = false;
    private boolean chunkUploaderFinishedThisSession = false;

    
    //===================================================================================================
    // Life cycle
    //---------------------------------------------------------------------------------------------------
    public void debut(ActorSystemMonitorDelegateInterface delegate)
    {
        // debut must run before any lifecycle callback, since every callback dereferences
        // taskManager.
        this.delegate = delegate;
        taskManager = new TaskManager();
        
        sessionToken = null;
        inForeground = false; // Set to false, will be first set to true when the main App starts
        // Starting true means onActivityResumed ignores resumes until onActivityStarted has set it
        // to false on a background-to-foreground transition.
        firstActivityDidResume = true;
        // Replaced by the persisted OptInStatus when startListeningForSystemEvents runs.
        isOptedIn = true; // Assume opted-in state on start
    }


    //=============================================
    // ActorSystemMonitorInterface Methods
    //---------------------------------------------
    public void injectApplication(Application application)
    {
        this.application = application;
    }
    public void startListeningForSystemEvents()
    {
        // injectApplication must have run first. Without it, nothing is registered and no
        // FOREGROUND is ever reported.
        if (application == null) {
            L.Error("Can't register for lifecycle events'. Application object never received.");
            return;
        }

        isOptedIn = OptInStatus.isOptedIn();

        // Monitor app lifecycle
        if (lifeCycleListenerDelegate == null)
        {
            lifeCycleListenerDelegate = new LifeCycleListener();
            application.registerActivityLifecycleCallbacks(lifeCycleListenerDelegate);

            L.Trace("Started listening for life-cycle events on main app");
            L.Debug("[idfv] Identifier for Vendor: '%s'", delegate.idfv(application));
        }
    }
    @Override
    public void onActivityStarted(Activity activity)
    {
        L.Debug("========>  Activity Started: %s (tid: %d) =============================",
                activity.getLocalClassName(), activity.getTaskId());
        
        // At this point we know, an activity in our stack is about to be
        // displayed.
        
        // If the app is currently in background and about to move to foreground, remember that.
        // The FOREGROUND transition itself is propagated once the activity is resumed.
        if ( taskManager.onActivityStartedEventIndicatesAppGlobalEvent(activity) && !inForeground)
        {
            // These two flags work as a pair. Start marks the transition, and only the next
            // qualifying resume fires appMovedToFOREGROUND, exactly once.
            inForeground = true;
            firstActivityDidResume = false;
        }
    }
    @Override
    public void onActivityResumed(Activity activity)
    {
        L.Debug("========>  Activity Resumed: %s (tid: %d) =============================",
                activity.getLocalClassName(), activity.getTaskId());

        if ( taskManager.onActivityResumedEventIndicatesAppGlobalEvent(activity) && inForeground && !firstActivityDidResume)
        {
            // Set before appMovedToFOREGROUND so later resumes in the same foreground period do
            // not start another session.
            firstActivityDidResume = true;
            appMovedToFOREGROUND();
        }
    }
    @Override
    public void onActivityPaused(Activity activity)
    {
        L.Debug("========>  Activity Paused: %s (tid: %d) =============================",
                activity.getLocalClassName(),  activity.getTaskId());

        if (taskManager.onActivityPausedEventIndicatesAppGlobalEvent(activity))
        {
        }
    }
    @Override
    public void onActivityStopped(Activity activity)
    {
        L.Debug("========>  Activity Stopped: %s (tid: %d) =============================",
                activity.getLocalClassName(), activity.getTaskId());

        if ( taskManager.onActivityStoppedEventIndicatesAppGlobalEvent(activity)  && inForeground)
        {
            // If there are another activities in ActivityStack, they should have started by now.
            // A stop of an Activity can't tell apart a transition to another activity from the
            // app moving to the background, so we check again after a delay (see TIMEOUT_MS).

            Callback<Object> anotherActivityDidNotAppearCheck = makeCallback(new CallbackHandler<Object>() {
                @Override
                public void onExecute(CallbackIdentifier identifier, Object result) {
                    timerEventCallbackForReallyInBackgroundCheck(identifier, result);
                }
            });
            // The decision is made 700 ms later, giving another activity time to start before the
            // app is treated as backgrounded.
            Stage.stage().timer().timedCallAfterDelay(TIMEOUT_MS, anotherActivityDidNotAppearCheck);
        }
    }
    private void timerEventCallbackForReallyInBackgroundCheck(CallbackIdentifier timerCallbackID, Object moot)
    {
        if ( taskManager.currentTaskDidNotBootAnotherActivity() )
        {
            // other Activity in ActivityStack didn't start!
            // The app really moved to the BACKGROUND
            inForeground = false;
            appMovedToBACKGROUND();
        }
    }

    // Creates a new session token and starts the session unless the user opted out
    private void appMovedToFOREGROUND()
    {
        boolean isFirstLaunch = delegate.isFirstLaunch(this.application);
        boolean instDateInRange = delegate.installDateWithinFirstLaunchTrackRange(this.application);
        // The token is flagged first-launch only when both conditions hold. The flag is fixed for
        // the whole session.
        sessionToken = new SessionToken(isFirstLaunch && instDateInRange);
        // send event to logger and crashReporter
        Stage.stage().logger().sessionDidCycle(sessionToken);
        CrashReporter.sessionDidBecomeActive();

        L.Info("========>   FOREGROUND   ========================================================");

        // Per-session flags are reset before anything can deliver configuration or upload
        // callbacks for the new token.
        sessionGotActiveByConfiguration = false;
        chunkUploaderFinishedThisSession = false;
        
        Stage.stage().chunkUploader().unconfigure();
        Stage.stage().fileUploader().unconfigure();

        Stage.stage().chunkUploader().notificationAcceptanceReevaluation();

        // When opted out, a token is still created but no session starts. didOptIn can then start
        // it because sessionToken is non-null.
        if (!isOptedIn)
        {
            L.Info("End user opted out. Won't start session");
        }
        else {
            startSession();
        }
    }

    // Ends the session. If the user opted in and the session got configured, pending uploads are
    // completed first; otherwise the session ends immediately.
    private void appMovedToBACKGROUND()
    {
        L.Info("========>   BACKGROUND   ========================================================");

        // propagate the inactive session state
        PushNotification.propagateSessionStateInactive();
        MessageListFetcher.getInstance().propagateSessionStateInactive();
        Stage.stage().chunkUploader().notificationAcceptanceReevaluation();

        Stage.stage().presenter().cancelAllCacheDownloadTasks();

        // Notification IDs are cleared only for sessions that received a configuration.
        if(sessionGotActiveByConfiguration){
            PushNotification.clearAlreadyTrackedNotificationIDs();
        }

        // Data is uploaded only when the session was configured and the user is still opted in.
        // Every other case ends the session at once.
        if (sessionGotActiveByConfiguration && isOptedIn)
        {
            endSessionWithUploadingSessionData();
        }
        else
        {
            // Session has not got active, no need to wait for
            // uploading something..
            endSessionImmediately();
        }
    }
    private void startSession() {
        // propagate the active session state
        PushNotification.propagateSessionStateActive();
        MessageListFetcher.getInstance().propagateSessionStateActive();

        // The in-app actor gets the token before the configurator is enabled, so the configuration
        // later delivered for this token is recognised.
        Stage.stage().inAppMsg().notifyAboutSessionStartWithToken(sessionToken);
        Stage.stage().iconPresenter().startCollectingEvents();

        // Session recovery is done on a best-effort basis through the file uploader,
        // without waiting for it to finish.
        if ( this.application == null ) {
            L.Assert("Can't recover session since application object was not for. Will skip session recovery.");
        }
        else
        {
            List<File> toRecover = delegate.createListOfSessionDirectoriesThatNeedRecovery(this.application);
            Stage.stage().fileUploader().trySessionRecoveryForDirectories(toRecover);
        }

        Stage.stage().tracker().trackSessionStart(sessionToken);
        Stage.stage().configurator().enableWithSessionToken(sessionToken);
        // The configurator's answer arrives in mainConfigurationReceived and is matched against
        // this sessionToken.
        Stage.stage().configurator().forceImmediateReconfigure();
    }

    // Disables the configurator and ends the session once pending uploads are done.
    private void endSessionWithUploadingSessionData() {
        L.Trace("Will prolong app suspension because uploads are pending");

        // The configurator is disabled before the deferred block is appended. Per the comment
        // below, that block runs later as part of prepare-for-stop.
        Stage.stage().configurator().disableAndUnconfigure();
        // ..later on, configurator will call the below 'block' as part of prepare-for-stop

        Stage.stage().configurator().appendDeferBlock(new Runnable() {
            public void run() {
                // allow other modules to react if needed
                Stage.stage().inAppMsg().resetTriggersAndDisable();
                RemoteConfigStorage.storage.resetFetchCycle();

                // sessionToken is not cleared here. That happens in
                // fileUploaderFinishedUploadingForSession once chunk and file uploads have both
                // finished.
                Stage.stage().tracker().trackSessionEnd();
            }
        });
    }

    // Takes the session back into a `has not got configuration` state without waiting for uploads.
    private void endSessionImmediately()
    {
        L.Trace("Won't prolong app suspension because a configuration was never received.");

        // The token text is captured now because sessionToken is set to null at the end of this
        // method, before the deferred block runs. A null token prints as "<NULL TOKEN>".
        String tokenString = Objects.toString(sessionToken, "<NULL TOKEN>");
        // The opt-out state is frozen at this moment, so a later opt-in does not change what the
        // deferred block purges.
        final boolean isOptOut = !isOptedIn;

        // Similar to `endSessionWithUploadingSessionData`, but nothing will be uploaded.
        Stage.stage().configurator().disableAndUnconfigure();

        // ..later on, configurator will call the below 'block' as part of prepare-for-stop
        
        Stage.stage().configurator().appendDeferBlock(new Runnable() {
            public void run() {
                // allow other modules to also react to app moving to background
                Stage.stage().inAppMsg().resetTriggersAndDisable();
                RemoteConfigStorage.storage.resetFetchCycle();

                // purge events in tracker if user opted out
                Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(isOptOut);

                L.Info("Repro suspended (not configured). Invalidating session token: '%s'", tokenString);
            }
        });
        // allow crash reporter to also react to app moving to background
        CrashReporter.sessionDidBecomeInactive();

        // Since the session didn't configure, we "force" abandonment of the session
        // in order to be able to submit another session start.
        sessionToken = null;
    }

    //=============================================
    // Configurator Protocol implementation
    //---------------------------------------------
    
    public void mainConfigurationReceived(SessionToken sToken, Configuration cfg)
    {
        // Ignore configurations that belong to another session

        if ( !Objects.equals(sessionToken, sToken) )
        {
            // Covers configurations for an earlier token, including ones arriving after the token
            // was replaced at the next foreground.
            L.Trace("Out of bound configurator finished configuring. Ignoring");
            return;
        }

        L.Debug("Received %s", cfg);

        // An untrackable configuration leaves sessionGotActiveByConfiguration false, so the coming
        // background ends the session without uploading.
        if (cfg.getIsTrackable() == false)
        {
            // inform the user -
            L.Warn("Didn't start session because tracking has been disabled by the server");

            Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(true);
        }
        else
        {
            // Set first, so a background transition from here on takes the upload path.
            sessionGotActiveByConfiguration = true;

            L.Trace("Will start session");
            
            CrashReporter.sessionGotConfigured(cfg.getInsightId(),
                                               cfg.getServerClockOffset(),
                                               cfg.isAllowDataCompression() );

            // Configure our Logger
            Configuration.LoggerActorConfiguration loggerCfg = cfg.generateLoggerActorConfiguration();
            Stage.stage().logger().sessionDidConfigure(sessionToken, loggerCfg);
            
            Stage.stage().tracker().prepareSessionRecoveryMetadataWith(cfg.getServerClockOffset(), cfg.isAllowDataCompression());

            // Update the user profile
            Date sessionStart = new Date( (new Date()).getTime() + cfg.getServerClockOffset() );
            // sessionStart above is the local time shifted by the server clock offset in ms. For
            // example, local 12:00:00.000 with an offset of 2000 gives 12:00:02.000.
            User user = UserProfile.getUser();
            user.setLastSessionDate(sessionStart);
            user.setLocale();
            user.setTimeZone();
            SilverEggIntegration.setDomain(cfg.getSilverEggDomain());
            SilverEggIntegration.setMerchantId(cfg.getSilverEggMerchantId());
            Stage.stage().presenter().setAuxiliaryContentDownloadTimeout(cfg.getImageDownloadTimeout());

            Configuration.InAppMsgActorConfiguration mcfg = cfg.generateInAppMsgActorConfiguration(
                    sessionToken.isFirstLaunch() );
            Stage.stage().inAppMsg().startLoadingCampaignsWith(mcfg);

            RemoteConfigStorage.storage.handleReceivedRemoteConfig(cfg.getRemoteConfig());

            // Configure Uploader
            Configuration.UploaderConfiguration ucfg = cfg.generateUploaderConfigurationWithTokens(sessionToken);
            // Both uploaders get the same configuration, which carries the current token.
            Stage.stage().chunkUploader().reconfigureWith(ucfg);
            Stage.stage().fileUploader().reconfigureWith(ucfg);

            // Also make sure pending uploads cause file upload events
            Stage.stage().fileUploader().uploadAllPendingFiles();


            Stage.stage().tracker().sessionDidConfigure(cfg.generateTrackerActorConfiguration());
            PushNotification.trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved();

            if(delegate.isFirstLaunch(this.application)) {
                // The flag is marked even when the install date is out of range, so the
                // first-launch event is attempted at most once per install.
                delegate.markFirstLaunch(this.application);

                if (delegate.installDateWithinFirstLaunchTrackRange(this.application))
                {
                    Stage.stage().tracker().trackInternalEventFirstLaunch();
                }
                else{
                    L.Debug("Didn't track first launch because install date is out of range.");
                }
            }
            else{
                L.Trace("This app already has been launched.");
            }
        }
    }


    //=============================================
    // Uploader Protocol implementation
    //---------------------------------------------
    public void chunkUploaderFinishedUploadingForSession(SessionToken sToken, boolean successfully)
    {
        if ( !Objects.equals(sessionToken, sToken) )
        {
            L.Trace("Out of bound CHUNK Uploader Finished Uploading. Ignoring");
            return;
        }

        // This gates fileUploaderFinishedUploadingForSession, so a file upload that finishes
        // earlier does not end the session.
        chunkUploaderFinishedThisSession = true;

        L.Trace("CHUNK Uploader Finished Uploading. " +
                "All chunks uploaded? '%s'", successfully ? "YES" : "NO");

        if (successfully)
        {
            
            // Clean up the session recovery data (and also disable event incomes until next configure())
            Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(!isOptedIn);

            
        }

        // End log upload for 'previous' session
        Stage.stage().logger().sessionEndGenerateLogFileAndResetCycleFor(sessionToken);

        // upload the generated log file once the logger is done
        Stage.stage().logger().appendDeferBlock(new Runnable() {
            public void run() {
                // Queued behind the logger's work so the log file generated above exists before
                // pending files are uploaded.
                Stage.stage().fileUploader().uploadAllPendingFiles();
            }
        });
    }

    @Override
    public void fileUploaderFinishedUploadingForSession(SessionToken sToken)
    {
        // File-upload completions that arrive before the chunk uploader has finished this session
        // are dropped.
        if (!chunkUploaderFinishedThisSession) return;

        if ( !Objects.equals(sessionToken, sToken) )
        {
            L.Trace("Out of bound FILE Uploader Finished Uploading. Ignoring");
            return;
        }

        // The session is now considered ended and all upload activity has completed.
        CrashReporter.sessionDidBecomeInactive();
        L.Info("Repro suspended. Invalidating session token: '%s'", sessionToken.toString());

        // Clearing the token makes late callbacks carrying the old token fail the equality checks.
        // The next foreground creates a new token.
        sessionToken = null;
    }

    
    //===================================================================================================
    // Protocol implementations
    //---------------------------------------------------------------------------------------------------
    public void didOptIn() {
        Log.v("OptInStatus: OPTOUT -> OPTIN");
        isOptedIn = true;

        Stage.stage().logger().startActiveLoggingFromCleanState();
        Stage.stage().tracker().unblockTracking();

        // A session is started only if the app is already in the foreground, past its first
        // resume, and still holds a token. This is the case where foreground happened while the
        // user was opted out.
        if(inForeground && firstActivityDidResume && sessionToken != null) {
            startSession();
        }
    }

    public void didOptOut() {
        Log.v("OptInStatus: OPTIN -> OPTOUT");
        isOptedIn = false;
        // Reset so a later background takes the immediate-end path instead of waiting for uploads.
        sessionGotActiveByConfiguration = false;

        Stage.stage().configurator().disableAndUnconfigure();
        Stage.stage().chunkUploader().resetAllPendingUploadsAndGiveUp();
        Stage.stage().fileUploader().resetAllPendingUploadsAndGiveUp();

        Stage.stage().inAppMsg().resetTriggersAndDisable();

        // stop tracking
        Stage.stage().tracker().deleteRecoveryDataAndBlockIncomingEvents(true);
        RemoteConfigStorage.storage.forceReset(false);

        Stage.stage().logger().resetAndStopActiveLogging();
    }


}
