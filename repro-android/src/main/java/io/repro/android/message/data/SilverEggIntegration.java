package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.util.Map;

import org.json.JSONObject;

/**
 * A helper class to operate the API "recommend" of Silver Egg. This class is optimized for Repro.
 */
public class SilverEggIntegration {

    /**
     * Process-wide state shared by every message. Domain and merchant id are only checked when
     * hasRequiredParameters runs.
     */
    private static String sSilverEggCookie;
    private static String sSilverEggProdKey;
    private static String sDomain;
    private static String sMerchantId;

    public static void setCookie(String silverEggCookie) {
        if (silverEggCookie == null) {
            Log.w("SilverEggIntegration: Cookie cannot be set to null.");
            return;
        }

        sSilverEggCookie = silverEggCookie;
    }

    public static String getCookie() {
        // setCookie accepts "", so an empty cookie is reported as null here, giving callers a
        // single "not set" value.
        if (sSilverEggCookie != null && !sSilverEggCookie.isEmpty()) {
            return sSilverEggCookie;
        }
        return null;
    }

    public static void setProdKey(String prodKey) {
        if (prodKey == null) {
            Log.w("SilverEggIntegration: ProdKey cannot be set to null.");
            return;
        }

        sSilverEggProdKey = prodKey;
    }

    public static String getProdKey() {
        return sSilverEggProdKey;
    }

    /**
     *
     * @param inAppMessage input message object
     * @return true if the message is a Silver Egg type message, else false.
     */
    public static boolean isSilverEggMessage(InAppMessage inAppMessage) {
        Panel panel = inAppMessage.getPanel();
        if (panel == null) {
            return false;
        }

        return inAppMessage.getPanel().isSilverEggMessage();
    }

    /**
     * This allows the SDK to determine whether a message from the dashboard is a Silver Egg message.
     *
     * @param jsonObject A copy of raw json which represents a message data
     * @return true if the message is a Silver Egg message, else false.
     */
    public static boolean isSilverEggParameters(JSONObject jsonObject) {
        // Either key is enough to count as a Silver Egg message. hasValidSilverEggParameters is
        // stricter and needs both keys non-empty.
        return jsonObject.has("silverEggCref") || jsonObject.has("silverEggProd");
    }

    /**
     * This validates a message about Silver Egg
     * @param jsonObject A copy of JSON data of a message
     * @return true if the message has all required parameters of Silver Egg, else false.
     */
    public static boolean hasValidSilverEggParameters(JSONObject jsonObject) {
        // The null fallback makes a missing key come back as null rather than "". isPresent then
        // rejects both the same way.
        String silverEggProd = jsonObject.optString("silverEggProd", null);
        String silverEggCref = jsonObject.optString("silverEggCref", null);
        return isPresent(silverEggProd) && isPresent(silverEggCref);
    }

    private static boolean isPresent(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * Unlike setCookie there is no null guard here. Null or empty values are rejected later by
     * hasRequiredParameters.
     */
    public static void setDomain(String domain) {
        sDomain = domain;
    }

    public static void setMerchantId(String merchantId) {
        sMerchantId = merchantId;
    }

    public static class SilverEggApiOptions {
        private String mSilverEggCookie;
        private String mSilverEggProdKey;

        public SilverEggApiOptions() {
        }

        public static SilverEggApiOptions create() {
            return new SilverEggApiOptions();
        }

        public SilverEggApiOptions setSilverEggCookie(String silverEggCookie) {
            mSilverEggCookie = silverEggCookie;
            return this;
        }

        public SilverEggApiOptions setSilverEggProdKey(String silverEggProdKey) {
            mSilverEggProdKey = silverEggProdKey;
            return this;
        }

        public String getSilverEggCookie() {
            return mSilverEggCookie;
        }

        public String getSilverEggProdKey() {
            return mSilverEggProdKey;
        }
    }

    /**
     * It gets advertising item ID (prod_id) from the given event property with the given key.
     */
    public static String getProdId(InAppMessage inAppMessage, String prodKey) {
        Map<String, Object> eventProperty = null;

        if (inAppMessage.getEventThatTriggeredThisMessage() != null) {
            eventProperty = inAppMessage.getEventThatTriggeredThisMessage().getProperties();
        }
        if (eventProperty == null) {
            Log.d("The prod_id could not be found because the event property is null.");
            return null;
        }
        if (!eventProperty.containsKey(prodKey)) {
            Log.d("The prod_id could not be found because it is not included in the event properties.");
            return null;
        }

        Object object = eventProperty.get(prodKey);

        // A non-String value, such as the number 123, is treated as absent and logged as invalid
        // rather than converted.
        String prodId = object instanceof String ? (String) object : null;
        if (prodId == null || prodId.isEmpty()) {
            Log.w("The prod_id in the event property is an invalid value.");
            return null;
        }

        return prodId;
    }

    /**
     * This validates the required parameters: domain, merchant_id, spec_id, cookie, item_num.
     */
    public static boolean hasRequiredParameters(InAppMessage inAppMessage, String cookie) {
        final Panel rawPanel = inAppMessage.getPanel();
        if (rawPanel == null) {
            Log.e("Failed to check parameters because the panel is null.");
            return false;
        }
        if (!(rawPanel instanceof HtmlMessagePanel)) {
            Assert.assertFailed("This panel is not an HtmlMessagePanel.");
            return false;
        }
        final HtmlMessagePanel panel = (HtmlMessagePanel) rawPanel;

        // Checks run in a fixed order: domain, merchant_id, cookie, spec_id, item_num. Only the
        // first failing one is logged.
        if (!isPresent(sDomain)) {
            Log.w("The parameter 'domain' for Silver Egg is not set or is an invalid value.");
            return false;
        }
        if (!isPresent(sMerchantId)) {
            Log.w("The parameter 'merchant_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }
        if (!isPresent(cookie)) {
            Log.w("The parameter 'cookie' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        if (!isPresent(panel.getSilverEggSpecId())) {
            Log.w("The parameter 'spec_id' for Silver Egg is not set or is an invalid value.");
            return false;
        }
        if (!isPresent(panel.getSilverEggItemNum())) {
            Log.w("The parameter 'item_num' for Silver Egg is not set or is an invalid value.");
            return false;
        }

        int itemNum;

        try {
            // parseInt does not trim or accept decimals, so " 3" and "3.0" both land in the catch.
            itemNum = Integer.parseInt(panel.getSilverEggItemNum());
        } catch (NumberFormatException e) {
            Log.w("The parameter 'item_num' for Silver Egg is not a number.");
            return false;
        }
        // "0" and "-2" parse fine but ask for no items, so they are rejected too.
        if (itemNum <= 0) {
            Log.w("The parameter 'item_num' for Silver Egg is not a valid number.");
            return false;
        }

        return true;
    }

    /**
     * It composes a URL to request a Silver Egg API with a JSON data.
     */
    public static String buildRecommendRequestUrl(InAppMessage inAppMessage, SilverEggApiOptions options) {
        final Panel rawPanel = inAppMessage.getPanel();
        if (rawPanel == null) {
            Log.e("The given panel is null");
            return null;
        }
        if (!(rawPanel instanceof HtmlMessagePanel)) {
            Assert.assertFailed("The given panel is not the type of HtmlMessagePanel.");
            return null;
        }
        final HtmlMessagePanel panel = (HtmlMessagePanel) rawPanel;

        // Query parameters are appended as merch, cookie, spec, num, then prod. Uri.Builder
        // encodes each value.
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https");
        // Taken as given: authority() would percent-encode the ':' of a domain with a port.
        builder.encodedAuthority(sDomain);
        builder.path("/pycre5/json/recommend");

        builder.appendQueryParameter("merch", sMerchantId);
        // The cookie comes from the options passed in, not from sSilverEggCookie.
        builder.appendQueryParameter("cookie", options.getSilverEggCookie());
        builder.appendQueryParameter("spec", panel.getSilverEggSpecId());
        builder.appendQueryParameter("num", String.valueOf(panel.getSilverEggItemNum()));

        String prodId = getProdId(inAppMessage, options.getSilverEggProdKey());
        // When no prod_id is found the URL is still built, just without the prod parameter.
        if (prodId != null) {
            builder.appendQueryParameter("prod", prodId);
        }

        return builder.build().toString();
    }

    private static final String URL_PARAM_KEY_PROD = "silverEggProd";
    private static final String URL_PARAM_KEY_CREF = "silverEggCref";
}
