package io.repro.example;

import android.app.Application;

import io.repro.android.Repro;

/** The app sets the SDK up once, from its Application. */
public class ExampleApplication extends Application {
    /** The API token of app 1001 on the backend (the stand-in's shipped data). */
    public static final String TOKEN = "3f1c2a8e-5b7d-4c9e-9a61-2d4e8f0b7c15";

    @Override
    public void onCreate() {
        super.onCreate();
        Repro.setup(this, TOKEN);
    }
}
