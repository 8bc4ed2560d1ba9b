package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A property wrapper of AddPaymentInfo.
 */

public final class AddPaymentInfoProperties implements StandardEventProperties, Cloneable {

    /**
     * Names returned by getStandardKeys, spelled as the JSON keys fromJson reads. The array itself
     * is returned, so writing into it changes it for every caller.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            "value",
            "currency",
            "content_category",
            "content_id",
    };

    /**
     * isValueSet stays false until setValue runs, whatever value is then given.
     */
    private DoubleProperty mValue = new DoubleProperty();
    private StringProperty mCurrency = new StringProperty();
    private StringProperty mContentCategory = new StringProperty();
    private StringProperty mContentId = new StringProperty();
    private Map<String, Object> mExtras = null;


    /**
     * Sets a monetary value associated with a purchase.
     *
     * <p>The value must be greater than or equal to <code>0</code>.</p>
     *
     * @param value A monetary value that must be greater than or equal to <code>0</code> associated with a purchase.
     */
    public void setValue(double value) {
        // The double is boxed, and the field counts as set from here on, even for 0.
        mValue.setValue(value);
    }

    /**
     * Sets a currency associated with a monetary value.
     *
     * @param currency A currency associated with a monetary value.
     */
    public void setCurrency(String currency) {
        mCurrency.setValue(currency);
    }

    /**
     * Sets a category associated with a piece of content.
     *
     * @param contentCategory A category associated with a piece of content.
     */
    public void setContentCategory(String contentCategory) {
        mContentCategory.setValue(contentCategory);
    }

    /**
     * Sets an ID associated with a piece of content.
     *
     * @param contentId An ID associated with a piece of content.
     */
    public void setContentId(String contentId) {
        mContentId.setValue(contentId);
    }

    /**
     * Sets properties of a payment info.
     *
     * <p>
     *     These properties can be values whose corresponding key is not predefined by the Repro SDK.
     *     Note that a value of each property must be of <code>String</code>,
     *     <code>int</code>, <code>long</code>, <code>float</code> or <code>double</code>
     *     types.
     * </p>
     *
     * @param extras Properties of a payment info.
     */
    public void setExtras(Map<String, Object> extras) {
        // Keeps the caller's map itself, not a copy, so later changes to it show through
        // getExtras. Null removes the extras.
        mExtras = extras;
    }

    /**
     * Gets the monetary value associated with a purchase.
     *
     * @return A monetary value associated with a purchase.
     */
    public Double getValue() {
        // Returns null until setValue is called, so unboxing the result without checking
        // isValueSet first throws NullPointerException.
        return mValue.getValue();
    }

    /**
     * Gets the currency associated with a monetary value.
     *
     * @return A currency associated with a monetary value.
     */
    public String getCurrency() {
        return mCurrency.getValue();
    }

    /**
     * Gets the category associated with a piece of content.
     *
     * @return A category associated with a piece of content.
     */
    public String getContentCategory() {
        return mContentCategory.getValue();
    }

    /**
     * Gets the ID associated with a piece of content.
     *
     * @return An ID associated with a piece of content.
     */
    public String getContentId() {
        return mContentId.getValue();
    }

    /**
     * Gets an instance of properties that can be also put in a custom event.
     *
     * <p>
     *     The {@link io.repro.android.tracking.AddPaymentInfoProperties#setExtras(Map)} method
     *     determines the properties of a payment info.
     * </p>
     *
     * @return Properties that can be also put in a custom event.
     */
    @Override
    public Map<String, Object> getExtras() {
        // Returns the stored map itself, or null when no extras were set.
        return mExtras;
    }

    /**
     * Returns <code>true</code> if a monetary value is set, otherwise <code>false</code>.
     *
     * @return <code>true</code> if a monetary value is set, otherwise <code>false</code>.
     */
    public boolean isValueSet() {
        return mValue.isSet();
    }

    /**
     * Returns <code>true</code> if a currency associated with a monetary value is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a currency associated with a monetary value is set,
     * otherwise <code>false</code>.
     */
    public boolean isCurrencySet() {
        return mCurrency.isSet();
    }

    /**
     * Returns <code>true</code> if a category associated with a piece of content is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a category associated with a piece of content is set,
     * otherwise <code>false</code>.
     */
    public boolean isContentCategorySet() {
        return mContentCategory.isSet();
    }

    /**
     * Returns <code>true</code> if an ID associated with a piece of content is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if an ID associated with a piece of content is set,
     * otherwise <code>false</code>.
     */
    public boolean isContentIdSet() {
        return mContentId.isSet();
    }

    /**
     * @return names of the standard properties.
     */
    @Override
    public String[] getStandardKeys() {
        return PROPERTY_KEYS;
    }

    /**
     * @return property values
     */
    public static AddPaymentInfoProperties fromJson(JSONObject json) {
        // A null json gives an instance with nothing set. A key that is absent leaves its field
        // unset, and the field's is-set check then returns false.
        AddPaymentInfoProperties prop = new AddPaymentInfoProperties();
        if (json == null) {
            return prop;
        }

        String contentId = JSONUtils.getStringIfNotNull(json, "content_id");
        if (contentId != null) {
            prop.setContentId(contentId);
        }

        String contentCategory = JSONUtils.getStringIfNotNull(json, "content_category");
        if (contentCategory != null) {
            prop.setContentCategory(contentCategory);
        }

        // optDouble returns the NaN fallback when "value" is missing or not numeric. NaN therefore
        // stands for absent, and a NaN is never stored from JSON.
        double value = json.optDouble("value", Double.NaN);
        if (!Double.isNaN(value)) {
            prop.setValue(value);
        }

        String currency = JSONUtils.getStringIfNotNull(json, "currency");
        if (currency != null) {
            prop.setCurrency(currency);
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
    public AddPaymentInfoProperties clone() {
        // super.clone copies field references, so each property holder is then replaced by a new
        // one. The extras map is replaced by a new HashMap, so adding or removing keys in one object
        // leaves the other's map alone, while the values in it stay shared.
        AddPaymentInfoProperties cloned = null;
        try {
            cloned = (AddPaymentInfoProperties) super.clone();
            cloned.mValue = new DoubleProperty();
            cloned.mCurrency = new StringProperty();
            cloned.mContentCategory = new StringProperty();
            cloned.mContentId = new StringProperty();
            // Only fields reported as set are copied, so a field never set here does not become
            // set in the clone.
            if (isValueSet()) {
                cloned.setValue(getValue());
            }
            if (isCurrencySet()) {
                cloned.setCurrency(getCurrency());
            }
            if (isContentCategorySet()) {
                cloned.setContentCategory(getContentCategory());
            }
            if (isContentIdSet()) {
                cloned.setContentId(getContentId());
            }
            if (getExtras() != null) {
                cloned.setExtras(new HashMap<>(getExtras()));
            }
        } catch (Exception e) {
            // If super.clone itself throws, null is returned. If a later step throws, the partly
            // filled clone is returned.
            Assert.assertFailed("the clone of standard event properties was failed", e);
        }
        return cloned;
    }
}
