package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents properties of the &quot;Initiate Checkout&quot; event.
 */
public final class InitiateCheckoutProperties implements StandardEventProperties, Cloneable {

    /**
     * Keys this event reports as standard. getStandardKeys returns this same array, so callers
     * must not modify it; a change would reach every instance.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            StandardEventConstants.PROPERTY_KEY_VALUE,
            StandardEventConstants.PROPERTY_KEY_CURRENCY,
            StandardEventConstants.PROPERTY_KEY_CONTENT_NAME,
            StandardEventConstants.PROPERTY_KEY_CONTENT_CATEGORY,
            StandardEventConstants.PROPERTY_KEY_CONTENT_ID,
            StandardEventConstants.PROPERTY_KEY_NUM_ITEMS,
    };

    /**
     * Each property starts unset: its getter returns null and its isXSet check returns false until
     * a setter is called.
     */
    private final DoubleProperty mValue = new DoubleProperty();
    private final StringProperty mCurrency = new StringProperty();
    private final StringProperty mContentName = new StringProperty();
    private final StringProperty mContentCategory = new StringProperty();
    private final StringProperty mContentId = new StringProperty();
    private final IntegerProperty mNumItems = new IntegerProperty();

    /**
     * Null until setExtras or fromJson stores a map. setExtras keeps the caller's map itself, so
     * later changes to that map show through getExtras.
     */
    private Map<String, Object> mExtras = null;

    /**
     * Takes a primitive, so value is either unset or a number and is never set to null through
     * this class.
     */
    public void setValue(double value) {
        mValue.setValue(value);
    }

    public void setCurrency(String currency) {
        mCurrency.setValue(currency);
    }

    public void setContentCategory(String contentCategory) {
        mContentCategory.setValue(contentCategory);
    }

    public void setContentName(String contentName) {
        mContentName.setValue(contentName);
    }

    public void setContentId(String contentId) {
        mContentId.setValue(contentId);
    }

    public void setNumItems(int numItems) {
        mNumItems.setValue(numItems);
    }

    public void setExtras(Map<String, Object> extras) {
        mExtras = extras;
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public Double getValue() {
        return mValue.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public String getCurrency() {
        return mCurrency.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public String getContentName() {
        return mContentName.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public String getContentCategory() {
        return mContentCategory.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public String getContentId() {
        return mContentId.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public Integer getNumItems() {
        return mNumItems.getValue();
    }

    /**
     * Returns extra properties.
     * If this property is not set, the return value will be null.
     * @return extra properties
     */
    @Override
    public Map<String, Object> getExtras() {
        return mExtras;
    }

    /**
     * Returns standard keys.
     * The constant strings are defined as {@link StandardEventConstants#PROPERTY_KEY_VALUE}, ...
     * @return standard keys
     */
    @Override
    public String[] getStandardKeys() {
        return PROPERTY_KEYS;
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isValueSet() {
        return mValue.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isCurrencySet() {
        return mCurrency.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isContentNameSet() {
        return mContentName.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isContentCategorySet() {
        return mContentCategory.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isContentIdSet() {
        return mContentId.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isNumItemsSet() {
        return mNumItems.isSet();
    }

    /**
     * Builds properties from a JSON object. A null object yields an instance with every property
     * unset, and a missing key leaves its property unset instead of failing.
     */
    public static InitiateCheckoutProperties fromJson(JSONObject json) {
        InitiateCheckoutProperties prop = new InitiateCheckoutProperties();
        if (json == null) {
            return prop;
        }

        String contentId = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CONTENT_ID);
        if (contentId != null) {
            prop.setContentId(contentId);
        }
        String contentName = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CONTENT_NAME);
        if (contentName != null) {
            prop.setContentName(contentName);
        }
        String contentCategory = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CONTENT_CATEGORY);
        if (contentCategory != null) {
            prop.setContentCategory(contentCategory);
        }
        // NaN is the fallback for a missing or non-numeric value, so either case leaves value
        // unset. A numeric string such as "12.5" is parsed and set as 12.5.
        double value = json.optDouble(StandardEventConstants.PROPERTY_KEY_VALUE, Double.NaN);
        if (!Double.isNaN(value)) {
            prop.setValue(value);
        }
        String currency = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CURRENCY);
        if (currency != null) {
            prop.setCurrency(currency);
        }
        // Integer.MIN_VALUE marks "absent", so a stored -2147483648 is also treated as absent and
        // left unset. Fractions are truncated: 3.9 or "3.9" becomes 3.
        int numItems = json.optInt(StandardEventConstants.PROPERTY_KEY_NUM_ITEMS, Integer.MIN_VALUE);
        if (numItems != Integer.MIN_VALUE) {
            prop.setNumItems(numItems);
        }

        // Only a nested JSON object counts as extras. Any other type under "extras" is ignored,
        // and extras stay null.
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            Map<String, Object> extras = JSONUtils.toMap(extrasJson);
            prop.setExtras(extras);
        }

        return prop;
    }

    /**
     * Starts from a new instance with its own property objects. Only properties that are set are
     * assigned, so unset ones stay unset in the result.
     */
    @Override
    public InitiateCheckoutProperties clone() {
        InitiateCheckoutProperties cloned = null;
        try {
            cloned = new InitiateCheckoutProperties();
            if (this.isValueSet()) {
                cloned.setValue(this.getValue());
            }
            if (isCurrencySet()) {
                cloned.setCurrency(this.getCurrency());
            }
            if (isContentNameSet()) {
                cloned.setContentName(this.getContentName());
            }
            if(isContentCategorySet()) {
                cloned.setContentCategory(this.getContentCategory());
            }
            if (isContentIdSet()) {
                cloned.setContentId(this.getContentId());
            }
            if (isNumItemsSet()) {
                cloned.setNumItems(this.getNumItems());
            }

            // The new HashMap lets keys be added to or removed from the clone's extras without
            // touching the original's map. The values themselves are shared.
            if (this.getExtras() != null) {
                cloned.setExtras(new HashMap<>(this.getExtras()));
            }
        } catch (Exception e) {
            // If Assert.assertFailed returns, cloned is still null and null is returned.
            Assert.assertFailed("the clone of standard event properties was failed", e);
        }
        return cloned;
    }
}
