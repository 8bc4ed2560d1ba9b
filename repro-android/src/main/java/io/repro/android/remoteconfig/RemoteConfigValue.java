package io.repro.android.remoteconfig;

import androidx.annotation.Nullable;

/**
 * Represents remote config values returned by {@link RemoteConfig} methods.
 */
public interface RemoteConfigValue {
    /**
     * Null when no value exists for the key or it is not a string.
     */
    @Nullable
    public String asString();
}
