/*
 * Static entry points for a Cocos2d-x host that forward to Repro and turn the host's string and
 * number forms into Java types: log level names into numeric levels, JSON text into a property
 * map, and seconds since the epoch into Date objects. setupWithoutToken runs at application start,
 * and startSession supplies the token afterwards.
 */
package io.repro.android;

import android.app.Application;

import io.repro.android.util.JSONUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Cocos2dxBridge {
    public static void setupWithoutToken(Application application) {
        Repro.setupWithoutToken(application);
    }
    public static void startSession(String token) {
        Repro.delayedTokenOnlySetup(token);
    }
    public static void setLogLevel(String logLevel) {
        // Only these five exact names change the level. Any other string, including other
        // capitalizations, leaves the level as it was, and a null name throws NullPointerException
        // from the string switch.
        switch (logLevel) {
            case "Debug":
                Repro.setLogLevel(3);
                break;

            case "Info":
                Repro.setLogLevel(4);
                break;

            case "Warn":
                Repro.setLogLevel(5);
                break;

            case "Error":
                Repro.setLogLevel(6);
                break;

            case "None":
                Repro.setLogLevel(7);
                break;

            default:
                break;
        }
    }
    public static void trackWithProperties(String eventName, String jsonString) {
        try {
            Map<String, Object> properties = new HashMap<>();
            JSONObject json = new JSONObject(jsonString);
            // Only top-level keys are copied, so nested objects and arrays go in as the JSONObject
            // or JSONArray values that json.get returns.
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, json.get(key));
            }

            Repro.track(eventName, properties);
        } catch (JSONException e) {
            // Malformed JSON drops the whole event rather than tracking it without properties.
            Log.e("Invalid JSON was passed. No event was tracked.", e);
        }
    }
    public static void setDateUserProfile(String key, long dateInSec) {
        // Seconds become milliseconds, so 1,600,000,000 s becomes 1,600,000,000,000 ms.
        Repro.setDateUserProfile(key, new Date(dateInSec * 1000L));
    }
    public static void onlySetIfAbsentDateUserProfile(String key, long dateInSec) {
        Repro.onlySetIfAbsentDateUserProfile(key, new Date(dateInSec * 1000L));
    }
    public static Map<String, Object> convertJsonStringToMap(String jsonString) {
        return JSONUtils.toMap(jsonString);
    }
}
