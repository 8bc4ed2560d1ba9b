/*
 * Turns the typed property objects of each standard tracking event into a StandardEventBundle that
 * pairs an event type with two plain maps. Every bundle method follows the same path: it takes a
 * clone of the optional properties, or a new default instance when the argument is null. It then
 * copies each standard field whose set-flag is true into a map under a fixed snake_case key, and
 * passes the properties to pullOutExtrasFromProperties to build the extras map. The String and
 * double overloads only wrap their raw arguments in StringProperty or DoubleProperty and delegate.
 * No state is kept between calls.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardEventBundler {

    /**
     * Holds an event type with its standard-field map and extras map. The references are final,
     * but the maps can still be changed by whoever holds the bundle. The constructor accepts null
     * maps, but every bundle method in this class passes non-null ones.
     */
    public static class StandardEventBundle {
        final public EventProtocol.EventType type;
        final public Map<String, Object> properties;
        final public Map<String, Object> extras;

        public StandardEventBundle(EventProtocol.EventType type, @Nullable Map<String, Object> properties, @Nullable Map<String, Object> extras) {
            this.type = type;
            this.properties = properties;
            this.extras = extras;
        }
    }

    /**
     * A content id is added only when the argument is non-null and reports isSet(), so a missing
     * id leaves no content_id key rather than a null value. For example, a ViewContentProperties
     * with only currency set, plus a set content id, gives a map with just content_id and
     * currency.
     */
    static public StandardEventBundle bundleViewContent(StringProperty contentId, ViewContentProperties optionalProperties) {
        // Working on clone() of the argument, or on a default instance when it is null, lets the
        // rest of the method call getters without null checks.
        ViewContentProperties properties = optionalProperties == null ? new ViewContentProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();
        
        if (contentId != null && contentId.isSet()) {
            map.put("content_id", contentId.getValue());
        }

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        // Extras are built from the same cloned object, and keys that duplicate a standard field
        // are dropped there. A standard value can therefore only reach the event through its typed
        // setter.
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardViewContent, map, extras);
    }

    /**
     * Wraps the raw string in a StringProperty; whether a null string counts as set is decided by
     * StringProperty, not here.
     */
    static public StandardEventBundle bundleViewContent(String contentId, ViewContentProperties optionalProperties) {
        return bundleViewContent(new StringProperty(contentId), optionalProperties);
    }

    /**
     * Search takes no separate id argument: content_id comes from the properties, and
     * search_string is this event's own field. content_name is not read.
     */
    static public StandardEventBundle bundleSearch(SearchProperties optionalProperties) {
        SearchProperties properties = optionalProperties == null ? new SearchProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isSearchStringSet()) {
            map.put("search_string", properties.getSearchString());
        }

        Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardSearch, map, extras);
    }
    
    /**
     * Reads the same fields in the same order as bundleViewContent and differs only in the event
     * type the bundle is tagged with.
     */
    static public StandardEventBundle bundleAddToCart(StringProperty contentId, AddToCartProperties optionalProperties) {
        AddToCartProperties properties = optionalProperties == null ? new AddToCartProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (contentId != null && contentId.isSet()) {
            map.put("content_id", contentId.getValue());
        }

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddToCart, map, extras);
    }
    
    static public StandardEventBundle bundleAddToCart(String contentId, AddToCartProperties optionalProperties) {
        return bundleAddToCart(new StringProperty(contentId), optionalProperties);
    }

    /**
     * Unlike the cart event, content_id is read from the properties object rather than passed in
     * as a separate argument.
     */
    static public StandardEventBundle bundleAddToWishlist(AddToWishlistProperties optionalProperties) {
        AddToWishlistProperties properties = optionalProperties == null ? new AddToWishlistProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddToWishList, map, extras);
    }
    
    /**
     * num_items is the one field added compared with the wishlist event; it is stored as returned
     * by getNumItems.
     */
    static public StandardEventBundle bundleInitiateCheckout(InitiateCheckoutProperties optionalProperties) {
        InitiateCheckoutProperties properties = optionalProperties == null ? new InitiateCheckoutProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isNumItemsSet()) {
            map.put("num_items", properties.getNumItems());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardInitiateCheckout, map, extras);
    }

    /**
     * Reads value, currency, content_category and content_id; content_name is not part of this
     * event's map.
     */
    static public StandardEventBundle bundleAddPaymentInfo(AddPaymentInfoProperties optionalProperties) {
        AddPaymentInfoProperties properties = optionalProperties == null ? new AddPaymentInfoProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddPaymentInfo, map, extras);
    }
    
    /**
     * content_id, value and currency come from the three explicit property arguments, each added
     * only when non-null and set. The remaining fields come from the cloned PurchaseProperties.
     * For example, a null currency with a set value of 9.5 yields a map holding value 9.5 and no
     * currency key.
     */
    static public StandardEventBundle bundlePurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties optionalProperties) {
        PurchaseProperties properties = optionalProperties == null ? new PurchaseProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (contentId != null && contentId.isSet()) {
            map.put("content_id", contentId.getValue());
        }
        if (value != null && value.isSet()) {
            map.put("value", value.getValue());
        }
        if (currency != null && currency.isSet()) {
            map.put("currency", currency.getValue());
        }

        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isNumItemsSet()) {
            map.put("num_items", properties.getNumItems());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardPurchase, map, extras);
    }

    /**
     * The primitive double is always wrapped in a new DoubleProperty, so this overload never
     * passes a null value property.
     */
    static public StandardEventBundle bundlePurchase(String contentId, double value, String currency, PurchaseProperties optionalProperties) {
        return bundlePurchase(new StringProperty(contentId), new DoubleProperty(value), new StringProperty(currency), optionalProperties);
    }

    /**
     * Share carries no value or currency; service_name is its event-specific field.
     */
    static public StandardEventBundle bundleShare(ShareProperties optionalProperties) {
        ShareProperties properties = optionalProperties == null ? new ShareProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isServiceNameSet()) {
            map.put("service_name", properties.getServiceName());
        }

        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardShare, map, extras);
    }

    /**
     * Lead reads value, currency, content_name and content_category, with no content_id key.
     */
    static public StandardEventBundle bundleLead(LeadProperties optionalProperties) {
        LeadProperties properties = optionalProperties == null ? new LeadProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardLead, map, extras);
    }

    /**
     * Registration adds status and leaves out content_category and content_id.
     */
    static public StandardEventBundle bundleCompleteRegistration(CompleteRegistrationProperties optionalProperties) {
        CompleteRegistrationProperties properties = optionalProperties == null ? 
        		new CompleteRegistrationProperties() : optionalProperties.clone();
        Map<String, Object> map = new HashMap<String, Object>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isStatusSet()) {
            map.put("status", properties.getStatus());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(properties);
        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardCompleteRegistration, 
        		map, extras);
    }
    
    /**
     * Builds the extras map by copying every entry from getExtras() except those whose key appears
     * in getStandardKeys(). Each skipped key is logged with the simple class name of the
     * properties, so the caller learns which typed setter to use. The result is always a new
     * HashMap, empty when getExtras() returns null. For example, if getStandardKeys() includes
     * value, extras holding value 10 and color red produce a map holding only color red.
     */
    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties standardEventProperties) {
        // Wrapping the array as a list allows contains() for each entry; every lookup is a linear
        // scan over the standard keys.
        List<String> standardKeys = Arrays.asList(standardEventProperties.getStandardKeys());
        final Map<String, Object> properties = standardEventProperties.getExtras();
        final Map<String, Object> extras = new HashMap<String, Object>();

        if (properties == null) {
            return extras;
        }
        for (Map.Entry<String, Object> prop : properties.entrySet()) {
            if (standardKeys.contains(prop.getKey())) {
                Log.i("Ignoring \"" + prop.getKey() + "\" key in extras property: Use \"" + prop.getKey() + "\" property of \"" + standardEventProperties.getClass().getSimpleName() + "\".");
                continue;
            }
            extras.put(prop.getKey(), prop.getValue());
        }
        return extras;
    }
}
