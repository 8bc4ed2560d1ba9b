/*
 * Reads the device's ANDROID_ID from secure settings using the application that Utils holds, and
 * returns an empty string after a soft assertion when the setting is null.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.provider.Settings;

public final class AndroidID {
    @SuppressLint("HardwareIds")
    static String get() {
        String androidID = Settings.Secure.getString(Utils.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            Assert.assertFailed("androidID should not be null");
            return "";
        }

        return androidID;
    }
}
