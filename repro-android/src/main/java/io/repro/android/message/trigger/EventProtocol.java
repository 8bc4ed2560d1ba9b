/*
 * Defines what every event offers to the trigger code: read access to its type, name, time and
 * optional maps, two JSON encodings, and a link to the file it is stored in. Event implements it.
 * The nested EventType enum gives each kind of event a fixed integer, and createFromValue turns
 * that integer back into a constant when saved recovery JSON is read.
 */
package io.repro.android.message.trigger;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common view of a tracked event, with a wire JSON form and a versioned recovery form.
 */
public interface EventProtocol {

    EventType getEventType();

    String getName();

    Date getTimeStamp();

    @Nullable
    Map<String, Object> getProperties();

    @Nullable
    Map<String, Object> getExtras();

    @Nullable
    Map<String, Object> getMetadata();

    /**
     * The offset is in milliseconds and is added to the event's time in the output. Event's
     * implementation always returns an object, or throws.
     */
    @Nullable
    JSONObject archivableFormatWithTimeStampOffset(long offset) throws JSONException;

    /**
     * The output must be readable by the matching decoder. Event pairs it with
     * decodeFromJsonObject, which rejects any version number other than the one written here.
     */
    JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException;

    /**
     * Event does not put the linked file into either JSON form, so after a recovery round trip the
     * link is null and has to be set again.
     */
    void linkWithCorrespondingEventFile(File file);
    File getCorrespondingEventFile();

    /**
     * The int values are saved in recovery JSON as "type" and must stay stable. Every new constant
     * needs a matching case in createFromValue, or saved events of that type fail to decode.
     * Ranges: 1000 custom, 2001-2010 standard, 5001-5012 internal, 9001 fake.
     */
    enum EventType {
        /**
         * Id 0 has no track string, and the recovery constructor rejects an event decoded with it,
         * even though createFromValue maps 0 to this constant.
         */
        EventTypeUnknown(0),
        EventTypeCustom(1000),
        // Standard events
        EventTypeStandardViewContent(2001),
        EventTypeStandardSearch(2002),
        EventTypeStandardAddToCart(2003),
        EventTypeStandardAddToWishList(2004),
        EventTypeStandardInitiateCheckout(2005),
        EventTypeStandardAddPaymentInfo(2006),
        EventTypeStandardPurchase(2007),
        EventTypeStandardShare(2008),
        EventTypeStandardLead(2009),
        EventTypeStandardCompleteRegistration(2010),
        // Internal
        EventTypeInternalSessionStart(5001),
        EventTypeInternalSessionEnd(5002),
        EventTypeInternalFirstLaunch(5003),
        EventTypeInternalUpdateUserProfile(5004),
        EventTypeInternalRemoteConfigActivated(5005),
        EventTypeInternalInAppMsgPresented(5006),
        EventTypeInternalInAppMsgDismissed(5007),
        EventTypeInternalOpenedPushNotification(5008),
        EventTypeInternalLinkLineId(5009),
        EventTypeInternalUnlinkLineId(5010),
        EventTypeInternalSubscribeEmailChannel(5011),
        EventTypeInternalUnsubscribeEmailChannel(5012),
        // Fake
        EventTypeFakeShowInAppMsgAfterConfigure(9001);

        /**
         * Written into recovery JSON by Event as "type" and read back through createFromValue.
         */
        private final int value;

        EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Nullable
        public static EventType createFromValue(int value) {
            // Each id is listed by hand here. Any int without a case returns null, which the
            // recovery constructor turns into an IllegalArgumentException naming that id.
            switch (value) {
                case 0:
                    return EventTypeUnknown;
                case 1000:
                    return EventTypeCustom;
                case 2001:
                    return EventTypeStandardViewContent;
                case 2002:
                    return EventTypeStandardSearch;
                case 2003:
                    return EventTypeStandardAddToCart;
                case 2004:
                    return EventTypeStandardAddToWishList;
                case 2005:
                    return EventTypeStandardInitiateCheckout;
                case 2006:
                    return EventTypeStandardAddPaymentInfo;
                case 2007:
                    return EventTypeStandardPurchase;
                case 2008:
                    return EventTypeStandardShare;
                case 2009:
                    return EventTypeStandardLead;
                case 2010:
                    return EventTypeStandardCompleteRegistration;
                case 5001:
                    return EventTypeInternalSessionStart;
                case 5002:
                    return EventTypeInternalSessionEnd;
                case 5003:
                    return EventTypeInternalFirstLaunch;
                case 5004:
                    return EventTypeInternalUpdateUserProfile;
                case 5005:
                    return EventTypeInternalRemoteConfigActivated;
                case 5006:
                    return EventTypeInternalInAppMsgPresented;
                case 5007:
                    return EventTypeInternalInAppMsgDismissed;
                case 5008:
                    return EventTypeInternalOpenedPushNotification;
                case 5009:
                    return EventTypeInternalLinkLineId;
                case 5010:
                    return EventTypeInternalUnlinkLineId;
                case 5011:
                    return EventTypeInternalSubscribeEmailChannel;
                case 5012:
                    return EventTypeInternalUnsubscribeEmailChannel;
                case 9001:
                    return EventTypeFakeShowInAppMsgAfterConfigure;
            }
            return null;
        }
    }
}
