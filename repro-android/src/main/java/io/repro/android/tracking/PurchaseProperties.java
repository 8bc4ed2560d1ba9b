package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents properties of the purchase event.
 */
public final class PurchaseProperties implements StandardEventProperties, Cloneable {

    /**
     * getStandardKeys returns this same array, so callers must not modify it; a change would reach
     * every instance.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            StandardEventConstants.PROPERTY_KEY_CONTENT_ID,
            StandardEventConstants.PROPERTY_KEY_VALUE,
            StandardEventConstants.PROPERTY_KEY_CURRENCY,
            StandardEventConstants.PROPERTY_KEY_CONTENT_NAME,
            StandardEventConstants.PROPERTY_KEY_CONTENT_CATEGORY,
            StandardEventConstants.PROPERTY_KEY_NUM_ITEMS,
    };

    /**
     * Each property starts unset: its getter returns null and its isXSet check returns false until
     * a setter is called.
     */
    private final StringProperty mContentCategory = new StringProperty();
    private final StringProperty mContentName = new StringProperty();
    private final IntegerProperty mNumItems = new IntegerProperty();

    /**
     * Null until setExtras or fromJson stores a map. setExtras keeps the caller's map itself, not
     * a copy.
     */
    private Map<String, Object> mExtras = null;

    public void setContentCategory(String contentCategory) {
        mContentCategory.setValue(contentCategory);
    }

    public void setContentName(String contentName) {
        mContentName.setValue(contentName);
    }

    /**
     * Takes a primitive, so numItems is either unset or an int and is never null.
     */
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
    public String getContentCategory() {
        return mContentCategory.getValue();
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
     * The constant strings are defined as {@link StandardEventConstants#PROPERTY_KEY_CONTENT_ID}, {@link StandardEventConstants#PROPERTY_KEY_VALUE}, ...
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
    public boolean isContentCategorySet() {
        return mContentCategory.isSet();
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
    public boolean isNumItemsSet() {
        return mNumItems.isSet();
    }

    /**
     * Builds properties from a JSON object. A null object yields an instance with every property
     * unset, and a missing key leaves its property unset.
     */
    public static PurchaseProperties fromJson(JSONObject json) {
        PurchaseProperties prop = new PurchaseProperties();
        if (json == null) {
            return prop;
        }
        String contentName = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CONTENT_NAME);
        if (contentName != null) {
            prop.setContentName(contentName);
        }
        String contentCategory = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_CONTENT_CATEGORY);
        if (contentCategory != null) {
            prop.setContentCategory(contentCategory);
        }
        // Integer.MIN_VALUE marks "absent", so a stored -2147483648 is left unset. Fractions are
        // truncated: 2.7 or "2.7" becomes 2.
        int numItems = json.optInt(StandardEventConstants.PROPERTY_KEY_NUM_ITEMS, Integer.MIN_VALUE);
        if (numItems != Integer.MIN_VALUE) {
            prop.setNumItems(numItems);
        }

        // Only a nested JSON object counts as extras. Any other type under "extras" is ignored.
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            Map<String, Object> extras = JSONUtils.toMap(extrasJson);
            prop.setExtras(extras);
        }

        return prop;
    }

    /**
     * Starts from a new instance with its own property holders. Only properties that are set are
     * reassigned, so unset ones stay unset.
     */
    @Override
    public PurchaseProperties clone() {
        PurchaseProperties cloned = null;
        try {
            cloned = new PurchaseProperties();
            if (this.isContentCategorySet()) {
                cloned.setContentCategory(this.getContentCategory());
            }
            if(this.isContentNameSet()) {
                cloned.setContentName(this.getContentName());
            }
            if (this.isNumItemsSet()) {
                cloned.setNumItems(this.getNumItems());
            }

            // The new HashMap keeps key changes on the clone's extras from reaching the original's
            // map. The values are shared.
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
