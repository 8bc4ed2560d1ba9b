/*
 * Image-only dialog panel that customises just the window background colour. When the JSON key is
 * absent or unparsable it defaults to black at alpha 179 of 255, about 70% opaque; every other
 * colour stays zero.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogImageOnlyPanel extends Panel {

    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(179, 0, 0, 0);

    private final int mWindowBackgroundColor;

    DialogImageOnlyPanel(JSONObject description, boolean isLargeDisplay) throws JSONException {
        super(description, isLargeDisplay);
        mWindowBackgroundColor = parsedCustomizationColor(description, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
    }

    @Override
    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }
}
