package io.repro.android;

import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.UserProfile;
import io.repro.android.actor.util.VolatileStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript library for integrating Repro SDK to Webview.
 */
public class JavaScriptIntegrator {

    /**
     * Java side JavaScript object variable.
     */
    public static final String JAVASCRIPT_INTEGRATION_VARIABLE_NAME = "__repro_native_interface";

    /**
     * User ID inserted in JavaScript side dictionary.
     */
    private static final String USER_DATA_REPRO_USER_ID = "__repro_user_id";

    /**
     * User Profile inserted in JavaScript side dictionary.
     */
    private static final String USER_DATA_REPRO_USER_PROFILE = "__repro_user_profile";

    /**
     * Device Information inserted in JavaScript side dictionary.
     */
    private static final String USER_DATA_REPRO_DEVICE_INFO = "__repro_device_info";

    /**
     * Recommendations inserted in JavaScript side dictionary.
     */
    private static final String SILVER_EGG_RECOMMENDATIONS = "__silver_egg_recommendations";

    /**
     * Get information to utilize Repro SDK on JavaScript.
     *
     * @param silverEggJson Recommendation JSON string.
     * @return Information to utilize Repro SDK.
     */
    public static JSONObject output(String silverEggJson) {
        // The time zone and locale are kept as profile entries under reserved keys. They are read
        // out here and then removed, so they appear only under device info and never inside the
        // user profile dictionary.
        JSONObject userProfileDict = UserProfile.dumpUserProfileOfCurrentUserKeyValueStyle();

        // optString yields an empty string when the key is absent, and emptyToNull later turns
        // that into null.
        String timeZone = userProfileDict.optString("___repro___time_zone");
        String locale = userProfileDict.optString("___repro___locale");

        userProfileDict.remove("___repro___time_zone");
        userProfileDict.remove("___repro___locale");

        String currentUserId = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(Utils.getApplication());

        try {

            final JSONObject deviceInfoDict = new JSONObject();
            // With org.json, put with a null value removes the key. Empty or missing values are
            // therefore left out of the dictionary rather than sent as empty strings.
            deviceInfoDict.put("os_version", emptyToNull(Static.osVersionString()));
            deviceInfoDict.put("os_name", "android");
            deviceInfoDict.put("device_name", emptyToNull(Static.device()));
            deviceInfoDict.put("locale", emptyToNull(locale));
            deviceInfoDict.put("timezone", emptyToNull(timeZone));
            deviceInfoDict.put("idfv", emptyToNull(Repro.getDeviceID()));
            deviceInfoDict.put("idfa", emptyToNull(VolatileStorage.getAaid()));
            deviceInfoDict.put("push_enabled", PushNotification.areNotificationsEnabled(Utils.getApplication()));

            final JSONObject result = new JSONObject();
            result.put(USER_DATA_REPRO_USER_ID, emptyToNull(currentUserId));
            result.put(USER_DATA_REPRO_USER_PROFILE, userProfileDict);
            result.put(USER_DATA_REPRO_DEVICE_INFO, deviceInfoDict);

            // A malformed recommendation string throws JSONException here, which makes the whole
            // result null rather than just dropping the recommendations.
            if (silverEggJson != null) {
                result.put(SILVER_EGG_RECOMMENDATIONS, new JSONObject(silverEggJson));
            }

            return result;

        } catch (JSONException e) {
            Log.d("Failed to dump user profiles or device information.", e);
        }

        // Reached only after a JSONException, so callers must handle a null result.
        return null;
    }

    /**
     * Internal helper function for storing information to JSONObject.
     * @param s String to check whether null or empty character before storing to JSONObject.
     * @return s if s is not null or not empty, null otherwise.
     */
    @Nullable
    private static String emptyToNull(@Nullable String s) {
        if (s == null || "".equals(s)) {
            return null;
        }

        return s;
    }

    /**
     * JavaScript interface class for webview side.
     */
    public static class InAppJavaScriptInterface {

        /**
         * Recommendation JSON string Using by output function.
         */
        private final String mSilverEggJson;

        /**
         * Create InAppJavaScriptInterface object.
         * @param silverEggJson Recommendation JSON string Using by output function.
         */
        public InAppJavaScriptInterface(String silverEggJson) {
            // The string is kept as given and parsed again on every getValues call.
            mSilverEggJson = silverEggJson;
        }

        /**
         * Get information to utilize Repro SDK on JavaScript.
         * @return Information to utilize Repro SDK.
         */
        @JavascriptInterface
        public String getValues() {
            // When output fails, null is returned to the page instead of a JSON string.
            JSONObject json = output(mSilverEggJson);
            if (json == null) {
                return null;
            } else {
                return json.toString();
            }
        }

    }

}
