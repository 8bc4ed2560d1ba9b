/*
 * Holds a banner panel's two colours, the window background and the body text, each read from the
 * panel JSON by parsedCustomizationColor. Each falls back to the default below when its key is
 * missing or cannot be parsed. Every other colour keeps the base class's zero.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerPanel extends Panel {

    /**
     * Alpha 242 of 255, about 95% opaque, over dark grey (28,28,28).
     */
    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(242, 28, 28, 28);
    private static final int DEFAULT_BODY_TEXT_COLOR = Color.WHITE;

    private final int mWindowBackgroundColor;
    private final int mBodyTextColor;

    BannerPanel(JSONObject description, boolean isLargeDisplay) throws JSONException {
        super(description, isLargeDisplay);
        mWindowBackgroundColor =
                parsedCustomizationColor(description, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
        mBodyTextColor =
                parsedCustomizationColor(description, KEY_FOR_BODY_TEXT_COLOR, DEFAULT_BODY_TEXT_COLOR);
    }

    @Override
    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }

    @Override
    public int getBodyTextColor() {
        return mBodyTextColor;
    }
}
