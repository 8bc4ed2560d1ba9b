/*
 * Holds process-wide settings in static fields and runs the startup configuration exchange. setup
 * reads an asset file once to fill the shared Env with endpoint URLs, flags and an optional HTTP
 * proxy. configure then either parses a local asset or posts device details to the session config
 * endpoint on ReproThread, and parseResponse copies the reply into the shared Session. Failures
 * that bring back no response body are retried with growing delays, up to three times, and
 * outcomes are reported through Callback.didConfigure, which also resets the shared retry counter.
 * User ID and push registration ID are kept in SharedPreferences; the other values live only in
 * memory.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import io.repro.android.remoteconfig.RemoteConfigStorage;
import io.repro.android.util.HTTPConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Config {

    /**
     * Reads versionName of the host app's own package through PackageManager. When there is no
     * application or the lookup fails, it reports through Assert.assertFailed and returns an empty
     * string, so callers get a string instead of an exception.
     */
    static String getAppVersion() {
        if (Utils.getApplication() == null) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return "";
        }
        try {
            return Utils.getApplication().getPackageManager().getPackageInfo(Utils.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.assertFailed("versionName was not found");
            return "";
        }
    }

    /**
     * Returns the current configuration locale in Locale.toString form, for example "en_US".
     * Returns an empty string when no application is available.
     */
    static String getLocale() {
        if (Utils.getApplication() == null) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return "";
        }
        return Utils.getApplication().getResources().getConfiguration().locale.toString();
    }

    /**
     * Counts as production only when the package manager reports a non-empty installer package
     * name. A null or empty installer, as for an app installed by a tool that records no
     * installer, yields false.
     */
    static boolean isProduction() {
        if (Utils.getApplication() == null) {
            Assert.assertFailed("Utils.getApplication() should not be null");
            return false;
        }
        String installer = Utils.getApplication().getPackageManager()
                .getInstallerPackageName(Utils.getApplication().getApplicationInfo().packageName);
        return installer != null && !installer.isEmpty();
    }

    /**
     * Process-wide credentials and user identity start empty until set. Their accessors below
     * synchronize on the Config class.
     */
    private static String token = "";
    private static String aaid = "";
    private static String userId = "";
    /**
     * Counts consecutive configuration retries. retry increments it and didConfigure resets it to
     * zero, so one counter is shared by every configure chain in the process.
     */
    private static int retryCount = 0;

    static final int maxSession = 5;

    /**
     * Device label sent with the config request: manufacturer and model joined by a comma, with
     * ",emulator" appended when Build.PRODUCT contains "sdk". For example, manufacturer "M" and
     * model "X1" on an emulator give "M,X1,emulator".
     */
    static final String device = Build.MANUFACTURER
            + "," + Build.MODEL
            + (Build.PRODUCT.contains("sdk") ? ",emulator" : "");
    static final String osVersion = Build.VERSION.RELEASE;

    /**
     * Upper bound used by retry. Together with the first attempt, this allows four requests before
     * failure is reported.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Fallback upload interval of 3000 ms. Session.setDataUploadIntervalMills also uses it
     * whenever a non-positive value arrives.
     */
    private static final int DEFAULT_DATA_UPLOAD_INTERVAL_MILLS = 3000;
    /**
     * 1000 * 60 * 3 = 180000 ms, or three minutes.
     */
    private static final int DEFAULT_IN_APP_MESSAGE_REFETCH_INTERVAL_MILLIS = 1000 * 60 * 3;

    /**
     * Live shared settings, filled by parseResponse and setup. sessionDefaults and envDefaults
     * further down are separate instances whose initial values serve only as fallbacks.
     */
    static Session session = new Session();
    public static Env env = new Env();

    static RemoteConfigStorage remoteConfigStorage = new RemoteConfigStorage();

    private final static String REGISTRATION_ID_SHARED_PREFERENCES_NAME = "io.repro.registration_id";
    private final static String REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME = "id";

    /**
     * Endpoint URLs and build flags. Every instance accessor synchronizes on the Env object, so
     * reads on ReproThread see the values written by setup.
     */
    public static final class Env {
        private String type = "production";
        private String localConfig = "";
        private String serverUrl = "https://api.reproio.com";
        private String sessionConfUrl = "https://api.reproio.com/v1/insights/config";
        private String htmlMessageApiUrl = "https://api.reproio.com/v1/internal/native/message";
        private String htmlMessageForwarderApiUrl = "https://api.reproio.com/v1/internal/native/forwarder";
        private String messageListAPIURL = "https://api.reproio.com/v3/internal/in_app_messages";
        private String eventChunkUrl = "https://api.reproio.com/v2/internal/event-chunks";
        private String logUrl = "https://api.reproio.com/v2/internal/sdk/logs";
        private String crashReportUrl = "https://api.reproio.com/v2/internal/sdk/crash-logs";
        private String legacyClipUrl = "https://api.reproio.com/v2/internal/clips";
        private String newsFeedsApiUrl = "https://api.reproio.com/v1/newsfeeds";
        private boolean inAppArchivable = true;

        private boolean shouldCrashOnSoftAssertionFailed = false;
        private boolean showVerboseLog = false;

        /**
         * Static, so every Env instance shares it, envDefaults included. setNetworkProxy and
         * getNetworkProxy both go through this one field.
         */
        public static Proxy networkProxy;

        /**
         * Rebuilds every endpoint by appending a fixed path to one base URL: base "B" gives
         * sessionConfUrl "B/v1/insights/config". It overwrites any URL set individually before it,
         * so per-endpoint setters must run after this call for their values to survive. type,
         * localConfig and the flags are left as they are.
         */
        synchronized void reconfigureAllEndPointsWithServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;

            this.sessionConfUrl          = serverUrl + "/v1/insights/config";
            this.htmlMessageApiUrl       = serverUrl + "/v1/internal/native/message";
            this.htmlMessageForwarderApiUrl = serverUrl + "/v1/internal/native/forwarder";
            this.messageListAPIURL       = serverUrl + "/v3/internal/in_app_messages";
            this.eventChunkUrl           = serverUrl + "/v2/internal/event-chunks";
            this.logUrl                  = serverUrl + "/v2/internal/sdk/logs";
            this.crashReportUrl          = serverUrl + "/v2/internal/sdk/crash-logs";
            this.legacyClipUrl           = serverUrl + "/v2/internal/clips";
            this.newsFeedsApiUrl         = serverUrl + "/v1/newsfeeds";
        }

        synchronized void setNetworkProxy(Proxy networkProxy_) {
            Env.networkProxy = networkProxy_;
        }

        synchronized String getType() {
            return type;
        }

        synchronized String getServerUrl() {
            return serverUrl;
        }

        synchronized void setType(String alt) {
            type = alt;
        }

        synchronized String getLocalConfig() {
            return localConfig;
        }

        synchronized void setLocalConfig(String alt) {
            localConfig = alt;
        }

        synchronized String getSessionConfUrl() {
            return sessionConfUrl;
        }

        synchronized void setSessionConfUrl(String alt) {
            sessionConfUrl = alt;
        }

        synchronized public String getHtmlMessageApiUrl() {
            return htmlMessageApiUrl;
        }

        synchronized void setHtmlMessageApiUrl(String alt) {
            htmlMessageApiUrl = alt;
        }

        synchronized public String getHtmlMessageForwarderApiUrl() {
            return htmlMessageForwarderApiUrl;
        }

        synchronized void setHtmlMessageForwarderApiUrl(String alt) {
            htmlMessageForwarderApiUrl = alt;
        }

        synchronized public String getMessageListAPIURL() {
            return messageListAPIURL;
        }

        synchronized void setMessageListAPIURL(String alt) {
            messageListAPIURL = alt;
        }

        synchronized public String getEventChunkUrl() {
            return eventChunkUrl;
        }

        synchronized void setEventChunkUrl(String alt) {
            eventChunkUrl = alt;
        }

        synchronized String getLogUrl() {
            return logUrl;
        }

        synchronized void setLogUrl(String alt) {
            logUrl = alt;
        }

        synchronized String getCrashReportUrl() {
            return crashReportUrl;
        }

        synchronized void setCrashReportUrl(String alt) {
            crashReportUrl = alt;
        }

        synchronized String getLegacyClipUrl() {
            return legacyClipUrl;
        }

        synchronized void setLegacyClipUrl(String alt) {
            legacyClipUrl = alt;
        }

        synchronized public String getNewsFeedsApiUrl() {
            return newsFeedsApiUrl;
        }

        synchronized void setNewsFeedsApiUrl(String alt) {
            newsFeedsApiUrl = alt;
        }

        synchronized boolean getInAppArchivable() {
            return inAppArchivable;
        }

        synchronized void setInAppArchivable(boolean alt) {
            inAppArchivable = alt;
        }

        synchronized void setShouldCrashOnSoftAssertionFailed(boolean shouldCrashOnSoftAssertionFailed_) {
            shouldCrashOnSoftAssertionFailed = shouldCrashOnSoftAssertionFailed_;
        }

        synchronized boolean getShouldCrashOnSoftAssertionFailed() {
            return shouldCrashOnSoftAssertionFailed;
        }

        synchronized void setShowVerboseLog(boolean showVerboseLog_) {
            showVerboseLog = showVerboseLog_;
        }

        synchronized boolean getShowVerboseLog() {
            return showVerboseLog;
        }

        synchronized public Proxy getNetworkProxy() {
            return Env.networkProxy;
        }
    }

    /**
     * Values received from the config endpoint, replaced field by field on each successful parse.
     * The initial values here are also what parseResponse falls back to for missing keys, through
     * sessionDefaults.
     */
    static final class Session {

        /**
         * Plain mutable holder. Session keeps a single instance and rewrites its fields in place.
         */
        public static class SilverEggSetting {
            public String domain;
            public String merchantId;
        }

        private int appId = 0;
        private boolean trackable = false;
        /**
         * Difference in ms between the server's response time and the local clock, set by
         * parseResponse. It is positive when the server clock is ahead.
         */
        private long timeOffsetMillis = 0;
        private int imageDownloadTimeout  = 0;
        /**
         * Raw remote_config object from the last parsed response, or null when that response had
         * none.
         */
        private JSONObject receivedRawRemoteConfig = null;
        private int dataUploadIntervalMills = DEFAULT_DATA_UPLOAD_INTERVAL_MILLS;
        private String sessionId = "";
        private int insightId = 0;
        private SilverEggSetting silverEgg = new SilverEggSetting();
        private boolean inAppMessageRefetchable = true;
        private int inAppMessageRefetchInterval = DEFAULT_IN_APP_MESSAGE_REFETCH_INTERVAL_MILLIS;
        private boolean allowDataCompression = false;

        synchronized int getAppId() {
            return appId;
        }

        synchronized void setAppId(int alt) {
            appId = alt;
        }

        synchronized boolean getTrackable() {
            return trackable;
        }

        synchronized void setTrackable(boolean alt) {
            trackable = alt;
        }

        synchronized int getImageDownloadTimeout() {
            return imageDownloadTimeout;
        }

        synchronized void setImageDownloadTimeout(int alt) {
            imageDownloadTimeout = alt;
        }

        synchronized long getTimeOffsetMillis() { return timeOffsetMillis; }

        synchronized void setTimeOffsetMillis(long alt) {
            timeOffsetMillis = alt;
        }

        synchronized JSONObject getReceivedRawRemoteConfig() {
            return receivedRawRemoteConfig;
        }

        synchronized void setReceivedRawRemoteConfig(JSONObject alt) {
            receivedRawRemoteConfig = alt;
        }

        synchronized int getDataUploadIntervalMills() {
            return dataUploadIntervalMills;
        }

        /**
         * Non-positive intervals, including the zero from a bad value, fall back to 3000 ms
         * instead of being stored.
         */
        synchronized void setDataUploadIntervalMills(int alt) {
            if (alt <= 0) {
                dataUploadIntervalMills = DEFAULT_DATA_UPLOAD_INTERVAL_MILLS;
            } else {
                dataUploadIntervalMills = alt;
            }
        }

        synchronized boolean getInAppMessageRefetchable() {
            return inAppMessageRefetchable;
        }

        synchronized void setInAppMessageRefetchable(boolean alt) {
            inAppMessageRefetchable = alt;
        }

        synchronized int getInAppMessageRefetchInterval() {
            return inAppMessageRefetchInterval;
        }

        /**
         * Unlike the upload interval, this is stored as given, with no lower bound.
         */
        synchronized void setInAppMessageRefetchInterval(int alt) {
            inAppMessageRefetchInterval = alt;
        }

        synchronized public boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        synchronized void setAllowDataCompression(boolean alt) {
            allowDataCompression = alt;
        }

        synchronized String getSessionId() {
            return sessionId;
        }

        synchronized void setSessionId(String alt) {
            sessionId = alt;
        }

        synchronized int getInsightId() {
            return insightId;
        }

        synchronized void setInsightId(int alt) {
            insightId = alt;
        }

        /**
         * Rewrites the shared SilverEggSetting in place, so a reference obtained earlier from
         * getSilverEgg sees the new values. Missing keys become empty strings through optString. A
         * null argument throws NullPointerException, which is why parseResponse passes an empty
         * object instead.
         */
        synchronized void setSilverEgg(JSONObject silverEggJson) {
            silverEgg.domain = silverEggJson.optString("domain");
            silverEgg.merchantId = silverEggJson.optString("merchant_id");
        }

        /**
         * Returns the live shared holder, not a copy.
         */
        synchronized SilverEggSetting getSilverEgg() {
            return silverEgg;
        }
    }

    /**
     * Starts one configuration attempt. When env names a localConfig asset, the asset is parsed on
     * the calling thread, and success needs both a valid insight section and trackable true.
     * Otherwise the request is built and sent on ReproThread, and the response decides between
     * reporting and retry.
     */
    static void configure(final Callback callback) {
        Log.d("Start configuration (retry: " + retryCount + ")");

        // A non-empty localConfig skips the network entirely, and no retry happens on this path.
        // Any exception, including a missing asset, reports false.
        if (!env.getLocalConfig().isEmpty()) {
            try {
                JSONObject jsonObj = Utils.loadJSON(Utils.getApplication().getAssets().open(env.getLocalConfig()));
                if (jsonObj != null) {
                    Log.v("Config: " + jsonObj.toString(4));
                }
                // Short-circuit evaluation: trackable is read only after parseResponse has
                // succeeded and updated session.
                didConfigure(callback, parseResponse(jsonObj) && Config.session.getTrackable());
            } catch (Exception e){
                Log.e(e.getLocalizedMessage());
                didConfigure(callback, false);
            }
            return;
        }

        // Building and sending the request run on ReproThread, so the caller is not blocked by the
        // HTTP call.
        ReproThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Request body: token, platform, SDK version, device ID, device label, OS version,
                // locale, stored user ID and the first-launch flag. getUserID may read
                // SharedPreferences on its first use.
                final JSONObject obj = new JSONObject(new HashMap<String, Object>() {{
                    put("token"             , Config.getToken());
                    put("os"                , "android");
                    put("sdk_version"       , "5.20.4");
                    put("idfv"              , DeviceID.get());
                    put("device"            , Config.device);
                    put("os_version"        , Config.osVersion);
                    put("locale"            , Config.getLocale());
                    put("user_annotation"   , Config.getUserID());
                    put("is_first_launch"   , Utils.isFirstLaunchWithinInstallDateRange());
                }});
                try {
                    // toString(4) pretty-prints with four-space indentation. A JSONException here
                    // abandons the attempt before any request is sent.
                    Log.v("Parameters: " + obj.toString(4));
                }
                catch (JSONException e) {
                    Log.e("Invalid parameters");
                    return;
                }
                // Uses the session config URL as it stands at send time, so setup must already
                // have applied a custom server for that server to be contacted.
                HTTPConnection.postJSONObject(env.getSessionConfUrl(), null, obj, new HTTPConnection.Callback() {
                    @Override
                    public void onSuccess(InputStream data) {
                        try {
                            JSONObject jsonObj = new JSONObject(Utils.readString(data));
                            Log.v("Config response received.");
                            // A parsed body without an insight object counts as a failed attempt
                            // and is retried. A valid body reports success only when trackable is
                            // true.
                            if (parseResponse(jsonObj)) {
                                didConfigure(callback, session.getTrackable());
                            }
                            else {
                                retry(callback);
                            }
                        }
                        catch (JSONException e) {
                            Log.e("Config: couldn't parse response as json", e);
                            retry(callback);
                        }
                    }

                    @Override
                    public void onError(int statusCode, InputStream data, Throwable throwable) {
                        // Chooses the log message only. Because the check compares exact classes,
                        // IOException subclasses such as SocketTimeoutException are logged as
                        // ordinary failures rather than as unauthorized.
                        if (isMalformed401Response(throwable)) {
                            Log.e("Config failed: Unauthorized token (" + throwable.getLocalizedMessage() + ")");
                        } else if (throwable != null) {
                            Log.e("Config failed: " + throwable.getLocalizedMessage(), throwable);
                        } else {
                            Log.e("Config failed: status: " + statusCode + ", data: " + Utils.readString(data));
                        }

                        // A body from the server, whatever its status, ends the attempt with
                        // false, and so does the plain-IOException case. Only failures with
                        // neither go to retry.
                        if (data != null || isMalformed401Response(throwable)) {
                            didConfigure(callback, false);
                        } else {
                            retry(callback);
                        }
                    }

                    // A plain IOException (not a subclass) is treated as a malformed 401 response.
                    private boolean isMalformed401Response(Throwable throwable) {
                        return throwable != null && throwable.getClass() == IOException.class;
                    }
                });
            }
        });
    }

    /**
     * Copies the config response into the shared session and returns whether it was usable. Keys
     * missing from insight fall back to a fresh Session's initial values, not to what an earlier
     * response set: a reply without "trackable" turns tracking off. It returns false when insight
     * is absent or a step throws; fields copied before the throw stay updated.
     */
    private  static  boolean parseResponse(JSONObject json) {
        Log.config(json);

        // can't use `.getJSONObject` because this might crash when 'insight' key isn't found.
        try {
            JSONObject insight = json.optJSONObject("insight");

            if (insight == null) {
                Assert.assertFailed("Invalid configuration: insight is empty");
                return false;
            }

            // remote_config is taken from the top level, not from insight, and becomes null when
            // absent.
            session.setReceivedRawRemoteConfig(json.optJSONObject("remote_config"));
            session.setAppId(insight.optInt("app_id", sessionDefaults.getAppId()));
            session.setTrackable(insight.optBoolean("trackable", sessionDefaults.getTrackable()));
            session.setImageDownloadTimeout(insight.optInt("image_download_timeout", sessionDefaults.getImageDownloadTimeout()));
            session.setDataUploadIntervalMills(insight.optInt("data_upload_interval", sessionDefaults.getDataUploadIntervalMills()));
            session.setInsightId(insight.optInt("id", sessionDefaults.getInsightId()));
            session.setInAppMessageRefetchable(insight.optBoolean("in_app_message_refetchable", sessionDefaults.getInAppMessageRefetchable()));
            session.setInAppMessageRefetchInterval(insight.optInt("in_app_message_refetch_interval", sessionDefaults.getInAppMessageRefetchInterval()));
            session.setAllowDataCompression(insight.optBoolean("allow_data_compression", sessionDefaults.isAllowDataCompression()));
            // An absent silver_egg becomes an empty object, so both SilverEggSetting fields become
            // empty strings.
            session.setSilverEgg(insight.optJSONObject("silver_egg") == null ? new JSONObject() : insight.optJSONObject("silver_egg"));
            // responded_at is in seconds and is converted to ms before the local clock is
            // subtracted: responded_at 100 with a local time of 99400 ms gives an offset of +600
            // ms. When the key is missing, the fallback is local time truncated to whole seconds,
            // which gives an offset between about -999 and 0 ms.
            session.setTimeOffsetMillis(json.optLong("responded_at", System.currentTimeMillis() / 1000) * 1000 - System.currentTimeMillis());
            return true;
        }
        catch (Exception ex) {
            Assert.assertFailed("Invalid configuration", ex);
            return false;
        }
    }

    /**
     * Ensures setup reads the asset at most once per process. Nothing in this class resets it.
     */
    private static boolean isReady = false;
    /**
     * Reads repro.config.json from assets. "env" names the sub-object that holds "server", "flags"
     * holds switches and "network" an optional proxy. Missing sections become empty objects, so
     * each value falls back to envDefaults. For example,
     * {"env":"staging","staging":{"server":"B"}} sets type "staging" and every endpoint to B plus
     * its path.
     */
    static void setup() {
        if (isReady) {
            return;
        }
        try {
            JSONObject jsonObj = Utils.loadJSON(Utils.getApplication().getAssets().open("repro.config.json"));
            String type = jsonObj.optString("env", envDefaults.getType());

            JSONObject flags = jsonObj.optJSONObject("flags") != null ? jsonObj.optJSONObject("flags") : new JSONObject();
            JSONObject conf = jsonObj.optJSONObject(type) != null ? jsonObj.optJSONObject(type) : new JSONObject();

            String serverUrl = conf.optString("server", envDefaults.getServerUrl());

            Config.env.setType(type);
            Config.env.reconfigureAllEndPointsWithServerUrl(serverUrl);
            Config.env.setLocalConfig(flags.optString("localConfig", envDefaults.getLocalConfig()));
            Config.env.setInAppArchivable(flags.optBoolean("inAppArchivable", true));
            Config.env.setShouldCrashOnSoftAssertionFailed(
                    flags.optBoolean("shouldCrashOnSoftAssertionFailed", envDefaults.getShouldCrashOnSoftAssertionFailed()));
            // The JSON key is showTraceLog, and its value is stored as showVerboseLog.
            Config.env.setShowVerboseLog(flags.optBoolean("showTraceLog", envDefaults.getShowVerboseLog()));

            /*
            {
              "network": {
                  "proxy_host": "proxyserver",
                  "proxy_port": 8080
              }
            }
             */
            if (jsonObj.has("network")) {
                // The proxy block runs after all other env settings. If the host lookup fails
                // (UnknownHostException is an IOException) or proxy_port is missing
                // (JSONException), endpoints and flags stay applied and only the proxy is skipped.
                // A null or absent proxy_host skips the proxy on purpose.
                JSONObject networkJsonObj = jsonObj.getJSONObject("network");
                if (!networkJsonObj.isNull("proxy_host")) {
                    String proxyHost = networkJsonObj.getString("proxy_host");
                    int proxyPort = networkJsonObj.getInt("proxy_port");

                    // getByName resolves the host name now, which can mean a DNS lookup. The proxy
                    // keeps the resolved address, not the name.
                    InetAddress addr = InetAddress.getByName(proxyHost);
                    SocketAddress sockaddr = new InetSocketAddress(addr, proxyPort);
                    Config.env.setNetworkProxy(new Proxy(Proxy.Type.HTTP, sockaddr));
                }
            }
        } catch (JSONException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            // Set in finally, so a missing or broken asset is not read again on later setup calls
            // and the defaults stay in effect. Runtime exceptions still propagate but also mark
            // setup ready.
            isReady = true;
        }
    }

    /**
     * Schedules another configure after the delay from retryInterval, using the count before the
     * increment: retries 1, 2 and 3 wait 3 s, 10 s and 30 s. The increment runs at once, before
     * the delayed run, so the next configure logs the new count. After three retries, the next
     * failure reports false.
     */
    private static void retry(final Callback callback) {
        if (retryCount < MAX_RETRY_COUNT) {
            ReproThread.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    configure(callback);
                }
            }, retryInterval(retryCount));
            retryCount += 1;
        } else {
            Log.e("Failed to retry configuration 3 times");
            didConfigure(callback, false);
        }
    }

    /**
     * Reports the outcome, then resets retryCount so the next configure chain starts from zero.
     */
    private static void didConfigure(Callback callback, boolean ret) {
        callback.didConfigure(ret);
        retryCount = 0;
    }

    /**
     * Delay in ms for a retry index: 0 gives 3000, 1 gives 10000, 2 gives 30000, and any other
     * index gives 60000.
     */
    private static long retryInterval(int count) {
        switch (count) {
            case 0:
                return 3000;
            case 1:
                return 10000;
            case 2:
                return 30000;
            case 3:
                return 1000 * 60;
            default:
                return 1000 * 60;
        }
    }

    /**
     * Ignores null or empty input with a warning. Otherwise it trims through User.trimUid, caches
     * the result in memory and writes it to the io.repro.user preferences under "id" with commit,
     * which blocks until written. It shares the Config class lock with getUserID and the token
     * accessors.
     */
    static synchronized void setUserID(String _userId) {
        if (_userId == null || _userId.equals("")) {
            Log.w("User ID cannot be null or empty");
            return;
        }

        _userId = User.trimUid(_userId);

        Log.i("Set user ID: " + _userId);
        Config.userId = _userId;

        SharedPreferences pref = Utils.getApplication().getSharedPreferences("io.repro.user", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("id", _userId);
        editor.commit();
    }

    /**
     * Loads from preferences only while the cache is empty, so no disk read happens after
     * setUserID. If nothing is stored, it returns "" and reads preferences again on the next call.
     */
    static synchronized String getUserID() {
        if (Config.userId.equals("")) {
            SharedPreferences pref = Utils.getApplication().getSharedPreferences("io.repro.user", 0);
            Config.userId = pref.getString("id", "");
        }
        return Config.userId;
    }

    /**
     * Not synchronized on Config. It relies on Session's own lock.
     */
    public static String getSessionID() {
        return session.getSessionId();
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized boolean isAllowDataCompression() {
        return session.isAllowDataCompression();
    }

    static synchronized void setToken(String alt) {
        Config.token = alt;
    }

    static synchronized String getAAID() {
        return Config.aaid;
    }

    static synchronized void setAAID(String alt) {
        Config.aaid = alt;
    }

    static int getDataUploadIntervalMills() {
        return session.getDataUploadIntervalMills();
    }

    static int getInAppMessageRefetchIntervalMillis() {
        return session.getInAppMessageRefetchInterval();
    }

    static long getTimeOffsetMillis() {
        return session.getTimeOffsetMillis();
    }

    /**
     * Reads from preferences on every call, with no in-memory cache. Returns "" when nothing is
     * stored or no application context is available.
     */
    static synchronized String getPushRegistrationID() {
        Context app = Utils.getApplication();
        if (app == null) {
            Assert.assertFailed("Failed to get push registration ID: can't get context.");
            return "";
        }
        SharedPreferences sharedPreferences = app.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, "");
    }

    /**
     * A null id is stored as an empty string. apply writes asynchronously, unlike the commit in
     * setUserID, but SharedPreferences updates its in-memory map at once, so a later read in the
     * same process sees the value.
     */
    static synchronized void setPushRegistrationID(String id) {
        Context app = Utils.getApplication();
        if (app == null) {
            Assert.assertFailed("Failed to set push registration ID: can't get context.");
            return;
        }

        id = id == null ? "" : id;

        Log.d("Push Registration ID: " + id);

        SharedPreferences.Editor editor = app.getSharedPreferences(REGISTRATION_ID_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(REGISTRATION_ID_SHARED_PREFERENCES_KEY_NAME, id);
        editor.apply();
    }

    /**
     * Fresh instances whose initial values are the fallbacks read by parseResponse and setup.
     */
    private final static Session sessionDefaults = new Session();
    private final static Env envDefaults = new Env();

    /**
     * Called with true only when a config was parsed and its trackable flag is true, and with
     * false otherwise.
     */
    interface Callback {
        void didConfigure(boolean ret);
    }
}
