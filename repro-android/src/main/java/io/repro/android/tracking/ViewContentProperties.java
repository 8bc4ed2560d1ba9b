/*
 * Holds the optional fields of a ViewContent standard event (value, currency, content name and
 * content category), each in a property wrapper that records whether it was set, plus a free-form
 * extras map. Setters, getters and the is...Set checks all delegate to those wrappers. fromJson
 * builds an instance that sets only the fields found in a JSON object. clone produces a copy whose
 * wrappers are independent of the original's.
 */
package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ViewContentProperties implements StandardEventProperties, Cloneable {

    /**
     * Key names reported through getStandardKeys; that method returns this array itself, so every
     * caller shares it.
     */
    private static final String[] PROPERTY_KEYS = {
        "content_id",
        "value",
        "currency",
        "content_name",
        "content_category"
    };

    private DoubleProperty mValue = new DoubleProperty();
    private StringProperty mCurrency = new StringProperty();
    private StringProperty mContentName = new StringProperty();
    private StringProperty mContentCategory = new StringProperty();
    /**
     * Stays null until setExtras is called; the map passed in is stored by reference, not copied.
     */
    private Map<String, Object> mExtras = null;

    public void setValue(double value) {
        mValue.setValue(value);
    }

    public void setCurrency(String currency) {
        mCurrency.setValue(currency);
    }

    public void setContentName(String contentName) {
        mContentName.setValue(contentName);
    }

    public void setContentCategory(String contentCategory) {
        mContentCategory.setValue(contentCategory);
    }

    public void setExtras(Map<String, Object> extras) { mExtras = extras; }

    public Double getValue() {
        return mValue.getValue();
    }

    public String getCurrency() {
        return mCurrency.getValue();
    }

    public String getContentName() {
        return mContentName.getValue();
    }

    public String getContentCategory() {
        return mContentCategory.getValue();
    }

    @Override
    public Map<String, Object> getExtras() { return mExtras; }

    @Override
    public String[] getStandardKeys() {
        return PROPERTY_KEYS;
    }

    public boolean isValueSet() {
        return mValue.isSet();
    }

    public boolean isCurrencySet() {
        return mCurrency.isSet();
    }

    public boolean isContentNameSet() {
        return mContentName.isSet();
    }

    public boolean isContentCategorySet() {
        return mContentCategory.isSet();
    }

    /**
     * A null json yields an instance with nothing set. Each field is set only when a usable value
     * is found, so a missing key leaves that field unset rather than holding a default.
     */
    public static ViewContentProperties fromJson(JSONObject json) {
        ViewContentProperties prop = new ViewContentProperties();
        if (json == null) {
            return prop;
        }

        final String contentName = JSONUtils.getStringIfNotNull(json, "content_name");
        if (contentName != null) {
            prop.setContentName(contentName);
        }

        final String contentCategory = JSONUtils.getStringIfNotNull(json, "content_category");
        if (contentCategory != null) {
            prop.setContentCategory(contentCategory);
        }

        // NaN serves as the "absent" signal for a missing or non-numeric value. For example,
        // {"value": 9.99} sets 9.99, while {} leaves value unset.
        final double value = json.optDouble("value", Double.NaN);
        if (!Double.isNaN(value)) {
            prop.setValue(value);
        }

        final String currency = JSONUtils.getStringIfNotNull(json, "currency");
        if (currency != null) {
            prop.setCurrency(currency);
        }

        // Extras are taken only when "extras" holds a JSON object; any other type is ignored and
        // extras stays null.
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            Map<String, Object> extras = JSONUtils.toMap(extrasJson);
            prop.setExtras(extras);
        }

        return prop;
    }

    /**
     * super.clone copies field references, so the copy needs fresh wrappers or it would share the
     * original's property objects. A wrapper is refilled only when the original's is set, so unset
     * fields stay unset. Extras get a new top-level HashMap whose values are the same objects. On
     * an exception, Assert.assertFailed is called and cloned is returned, which is null if
     * super.clone itself failed.
     */
    @Override
    public ViewContentProperties clone() {
        ViewContentProperties cloned = null;
        try {
            cloned = (ViewContentProperties) super.clone();
            cloned.mValue = new DoubleProperty();
            cloned.mCurrency = new StringProperty();
            cloned.mContentName = new StringProperty();
            cloned.mContentCategory = new StringProperty();
            if (isValueSet()) cloned.setValue(getValue());
            if (isCurrencySet()) cloned.setCurrency(getCurrency());
            if (isContentNameSet()) cloned.setContentName(getContentName());
            if (isContentCategorySet()) cloned.setContentCategory(getContentCategory());
            if (getExtras() != null) cloned.setExtras(new HashMap<String, Object>(getExtras()));
        } catch (Exception e) {
            Assert.assertFailed("the clone of standard event properties was failed", e);
        }
        return cloned;
    }

}
