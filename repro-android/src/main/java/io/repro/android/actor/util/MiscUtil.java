package io.repro.android.actor.util;

import java.util.Iterator;
import java.util.Map;

public class MiscUtil {

    /**
     * True only if the map has the key and its value equals the given one; a key mapped to null
     * matches a null value.
     */
    public static boolean containsValueWhichIsEqualTo(Map<String, ?> map, String key, Object value) {
        if (map == null || !map.containsKey(key)) {
            return false;
        }
        Object stored = map.get(key);
        return stored == null ? value == null : stored.equals(value);
    }

    /**
     * Prints the map on one line, e.g. {a: 1, b: 'text'}. String values are quoted.
     */
    public static String mapPrettyPrintSingleLine(Map<String, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            sb.append(entry.getKey()).append(": ");
            if (entry.getValue() instanceof String) {
                sb.append('\'').append(entry.getValue()).append('\'');
            } else {
                sb.append(entry.getValue());
            }
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
