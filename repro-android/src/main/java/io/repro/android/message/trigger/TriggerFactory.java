/*
 * Turns a raw trigger JSON object into a trigger bound to an in-app message. createTriggerFrom
 * reads "type" and "condition", picks a nested subclass by type, and then sets the target on the
 * result. Each subclass constructor copies its required condition fields into inherited fields. A
 * missing key raises JSONException, and an unsupported type or rejected value raises
 * IllegalArgumentException, so a malformed entry yields no trigger at all.
 */
package io.repro.android.message.trigger;

import io.repro.android.actor.util.InAppMessageProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public final class TriggerFactory {

    public static TriggerProtocol createTriggerFrom(JSONObject raw, InAppMessageProtocol target) throws IllegalArgumentException, JSONException {
        TriggerProtocol.TriggerType type = TriggerProtocol.TriggerType.fromString(raw.getString("type"));
        // getJSONObject throws JSONException when "condition" is missing or not an object, before
        // any subclass is built.
        TriggerProtocol.AbstractTrigger res = TriggerFactory.getTriggerForType(type, raw.getJSONObject("condition"));
        // The target is attached after construction, so constructors depend only on the condition
        // object.
        res.setTarget(target);
        return res;
    }

    private static TriggerProtocol.AbstractTrigger getTriggerForType(TriggerProtocol.TriggerType type, JSONObject condition) throws IllegalArgumentException, JSONException {
        switch (type) {
            case TriggerTypeSingleEvent:
                return new TriggerFactory.TriggerSingleEvent(condition);
            case TriggerTypeEventOccurrence:
                // Occurrence triggers are accepted only when "evaluation_type" is exactly
                // "session". Any other value is rejected, and the offending text is reported in
                // the exception message.
                if (condition.getString("evaluation_type").equals("session")) {
                    return new TriggerFactory.TriggerEventOccurrence(condition);
                } else {
                    throw new IllegalArgumentException("EventOccurrence Trigger sub-type not supported. 'evaluation_type' == "+condition.getString("evaluation_type"));
                }
            case TriggerTypeEventProperty:
                return new TriggerFactory.TriggerEventProperty(condition);
            case TriggerTypeEventSetUserProfile:
                return new TriggerFactory.TriggerSetUserProfile(condition);
        }
        // Reached only for a type with no case in the switch above.
        throw new IllegalArgumentException("Trigger type not supported: "+type.toString());
    }


    /**
     * The single-event variant needs only "event_name" from the condition.
     */
    public static class TriggerSingleEvent extends TriggerProtocol.AbstractTriggerSingleEvent {
        public TriggerSingleEvent(JSONObject condition) throws JSONException {
            this.eventName = condition.getString("event_name");
        }
    }


    public static class TriggerEventProperty extends TriggerProtocol.AbstractTriggerEventProperty {
        public TriggerEventProperty(JSONObject condition) throws JSONException, IllegalArgumentException {
            this.eventName = condition.getString("event_name");
            this.propertyName = condition.getString("property_name");
            this.propertyValue = condition.getString("property_value");
            // The comparator text is mapped to an operator by the enum's own fromString, so its
            // accepted spellings are defined there.
            String tmp = condition.getString("evaluation_comparator");
            this.operator = TriggerProtocol.AbstractTriggerEventProperty.ComparisonOperator.fromString(tmp);
        }
    }

    public static class TriggerEventOccurrence extends TriggerProtocol.AbstractTriggerEventOccurrence {
        public TriggerEventOccurrence(JSONObject condition) throws JSONException, IllegalArgumentException {
            this.eventName = condition.getString("event_name");
            this.occurrence = condition.getLong("occurrence");
            // Occurrence counts below 2 are refused: 1 throws, while 2 and above pass. The check
            // runs before the comparator is parsed.
            if (this.occurrence < 2) {
                throw new IllegalArgumentException("TriggerEventOccurrence::occurrence should never be below 2. Was: "+this.occurrence);
            }
            String tmp = condition.getString("evaluation_comparator");
            this.operator = TriggerProtocol.AbstractTriggerEventOccurrence.ComparisonOperator.fromString(tmp);
        }
    }


    public static class TriggerSetUserProfile extends TriggerProtocol.AbstractTriggerSetUserProfile {
        public TriggerSetUserProfile(JSONObject condition) throws JSONException {
            // Both the profile name and the expected value are required. A missing key throws
            // JSONException.
            this.key = condition.getString("user_profile_name");
            this.value = condition.getString("user_profile_value");
        }
    }
}
