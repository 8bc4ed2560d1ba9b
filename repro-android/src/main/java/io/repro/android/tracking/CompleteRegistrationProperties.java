package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A property wrapper of CompleteRegistration.
 */


public final class CompleteRegistrationProperties implements StandardEventProperties, Cloneable {

    /**
     * Names returned by getStandardKeys, spelled as the JSON keys fromJson reads. The array itself
     * is returned, so writing into it changes it for every caller.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            "value",
            "currency",
            "content_name",
            "status",
    };

    /**
     * isValueSet stays false until setValue runs, whatever value is then given.
     */
    private final DoubleProperty mValue = new DoubleProperty();
    private final StringProperty mCurrency = new StringProperty();
    private final StringProperty mContentName = new StringProperty();
    private final StringProperty mStatus = new StringProperty();
    private Map<String, Object> mExtras = null;

    /**
     * Sets a value associated with registration.
     *
     * <p>The value must be greater than or equal to <code>0</code>.</p>
     *
     * @param value A value that must be greater than or equal to <code>0</code>
     * associated with registration.
     */
    public void setValue(double value) {
        // The double is boxed, and the field counts as set from here on, even for 0.
        mValue.setValue(value);
    }

    /**
     * Sets a currency associated with a value.
     *
     * @param currency A currency associated with a value.
     */
    public void setCurrency(String currency) {
        mCurrency.setValue(currency);
    }

    /**
     * Sets a name associated with a piece registration target.
     *
     * @param contentName A name associated with a piece of registration target.
     */
    public void setContentName(String contentName) {
        mContentName.setValue(contentName);
    }

    /**
     * Sets a status associated with registration.
     *
     * @param status A status associated with registration.
     */
    public void setStatus(String status) {
        mStatus.setValue(status);
    }

    /**
     * Sets properties of registration.
     *
     * <p>
     *     These properties can be values whose corresponding key is not predefined by the Repro SDK.
     *     Note that a value of each property must be of <code>String</code>,
     *     <code>int</code>, <code>long</code>, <code>float</code> or <code>double</code>
     *     types.
     * </p>
     *
     * @param extras Properties of registration.
     */
    public void setExtras(Map<String, Object> extras) {
        // Keeps the caller's map itself, not a copy, so later changes to it show through
        // getExtras. Null removes the extras.
        mExtras = extras;
    }

    /**
     * Gets the value associated with registration.
     *
     * @return A value associated with registration.
     */
    public Double getValue() {
        // Returns null until setValue is called, so unboxing without checking isValueSet first
        // throws NullPointerException.
        return mValue.getValue();
    }

    /**
     * Gets the currency associated with a value.
     *
     * @return A currency associated with a value.
     */
    public String getCurrency() {
        return mCurrency.getValue();
    }

    /**
     * Gets the name associated with a piece of registration target.
     *
     * @return A name associated with a piece of registration target.
     */
    public String getContentName() {
        return mContentName.getValue();
    }

    /**
     * Gets the status associated with registration.
     *
     * @return A status associated with registration.
     */
    public String getStatus() {
        return mStatus.getValue();
    }

    /**
     * Gets an instance of properties that can be also put in a custom event.
     *
     * <p>
     *     The {@link io.repro.android.tracking.CompleteRegistrationProperties#setExtras(Map)} method
     *     determines the properties of registration.
     * </p>
     *
     * @return Properties of registration.
     */
    @Override
    public Map<String, Object> getExtras() {
        return mExtras;
    }

    /**
     * Returns <code>true</code> if a value associated with registration is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a value associated with registration is set,
     * otherwise <code>false</code>.
     */
    public boolean isValueSet() {
        return mValue.isSet();
    }

    /**
     * Returns <code>true</code> if a currency associated with a value is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a currency associated with a value is set,
     * otherwise <code>false</code>.
     */
    public boolean isCurrencySet() {
        return mCurrency.isSet();
    }

    /**
     * Returns <code>true</code> if a name associated with a piece of registration target is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a name associated with a piece of registration target is set.
     * otherwise <code>false</code>.
     */
    public boolean isContentNameSet() {
        return mContentName.isSet();
    }

    /**
     * Returns <code>true</code> if a status associated with registration is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a status associated with registration is set,
     * otherwise <code>false</code>.
     */
    public boolean isStatusSet() {
        return mStatus.isSet();
    }

    @Override
    public String[] getStandardKeys() {
        return PROPERTY_KEYS;
    }

    /**
     * @return property values
     */
    public static CompleteRegistrationProperties fromJson(JSONObject json) {
        // A null json gives an instance with nothing set. A key that is absent leaves its field
        // unset.
        CompleteRegistrationProperties prop = new CompleteRegistrationProperties();
        if (json == null) {
            return prop;
        }

        String contentName = JSONUtils.getStringIfNotNull(json, "content_name");
        if (contentName != null) {
            prop.setContentName(contentName);
        }

        // optDouble returns the NaN fallback when "value" is missing or not numeric, so NaN stands
        // for absent and is never stored from JSON.
        double value = json.optDouble("value", Double.NaN);
        if (!Double.isNaN(value)) {
            prop.setValue(value);
        }

        String currency = JSONUtils.getStringIfNotNull(json, "currency");
        if (currency != null) {
            prop.setCurrency(currency);
        }

        String status = JSONUtils.getStringIfNotNull(json, "status");
        if (status != null) {
            prop.setStatus(status);
        }

        // Extras are read only when "extras" holds a JSON object. Any other type under that key is
        // ignored.
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            Map<String, Object> extras = JSONUtils.toMap(extrasJson);
            prop.setExtras(extras);
        }

        return prop;
    }


    @Override
    public CompleteRegistrationProperties clone() {
        CompleteRegistrationProperties cloned = null;
        try {
            // A new instance is created, so each property holder belongs to one object only. The
            // extras map is a new HashMap, so key changes in one object leave the other's map
            // alone, while the values in it stay shared.
            cloned = new CompleteRegistrationProperties();
            // Only fields reported as set are copied, so a field never set here does not become
            // set in the clone.
            if (isValueSet()) {
                cloned.setValue(getValue());
            }
            if (isCurrencySet()) {
                cloned.setCurrency(getCurrency());
            }
            if (isContentNameSet()) {
                cloned.setContentName(getContentName());
            }
            if (isStatusSet()) {
                cloned.setStatus(getStatus());
            }
            if (getExtras() != null) {
                cloned.setExtras(new HashMap<>(getExtras()));
            }
        } catch (Exception e) {
            // If creating the instance itself throws, null is returned. Otherwise the partly filled
            // clone is returned.
            Assert.assertFailed("the clone of standard event properties was failed", e);
        }
        return cloned;
    }
}
