package io.repro.android.tracking;

import io.repro.android.Assert;
import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents properties of the share event.
 */
public final class ShareProperties implements StandardEventProperties, Cloneable {

    /**
     * Keys this event reports as standard. getStandardKeys returns this same array, so callers
     * must not modify it; a change would reach every instance.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
            StandardEventConstants.PROPERTY_KEY_CONTENT_CATEGORY,
            StandardEventConstants.PROPERTY_KEY_CONTENT_NAME,
            StandardEventConstants.PROPERTY_KEY_CONTENT_ID,
            StandardEventConstants.PROPERTY_KEY_SERVICE_NAME,
    };

    /**
     * Each property starts unset: its getter returns null and its isXSet check returns false until
     * a setter is called, even when a setter is passed null.
     */
    private final StringProperty mContentCategory = new StringProperty();
    private final StringProperty mContentName = new StringProperty();
    private final StringProperty mContentId = new StringProperty();
    private final StringProperty mServiceName = new StringProperty();

    /**
     * Null until setExtras or fromJson stores a map. setExtras keeps the caller's map itself, so
     * later changes to that map show through getExtras.
     */
    private Map<String, Object> mExtras = null;

    public void setContentCategory(String contentCategory) {
        mContentCategory.setValue(contentCategory);
    }

    public void setContentName(String contentName) {
        mContentName.setValue(contentName);
    }

    public void setContentId(String contentId) {
        mContentId.setValue(contentId);
    }

    public void setServiceName(String serviceName) {
        mServiceName.setValue(serviceName);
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
    public String getContentId() {
        return mContentId.getValue();
    }

    /**
     * Returns the value of this property.
     * If this property is not set, the return value will be null.
     * @return the typed value
     */
    public String getServiceName() {
        return mServiceName.getValue();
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
     * The constant strings are defined as {@link StandardEventConstants#PROPERTY_KEY_CONTENT_CATEGORY}, {@link StandardEventConstants#PROPERTY_KEY_CONTENT_NAME}, ...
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
    public boolean isContentIdSet() {
        return mContentId.isSet();
    }

    /**
     * Returns a boolean value indicating whether this event property is set or not.
     * @return true if set, false if not set
     */
    public boolean isServiceNameSet() {
        return mServiceName.isSet();
    }


    /**
     * Builds properties from a JSON object. A null object yields an instance with every property
     * unset, and a missing key leaves its property unset instead of failing.
     */
    public static ShareProperties fromJson(JSONObject json) {
        ShareProperties prop = new ShareProperties();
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
        // A null result leaves serviceName unset, so isServiceNameSet stays false.
        String serviceName = JSONUtils.getStringIfNotNull(json, StandardEventConstants.PROPERTY_KEY_SERVICE_NAME);
        if (serviceName != null) {
            prop.setServiceName(serviceName);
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
     * Starts from a new instance with its own property holders. Only properties that are set are
     * reassigned, so unset ones stay unset in the result.
     */
    @Override
    public ShareProperties clone() {
        ShareProperties cloned = null;
        try {
            cloned = new ShareProperties();
            if (this.isContentCategorySet()) {
                cloned.setContentCategory(this.getContentCategory());
            }
            if(this.isContentNameSet()) {
                cloned.setContentName(this.getContentName());
            }
            if (this.isContentIdSet()) {
                cloned.setContentId(this.getContentId());
            }
            if (this.isServiceNameSet()) {
                cloned.setServiceName(this.getServiceName());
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
