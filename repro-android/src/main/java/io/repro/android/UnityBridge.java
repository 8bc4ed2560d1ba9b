/*
 * Thin static entry points that forward to Repro, converting values that arrive as a token string,
 * epoch milliseconds or JSON text.
 */
package io.repro.android;

import android.app.Application;

import io.repro.android.util.JSONUtils;

import java.util.Date;
import java.util.Map;

public final class UnityBridge {
    public static void setupWithoutToken(Application application) {
        Repro.setupWithoutToken(application);
    }

    public static void startSession(String token) {
        Repro.delayedTokenOnlySetup(token);
    }

    /**
     * The long is treated as milliseconds since the Unix epoch, as Date(long) expects.
     */
    public static void setDateUserProfile(String key, long unixTimeMills) {
        Repro.setDateUserProfile(key, new Date(unixTimeMills));
    }

    public static Map<String, Object> convertJsonStringToMap(String jsonString) {
        return JSONUtils.toMap(jsonString);
    }
}
