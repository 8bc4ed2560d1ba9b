/*
 * Static entry points for a Cordova host that forward setup, the delayed token and date profile
 * values to Repro.
 */
package io.repro.android;

import android.app.Application;

import java.util.Date;

@SuppressWarnings("unused")
public class CordovaBridge {
    public static void setupWithoutToken(Application application) {
        Repro.setupWithoutToken(application);
    }
    public static void startSession(String token) {
        Repro.delayedTokenOnlySetup(token);
    }
    /**
     * Unlike the Cocos2d-x bridge, this time is already in milliseconds since the epoch and is
     * passed on unscaled.
     */
    public static void setDateUserProfile(String key, long unixTimeMills) {
        Repro.setDateUserProfile(key, new Date(unixTimeMills));
    }
}
