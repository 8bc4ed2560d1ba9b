/*
 * Application subclass that starts Repro without a token when it is created;
 * Cocos2dxBridge.startSession supplies the token later.
 */
package io.repro.android;

import android.app.Application;

@SuppressWarnings("unused")
public class Cocos2dxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Cocos2dxBridge.setupWithoutToken(this);
    }
}
