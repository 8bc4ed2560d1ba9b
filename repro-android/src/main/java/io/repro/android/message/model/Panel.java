/*
 * Base model for one in-app message panel. The constructor copies the header, body, image URL,
 * both call-to-action texts, URLs, events and button ids, the close button id, service name and
 * update time out of the panel JSON, and newPanel picks the subclass that matches the message
 * kind. Every colour getter here returns 0, which as an ARGB int is fully transparent black.
 * Subclasses override the colour getters they support and fill them through
 * parsedCustomizationColor. The image load status is the only mutable field, and the object's lock
 * guards it.
 */
package io.repro.android.message.model;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Panel implements Serializable {
    private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("(\\.[^./]+$)");
    /**
     * JSON keys that the subclasses pass to parsedCustomizationColor.
     */
    static final String KEY_FOR_WINDOW_BACKGROUND_COLOR = "window_bg_color";
    static final String KEY_FOR_DIALOG_BACKGROUND_COLOR = "dialog_bg_color";
    static final String KEY_FOR_TITLE_TEXT_COLOR = "header_text_color";
    static final String KEY_FOR_BODY_TEXT_COLOR = "body_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_1_TEXT_COLOR = "cta_primary_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_1_BACKGROUND_COLOR = "cta_primary_bg_color";
    static final String KEY_FOR_CALL_TO_ACTION_2_TEXT_COLOR = "cta_secondary_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_2_BACKGROUND_COLOR = "cta_secondary_bg_color";
    /**
     * The trailing Z is a quoted literal, so no zone is parsed and the time is read in the
     * UTC zone set on the formatter. The literal dot and three millisecond digits must be present or
     * parsing fails.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Values compared against the service_name field by isSilverEggMessage and isLoynMessage.
     */
    protected static final String SERVICE_NAME_SILVEREGG = "silver_egg_v2";
    protected static final String SERVICE_NAME_LOYN = "loyn";

    private final String mTitle;
    private final String mBody;
    private final String mImageUrl;
    private final String mCallToAction1;
    private final String mCallToAction1Url;
    private final String mCallToAction1Event;
    private final String mCallToAction1ButtonId;
    private final String mCallToAction2;
    private final String mCallToAction2Url;
    private final String mCallToAction2Event;
    private final String mCallToAction2ButtonId;
    private final String mServiceName;
    private final String mCloseButtonId;
    private final String mUpdatedAt;
    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected final boolean mIsLargeDisplay;

    public enum ImageStatus {NOT_LOADED, LOADED_OK, LOADED_FAILED}

    /**
     * Starts as NOT_LOADED and changes only through setImageStatus.
     */
    private ImageStatus mImageStatus = ImageStatus.NOT_LOADED;

    /**
     * Maps each Kind to its panel class; only the HTML panel also receives the message id.
     * Constructor failures such as JSONException propagate to the caller.
     */
    static Panel newPanel(JSONObject description, InAppMessage.Kind kind, boolean isLargeDisplay, String id) throws JSONException, IllegalArgumentException {
        switch (kind) {
            case BANNER:
                return new BannerPanel(description, isLargeDisplay);
            case OVERLAY:
                return new OverlayPanel(description, isLargeDisplay);
            case DIALOG:
                return new DialogPanel(description, isLargeDisplay);
            case DIALOG_IMAGE_ONLY:
                return new DialogImageOnlyPanel(description, isLargeDisplay);
            case CONTROL_GROUP:
                return new ControlGroupPanel(description, isLargeDisplay);
            case HTML:
                return new HtmlMessagePanel(description, isLargeDisplay, id);
            default:
                throw new IllegalArgumentException("message: kind value should be in banner, overlay, dialog, dialog_image_only");
        }
    }

    /**
     * optString returns an empty string for a missing key, with or without the explicit default,
     * so these string fields are not null for absent keys; colours are left to subclasses.
     */
    protected Panel(JSONObject description, boolean isLargeDisplay) throws JSONException {
        mTitle = description.optString("header");
        mBody = description.optString("body");
        mImageUrl = description.optString("image_url");
        mCallToAction1 = description.optString("cta_primary");
        mCallToAction1Url = description.optString("cta_primary_url");
        mCallToAction1Event = description.optString("cta_primary_event");
        mCallToAction1ButtonId = description.optString("cta_primary_button_id", "");
        mCallToAction2 = description.optString("cta_secondary");
        mCallToAction2Url = description.optString("cta_secondary_url");
        mCallToAction2Event = description.optString("cta_secondary_event");
        mCallToAction2ButtonId = description.optString("cta_secondary_button_id", "");
        mCloseButtonId = description.optString("close_button_id", "");
        mServiceName = description.optString("service_name", "");
        mUpdatedAt = description.optString("updated_at", "");
        mIsLargeDisplay = isLargeDisplay;
    }

    /**
     * Zero is transparent black; subclasses override this and the other zero-returning colour
     * getters for each colour they support.
     */
    public int getWindowBackgroundColor() {
        return 0;
    }

    public int getDialogBackgroundColor() {
        return 0;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public int getTitleTextColor() {
        return 0;
    }

    public int getBodyTextColor() {
        return 0;
    }

    /**
     * Synchronized with the setter so that a status written on one thread is seen by readers on
     * another.
     */
    synchronized public ImageStatus getImageStatus() {
        return mImageStatus;
    }

    synchronized public void setImageStatus(ImageStatus imageStatus) {
        mImageStatus = imageStatus;
    }

    public String getCallToAction1() {
        return mCallToAction1;
    }

    public String getCallToAction1Url() {
        return mCallToAction1Url;
    }

    public String getCallToAction1Event() {
        return mCallToAction1Event;
    }

    public String getCallToAction1ButtonId() {
        return mCallToAction1ButtonId;
    }

    public int getCallToAction1TextColor() {
        return 0;
    }

    public int getCallToAction1BackgroundColor() {
        return 0;
    }

    public String getCallToAction2() {
        return mCallToAction2;
    }

    public String getCallToAction2Url() {
        return mCallToAction2Url;
    }

    public String getCallToAction2Event() {
        return mCallToAction2Event;
    }

    public String getCallToAction2ButtonId() {
        return mCallToAction2ButtonId;
    }

    public int getCallToAction2TextColor() {
        return 0;
    }

    public int getCallToAction2BackgroundColor() {
        return 0;
    }

    public String getCloseButtonId() {
        return mCloseButtonId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public Date getUpdatedAtAsDate() {
        // A new formatter is made on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(
                DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // An empty string, the stored value when updated_at is absent, raises ParseException,
            // so the method returns null.
            return format.parse(mUpdatedAt);
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isSilverEggMessage() {
        return SERVICE_NAME_SILVEREGG.equals(mServiceName);
    }

    protected boolean isLoynMessage() {
        return SERVICE_NAME_LOYN.equals(mServiceName);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * False for an absent image_url, since the constructor stored an empty string.
     */
    public boolean hasValidImageUrl() {
        return getImageUrl() != null && getImageUrl().length() != 0;
    }

    /**
     * Reads a colour string under the given key and converts it with Utils.parseColor. A missing
     * key (JSONException) goes to Assert.assertFailed and an unparsable string
     * (NumberFormatException) is logged; both cases return defaultColor. Example: with its key
     * absent, DialogPanel's title colour resolves to opaque (48,48,48).
     */
    static int parsedCustomizationColor(JSONObject description, String keyForCustomizationColor, int defaultColor) {
        boolean isSuccess = false;
        // The flag, not this placeholder, decides the result, because -1 is itself a valid ARGB
        // value, opaque white, that parseColor could return.
        int color = -1;
        try {
            String colorInText = description.getString(keyForCustomizationColor);
            if (colorInText == null) {
                throw new JSONException("The color specifying string is null.");
            }
            color = Utils.parseColor(colorInText);
            isSuccess = true;
        } catch (JSONException e) {
            Assert.assertFailed("Use default color for because color format of '" + keyForCustomizationColor + "' key was something wrong." + e.getMessage());
        } catch (NumberFormatException e) {
            Log.v("Use default color for because color format of '" + keyForCustomizationColor + "' key was something wrong. " + e.getMessage());
        }

        final int result = isSuccess ? color : defaultColor;
        return result;
    }
}
