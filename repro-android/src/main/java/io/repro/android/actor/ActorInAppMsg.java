/*
 * Drives in-app message campaigns for one session. It waits for a session token and an
 * Application, starts a one-shot message list fetch, and when that list arrives for the same
 * session it primes the message manager and may start periodic refetching. Events are counted by
 * name and, when an Activity is in front, handed to InAppMessageManager through exitActorQueue for
 * a possible display. Shared state is the session token and configuration, which gate incoming
 * lists, plus the front Activity and a flag that suppresses the synthetic show-after-configure
 * event. debut, injectApplication and notifyAboutSessionStartWithToken must come before
 * startLoadingCampaignsWith, and resetTriggersAndDisable undoes the session.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.MessageListFetcher;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.CountedSet;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.message.trigger.TriggerProtocol;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ActorInAppMsg extends AbstractActor implements ActorInAppMsgInterface {
    /**
     * Hooks for content caching and per-user blacklist persistence; the actor stores the instance
     * passed to debut.
     */
    public interface ActorInAppMsgDelegateInterface {
        void precacheMessageContent(List<URL> imageURLs);
        void cleanMessageContentCacheWithExceptionOf(Set<String> exceptionImageURLStrings);
        @Nullable HashMap<String, Date> loadBlacklistForUser(String userAnnotation);
        boolean saveBlacklist(@Nullable Map<String, Date> blacklist, String userAnnotation);
    }

    /**
     * Default delegate whose caching calls do nothing, whose load returns null (no stored
     * blacklist) and whose save reports failure with false.
     */
    static class ActorInAppMsgDefaultDelegate implements ActorInAppMsgDelegateInterface {

        public void precacheMessageContent(List<URL> imageURLs) {

        }

        public void cleanMessageContentCacheWithExceptionOf(Set<String> exceptionImageURLStrings) {

        }

        @Nullable
        public HashMap<String, Date> loadBlacklistForUser(String userAnnotation) {
            return null;
        }

        public boolean saveBlacklist(@Nullable Map<String, Date> blacklist, String userAnnotation) {
            return false;
        }
    }

    /**
     * Must run before informAboutEvent or resetTriggersAndDisable, because the occurrence counter
     * they use is only created here; each call replaces it with a fresh empty counter, so earlier
     * counts are lost.
     */
    public void debut(ActorInAppMsgDelegateInterface delegate) {
        this.delegate = delegate;
        eventOccurrenceCounter = new CountedSet<>();
    }

    public void injectApplication(Application application) {
        this.application = application;
    }

    /**
     * Null means no Activity is visible; informAboutEvent then still counts the event but shows
     * nothing.
     */
    public void activityInFrontChangedTo(@Nullable Activity activity) {
        this.activityInFront = activity;
    }

    /**
     * Needs a token from notifyAboutSessionStartWithToken and an Application from
     * injectApplication; if either is missing it logs and returns without storing the
     * configuration, so any later message list is also ignored.
     */
    public void startLoadingCampaignsWith(Configuration.InAppMsgActorConfiguration configuration) {
        if (currentSessionToken == null) {
            L.Error("Can't load IAM campaigns. Session never started.");
            return;
        }

        if (application == null) {
            L.Error("Can't load IAM campaigns. IAM actor doesn't have a Application reference.");
            return;
        }

        this.configuration = configuration;

        MessageListFetcher listFetcher = MessageListFetcher.getInstance();
        listFetcher.initialize(
              Static.endpoint_messageList().toString(),
              configuration.getMessageRefetchInterval(),
              configuration.getApiToken(),
              DeviceID.get(application),
              configuration.wasFirstLaunch());
        // The result re-enters through the stage's inAppMsg entry rather than this instance,
        // tagged with the token captured now, so a list arriving after a new session began can be
        // recognised and discarded.
        listFetcher.fetchOnce(
              this.currentSessionToken,
                new MessageListFetcher.Callback() {
                    @Override
                    public void onCompleted(JSONArray resultJson, SessionToken receivedOnSession) {
                        Stage.stage().inAppMsg().receivedFirstInitialMessageList(resultJson, receivedOnSession);
                    }
                });
    }

    /**
     * Handles the list only if it was requested under the current token; a null token or
     * configuration means the actor was reset or never configured, and the list is dropped.
     */
    public void receivedFirstInitialMessageList(JSONArray rawMessages, SessionToken requestedOnSession) {
        if (currentSessionToken == null || configuration == null) {
            return;
        }

        if (!currentSessionToken.equals(requestedOnSession)) {
            Log.d("Session.activate: Received a message list requested in another session.");
            return; // discard
        }

        // Periodic results go to receivedPeriodicFollowupMessageList, which applies the same token
        // check.
        if (configuration.messageRefetchable()) {
            MessageListFetcher.getInstance().start(
                  this.currentSessionToken,
                    new MessageListFetcher.Callback() {
                        @Override
                        public void onCompleted(JSONArray latestMessageList, SessionToken startedSessionId) {
                            Stage.stage().inAppMsg().receivedPeriodicFollowupMessageList(latestMessageList, startedSessionId);
                        }
                    });
        }

        MarkupStore.getInstance().setInAppMessageRefetchable(
              configuration.messageRefetchable());

        // Archived properties are restored before archiving is switched on and before the new list
        // is applied; image downloads start last.
        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        inAppMessageManager.unarchiveProperties();
        inAppMessageManager.setArchivePropertiesEnabled(Environment.inAppArchivable);
        inAppMessageManager.refreshUnseenMessages(rawMessages);
        inAppMessageManager.startBackgroundDownload();

        // Passing null makes the synthetic event use whatever Activity is currently in front.
        specialShowInAppMsgOnBootEvent(null);
    }

    /**
     * Unlike the first list, a followup only replaces the manager's message list; it starts no
     * fetching and fires no synthetic event.
     */
    public void receivedPeriodicFollowupMessageList(JSONArray rawMessages, SessionToken requestedOnSession) {
        if (currentSessionToken == null || configuration == null) {
            return;
        }

        if (!currentSessionToken.equals(requestedOnSession)) {
            Log.d("Session.start: Received a message list requested in another session.");
            return; // discard
        }

        InAppMessageManager.getInstance().resetupMessageList(rawMessages);
    }

    /**
     * Clearing the token and configuration first makes any fetch result still in flight fail the
     * null checks in both receive methods. Requires debut to have run, since the counter is
     * dereferenced.
     */
    public void resetTriggersAndDisable() {
        this.currentSessionToken = null;
        this.configuration = null;

        eventOccurrenceCounter.resetAllCounters();
        MarkupStore.getInstance().clearAllTasks();
        MessageListFetcher.getInstance().shutdown();

        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        inAppMessageManager.archiveProperties(false);
        inAppMessageManager.clear();
    }

    /**
     * Only the shared OccurrenceTriggerCounter is reset here; per-name counts in
     * eventOccurrenceCounter carry over until resetTriggersAndDisable.
     */
    public void notifyAboutSessionStartWithToken(SessionToken sessionToken) {
        this.currentSessionToken = sessionToken;
        OccurrenceTriggerCounter.reset();
    }

    public void informAboutEvent(EventProtocol event) {
        final TriggerProtocol.Metadata metadata = new TriggerProtocol.Metadata();

        // Counting happens before the Activity check, so events with no Activity in front still
        // raise the count. Example: three "purchase" events give occurrence 1, 2 and 3, even if
        // the second found no Activity.
        eventOccurrenceCounter.increment(event.getName());
        metadata.occurrence = eventOccurrenceCounter.getCountOf(event.getName());

        if (activityInFront == null) {
            L.Debug("IAM could not be presented, because no Activity in front was found. (probably activity transition dead zone problem)");
            return;
        }

        // Copied to a final local so the queued task keeps this Activity even if activityInFront
        // changes before it runs, including the temporary swap made by
        // specialShowInAppMsgOnBootEvent.
        final Activity activity = activityInFront;

        exitActorQueue(new Runnable() {
            @Override
            public void run() {
                InAppMessageManager.getInstance().showMessageIfAvailable(activity, event, metadata);
            }
        });
    }

    public void setCustomerDoNotPresentOverride() {
        customerDoNotPresentOverrideFlag = true;
    }

    /**
     * Acts once per override: it clears the flag set by setCustomerDoNotPresentOverride and fires
     * the synthetic event with the given Activity; with the flag unset it only logs.
     */
    public void enableInAppMessagesOnForegroundTransition(Activity activity) {
        if (!customerDoNotPresentOverrideFlag) {
            L.Info("The display of In-App Messages is still " +
                    "enabled or has already been reenabled. Won't trigger again.");
            return;
        }
        L.Info("Enable in-app messages on foreground transition.");
        customerDoNotPresentOverrideFlag = false;

        specialShowInAppMsgOnBootEvent(activity);
    }

    public void updateIsShowingSystemKeyboardState(boolean isShowingKeyboard) {
    }

    public void userAnnotationChangedTo(String newUserAnnotation) {
    }

    public void markMessagePresented(InAppMessageProtocol message) {
    }

    public void markMessageDismissed(InAppMessageProtocol message, String actionHref) {
    }

    public void notifyAboutFailureToPresent(InAppMessageProtocol message) {
    }

    private ActorInAppMsgDelegateInterface delegate;
    private Application application;
    private Activity activityInFront;
    /**
     * Null until a session starts and again after resetTriggersAndDisable; gates loading and both
     * message list handlers.
     */
    private SessionToken currentSessionToken;
    private Configuration.InAppMsgActorConfiguration configuration;
    /**
     * Per-event-name occurrence counts, created in debut.
     */
    private CountedSet<String> eventOccurrenceCounter;
    /**
     * While true the synthetic show-after-configure event is suppressed; starts false.
     */
    private boolean customerDoNotPresentOverrideFlag;

    /**
     * Fires the synthetic EventTypeFakeShowInAppMsgAfterConfigure event unless the override flag
     * is set.
     */
    private void specialShowInAppMsgOnBootEvent(@Nullable Activity activity) {
        if (customerDoNotPresentOverrideFlag) {
            L.Trace("Ignoring came to foreground IAM event, because 'customerDoNotPresentOverride' was set.");
            return;
        }
        if (activity == null) {
            informAboutEvent(
                    Event.createEventWithType(EventProtocol.EventType.EventTypeFakeShowInAppMsgAfterConfigure));
        } else {
            // The given Activity is swapped in only for this call and the previous one restored
            // afterwards; this works because informAboutEvent reads activityInFront synchronously
            // before queuing the display.
            Activity resetTo = activityInFront;
            activityInFront = activity;
            informAboutEvent(
                    Event.createEventWithType(EventProtocol.EventType.EventTypeFakeShowInAppMsgAfterConfigure));
            activityInFront = resetTo;
        }
    }
}
