/*
 * Presenter actor that keeps the delegate and Application it receives. It passes download
 * cancellation to the InAppMessageManager singleton and the image download timeout to ImageStore.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;

import java.util.List;

public class ActorPresenter extends AbstractActor implements ActorPresenterInterface {
    private ActorPresenterDelegateInterface delegate;

    private Application application;

    /**
     * A marker interface with no methods; any implementation is accepted by debut.
     */
    public static interface ActorPresenterDelegateInterface { }

    /**
     * Used as the delegate when no custom one is supplied.
     */
    static class ActorPresenterDefaultDelegate implements ActorPresenterDelegateInterface {
    };

    @Override
    public void debut(final ActorPresenterDelegateInterface d) {
        this.delegate = d;

    }

    /**
     * Only stores the reference for later use.
     */
    @Override
    public void injectApplication(final Application application) {
        this.application = application;
    }

    @Override
    public void present(InAppMessageProtocol inAppMessage) {
    }

    @Override
    public void dismiss(InAppMessageProtocol inAppMessage) {
    }

    @Override
    public void cancelAllCacheDownloadTasks() {
        // Acts on the singleton manager, so it affects its background downloads from any caller,
        // not just this actor's.
        InAppMessageManager.getInstance().stopBackgroundDownload();
    }

    @Override
    public void setAuxiliaryContentDownloadTimeout(long timeoutInMillis) {
        // The value in milliseconds goes to ImageStore unchanged, with no range check here.
        ImageStore.setImageDownloadTimeout(timeoutInMillis);
    }

    @Override
    public void cleanPrecachedContentExceptCurrentCampaigns(List<InAppMessageProtocol> campaigns) {
    }

    @Override
    public void registerForPresentationAndPrecacheContentFor(InAppMessageProtocol campaign) {
    }

    @Override
    public void inAppMessageUiResponseReceived(InAppMessage.DismissalResponse dismissalResponse) {
    }

}
