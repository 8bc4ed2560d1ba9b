/*
 * Builds one in-app message from its JSON description: identity, kind, trigger, metadata, content
 * hash and priority, plus a single panel that Panel.newPanel makes from the first entry of the
 * panels array. The image, update-time and message API URL queries delegate to that panel and
 * return false or null when it is absent, the same state isEmpty reports. The triggering event is
 * stored later through its setter. Like the metadata, it is transient and so is dropped by Java
 * serialization.
 */
package io.repro.android.message.model;

import androidx.annotation.Nullable;

import io.repro.android.Log;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.message.model.html.MessageApiURL;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.TriggerFactory;
import io.repro.android.message.trigger.TriggerProtocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage implements Serializable, InAppMessageProtocol {

    public enum Kind {BANNER, OVERLAY, DIALOG, DIALOG_IMAGE_ONLY, CONTROL_GROUP, HTML}

    public enum DismissalResponse {NO_INTERACTION, PRIMARY_BUTTON, SECONDARY_BUTTON}

    private final String mId;
    private final String mGroupId;
    private final Kind mKind;
    private final TriggerProtocol mTrigger;
    private final int mPriority;
    private final transient Map<String, Object> mMetadata;
    private final String mCampaignContentHash;

    private final Panel mPanel;
    private transient EventProtocol triggeredBy;

    public InAppMessage(JSONObject description, boolean isLargeDisplay) throws JSONException {
        mId = description.getString("id");
        mGroupId = description.getString("variant_group_id");
        // Upper-casing with Locale.US keeps the mapping the same on every device locale, e.g.
        // "dialog_image_only" becomes DIALOG_IMAGE_ONLY; a name not in Kind makes valueOf throw
        // IllegalArgumentException.
        mKind = Kind.valueOf(description.getString("kind").toUpperCase(Locale.US));
        // The trigger factory receives this while mPanel, mMetadata, mCampaignContentHash and
        // mPriority are still unassigned.
        mTrigger = TriggerFactory.createTriggerFrom(description.getJSONObject("trigger"), this);
        JSONArray panels = description.optJSONArray("panels");
        // Only the first panel is used; a missing or empty array leaves mPanel null, which makes
        // the message empty.
        if (panels != null && panels.length() != 0) {
            JSONObject contentDescription = panels.getJSONObject(0);
            mPanel = Panel.newPanel(contentDescription, mKind, isLargeDisplay, mId);
        } else {
            mPanel = null;
        }
        mMetadata = JsonUtil.toMap(description.optJSONObject("metadata"));
        // optString yields an empty string when the key is missing, so the hash is not null for an
        // absent key.
        mCampaignContentHash = description.optString("campaign_content_hash");
        // A missing priority defaults to 50.
        mPriority = description.optInt("priority", 50);
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public Kind getKind() {
        return mKind;
    }

    public TriggerProtocol getTrigger() {
        return mTrigger;
    }

    public Panel getPanel() {
        return mPanel;
    }

    public EventProtocol getEventThatTriggeredThisMessage() {
        return triggeredBy;
    }

    public void setEventThatTriggeredThisMessage(EventProtocol e) {
        this.triggeredBy = e;
    }

    public String getCampaignContentHash() {
        return mCampaignContentHash;
    }

    /**
     * Two messages that both lack the hash compare equal here, since each holds the empty string.
     */
    public boolean hasSameCampaignContentHash(InAppMessage anotherInApp) {
        if (anotherInApp == null) {
            return false;
        }
        return getCampaignContentHash().equals(anotherInApp.getCampaignContentHash());
    }

    @Override
    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public boolean hasImage() {
        return mPanel != null && mPanel.getImageUrl() != null && mPanel.getImageUrl().length() > 0;
    }

    /**
     * With a single panel, "any" and "all" in these two names both reduce to that panel's status;
     * no panel gives false.
     */
    public boolean hasAnyPanelWithImageStatusOK() {
        return mPanel != null && mPanel.getImageStatus() == Panel.ImageStatus.LOADED_OK;
    }

    public boolean hasAllPanelsWithImageStatusFailed() {
        return mPanel != null && mPanel.getImageStatus() == Panel.ImageStatus.LOADED_FAILED;
    }

    public boolean isEmpty() {
        return getPanel() == null;
    }

    public boolean isHtmlMessage() {
        return Kind.HTML == getKind();
    }

    public int getPriority() {
        return mPriority;
    }

    public String getUpdatedAt() {
        if (getPanel() == null) {
            return null;
        } else {
            return getPanel().getUpdatedAt();
        }
    }

    public Date getUpdatedAtAsDate() {
        Panel panel = getPanel();
        if (panel == null) {
            return null;
        } else {
            return getPanel().getUpdatedAtAsDate();
        }
    }

    @Nullable
    public String buildMessageApiURL() {
        if (isEmpty()) {
            Log.v("InAppMessage: this in app message has no panels.");
            return null;
        }
        // Only an HTML kind whose panel also implements MessageApiURL can build the URL; every
        // other case logs and returns null.
        if (isHtmlMessage() && getPanel() instanceof MessageApiURL) {
            return ((MessageApiURL) getPanel()).buildMessageApiURL();
        }
        Log.v("InAppMessage: this in app message is not HTML Message.");
        return null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "IAM:%s, id: %s", mKind.toString(), mId);
    }
}
