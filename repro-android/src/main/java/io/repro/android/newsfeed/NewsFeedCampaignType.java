package io.repro.android.newsfeed;

import androidx.annotation.NonNull;

/**
 * Campaign types
 *
 * - PushNotification : push notification campaign
 * - InAppMessage : in-app message campaign
 * - WebMessage : web message campaign
 * - All : all types of messages
 */
public enum NewsFeedCampaignType {
    PushNotification("push_notification"),
    InAppMessage("in_app_message"),
    WebMessage("web_message"),
    All("all"),
    Unknown("unknown");

    private final String value;

    NewsFeedCampaignType(String value) {
        this.value = value;
    }

    /**
     * Strings that match nothing, including null, map to Unknown instead of throwing. getNewsFeeds
     * rejects Unknown.
     */
    public static NewsFeedCampaignType getType(String typeStr) {
        for (NewsFeedCampaignType type : NewsFeedCampaignType.values()) {
            if (type.getValue().equals(typeStr)) {
                return type;
            }
        }
        return NewsFeedCampaignType.Unknown;
    }

    public String getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the wire value, so string concatenation yields e.g. "push_notification", not the
        // constant name.
        return getValue();
    }
}
