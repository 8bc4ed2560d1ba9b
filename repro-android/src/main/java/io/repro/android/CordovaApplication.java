/*
 * Application subclass that starts Repro without a token when it is created;
 * CordovaBridge.startSession supplies the token later.
 */
package io.repro.android;

import android.app.Application;

@SuppressWarnings("unused")
public class CordovaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CordovaBridge.setupWithoutToken(this);
    }
}
