package io.repro.android.remoteconfig;

import java.util.Map;

/**
 * RemoteConfig is the interface for remote config.
 */
public interface RemoteConfig {
    // Methods for Configure

    /**
     * Starts the remote config fetch.
     * @param timeout Timeout in milliseconds.
     * @param callback Will be executed when fetch is completed, or if it times out.
     */
    public void fetch(long timeout, final RemoteConfigListener callback);

    /**
     * Activates the previously fetched remote config.
     */
    public boolean activateFetched();

    /**
     * Sets default values for remote config.
     * @param map Map of default values.
     */
    public void setDefaultsFromMap(Map<String,Object> map);

    /**
     * Loads default values from file with JSON data.
     * @param path The path of the file.
     * @return Whether the file is loaded successfully.
     */
    public boolean setDefaultsFromJsonFile(String path);

    /**
     * Loads default values from string literal
     * @param data String of JSON data.
     * @return Whether the json data string is loaded successfully.
     */
    public boolean setDefaultsFromJsonString(String data);

    // Methods for Accessing Remote Config Values


    /**
     * Get all remote config values.
     *
     * Note that if remote config fetch failed for some reason (network failure etc),
     * remote config values fall back to local defaults.
     *
     * @return Map of remote config values.
     */
    public Map<String,RemoteConfigValue> getAllValues();

    /**
     * Get a single remote config value.
     *
     * Note that if remote config fetch failed for some reason (network failure etc),
     * remote config values fall back to local defaults.
     *
     * @param key The key for which you want to get the value.
     * @return A remote config value. If there is no value it returns a value with no content.
     */
    public RemoteConfigValue get(String key);

    /**
     * Get all remote config values with specific prefix
     *
     * Note that if remote config fetch failed for some reason (network failure etc),
     * remote config values fall back to local defaults.
     *
     * @param prefix Prefix of keys that you want to get.
     * @return Map of remote config values with a key which is beginning with the specified prefix.
     */
    public Map<String,RemoteConfigValue> getAllValuesWithPrefix(String prefix);

    /**
     * Get a single remote config local default value.
     *
     * @param key The key for which you want to get the value.
     * @return A remote config value. If there is no value it return a value with no content.
     */
    public RemoteConfigValue getLocalDefaultValue(String key);

    // utils

    /**
     * Reset shared preference, fetched and active data, timers and local defaults.
     */
    public void forceReset();
}
