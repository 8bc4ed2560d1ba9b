package io.repro.android;

import android.app.Application;

/**
 * The test host: an app that sets the SDK up from its onCreate, as apps do. Its
 * assets/repro.config.json points the SDK at the backend stand-in that Backend starts.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Repro.setup(this, Backend.TOKEN);
    }
}
