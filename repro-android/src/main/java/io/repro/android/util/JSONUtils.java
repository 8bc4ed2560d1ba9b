/*
 * Deep-copies JSON trees and turns JSON into maps. The two cloneDeeply overloads call each other
 * for nested containers, so every array and object in the result is a new instance while leaf
 * values are shared. toMap either parses a string or walks the keys of an object, and
 * getStringIfNotNull reads an optional string field.
 */
package io.repro.android.util;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of utilities for JSON.
 */
public class JSONUtils {

    /**
     * Returns a deeply cloned JSONArray instance of the specified JSONArray.
     * @param jsonArray the original JSONArray.
     * @return  the cloned JSONArray.
     */
    public static JSONArray cloneDeeply(JSONArray jsonArray) {
        JSONArray clone = new JSONArray();
        for (int i = 0; i < jsonArray.length(); ++i) {
            Object item = jsonArray.opt(i);

            // Nested arrays and objects recurse, so the clone shares no container with the
            // original; other values are put back as the same references.
            if (item instanceof JSONArray) {
                JSONArray arrayItem =  (JSONArray) item;
                clone.put(cloneDeeply(arrayItem));
            } else if (item instanceof JSONObject) {
                JSONObject objectItem = (JSONObject) item;
                clone.put(cloneDeeply(objectItem));
            } else {
                clone.put(item);
            }
        }
        return clone;
    }

    public static JSONObject cloneDeeply(JSONObject jsonObject) {
        JSONObject clone = new JSONObject();
        Iterator keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            // keys() is used as a raw Iterator here, so each key must be cast to String.
            String key = (String) keyIterator.next();
            Object item = jsonObject.opt(key);
            if (item instanceof JSONArray) {
                item = cloneDeeply((JSONArray) item);
            } else if (item instanceof JSONObject) {
                item = cloneDeeply((JSONObject) item);
            }
            // put throws JSONException for values such as non-finite numbers; that key is reported
            // and left out of the clone.
            try {
                clone.put(key, item);
            } catch (JSONException e) {
                Assert.assertFailed("invalid JSONObject item key=" + key + ", value=" + item);
            }
        }
        return clone;
    }

    public static Map<String, Object> toMap(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // A parse failure is logged and becomes a null map rather than an exception.
            return toMap(json);
        } catch (Exception e) {
            Log.e("Failed to convert JSON String to Map: '" + jsonString + "'", e);
            return null;
        }
    }

    public static Map<String, Object> toMap(JSONObject json) {
        try {
            Map<String, Object> properties = new HashMap<>();
            Iterator<?> keys = json.keys();
            while ( keys.hasNext() ){
                String key = (String) keys.next();
                // Only the top level is converted; nested values stay JSONObject or JSONArray
                // instances in the map.
                properties.put(key, json.get(key));
            }
            return properties;
        } catch (Exception e) {
            Log.e("Failed to convert JSON Object to Map: '" + json.toString() + "'", e);
            return null;
        }
    }

    public static String getStringIfNotNull(JSONObject jsonObject, String key) {
        // isNull is true for a missing key and for JSONObject.NULL alike, so both give null;
        // otherwise optString returns the value as a string.
        if (jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key, null);
    }

}
