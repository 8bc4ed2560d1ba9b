/*
 * Decides whether an incoming event should show an in-app message. Each trigger kind implements
 * getsTriggeredBy, which receives the current event and a Metadata counter and returns true or
 * false. AbstractTrigger holds the message to show, which getTarget returns. The four abstract
 * kinds check different things: the event name alone, the name plus one property, the name plus a
 * per-event count, or a user-profile update's key and value. TriggerType.fromString and the two
 * ComparisonOperator.fromString methods map wire names to enum constants and throw on anything
 * else. The protected fields must be filled before getsTriggeredBy runs, since a null name or key
 * throws NullPointerException.
 */
package io.repro.android.message.trigger;

import androidx.annotation.NonNull;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.actor.util.InAppMessageProtocol;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public
interface TriggerProtocol extends Serializable {
    /**
     * Returns true when currentEvent should fire this trigger; metadata carries a count that only
     * the occurrence kind reads.
     */
    boolean getsTriggeredBy(EventProtocol currentEvent, Metadata metadata);

    InAppMessageProtocol getTarget();
    
    /**
     * Count passed alongside each event; it starts at 0, and AbstractTriggerEventOccurrence
     * compares it with its target count.
     */
    class Metadata {
        public int occurrence = 0;
    }

    enum TriggerType {
        TriggerTypeSingleEvent,
        TriggerTypeEventOccurrence,
        TriggerTypeEventProperty,
        TriggerTypeEventSetUserProfile;

        /**
         * Matching is exact and case-sensitive, so "Event" or " event" throws just like an unknown
         * name; null is checked first so it gives IllegalArgumentException rather than
         * NullPointerException.
         */
        public static TriggerType fromString(String str) throws IllegalArgumentException {
            if (str == null) {
                throw new IllegalArgumentException("Not a valid TriggerType: 'null'");
            }
            if (str.equals("event")) {
                return TriggerTypeSingleEvent;
            }
            if (str.equals("event_occurrence")) {
                return TriggerTypeEventOccurrence;
            }
            if (str.equals("event_property")) {
                return TriggerTypeEventProperty;
            }
            if (str.equals("set_user_profile")) {
                return TriggerTypeEventSetUserProfile;
            }
            throw new IllegalArgumentException("Not a valid TriggerType: " + str);
        }
    }

    abstract
    class AbstractTrigger implements TriggerProtocol {
        /**
         * The message this trigger opens when it fires; it is set through setTarget and printed by
         * every toString.
         */
        protected InAppMessageProtocol target;

        public InAppMessageProtocol getTarget() {return target;}

        public void setTarget(InAppMessageProtocol target) {this.target = target;}
    }

    /**
     * Trigger which fires on exact same event name as specified
     */
    abstract
    class AbstractTriggerSingleEvent extends AbstractTrigger {
        protected String eventName;

        /**
         * Fires only on an exact, case-sensitive name match; metadata is ignored.
         */
        public boolean getsTriggeredBy(EventProtocol currentEvent, @SuppressWarnings("unused") Metadata metadata) {
            return eventName.equals(currentEvent.getName());
        }

        @NonNull
        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::SingleEvent:\n    target: %s\n    event_name: %s", target, eventName);
        }
    }

    /**
     * Trigger which fires on exact same event name as specified and matches one of its properties
     */
    abstract
    class AbstractTriggerEventProperty extends AbstractTrigger {
        
        protected String eventName;
        protected String propertyName;
        protected String propertyValue;

        public
        enum ComparisonOperator {
            Equal,
            NotEqual,
            MoreThanOrEqual,
            LessThanOrEqual,
            Contains;

            /**
             * Follows the same exact-match rule as TriggerType.fromString, so "equals" gives Equal
             * while "equal" or "EQUALS" throws.
             */
            public static ComparisonOperator fromString(String str) throws IllegalArgumentException {
                if (str == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }
                if (str.equals("equals")) {
                    return Equal;
                }
                if (str.equals("does_not_equal")) {
                    return NotEqual;
                }
                if (str.equals("more_than_or_equal")) {
                    return MoreThanOrEqual;
                }
                if (str.equals("less_than_or_equal")) {
                    return LessThanOrEqual;
                }
                if (str.equals("contains")) {
                    return Contains;
                }
                throw new IllegalArgumentException("Not a valid ComparisonOperator: " + str);
            }
        }

        protected ComparisonOperator operator;

        public boolean getsTriggeredBy(EventProtocol currentEvent, @SuppressWarnings("unused") Metadata metadata) {

            if (!eventName.equals(currentEvent.getName())) {
                return false;
            }

            // The property is looked up in the event's properties first and in its extras only
            // when that gives null, so a key present in both uses the properties value.
            Object eventPropertyValue = null;
            if (currentEvent.getProperties() != null) {
                eventPropertyValue = currentEvent.getProperties().get(propertyName);
            }
            if (eventPropertyValue == null && currentEvent.getExtras() != null) {
                eventPropertyValue = currentEvent.getExtras().get(propertyName);
            }
            //noinspection DuplicateExpressions
            if (eventPropertyValue == null) {
                // A missing value counts as unequal to anything, so only NotEqual fires; Equal,
                // Contains and the two ordering operators return false.
                return (operator == ComparisonOperator.NotEqual);
            }
            //noinspection DuplicateExpressions
            if (eventPropertyValue instanceof String) {
                // Strings are compared as numbers under the ordering operators, so "10" is more
                // than or equal to "9" even though "10" sorts before "9" as text.
                if (operator == ComparisonOperator.MoreThanOrEqual || operator == ComparisonOperator.LessThanOrEqual) {
                    return compareAsDouble(eventPropertyValue);
                }
                return compareAsString(eventPropertyValue);
            } else if (eventPropertyValue instanceof Number) {
                // Numbers are compared as doubles except under Contains, where they become text;
                // for example 1234 contains "23" because "1234".contains("23") is true.
                if (operator == ComparisonOperator.Contains) {
                    return compareAsString(eventPropertyValue);
                }
                // For example, Integer 5 under Equal with a trigger value of "5.0" becomes 5.0 on
                // both sides and matches.
                return compareAsDouble(eventPropertyValue);
            } else {
                // Any other value type never fires and is only logged.
                Log.e(String.format(Locale.US, "Event property values must be either String or Number subclass. Was: %s",
                                    eventPropertyValue.getClass().getSimpleName()));
                return false;
            }
        }

        private
        boolean compareAsDouble(Object rawEventPropertyValue) {

            // Both sides go through Utils.convertToDouble; if Utils.isValidDoubleValue rejects
            // either result, the mismatch is logged and reported as no match.
            Double propertyValue = Utils.convertToDouble(rawEventPropertyValue);

            Double triggerPropertyValue = Utils.convertToDouble(this.propertyValue);
            if (! Utils.isValidDoubleValue(propertyValue)
                || ! Utils.isValidDoubleValue(triggerPropertyValue)) {
                Log.d(String.format(Locale.US, "event property value or trigger value were not converted to valid Double for TriggerEventProperty, event property: %s, trigger value: %s", rawEventPropertyValue, this.propertyValue));
                return false;
            }

            Log.d(String.format(Locale.US, "Compare as DOUBLE type %.3f with %.3f via operator %s", propertyValue, triggerPropertyValue, operator.name()));
            // The sign of compareTo decides each operator; Contains has no numeric meaning and
            // takes the default false, though the routing in getsTriggeredBy never sends it here.
            final int res = propertyValue.compareTo(triggerPropertyValue);

            switch (operator) {
                case Equal:
                    return (res == 0);
                case NotEqual:
                    return (res != 0);
                case MoreThanOrEqual:
                    return (res >= 0);
                case LessThanOrEqual:
                    return (res <= 0);
                default:
                    return false;
            }
        }

        private
        boolean compareAsString(Object eventPropertyValue) {
            // Numbers become text through String.valueOf, so a Double 1.0 reads "1.0" and does not
            // Equal a trigger value of "1".
            String pval;
            if (eventPropertyValue instanceof String) {
                pval = (String) eventPropertyValue;
            } else if (eventPropertyValue instanceof Number) {
                pval = String.valueOf(eventPropertyValue);
            } else {
                Assert.assertFailed("Event Property Value must be either String or Number class. It was: " + eventPropertyValue);
                return false;
            }
            Log.d(String.format(Locale.US, "Compare as STRING type %s with %s via operator %s", pval, propertyValue, operator.name()));
            // Ordering operators take the default false, but getsTriggeredBy sends them to
            // compareAsDouble, so only Equal, NotEqual and Contains reach this switch from there.
            switch (operator) {
                case Equal:
                    return pval.equals(propertyValue);
                case NotEqual:
                    return !pval.equals(propertyValue);
                case Contains:
                    return pval.contains(propertyValue);
                default:
                    return false;
            }
        }

        @NonNull
        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::EventProperty:\n    target: %s\n    event_name: %s\n    property_name: %s\n    property_value: %s\n   cmp_op: %s",
                                 target, eventName, propertyName, propertyValue, operator.name());
        }
    }

    /**
     * Trigger which fires when specific event occurs N times
     */
    abstract
    class AbstractTriggerEventOccurrence extends AbstractTrigger {

        protected String eventName;
        /**
         * Target count checked against Metadata.occurrence; the match needs equality, so the
         * trigger fires on exactly that count and not on any other.
         */
        protected long occurrence;

        public
        enum ComparisonOperator {
            Equal;

            /**
             * Only "equals" is accepted; any other name, including the property trigger's other
             * operator names, throws.
             */
            public static ComparisonOperator fromString(String str) throws IllegalArgumentException {
                if (str == null) {
                    throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                }
                if (str.equals("equals")) {
                    return Equal;
                }
                throw new IllegalArgumentException("Not a valid ComparisonOperator: " + str);
            }
        }

        protected ComparisonOperator operator;

        public boolean getsTriggeredBy(EventProtocol currentEvent, Metadata metadata) {

            if (!eventName.equals(currentEvent.getName())) {
                return false;
            }

            // The log shows the counter moving from occurrence - 1 to occurrence, so
            // metadata.occurrence is read as already including the current event.
            Log.v(String.format(Locale.US, "Trigger counter (occurrence) %d -> %d with target %d. Event: %s",
                                metadata.occurrence - 1, metadata.occurrence, occurrence, eventName));
            if (operator != ComparisonOperator.Equal) {
                return false;
            }
            // With occurrence 3, for example, the trigger fires when metadata.occurrence is 3 and
            // stays silent at 2 or 4; the int counter is widened to long for the comparison.
            return metadata.occurrence == occurrence;
        }

        @NonNull
        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::EventOccurrence:\n    target: %s\n    event_name: %s\n    occurrence: %d\n    cmp_op: %s",
                                 target, eventName, occurrence, operator.name());
        }
    }

    /**
     * Trigger which fires on exact same set_user_profile "key" and "value"
     */
    abstract
    class AbstractTriggerSetUserProfile extends AbstractTrigger {

        protected String key;
        protected String value;


        public boolean getsTriggeredBy(EventProtocol currentEvent, @SuppressWarnings("unused") Metadata metadata) {

            // Only internal user-profile-update events are considered, and the event name is not
            // checked.
            if (currentEvent.getEventType() != EventProtocol.EventType.EventTypeInternalUpdateUserProfile) {
                return false;
            }

            @SuppressWarnings("DuplicateStringLiteralInspection") Map<String, Object> eventProperties = currentEvent.getProperties();
            if (eventProperties == null) {
                Assert.assertFailed("SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. Was null");
                return false;
            }

            // The update's properties must carry "key", "type" and "value"; if any of them is
            // null, the final else branch reports it and returns false.
            @SuppressWarnings("DuplicateStringLiteralInspection") Object rawUserProfKey = eventProperties.get("key");
            @SuppressWarnings("DuplicateStringLiteralInspection") Object rawPropType = eventProperties.get("type");
            Object propValue = eventProperties.get("value");
            
            if (rawUserProfKey != null && rawPropType != null && propValue != null) {
                if (!(rawUserProfKey instanceof String)) {
                    Assert.assertFailed("SetUserProfileEvent'key must be String. But was: " + rawUserProfKey);
                    return false;
                }
                String userProfKey = (String) rawUserProfKey;
                
                // The profile key must match exactly before the type is examined, so a wrong key
                // returns false even when "type" is malformed.
                if (!key.equals(userProfKey)) {
                    return false;
                }
                if (!(rawPropType instanceof String)) {
                    Assert.assertFailed("SetUserProfileEvent'property must be String. But was: " + rawPropType);
                    return false;
                }
                //noinspection DuplicateStringLiteralInspection
                String propType = (String) rawPropType;
                
                // A "string" update matches only on exact text equality; a "string" type whose
                // value is not a String falls through to the last branch and fails.
                if ((propType.equals("string")) && (propValue instanceof String)) {
                    boolean res = value.equals(propValue);
                    Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", propValue, value, (res ? "TRUE" : "FALSE")));
                    return res;
                    
                } else if (propType.equals("int") || propType.equals("decimal"))  {
                    
                    // "int" and "decimal" values are compared as doubles, so an update of 10
                    // matches a trigger value of "10.0".
                    Double convertedValue = Utils.convertToDouble(propValue);
                    Double convertedTriggerValue = Utils.convertToDouble(value);

                    if (! Utils.isValidDoubleValue(convertedValue)
                        || ! Utils.isValidDoubleValue(convertedTriggerValue)) {
                        Log.d(String.format(Locale.US, "SetUserProfile event property value or trigger value were not converted to valid Double, event property: %s, trigger value: %s", propValue, value));
                        return false;
                    }

                    // numeric triggers only fire on a plain "set" update command
                    Object rawPropUpdateCommand = eventProperties.get("update_command");
                    // A missing or non-String update_command does not block the match; only a
                    // String other than "set" does.
                    if (rawPropUpdateCommand instanceof String) {
                        String propUpdateCommand = (String) rawPropUpdateCommand;
                        if (!propUpdateCommand.equals("set")) {
                            Log.d(String.format(Locale.US, "SetUserProfile triggers do not fire on set_if_absent/increment/decrement, event property: %s, trigger value: %s, update command: %s", propValue, value, propUpdateCommand));
                            return false;
                        }
                    }

                    boolean res = (convertedValue.compareTo(convertedTriggerValue) == 0);
                    Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", propValue, value, (res ? "TRUE" : "FALSE")));
                    return res;
                    
                } else {
                    
                    // Any other type name ends here and never fires.
                    Log.w(String.format(Locale.US, "Failed to compare '%s'::(%s) == '%s'::(%s) (PropType was: '%s')",
                                        value, value.getClass().getSimpleName(),
                                        propValue, propValue.getClass().getSimpleName(),
                                        propType));
                    return false;
                    
                }
                
            } else {
                
                Assert.assertFailed("SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. But was: " + eventProperties);
                return false;
                
            }
        }

        @NonNull
        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::SetUserProfile:\n    target: %s\n    key: %s\n    value: %s",
                                 target, key, value);
        }
    }
}
