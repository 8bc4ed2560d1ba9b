package io.repro.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;

/** The test app on a device with an ANDROID_ID, with meta-data io.repro.android.DeviceID.Mode = ANDROID_ID_MD5. */
public class Md5DeviceIdApp extends TestApp {
    static final String ANDROID_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ApplicationInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(DeviceID.Mode.METADATA_KEY, "ANDROID_ID_MD5");
        super.onCreate();
    }
}
