/*
 * Collects a session's SDK log lines, app events, latest user profile and chunk context, then
 * writes them as one JSON log file into the upload pending directory. Each log method appends a
 * JSON line to a bounded ring buffer while active, and echoes to logcat based on the current level
 * or the trace flag. Session callbacks drive two flags: sessionDidCycle clears both,
 * sessionDidConfigure sets the configured flag, and the end or forced paths call generateLogFile
 * and then reset. debut must run before reset or any session callback, since it creates the
 * buffer, event list and date format.
 */
package io.repro.android.actor;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;

import io.repro.android.DataCompression;
import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Static;
import io.repro.android.Utils;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RingBuffer;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logger Actor is the app-wide logger and also generates log file.
 */
public class ActorLogger extends AbstractActor implements ActorLoggerInterface {

    /**
     * Lets the file write and the idfv lookup be replaced; in this class saveLogFileContent is
     * called only from generateLogFile and idfv only from generateMinimalContext.
     */
    public interface ActorLoggerDelegateInterface {
        /**
         * delegate method that stores log data on disk
         *
         * @param logData      log data as a JSONObject
         * @param upDir        the directory to store logData on disk
         * @param useCompression whether using compression or not
         */
        boolean saveLogFileContent(JSONObject logData, File upDir, boolean useCompression);

        /**
         * delegate method to populate the 'idfv' of chunk context
         *
         * @param application application reference
         */
        String idfv(Application application);
    }

    /**
     * Writes the log as a timestamped file, deflated when asked, and falls back to plain JSON when
     * deflating fails.
     */
    static class ActorLoggerDefaultDelegate implements ActorLoggerDelegateInterface {
        @Override
        public String idfv(Application application) {
            return DeviceID.get(application);
        }

        @Override
        public boolean saveLogFileContent(JSONObject logData, File upDir, boolean useCompression) {
            // create upload pending directory
            if (!FileSystem.mkdir(upDir)) {
                Log.e(TAG, "Failed to create upload pending directory after generation log file at: " + upDir.toString());
                return false;
            }

            // Produces a name such as "log_" plus the yyyyMMddHHmmssSSS time plus ".json"; the
            // compressed branch appends ".deflate" to that same name.
            String fnameTimeStamped = "log_" + Utils.formatDateInyyyyMMddHHmmssSSS(new Date()) + ".json";

            if (useCompression) {
                File filename = new File(upDir, fnameTimeStamped + ".deflate");
                BinaryData rawJson = new BinaryData(logData);

                // the uncompressed log data is limited to max 1M bytes
                if (rawJson.length() > 1_048_576) {
                    // The check runs on the raw JSON before deflating, and 1_048_576 is 1024 *
                    // 1024, so a 1,048,577-byte log is dropped outright with no plain-file
                    // fallback.
                    Log.w(TAG, "Uncompressed logfile exceeded 1MB. To big to upload. Will be discarded.");
                    return false;
                }

                // compress and save
                try {
                    // A false result and an IOException both recurse with compression off; that
                    // call takes the plain branch, so the recursion is at most one level deep.
                    if (!DataCompression.deflate(rawJson, filename)) {
                        return saveLogFileContent(logData, upDir, false);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed to compress the log file. Will retry without compression.", e);
                    return saveLogFileContent(logData, upDir, false);
                }
            } else {
                File outputFile = new File(upDir, fnameTimeStamped);

                // no compression then just write JSON to file
                try {
                    // The uncompressed size limit above is not applied on this branch, so plain
                    // files are written whatever their size.
                    JsonUtil.writeJsonObjectToFile(logData, outputFile);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create log file at: " + outputFile.toString(), e);
                    return false;
                }
            }
            return true;
        }
    }

    private static final String TAG = "Repro";
    /**
     * Capacity handed to the RingBuffer in debut; it bounds how many lines one log file can carry.
     */
    private static final int MAX_LOG_LINES = 10_000;

    private ActorLoggerDelegateInterface delegate;

    private Application application;
    private Configuration.LoggerActorConfiguration loggerConfiguration;
    /**
     * Gates putLine, the add methods and generateLogFile, but not the logcat echo, which still
     * happens while inactive.
     */
    private boolean active; // true = opted-in
    /**
     * Set true by debut and by the end and forced-write paths, so a following sessionDidCycle does
     * not write the same data again.
     */
    private boolean didWriteLastCycle; // did the last cycle already write logs to disk?
    /**
     * Set only by sessionDidConfigure and cleared at each cycle start.
     */
    private boolean didGotConfiguredLastCycle; // did last cycle got the config?
    /**
     * Compared against Android Log priorities; a higher value suppresses more logcat echoes, but
     * never suppresses buffering.
     */
    private int currentLogLevel;
    private RingBuffer logs;
    private ArrayList<EventProtocol> events;
    /**
     * Written to the file as "assert_failed"; cleared by reset.
     */
    private boolean gotAssertThisSession; // collected as data
    private JSONArray finalUserProfile;
    private JSONObject chunkContext;
    /**
     * Gives each buffered line a UTC millisecond timestamp, set up once in debut.
     */
    private SimpleDateFormat dateFormat;

    @Override
    public void debut(ActorLoggerDelegateInterface delegate) {
        this.delegate = delegate;
        this.active = true;
        logs = new RingBuffer(MAX_LOG_LINES);
        events = new ArrayList<>();
        // Starts at INFO, so debug lines are buffered but not echoed until setLogLevel lowers the
        // level.
        currentLogLevel = android.util.Log.INFO;
        // Both flags start true, so the first sessionDidCycle takes the "prev. session unfinished"
        // branch and writes nothing.
        didWriteLastCycle = true;
        didGotConfiguredLastCycle = true;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void injectApplication(Application application) {
        this.application = application;
    }

    @Override
    public void resetAndStopActiveLogging() {
        // Reset runs before deactivating, so buffered data is discarded rather than written.
        reset();
        active = false;
        L.Trace("Logging active = FALSE (OptOut)");
    }

    @Override
    public void startActiveLoggingFromCleanState() {
        reset();
        active = true;
        L.Trace("Logging active = TRUE (OptIn)");
    }

    @Override
    public void sessionDidCycle(SessionToken sessionToken) {
        // A file is written here only if the previous cycle was neither written nor ended, was
        // configured, and has a chunk context. Example: cycle, configure, context, then a new
        // cycle with no end gives flags false and true, so the file is written. The dirty branches
        // skip reset, so their buffered lines carry over into the new session's log.
        if (!didWriteLastCycle) {
            if (didGotConfiguredLastCycle && (chunkContext != null)) {
                generateLogFile();
                reset();
                L.Trace("Log START (clean): %s", sessionToken);
            } else {
                if (didGotConfiguredLastCycle) {
                    L.Trace("Log START (dirty, prev. session configured but no context): New: %s", sessionToken);
                } else {
                    L.Trace("Log START (dirty, prev. session unconfigured): New: %s", sessionToken);
                }
            }
        } else {
            L.Trace("Log START (dirty, prev. session unfinished): New: %s", sessionToken);
        }
        // Cleared for the new cycle; only a later sessionDidConfigure sets the configured flag
        // again.
        didWriteLastCycle = false;
        didGotConfiguredLastCycle = false;
    }

    @Override
    public void sessionDidConfigure(SessionToken sessionToken, Configuration.LoggerActorConfiguration configuration) {
        String msg = (sessionToken == null) ? "(configure end not caused by normal session cycle)" : sessionToken.toString();
        L.Trace("Log CONFIGURE. Session: %s", msg);
        // Read by generateLogFile and cleared by reset, so each cycle needs its own configuration.
        this.loggerConfiguration = configuration;
        this.didGotConfiguredLastCycle = true;
    }

    @Override
    public void sessionEndGenerateLogFileAndResetCycleFor(SessionToken sessionToken) {
        L.Trace("Log END. Session: %s", sessionToken != null ? sessionToken.toString() : "(log end not caused by normal session end)");
        // Unlike sessionDidCycle, no chunk context is required here, because generateLogFile falls
        // back to a minimal context.
        if (didGotConfiguredLastCycle && !didWriteLastCycle) {
            generateLogFile();
        }
        // Reset runs even when nothing was written, so an unconfigured session's data is
        // discarded.
        reset();
        didWriteLastCycle = true;
    }

    @Override
    public void forceLogWriteDueToAbnormalSessionEnd() {
        // Ignores both flags; only the active and application checks inside generateLogFile can
        // stop the write.
        generateLogFile();
        reset();
        didWriteLastCycle = true;
    }

    /**
     * Leaves active, the log level and both cycle flags untouched; only session content is
     * cleared.
     */
    private void reset() {
        L.Trace("Log RESET");
        logs.reset();
        events.clear();
        gotAssertThisSession = false;
        finalUserProfile = null;
        loggerConfiguration = null;
        chunkContext = null;
    }

    @Override
    public void setLogLevel(int level) {
        // Android's VERBOSE is 2, so setLogLevel(2) is ignored and the level keeps its old value;
        // ASSERT (7) is accepted and then mutes even error echoes, with its name shown as
        // "UNKNOWN".
        if (level <= android.util.Log.VERBOSE) {
            return;
        }
        L.Debug("Set Log Level: %s", logLevelToString(level));
        currentLogLevel = level;
    }

    @Override
    public void addMostRecentUserProfile(JSONObject userProfile) {
        if (active) {
            // The formatter returns null on a malformed profile, which later writes "user" as JSON
            // null.
            finalUserProfile = formatUserProfileForLogFile(userProfile);
        }
    }

    /**
     * Formats a UserProfile to JSONArray using the format specified in the log file.
     */
    private static JSONArray formatUserProfileForLogFile(JSONObject profiles) {
        // Turns {"age": {"type": t, "value": v}} into [{"name": "age", "type": t, "value": v}];
        // one entry lacking a JSON object, type or value drops the whole array.
        JSONArray formattedProfiles = new JSONArray();
        try {
            Iterator<String> profileKeys = profiles.keys();
            while (profileKeys.hasNext()) {
                String key = profileKeys.next();
                JSONObject profile = profiles.getJSONObject(key);
                JSONObject formattedProfile = new JSONObject();
                formattedProfile.put("name", key);
                formattedProfile.put("type", profile.get("type"));
                formattedProfile.put("value", profile.get("value"));
                formattedProfiles.put(formattedProfile);
            }
            return formattedProfiles;
        } catch (JSONException e) {
            Log.e(TAG, "UserProfile could not be formatted into the log format. Log won't contain user profile.", e);
            return null;
        }
    }

    @Override
    public void addGeneratedChunkContext(JSONObject context) {
        if (active) {
            chunkContext = context;
        }
    }

    @Override
    public void addOccurredEvent(EventProtocol event) {
        if (active) {
            events.add(event);
        }
    }

    @Override
    public void logAssert(String msg, String function, int line, @Nullable Throwable t) {
        // The flag is set even while inactive, though an inactive logger never writes it out.
        gotAssertThisSession = true;
        putLine(msg, "ASSERT", function, line, t);
        // Assert and trace echoes follow Environment.showTraceLog only, not currentLogLevel.
        if (Environment.showTraceLog) {
            if (t == null) {
                Log.wtf(TAG, "ASSERT: " + msg);
            } else {
                Log.wtf(TAG, "ASSERT: " + msg, t);
            }
        }
    }

    @Override
    public void logTrace(String msg, String function, int line, @Nullable Throwable t) {
        putLine(msg, "VERBOSE", function, line, t);
        if (Environment.showTraceLog) {
            if (t == null) {
                Log.v(TAG, msg);
            } else {
                Log.v(TAG, msg, t);
            }
        }
    }

    @Override
    public void logDebug(String msg, String function, int line, @Nullable Throwable t) {
        putLine(msg, "DEBUG", function, line, t);
        // With the default INFO (4), DEBUG (3) fails this check, so the line is buffered but not
        // echoed.
        if (currentLogLevel <= Log.DEBUG) {
            if (t == null) {
                Log.d(TAG, msg);
            } else {
                Log.d(TAG, msg, t);
            }
        }
    }

    @Override
    public void logInfo(String msg, String function, int line, @Nullable Throwable t) {
        putLine(msg, "INFO", function, line, t);
        if (currentLogLevel <= Log.INFO) {
            if (t == null) {
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, msg, t);
            }
        }
    }

    @Override
    public void logWarn(String msg, String function, int line, @Nullable Throwable t) {
        putLine(msg, "WARN", function, line, t);
        if (currentLogLevel <= Log.WARN) {
            if (t == null) {
                Log.w(TAG, msg);
            } else {
                Log.w(TAG, msg, t);
            }
        }
    }

    @Override
    public void logError(String msg, String function, int line, @Nullable Throwable t) {
        putLine(msg, "ERROR", function, line, t);
        if (currentLogLevel <= Log.ERROR) {
            if (t == null) {
                Log.e(TAG, msg);
            } else {
                Log.e(TAG, msg, t);
            }
        }
    }

    /***
     * Generates and saves a log file to disk.
     * With the current stored data of context, events, and logs
     */
    private void generateLogFile() {
        // Returns before touching the buffer, so when inactive or without an application the
        // caller's reset is what clears the data.
        if (!active) {
            L.Trace("Didn't write sdk log to file: not active (end user opt out)");
            return;
        }
        if (application == null) {
            L.Error("Can't generate log file. Application object never received.");
            return;
        }

        // The steps below read the offset, compression flag and raw config, so a default
        // configuration is built when none arrived.
        if (loggerConfiguration == null) {
            // The configuration was never received. Use default value
            loggerConfiguration = new Configuration.LoggerActorConfiguration(0L, true, new JSONObject());
        }
        // The offset is added in milliseconds; an offset of 5000 makes created_at 5 seconds ahead
        // of the device clock.
        Date timeStamp = new Date(new Date().getTime() + loggerConfiguration.getServerClockOffset());

        JSONObject logData = new JSONObject();
        try {
            logData.put("created_at", Utils.formatDateInISO8601(timeStamp));
            logData.put("assert_failed", gotAssertThisSession);
            logData.put("events", formatEvents(events, loggerConfiguration.getServerClockOffset()));
            // The buffered lines are taken out through removeAllElements; the caller's reset then
            // resets the buffer too.
            logData.put("logs", logs.removeAllElements());
            logData.put("config", loggerConfiguration.getRawConfiguration());
            logData.put("user", (finalUserProfile == null) ? JSONObject.NULL : finalUserProfile);
            logData.put("context", (chunkContext == null) ? generateMinimalContext() : chunkContext);
        } catch (JSONException e) {
            L.Error("Failed to build log data.", e);
        }

        // Store the log data file if possible
        boolean doCompress = loggerConfiguration.isAllowDataCompression();
        // The save result is not checked; a failed save leaves no file and the data is still reset
        // by the caller.
        delegate.saveLogFileContent(logData,
                Static.directoryUploadPending(application),
                doCompress);
    }

    /**
     * Generates a minimal context.
     * Used when the Logger Actor has no most recently generated chunk's context (in
     * {@link #chunkContext}).
     *
     * The context fields that can still be obtained are filled. Others are set to falsy values.
     */
    private JSONObject generateMinimalContext() {
        // Fields that can still be obtained come from Static, UserAnnotation and the delegate;
        // screen size and insight id are 0, and session id and push token are empty.
        HashMap<String, Object> context = new HashMap<>();
        context.put("sdk_version", Static.reproVersion());
        context.put("app_version", Static.trimmedAppVersion(application));
        context.put("bundle_id", Static.bundleId(application));
        context.put("device", Static.device());
        context.put("os_version", Static.osVersionString());
        context.put("os", "android");
        context.put("platform", "android");
        context.put("production", Static.isProductionEnvironment(application));
        context.put("width", 0);
        context.put("height", 0);
        context.put("idfv", delegate.idfv(application));
        context.put("idfa", ""); // just placeholder
        context.put("insight_id", 0);
        context.put("session_id", "");
        context.put("user_annotation", UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet());
        context.put("push_token", "");
        context.put("push_enabled", true);

        return new JSONObject(context);
    }

    //
    // Helper
    //

    private String logLevelToString(int lv) {
        // Used only for the debug message in setLogLevel.
        switch (lv) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    private void putLine(String msg, String lv, String function, int line, Throwable t) {
        // Nothing is buffered while inactive, even though callers may still echo to logcat.
        if (!active) return;

        logs.appendElement(buildLine(msg, lv, function, line, t));
    }

    private JSONObject buildLine(String msg, String lv, String function, int line, Throwable t) {
        JSONObject json = new JSONObject();
        try {
            json.put("d", dateFormat.format(new Date()));
            json.put("l", lv);
            json.put("m", msg);
            json.put("f", function);
            json.put("line", line);
            // The whole stack trace is captured as text under "e".
            if (t != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                pw.flush();

                json.put("e", sw.toString());
            }
        } catch (JSONException e) {
            // On a JSON error the message goes to logcat and the partly filled object is still
            // returned and buffered.
            Log.e(TAG, "ERROR: " + msg, e);
        }
        return json;
    }

    /**
     * Applies the server clock offset to each event; an event whose formatting throws is skipped
     * and the rest are kept.
     */
    private JSONArray formatEvents(ArrayList<EventProtocol> events, long offset) {
        JSONArray res = new JSONArray();
        for (EventProtocol event : events) {
            try {
                res.put(event.archivableFormatWithTimeStampOffset(offset));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
