/*
 * Parses the server's JSON configuration response once, in the constructor, into fields. It then
 * hands out copies of those values as small configuration objects for the in-app message,
 * uploader, logger and tracker parts. A missing required key makes the constructor throw
 * JSONException, so no half-filled instance is returned; optional keys fall back to defaults. The
 * server clock offset is fixed at parse time from the response timestamp and the local clock.
 */
package io.repro.android.actor.util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    private long insightId;
    private long appId;
    private String apiToken;
    private boolean trackable;
    private boolean allowDataCompression;
    private long imageDownloadTimeout;
    private long dataUploadInterval;
    /**
     * Milliseconds to add to the local clock to get server time, computed once in
     * parseRawConfiguration.
     */
    private long serverClockOffset;
    /**
     * The response's remote_config object, or null when it is absent; toString prints only whether
     * it is present.
     */
    private JSONObject remoteConfig;
    private boolean messageRefetchable;
    private long messageRefetchInterval;
    private JSONObject rawConfiguration;
    private String silverEggDomain;
    private String silverEggMerchantId;

    /**
     * apiToken comes from the caller, not from the JSON. rawConfiguration keeps the response
     * object that was passed in.
     */
    public Configuration(JSONObject rawConfiguration, String apiToken) throws JSONException {
        this.apiToken = apiToken;
        parseRawConfiguration(rawConfiguration);
        this.rawConfiguration = rawConfiguration;
    }

    /**
     * The insight object with id, app_id, trackable and in_app_message_refetchable, plus the root
     * responded_at, are required. A missing key or wrong type throws JSONException; every other
     * key is optional.
     */
    private void parseRawConfiguration(JSONObject rawJsonRoot) throws JSONException {
        JSONObject insight = rawJsonRoot.getJSONObject("insight");
        insightId = insight.getLong("id");
        appId = insight.getLong("app_id");
        trackable = insight.getBoolean("trackable");
        messageRefetchable = insight.getBoolean("in_app_message_refetchable");
        allowDataCompression = insight.optBoolean("allow_data_compression", false);
        // A default of 3000 is used for both the image download timeout and the upload interval.
        imageDownloadTimeout = insight.optLong("image_download_timeout", 3000L);
        dataUploadInterval = insight.optLong("data_upload_interval", 3000L);
        messageRefetchInterval = insight.optLong("in_app_message_refetch_interval",
                3L * 60L * 1000L); // 3 minutes in ms

        // A missing silver_egg section or key yields empty strings, so these getters return ""
        // instead of null after parsing.
        JSONObject silverEgg = rawJsonRoot.optJSONObject("silver_egg");
        if (silverEgg != null) {
            silverEggDomain = silverEgg.optString("domain", "");
            silverEggMerchantId = silverEgg.optString("merchant_id", "");
        } else {
            silverEggDomain = "";
            silverEggMerchantId = "";
        }

        // responded_at is scaled by 1000 to match currentTimeMillis. Example: responded_at 1000
        // and a local clock of 999500 ms give an offset of 500, so the server is half a second
        // ahead. A negative offset means the device clock is ahead.
        long tmpRespondedAt = rawJsonRoot.getLong("responded_at");
        serverClockOffset = tmpRespondedAt * 1000L - System.currentTimeMillis();
        remoteConfig = rawJsonRoot.optJSONObject("remote_config");
    }

    @Override
    public String toString() {
        // apiToken, the compression flag and the silver egg values are left out of the printed
        // summary.
        String rcInfo = (remoteConfig != null) ? "present" : "unset";
        String fmt = "SDK Configuration:\n" +
                "    appId: %d\n    insightId: %d\n    trackable: %b\n" +
                "    imageDownloadTimeout: %d\n    dataUploadInterval: %d\n" +
                "    serverClockOffset: %d\n    remoteConfig: %s\n" +
                "    messageRefetchable: %b\n    messageRefetchInterval: %d";
        return String.format(Locale.US, fmt, appId, insightId, trackable,
                imageDownloadTimeout, dataUploadInterval, serverClockOffset,
                rcInfo, messageRefetchable, messageRefetchInterval);
    }

    public static class InAppMsgActorConfiguration {
        private String apiToken;
        private boolean messageRefetchable;
        private long messageRefetchInterval;
        private boolean wasFirstLaunch;

        public InAppMsgActorConfiguration(String apiToken, boolean messageRefetchable,
                                          long messageRefetchInterval, boolean wasFirstLaunch) {
            this.apiToken = apiToken;
            this.messageRefetchable = messageRefetchable;
            this.messageRefetchInterval = messageRefetchInterval;
            this.wasFirstLaunch = wasFirstLaunch;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean messageRefetchable() {
            return messageRefetchable;
        }

        public long getMessageRefetchInterval() {
            return messageRefetchInterval;
        }

        public boolean wasFirstLaunch() {
            return wasFirstLaunch;
        }
    }

    /**
     * wasFirstLaunch comes from the caller; the other values are copied from this parse.
     */
    public InAppMsgActorConfiguration generateInAppMsgActorConfiguration(boolean wasFirstLaunch) {
        return new InAppMsgActorConfiguration(
                apiToken, messageRefetchable, messageRefetchInterval, wasFirstLaunch);
    }

    public static class UploaderConfiguration {
        private String apiToken;
        private long insightId;
        private long dataUploadInterval;
        private long serverClockOffset;
        private boolean allowDataCompression;
        private SessionToken sessionToken;

        public UploaderConfiguration(String apiToken,
                                     long insightId,
                                     long dataUploadInterval,
                                     long serverClockOffset,
                                     boolean allowDataCompression,
                                     SessionToken sessionToken) {
            this.apiToken = apiToken;
            this.insightId = insightId;
            this.dataUploadInterval = dataUploadInterval;
            this.serverClockOffset = serverClockOffset;
            this.allowDataCompression = allowDataCompression;
            this.sessionToken = sessionToken;
        }

        public String getApiToken() {
            return apiToken;
        }

        public long getInsightId() {
            return insightId;
        }

        public long getDataUploadInterval() {
            return dataUploadInterval;
        }

        public long getServerClockOffset() {
            return serverClockOffset;
        }

        public boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        public SessionToken getSessionToken() {
            return sessionToken;
        }
    }

    /**
     * Bundles the upload settings with the session token the caller passes in.
     */
    public UploaderConfiguration generateUploaderConfigurationWithTokens(SessionToken sessionToken) {
        return new UploaderConfiguration(
                apiToken, insightId, dataUploadInterval, serverClockOffset,
                allowDataCompression, sessionToken);
    }

    public static class LoggerActorConfiguration {
        private boolean allowDataCompression;
        private long serverClockOffset;
        private JSONObject rawConfiguration;

        public LoggerActorConfiguration(
                long serverClockOffset, boolean allowDataCompression, JSONObject rawConfiguration) {

            this.serverClockOffset = serverClockOffset;
            this.allowDataCompression = allowDataCompression;
            this.rawConfiguration = rawConfiguration;
        }

        public long getServerClockOffset() {
            return serverClockOffset;
        }

        public boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        public JSONObject getRawConfiguration() {
            return rawConfiguration;
        }

    }

    /**
     * The logger's raw configuration is the remote_config object, which may be null, not the full
     * response kept in rawConfiguration.
     */
    public LoggerActorConfiguration generateLoggerActorConfiguration() {
        return new LoggerActorConfiguration(
                serverClockOffset,
                allowDataCompression,
                remoteConfig
        );
    }

    /**
     * Handed to the tracker once a session is configured. It carries no values yet.
     */
    public static class TrackerConfiguration {
    }

    public TrackerConfiguration generateTrackerActorConfiguration() {
        return new TrackerConfiguration();
    }

    /**
     * Getters
     */

    public long getAppId() {
        return appId;
    }

    public long getInsightId() {
        return insightId;
    }

    public boolean getIsTrackable() {
        return trackable;
    }

    public boolean isAllowDataCompression() {
        return allowDataCompression;
    }

    public long getImageDownloadTimeout() {
        return imageDownloadTimeout;
    }

    public long getDataUploadInterval() {
        return dataUploadInterval;
    }

    public long getServerClockOffset() {
        return serverClockOffset;
    }

    public JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    public JSONObject getRawConfiguration() {
        return rawConfiguration;
    }

    public String getSilverEggDomain() {
        return silverEggDomain;
    }

    public String getSilverEggMerchantId() {
        return silverEggMerchantId;
    }
}
