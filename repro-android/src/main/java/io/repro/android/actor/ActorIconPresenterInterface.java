/*
 * Declares the operations of an actor that loads icon campaign data from a raw string, collects
 * events, tracks the foreground activity, and presents or dismisses icons. It also declares the
 * callbacks the icon UI uses to report created fragments, initialized overlay windows, failures to
 * present, and the user's button response.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.message.IconFragment;
import io.repro.android.message.trigger.EventProtocol;

public interface ActorIconPresenterInterface extends CommonActorInterfaceAdditions {
  void loadIconDataSetsFromRawString(String rawIconBetaCampaigns);
  void startCollectingEvents();
  void activityInFrontHasChanged(Activity activity);
  void informAboutEvent(EventProtocol event);
  void presentIcon(IconContainer icon);
  void dismissIcon(IconContainer icon);
  void cancelAllCacheDownloadTasks();
  void inAppMessageUiResponseReceived(DismissalResponse response, String campaignId,
      IconFragment iconFragment);

  void userAnnotationChangedTo(String newUserAnnotation);
  void debut(ActorIconPresenter.ActorIconPresenterDelegateInterface delegate);
  void injectApplication(Application application);
  /**
   * The fragment may be null here, unlike in newFragmentForIconWasCreated, so implementations must
   * handle a missing fragment.
   */
  void overlayWindowHasBeenInitializedFor(String campaignId, @Nullable IconFragment fragment,
      Activity activity);
  void newFragmentForIconWasCreated(String campaignId, IconFragment fragment, Activity activity);
  void informAboutFailureToPresent(String campaignId);

  /**
   * Tells inAppMessageUiResponseReceived which of the two buttons produced the user's response.
   */
  enum DismissalResponse { DISMISS_BUTTON, PRIMARY_BUTTON }
}
