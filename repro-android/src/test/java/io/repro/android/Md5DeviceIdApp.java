package io.repro.android;

import android.provider.Settings;

/** The test app on a device with an ANDROID_ID, with meta-data io.repro.android.DeviceID.Mode = ANDROID_ID_MD5. */
public class Md5DeviceIdApp extends TestApp {
    static final String ANDROID_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Backend.metaData(this).putString(DeviceID.Mode.METADATA_KEY, "ANDROID_ID_MD5");
        super.onCreate();
    }
}
