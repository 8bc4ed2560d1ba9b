/*
 * Keeps one identifier per installation in a private SharedPreferences file. The identifier is
 * loaded once when the class initialises, or, if none is found, generated as the sdk- prefix
 * followed by a random UUID and then stored.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/*package*/ final class UUID {
    private final static String PREFERENCE_NAME = "io.repro.persistent_data";
    private final static String PREFERENCE_UUID_KEY = "uuid";
    private final static String PREFIX = "sdk-";
    private static String id = "";

    static {
        load();
        if (id.isEmpty()) {
            generateAndStore();
        }
    }

    static String get() {
        return id;
    }

    private static void load() {
        final SharedPreferences pref = Utils.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (PREFERENCE_UUID_KEY.equals(entry.getKey())) {
                id = entry.getValue().toString();
                break;
            }
        }
    }

    private static void generateAndStore() {
        id = PREFIX + java.util.UUID.randomUUID().toString();

        final SharedPreferences pref = Utils.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_UUID_KEY, id);
        // apply() writes asynchronously, while id is already set in memory for get().
        editor.apply();
    }
}
