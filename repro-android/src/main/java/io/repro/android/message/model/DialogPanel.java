/*
 * Dialog panel that resolves eight colours once, in the constructor, from the panel JSON and
 * serves them through overrides of the base getters. Each colour goes through
 * parsedCustomizationColor, so a missing or malformed key yields the matching default below
 * instead of an exception. Both call-to-action buttons share one pair of defaults, so only their
 * JSON keys tell them apart.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPanel extends Panel {

    /**
     * Black at alpha 179 of 255, about 70% opaque, behind the dialog.
     */
    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(179, 0, 0, 0);
    private static final int DEFAULT_DIALOG_BACKGROUND_COLOR = Color.WHITE;
    /**
     * Opaque dark grey (48,48,48); the body text and the button background defaults use the same
     * value.
     */
    private static final int DEFAULT_TITLE_TEXT_COLOR = Color.argb(255, 48, 48, 48);
    private static final int DEFAULT_BODY_TEXT_COLOR = Color.argb(255, 48, 48, 48);
    /**
     * Shared by both buttons: white text on the dark grey background defined next.
     */
    private static final int DEFAULT_CALL_TO_ACTION_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR = Color.argb(255, 48, 48, 48);

    private final int mWindowBackgroundColor;
    private final int mDialogBackgroundColor;
    private final int mTitleTextColor;
    private final int mBodyTextColor;
    private final int mCallToAction1TextColor;
    private final int mCallToAction1BackgroundColor;
    private final int mCallToAction2TextColor;
    private final int mCallToAction2BackgroundColor;

    /**
     * Package-private, so it is built through Panel.newPanel for the DIALOG kind. super runs first
     * and fills the text, URL and id fields before any colour is read.
     */
    DialogPanel(JSONObject description, boolean isLargeDisplay) throws JSONException {
        super(description, isLargeDisplay);
        mWindowBackgroundColor = parsedCustomizationColor(description, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
        mDialogBackgroundColor = parsedCustomizationColor(description, KEY_FOR_DIALOG_BACKGROUND_COLOR, DEFAULT_DIALOG_BACKGROUND_COLOR);
        mTitleTextColor = parsedCustomizationColor(description, KEY_FOR_TITLE_TEXT_COLOR, DEFAULT_TITLE_TEXT_COLOR);
        mBodyTextColor = parsedCustomizationColor(description, KEY_FOR_BODY_TEXT_COLOR, DEFAULT_BODY_TEXT_COLOR);
        mCallToAction1TextColor = parsedCustomizationColor(description, KEY_FOR_CALL_TO_ACTION_1_TEXT_COLOR, DEFAULT_CALL_TO_ACTION_TEXT_COLOR);
        mCallToAction1BackgroundColor = parsedCustomizationColor(description, KEY_FOR_CALL_TO_ACTION_1_BACKGROUND_COLOR, DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR);
        // The secondary button reads its own keys but falls back to the same defaults as the
        // primary one, so with no colours in the JSON both buttons look identical.
        mCallToAction2TextColor = parsedCustomizationColor(description, KEY_FOR_CALL_TO_ACTION_2_TEXT_COLOR, DEFAULT_CALL_TO_ACTION_TEXT_COLOR);
        mCallToAction2BackgroundColor = parsedCustomizationColor(description, KEY_FOR_CALL_TO_ACTION_2_BACKGROUND_COLOR, DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR);
    }

    @Override
    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }

    @Override
    public int getDialogBackgroundColor() {
        return mDialogBackgroundColor;
    }

    @Override
    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    @Override
    public int getBodyTextColor() {
        return mBodyTextColor;
    }

    @Override
    public int getCallToAction1TextColor() {
        return mCallToAction1TextColor;
    }

    @Override
    public int getCallToAction1BackgroundColor() {
        return mCallToAction1BackgroundColor;
    }

    @Override
    public int getCallToAction2TextColor() {
        return mCallToAction2TextColor;
    }

    @Override
    public int getCallToAction2BackgroundColor() {
        return mCallToAction2BackgroundColor;
    }
}
