/*
 * Produces the device identifier: the raw ANDROID_ID, a salted MD5 of it, or UUID.get(), chosen by
 * manifest meta-data. Mode reads the choice once and caches it for the process, Salt derives an
 * MD5 hex salt from a manifest value or the package name, and Hash does the hex digest. Failures
 * on the ANDROID_ID paths fall back to UUID.get() after a soft assertion, which throws instead
 * when crashing on assertions is enabled.
 */
package io.repro.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Device ID types:
 *  1. ANDROID_ID
 *  2. ANDROID_ID_MD5
 *     Salted MD5 hash of ANDROID_ID
 *  3. UUID
 */
public final class DeviceID {
    public static String get(Application application) {
        Mode.Value mode = Mode.get(application);
        Log.v("Device ID mode: " + mode);
        switch (mode) {
            case ANDROID_ID:
                return getAndroidID();

            case ANDROID_ID_MD5:
                return getMD5AndroidID(application);

            case UUID:
                return UUID.get();

            default:
                Assert.assertFailed("Invalid Device ID mode: fallback to UUID");
                return UUID.get();
        }
    }

    private static String getAndroidID() {
        String androidID = AndroidID.get();
        // AndroidID.get signals a null setting with an empty string, which is why emptiness is the
        // check here.
        if (androidID.isEmpty()) {
            Assert.assertFailed("Failed to get valid ANDROID_ID: fallback to UUID");
            return UUID.get();
        }

        return androidID;
    }

    private static String getMD5AndroidID(Application application) {
        String androidID = AndroidID.get();
        if (androidID.isEmpty()) {
            Assert.assertFailed("Failed to get valid ANDROID_ID: fallback to UUID");
            return UUID.get();
        }

        // The MD5 input is the salt's hex followed by the ANDROID_ID. The result is empty here
        // only if the algorithm is unavailable, since the ANDROID_ID was already checked to be
        // non-empty.
        final String hashedAndroidID = Hash.compute(androidID, Salt.get(application), "MD5");
        if (hashedAndroidID.isEmpty()) {
            Assert.assertFailed("Failed to compute hashed ANDROID_ID: fallback to UUID");
            return UUID.get();
        }

        return hashedAndroidID;
    }

    public static class Mode {
        public enum Value {
            ANDROID_ID,
            ANDROID_ID_MD5,
            UUID
        }

        private static final Value DEFAULT_VALUE = Value.ANDROID_ID;
        private static final boolean DEFAULT_VALUE_OLD = true;

        private static Value sValue = null;

        public static final String METADATA_KEY = "io.repro.android.DeviceID.Mode";
        public static final String METADATA_KEY_OLD = "io.repro.android.CollectAndroidId";

        public static synchronized Value get(Application application) {
            if (sValue == null) {
                // The default is stored before meta-data is read, so an exception below still
                // leaves a cached value, and later calls don't retry.
                sValue = DEFAULT_VALUE;

                try {
                    Bundle metaData = Utils.getMetaData(application);
                    if (metaData != null) {
                        // The newer key wins when both keys are present.
                        if (metaData.containsKey(METADATA_KEY)) {
                            // Override the default value if conf exists.
                            final String strMode = metaData.getString(METADATA_KEY);
                            // The value must be an exact constant name such as ANDROID_ID_MD5. An
                            // unknown name throws IllegalArgumentException, and a missing or
                            // non-string value gives null, which valueOf rejects with
                            // NullPointerException; both are caught below.
                            sValue = Value.valueOf(strMode);
                        } else if (metaData.containsKey(METADATA_KEY_OLD)) {
                            Log.w("Found deprecated metadata 'io.repro.android.CollectAndroidId' in AndroidManifest.xml: use 'io.repro.android.DeviceID.Mode' instead.");

                            // A value that is absent or not a boolean counts as true and keeps
                            // ANDROID_ID; only false switches to UUID.
                            final boolean collectAndroidID = metaData.getBoolean(METADATA_KEY_OLD, DEFAULT_VALUE_OLD);
                            if (collectAndroidID) {
                                sValue = Value.ANDROID_ID;
                            } else {
                                sValue = Value.UUID;
                            }
                        }
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.e("Failed to get DeviceID mode: fallback to " + DEFAULT_VALUE, e);
                }
            }

            return sValue;
        }
    }

    public static class Salt {
        public static final String METADATA_KEY = "io.repro.android.DeviceID.Salt";

        private static final String RAW_SALT_PREFIX = "repro:";

        static String get(Application app) {
            // The salt is the MD5 hex of "repro:" plus the raw salt, for example "repro:" followed
            // by the package name. When MD5 is available it is 32 hex characters.
            return Hash.compute(RAW_SALT_PREFIX + getRawSalt(app), "", "MD5");
        }

        public static String getRawSalt(Application application) {
            Bundle metaData = Utils.getMetaData(application);
            // A manifest salt overrides the package name; a non-string value logs a warning and
            // falls through to the package name.
            if (metaData != null && metaData.containsKey(METADATA_KEY)) {
                final String salt = metaData.getString(METADATA_KEY);
                if (salt != null) {
                    return salt;
                } else {
                    Log.w("Failed to get raw salt for hash: invalid meta-data 'io.repro.android.DeviceID.Salt'");
                }
            }

            final ApplicationInfo appInfo = application.getApplicationInfo();
            if (appInfo != null && appInfo.packageName != null) {
                return appInfo.packageName;
            }

            // Returns empty only when neither source exists; Salt.get then hashes the prefix
            // alone, so the salt still isn't empty.
            Assert.assertFailed("Failed to get raw salt for hash.");
            return "";
        }
    }

    public static class Hash {
        public static String compute(String data, String salt, String algorithm) {
            if (data == null || data.isEmpty()) {
                Assert.assertFailed("Invalid input to hash computation");
                return "";
            }

            String input;
            // A null salt hashes the data alone, and an empty salt has the same effect.
            if (salt == null) {
                input = data;
            } else {
                input = salt + data;
            }

            MessageDigest md;
            try {
                md = MessageDigest.getInstance(algorithm);
                // The string is encoded with the platform's default charset.
                md.update(input.getBytes());

                byte[] digest = md.digest();

                return byteToHexString(digest);
            } catch (NoSuchAlgorithmException e) {
                Assert.assertFailed("Failed to compute hash:", e);
                return "";
            }
        }

        private static String byteToHexString(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (byte b: bytes) {
                // Masking with 0xFF removes sign extension, so byte -1 becomes ff instead of
                // ffffffff, and the padding turns 10 into 0a. MD5's 16 bytes therefore give 32
                // characters.
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = "0" + h;
                builder.append(h);
            }
            return builder.toString();
        }
    }
}
