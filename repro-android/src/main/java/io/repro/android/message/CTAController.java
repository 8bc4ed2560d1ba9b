/*
 * Runs the actions of a displayed in-app message view, which hands itself in through CTAView.
 * performAction opens the chosen button's URL, records a custom event and a button dismissal, then
 * dismisses the message and hides the view. closeDialog, crashDialog and clearDisplayState only
 * dismiss the message, differing in what they track, drop or hide. The view is held weakly, so
 * each entry point first resolves the view and its activity and stops when either is gone.
 */
package io.repro.android.message;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.OptInStatus;
import io.repro.android.Repro;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.actor.Stage;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.lang.ref.WeakReference;

class CTAController {

    /**
     * Implemented by the message renderer; hide is called at the end of performAction, closeDialog
     * and crashDialog.
     */
    interface CTAView {
        Activity getActivity();
        void hide();
    }

    /**
     * Weak so the controller does not keep the view, and through it the activity, alive.
     */
    private final WeakReference<CTAView> mCtaViewRef;
    private final InAppMessage mInAppMessage;

    CTAController(CTAView ctaView, InAppMessage inAppMessage) {
        mCtaViewRef = new WeakReference<>(ctaView);
        mInAppMessage = inAppMessage;
    }

    /**
     * Null when the view was collected or has no activity.
     */
    Activity getActivity() {
        CTAView ctaView = mCtaViewRef.get();
        if (ctaView == null) {
            return null;
        }
        return ctaView.getActivity();
    }

    /**
     * Registers the message as shown on the current activity; does nothing without an activity.
     */
    void claimThisMessageShouldDisplay() {
        Activity activity = getActivity();
        if (activity != null) {
            InAppMessageManager.getInstance().showMessageOnActivity(activity, mInAppMessage, true, null);
        }
    }

    /**
     * Performs a CTA action. That involves: opens URL, tracks the
     * CTA event, and dismisses the message.
     *
     * @param tappedButtonIndex 0 for the primary action, 1 for the secondary action. A negative value opens the
     *                          primary action's URL and event, but is tracked as a tap on the close button.
     *
     * @return True if successful; false if there were any errors. This is likely because of transient conditions
     *      such as when an activity is gone. In such cases the caller should not expect the actions performed
     *      occurred and anything retained should be freed.
     */
    boolean performAction(int tappedButtonIndex) {
        CTAView ctaView = mCtaViewRef.get();
        if (ctaView == null) {
            Assert.assertFailed("ctaView should not be null");
            return false;
        }
        Activity activity = ctaView.getActivity();
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return false;
        }
        // Negative indices fall back to the primary action for URL and event lookup, but the raw
        // index still goes to tracking, e.g. -1 opens the primary URL yet reports the close
        // button.
        int validActionIndex = tappedButtonIndex < 0 ? 0 : tappedButtonIndex;
        if (mInAppMessage == null) {
            Assert.assertFailed("mInAppMessage should not be null");
            return false;
        }
        Panel inAppPanel = mInAppMessage.getPanel();
        if (inAppPanel == null) {
            return false;
        }
        String uriString = getCallToActionUrl(inAppPanel, validActionIndex);
        String customEventString = getCallToActionEvent(inAppPanel, validActionIndex);

        // The URI is opened and events tracked before the message is dismissed and the view
        // hidden; openActionUri's result is not checked, so this method returns true even when the
        // URI could not be parsed.
        openActionUri(activity, uriString);
        track(mInAppMessage, customEventString);
        trackClickInAppMessageButton(inAppPanel, tappedButtonIndex);
        InAppMessageManager.getInstance().dismissMessageOnActivity(activity, mInAppMessage);
        ctaView.hide();

        return true;
    }

    boolean closeDialog(boolean trackedByControlGroup) {
        CTAView ctaView = mCtaViewRef.get();
        if (ctaView == null) {
            Assert.assertFailed("ctaView should not be null");
            return false;
        }
        Activity activity = ctaView.getActivity();
        if (activity == null) {
            Assert.assertFailed("activity should not be null");
            return false;
        }
        // Dismissal comes before the panel check, so a message without a panel is still dismissed,
        // but the view is not hidden and false is returned.
        InAppMessageManager.getInstance().dismissMessageOnActivity(activity, mInAppMessage);

        Panel inAppPanel = mInAppMessage.getPanel();
        if (inAppPanel == null) {
            return false;
        }

        // When set, the close is reported with index -1, which maps to the close button id;
        // otherwise nothing is tracked.
        if (trackedByControlGroup) {
            trackClickInAppMessageButton(inAppPanel, -1);
        }
        ctaView.hide();
        return true;
    }

    private void trackClickInAppMessageButton(Panel inAppPanel, int tappedButtonIndex) {
        String buttonId;
        // 0 and 1 map to the two action buttons; any other value, including negatives, reports the
        // close button id.
        switch (tappedButtonIndex) {
            case 0:
                buttonId = inAppPanel.getCallToAction1ButtonId();
                break;
            case 1:
                buttonId = inAppPanel.getCallToAction2ButtonId();
                break;
            default:
                buttonId = inAppPanel.getCloseButtonId();
                break;
        }
        Stage.stage().tracker().trackInAppMessageWasDismissed(mInAppMessage, buttonId);
    }

    /**
     * Dismisses the message if an activity exists, and drops it from the unseen messages only
     * while the view still has an activity.
     */
    void crashDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            InAppMessageManager.getInstance().dismissMessageOnActivity(activity, mInAppMessage);
        }
        CTAView ctaView = mCtaViewRef.get();
        if (ctaView == null) {
            Assert.assertFailed("ctaView should not be null");
            return;
        }
        if (ctaView.getActivity() == null) {
            Assert.assertFailed("activity should not be null");
        }
        if (ctaView.getActivity() != null) {
            // the message failed to display, so drop it from the unseen messages
            InAppMessageManager.getInstance().removeUnseenMessageById(mInAppMessage.getId());
        }
        ctaView.hide();
    }

    /**
     * Only dismisses; nothing is tracked and the view is not hidden.
     */
    void clearDisplayState() {
        Activity activity = getActivity();
        if (activity != null) {
            InAppMessageManager.getInstance().dismissMessageOnActivity(activity, mInAppMessage);
        }
    }

    private String getCallToActionUrl(Panel inAppPanel, int tappedButtonIndex) {
        String uri;
        // Index 1 selects the second action; any other value, e.g. 0 or 2, selects the first, and
        // getCallToActionEvent follows the same rule.
        switch (tappedButtonIndex) {
            case 1:
                uri = inAppPanel.getCallToAction2Url();
                break;
            default:
                uri = inAppPanel.getCallToAction1Url();
                break;
        }
        return uri;
    }

    private String getCallToActionEvent(Panel inAppPanel, int tappedButtonIndex) {
        String event;
        switch (tappedButtonIndex) {
            case 1:
                event = inAppPanel.getCallToAction2Event();
                break;
            default:
                event = inAppPanel.getCallToAction1Event();
                break;
        }
        return event;
    }

    /**
     *
     * @return False if the URI couldn't be parsed or was handed to the universal link callback; true otherwise.
     */
    private boolean openActionUri(Activity activity, String uri) {
        // No URL means the button has no link, which counts as success.
        if (uri == null || uri.length() <= 0) return true;

        Uri parsedUri;
        try {
            parsedUri = Uri.parse(uri);
        } catch (IllegalArgumentException ie) {
            Log.w("Can't parse message URI, will not take any action:", ie);
            return false;
        }

        // Matching URLs go to the registered callback instead of an intent; without a callback the
        // link is dropped.
        if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(uri)) {
            Repro.OpenUrlCallback cb = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
            if (cb != null) cb.onOpened(parsedUri);
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // A missing handler for the URI is only logged and still returns true.
            Log.w("User doesn't have an activity for message URI");
        }
        return true;
    }

    private void track(InAppMessage inApp, String customEvent) {
        // trackClickInAppMessageButton does not make this opt-in check itself.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Didn't track CTA event: end user opted out.");
            return;
        }
        if (customEvent != null && !customEvent.isEmpty()) {
            Stage.stage().tracker().trackInAppMessageCustomCallToActionEvent(inApp, customEvent);
        }
    }

}
