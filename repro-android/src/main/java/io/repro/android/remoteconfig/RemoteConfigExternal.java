/*
 * Implements the public RemoteConfig calls as thin checks and conversions in front of the shared
 * RemoteConfigStorage, which holds all state. fetch and activateFetched do nothing while the user
 * is opted out. Default values arrive as a map, a JSON file or a JSON string, and each replaces
 * the storage's whole local-default object. Lookups reject null keys and wrap the raw stored value
 * in RemoteConfigValueSimple.
 */
package io.repro.android.remoteconfig;

import io.repro.android.Log;
import io.repro.android.OptInStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public implementation of RemoteConfig.
 *
 * This class in turn delegates to RemoteConfigStorage.
 */
public class RemoteConfigExternal implements RemoteConfig {

    /**
     * Set once by the constructor. RemoteConfigStorage passes itself here, so every call below
     * operates on that instance.
     */
    RemoteConfigStorage mStorage = null;

    // Constructor

    RemoteConfigExternal(RemoteConfigStorage storage) {
        mStorage = storage;
    }

    // implements RemoteConfig

    @Override
    public void fetch(long timeout, final RemoteConfigListener callback) {
        // When opted out, the listener is never called, because the method returns before storage
        // can register it.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore remote config fetch: end user opted out.");
            return;
        }

        mStorage.fetch(timeout, callback);
    }

    @Override
    public boolean activateFetched() {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore remote config activateFetched: end user opted out.");
            return false;
        }

        return mStorage.activateFetched();
    }

    @Override
    public void setDefaultsFromMap(Map<String, Object> map) {
        // The map is converted in one step, and the result replaces any defaults set earlier
        // instead of being merged into them.
        JSONObject data = new JSONObject(map);
        mStorage.setLocalDefaults(data);
    }

    @Override
    public boolean setDefaultsFromJsonFile(String path) {
        // A missing file returns false without logging. Read errors are logged and also return
        // false. Malformed JSON is reported by setDefaultsFromJsonString.
        String jsonStr = "";
        try {
            File file = new File(path);
            if(!file.exists()){
                return false;
            }
            BufferedReader reader = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so a newline is added back after each line.
                    // JSON treats these newlines as whitespace.
                    sb.append(line).append("\n");
                }
            } finally {
                reader.close();
            }
            jsonStr = sb.toString();
            return setDefaultsFromJsonString(jsonStr);
        } catch (IOException e) {
            Log.e("Failed to load JSON data from file (" + path + ").");
            return false;
        }
    }

    @Override
    public boolean setDefaultsFromJsonString(String jsonStr) {
        try{
            mStorage.setLocalDefaults(new JSONObject(jsonStr));
            return true;
        } catch (JSONException e){
            Log.e("Failed to load JSON data from string.");
            return false;
        }
    }

    @Override
    public Map<String,RemoteConfigValue> getAllValues() {
        // A null prefix becomes "" in getAllValuesWithPrefix, and every key starts with "", so all
        // keys are returned.
        return getAllValuesWithPrefix(null);
    }

    @Override
    public RemoteConfigValue get(String key) {
        if(key == null){
            Log.e("Remote config lookup key can't be null");
            return new RemoteConfigValueSimple(null);
        }
        // Storage checks the activated config first and then the local defaults. A null result
        // still becomes a value object whose asString is null.
        Object res = mStorage.resolveRequest(key);
        if(res == null){
            Log.w("Remote config or local defaults both did not contain a value for key: " + key);
        }
        return new RemoteConfigValueSimple(res);
    }

    @Override
    public Map<String,RemoteConfigValue> getAllValuesWithPrefix(String prefix) {
        return mStorage.getAllValuesWithPrefix(prefix != null ? prefix : "");
    }

    @Override
    public RemoteConfigValue getLocalDefaultValue(String key){
        if(key == null){
            Log.e("Remote config lookup key can't be null");
            return new RemoteConfigValueSimple(null);
        }
        return new RemoteConfigValueSimple(mStorage.getLocalDefaultValue(key));
    }

    @Override
    public void forceReset() {
        // Passing true also drops the local defaults, unlike a reset that keeps them.
        mStorage.forceReset(true);
    }
}
