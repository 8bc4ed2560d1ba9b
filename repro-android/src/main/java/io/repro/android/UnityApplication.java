/*
 * Application subclass that starts the SDK without a token as soon as the app is created.
 */
package io.repro.android;

import android.app.Application;

public class UnityApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UnityBridge.setupWithoutToken(this);
    }
}
