/*
 * Registers a message as shown on an activity without drawing anything; close later dismisses it
 * without tracking a tap.
 */
package io.repro.android.message;

import android.app.Activity;

import io.repro.android.message.model.InAppMessage;

class ControlGroupDummyView implements CTAController.CTAView {

    private final CTAController mCTAController;
    private final Activity mActivity;

    ControlGroupDummyView(InAppMessage message, Activity activity) {
        // Set before the controller is built, because claiming the message reads it through
        // getActivity.
        mActivity = activity;
        mCTAController = new CTAController(this, message);
        mCTAController.claimThisMessageShouldDisplay();
    }

    void close() {
        mCTAController.closeDialog(false);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void hide() {
    }

}
