/*
 * Declares the operations the tracker actor accepts: setup, session start and end, blocking,
 * custom, standard and internal event tracking, and updates to recovery files. ActorTracker
 * implements it and expects debut first, injectApplication before a session starts, and
 * trackSessionStart before events are sent rather than buffered.
 */
package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.StandardEventBundler;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public interface ActorTrackerInterface extends CommonActorInterfaceAdditions {
    void debut(ActorTracker.ActorTrackerDelegateInterface delegate);
    void injectApplication(Application application);
    /**
     * When continueToBlock is false, events are buffered again until the next session start.
     */
    void deleteRecoveryDataAndBlockIncomingEvents(boolean continueToBlock);
    void unblockTracking();
    /**
     * Sends any events buffered before the session, followed by the session-start event, as one
     * upload cycle.
     */
    void trackSessionStart(SessionToken sessionToken);
    void trackSessionEnd();
    void sessionDidConfigure(Configuration.TrackerConfiguration configuration);
    void trackCustomEvent(String name, @Nullable Map<String, Object> properties);
    /**
     * Tracks the event named by a received deep link, as a custom event.
     */
    void trackReceivedDeeplinkUrlEvent(String eventName, @Nullable Map<String, Object> properties);
    void trackStandardEvent(StandardEventBundler.StandardEventBundle bundle);
    void trackInternalEventFirstLaunch();
    void trackInternalEventGetRemoteConfigWithProperties(final Map<String, Object> properties);
    /**
     * properties may be null here, unlike the properties of the other internal events.
     */
    void trackInAppMessageWasPresented(InAppMessageProtocol message, @Nullable final Map<String, Object> properties);
    void trackInAppMessageWasDismissed(InAppMessageProtocol message, final String btnInfo);
    void trackInAppMessageCustomCallToActionEvent(InAppMessageProtocol message, String customEventName);
    void trackInternalEventSetUserProfileForKey(final String key, final String type, final Object value);
    void trackInternalEventSetIfAbsentUserProfileForKey(final String key, final String type, final Object value);
    void trackInternalEventDeleteUserProfileForKey(final String key);
    void trackInternalEventIncrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue);
    void trackInternalEventDecrementUserProfileForKey(final String key, final String type, final Number amount, final Number newValue);
    void trackInternalEventLinkLineId(final String lineUserId, final String lineChannelId);
    void trackInternalEventUnlinkLineId(final String lineUserId, final String lineChannelId);
    void trackInternalSubscribeEmailChannel(final long channelId);
    void trackInternalUnsubscribeEmailChannel(final long channelId);
    void trackPushNotificationWithId(final String reproPushId);
    void trackPushNotificationWithId(final String reproPushId, Date trackedTime);
    void setRecoveryChunkContext(final JSONObject context);
    /**
     * Has effect only while the session has recovery metadata on disk.
     */
    void prepareSessionRecoveryMetadataWith(long timestampOffset, boolean shouldUseCompression);
}
