/*
 * Represents one tracked event and turns it into JSON in two ways. Construction fills in a default
 * name from the type's track string and a default time from Clock. After that, every field except
 * the linked event file stays fixed. archivableFormatWithTimeStampOffset builds the outgoing form
 * with a shifted, zone-adjusted time. encodeToJsonObjectForRecoveryArchivation and
 * decodeFromJsonObject form a round trip through versioned JSON, which the private JSON
 * constructor checks before it accepts an event. Both encoders share
 * mapToJsonObjectWithNullValues, so in either output empty maps are left out and null values
 * become JSON null.
 */
package io.repro.android.message.trigger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.Utils;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.MiscUtil;
import io.repro.android.util.Clock;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event whose fields are fixed at construction; only the linked event file can change
 * later. It has two JSON forms: a wire form from archivableFormatWithTimeStampOffset and a
 * versioned recovery form that also stores the numeric type.
 */
public class Event implements EventProtocol {

    /**
     * Non-null after either constructor: the given name, the type's track string, the placeholder,
     * or the decoded "name" string.
     */
    private final String name;
    private final EventType type;
    /**
     * Non-null for any event that is returned, because the recovery constructor throws when the
     * parsed time is null.
     */
    private final Date timeStamp;

    /**
     * Stored as passed in, without copying. Null means absent, and both JSON forms treat an empty
     * map the same as null.
     */
    @Nullable
    private final Map<String, Object> properties;
    @Nullable
    private final Map<String, Object> extras;
    @Nullable
    private final Map<String, Object> metadata;

    /**
     * The only non-final field. It is null until linkWithCorrespondingEventFile sets it, and an
     * event rebuilt by decodeFromJsonObject starts with it null again.
     */
    @Nullable
    private File correspondingEventFile;

    /**
     * A null name is replaced by the type's track string, and a null trackTime by the current
     * clock time. Custom and Unknown have no track string, so without an explicit name they get
     * the placeholder name and an assertion.
     */
    public Event(EventType type, @Nullable String name, @Nullable Map<String, Object> properties, @Nullable Map<String, Object> extras, @Nullable Map<String, Object> metadata, @Nullable Date trackTime) {
        super();
        this.type = type;
        String tmpName = name;
        if (tmpName == null) {
            // For Custom and Unknown this is still null, and the check at the end of the
            // constructor handles that.
            tmpName = eventTypeToTrackString(type);
        }
        if (trackTime == null) {
            trackTime = Clock.now();
        }
        // By now trackTime has been replaced by the clock if it was null, so timeStamp is never
        // set to null here.
        this.timeStamp = trackTime;
        this.properties = properties;
        this.extras = extras;
        this.metadata = metadata;
        if (tmpName == null) {
            this.name = "error no name";
            L.Assert("Failed to set name for event: '%s'", type.toString());
        } else {
            this.name = tmpName;
        }
    }

    /**
     * Custom events must bring their own name, because their type has no track string.
     */
    public static Event createCustomEventWithName(@NonNull String name, @NonNull Map<String, Object> properties) {
        // Extras, metadata and time are left null, so the constructor takes the time from the
        // clock.
        return new Event(EventProtocol.EventType.EventTypeCustom, name, properties, null, null, null);
    }

    /**
     * No type check happens here. Passing Custom or Unknown reaches the constructor with a null
     * name and ends with the placeholder name and its assertion.
     */
    public static Event createStandardEventWithType(EventProtocol.EventType stdType, @Nullable Map<String, Object> properties, @Nullable Map<String, Object> extras) {
        return new Event(stdType, null, properties, extras, null, null);
    }

    /**
     * These variants take the name from the type. Passing Custom only asserts and still returns an
     * event with the placeholder name.
     */
    public static Event createEventWithType(EventType type) {
        // Only Custom is checked. Unknown also has no track string, but it passes this check and
        // only the constructor's own assertion catches it.
        if (type == EventType.EventTypeCustom) {
            L.Assert("Wrong event type in Convenience initializer");
        }
        return new Event(type, null, null, null, null, null);
    }

    public static Event createEventWithType(EventType type,  @Nullable Map<String, Object> properties) {
        if (type == EventType.EventTypeCustom) {
            L.Assert("Wrong event type in Convenience initializer");
        }
        return new Event(type, null, properties, null, null, null);
    }

    public static Event createEventWithType(EventType type,  @Nullable Map<String, Object> properties, @Nullable Map<String, Object> extras) {
        if (type == EventType.EventTypeCustom) {
            L.Assert("Wrong event type in Convenience initializer");
        }
        return new Event(type, null, properties, extras, null, null);
    }

    public static Event createEventWithType(EventType type,  @Nullable Map<String, Object> properties,  @Nullable Map<String, Object> extras, @Nullable Map<String, Object> metadata) {
        if (type == EventType.EventTypeCustom) {
            L.Assert("Wrong event type in Convenience initializer");
        }
        return new Event(type, null, properties, extras, metadata, null);
    }

    /**
     * Same as createEventWithType, but with a caller-given time; a null time still falls back to
     * the clock.
     */
    public static Event createEventWithFixedTime(EventType type, @Nullable Map<String, Object> properties, @Nullable Date fixedTime) {
        if (type == EventType.EventTypeCustom) {
            L.Assert("Wrong event type in Convenience initializer");
        }
        return new Event(type, null, properties, null, null, fixedTime);
    }

    @Override
    public EventType getEventType() {
        return type;
    }


    @Override
    public String getName() {
        return name;
    }


    @Nullable @Override
    public Map<String, Object> getProperties() {
        return properties;
    }


    @Override
    public Date getTimeStamp() {
        return timeStamp;
    }


    @Nullable @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    @Nullable @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String toString() {
        // Locale.US keeps the layout independent of the device locale. Each map line is added
        // whenever that map is non-null, so an empty map still prints a line, unlike in the JSON
        // forms.
        String res = String.format(Locale.US, "Event:\n  Type: '%s'\n  Name: '%s'\n  TimeStamp: %s", Event.eventTypeAsString(type),name,Utils.formatDateInISO8601(timeStamp));
        if (properties!=null) {
            res += "\n  Properties: " + MiscUtil.mapPrettyPrintSingleLine(properties);
        }
        if (extras!=null) {
            res += "\n  Extras: " + MiscUtil.mapPrettyPrintSingleLine(extras);
        }
        if (metadata!=null) {
            res += "\n  Metadata: " + MiscUtil.mapPrettyPrintSingleLine(metadata);
        }
        return res;
    }

    /**
     * The linked file is not part of equality or either JSON form.
     */
    @Override
    public void linkWithCorrespondingEventFile(File eventFile) {
        correspondingEventFile = eventFile;
    }

    @Nullable @Override
    public File getCorrespondingEventFile() {
        return correspondingEventFile;
    }

    /**
     * Only type and name are compared. Two events of the same kind with different times or
     * properties are therefore equal.
     */
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EventProtocol)) {
            return false;
        }
        // Any other EventProtocol implementation is never equal to an Event, even when its type
        // and name match.
        if (!(obj instanceof Event)) {
            return false;
        }
        EventProtocol e = (EventProtocol) obj;
        return this.type.equals(e.getEventType()) && this.name.equals(e.getName());
    }

    @Override
    public JSONObject archivableFormatWithTimeStampOffset(long offset) throws JSONException {
        // The offset is in milliseconds and is added to the tracked time; a time of 1,000 ms with
        // offset 500 is sent as 1,500 ms. The type itself is not part of this form.
        Date fixedDate = new Date(this.timeStamp.getTime() + offset);
        // The time is formatted first and then passed through fixUTCTimeZoneInDateString, which
        // works only on the end of the string.
        String fixedTime = Utils.formatDateInISO8601(fixedDate);
        fixedTime = Event.fixUTCTimeZoneInDateString(fixedTime);
        JSONObject tmp = null;
        JSONObject res = new JSONObject();
        // Keys match the recovery form, except that the version key and "type" are absent.
        res.put("name", name);
        res.put("tracked_at", fixedTime);
        // A null or empty map, or one containing an entry that JSONObject rejects, gives null, and
        // then that key is left out of the output.
        tmp = Event.mapToJsonObjectWithNullValues(properties);
        if (tmp != null) {
            res.put("properties", tmp);
        }
        tmp = Event.mapToJsonObjectWithNullValues(extras);
        if (tmp != null) {
            res.put("extras", tmp);
        }
        tmp = Event.mapToJsonObjectWithNullValues(metadata);
        if (tmp != null) {
            res.put("metadata", tmp);
        }
        return res;
    }

    @SuppressWarnings("WeakerAccess")
    public static String fixUTCTimeZoneInDateString(String res) {
        // Null and one-character strings come back unchanged, because the suffix checks below cut
        // off up to two characters.
        if (res == null) {
            // just being paranoid
            return res;
        }
        if (res.length() < 2) {
            // again: paranoid
            return res;
        }
        // A trailing ":Z" loses its colon, e.g. "12:00:Z" becomes "12:00Z".
        if (res.endsWith(":Z")) {
            res = res.substring(0, res.length());
            // remove the :
            res = res.substring(0,res.length()-2)+"Z";
        }
        if (res.endsWith("Z")) {
            res = res.substring(0,res.length()-1)+"Z";
        }
        if (res.endsWith("0Z")) {
            res = res.substring(0,res.length()-2)+"1Z";
        }
        return res;
    }

    @Nullable
    private static JSONObject mapToJsonObjectWithNullValues(@Nullable Map<String, Object> map) {
        // Both null and empty return null, so each caller can leave out the whole key.
        if (map == null || map.isEmpty()) {
            return null;
        }
        JSONObject res = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // JSONObject.put with a null value removes the key instead of storing it.
                // JSONObject.NULL keeps the key present with a JSON null value.
                res.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            // One failing entry discards the whole map, not just that entry.
            L.Assert("Failed to create archivable JSON properties map for: "+map.toString(), e);
            return null;
        }
        return res;
    }

    @Nullable
    private static String eventTypeToTrackString(EventProtocol.EventType type) {
        // These strings become the name of every non-custom event, both sent and stored. The
        // recovery constructor compares a decoded name against them, so changing one makes saved
        // events of that type fail to decode.
        switch (type) {
            case EventTypeCustom:
                return null;
            case EventTypeUnknown:
                return null;
            case EventTypeStandardViewContent:
                return "___repro___view_content";
            case EventTypeStandardSearch:
                return "___repro___search";
            case EventTypeStandardAddToCart:
                return "___repro___add_to_cart";
            case EventTypeStandardAddToWishList:
                return "___repro___add_to_wishlist";
            case EventTypeStandardInitiateCheckout:
                return "___repro___initiate_checkout";
            case EventTypeStandardAddPaymentInfo:
                return "___repro___add_payment_info";
            case EventTypeStandardPurchase:
                return "___repro___purchase";
            case EventTypeStandardShare:
                return "___repro___share";
            case EventTypeStandardLead:
                return "___repro___lead";
            case EventTypeStandardCompleteRegistration:
                return "___repro___complete_registration";
            case EventTypeInternalSessionStart:
                return "___repro___move_to_foreground";
            case EventTypeInternalSessionEnd:
                return "___repro___move_to_background";
            case EventTypeInternalFirstLaunch:
                return "___repro___first_launch";
            case EventTypeInternalUpdateUserProfile:
                return "___repro___update_user_profile";
            case EventTypeInternalRemoteConfigActivated:
                return "___repro___get_remote_config";
            case EventTypeInternalInAppMsgPresented:
                return "___repro___show_in_app_message";
            case EventTypeInternalInAppMsgDismissed:
                return "___repro___click_in_app_message_button";
            case EventTypeInternalOpenedPushNotification:
                return "___repro___open_push_notification";
            case EventTypeInternalLinkLineId:
                return "___repro___link_line_id";
            case EventTypeInternalUnlinkLineId:
                return "___repro___unlink_line_id";
            case EventTypeInternalSubscribeEmailChannel:
                return "___repro___subscribe_email_channel";
            case EventTypeInternalUnsubscribeEmailChannel:
                return "___repro___unsubscribe_email_channel";
            case EventTypeFakeShowInAppMsgAfterConfigure:
                return "___repro___app_launch_and_web_session_start";
        }
        // Reached only for a constant with no case above. The caller then gets null, as for
        // Custom, and the constructor falls back to the placeholder name.
        L.Assert("eventTypeToTrackString non exhaustive switch statement");
        return null;
    }

    @Nullable
    private static String eventTypeAsString(EventType type) {
        switch (type) {
            case EventTypeCustom:
                return "Custom";
            case EventTypeUnknown:
                return "Unknown";
            case EventTypeStandardViewContent:
                return "StandardViewContent";
            case EventTypeStandardSearch:
                return "StandardSearch";
            case EventTypeStandardAddToCart:
                return "StandardAddToCart";
            case EventTypeStandardAddToWishList:
                return "StandardAddToWishlist";
            case EventTypeStandardInitiateCheckout:
                return "StandardInitiateCheckout";
            case EventTypeStandardAddPaymentInfo:
                return "StandardAddPaymentInfo";
            case EventTypeStandardPurchase:
                return "StandardPurchase";
            case EventTypeStandardShare:
                return "StandardShare";
            case EventTypeStandardLead:
                return "StandardLead";
            case EventTypeStandardCompleteRegistration:
                return "StandardCompleteRegistration";
            case EventTypeInternalSessionStart:
                return "InternalSessionStart";
            case EventTypeInternalSessionEnd:
                return "InternalSessionEnd";
            case EventTypeInternalFirstLaunch:
                return "InternalFirstLaunch";
            case EventTypeInternalUpdateUserProfile:
                return "InternalUpdateUserProfile";
            case EventTypeInternalRemoteConfigActivated:
                return "InternalRemoteConfigActivated";
            case EventTypeInternalInAppMsgPresented:
                return "InternalInAppMsgPresented";
            case EventTypeInternalInAppMsgDismissed:
                return "InternalInAppMsgDismissed";
            case EventTypeInternalOpenedPushNotification:
                return "InternalOpenedPushNotification";
            case EventTypeInternalLinkLineId:
                return "EventTypeInternalLinkLineId";
            case EventTypeInternalUnlinkLineId:
                return "EventTypeInternalUnlinkLineId";
            case EventTypeInternalSubscribeEmailChannel:
                return "EventTypeInternalSubscribeEmailChannel";
            case EventTypeInternalUnsubscribeEmailChannel:
                return "EventTypeInternalUnsubscribeEmailChannel";
            case EventTypeFakeShowInAppMsgAfterConfigure:
                return "FakeShowInAppMsgAfterConfigure";
        }
        L.Assert("eventTypeAsString non exhaustive switch statement");
        return null;
    }

    /**
     * Rebuilds an event from recovery JSON. Missing "type", "name" or "tracked_at" throws
     * JSONException. An unknown type id, the Unknown type, an unparsable time, or a non-custom
     * name that differs from its type's track string throws IllegalArgumentException.
     */
    private Event(JSONObject decoder) throws IllegalArgumentException, JSONException {
        // getInt throws JSONException when "type" is missing or not numeric, and
        // decodeFromJsonObject logs that.
        int typeIntVal = decoder.getInt("type");
        EventType tmp =  EventType.createFromValue(typeIntVal);
        if (tmp == null) {
            throw new IllegalArgumentException(String.format("Failed to decode previously saved event recovery JSON because of event type id unknown: %d", typeIntVal));
        } else {
            type = tmp;
        }
        name = decoder.getString("name");
        timeStamp = Utils.parseStringAsISO8601FormatDate(decoder.getString("tracked_at"));
        // optJSONObject gives null instead of throwing for a missing or non-object entry, so these
        // three keys are optional in saved data.
        properties = JsonUtil.toMap(decoder.optJSONObject("properties"));
        extras = JsonUtil.toMap(decoder.optJSONObject("extras"));
        metadata = JsonUtil.toMap(decoder.optJSONObject("metadata"));

        // For example, type 2007 with name "___repro___search" fails, because 2007 maps to
        // Purchase, whose track string is "___repro___purchase". Type 1000 accepts any name.
        boolean valid = true;
        valid = valid && type != EventType.EventTypeUnknown;
        valid = valid && timeStamp != null;
        // Short-circuiting means eventTypeToTrackString is never called here for Unknown or
        // Custom, the only types whose track string is null.
        valid = valid && (type == EventType.EventTypeCustom || eventTypeToTrackString(type).equals(name));

        if (!valid) {
            throw new IllegalArgumentException(String.format("Failed to decode previously saved event recovery JSON: %s",decoder.toString()));
        }
    }

    @Nullable
    public static EventProtocol decodeFromJsonObject(JSONObject decoder) {
        // Must equal the version written by encodeToJsonObjectForRecoveryArchivation. Changing
        // only one of them makes every saved event undecodable.
        final int SUPPORTED_VERSION = 1000;
        // A missing version gives -1, which never matches, so the event is skipped rather than
        // misread.
        int eventFileFormatVersion = decoder.optInt(encodeKeyVersion, -1);
        if (eventFileFormatVersion != SUPPORTED_VERSION) {
            L.Trace("Unsupported event file format version: %d (SDK was downgraded?)",eventFileFormatVersion);
            return null;
        } else {
            try {
                // Both failure types are logged and turned into null, so callers need only a null
                // check.
                return new Event(decoder);
            } catch (IllegalArgumentException e) {
                L.Error("Failed to decode previously saved event recovery JSON (IAEx)", e);
                return null;
            } catch (JSONException e) {
                L.Error("Failed to decode previously saved event recovery JSON (JEx)", e);
                return null;
            }
        }
    }

    /**
     * Shared by the encoder and decodeFromJsonObject, so renaming it makes every saved event read
     * as an unsupported version.
     */
    private static final String encodeKeyVersion = "_encode_version";

    @NonNull @Override
    public JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException {
        JSONObject tmp = null;
        JSONObject res = new JSONObject();
        // schema version of the encoded event
        res.put(encodeKeyVersion, 1000);
        // Stores the enum's stable int value rather than its name. Renaming a constant therefore
        // keeps saved events decodable, but changing its number does not.
        res.put("type", type.getValue());
        res.put("name", name);
        // Unlike the wire form, the time is stored without offset and without
        // fixUTCTimeZoneInDateString.
        res.put("tracked_at", Utils.formatDateInISO8601(timeStamp));
        tmp = Event.mapToJsonObjectWithNullValues(properties);
        if (tmp != null) {
            res.put("properties", tmp);
        }
        tmp = Event.mapToJsonObjectWithNullValues(extras);
        if (tmp != null) {
            res.put("extras", tmp);
        }
        tmp = Event.mapToJsonObjectWithNullValues(metadata);
        if (tmp != null) {
            res.put("metadata", tmp);
        }
        return res;
    }
}
