/*
 * Gives public access to the Application that Utils holds.
 */
package io.repro.android;

import android.app.Application;

public class BridgeUtils {
    public static Application getApplication() {
        return Utils.getApplication();
    }
}
