/*
 * Holds the key strings the standard event property classes share, both in the key lists
 * getStandardKeys returns and as the JSON field names fromJson reads.
 */
package io.repro.android.tracking;

/**
 * The class which keeps constants related to standard events.
 */
public class StandardEventConstants {

    public static final String PROPERTY_KEY_CONTENT_ID = "content_id";
    public static final String PROPERTY_KEY_VALUE = "value";
    public static final String PROPERTY_KEY_CURRENCY = "currency";
    public static final String PROPERTY_KEY_CONTENT_CATEGORY = "content_category";
    public static final String PROPERTY_KEY_CONTENT_NAME = "content_name";
    public static final String PROPERTY_KEY_STATUS = "status";
    /**
     * fromJson reads this key with optInt and treats Integer.MIN_VALUE as absent.
     */
    public static final String PROPERTY_KEY_NUM_ITEMS = "num_items";
    public static final String PROPERTY_KEY_SEARCH_STRING = "search_string";
    public static final String PROPERTY_KEY_SERVICE_NAME = "service_name";
}
