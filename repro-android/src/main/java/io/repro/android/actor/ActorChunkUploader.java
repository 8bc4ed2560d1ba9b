/*
 * Batches tracked events into JSON chunks and posts them over the network, each chunk carrying a
 * device and session context and, when requested, a user profile. Events come in through
 * startCycleWithEvents, uploadInCycleEvent and endCycleWithEvent. The first two arm a timer whose
 * expiry calls upload(); the last cancels that timer and uploads at once. upload() checks the
 * gates in canUpload, refreshes the context, formats and optionally deflates the chunk, then
 * passes a promise to the network actor. The success handler deletes the events' files; the
 * failure handler puts the events back and may schedule a retry. debut must run first because it
 * creates the collections, and nothing is sent until both injectApplication and reconfigureWith
 * have run.
 */
package io.repro.android.actor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import io.repro.android.DataCompression;
import io.repro.android.DeviceID;
import io.repro.android.L;
import io.repro.android.PushNotification;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestDeflatableChunk;
import io.repro.android.actor.util.MiscUtil;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actor to upload events collected in a session to the repro backend.
 * <p>
 * An Actor object has its own logical flow (business logic) which sort of runs in its own thread.
 * To communicate and talk to other actors it must use the designated API, in this case ActorChunkUploaderInterface.
 *
 */
public class ActorChunkUploader extends AbstractActor implements ActorChunkUploaderInterface {

    /**
     * Null means unconfigured: upload, startTimer and ensureContextIsUpToDate do nothing while it
     * is null. Set by reconfigureWith and cleared by unconfigure.
     */
    private Configuration.UploaderConfiguration configuration;
    /**
     * Events for the next chunk only. upload() replaces this list when a chunk is handed to the
     * network, so events in flight are held only as the promise's passthrough object.
     */
    private ArrayList<EventProtocol> pendingEvents;
    /**
     * Sent as the chunk's "context" object. Built lazily by generateNewContext, rebuilt whenever a
     * tracked value drifts, and null again after unconfigure.
     */
    private Map<String, Object> context;
    /**
     * Kept across chunks until one upload succeeds, which sets it back to null; while it is null,
     * chunks carry no "user" key.
     */
    private @Nullable JSONObject userProfile;
    /**
     * When true, the next formatUploadChunk fetches a fresh profile from the delegate and clears
     * this flag.
     */
    private boolean userProfileUpdateNeeded;
    /**
     * Once true, further in-cycle events are ignored, and a successful response with an empty
     * queue ends the session.
     */
    private boolean lastChunkThisSession;
    /**
     * Non-null while a request is outstanding; networkCallStillValid compares response identifiers
     * against it, so responses to any other promise are dropped.
     */
    private AbstractActor.Promise<BinaryData> waitingForNetworkResponsePromise;
    /**
     * Non-null while a timer is armed; it blocks both a second timer and an upload until it fires
     * or is aborted.
     */
    private AbstractActor.Callback<Object> waitingForTimerCallback;
    private Application application;

    // context data
    private String pushDeviceToken;
    private boolean needToSavePushDeviceTokenToDisk; // If push registration ID came before application was injected.
    /**
     * Stays true until a token is set or loaded, so injectApplication reads the stored token only
     * when no newer one arrived first.
     */
    private boolean pushDeviceTokenWasNeverSet;
    private String userAnnotation;
    private String androidAAID;
    private boolean appIsAllowingPushNotifications;
    /**
     * Holds only "sub_sdk_*" keys filled by includePlatformIdentifier; a clone of it becomes the
     * context's "extras" entry.
     */
    private HashMap<String, Object> platformSpecificExtras;
    /**
     * Set after a successful upload whose context held "extras". From then on,
     * ensureContextIsUpToDate regenerates the context without extras until unconfigure clears the
     * flag.
     */
    private boolean platformExtrasWasUploadedThisSession;

    /**
     * Counts failed uploads of the final chunk; compared against the delegate's
     * maxRetriesInBackgroundForTheLastChunk.
     */
    private int backgroundRetryCounter;

    // injected dependencies
    private ActorChunkUploaderDelegateInterface delegate;

    /**
     * Gathers the platform and disk calls the uploader makes, so that another implementation can
     * be passed to debut in place of the default one.
     */
    public interface ActorChunkUploaderDelegateInterface {
        String idfv(Application application);
        boolean remove(File currentUploadingChunkFile);
        long maxRetriesInBackgroundForTheLastChunk();
        boolean pushNotificationEnabledCheck(Application application);
        Point getDisplaySize(Application application);
        String loadPushRegistrationIdFromSharedPreferences(Application application);
        void savePushRegistrationIdFromSharedPreferences(Application application, String newId);
        JSONObject getCopyOfContextReadyFormattedUserProfile();
    }

    public static class ActorChunkUploaderDefaultDelegate implements ActorChunkUploaderDelegateInterface {
        @Override
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public boolean remove(File path) {
            return FileSystem.remove(path);
        }

        @Override
        public long maxRetriesInBackgroundForTheLastChunk() {
            return 3;
        }

        @Override
        public boolean pushNotificationEnabledCheck(Application application) {
            return PushNotification.areNotificationsEnabled(application);
        }

        /**
         * Caches the first measurement; later calls return the same Point even if the display
         * changes.
         */
        private Point displaySizeBuffer = null;
        @Override
        public Point getDisplaySize(Application application) {
            if (displaySizeBuffer != null) {
                return displaySizeBuffer;
            }
            WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();

            // getRealSize reports the full display including system decoration areas; older API
            // levels only offer getSize.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }

            // Normalises to portrait so width is the smaller side: 1920x1080 becomes (1080, 1920).
            // A square display takes the swap branch, which yields the same values.
            displaySizeBuffer = ( size.x < size.y
                    ? size
                    : new Point(size.y, size.x));
            return displaySizeBuffer;
        }

        private final String REGISTRATION_ID_SHARED_PREFERENCES_NAME = "io.repro.registration_id";
        private final String REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME = "id";

        /**
         *  Reads the push registration token from shared preferences.
         *  @param application The main application.
         */
        @Override
        public String loadPushRegistrationIdFromSharedPreferences(Application application) {
            SharedPreferences sharedPreferences = application.getSharedPreferences(
                    REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Returns an empty string when nothing is stored, which matches the empty token set in
            // debut.
            return sharedPreferences.getString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, "");
        }

        /**
         * Write the push registration token to shared preferences.
         * @param application The main application.
         * @param pushregId The push registration token.
         */
        @Override
        public void savePushRegistrationIdFromSharedPreferences(Application application, String pushregId) {
            final SharedPreferences.Editor editor = application.getSharedPreferences(
                    REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, pushregId);
            // apply() writes asynchronously and reports no failure.
            editor.apply();
        }

        @Override
        public JSONObject getCopyOfContextReadyFormattedUserProfile() {
            return UserProfile.getCopyOfContextReadyFormattedUserProfile();
        }
    }

    @Override
    public void debut(ActorChunkUploaderDelegateInterface dependencyInjectionDelegate) {
        delegate = dependencyInjectionDelegate;
        pushDeviceTokenWasNeverSet = true; // It might also be loaded from the disk if 'injectApplication' runs after this.
        pendingEvents = new ArrayList<>();
        pushDeviceToken = "";
        userAnnotation = "";
        androidAAID = "";
        platformSpecificExtras = new HashMap<>();
    }

    @Override
    public void injectApplication(Application app) {
        application = app;
        if (needToSavePushDeviceTokenToDisk) { // If Token was already set, Application was not available. Now we have it.
            needToSavePushDeviceTokenToDisk = false;
            delegate.savePushRegistrationIdFromSharedPreferences(app, pushDeviceToken);
        } else if (pushDeviceTokenWasNeverSet) { // Push token might also have been set but Application was not there
            pushDeviceTokenWasNeverSet = false;
            // Loaded only when no token was set before the application arrived, so a stored value
            // never overwrites a newer in-memory one.
            pushDeviceToken = delegate.loadPushRegistrationIdFromSharedPreferences(app);
            L.Debug("Since push registration ID was never set and Application is available now, it was load from disk and set to: '%s'", pushDeviceToken);
        }
    }

    @Override
    public void unconfigure() {
        configuration = null;
        context = null;
        userProfile = null;
        userProfileUpdateNeeded = false;
        lastChunkThisSession = false;
        backgroundRetryCounter = 0;

        // This must be set back to false after unconfigure/finish of session, because we use Extras as 'update property',
        // so that next session should be able to upload the extras value again at least once.
        platformExtrasWasUploadedThisSession = false;
    }

    @Override
    public void resetAllPendingUploadsAndGiveUp() {
        unconfigure();
        pendingEvents = new ArrayList<>();
        waitingForTimerCallback = null;
    }

    @Override
    public void reconfigureWith(Configuration.UploaderConfiguration uploaderConfig) {
        configuration = uploaderConfig;
        if (pendingEvents.size() > 0) {
            startTimer();
        }
    }

    @Override
    public void startCycleWithEvents(List<EventProtocol> points) {
        if (lastChunkThisSession) {
            return;
        }
        pendingEvents = new ArrayList<>(points);
        userProfileUpdateNeeded = true;
        startTimer();
    }

    @Override
    public void uploadInCycleEvent(EventProtocol event) {
        if (lastChunkThisSession) {
            return;
        }
        pendingEvents.add(event);
        startTimer();
    }

    @Override
    public void endCycleWithEvent(EventProtocol event) {
        lastChunkThisSession = true;
        pendingEvents.add(event);

        if (waitingForTimerCallback != null) {
            waitingForTimerCallback.abort();
            waitingForTimerCallback = null;
        }
        upload(); // This will first check if there is anything to upload
    }

    @Nullable
    private JSONObject formatUploadChunk() {
        if (context == null) {
            L.Assert("Can't format upload chunk without a context.");
            return null;
        }
        try {
            final StringBuilder eventLogString = new StringBuilder(pendingEvents.size());
            int counter = 0;
            final List<JSONObject> formattedEvents = new ArrayList<>(pendingEvents.size());
            for (EventProtocol event : pendingEvents) {
                JSONObject formattedEvent = event.archivableFormatWithTimeStampOffset(configuration.getServerClockOffset());
                formattedEvents.add(formattedEvent);
                counter++;
                // With ten or more events, numbers 1 to 9 get an extra space, so "Event  #3" lines
                // up with "Event #12" in the log.
                eventLogString.append(String.format(Locale.US, "\n  Event %s#%d: %s: '%s'", (pendingEvents.size() >= 10 && counter < 10) ? " " : "", counter, formattedEvent.optString("tracked_at", "ERROR"), formattedEvent.optString("name", "ERROR")));
            }
            final JSONObject res = new JSONObject();
            res.put("schema_version", 1);
            res.put("context", new JSONObject(context));
            res.put("events", new JSONArray(formattedEvents));
            // The profile is fetched at most once per request flag; a failed chunk keeps the
            // cached copy, so the retry sends the same profile.
            if (userProfileUpdateNeeded) {
                userProfile = delegate.getCopyOfContextReadyFormattedUserProfile();
                userProfileUpdateNeeded = false;
            }
            if (userProfile != null) {
                L.Trace("Added user profile to upload chunck");
                res.put("user", userProfile);
                Stage.stage().logger().addMostRecentUserProfile(userProfile);
            }
            L.Info("Preparing chunk for upload containing %d events:%s", counter, eventLogString);
            return res;
        } catch (JSONException e) {
            L.Assert("Failed to format JSON for upload chunk.", e);
            return null;
        }
    }

    private boolean canUpload() {
        // Every gate must pass: an application and a configuration must be present, no request or
        // timer may be pending, and at least one event must be queued.
        if (application == null) {
            L.Trace("Won't upload. Uploader never received application object");
            return false;
        }
        if (configuration == null) {
            L.Trace("Won't upload. Uploader not configured");
            return false;
        }
        if (waitingForNetworkResponsePromise != null) {
            L.Trace("Won't upload. Already uploading");
            return false;
        }
        if (waitingForTimerCallback != null) {
            L.Trace("Won't upload. Waiting for a timer callback");
            return false;
        }
        if (pendingEvents.isEmpty()) {
            L.Trace("Won't upload. Nothing to upload");
            return false;
        }
        return true;
    }

    private Uri uploadEndpointDependingOn(boolean didCompress) {
        // A deflated body gets the query parameter compression-method=deflate; a plain body uses
        // the bare chunk endpoint.
        return (didCompress
                ? Static.endpoint_chunks().buildUpon().appendQueryParameter("compression-method", "deflate").build()
                : Static.endpoint_chunks());
    }

    private void upload() {
        if (! canUpload()) {
            return;
        }
        // Refreshed before formatting so the chunk carries the latest token, annotation, AAID and
        // extras.
        this.ensureContextIsUpToDate();
        final JSONObject rawUploadingChunk = formatUploadChunk();
        if (rawUploadingChunk != null) {
            final String rawUploadingChunkJsonString = rawUploadingChunk.toString();
            boolean didCompress = false;
            BinaryData dataToUpload = new BinaryData(rawUploadingChunkJsonString);
            final int size_before = dataToUpload.length();
            if (configuration.isAllowDataCompression()) {
                dataToUpload = DataCompression.deflate(dataToUpload);
                didCompress = true;
                // Percentage of the original size that remains, for example 2000 bytes deflated to
                // 500 gives 25.0%.
                final float ratio = (float)(dataToUpload.length() / (float)size_before * 100.0f);
                L.Trace("Chunk compression: %d -> %d (reduced to: %.1f%%)", size_before, dataToUpload.length(), ratio);
            } else {
                L.Trace("Upload data compression not allowed, will upload in plain text");
            }

            L.Trace("Chunk created & ready to upload! (Containing '%d' events, size: '%d' bytes", pendingEvents.size(), dataToUpload.length());
            HttpNetworkRequest request = new HttpNetworkRequestDeflatableChunk(uploadEndpointDependingOn(didCompress), dataToUpload, didCompress);
            request.appendHeaderPair("X-Repro-SDK-Token", configuration.getApiToken());

            waitingForNetworkResponsePromise = makePromise(new AbstractActor.PromiseHandler<BinaryData>() {
                @Override
                public void onSuccess(AbstractActor.CallbackIdentifier identifier, BinaryData result) {
                    ActorChunkUploader.this.receivedNetworkResponseFor(identifier, result);
                }

                @Override
                public void onFailure(AbstractActor.CallbackIdentifier identifier, Throwable error) {
                    ActorChunkUploader.this.receivedNetworkErrorFor(identifier, error);
                }
            });
            waitingForNetworkResponsePromise.setPassthroughObject(pendingEvents); // the response callbacks need the events of this chunk
            // Events that arrive during the request form the next chunk; on failure they are
            // appended after the in-flight ones, which keeps the order.
            pendingEvents = new ArrayList<>();
            Stage.stage().network().request(request, ActorNetwork.NetworkPriority.NORMAL, waitingForNetworkResponsePromise);
        } else { // formatting the chunk as JSON failed
            L.Error("JSON conversion of upload chunk failed. Must delete in order to continue");
            // Events that cannot be formatted are removed from disk and dropped, so they cannot
            // block every later chunk; the cached profile is dropped with them.
            deleteEventFiles(pendingEvents);
            pendingEvents = new ArrayList<>();
            userProfile = null;
            if (lastChunkThisSession) {
                L.Error("Failed to upload last chunk because of JSON conversion error");
                // Reports failure and unconfigures; no further upload happens for this session.
                finishSessionInSuccess(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void receivedNetworkResponseFor(AbstractActor.CallbackIdentifier identifier, BinaryData result) {
        ArrayList<EventProtocol> uploadedEvents = (ArrayList<EventProtocol>)identifier.getPassthroughObject();
        if (uploadedEvents == null) {
            return;
        }
        L.Trace("Successfully uploaded chunk! (Contained '%d' events)", uploadedEvents.size());

        this.deleteEventFiles(uploadedEvents); // The chunk was already uploaded successfully.

        // Ignore responses of outdated requests.
        if(!this.networkCallStillValid(identifier)) {
            return;
        }
        waitingForNetworkResponsePromise = null;
        if (configuration == null || context == null) {
            // unconfigure was called after this network call was made. The response is too old to act on
            // and could cause an unexpected state, so it is ignored.
            L.Trace("Chunk uploader network call returned after unconfigure. Ignoring.");
            return;
        }
        // The profile has been delivered, so later chunks omit it until
        // notifyAboutUserProfileChange, userAnnotationChangedTo or startCycleWithEvents raises the
        // flag again.
        userProfile = null;

        if (context.containsKey("extras")) {
            platformExtrasWasUploadedThisSession = true;
        }
        // The final event may have been queued while this request was in flight; in that case
        // another chunk goes out at once without waiting for the timer.
        if (lastChunkThisSession && pendingEvents.isEmpty()) {
            finishSessionInSuccess(true);
        } else if (lastChunkThisSession) {
            upload();
        } else {
            startTimer();
        }
    }

    /**
     * Despite the name, this reports the outcome in everythingUploaded to the system monitor under
     * the session token, then clears session state in either case.
     */
    private void finishSessionInSuccess(boolean everythingUploaded) {
        L.Trace("Finished chunk uploading with status: %s", (everythingUploaded ? "SUCCESS" : "FAILURE"));
        if (configuration != null) {
            Stage.stage().systemMonitor().chunkUploaderFinishedUploadingForSession(configuration.getSessionToken(), everythingUploaded);
        }
        this.unconfigure();
    }

    /**
     * Events without a file are skipped; a failed removal is logged and the loop continues.
     */
    private void deleteEventFiles(List<EventProtocol> events) {
        for (EventProtocol event : events) {
            final File evFile = event.getCorrespondingEventFile();
            if (evFile != null) { // Some events have no file
                if (!delegate.remove(evFile)) {
                    L.Assert(("Failed to remove uploaded event file: '%s'"), evFile);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void receivedNetworkErrorFor(AbstractActor.CallbackIdentifier identifier, Throwable error) {
        if (! networkCallStillValid(identifier)) {
            return;
        }

        waitingForNetworkResponsePromise = null;
        ArrayList<EventProtocol> uploadedEvents = (ArrayList<EventProtocol>)identifier.getPassthroughObject();
        if (uploadedEvents == null) {
            return;
        }
        L.Trace("Failed to upload chunk! (Contained '"+uploadedEvents.size()+"' events)");

        // Put these events back where they came from (which is pendingEvents at this point, since we reset it)
        uploadedEvents.addAll(pendingEvents);
        // For example, if chunk [a, b] failed while c was queued, pendingEvents becomes [a, b, c].
        pendingEvents = uploadedEvents;

        // After the session has ended, retries happen regardless of the error type, up to the
        // limit; during a session only retryable errors are retried.
        if (lastChunkThisSession) {
            handleNetworkErrorAfterSessionWith(error);
        } else {
            handleNetworkErrorDuringSessionWith(error);
        }
    }

    private boolean networkCallStillValid(CallbackIdentifier identifier) {
        // A callback is stale when no request is outstanding, or when its identifier belongs to a
        // promise other than the current one.
        if (waitingForNetworkResponsePromise == null) {
            L.Trace("Received out of sync chunk network callback. Unconfigured. Will ignore.");
            return false;
        }

        if (! waitingForNetworkResponsePromise.isIdentifiedBy(identifier)) {
            L.Trace("Received out of sync chunk network callback. Reconfigured. Will ignore.");
            return false;
        }
        return true;
    }

    private void handleNetworkErrorDuringSessionWith(Throwable error) {
        // On a non-retryable error the events stay queued with no timer; they go out when a later
        // event or reconfigureWith arms one.
        if (networkErrorIndicatesRetry(error)) {
            startTimer();
        }
    }

    private void handleNetworkErrorAfterSessionWith(Throwable error) {
        // Incremented before the comparison, so a limit of 3 retries after the first and second
        // failures and gives up on the third.
        backgroundRetryCounter++;

        L.Warn("Chunk uploader received network error on session end:", error);

        if (backgroundRetryCounter < delegate.maxRetriesInBackgroundForTheLastChunk()) {
            L.Warn("Chunk uploader will force an upload retry. (Retry '%d' of '%d')", backgroundRetryCounter, delegate.maxRetriesInBackgroundForTheLastChunk());
            startTimer();
        } else {
            L.Warn("Chunk uploader reached max background retry count. Will give up and finish the session in failure mode");
            finishSessionInSuccess(false);
        }
    }

    private boolean networkErrorIndicatesRetry(Throwable error) {
        // Stays 0 when the error is not a ReproHttpNetworkException; such transport failures are
        // always retried.
        int httpcode = 0;
        if (error instanceof ActorNetwork.ReproHttpNetworkException) {
            ActorNetwork.ReproHttpNetworkException exc = (ActorNetwork.ReproHttpNetworkException) error;
            httpcode = exc.getHttpCode();
        }

        if (httpcode == 0) {
            L.Warn("Chunk uploader received network error (will retry)", error);
            return true;
        }

        // Retries on 5xx and 429; for example 400 or 401 leaves the events queued without a timer.
        if ((httpcode >= 500 && httpcode < 600) || httpcode == 429) { // Server error or too many requests, retry
            L.Warn("Chunk uploader received network error (code: " + httpcode + ") (will retry)", error);
            return true;
        } else { // Other errors, don't retry
            L.Error("Chunk uploader received network error (code: " + httpcode + ")  (won't retry)", error);
            return false;
        }
    }

    private void startTimer() {
        // Only one timer can be armed at a time, and none while a request is outstanding, because
        // the response handlers arm the next one.
        if (configuration == null) {
            return;
        }
        if (waitingForTimerCallback != null) {
            return;
        }
        if (waitingForNetworkResponsePromise != null) {
            return;
        }
        waitingForTimerCallback = makeCallback(new AbstractActor.CallbackHandler<Object>() {
            @Override
            public void onExecute(AbstractActor.CallbackIdentifier identifier, Object response) {
                timerEventCallbackEntry(identifier);
            }
        });
        Stage.stage().timer().timedCallAfterDelay(configuration.getDataUploadInterval(), waitingForTimerCallback);
    }

    private void timerEventCallbackEntry(AbstractActor.CallbackIdentifier identifier) {
        // Stale timer callbacks, after an abort or a reset, are ignored by the identity check.
        if (waitingForTimerCallback == null) {
            return;
        }
        if (waitingForTimerCallback.isIdentifiedBy(identifier)) {
            waitingForTimerCallback = null;
            upload();
        }
    }

    private void ensureContextIsUpToDate() {
        // Compares each tracked value held in the context with its current value; a single
        // mismatch rebuilds the whole context instead of patching it.
        if (application ==null || configuration == null) {
            return;
        }
        if (context == null) {
            L.Trace("Context did not exist, creating new context");
            generateNewContext();
            return;
        }
        boolean regen = false;
        boolean isIdfvUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "idfv", delegate.idfv(application));
        boolean isIdfaAaidUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "idfa", androidAAID);
        boolean isUserAnnotationUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "user_annotation", userAnnotation);
        boolean isPushTokenUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "push_token", pushDeviceToken);
        boolean isPushNotificationAcceptedUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "push_enabled", appIsAllowingPushNotifications);

        if (!isIdfvUpToDate) {
            regen = true;
            L.Trace("Context idfv not up to date, regenerating");
        }
        if (!isIdfaAaidUpToDate) {
            regen = true;
            L.Trace("Context idfa (on android called AAID) not up to date, regenerating");

        }
        if (!isUserAnnotationUpToDate) {
            regen = true;
            L.Trace("Context user_annotation not up to date, regenerating");
        }
        if (!isPushTokenUpToDate) {
            regen = true;
            L.Trace("Context push_token not up to date, regenerating");
        }
        if (!isPushNotificationAcceptedUpToDate) {
            regen = true;
            L.Trace("Context push_enabled not up to date, regenerating");
        }
        // Already-uploaded extras force a rebuild that drops them. Extras not yet uploaded are
        // compared, and a rebuild adds them when the context lacks them. After that upload, a
        // context without extras and with the flag set causes no further rebuild.
        if (context.containsKey("extras")) {
            if (platformExtrasWasUploadedThisSession) { // The extras is only uploaded once per session.
                regen = true;
                L.Trace("Context regeneration because extras is only uploaded once per session.");
            } else {
                boolean isExtrasUpToDate = MiscUtil.containsValueWhichIsEqualTo(context, "extras", platformSpecificExtras);
                if (!isExtrasUpToDate) {
                    regen = true;
                    L.Trace("Context extras Sub-SDK dict not up to date, regenerating");
                }
            }
        } else if (!platformExtrasWasUploadedThisSession && !platformSpecificExtras.isEmpty()) {
            regen = true;
            L.Trace("Context extras Sub-SDK dict missing, regenerating");
        }
        if (regen) {
            generateNewContext();
        }
    }

    private void generateNewContext() {
        // Requires application and configuration, both of which it dereferences; callers check
        // them first.
        L.Trace("Generating new context");

        final Point displaySize = delegate.getDisplaySize(application);
        context = new HashMap<>();
        context.put("sdk_version", Static.reproVersion());
        context.put("app_version", Static.trimmedAppVersion(application));
        context.put("bundle_id", Static.bundleId(application));
        context.put("device", Static.device());
        context.put("os_version", Static.osVersionString());
        context.put("os", "android");
        context.put("platform", "android");
        context.put("production", Static.isProductionEnvironment(application));
        context.put("width", displaySize.x);
        context.put("height", displaySize.y);
        context.put("idfv", delegate.idfv(application));
        context.put("idfa", androidAAID);
        context.put("insight_id", configuration.getInsightId());
        context.put("session_id", configuration.getSessionToken().sessionId().toString());
        context.put("user_annotation", userAnnotation);
        context.put("push_token", pushDeviceToken);
        context.put("push_enabled", appIsAllowingPushNotifications);
        if (!platformSpecificExtras.isEmpty()) {
            // A clone, so later edits to platformSpecificExtras appear as a mismatch in
            // ensureContextIsUpToDate instead of silently changing this context.
            context.put("extras", platformSpecificExtras.clone());
        }
        // The recovery and logger copies are taken before extras are removed, so they always
        // include the extras.
        Stage.stage().tracker().setRecoveryChunkContext(new JSONObject(context));
        Stage.stage().logger().addGeneratedChunkContext(new JSONObject(context));

        if (platformExtrasWasUploadedThisSession) { // Don't include 'extras' if it has already been uploaded this session
            context.remove("extras");
        }
    }

    @Override
    public void pushDeviceTokenWasSetTo(@Nullable String newPushDeviceToken) {
        // Null becomes an empty string, so both the context and the stored value hold a string.
        final String token;
        if (newPushDeviceToken == null) {
            L.Debug("Push Registration ID was set to: '<null>'.");
            token = "";
        } else {
            L.Debug("Push Registration ID was set to: '%s'", newPushDeviceToken);
            token = newPushDeviceToken;
        }

        pushDeviceToken = token;
        pushDeviceTokenWasNeverSet = false; // no matter application object is injected or not, it was already set when we reached here

        if (application != null) {
            delegate.savePushRegistrationIdFromSharedPreferences(application, token);
        } else {
            // Saved later by injectApplication once an Application is available.
            needToSavePushDeviceTokenToDisk = true;
        }

        ensureContextIsUpToDate();
    }

    @Override
    public void userAnnotationChangedTo(String newUserAnnotation) {
        L.Debug("User Annotation set to: '%s'", newUserAnnotation);
        userAnnotation = newUserAnnotation;
        // The annotation also affects the profile, so the next chunk fetches a fresh one.
        userProfileUpdateNeeded = true;
        ensureContextIsUpToDate();
    }

    @Override
    public void aaidHasBeenRetrieved(String aaid) {
        L.Debug("[aaid] Advertising Identifier: '%s'", aaid);
        androidAAID = aaid;
        ensureContextIsUpToDate();
    }

    @Override
    public void notificationAcceptanceReevaluation() {
        // Stored as "push_enabled", and ensureContextIsUpToDate then rebuilds the context if the
        // value changed.
        appIsAllowingPushNotifications = delegate.pushNotificationEnabledCheck(application);
        ensureContextIsUpToDate();
    }

    @Override
    public void notifyAboutUserProfileChange() {
        // Only raises the flag; the profile is fetched when the next chunk is formatted.
        userProfileUpdateNeeded = true;
    }

    @Override
    public void includePlatformIdentifier(@Nullable String identifier,
                                          @Nullable String platformVersion,
                                          @Nullable String bridgeVersion,
                                          @Nullable String runtimeVersion) {
        // A null value removes the corresponding entry.
        if (identifier == null) {
            platformSpecificExtras.remove("sub_sdk_platform");
        } else {
            platformSpecificExtras.put("sub_sdk_platform", identifier);
        }

        if (platformVersion == null) {
            platformSpecificExtras.remove("sub_sdk_platform_version");
        } else {
            platformSpecificExtras.put("sub_sdk_platform_version", platformVersion);
        }

        if (bridgeVersion == null) {
            platformSpecificExtras.remove("sub_sdk_bridge_version");
        } else {
            platformSpecificExtras.put("sub_sdk_bridge_version", bridgeVersion);
        }

        if (runtimeVersion == null) {
            platformSpecificExtras.remove("sub_sdk_runtime_version");
        } else {
            platformSpecificExtras.put("sub_sdk_runtime_version", runtimeVersion);
        }

        // "<NULL>" is only for the log line; the map itself simply lacks the key.
        final String platformText = (identifier == null ? "<NULL>" : identifier);
        final String platformVersionText = (platformVersion == null ? "<NULL>" : platformVersion);
        final String runtimeVersionText = (runtimeVersion == null ? "<NULL>" : runtimeVersion);
        final String bridgeVersionText = (bridgeVersion == null ? "<NULL>" : bridgeVersion);

        L.Info("Sub-Platform values: " +
                " Bridge-Version: '" + bridgeVersionText +
                "',  Platform: '" + platformText +
                "',  Platform-Version: '" + platformVersionText +
                "',  Runtime-Version: '" + runtimeVersionText + "'");
        // If extras were already uploaded this session, new values trigger no rebuild and are
        // first sent after unconfigure resets the flag.
        ensureContextIsUpToDate();
    }
}
