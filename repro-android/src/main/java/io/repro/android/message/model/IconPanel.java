/*
 * Parses one icon panel description from a JSON object into typed fields. The whole panel is
 * rejected with a JSONException as soon as any required key is missing, has the wrong JSON type,
 * or holds a value outside its accepted set. The constructor reads every key in turn through the
 * static parse helpers. These turn position strings into Gravity flags, number-or-object sizes
 * into a value plus a relative flag, and close-button strings into a side plus two style flags.
 * The getters then expose the parsed values, toString rebuilds a readable dump from them, and
 * getIconImageDataFromCache looks the panel's bitmap up in ImageStore.
 */
package io.repro.android.message.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.message.data.ImageStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned once in the constructor. Any parse failure throws out of the
 * constructor, so no half-filled instance is ever returned to a caller.
 */
public class IconPanel extends Panel {

    private final String iconType;
    private final String iconGroup;
    private final String iconId;

    private final int position;
    /**
     * Keeps the raw position string beside the Gravity bits, because toString prints this text
     * rather than mapping combined flags back to a name.
     */
    private final String logPosition;

    /**
     * Each size or inset value is paired with a flag telling whether it was given as relative or
     * absolute; a bare JSON number counts as relative.
     */
    private final float sizeRatio;
    private final boolean sizeRatioRelative;
    private final float verticalInset;
    private final boolean verticalInsetRelative;
    private final float horizontalInset;
    private final boolean horizontalInsetRelative;

    private final boolean ignoreSecurityInsets;
    private final boolean persistent;

    /**
     * Only ever Gravity.LEFT, Gravity.RIGHT or Gravity.NO_GRAVITY, as produced by
     * parseCloseButtonPosition; hasCloseButton and toString rely on this.
     */
    private final int closeButtonPosition;
    private final boolean closeButtonInvisible;
    private final boolean closeButtonExtruded;

    private final String imageUrl;

    private final List<String> screenShowOn;
    private final List<String> screenHideOn;

    /**
     * Raw should_blacklist string, checked in the constructor to be none, session or forever, and
     * read only by the two shouldBlacklist predicates.
     */
    private final String logShouldBlacklist;

    private final String ctaEvent;
    private final String ctaUrl;

    public IconPanel(@NonNull JSONObject description, boolean isLargeDisplay) throws JSONException {
        super(description, isLargeDisplay);

        iconType = parseString(description, "icon_type");
        iconGroup = parseString(description, "icon_group");
        iconId = parseString(description, "icon_id");

        // The raw string is stored first, and parsePosition then throws if it is not one of its
        // eight names.
        logPosition = parseString(description, "position");
        position = parsePosition(logPosition);

        FloatOrObject sizeRatioValue = parseFloatOrObject(description, "size_ratio");
        sizeRatio = sizeRatioValue.value;
        sizeRatioRelative = sizeRatioValue.relative;

        FloatOrObject verticalInsetValue = parseFloatOrObject(description, "vertical_inset");
        verticalInset = verticalInsetValue.value;
        verticalInsetRelative = verticalInsetValue.relative;

        FloatOrObject horizontalInsetValue = parseFloatOrObject(description, "horizontal_inset");
        horizontalInset = horizontalInsetValue.value;
        horizontalInsetRelative = horizontalInsetValue.relative;

        ignoreSecurityInsets = parseBoolean(description, "ignore_security_insets");
        persistent = parseBoolean(description, "persistent");

        // The same string feeds three fields: for example "right_extruded" gives Gravity.RIGHT,
        // invisible false and extruded true, while "none" gives NO_GRAVITY with both flags false.
        String cbtn = parseString(description, "close_button_position");
        closeButtonPosition = parseCloseButtonPosition(cbtn);
        closeButtonInvisible = cbtn.endsWith("invisible");
        closeButtonExtruded = cbtn.endsWith("extruded");

        imageUrl = parseString(description, "image_url");

        screenShowOn = parseStringList(description, "screen_show_on");
        screenHideOn = parseStringList(description, "screen_hide_on");

        logShouldBlacklist = parseString(description, "should_blacklist");
        // Only validates; the constructor aborts here on an unknown value, so every built panel
        // holds one of the three accepted strings.
        validateShouldBlacklist(logShouldBlacklist);

        ctaEvent = parseString(description, "cta_event");
        ctaUrl = parseString(description, "cta_url");
    }

    /**
     * Carries the two results of parseFloatOrObject together, so each size or inset key is read
     * from the JSON only once.
     */
    private static final class FloatOrObject {
        final float value;
        final boolean relative;

        FloatOrObject(float value, boolean relative) {
            this.value = value;
            this.relative = relative;
        }
    }

    /**
     * JSONObject.get throws for a missing key. JSONObject.NULL and numbers fail the instanceof
     * check, so nothing is coerced to text.
     */
    private static String parseString(JSONObject description, String key) throws JSONException {
        Object value = description.get(key);
        if (!(value instanceof String)) {
            throw new JSONException("value of '" + key + "' is not a string");
        }
        return (String)value;
    }

    /**
     * Only a real JSON boolean is accepted; strings such as "true" are rejected rather than
     * converted.
     */
    private static boolean parseBoolean(JSONObject description, String key) throws JSONException {
        Object value = description.get(key);
        if (!(value instanceof Boolean)) {
            throw new JSONException("value of '" + key + "' is not a boolean");
        }
        return (Boolean)value;
    }

    /**
     * An empty array yields an empty list. The first non-string element aborts parsing, and the
     * message names its index, e.g. "element 2 of 'screen_show_on'".
     */
    private static List<String> parseStringList(JSONObject description, String key) throws JSONException {
        Object value = description.get(key);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("value of '" + key + "' is not an array");
        }
        JSONArray array = (JSONArray)value;

        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object element = array.get(i);
            if (!(element instanceof String)) {
                throw new JSONException("element " + i + " of '" + key + "' is not a string");
            }
            result.add((String)element);
        }
        return result;
    }

    /**
     * Accepts two shapes. A bare number such as 0.25 gives (0.25, relative). An object such as
     * {"android": 16, "unit": "absolute"} gives (16.0, absolute). In the object form any keys
     * other than android and unit are ignored, and each of those two must have the right type.
     */
    private static FloatOrObject parseFloatOrObject(JSONObject description, String key) throws JSONException {
        Object value = description.get(key);
        if (value instanceof Number) {
            return new FloatOrObject(((Number)value).floatValue(), true);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject)value;

            Object android = object.get("android");
            if (!(android instanceof Number)) {
                throw new JSONException("value of '" + key + ".android' is not a number");
            }
            Object unit = object.get("unit");
            if (!(unit instanceof String)) {
                throw new JSONException("value of '" + key + ".unit' is not a string");
            }
            // The unit string decides the flag, and anything other than the two accepted words
            // throws with the key in the message.
            boolean relative = parseUnitRelative(key, (String)unit);

            return new FloatOrObject(((Number)android).floatValue(), relative);
        } else {
            throw new JSONException("value of '" + key + "' is neither a number nor an object");
        }
    }

    private static boolean parseUnitRelative(String key, String unit) throws JSONException {
        switch (unit) {
            case "relative": {
                return true;
            }
            case "absolute": {
                return false;
            }
            default: {
                throw new JSONException("invalid '" + key + ".unit' value: " + unit);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive; corner names combine two Gravity bits with a bitwise
     * OR, so "top_left" yields TOP | LEFT.
     */
    private static int parsePosition(String value) throws JSONException {
        switch (value) {
            case "top": return Gravity.TOP;
            case "bottom": return Gravity.BOTTOM;
            case "left": return Gravity.LEFT;
            case "right": return Gravity.RIGHT;
            case "top_right": return Gravity.TOP | Gravity.RIGHT;
            case "top_left": return Gravity.TOP | Gravity.LEFT;
            case "bottom_right": return Gravity.BOTTOM | Gravity.RIGHT;
            case "bottom_left": return Gravity.BOTTOM | Gravity.LEFT;
            default: throw new JSONException("invalid 'position' value: " + value);
        }
    }

    /**
     * The three accepted values fall through to a single break, and any other string throws.
     */
    private static void validateShouldBlacklist(String value) throws JSONException {
        switch (value) {
            case "none":
            case "session":
            case "forever": {
                break;
            }
            default: {
                throw new JSONException("invalid 'should_blacklist' value: " + value);
            }
        }
    }

    /**
     * Sides are matched by prefix, so any value beginning with left or right is accepted and its
     * suffix is read separately by the constructor's endsWith checks. Only the exact word none
     * means no button.
     */
    private static int parseCloseButtonPosition(String value) throws JSONException {
        if (value.startsWith("left")) {
            return Gravity.LEFT;
        } else if (value.startsWith("right")) {
            return Gravity.RIGHT;
        } else if (value.equals("none")) {
            return Gravity.NO_GRAVITY;
        } else {
            throw new JSONException("invalid 'close_button_position' enum value: " + value);
        }
    }

    public String getIconType() { return iconType; }
    public String getIconGroup() { return iconGroup; }
    public String getIconId() { return iconId; }
    public int getPosition() { return position; }
    public float getSizeRatio() { return sizeRatio; }
    public boolean isSizeRatioRelative() { return sizeRatioRelative; }
    public float getVerticalInset() { return verticalInset; }
    public boolean isVerticalInsetRelative() { return verticalInsetRelative; }
    public float getHorizontalInset() { return horizontalInset; }
    public boolean isHorizontalInsetRelative() { return horizontalInsetRelative; }
    public boolean isIgnoreSecurityInsets() { return ignoreSecurityInsets; }
    public boolean isPersistent() { return persistent; }
    public int getCloseButtonPosition() { return closeButtonPosition; }
    public boolean isCloseButtonInvisible() { return closeButtonInvisible; }
    public boolean isCloseButtonExtruded() { return closeButtonExtruded; }

    @Override
    public String getImageUrl() { return imageUrl; }

    public List<String> getScreenShowOn() {
        return screenShowOn;
    }

    public List<String> getScreenHideOn() {
        return screenHideOn;
    }

    /**
     * Because the value was validated, at most one of this and shouldBlacklistForever is true, and
     * none makes both false.
     */
    public boolean shouldBlacklistForSession() {
        return "session".equals(logShouldBlacklist);
    }

    public boolean shouldBlacklistForever() {
        return "forever".equals(logShouldBlacklist);
    }

    public String getCtaEvent() { return ctaEvent; }
    public String getCtaUrl() { return ctaUrl; }

    /**
     * True for either side; the invisible flag does not affect this result.
     */
    public boolean hasCloseButton() { return closeButtonPosition != Gravity.NO_GRAVITY; }

    @Override
    public String toString() {
        // The final branch can stand for right because closeButtonPosition holds only the three
        // values that parseCloseButtonPosition returns.
        String cbtnLine = closeButtonPosition == Gravity.NO_GRAVITY ? "none"
                        : closeButtonPosition == Gravity.LEFT ? "left"
                        : "right";
        // Appends the style flags after the side, e.g. "left, invisible".
        if (isCloseButtonInvisible()) { cbtnLine += ", invisible"; }
        if (isCloseButtonExtruded()) { cbtnLine += ", extruded"; }

        return "IconPanel {\n" +
                "    iconType = " + iconType + "\n" +
                "    iconGroup = " + iconGroup + "\n" +
                "    iconId = " + iconId + "\n" +
                "    position = " + logPosition + "\n" +
                "    sizeRatio = " + sizeRatio + (sizeRatioRelative ? " (relative)\n" : " (absolute)\n") +
                "    verticalInset = " + verticalInset + (verticalInsetRelative ? " (relative)\n" : " (absolute)\n") +
                "    horizontalInset = " + horizontalInset + (horizontalInsetRelative ? " (relative)\n" : " (absolute)\n") +
                "    ignoreSecurityInsets = " + ignoreSecurityInsets + "\n" +
                "    persistent = " + persistent + "\n" +
                "    closeButtonPosition = " + cbtnLine + "\n" +
                "    imageUrl = " + imageUrl + "\n" +
                "    screenShowOn = " + screenShowOn + "\n" +
                "    screenHideOn = " + screenHideOn + "\n" +
                "    shouldBlacklist = " + logShouldBlacklist + "\n" +
                "    ctaEvent = " + ctaEvent + "\n" +
                "    ctaUrl = " + ctaUrl + "\n" +
                "}";
    }

    /**
     * Returns null when no context is given or when ImageStore has no entry for this panel;
     * otherwise it returns the bitmap half of the stored pair.
     */
    public Bitmap getIconImageDataFromCache(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        Pair<String, Bitmap> pair = ImageStore.getInstance(context).getPanelImage(this);
        return pair != null ? pair.second : null;
    }
}
