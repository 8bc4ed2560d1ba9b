/*
 * Turns a loosely typed properties value, such as one parsed from JSON coming out of a WebView,
 * into typed properties objects for the standard events. Each public converter wraps the input in
 * JSONObjectWrapper, creates an empty properties object, and for each key it knows reads the value
 * through the wrapper's typed getter before passing it to the matching setter. A key that is
 * absent leaves that field unset, and keys a converter does not ask for are ignored. A value of
 * the wrong type raises ConvertException and the partly filled object is discarded. The two
 * get...Property helpers apply the same single-key logic and return a bare property wrapper.
 */
package io.repro.android.tracking;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class converts a JSON object to a properties object used by standard events.
 */
public final class WebViewStandardEventPropertiesConverter {

    /**
     * The class represents an exception thrown by the converter.
     */
    public static class ConvertException extends Exception {
        ConvertException(String message) {
            super(message);
        }
    }

    /**
     * Adds type checks on top of a JSONObject. Each getter accepts only specific runtime types and
     * reports anything else as a ConvertException whose message names the key and the offending
     * class. The getters read mJSONObject directly, so they are only called after has() returned
     * true for the same key, which also guarantees the object is non-null.
     */
    private static class JSONObjectWrapper {
        private final JSONObject mJSONObject;

        /**
         * Both Java null and JSONObject.NULL mean "no properties". In that case has() is false for
         * every key and the converters return empty objects. Any non-JSONObject input, such as a
         * String, throws at once.
         */
        JSONObjectWrapper(Object props) throws ConvertException {
            if (props == null || props == JSONObject.NULL) {
                mJSONObject = null;
            } else if (props instanceof JSONObject) {
                mJSONObject = (JSONObject)props;
            } else {
                throw new ConvertException("Properties can't be " + props.getClass().getName() + ".");
            }
        }

        /**
         * A key whose value is JSONObject.NULL still counts as present here. The typed getters
         * then decide what that null means.
         */
        boolean has(String propName) {
            return mJSONObject != null && mJSONObject.has(propName);
        }

        /**
         * JSON null maps to a Java null that the caller passes on to the setter. Numbers are not
         * stringified: {"currency": 1} throws with the message Property "currency" can't be
         * java.lang.Integer.
         */
        String getString(String propName) throws ConvertException, JSONException {
            Object propValue = mJSONObject.get(propName);
            if (propValue instanceof String) {
                return (String)propValue;
            } else if (propValue == JSONObject.NULL) {
                return null;
            } else {
                throw new ConvertException("Property \"" + propName + "\" can't be " + propValue.getClass().getName() + ".");
            }
        }

        /**
         * Accepts Double and Integer only; an Integer such as 10 widens to 10.0. Unlike getString,
         * JSON null is an error here because a primitive double cannot carry it. Any other number
         * type, such as a Long, or a numeric string such as "9.99" is rejected.
         */
        double getDouble(String propName) throws ConvertException, JSONException {
            Object propValue = mJSONObject.get(propName);
            if (propValue instanceof Double) {
                return (Double)propValue;
            } else if (propValue instanceof Integer) {
                return (Integer)propValue;
            } else if (propValue == JSONObject.NULL) {
                throw new ConvertException("Property \"" + propName + "\" can't be null.");
            } else {
                throw new ConvertException("Property \"" + propName + "\" can't be " + propValue.getClass().getName() + ".");
            }
        }

        /**
         * Accepts Integer, or a Double truncated toward zero by intValue: 2.9 becomes 2 and -2.9
         * becomes -2. JSON null and all other types throw, as in getDouble.
         */
        int getInt(String propName) throws ConvertException, JSONException {
            Object propValue = mJSONObject.get(propName);
            if (propValue instanceof Integer) {
                return (Integer)propValue;
            } else if (propValue instanceof Double) {
                return ((Double)propValue).intValue();
            } else if (propValue == JSONObject.NULL) {
                throw new ConvertException("Property \"" + propName + "\" can't be null.");
            } else {
                throw new ConvertException("Property \"" + propName + "\" can't be " + propValue.getClass().getName() + ".");
            }
        }

        /**
         * A nested object becomes a one-level map of its entries, and JSON null yields a null map.
         * Arrays and scalars throw.
         */
        Map<String, Object> getMap(String propName) throws ConvertException, JSONException {
            Object propValue = mJSONObject.get(propName);
            if (propValue instanceof JSONObject) {
                return jsonToMap((JSONObject)propValue);
            } else if (propValue == JSONObject.NULL) {
                return null;
            } else {
                throw new ConvertException("Property \"" + propName + "\" can't be " + propValue.getClass().getName() + ".");
            }
        }

        /**
         * Copies only the top level: nested JSONObject or JSONArray values, and JSONObject.NULL,
         * are stored in the map unchanged.
         */
        private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
            if (json == null) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return map;
        }
    }

    /**
     * Converts a JSON object to a properties object of a ViewContent standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static ViewContentProperties convertToViewContentProperties(Object props)
            throws ConvertException, JSONException  {
        // Reads value, currency, content_name, content_category and extras. The reads run in this
        // order, so with several bad keys the first one checked is the one reported.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        ViewContentProperties propsObj = new ViewContentProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a Search standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static SearchProperties convertToSearchProperties(Object props)
            throws ConvertException, JSONException  {
        // Unlike ViewContent this reads content_id and search_string and no content_name, so a
        // content_name sent here is silently ignored.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        SearchProperties propsObj = new SearchProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_id")) {
            propsObj.setContentId(propsJSON.getString("content_id"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("search_string")) {
            propsObj.setSearchString(propsJSON.getString("search_string"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a AddToCart standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static AddToCartProperties convertToAddToCartProperties(Object props)
            throws ConvertException, JSONException  {
        // Same keys and checks as the ViewContent converter, but filling AddToCartProperties.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        AddToCartProperties propsObj = new AddToCartProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a AddToWishlist standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static AddToWishlistProperties convertToAddToWishlistProperties(Object props)
            throws ConvertException, JSONException  {
        // ViewContent's keys plus content_id.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        AddToWishlistProperties propsObj = new AddToWishlistProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("content_id")) {
            propsObj.setContentId(propsJSON.getString("content_id"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a InitiateCheckout standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static InitiateCheckoutProperties convertToInitiateCheckoutProperties(Object props)
            throws ConvertException, JSONException  {
        // Also reads num_items through getInt, so a fractional count such as 3.7 is stored as 3
        // rather than rejected.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        InitiateCheckoutProperties propsObj = new InitiateCheckoutProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("content_id")) {
            propsObj.setContentId(propsJSON.getString("content_id"));
        }
        if (propsJSON.has("num_items")) {
            propsObj.setNumItems(propsJSON.getInt("num_items"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a AddPaymentInfo standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static AddPaymentInfoProperties convertToAddPaymentInfoProperties(Object props)
            throws ConvertException, JSONException  {
        // Reads no content_name; only value, currency, content_category, content_id and extras are
        // taken.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        AddPaymentInfoProperties propsObj = new AddPaymentInfoProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("content_id")) {
            propsObj.setContentId(propsJSON.getString("content_id"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a Purchase standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static PurchaseProperties convertToPurchaseProperties(Object props)
            throws ConvertException, JSONException  {
        // Reads neither value nor currency, so for this event those keys are ignored even if
        // present. num_items is truncated as in getInt.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        PurchaseProperties propsObj = new PurchaseProperties();
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("num_items")) {
            propsObj.setNumItems(propsJSON.getInt("num_items"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a Share standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static ShareProperties convertToShareProperties(Object props)
            throws ConvertException, JSONException  {
        // Reads no value or currency; service_name is the key specific to this event.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        ShareProperties propsObj = new ShareProperties();
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("content_id")) {
            propsObj.setContentId(propsJSON.getString("content_id"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("service_name")) {
            propsObj.setServiceName(propsJSON.getString("service_name"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a Lead standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static LeadProperties convertToLeadProperties(Object props)
            throws ConvertException, JSONException  {
        // Same keys as the ViewContent converter.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        LeadProperties propsObj = new LeadProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("content_category")) {
            propsObj.setContentCategory(propsJSON.getString("content_category"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Converts a JSON object to a properties object of a CompleteRegistration standard event.
     * @param props A JSON object representing properties
     * @return A properties object
     */
    public static CompleteRegistrationProperties convertToCompleteRegistrationProperties(Object props)
            throws ConvertException, JSONException  {
        // Reads status in place of content_category; a content_category key is ignored here.
        JSONObjectWrapper propsJSON = new JSONObjectWrapper(props);
        CompleteRegistrationProperties propsObj = new CompleteRegistrationProperties();
        if (propsJSON.has("value")) {
            propsObj.setValue(propsJSON.getDouble("value"));
        }
        if (propsJSON.has("currency")) {
            propsObj.setCurrency(propsJSON.getString("currency"));
        }
        if (propsJSON.has("content_name")) {
            propsObj.setContentName(propsJSON.getString("content_name"));
        }
        if (propsJSON.has("status")) {
            propsObj.setStatus(propsJSON.getString("status"));
        }
        if (propsJSON.has("extras")) {
            propsObj.setExtras(propsJSON.getMap("extras"));
        }
        return propsObj;
    }

    /**
     * Reads one string key with the same rules as the converters. When props is null or JSON null,
     * or the key is absent, the returned wrapper is left unset. JSON null under the key passes
     * null to setValue. A non-string value or a non-object props throws ConvertException.
     */
    public static StringProperty getStringProperty(Object props, String key)
            throws ConvertException, JSONException {
        StringProperty stringProperty = new StringProperty();
        JSONObjectWrapper wrapper = new JSONObjectWrapper(props);
        if (wrapper.has(key)) {
            stringProperty.setValue(wrapper.getString(key));
        }
        return stringProperty;
    }

    /**
     * Same as getStringProperty but with getDouble's rules, so Integer values widen to double.
     * JSON null under the key throws instead of producing an unset wrapper.
     */
    public static DoubleProperty getDoubleProperty(Object props, String key)
            throws ConvertException, JSONException {
        DoubleProperty doubleProperty = new DoubleProperty();
        JSONObjectWrapper wrapper = new JSONObjectWrapper(props);
        if (wrapper.has(key)) {
            doubleProperty.setValue(wrapper.getDouble(key));
        }
        return doubleProperty;
    }

}
