/*
 * Holds remote config in three layers: local defaults set by the app, data fetched from the
 * server, and activated data that lookups actually read. handleReceivedRemoteConfig stores a
 * server response as fetched data. If a fetch listener is waiting, it is told SUCCESS; otherwise
 * the data is activated at once. activateFetched promotes fetched data to active, saves it to
 * SharedPreferences and tracks one event per valid campaign. Lookups prefer active values over
 * local defaults. A fetch timeout runs on a single-thread scheduler, and listeners are always
 * posted to the main looper. Shared state is guarded by synchronizing on this instance.
 */
package io.repro.android.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.actor.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so the object itself can be scheduled as the fetch-timeout task.
 */
public final class RemoteConfigStorage implements Runnable{
    // Fields

    public static final RemoteConfigStorage storage = new RemoteConfigStorage();

    // Preference keys for the stored remote config data
    public static final String USER_PREF_REMOTE_CONFIG_ENTRIES = "RemoteConfigEntries";
    public static final String USER_PREF_REMOTE_CONFIG_CAMPAIGNS = "RemoteConfigCampaigns";

    /**
     * Created in the constructor and wraps this instance.
     */
    public RemoteConfigExternal externalInterface;

    // Remote config data coming from local defaults set by the library user.
    // Used as a default, if no server config matches the request exactly.
    private JSONObject localDefaultRemoteConfig;

    // Remote config data coming from a server request.
    private JSONObject fetchedRemoteConfig;

    // Campaign data coming from a server request. Activated when activateFetch is called.
    private JSONArray fetchedCampaigns;

    // Activated remote config data. Should be prioritized over local defaults on request.
    private JSONObject activeRemoteConfig;

    // Activated campaign data. Tracked and kept on disk.
    private JSONArray activeCampaigns;


    // static sub classes

    public static class Campaign {
        static final String CAMPAIGN_ID_KEY = "campaign_id";
        static final String VARIANT_ID_KEY = "variant_id";
        static final String CONTROL_GROUPS_KEY = "control_group";

        String campaignId;
        String variantId;
        String controlGroup;

        /**
         * optString with a null fallback yields null for an absent key. campaign_id and variant_id
         * are required, while control_group may be missing. For example,
         * {"campaign_id":"1","variant_id":"2"} gives controlGroup null.
         */
        Campaign(JSONObject o) throws Exception {
            campaignId = o.optString(CAMPAIGN_ID_KEY, null);
            variantId = o.optString(VARIANT_ID_KEY, null);
            controlGroup = o.optString(CONTROL_GROUPS_KEY, null);

            if (campaignId == null) {
                throw new Exception("Campaign json data did not contain: '" + CAMPAIGN_ID_KEY + "'");
            }
            if (variantId == null) {
                throw new Exception("Campaign json data did not contain: '" + VARIANT_ID_KEY + "'");
            }
        }

        @Override
        public String toString() {
            String cg = "(null)";
            if (controlGroup != null) {
                cg = controlGroup;
            }
            return String.format("RemoteConfigCampaignData: %s = '%s', %s = '%s', %s = '%s'",
                    CAMPAIGN_ID_KEY, campaignId, VARIANT_ID_KEY, variantId, CONTROL_GROUPS_KEY, cg);
        }

        @NonNull
        public Map<String, Object> asPropertiesMap() {
            HashMap<String, Object> props = new HashMap<>();

            props.put(CAMPAIGN_ID_KEY, campaignId);
            props.put(VARIANT_ID_KEY, variantId);
            if (controlGroup != null) {
                props.put(CONTROL_GROUPS_KEY, controlGroup);
            }
            return props;
        }
    }

    // fetch handling members

    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The pending timeout task. It is cancelled by a new fetch, by resetFetchCycle and by
     * forceReset. cancel(false) does not interrupt a run already in progress.
     */
    private ScheduledFuture<?> timer;
    /**
     * Holds a listener only until it is consumed. safeCallAndResetFetchCallbackWithStatus clears
     * it before posting, so it fires once.
     */
    private RemoteConfigListener fetchCallback;
    /**
     * Becomes true once a server response has been stored. It makes later fetch calls answer
     * ALREADY_FETCHED at once, until resetFetchCycle or forceReset clears it.
     */
    private boolean alreadyFetchedThisSession = false;

    // Other

    private final static int SUPPORTED_API_VER_USER_MANAGER = 24; // Android 7.0

    // Constructor

    public RemoteConfigStorage() {
        // Loading the saved active data here means values from an earlier activation are available
        // before any fetch this session. If preferences are locked or empty, both fields start as
        // null.
        externalInterface = new RemoteConfigExternal(this);

        // Load the activated remote config from disk
        activeRemoteConfig = loadRemoteConfigFromDisk();
        activeCampaigns = loadCampaignDataFromDisk();
    }

    // Reset

    public synchronized void forceReset(Boolean includeLocal) {
        // Delete stored data, and local defaults if requested.
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            // Clears every key in the "io.repro.remoteconfig" file, which holds both the saved
            // entries and the saved campaigns.
            pref.edit().clear().apply();
        }
        if (includeLocal)
            localDefaultRemoteConfig = null;

        // Also drop anything in memory
        fetchedCampaigns = null;
        fetchedRemoteConfig = null;
        activeRemoteConfig = null;
        activeCampaigns = null;
        fetchCallback = null;
        alreadyFetchedThisSession = false;
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }

    // Preferences and local defaults logic

    @Nullable
    private SharedPreferences getPreferences() {
        // From API 24, it returns null while the user is locked, because preferences can't be read
        // then. Every caller checks for null.
        Application app = Utils.getApplication();
        SharedPreferences pref = null;

        // Preferences can't be read while the user is locked
        if (Build.VERSION.SDK_INT >= SUPPORTED_API_VER_USER_MANAGER) {
            UserManager userManager = (UserManager) app.getSystemService(Context.USER_SERVICE);
            if (null != userManager && userManager.isUserUnlocked()) {
                pref = app.getSharedPreferences("io.repro.remoteconfig", Context.MODE_PRIVATE);
            }
        } else {
            pref = app.getSharedPreferences("io.repro.remoteconfig", Context.MODE_PRIVATE);
        }
        return pref;
    }

    @Nullable
    private JSONObject loadRemoteConfigFromDisk() {
        SharedPreferences pref = getPreferences();
        if (null == pref) {
            Log.w("loadRemoteConfigFromDisk failed: Can't access user preferences");
            return null;
        }

        String data = pref.getString(USER_PREF_REMOTE_CONFIG_ENTRIES, null);

        if (null == data) {
            return null;
        }

        // A stored string that fails to parse is treated the same as nothing stored.
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private JSONArray loadCampaignDataFromDisk() {
        SharedPreferences pref = getPreferences();
        if (null == pref) {
            Log.w("loadCampaignDataFromDisk failed: Can't access user preferences");
            return null;
        }

        String data = getPreferences().getString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, null);

        if (null == data) {
            return null;
        }

        try {
            return new JSONArray(data);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void setLocalDefaults(JSONObject jsonObj) {
        localDefaultRemoteConfig = jsonObj;
    }

    @Nullable
    public synchronized Object getLocalDefaultValue(String key) {
        // opt returns null for a missing key.
        return (localDefaultRemoteConfig == null)? null : localDefaultRemoteConfig.opt(key);
    }

    // Request handling

    @Nullable
    public synchronized Object resolveRequest(String key) {
        // Try as much as possible to return something non nil.
        if(activeRemoteConfig != null){
            Object tmp = activeRemoteConfig.opt(key);
            if (null != tmp){
                return tmp;
            }
        }
        return getLocalDefaultValue(key);
    }

    // Fetch logic

    public void handleReceivedRemoteConfig(@Nullable JSONObject receivedRemoteConfig) {
        // Parsing happens outside the lock. A missing "campaigns" array becomes empty and missing
        // "entries" becomes an empty object. Both fetched fields are therefore always non-null
        // afterwards, and activating an entries-less response clears the active values.
        if (receivedRemoteConfig == null) {
            Log.d("Configuration did not contain a remote config. Won't touch remote config code");
            return;
        }

        JSONArray campaigns = receivedRemoteConfig.optJSONArray("campaigns");
        JSONObject payload = receivedRemoteConfig.optJSONObject("entries");

        if (campaigns == null) {
            Log.d("Received remote config with no active campaigns");
            campaigns = new JSONArray();
        } else {
            Log.d("Received remote config with active campaigns: " + campaigns.toString());
        }

        if (payload == null) {
            Log.d("Received remote config with no payload. Illegal. Will reset");
            payload = new JSONObject();
        }

        Log.d("Received remote config: " + payload.toString());

        synchronized (this) {
            alreadyFetchedThisSession = true;
            fetchedCampaigns = campaigns;
            fetchedRemoteConfig = payload;

            // If a fetch callback was set, notify it. Otherwise, the fetched data
            // is activated right away.
            if(fetchCallback != null) {
                safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.SUCCESS);
            } else {
                activateFetched(); // this will handle tracking for campaigns
            }
        }
    }

    @NonNull
    private String fetchStatusToString(RemoteConfigListener.FetchStatus status) {
        switch (status) {
            case SUCCESS: return "SUCCESS";
            case TIMEOUT_REACHED: return "TIMEOUT REACHED";
            case ALREADY_FETCHED: return "ALREADY FETCHED";
            default: return "UNKNOWN";
        }
    }

    /**
     * Taking the listener and clearing it under the lock makes success and timeout race safely:
     * whichever arrives first fires, and the other finds null. Posting to the main looper runs the
     * listener on the main thread, even when the timeout fires on the scheduler thread.
     */
    private synchronized void safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus status) {
        if (fetchCallback != null) {
            final RemoteConfigListener fetchCallbackCopy = fetchCallback;
            fetchCallback = null;
            Log.d("Will execute a custom set remote config callback, with status: " + fetchStatusToString(status));

            Runnable callbackRunnable = new Runnable(){
                @Override
                public void run() {
                    fetchCallbackCopy.onCompletion(status);
                }
            };

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(callbackRunnable);
        }
    }

    /**
     * A new call replaces any earlier listener without calling it. With timeout 3000, run fires
     * TIMEOUT_REACHED after 3 seconds unless a response arrives first. With timeout 0 or less, no
     * timer is set, and the listener waits for the response.
     */
    public synchronized void fetch(long timeout, RemoteConfigListener completionHandler) {
        // Abort old callback
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }

        // Save callback
        fetchCallback = completionHandler;

        // Immediately execute if we already saw a fetch this session
        if (alreadyFetchedThisSession) {
            Log.d("A custom remote config callback handler was set, but rc was already fetched this session. Execute immediately");
            safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.ALREADY_FETCHED);
            return;
        }

        // Wait for a timeout before executing the callback
        if (timeout > 0 ) {
            Log.d("A custom remote config callback handler callback was set, with timeout: " + String.valueOf(timeout));
            timer = this.scheduler.schedule(this, timeout, TimeUnit.MILLISECONDS);
        } else {
            Log.d("A custom remote config callback handler callback was set, with no timeout");
        }
    }

    @Override
    public void run() {
        // Runs on the scheduler thread when the timeout from fetch expires.
        safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.TIMEOUT_REACHED);
    }

    public synchronized boolean activateFetched() {
        // Both fetched fields are cleared after activation, so a second call without a new
        // response returns false.
        if ((fetchedCampaigns == null) || (fetchedRemoteConfig == null)) {
            Log.d("'activateFetched' called but no fetched remote config found. Ignoring.'");
            return false;
        }
        Log.d("Previously fetched remote config will get activated.");

        // Activate
        activeCampaigns = fetchedCampaigns;
        activeRemoteConfig = fetchedRemoteConfig;
        fetchedCampaigns = null;
        fetchedRemoteConfig = null;

        // Store to disk
        SharedPreferences pref = getPreferences();
        if (null != pref) {
            SharedPreferences.Editor spe = pref.edit();
            spe.putString(USER_PREF_REMOTE_CONFIG_ENTRIES, activeRemoteConfig.toString());
            spe.putString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, activeCampaigns.toString());
            // apply writes asynchronously, but the in-memory active fields are already updated for
            // lookups.
            spe.apply();
        }

        // Track campaign activation
        for (Campaign camp : parseCampaigns(activeCampaigns)) {
            Stage.stage().tracker().trackInternalEventGetRemoteConfigWithProperties(camp.asPropertiesMap());
        }
        return true;
    }

    @NonNull
    private List<Campaign> parseCampaigns(@Nullable JSONArray campaigns) {
        if (campaigns == null || campaigns.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList<Campaign> campList = new ArrayList<>();
        for (int i=0; i<campaigns.length(); i++) {
            try {
                campList.add(new Campaign(campaigns.getJSONObject(i)));
            } catch (Exception e) {
                Log.e("Failure while parsing remote config campaign json data: " + e.toString());
            }
        }
        return campList;
    }

    /**
     * Allows the next fetch to wait for a new response again, while keeping all fetched, active
     * and default data.
     */
    public synchronized void resetFetchCycle() {
        alreadyFetchedThisSession = false;
        fetchCallback = null;
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }

    @NonNull
    public synchronized Map<String,RemoteConfigValue> getAllValuesWithPrefix(String prefix) {
        HashMap<String,RemoteConfigValue> res = new HashMap<>();
        if(localDefaultRemoteConfig != null){
            Iterator<String> itr = localDefaultRemoteConfig.keys();
            while (itr.hasNext()){
                String key = itr.next();
                String val = localDefaultRemoteConfig.optString(key, null);
                if(key.startsWith(prefix) && val != null){
                    res.put(key, new RemoteConfigValueSimple(val));
                }
            }
        }
        if(activeRemoteConfig != null){
            Iterator<String> itr = activeRemoteConfig.keys();
            while (itr.hasNext()){
                String key = itr.next();
                String val = activeRemoteConfig.optString(key, null);
                if(key.startsWith(prefix) && val != null){
                    res.put(key, new RemoteConfigValueSimple(val));
                }
            }
        }
        return res;
    }
}
