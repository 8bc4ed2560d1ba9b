/*
 * Records analytics events and routes each one to disk or to an in-memory buffer. The public and
 * package entry points build a property map for custom, internal and standard events. Custom and
 * standard events are first checked with EventValidator, which logs its error message on failure.
 * Everything then goes through the synchronized trackInternal. It builds an Event with a timestamp
 * and a per-name occurrence count, then does one of two things. With a current session directory,
 * it writes the event there and restarts that directory's chunk uploader if it has stopped.
 * Without one, it appends the event to sTmpEvents, which writeTemporaryEventsToFile later flushes
 * and clearTmpEvents empties. Every event that reaches trackInternal is also passed to
 * Mediator.showInAppMessage.
 */
package io.repro.android;

import android.content.Context;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventFileUtil;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    /**
     * Holds events tracked while Session.getCurrentSessionDir() returned null, in tracking order.
     * It is read and changed only by the synchronized methods below, which all share the Tracker
     * class lock.
     */
    static List<Event> sTmpEvents = new ArrayList<>();

    //
    // Track custom event
    //

    public static void track(String eventName) {
        // The name goes through WhitespaceRemover before validation, so the validator and the
        // stored event both see the same processed name.
        eventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator eventValidator = new EventValidator(eventName, null, null);
        if (eventValidator.validateCustomEvent()) {
            // An empty map is passed instead of null because trackInternal iterates the properties
            // in propertiesMapToJSON.
            trackInternal(EventProtocol.EventType.EventTypeCustom, eventName, Collections.<String, Object>emptyMap());
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    public static void track(String eventName, Map<String, Object> properties) {
        eventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator eventValidator = new EventValidator(eventName, properties, null);
        if (eventValidator.validateCustomEvent()) {
            // A null properties argument is replaced with an empty map. Without this,
            // propertiesMapToJSON would throw a NullPointerException when it calls entrySet().
            trackInternal(EventProtocol.EventType.EventTypeCustom, eventName, properties != null ? properties : Collections.<String, Object>emptyMap());
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    public static void track(String eventName, JSONObject properties) {
        // The JSON properties are copied into a plain map so that this overload can share the same
        // validator and trackInternal path as the Map overload.
        final Map<String, Object> map = new HashMap<>();
        if (properties != null) {
            final Iterator<String> iter = properties.keys();
            try {
                while (iter.hasNext()) {
                    final String key = iter.next();
                    // Values are copied exactly as JSONObject.get returns them, so nested
                    // JSONObject or JSONArray values and JSONObject.NULL entries keep their
                    // org.json types.
                    map.put(key, properties.get(key));
                }
            } catch (JSONException e) {
                // If a key fails, copying stops there. Keys copied before the failure stay in the
                // map and are still validated and tracked if assertFailed returns.
                Assert.assertFailed("Invalid property", e);
            }
        }
        eventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        final EventValidator eventValidator = new EventValidator(eventName, map, null);
        if (eventValidator.validateCustomEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeCustom, eventName, map);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    //
    // Track internal event
    //

    static void trackInternalEventSetUserProfile(Map<String, Object> userProfUpdate, final boolean isValueTheSameAsBefore) {
        // This mutates the caller's map in place. A fresh random request_id is added each time, so
        // two calls with the same map object each carry a different ID.
        userProfUpdate.put("request_id", java.util.UUID.randomUUID().toString());
        userProfUpdate.put("update_command", "set");
        // When the value did not change, nothing is stored, buffered or counted. The event is only
        // handed to Mediator so that in-app messages that react to a profile update can still be
        // shown.
        if (isValueTheSameAsBefore) {
            // In order to show in-app message
            final Event event = new Event.EventBuilder().setType(EventProtocol.EventType.EventTypeInternalUpdateUserProfile).setName("___repro___update_user_profile").setProperties(userProfUpdate).build();
            Mediator.showInAppMessage(event);
        } else {
            trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", userProfUpdate);
        }
    }

    /**
     * Unlike the plain set, the set_if_absent update is always tracked; there is no same-value
     * shortcut.
     */
    static void trackInternalEventSetUserProfileIfAbsent(Map<String, Object> userProfUpdate) {
        userProfUpdate.put("request_id", java.util.UUID.randomUUID().toString());
        userProfUpdate.put("update_command", "set_if_absent");
        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", userProfUpdate);
    }

    static void trackInternalEventDeleteUserProfile(final String key) {
        // The anonymous HashMap subclass captures key, which is why the parameter is final.
        final Map<String, Object> props = new HashMap<String, Object>() {{
            put("request_id", java.util.UUID.randomUUID().toString());
            put("update_command", "delete");
            put("key", key);
        }};

        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", props);
    }

    static void trackInternalEventIncrementUserProfile(final String key, final String type, final Number amount, final Number newValue) {
        // Increment and decrement differ only in the update_command string passed through here.
        trackInternalEventChangeUserProfile(key, type, amount, newValue, "increment");
    }

    static void trackInternalEventDecrementUserProfile(final String key, final String type, final Number amount, final Number newValue) {
        trackInternalEventChangeUserProfile(key, type, amount, newValue, "decrement");
    }

    private static void trackInternalEventChangeUserProfile(final String key, final String type, final Number amount, final Number newValue, final String cmd) {
        final Map<String, Object> props = new HashMap<String, Object>() {{
            put("request_id", java.util.UUID.randomUUID().toString());
            put("update_command", cmd);
            put("key", key);
            put("type", type);
            // The amount argument goes out as value and newValue as client_computed_value, so the
            // receiver gets both the change and the locally computed result.
            put("value", amount);
            put("client_computed_value", newValue);
        }};
        trackInternal(EventProtocol.EventType.EventTypeInternalUpdateUserProfile, "___repro___update_user_profile", props);
    }

    static void trackInternalEventLinkLineId(String lineUserId, String lineChannelId) {
        Map<String, Object> properties = new HashMap<>();
        // Linking and unlinking send the same two keys and differ only in event type and name.
        properties.put("line_provided_user_id", lineUserId);
        properties.put("line_provided_channel_id", lineChannelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalLinkLineId, "___repro___link_line_id", properties);
    }

    static void trackInternalEventUnlinkLineId(String lineUserId, String lineChannelId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("line_provided_user_id", lineUserId);
        properties.put("line_provided_channel_id", lineChannelId);
        trackInternal(EventProtocol.EventType.EventTypeInternalUnlinkLineId, "___repro___unlink_line_id", properties);
    }

    public static void trackGetRemoteConfig(Map<String, Object> props) {
        // This runs the standard-event validation with no required property names and no extras.
        // The props map reaches trackInternal as given, so it must be non-null there.
        final EventValidator eventValidator = new EventValidator("___repro___get_remote_config", props, null);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeInternalRemoteConfigActivated, "___repro___get_remote_config", props);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    static void trackFirstLaunch() {
        // A fixed empty map is used, so first-launch events never carry properties.
        trackInternal(EventProtocol.EventType.EventTypeInternalFirstLaunch, "___repro___first_launch", Collections.<String, Object>emptyMap());
    }

    static void trackMoveToForeground() {
        // The foreground event is built and stored first. The new random session ID is assigned
        // only after trackInternal returns.
        trackInternal(EventProtocol.EventType.EventTypeInternalMoveToForeground, "___repro___move_to_foreground", buildPushEnabledProperty());
        Config.session.setSessionId(java.util.UUID.randomUUID().toString());
    }

    private static Map<String, Object> buildPushEnabledProperty() {
        // The push_enabled value is read fresh on every foreground event from the application
        // context.
        final Context context = Utils.getApplication();
        return new HashMap<String, Object>() {{
            put("push_enabled", PushNotification.areNotificationsEnabled(context));
        }};
    }

    static void trackMoveToBackground() {
        // If there is no session directory, this background event is itself added to sTmpEvents
        // and then removed by the next line together with everything else buffered.
        trackInternal(EventProtocol.EventType.EventTypeInternalMoveToBackground, "___repro___move_to_background", Collections.<String, Object>emptyMap());
        clearTmpEvents();
    }

    public static void trackShowInAppMessage(JSONObject metadata, Map<String, Object> eventProperty) {
        // The in-app message metadata is attached, extras are left out, and the event gets the
        // current time.
        trackInternal(EventProtocol.EventType.EventTypeInternalShowInAppMessage,"___repro___show_in_app_message", eventProperty, metadata, null, null);
    }

    public static void trackClickInAppMessageButton(Map<String, Object> properties, JSONObject metadata) {
        // The argument order here is properties first and metadata second, the reverse of
        // trackShowInAppMessage.
        trackInternal(EventProtocol.EventType.EventTypeInternalClickInAppMessageButton,"___repro___click_in_app_message_button", properties, metadata, null, null);
    }

    static void trackOpenPushNotification(String pushNotificationId) {
        // A null trackedAt makes trackInternal stamp the event with the current time.
        trackOpenPushNotification(pushNotificationId, null);
    }

    static void trackOpenPushNotification(String pushNotificationId, Date trackedAt) {
        Map<String, Object> property = new HashMap<String, Object>() {{
            // The notification ID travels under the "repro" key.
            put("repro", pushNotificationId);
        }};

        // A non-null trackedAt replaces the current time as the event timestamp, so an open that
        // happened earlier can be recorded with its own time.
        trackInternal(EventProtocol.EventType.EventTypeInternalOpenPushNotification, "___repro___open_push_notification", property, null, null, trackedAt);
    }

    //
    // Track standard event
    //

    // ViewContent
    static void trackViewContent(StringProperty contentId, ViewContentProperties optionalProperties) {
        // The method works on the result of clone(), not on the caller's object. A null argument
        // becomes a fresh ViewContentProperties, so the isXxxSet checks below all run on a
        // non-null object.
        ViewContentProperties clonedProperties = optionalProperties == null ? new ViewContentProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        // content_id is added only when the wrapper is non-null and set. Otherwise the key is
        // absent and the required-name check below decides the outcome.
        if (contentId != null && contentId.isSet())
            properties.put("content_id", contentId.getValue());
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        // The extras are gathered after the standard keys, with any extras entry whose key is a
        // standard key dropped.
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___view_content", properties, extras);
        // content_id is the only required property for ViewContent; every other key is optional.
        eventValidator.setRequiredPropertyName("content_id");
        if (eventValidator.validateStandardEvent()) {
            // Standard events pass extras separately from properties, and trackInternal also logs
            // them separately.
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___view_content", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // Search
    static void trackSearch(SearchProperties optionalProperties) {
        // Search has no required property, so a null optionalProperties still produces a tracked
        // event with empty properties if the validator accepts it.
        SearchProperties clonedProperties = optionalProperties == null ? new SearchProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isContentIdSet())
            properties.put("content_id", clonedProperties.getContentId());
        if (clonedProperties.isSearchStringSet())
            properties.put("search_string", clonedProperties.getSearchString());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___search", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___search", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // AddToCart
    static void trackAddToCart(StringProperty contentId, AddToCartProperties optionalProperties) {
        // AddToCart builds the same key set as ViewContent and also requires content_id.
        AddToCartProperties clonedProperties = optionalProperties == null ? new AddToCartProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (contentId != null && contentId.isSet())
            properties.put("content_id", contentId.getValue());
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___add_to_cart", properties, extras);
        // With content_id missing, this required name makes validation take the error branch
        // instead of tracking.
        eventValidator.setRequiredPropertyName("content_id");
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_to_cart", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // AddToWishlist
    static void trackAddToWishlist(AddToWishlistProperties optionalProperties) {
        // Here content_id comes from the optional properties and is not required, unlike
        // AddToCart.
        AddToWishlistProperties clonedProperties = optionalProperties == null ? new AddToWishlistProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isContentIdSet())
            properties.put("content_id", clonedProperties.getContentId());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___add_to_wishlist", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_to_wishlist", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // InitiateCheckout
    static void trackInitiateCheckout(InitiateCheckoutProperties optionalProperties) {
        InitiateCheckoutProperties clonedProperties = optionalProperties == null ? new InitiateCheckoutProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isContentIdSet())
            properties.put("content_id", clonedProperties.getContentId());
        // num_items is added only for InitiateCheckout and Purchase among these standard events.
        if (clonedProperties.isNumItemsSet())
            properties.put("num_items", clonedProperties.getNumItems());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___initiate_checkout", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___initiate_checkout", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // AddPaymentInfo
    static void trackAddPaymentInfo(AddPaymentInfoProperties optionalProperties) {
        // AddPaymentInfo has no content_name key, unlike most of the other standard events.
        AddPaymentInfoProperties clonedProperties = optionalProperties == null ? new AddPaymentInfoProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isContentIdSet())
            properties.put("content_id", clonedProperties.getContentId());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___add_payment_info", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___add_payment_info", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // Purchase
    static void trackPurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties optionalProperties) {
        // Purchase takes content_id, value and currency as separate wrapper arguments rather than
        // from the properties object. Each one is added only when it is non-null and set.
        PurchaseProperties clonedProperties = optionalProperties == null ? new PurchaseProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (contentId != null && contentId.isSet())
            properties.put("content_id", contentId.getValue());
        if (value != null && value.isSet())
            properties.put("value", value.getValue());
        if (currency != null && currency.isSet())
            properties.put("currency", currency.getValue());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isNumItemsSet())
            properties.put("num_items", clonedProperties.getNumItems());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___purchase", properties, extras);
        // All three of these must be present. For example, a call with content_id and currency but
        // an unset value is logged as an error and not tracked.
        eventValidator.setRequiredPropertyName("content_id", "value", "currency");
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___purchase", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // Share
    static void trackShare(ShareProperties optionalProperties) {
        // Share carries no value or currency, but it has service_name.
        ShareProperties clonedProperties = optionalProperties == null ? new ShareProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentIdSet())
            properties.put("content_id", clonedProperties.getContentId());
        if (clonedProperties.isServiceNameSet())
            properties.put("service_name", clonedProperties.getServiceName());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___share", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___share", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // Lead
    static void trackLead(LeadProperties optionalProperties) {
        // Lead has no content_id key at all.
        LeadProperties clonedProperties = optionalProperties == null ? new LeadProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isContentCategorySet())
            properties.put("content_category", clonedProperties.getContentCategory());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___lead", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___lead", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    // CompleteRegistration
    static void trackCompleteRegistration(CompleteRegistrationProperties optionalProperties) {
        // CompleteRegistration is the only event here with a status key.
        CompleteRegistrationProperties clonedProperties = optionalProperties == null ? new CompleteRegistrationProperties() : optionalProperties.clone();
        Map<String, Object> properties = new HashMap<>();
        if (clonedProperties.isValueSet())
            properties.put("value", clonedProperties.getValue());
        if (clonedProperties.isCurrencySet())
            properties.put("currency", clonedProperties.getCurrency());
        if (clonedProperties.isContentNameSet())
            properties.put("content_name", clonedProperties.getContentName());
        if (clonedProperties.isStatusSet())
            properties.put("status", clonedProperties.getStatus());
        Map<String, Object> extras = pullOutExtrasFromProperties(clonedProperties);

        EventValidator eventValidator = new EventValidator("___repro___complete_registration", properties, extras);
        if (eventValidator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, "___repro___complete_registration", properties, null, extras, null);
        } else {
            Log.e(eventValidator.getErrorMessage());
        }
    }

    //
    // Privates
    //

    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties standardEventProperties) {
        // The standard key array is wrapped as a list so that contains can test each extras key
        // against it.
        List<String> standardKeys = Arrays.asList(standardEventProperties.getStandardKeys());
        Map<String, Object> rawExtras = standardEventProperties.getExtras();
        Map<String, Object> extras = new HashMap<>();
        // A null extras map from the properties object yields an empty map, never null, so
        // standard events always reach trackInternal with non-null extras.
        if (rawExtras != null) {
            for (Map.Entry<String, Object> extrasEntry : rawExtras.entrySet()) {
                // For example, if "value" is among getStandardKeys() and the extras are {"value":
                // 5, "color": "red"}, then "value" is logged at info level and dropped, and
                // {"color": "red"} is returned.
                if (standardKeys.contains(extrasEntry.getKey())) {
                    Log.i("Ignore \"" + extrasEntry.getKey() + "\" key in extras property: " +
                            "Use \"" + extrasEntry.getKey() + "\" property of \"" + standardEventProperties.getClass().getSimpleName() + "\".");
                } else {
                    extras.put(extrasEntry.getKey(), extrasEntry.getValue());
                }
            }
        }
        return extras;
    }

    /**
     * Null values become JSONObject.NULL, so the key stays in the output. Any entry that put
     * rejects, such as a non-finite number in org.json, is silently left out; for example, {"a":
     * null, "b": NaN} becomes {"a": null}.
     */
    private static JSONObject propertiesMapToJSON(final Map<String, Object> propertiesMap) {
        final JSONObject propertiesJSON = new JSONObject();
        for (final Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
            final Object value = entry.getValue();
            try {
                propertiesJSON.put(entry.getKey(), (value == null) ? JSONObject.NULL : value);
            } catch (final JSONException e) {
            }
        }
        return propertiesJSON;
    }

    /**
     * This holds the same class lock as the full overload; the nested call re-enters it, so the
     * lock is never released between the two.
     */
    private static synchronized void trackInternal(final EventProtocol.EventType type, final String name, final Map<String, Object> properties) {
        trackInternal(type, name, properties, null, null, null);
    }

    /**
     * The whole method runs under the Tracker class lock. The counter increment, the file write or
     * buffer append, and the uploader restart therefore happen as one step relative to other
     * tracking calls and to writeTemporaryEventsToFile.
     */
    private static synchronized void trackInternal(final EventProtocol.EventType type, final String name, final Map<String, Object> properties, final JSONObject metadata, final Map<String, Object> extras, final Date trackedAt) {
        // The tracked count is whatever OccurrenceTriggerCounter.increment(name) returns. It is
        // taken before the event is stored, so buffered events are counted too.
        final Event event = new Event.EventBuilder()
                .setName(name)
                .setType(type)
                .setProperties(properties)
                .setExtras(extras)
                .setMetadata(metadata)
                .setTimestamp(trackedAt == null ? new Date() : trackedAt)
                .setTrackedCount(OccurrenceTriggerCounter.increment(name))
                .build();

        Log.event(event.toJson());

        // The properties map is converted only for the debug log below; the Event keeps the
        // original map.
        final JSONObject jsonProperties = propertiesMapToJSON(properties);
        // Extras stay null for custom and internal events, so their log line omits the extras
        // part.
        JSONObject extraProperties = null;
        if (extras != null) {
            extraProperties = propertiesMapToJSON(extras);
        }
        try {
            // The label depends only on the name prefix, so internal events are also logged as
            // standard. For example, ___repro___purchase is logged as "Track standard event
            // name=purchase", followed by the properties indented by four spaces. If toString
            // throws, the line is skipped.
            Log.d("Track " +
                    (name.startsWith("___repro___") ? "standard" : "custom") +
                    " event " +
                    "name=" + name.replaceFirst("^___repro___", "") +
                    (jsonProperties != null ? " properties=" + jsonProperties.toString(4) : "") +
                    (extraProperties != null ? " extras=" + extraProperties.toString(4) : ""));
        } catch (JSONException e) {
        }

        // The presence of a current session directory decides the path: write to disk now, or keep
        // the event in memory until a directory exists.
        if (Session.getCurrentSessionDir() != null) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
            // Writing a new file may require the directory's uploader to be started again, so this
            // check follows every write.
            runEventChunkUploaderIfStopped();
        } else {
            // A buffered event is kept until writeTemporaryEventsToFile or clearTmpEvents runs.
            sTmpEvents.add(event);
        }

        // The in-app message check runs for every event on both storage paths, after storing.
        Mediator.showInAppMessage(event);
    }

    static synchronized void writeTemporaryEventsToFile() {
        // Without a session ID, this returns early and leaves the buffer intact, so the events can
        // still be written by a later call.
        if (Config.getSessionID() == null) {
            Log.e("Cannot create files of temporary events without the current session directory.");
            return;
        }
        // Events are written in the order they were tracked, because the list keeps insertion
        // order.
        for (final Event event : sTmpEvents) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
        }
        // The buffer is cleared only after every event has been written, and still under the class
        // lock, so no new event can slip in between.
        clearTmpEvents();
    }

    static synchronized void clearTmpEvents() {
        sTmpEvents.clear();
    }

    /**
     * This method is not synchronized itself. Its only caller here is trackInternal, which already
     * holds the class lock.
     */
    private static void runEventChunkUploaderIfStopped() {
        final File dir = Session.getCurrentSessionDir();
        // If the directory is null or not on disk, nothing is restarted.
        if (dir == null || !dir.exists()) return;

        // Uploaders are looked up by the session directory's name. A null result means none is
        // registered, and nothing happens.
        final EventChunkUploader uploader = EventChunkUploaderList.get(dir.getName());
        // An uploader is restarted only when getIsKeepUploading reports false; one that is still
        // uploading is left alone.
        if (uploader != null && !uploader.getIsKeepUploading()) {
            Log.v("EventChunkUploader: Restart event chunk upload. uploader session dir name: " + dir.getName());
            // run() is called directly from this method, so it executes on the tracking thread
            // while the class lock is held.
            uploader.run();
        }
    }

}
