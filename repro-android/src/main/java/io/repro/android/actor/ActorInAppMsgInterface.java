/*
 * Declares the in-app message actor's operations as one type, implemented by both the actor and
 * its proxy, so callers need not know which they hold. Every method returns void, so outcomes
 * appear only through later calls or log output.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.message.trigger.EventProtocol;

import org.json.JSONArray;

public interface ActorInAppMsgInterface extends CommonActorInterfaceAdditions {
    /**
     * Set-up calls; debut must precede event handling and reset because it creates the actor's
     * occurrence counter.
     */
    void debut(ActorInAppMsg.ActorInAppMsgDelegateInterface delegate);
    void injectApplication(Application application);
    void activityInFrontChangedTo(@Nullable Activity activity);

    /**
     * Loading needs a prior session start and an injected Application; reset clears the session so
     * pending lists are dropped.
     */
    void startLoadingCampaignsWith(Configuration.InAppMsgActorConfiguration configuration);
    void resetTriggersAndDisable();

    void notifyAboutSessionStartWithToken(SessionToken sessionToken);
    /**
     * Each event raises its per-name occurrence count even when nothing can be shown.
     */
    void informAboutEvent(EventProtocol event);

    void setCustomerDoNotPresentOverride();
    void enableInAppMessagesOnForegroundTransition(Activity activity);
    void updateIsShowingSystemKeyboardState(boolean isShowingKeyboard);

    void userAnnotationChangedTo(String newUserAnnotation);
    void markMessagePresented(InAppMessageProtocol message);
    void markMessageDismissed(InAppMessageProtocol message, String actionHref);
    void notifyAboutFailureToPresent(InAppMessageProtocol message);

    // Dispatched internally from the message list fetcher callbacks.
    void receivedFirstInitialMessageList(JSONArray rawMessages, SessionToken requestedOnSession);
    void receivedPeriodicFollowupMessageList(JSONArray rawMessages, SessionToken requestedOnSession);
}
