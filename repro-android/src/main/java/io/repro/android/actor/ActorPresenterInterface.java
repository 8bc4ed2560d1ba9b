/*
 * Declares the presenter actor's operations, implemented by ActorPresenter and by
 * ActorPresenterProxy. Every method returns void, so callers get no result back through this
 * interface.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actorkit.foundation.CommonActorInterfaceAdditions;
import io.repro.android.message.model.InAppMessage;

import java.util.List;

public interface ActorPresenterInterface extends CommonActorInterfaceAdditions {
    /**
     * Sets the delegate; the proxy runs it on the actor like every other call.
     */
    void debut(final ActorPresenter.ActorPresenterDelegateInterface d);

    void injectApplication(final Application application_context);



    void present(InAppMessageProtocol inAppMessage);

    void dismiss(InAppMessageProtocol inAppMessage);



    void cancelAllCacheDownloadTasks();

    /**
     * Takes milliseconds, as the parameter name says.
     */
    void setAuxiliaryContentDownloadTimeout(long timeoutInMillis);

    void cleanPrecachedContentExceptCurrentCampaigns(List<InAppMessageProtocol> campaigns);

    void registerForPresentationAndPrecacheContentFor(InAppMessageProtocol campaign);



    /**
     * Receives the dismissal response from the in-app message UI.
     */
    void inAppMessageUiResponseReceived(InAppMessage.DismissalResponse dismissalResponse);

}
