/*
 * Runs the app-wide session lifecycle as a four-state machine (INACTIVE, ACTIVATING, ACTIVE,
 * STOPPING) kept in static fields that sFieldLock guards. activate() runs on the caller's thread:
 * it marks the session as activating, starts recovery of earlier session directories, fetches
 * configuration and then the in-app message list. start() runs only when that list belongs to the
 * current session ID. start() and stop() post their work to one single-thread executor, so setup
 * and teardown run in the order they were queued. At start, a per-session directory under the
 * pending recovery dir is filled with context and offset files, which SessionRecovery later turns
 * into upload chunks.
 */
package io.repro.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.trigger.Event;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session {

    /**
     * Transitions in this class: INACTIVE to ACTIVATING in activate(); back to INACTIVE when
     * configuration or recovery setup fails; ACTIVATING to ACTIVE in start(); ACTIVE to STOPPING
     * in stopImpl(); STOPPING to INACTIVE in flush().
     */
    enum State {
        INACTIVE, ACTIVATING, ACTIVE, STOPPING
    }

    /**
     * Guards every static field below, so the getters and setters can be called from any thread
     * and always see a complete value.
     */
    private static final Object sFieldLock = new Object();

    private static State state;
    private static boolean messageOnActiveEnabled;
    private static Date startedAt;
    private static User user;
    private static File currentSessionDir;
    /**
     * Single-threaded, so a stop task queued after a start task always runs after it finishes.
     */
    private static ExecutorService executor;

    /**
     * You should take lock by `sFieldLock` to access this value outside of `executor` in order to protect this value from the race condition
     */
    static User getUser() {
        // The field is copied into a local under the lock and returned after the lock is released,
        // which keeps the critical section to one read.
        User user;
        synchronized (sFieldLock) {
            user = Session.user;
        }
        return user;
    }


    /**
     * You should take lock by `sFieldLock` to access this value outside of `executor` in order to protect this value from the race condition
     */
    static void setUser(User user) {
        synchronized (sFieldLock) {
            Session.user = user;
        }
    }

    /**
     * You should take lock by `sFieldLock` to access this value outside of `executor` in order to protect this value from the race condition
     */
    static State getState() {
        State state;
        synchronized (sFieldLock) {
            state = Session.state;
        }
        return state;
    }


    /**
     * You should take lock by `sFieldLock` to set this value outside of `executor` in order to protect this value from the race condition
     */
    public static void setCurrentSessionDir(File sessionDir) {
        synchronized (sFieldLock) {
            currentSessionDir = sessionDir;
        }
    }

    /**
     * You should use the return value as read-only and should take lock by `sFieldLock` to access to this value outside of `executor` in order to protect this file directory from the race condition
     */
    @Nullable
    public static File getCurrentSessionDir() {
        File currentSessionDir;
        synchronized (sFieldLock) {
            currentSessionDir = Session.currentSessionDir;
        }
        return currentSessionDir;
    }

    private static void setState(State newState) {
        // The message is logged before the lock is taken.
        Log.i("Session state: " + newState.toString());
        synchronized (sFieldLock) {
            state = newState;
        }
        // Called after the lock is released, so a listener that reads getState() does not run
        // while sFieldLock is held.
        Mediator.sessionStateChanged();
    }

    /**
     * You should take lock by `sFieldLock` to access this value outside of `executor` in order to protect this value from the race condition
     */
    private static Date getStartedAt() {
        Date startedAt;
        synchronized (sFieldLock) {
            startedAt = Session.startedAt;
        }
        return startedAt;
    }

    /**
     * You should take lock by `sFieldLock` to set this value outside of `executor` in order to protect this value from the race condition
     */
    private static void setStartedAt(Date startedAt) {
        synchronized (sFieldLock) {
            Session.startedAt = startedAt;
        }
    }

    /**
     * You should take lock by `sFieldLock` to access this value outside of `executor` in order to protect this value from the race condition
     */
    static boolean isEnabledInAppMessagesOnForegroundTransition() {
        boolean messageOnActiveEnabled;
        synchronized (sFieldLock) {
            messageOnActiveEnabled = Session.messageOnActiveEnabled;
        }
        return messageOnActiveEnabled;
    }

    /**
     * You should take lock by `sFieldLock` to set this value outside of `executor` in order to protect this value from the race condition
     */
    static void setEnabledInAppMessagesOnForegroundTransition(boolean messageOnActiveEnabled) {
        synchronized (sFieldLock) {
            Session.messageOnActiveEnabled = messageOnActiveEnabled;
        }
    }

    static {
        // The user comes from the stored user ID. startedAt is set to the current device time
        // until start() replaces it with the offset-corrected time. Foreground in-app messages are
        // enabled by default.
        user = new User(Config.getUserID());
        executor = Utils.newSingleThreadExecutor("io.repro.android.Session");
        state = State.INACTIVE;
        startedAt = new Date();
        messageOnActiveEnabled = true;
    }

    static boolean isNeedActivate() {
        State state = Session.getState();
        // Only INACTIVE needs activation. ACTIVATING, ACTIVE and STOPPING all return false, so
        // repeated activate() calls while a session starts, runs or stops do nothing.
        return state == State.INACTIVE;
    }

    static void activate() {
        if (!Session.isNeedActivate()) {
            return;
        }

        // ACTIVATING is set before any asynchronous work, so later activate() calls return at the
        // guard above.
        Session.setState(State.ACTIVATING);

        // Recovery is queued before this session's directory exists. The recovery tasks also skip
        // whatever getCurrentSessionDir() returns.
        SessionRecovery.recover();

        Config.configure(new Config.Callback() {
            @Override
            public void didConfigure(boolean result) {
                if (!result) {
                    // When configuration fails, events buffered before the session existed are
                    // discarded. The state returns to INACTIVE so a later activate() can try
                    // again.
                    Tracker.clearTmpEvents();
                    Session.setState(State.INACTIVE);
                    return;
                }

                final MessageListFetcher listFetcher = MessageListFetcher.getInstance();
                // The fetcher gets the API URL, the refetch interval, the device ID and the
                // first-launch flag before its first fetch.
                listFetcher.initialize(
                        Config.env.getMessageListAPIURL(),
                        Config.session.getInAppMessageRefetchInterval(),
                        DeviceID.get(),
                        Utils.isFirstLaunchWithinInstallDateRange()
                );
                listFetcher.fetchOnce(Config.getSessionID(), new MessageListFetcher.Callback() {
                    @Override
                    public void onCompleted(JSONArray resultJson, String startedSessionId) {
                        // The session ID current at completion is compared with the one the
                        // request was issued for. A list that arrives late for an older session is
                        // dropped instead of starting a session under a stale ID.
                        if (Config.getSessionID().equals(startedSessionId)) {
                            Session.start(resultJson);
                        } else {
                            Log.d("Session.activate: Received a message list requested in another session.");
                        }
                    }
                });
            }
        });
    }

    static void stop() {
        // Queued on the executor so it runs after any pending start task and never overlaps it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops the remote config fetch cycle.
                Config.remoteConfigStorage.resetFetchCycle();

                // stopImpl() acts only when the state is ACTIVE. The fetch-cycle reset and
                // CrashReporter notification around it run in every state.
                Session.stopImpl();

                CrashReporter.onSessionStop();
            }
        });
    }

    private static void start(final JSONArray inAppMessagesJson) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Start time is device time plus the server offset. For example, device time
                // 10:00:00.000 with an offset of +2500 ms gives 10:00:02.500. This value also
                // names the session directory in setUpSessionRecovery().
                Session.setStartedAt(fixedSessionStartDate());
                boolean setupSuccess = Session.setUpSessionRecovery();
                // On failure, the partly created directory is removed and buffered events are
                // cleared. The state goes back to INACTIVE, so no session runs without its
                // recovery files.
                if (!setupSuccess) {
                    Assert.assertFailed("Failed to set up recovery session");
                    File sessionDir = Session.getCurrentSessionDir();
                    if (sessionDir != null) {
                        Utils.deleteFile(sessionDir);
                        Session.setCurrentSessionDir(null);
                    }
                    Tracker.clearTmpEvents();
                    setState(State.INACTIVE);
                    return;
                }
                Log.v("Succeeded to set up session recovery dir and files");

                // Buffered temporary events are written only after the session directory and its
                // files were set up.
                Tracker.writeTemporaryEventsToFile();
                Session.setAdditionalUserInfo();
                Log.d("Start new session");
                // ACTIVE is set before the rest of the setup, so state listeners see ACTIVE while
                // the remaining steps still run on this executor thread.
                setState(State.ACTIVE);

                if (Config.session.getInAppMessageRefetchable()) {
                    // Periodic refetching runs only when configuration allows it. Each result is
                    // checked against the current session ID, as in activate(), before it replaces
                    // the message list.
                    MessageListFetcher.getInstance().start(
                            Config.getSessionID(),
                            new MessageListFetcher.Callback() {
                                @Override
                                public void onCompleted(JSONArray latestMessageList, String sessionID) {
                                    if (Config.getSessionID().equals(sessionID)) {
                                        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
                                        inAppMessageManager.resetupMessageList(latestMessageList);
                                    } else {
                                        Log.d("Session.start: Received a message list requested in another session.");
                                    }
                                }
                            }
                    );
                }

                CrashReporter.onSessionStart(Session.getStartedAt(), Config.session.getInsightId());

                Config.Session.SilverEggSetting silverEggSetting = Config.session.getSilverEgg();
                SilverEggIntegration.setDomain(silverEggSetting.domain);
                SilverEggIntegration.setMerchantId(silverEggSetting.merchantId);

                MarkupStore.getInstance().setInAppMessageRefetchable(Config.session.getInAppMessageRefetchable());

                // Remote config handling, file upload and the event chunk uploader all run only
                // for opted-in users.
                if (OptInStatus.isOptedIn()) {
                    Config.remoteConfigStorage.handleReceivedRemoteConfig(Config.session.getReceivedRawRemoteConfig());

                    FileUploader.run();
                    File dir = getCurrentSessionDir();
                    if (dir != null) {
                        EventChunkUploader eventChunkUploader = buildEventChunkUploader(dir);
                        // The uploader is registered under the directory name, which is the
                        // formatted start time. SessionRecovery looks it up by that name to stop
                        // it and wait for it.
                        EventChunkUploaderList.put(dir.getName(),eventChunkUploader);
                        eventChunkUploader.run();
                    } else {
                        Log.v("Session: Because of failing to get current session dir, EventChunkUploader will not run.");
                    }
                }

                ImageStore.setImageDownloadTimeout(Config.session.getImageDownloadTimeout());

                InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
                // Archived properties are restored before archiving is configured and before the
                // fetched list is applied through refreshUnseenMessages().
                inAppMessageManager.unarchiveProperties();
                inAppMessageManager.setArchivePropertiesEnabled(Config.env.getInAppArchivable());
                inAppMessageManager.refreshUnseenMessages(inAppMessagesJson);
                // The foreground-transition message needs both the enabling flag and opt-in.
                if (Session.isEnabledInAppMessagesOnForegroundTransition()) {
                    if (OptInStatus.isOptedIn()) {
                        Mediator.showInAppMessage(Event.createInternalAppCameToForegroundEvent());
                    } else {
                        Log.v("Didn't show in app message: end user opted out.");
                    }
                }
                // Background download starts here and is stopped in stopImpl().
                inAppMessageManager.startBackgroundDownload();

                if (Utils.isFirstLaunch()) {
                    // First launch is marked even when the event is not tracked. A first launch
                    // outside the install-date range or by an opted-out user is therefore never
                    // tracked later.
                    Utils.markFirstLaunch();
                    if (Utils.isInstallDateWithinFirstLaunchTrackRange()) {
                        if (OptInStatus.isOptedIn()) {
                            Tracker.trackFirstLaunch();
                        } else {
                            Log.v("Didn't track first launch event: end user opted out.");
                        }
                    } else {
                        Log.d("Didn't track first launch because install date is out of range.");
                    }
                }

                if (OptInStatus.isOptedIn()) {
                    // Saved push notifications that were not yet tracked are tracked only for
                    // opted-in users.
                    PushNotification.trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved();
                }
            }
        });
    }

    private static void stopImpl() {
        // Only an ACTIVE session can be stopped. A stop during ACTIVATING leaves the start
        // sequence untouched.
        if (getState() != State.ACTIVE) {
            return;
        }
        Log.d("Stop session");
        setState(State.STOPPING);

        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        // Background downloads stop before flush() clears the in-app message manager.
        inAppMessageManager.stopBackgroundDownload();

        flush();
    }

    private static void flush() {
        State state = getState();
        // Because stopImpl() sets STOPPING just before calling this, the guard passes on that
        // path. Any other caller returns without changes.
        if (state != State.STOPPING) {
            Log.d("Didn't flush session because it's still active");
            return;
        }

        Log.d("Flash session");
        // When tracking is disabled, complete() is skipped, so the current session directory
        // reference and in-memory logs are kept. The state still ends as INACTIVE.
        if (Config.session.getTrackable()) {
            complete();
        } else {
            Log.w("Didn't save session info because tracking is disabled");
        }

        setState(State.INACTIVE);
    }

    private static void complete() {
        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        // Properties are archived before clear(), so the next start() can restore them through
        // unarchiveProperties().
        inAppMessageManager.archiveProperties(false);
        inAppMessageManager.clear();

        PushNotification.clearAlreadyTrackedNotificationIDs();
        // Uploaders for old sessions are cleared through EventChunkUploaderList.
        EventChunkUploaderList.clearAllOldSessionEventChunkUploader();

        // The move-to-background event is tracked before the directory reference is cleared below.
        Tracker.trackMoveToBackground();

        // Write log files.
        Log.writeToFile(new Log.LogFileListener() {
            @Override
            public void onWriteCompleted() {
                // The upload runs only after the log file is written, so that file is included in
                // the upload.
                FileUploader.run();
            }
        });

        // With the reference cleared, the next recovery pass no longer matches this directory as
        // the live one and processes it as a past session.
        Session.setCurrentSessionDir(null);
        Log.clear();
    }

    /**
     * Builds the device, app and user context as an anonymous JSONObject subclass whose
     * initializer runs every put(). A null sessionId falls back to the configured session ID. If
     * any put() throws, an assertion is raised and null is returned.
     */
    public static JSONObject buildContext(@Nullable String sessionId) {
        final Context context = Utils.getApplication();
        JSONObject contextJson = null;

        try {
            contextJson = new JSONObject() {
                {
                    put("bundle_id", context.getApplicationInfo().packageName);
                    put("idfv", DeviceID.get());
                    put("user_annotation", Config.getUserID());
                    put("idfa", Config.getAAID());
                    put("production", Config.isProduction());
                    put("device", Config.device);
                    put("os", "android");
                    put("platform", "android");
                    put("os_version", Config.osVersion);
                    // The display size is queried separately for width and height.
                    put("width", DeviceMonitor.getInstance().getDisplaySize().x);
                    put("height", DeviceMonitor.getInstance().getDisplaySize().y);
                    put("sdk_version", "5.20.4");
                    put("app_version", Session.getTrimmedAppVersion());
                    put("push_token", Config.getPushRegistrationID());
                    put("push_enabled", PushNotification.areNotificationsEnabled(context));
                    put("insight_id", Config.session.getInsightId());
                    put("session_id", (sessionId == null)? Config.session.getSessionId() : sessionId);
                }
            };
        } catch (JSONException e) {
            Assert.assertFailed("Couldn't build session context: " + e.getLocalizedMessage());
        }

        return contextJson;
    }

    public static JSONObject buildUserProfile() {
        // The user is read through the locked getter, then its profile is returned.
        return getUser().getClonedProfile();
    }

    private static void setAdditionalUserInfo() {
        // Locale, time zone and last session date are recorded only for opted-in users. The last
        // session date is the offset-corrected start time that start() stored just before this
        // call.
        if (OptInStatus.isOptedIn()) {
            getUser().setLocale();
            getUser().setTimeZone();
            getUser().setLastSessionDate(Session.getStartedAt());
        } else {
            Log.v("Didn't track user profile automatically: end user opted out.");
        }
    }

    static Date getFixedDate(Date date) {
        Date fixedDate = new Date();
        // Adds the server time offset and returns a new Date without changing the argument. For
        // example, 1,000,000 ms with an offset of -500 gives 999,500 ms.
        fixedDate.setTime(date.getTime() + Config.session.getTimeOffsetMillis());
        return fixedDate;
    }

    /**
     * Maximum number of characters of the version name sent in the context.
     */
    private static final int APP_VERSION_LENGTH_MAX = 32;

    private static String getTrimmedAppVersion() {
        // A null version name logs a warning and sends "". A name longer than 32 characters is cut
        // to its first 32; a 40-character name loses its last 8. Any other name is sent unchanged.
        if (Config.getAppVersion() == null) {
            Log.w("Empty version name : The version name must not be empty.\nPlease confirm your build.gradle config file.");
            return "";
        } else if (Config.getAppVersion().length() > APP_VERSION_LENGTH_MAX) {
            String trimmedVersion = Config.getAppVersion().substring(0, APP_VERSION_LENGTH_MAX);
            Log.e("Too long version name : The version name must be shorter than " + APP_VERSION_LENGTH_MAX + " characters. It is trimmed to fit within " + APP_VERSION_LENGTH_MAX + " characters.\noriginal: '"+ Config.getAppVersion() +"'\ntrimmed:  '"+trimmedVersion+"'");
            return trimmedVersion;
        }
        return Config.getAppVersion();
    }

    private static EventChunkUploader buildEventChunkUploader(@NonNull File currentSessionDir) {
        // The upload interval passed here is also what SessionRecovery reads through
        // mDataUploadIntervalMills to decide how long to wait before taking over the directory.
        return new EventChunkUploader(
                currentSessionDir,
                Config.getDataUploadIntervalMills(),
                Config.getTimeOffsetMillis(),
                Config.getSessionID()
        );
    }

    private static boolean setUpSessionRecovery() {
        // The directory is named by the formatted start time. mkdir() fails if the name already
        // exists or the parent is missing, and setup then reports false.
        File currentSessionDir = new File(Utils.getPendingRecoveryDir(),
                Utils.formatDateInyyyyMMddHHmmssSSS(startedAt));
        boolean result = currentSessionDir.mkdir();
        if (!result) {
            Log.v("Failed to create session directory.");
            return false;
        } else {
            // The reference is set right after creation so that start()'s failure path can delete
            // the directory, and recovery tasks skip it as the live session.
            Session.setCurrentSessionDir(currentSessionDir);
        }
        JSONObject respondedAtJson;
        try {
            respondedAtJson = new JSONObject() {
                {
                    // The key "responded_at" holds the time offset in milliseconds.
                    // SessionRecovery reads it back to adjust each recovered event's tracked_at.
                    put("responded_at", Config.session.getTimeOffsetMillis());
                    put("allow_data_compression", Config.isAllowDataCompression());
                }
            };
        } catch (JSONException e) {
            Assert.assertFailed("Failed to build json for responded at json", e);
            return false;
        }
        try {
            // SessionRecovery needs exactly one responded_at.json and one context.json in the
            // directory. Without them it deletes the directory instead of uploading it.
            Utils.saveJsonToFile(respondedAtJson,
                    new File(currentSessionDir, "responded_at.json"), false);
            Utils.saveJsonToFile(buildContext(null),
                    new File(currentSessionDir, "context.json"), false);
        } catch (IOException e) {
            Assert.assertFailed("Failed to save json to file", e);
            return false;
        }
        return true;
    }

    private static Date fixedSessionStartDate() {
        // Same adjustment as getFixedDate(), applied to the current device time, with the offset
        // read through Config.getTimeOffsetMillis().
        Date deviceDate = new Date();
        return new Date(deviceDate.getTime() + Config.getTimeOffsetMillis());
    }

}
