/*
 * Routes tracked events from the public track methods into a per-session pipeline. Each track
 * method builds an Event and passes it to distributeEventDependingOnTrackerState. That method
 * drops the event while tracking is blocked and buffers it in mstPrestartupEvents while no session
 * token is set. Otherwise it hands the event to the stage's logger, in-app message and icon
 * presenters, the chunk uploader, and an on-disk recovery copy. debut must run before any
 * tracking, and injectApplication before trackSessionStart if a recovery directory is wanted. A
 * failed disk write never stops an event; it only discards recovery data for the session.
 */
package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.PushNotification;
import io.repro.android.StandardEventBundler;
import io.repro.android.Static;
import io.repro.android.Utils;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.EventProtocol.EventType;
import io.repro.android.tracking.EventValidator;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every disk operation and the push-status check go through the delegate set in debut, so
 * replacing the delegate changes all of them at once.
 */
public class ActorTracker extends AbstractActor implements ActorTrackerInterface {

    // dependencies

    public interface ActorTrackerDelegateInterface {
        boolean forceRemoveRecoverySessionDirectory(File dirPath);
        @Nullable File createRecoverySessionDirectory(Application application);
        boolean writeEventToFile(File file, EventProtocol event);
        boolean writeMetadataToFile(File file, RecoveryMetadata metadata);
        boolean writeContextToFile(File file, JSONObject context);
        boolean pushNotificationEnabledCheck(Application application);
    }

    /**
     * Backs the delegate contract with FileSystem, JsonUtil and PushNotification.
     */
    static class ActorTrackerDefaultDelegate implements ActorTrackerDelegateInterface {
        public boolean forceRemoveRecoverySessionDirectory(File dirPath) {
            return FileSystem.remove(dirPath);
        }

        @Nullable
        public File createRecoverySessionDirectory(Application application) {
            // The directory name is session_ followed by the current time formatted by Utils,
            // placed under the session-recovery root for this application.
            final String dirName = "session_" + Utils.formatDateInyyyyMMddHHmmssSSS(new Date());
            final File dirPath = new File(Static.directorySessionRecovery(application), dirName);
            // A failed mkdir yields null, and the session then runs without recovery instead of
            // failing.
            if (!FileSystem.mkdir(dirPath)) {
                L.Error("Failed to create session directory at '%s'", dirPath);
                return null;
            } else {
                return dirPath;
            }
        }

        /**
         * Encoding errors and write errors both end in false, and the caller then abandons
         * recovery for the whole session, not just this event.
         */
        public boolean writeEventToFile(File file, EventProtocol event) {
            try {
                JSONObject data = event.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(data, file);
                return true;
            } catch (JSONException e) {
                L.Assert("Failed to create archivable JSON for event: " + event.toString(), e);
            } catch (IOException e) {
                L.Error("Failed to write archive event to disk.", e);
            }
            return false;
        }

        public boolean writeMetadataToFile(File file, RecoveryMetadata metadata) {
            try {
                JSONObject data = metadata.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(data, file);
                return true;
            } catch (JSONException e) {
                L.Assert("Failed to create archivable JSON for recovery metadata: " + metadata.toString(), e);
            } catch (IOException e) {
                L.Error("Failed to write archive recovery metadata to disk.", e);
            }
            return false;
        }

        /**
         * The context object is written as given, so only write errors can make this return false.
         */
        public boolean writeContextToFile(File file, JSONObject context) {
            try {
                JsonUtil.writeJsonObjectToFile(context, file);
                return true;
            } catch (IOException e) {
                L.Error("Failed to write archive context to disk.", e);
            }
            return false;
        }

        @Override
        public boolean pushNotificationEnabledCheck(Application application) {
            return PushNotification.areNotificationsEnabled(application);
        }
    }

    /**
     * Must run before any track call, because the buffer that pre-session events are added to is
     * created here. Calling it again replaces the buffer and loses events buffered so far.
     */
    public void debut(ActorTrackerDelegateInterface delegate) {
        this.delegate = delegate;
        mstPrestartupEvents = new ArrayList<>();
    }

    /**
     * Without an application, trackSessionStart creates no recovery directory and reports
     * push_enabled as false.
     */
    public void injectApplication(Application application) {
        this.application = application;
    }

    // state

    private boolean blockAllTracking;
    private Application application;
    private ActorTrackerDelegateInterface delegate;
    /**
     * Non-null from trackSessionStart until trackSessionEnd or
     * deleteRecoveryDataAndBlockIncomingEvents; while null, unblocked events are buffered instead
     * of sent.
     */
    private SessionToken sessionToken;
    /**
     * Events tracked before a session exists, in arrival order; trackSessionStart sends them ahead
     * of the session-start event.
     */
    private ArrayList<EventProtocol> mstPrestartupEvents;
    /**
     * Null when no directory was created or after a failed write; every recovery write is skipped
     * while it is null.
     */
    private File recoveryDirectory;
    /**
     * Created only together with a fresh recovery directory; prepareSessionRecoveryMetadataWith
     * needs both.
     */
    private RecoveryMetadata recoveryMetadata;
    private Configuration.TrackerConfiguration trackerConfiguration;

    // interface

    public void deleteRecoveryDataAndBlockIncomingEvents(boolean continueToBlock) {
        L.Trace("Will stop tracking and delete recovery data");
        if (recoveryDirectory != null) {
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);
        }
        recoveryDirectory = null;
        recoveryMetadata = null;
        sessionToken = null;
        mstPrestartupEvents = new ArrayList<>();
        blockAllTracking = continueToBlock;
    }

    public void unblockTracking() {
        blockAllTracking = false;
    }

    /**
     * The token is set before the application check, so a session starts even when no recovery
     * directory can be made.
     */
    private void switchToNewSessionWithToken(SessionToken sessionToken) {
        this.sessionToken = sessionToken;
        L.Trace("Will start new Session with ID: '%s'", sessionToken.sessionId());

        if (application == null) {
            L.Error("Could not create session recovery dir. Application opject never received.");
            return;
        }
        recoveryDirectory = delegate.createRecoverySessionDirectory(application);
        if (recoveryDirectory == null) {
            L.Warn("Could not create session recovery dir. This session won't be able to be recovered if chunk uploading fails.");
        } else {
            // Metadata exists only when a directory does, which keeps
            // prepareSessionRecoveryMetadataWith a no-op otherwise.
            recoveryMetadata = new RecoveryMetadata();
        }
    }

    /**
     * The properties hold only the push ID under the key repro. Unlike the overload below, no time
     * is passed in.
     */
    public void trackPushNotificationWithId(final String reproPushId) {
        final Map<String, Object> properties = Collections.singletonMap("repro", reproPushId);
        L.Info("Push Notification track event for ID: '%s'", reproPushId);
        final Event poEvent = Event.createEventWithType(EventType.EventTypeInternalOpenedPushNotification, properties);
        distributeEventDependingOnTrackerState(poEvent);
    }

    public void trackPushNotificationWithId(final String reproPushId, Date trackedTime) {
        final Map<String, Object> properties = Collections.singletonMap("repro", reproPushId);
        L.Info("Push Notification track event for ID: '%s'", reproPushId);
        // trackedTime is given to the event instead of leaving its time to createEventWithType.
        final Event poEvent = Event.createEventWithFixedTime(EventType.EventTypeInternalOpenedPushNotification, properties, trackedTime);
        distributeEventDependingOnTrackerState(poEvent);
    }

    /**
     * The session is switched first so the recovery directory exists before buffered events are
     * written to disk. Push status is read even if tracking turns out to be blocked.
     */
    public void trackSessionStart(SessionToken sessionToken) {
        switchToNewSessionWithToken(sessionToken);

        Boolean isPushEnabled = getPushNotificationEnabledStatus();

        final Map<String, Object> properties = Collections.singletonMap("push_enabled", isPushEnabled);
        final Event sse = Event.createEventWithType(EventType.EventTypeInternalSessionStart, properties);
        // When blocked, the token stays set but the buffer is kept, and later events are still
        // dropped in distributeEventDependingOnTrackerState.
        if (blockAllTracking) {
            L.Debug("Blocked tracking of event: %s", sse);
            return;
        }

        // Buffered events go to the logger and disk here but not to the in-app or icon presenters.
        for (EventProtocol event : mstPrestartupEvents) {
            L.Debug("Track pretracked background event: %s", event);
            Stage.stage().logger().addOccurredEvent(event);
            preserveEventForRecovery(event);
        }

        L.Debug("Track event: %s", sse);
        Stage.stage().logger().addOccurredEvent(sse);
        preserveEventForRecovery(sse);

        // With two buffered events A and B, the logger sees A, B, start, and startCycleWithEvents
        // receives [A, B, start]. The list is then replaced rather than cleared, so the instance
        // handed to the uploader is not changed afterwards.
        mstPrestartupEvents.add(sse);
        Stage.stage().chunkUploader().startCycleWithEvents(mstPrestartupEvents);
        mstPrestartupEvents = new ArrayList<>();
    }

    /**
     * The end event takes the normal path before the token is cleared. With an active session it
     * reaches endCycleWithEvent; with none it is buffered and then discarded by stopTracking.
     */
    public void trackSessionEnd() {
        final Event sse = Event.createEventWithType(EventType.EventTypeInternalSessionEnd);
        distributeEventDependingOnTrackerState(sse);

        L.Trace("Session track cycle ended for session: %s", Objects.toString(sessionToken, "<NULL TOKEN>"));
        stopTracking();
    }

    public void sessionDidConfigure(Configuration.TrackerConfiguration configuration) {
        this.trackerConfiguration = configuration;
    }

    /**
     * The recovery directory and metadata are left in place here; only
     * deleteRecoveryDataAndBlockIncomingEvents and giveUpOnRecovery clear them.
     */
    private void stopTracking() {
        L.Trace("Will stop tracking");
        sessionToken = null;
        mstPrestartupEvents = new ArrayList<>();
    }

    public void trackInAppMessageWasPresented(InAppMessageProtocol message, final Map<String, Object> properties) {
        // The message's metadata travels with the event alongside the given properties.
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalInAppMsgPresented, properties, null, message.getMetadata());
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInAppMessageWasDismissed(InAppMessageProtocol message, final String btnInfo) {
        final Map<String, Object> properties = Collections.singletonMap("clicked_button_id", btnInfo);
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalInAppMsgDismissed, properties, null, message.getMetadata());
        distributeEventDependingOnTrackerState(ev);
    }

    /**
     * This is re-tracked as a custom event, so customEventName is trimmed and validated like any
     * other, with the message ID under in_app_message_id.
     */
    public void trackInAppMessageCustomCallToActionEvent(InAppMessageProtocol message, final String customEventName) {
        L.Debug("InApp Message custom extra event was tracked. MsgID: '%s', event: '%s'", message.getId(), customEventName);
        final Map<String, Object> properties = Collections.singletonMap("in_app_message_id", message.getId());
        trackCustomEvent(customEventName, properties);
    }

    public void trackCustomEvent(String name, @Nullable Map<String, Object> properties) {
        // Names that differ only by surrounding whitespace, for example " buy " and "buy", end up
        // tracked under the same trimmed name.
        String tmp = WhitespaceRemover.remove(name, WhitespaceRemover.TargetType.CustomEventName);
        if (!name.equals(tmp)) {
            L.Warn("Event name '%s' prefix & postfix white spaces will be trimmed to: '%s'", name, tmp);
            name = tmp;
        }
        Event ev = Event.createCustomEventWithName(name, properties);
        EventValidator validator = new EventValidator(ev.getName(), ev.getProperties(), ev.getExtras());
        // An invalid event is dropped, not buffered, even if no session is active.
        if (!validator.validateCustomEvent()) {
            L.Error("Didn't track custom event '%s'. Reason: %s", name, validator.getErrorMessage());
            return;
        }
        distributeEventDependingOnTrackerState(ev);
    }

    /**
     * The event name comes from the deep link's query and goes through the same trimming and
     * validation as any custom event.
     */
    public void trackReceivedDeeplinkUrlEvent(String eventName, @Nullable Map<String, Object> properties) {
        trackCustomEvent(eventName, properties);
    }

    public void trackStandardEvent(StandardEventBundler.StandardEventBundle bundle) {
        Event ev = Event.createStandardEventWithType(bundle.type, bundle.properties, bundle.extras);
        EventValidator validator = new EventValidator(ev.getName(), ev.getProperties(), ev.getExtras());
        // Standard events use their own validation rule; a failing bundle is dropped with only the
        // validator's message reported.
        if (!validator.validateStandardEvent()) {
            L.Error(validator.getErrorMessage());
            return;
        }
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventFirstLaunch() {
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalFirstLaunch);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventGetRemoteConfigWithProperties(final Map<String, Object> properties) {
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalRemoteConfigActivated, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventSetUserProfileForKey(final String key, final String type, final Object value) {
        ActorTracker.this.trackInternalEventChangeUserProfileSet(key, type, value, false);
    }

    public void trackInternalEventSetIfAbsentUserProfileForKey(final String key, final String type, final Object value) {
        ActorTracker.this.trackInternalEventChangeUserProfileSet(key, type, value, true);
    }

    /**
     * absent selects update_command set_if_absent instead of set. Each call gets a fresh random
     * request_id, so two identical updates still produce distinct events.
     */
    private void trackInternalEventChangeUserProfileSet(final String key, final String type, final Object value, final boolean absent) {
        final Map<String, Object> properties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", absent ? "set_if_absent" : "set");
            put("key", key);
            put("type", type);
            put("value", value);
        }};
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventDeleteUserProfileForKey(final String key) {
        final Map<String, Object> properties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", "delete");
            put("key", key);
        }};
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventIncrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue) {
        trackInternalEventChangeUserProfileIncDec(key, type, amount, newValue, "increment");
    }

    public void trackInternalEventDecrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue) {
        trackInternalEventChangeUserProfileIncDec(key, type, amount, newValue, "decrement");
    }

    /**
     * value carries the amount of change and client_computed_value the resulting value supplied by
     * the caller; cmd is either increment or decrement.
     */
    private void trackInternalEventChangeUserProfileIncDec(final String key, final String type, final Number amount, final Number newValue, final String cmd) {
        final Map<String, Object> properties = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", cmd);
            put("key", key);
            put("type", type);
            put("value", amount);
            put("client_computed_value", newValue);
        }};
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalUpdateUserProfile, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    /**
     * This does nothing while recovery is off. A failed write deletes the whole recovery
     * directory, including event files already saved.
     */
    public void setRecoveryChunkContext(final JSONObject context) {
        if (recoveryDirectory != null) {
            final File filePath = new File(recoveryDirectory, Static.fileName_RecoveryContext());
            if (!delegate.writeContextToFile(filePath, context)) giveUpOnRecovery();
        }
    }

    /**
     * The offset and compression flag are stored on the in-memory metadata, and the file is
     * rewritten in full on each call.
     */
    public void prepareSessionRecoveryMetadataWith(long timestampOffset, boolean shouldUseCompression) {
        if (recoveryDirectory != null && recoveryMetadata != null) {
            recoveryMetadata.setServerClockOffset(timestampOffset);
            recoveryMetadata.setShouldUseCompression(shouldUseCompression);
            final File filePath = new File(recoveryDirectory, Static.fileName_RecoveryMetadata());
            if (!delegate.writeMetadataToFile(filePath, recoveryMetadata)) giveUpOnRecovery();
        }
    }

    // line id integration

    public void trackInternalEventLinkLineId(final String lineUserId, final String lineChannelId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", lineUserId);
        properties.put("line_provided_channel_id", lineChannelId);
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalLinkLineId, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalEventUnlinkLineId(final String lineUserId, final String lineChannelId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", lineUserId);
        properties.put("line_provided_channel_id", lineChannelId);
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalUnlinkLineId, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    // email channel integration

    public void trackInternalSubscribeEmailChannel(final long channelId) {
        // channelId is boxed to a Long as the only entry of the map.
        final Map<String, Object> properties = Collections.<String, Object>singletonMap("email_channel_id", channelId);
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalSubscribeEmailChannel, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    public void trackInternalUnsubscribeEmailChannel(final long channelId) {
        final Map<String, Object> properties = Collections.<String, Object>singletonMap("email_channel_id", channelId);
        final Event ev = Event.createEventWithType(EventType.EventTypeInternalUnsubscribeEmailChannel, properties);
        distributeEventDependingOnTrackerState(ev);
    }

    // private

    private void distributeEventDependingOnTrackerState(EventProtocol event) {
        if (blockAllTracking) {
            L.Debug("Blocked tracking of event: %s", event);
            return;
        }
        if (sessionToken == null) {
            L.Trace("Session not active, will pretrack event in memory: %s", event);
            mstPrestartupEvents.add(event);
            return;
        }
        L.Debug("Tracked: %s", event);
        Stage.stage().logger().addOccurredEvent(event);
        Stage.stage().inAppMsg().informAboutEvent(event);
        Stage.stage().iconPresenter().informAboutEvent(event);
        // The event is written to disk before the uploader sees it, so it has already been linked
        // to its file when handed on.
        preserveEventForRecovery(event);
        if (event.getEventType() == EventType.EventTypeInternalSessionEnd) {
            Stage.stage().chunkUploader().endCycleWithEvent(event);
        } else {
            Stage.stage().chunkUploader().uploadInCycleEvent(event);
        }
    }

    private void preserveEventForRecovery(EventProtocol event) {
        if (recoveryDirectory != null) {
            final String randomExt = UUID.randomUUID().toString();
            // The random UUID suffix keeps events that share a timestamp from overwriting each
            // other's files.
            final String fname = String.format("event_%s_%s.json", Utils.formatDateInyyyyMMddHHmmssSSS(event.getTimeStamp()), randomExt);
            final File fpath = new File(recoveryDirectory, fname);
            // On failure the event is still sent; only recovery for the rest of the session is
            // abandoned.
            if (!delegate.writeEventToFile(fpath, event)) {
                L.Error("Failed to store event '%s' to disk. This session won't be recoverable.", event);
                giveUpOnRecovery();
            } else {
                event.linkWithCorrespondingEventFile(fpath);
            }
        }
    }

    /**
     * Files already written go with the directory. Later writes in this session are skipped
     * because both fields are now null.
     */
    private void giveUpOnRecovery() {
        L.Warn("File system operation for session recovery failed. This is no problem as long as an internet connection is available.");
        if (recoveryDirectory != null) {
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);
        }
        recoveryDirectory = null;
        recoveryMetadata = null;
    }

    private boolean getPushNotificationEnabledStatus() {
        // With no application the status defaults to false rather than calling the delegate.
        if (application == null) {
            L.Warn("Can't determine push notification enabled status. Application object never received. Defaulting to 'false'");
            return false;
        } else {
            return delegate.pushNotificationEnabledCheck(application);
        }
    }
}
