/*
 * Records the wrapping platform, platform version, runtime version and bridge version from a
 * caller-supplied map and forwards them to the chunk uploader obtained from Stage.stage(). The
 * values live in static fields that each call overwrites.
 */
package io.repro.android;

import io.repro.android.actor.Stage;

import java.util.Map;

public class SubSDKUtils {
    private static String sPlatform;
    private static String sPlatformVersion;
    private static String sRuntimeVersion;
    private static String sBridgeVersion;

    public static String SUB_SDK_PLATFORM_NAME_KEY = "sub_sdk_platform";
    public static String SUB_SDK_PLATFORM_VERSION_KEY = "sub_sdk_platform_version";
    public static String SUB_SDK_RUNTIME_VERSION_KEY = "sub_sdk_runtime_version";
    public static String SUB_SDK_BRIDGE_VERSION_KEY = "sub_sdk_bridge_version";

    /**
     * Missing or non-string entries become null rather than failing, so a partly filled map still
     * reaches includePlatformIdentifier.
     */
    public static void setPlatformSpecificRuntimeValues(Map<String, Object> values) {
        sPlatform = getStringSafely(values, SUB_SDK_PLATFORM_NAME_KEY);
        sPlatformVersion = getStringSafely(values, SUB_SDK_PLATFORM_VERSION_KEY);
        sRuntimeVersion = getStringSafely(values, SUB_SDK_RUNTIME_VERSION_KEY);
        sBridgeVersion = getStringSafely(values, SUB_SDK_BRIDGE_VERSION_KEY);

        // Set the including platform identifier to chunk uploader.
        Stage.stage().chunkUploader().includePlatformIdentifier(sPlatform, sPlatformVersion, sBridgeVersion, sRuntimeVersion );
    }

    /**
     * A null map makes map.get throw NullPointerException, which is caught and turned into null. A
     * ClassCastException from a non-String value is handled the same way.
     */
    private static String getStringSafely(Map<String, Object> map, String key) {
        try {
            Object value = map.get(key);
            if (value == null) {
                return null;
            } else {
                return (String)value;
            }
        } catch (NullPointerException ne) {
            Log.d("setPlatformSpecificRuntimeValues: a null key has received");
            return null;
        } catch (ClassCastException ce) {
            Log.d("setPlatformSpecificRuntimeValues: Failed to cast the value for key: " + key);
            return null;
        }
    }
}
