/*
 * Forwards each of the fourteen methods declared directly in ActorIconPresenterInterface to a
 * wrapped actor. Each method packages its call, with the arguments, in a FlavouredRunnable and
 * hands it to dispatchAsync from AbstractProxy, whose constructor receives the stage. No method
 * here calls the actor directly or returns a result. The constructor also hands this proxy to the
 * actor, so the actor must be an AbstractActor.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;
import io.repro.android.message.IconFragment;
import io.repro.android.message.trigger.EventProtocol;

public final class ActorIconPresenterProxy extends AbstractProxy
    implements ActorIconPresenterInterface
{
  /**
   * The actor is assigned in the constructor, and every dispatched task calls it.
   */
  protected ActorIconPresenterInterface actor;

  /**
   * The cast after the assignment throws ClassCastException if the actor is not an AbstractActor.
   * The field is already set before the actor receives this proxy.
   */
  public ActorIconPresenterProxy(AbstractStage stage, ActorIconPresenterInterface actor) {
    super(stage);
    this.actor = actor;
    ((AbstractActor) actor)._internalPassProxy(this);
  }

  @Override
  public void debut(final ActorIconPresenter.ActorIconPresenterDelegateInterface delegate) {
    // The parameters are final so the anonymous runnable can capture them. It holds the same
    // references and does not copy the delegate object.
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
  public void startCollectingEvents() {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.startCollectingEvents();
      }
    });
  }

  @Override
  public void activityInFrontHasChanged(final Activity activity) {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.activityInFrontHasChanged(activity);
      }
    });
  }

  @Override
  public void userAnnotationChangedTo(final String newUserAnnotation) {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.userAnnotationChangedTo(newUserAnnotation);
      }
    });
  }

  @Override
  public void loadIconDataSetsFromRawString(final String rawIconBetaCampaigns) {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.loadIconDataSetsFromRawString(rawIconBetaCampaigns);
      }
    });
  }

  @Override
  public void informAboutEvent(final EventProtocol event) {
    // The runnable holds the caller's event by reference. Any change the caller makes to that
    // object before the task runs is visible to the actor.
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.informAboutEvent(event);
      }
    });
  }

  @Override
  public void presentIcon(final IconContainer icon) {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.presentIcon(icon);
      }
    });
  }

  @Override
  public void overlayWindowHasBeenInitializedFor(final String iconId,
      final IconFragment fragment, final Activity activity)
  {
    // The parameter is named iconId here, but it carries the value the interface calls campaignId.
    // It is passed through unchanged.
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.overlayWindowHasBeenInitializedFor(iconId, fragment, activity);
      }
    });
  }

  @Override
  public void newFragmentForIconWasCreated(final String iconId, final IconFragment fragment,
      final Activity activity)
  {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.newFragmentForIconWasCreated(iconId, fragment, activity);
      }
    });
  }

  @Override
  public void informAboutFailureToPresent(final String iconId) {
    // As above, iconId is the campaign id declared by the interface.
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.informAboutFailureToPresent(iconId);
      }
    });
  }

  @Override
  public void dismissIcon(final IconContainer icon) {
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.dismissIcon(icon);
      }
    });
  }

  @Override
  public void cancelAllCacheDownloadTasks() {
    // The cancellation itself happens in the actor's method when the dispatched task runs, not in
    // this proxy.
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.cancelAllCacheDownloadTasks();
      }
    });
  }

  @Override
  public void inAppMessageUiResponseReceived(
      final DismissalResponse response,
      final String campaignId,
      final IconFragment iconFragment)
  {
    // The response, campaign id and fragment are captured together in one task, so the actor
    // receives all three in a single call.
    dispatchAsync(new FlavouredRunnable(this) {
      @Override
      public void task() {
        actor.inAppMessageUiResponseReceived(response, campaignId, iconFragment);
      }
    });
  }
}
