/*
 * Checks an event name and its property map against fixed limits and records why the check failed.
 * The constructor merges properties and extras into one map. validateCustomEvent or
 * validateStandardEvent then runs the checks in order and stops at the first failure, storing it
 * in mError. getErrorMessage turns that stored failure into text, so it is meaningful only after a
 * validate call has returned false.
 */
package io.repro.android.tracking;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class EventValidator {

    /**
     * All limits are inclusive: 20 properties pass and 21 fail. Name and string limits compare
     * String.length(), which counts UTF-16 units.
     */
    private final static int eventPropertiesMax = 20;
    private final static int propertiesNameMax = 48;
    private final static int stringPropertyMax = 191;
    private final static int eventNameMax = 191;

    private final String mEventName;
    private final Map<String, Object> mProperties;
    /**
     * Null until a validate call fails. A later failing call replaces it, but a passing call does
     * not clear it.
     */
    private EventValidationError mError;

    /**
     * The first failure found: its kind, a field name (the event name or a property key, depending
     * on the kind) and optional value text for the message.
     */
    private static class EventValidationError {
        private final EventValidationErrorKind mKind;
        private final String mFieldName;
        private final String mValue;

        EventValidationError(EventValidationErrorKind kind, String fieldName, String value) {
            mKind = kind;
            mFieldName = fieldName;
            mValue = value;
        }

        private EventValidationErrorKind getKind() {
            return mKind;
        }

        private String getFieldName() {
            return mFieldName;
        }

        private String getValue() {
            return mValue;
        }
    }

    private enum EventValidationErrorKind {
        EVENT_NAME_IS_BLANK,
        EVENT_NAME_IS_TOO_LONG,
        CUSTOM_EVENT_NAME_STARTS_WITH_STANDARD_EVENT_PREFIX,
        PROPERTY_KEY_IS_BLANK,
        PROPERTY_KEY_IS_TOO_LONG,
        PROPERTIES_CLASS_IS_INVALID,
        PROPERTIES_ARE_TOO_MANY_SET,
        STRING_PROPERTY_IS_TOO_LONG,
        DOUBLE_PROPERTY_IS_NAN,
        DOUBLE_PROPERTY_IS_INF,
        REQUIRED_PROPERTY_IS_MISSING,
    }

    public EventValidator(
            @Nullable String eventName,
            @Nullable Map<String, Object> properties,
            @Nullable Map<String, Object> extras) {
        mEventName = eventName;
        mError = null;

        // Extras override properties with the same key
        if (extras != null && properties != null) {
            Map<String, Object> copiedProperties = new HashMap<>(properties);
            copiedProperties.putAll(extras);
            mProperties = copiedProperties;
        } else if (properties != null) {
            mProperties = properties;
        } else if (extras != null) {
            mProperties = extras;
        } else {
            mProperties = null;
        }
    }

    public boolean validateCustomEvent() {
        return validate(false);
    }

    public boolean validateStandardEvent() {
        return validate(true);
    }

    /**
     * Only the prefix check depends on isStandardEvent. Each check sets mError and returns false,
     * so later checks never run after a failure.
     */
    private boolean validate(boolean isStandardEvent) {
        if (mEventName == null || mEventName.isEmpty()) {
            mError = new EventValidationError(
                    EventValidationErrorKind.EVENT_NAME_IS_BLANK, mEventName, null);
            return false;
        }
        if (mEventName.length() > eventNameMax) {
            mError = new EventValidationError(
                    EventValidationErrorKind.EVENT_NAME_IS_TOO_LONG, mEventName, null);
            return false;
        }
        if (!isStandardEvent && mEventName.startsWith("___repro___")) {
            mError = new EventValidationError(
                    EventValidationErrorKind
                            .CUSTOM_EVENT_NAME_STARTS_WITH_STANDARD_EVENT_PREFIX,
                    mEventName, null);
            return false;
        }

        // For example, 21 entries fail here with the value text "21".
        if (mProperties != null && mProperties.size() > eventPropertiesMax) {
            mError = new EventValidationError(
                    EventValidationErrorKind.PROPERTIES_ARE_TOO_MANY_SET,
                    mEventName, mProperties.size() + "");
            return false;
        }

        // Runs before the null-map return below, so a name that needs properties fails here when
        // no map was given.
        for (String requiredPropertyName : requiredPropertyNames()) {
            if (!validateRequiredProperty(requiredPropertyName)) {
                mError = new EventValidationError(
                        EventValidationErrorKind.REQUIRED_PROPERTY_IS_MISSING,
                        requiredPropertyName, null);
                return false;
            }
        }

        // A null map means there are no keys to check.
        if (mProperties == null) {
            return true;
        }

        for (String key : mProperties.keySet()) {
            if (key == null || key.isEmpty()) {
                mError = new EventValidationError(
                        EventValidationErrorKind.PROPERTY_KEY_IS_BLANK, key, null);
                return false;
            }

            if (key.length() > propertiesNameMax) {
                mError = new EventValidationError(
                        EventValidationErrorKind.PROPERTY_KEY_IS_TOO_LONG, key, null);
                return false;
            }

            // A null value and JSONObject.NULL both pass. Any Number subclass passes, but only
            // Double values are checked for NaN and infinity below.
            Object value = mProperties.get(key);
            if (value instanceof String
                    || value instanceof Number
                    || value == null
                    || value == JSONObject.NULL) {
                // OK
            } else {
                mError = new EventValidationError(
                        EventValidationErrorKind.PROPERTIES_CLASS_IS_INVALID, key, value.toString());
                return false;
            }

            // A 191-character string passes and a 192-character string fails.
            if (value instanceof String && ((String) value).length() > stringPropertyMax) {
                mError = new EventValidationError(
                        EventValidationErrorKind.STRING_PROPERTY_IS_TOO_LONG, key, value.toString());
                return false;
            }

            if (value instanceof Double && ((Double) value).isNaN()) {
                mError = new EventValidationError(
                        EventValidationErrorKind.DOUBLE_PROPERTY_IS_NAN, key, null);
                return false;
            }

            if (value instanceof Double && ((Double) value).isInfinite()) {
                mError = new EventValidationError(
                        EventValidationErrorKind.DOUBLE_PROPERTY_IS_INF, key, null);
                return false;
            }
        }
        return true;
    }

    /**
     * A property counts as present unless it is missing, null, JSONObject.NULL or an empty String.
     * Zero or any non-String object passes.
     */
    private boolean validateRequiredProperty(String propertyName) {
        if (mProperties == null) {
            return false;
        }

        Object value = mProperties.get(propertyName);

        if (value == null || value == JSONObject.NULL) {
            return false;
        } else if (value instanceof String && ((String) value).isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Names must match exactly, prefix included. mEventName is already known to be non-null here
     * because validate checks it first.
     */
    private String[] requiredPropertyNames() {
        if (mEventName.equals("___repro___view_content")) {
            return new String[]{"content_id"};
        } else if (mEventName.equals("___repro___add_to_cart")) {
            return new String[]{"content_id"};
        } else if (mEventName.equals("___repro___purchase")) {
            return new String[]{"content_id", "value", "currency"};
        } else {
            return new String[]{};
        }
    }

    /**
     * Messages about the name use the full event name. Messages about properties use the name
     * without its leading prefix.
     */
    public final String getErrorMessage() {
        if (mError != null) {
            switch (mError.getKind()) {
                case EVENT_NAME_IS_BLANK:
                    return "Didn't track event: Event name can't be blank.";
                case EVENT_NAME_IS_TOO_LONG:
                    return String.format("%s: Event name must be %s characters or less; your current event name is %s.",
                            getErrorCaption(), eventNameMax, mEventName);
                case CUSTOM_EVENT_NAME_STARTS_WITH_STANDARD_EVENT_PREFIX:
                    return String.format("Didn't track custom event: Event name can't start with '___repro___'; " +
                            "your current event name is %s.", mEventName);
                case PROPERTIES_ARE_TOO_MANY_SET:
                    return String.format("%s \"%s\": The number of properties must be less than %s; " +
                            "you currently have %s set.", getErrorCaption(), trimmedEventName(),
                            eventPropertiesMax, mError.getValue());
                case PROPERTY_KEY_IS_TOO_LONG:
                    return String.format("%s \"%s\": Property name must be %s characters or less;" +
                            " your current property name is \"%s\".", getErrorCaption(), trimmedEventName(),
                            propertiesNameMax, mError.getFieldName());
                case PROPERTY_KEY_IS_BLANK:
                    return String.format("%s \"%s\": Property name can't be blank.", getErrorCaption(), trimmedEventName());
                case STRING_PROPERTY_IS_TOO_LONG:
                    return String.format("%s \"%s\": Value of \"%s\" property must be %s characters or less;" +
                                    " your current property value is \"%s\".", getErrorCaption(), trimmedEventName(),
                            mError.getFieldName(), stringPropertyMax, mError.getValue());
                case DOUBLE_PROPERTY_IS_NAN:
                    return String.format("%s \"%s\": Value of \"%s\" property can't be NaN.", getErrorCaption(),
                            trimmedEventName(), mError.getFieldName());
                case DOUBLE_PROPERTY_IS_INF:
                    return String.format("%s \"%s\": Value of \"%s\" property can't be Inf.", getErrorCaption(),
                            trimmedEventName(), mError.getFieldName());
                case REQUIRED_PROPERTY_IS_MISSING:
                    return String.format("%s \"%s\": %s is required.", getErrorCaption(),
                            trimmedEventName(), mError.getFieldName());
                case PROPERTIES_CLASS_IS_INVALID:
                    return String.format("%s \"%s\": Value of \"%s\" property must be an instance of String or Number.",
                            getErrorCaption(), trimmedEventName(), mError.getFieldName());
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * Chooses "standard" or "custom" from the name's prefix alone, not from which validate method
     * was called.
     */
    private String getErrorCaption() {
        if (mEventName == null) {
            return "Didn't track event";
        }

        String eventNamespacePrefix = "___repro___";
        String eventType;
        if (mEventName.startsWith(eventNamespacePrefix)) {
            eventType = "standard";
        } else {
            eventType = "custom";
        }
        return String.format("Didn't track %s event", eventType);
    }

    private String trimmedEventName() {
        if (mEventName == null) {
            return "";
        } else {
            String eventNamespacePrefix = "___repro___";
            // The "^" anchor removes the prefix only at the start, and only once:
            // "___repro___purchase" becomes "purchase", while "x___repro___" is left as it is.
            return mEventName.replaceFirst("^" + eventNamespacePrefix, "");
        }
    }
}
