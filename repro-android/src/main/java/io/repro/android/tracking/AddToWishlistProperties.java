package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A property wrapper of AddToWishlist.
 */

public final class AddToWishlistProperties implements StandardEventProperties, Cloneable {

    /**
     * Names returned by getStandardKeys, spelled as the JSON keys fromJson reads. The array itself
     * is returned, so writing into it changes it for every caller.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            "value",
            "currency",
            "content_category",
            "content_name",
            "content_id",
    };

    /**
     * isValueSet stays false until setValue runs. getValue returns null before that, so unboxing
     * it without the check throws NullPointerException.
     */
    private final DoubleProperty mValue = new DoubleProperty();
    private final StringProperty mCurrency = new StringProperty();
    private final StringProperty mContentCategory = new StringProperty();
    private final StringProperty mContentName = new StringProperty();
    private final StringProperty mContentId = new StringProperty();
    /**
     * Null means no extras. setExtras keeps the caller's map itself, not a copy, and getExtras
     * hands that same map back.
     */
    private Map<String, Object> mExtras = null;


    /**
     * Sets a value associated with a wishlist.
     *
     * <p>The value must be greater than or equal to <code>0</code>.</p>
     *
     * @param value A value that must be greater than or equal to <code>0</code>
     * associated with a wishlist.
     */
    public void setValue(double value) {mValue.setValue(value);}

    /**
     * Sets a currency associated with a value.
     *
     * @param currency A currency associated with a value.
     */
    public void setCurrency(String currency) {mCurrency.setValue(currency);}

    /**
     * Sets a category of a piece of content.
     *
     * @param contentCategory A category of a piece of content.
     */
    public void setContentCategory(String contentCategory) {mContentCategory.setValue(contentCategory);}

    /**
     * Sets a title of a piece of content.
     *
     * @param contentName A title of a piece of content.
     */
    public void setContentName(String contentName) {mContentName.setValue(contentName);}

    /**
     * Sets an ID associated with a piece of content.
     *
     * @param contentId An ID associated with a piece of content.
     */
    public void setContentId(String contentId) {mContentId.setValue(contentId);}

    /**
     * Sets properties of a wishlist.
     *
     * <p>
     *     These properties can be values whose corresponding key is not predefined by the Repro SDK.
     *     Note that a value of each property must be of <code>String</code>,
     *     <code>int</code>, <code>long</code>, <code>float</code> or <code>double</code>
     *     types.
     * </p>
     *
     * @param extras Properties of a wishlist.
     */
    public void setExtras(Map<String, Object> extras) {mExtras = extras;}

    /**
     * Gets the value associated with a wishlist.
     *
     * @return A value associated with a wishlist.
     */
    public Double getValue() {return mValue.getValue();}

    /**
     * Gets the currency associated with a value.
     *
     * @return A currency associated with a value.
     */
    public String getCurrency() {return mCurrency.getValue();}

    /**
     * Gets the category of a piece of content.
     *
     * @return A category of a piece of content.
     */
    public String getContentCategory() {return mContentCategory.getValue();}

    /**
     * Gets the title of a piece of content.
     *
     * @return A title of a piece of content.
     */
    public String getContentName() {return mContentName.getValue();}

    /**
     * Gets the ID associated with a piece of content.
     *
     * @return An ID associated with a piece of content.
     */
    public String getContentId() {return mContentId.getValue();}

    /**
     * Gets an instance of properties that can be also put in a custom event.
     *
     * <p>
     *     The {@link AddToWishlistProperties#setExtras(Map)} method
     *     determines the properties of a wishlist.
     * </p>
     *
     * @return Properties of a wishlist.
     */
    @Override
    public Map<String, Object> getExtras() {return mExtras;}

    /**
     * Returns <code>true</code> if a value associated with a wishlist is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a value associated with a wishlist is set,
     * otherwise <code>false</code>.
     */
    public boolean isValueSet() {return mValue.isSet();}

    /**
     * Returns <code>true</code> if a currency associated with a value is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a currency associated with a value is set,
     * otherwise <code>false</code>.
     */
    public boolean isCurrencySet() {return mCurrency.isSet();}

    /**
     * Returns <code>true</code> if a category of a piece of content is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a category of a piece of content is set,
     * otherwise <code>false</code>.
     */
    public boolean isContentCategorySet() {return mContentCategory.isSet();}

    /**
     * Returns <code>true</code> if a title of a piece of content is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if a title of a piece of content is set,
     * otherwise <code>false</code>.
     */
    public boolean isContentNameSet() {return mContentName.isSet();}

    /**
     * Returns <code>true</code> if an ID associated with a piece of content is set,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if an ID associated with a piece of content is set,
     * otherwise <code>false</code>.
     */
    public boolean isContentIdSet() {return mContentId.isSet();}

    /**
     * Returns the shared key array, not a copy.
     */
    @Override
    public String[] getStandardKeys() {return PROPERTY_KEYS;}

    /**
     * @return property values
     */
    public static AddToWishlistProperties fromJson(JSONObject json) {
        // A null json gives an instance with nothing set. A key that is absent leaves its field
        // unset, so its is-set check returns false.
        AddToWishlistProperties prop = new AddToWishlistProperties();
        if (json == null) {
            return prop;
        }

        String contentId = JSONUtils.getStringIfNotNull(json, "content_id");
        if (contentId != null) {
            prop.setContentId(contentId);
        }

        String contentName = JSONUtils.getStringIfNotNull(json, "content_name");
        if (contentName != null) {
            prop.setContentName(contentName);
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
    public AddToWishlistProperties clone() {
        AddToWishlistProperties cloned = null;
        try {
            // The clone is a new instance with its own property holders. The extras map is a new
            // HashMap, so adding or removing keys in one object leaves the other's map alone,
            // while the values in it stay shared.
            cloned = new AddToWishlistProperties();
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
            if (isContentNameSet()) {
                cloned.setContentName(getContentName());
            }
            if (isContentIdSet()) {
                cloned.setContentId(getContentId());
            }
            if (getExtras() != null) {
                cloned.setExtras(new HashMap<>(getExtras()));
            }
        } catch (Exception e) {
            // If creating the instance throws, null is returned. If a later step throws, the partly
            // filled clone is returned.
            Assert.assertFailed("the clone of standard event properties was failed", e);
        }
        return cloned;
    }
}
