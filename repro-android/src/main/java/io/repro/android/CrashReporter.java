/*
 * Captures crashes of SDK threads and stores them as JSON reports for later upload. setup puts a
 * default uncaught exception handler in front of whatever handler was installed. The session
 * methods update static state (insight ID, time offset, compression flag, log start time), and
 * reportCrash copies that state into a Report when a thread whose name starts with "io.repro"
 * dies. The report goes into the upload-pending directory, deflated when the session allowed
 * compression, and the crashing thread then waits until the logger runs a deferred block before
 * the original handler runs. Every method that touches this state holds the class lock.
 */
package io.repro.android;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actor.Stage;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.util.BinaryData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CrashReporter {

    /**
     * Wraps the handler that was the default when setup ran. Only SDK-named threads are reported,
     * but every crash, reported or not, is passed on to the wrapped handler, so the app's own
     * crash handling still happens.
     */
    private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler = null;

        UncaughtExceptionHandler(Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler) {
            this.originalUncaughtExceptionHandler = originalUncaughtExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Matching on the thread name prefix keeps crashes of the host app's own threads out
            // of SDK reports.
            if(thread.getName().startsWith("io.repro")) {
                reportCrash(thread, throwable);
            }

            // This is null when no default handler existed before setup.
            if(originalUncaughtExceptionHandler != null) {
                originalUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Session state copied into each report; the session methods below write it, and reportCrash
     * reads it under the class lock.
     */
    private static long crrd_insightID = 0L;
    private static long crrd_timeOffset = 0L;
    private static boolean crrd_sessionDidConfigure = false;
    private static boolean crrd_shouldUseCompression = false;
    private static Date crrd_logStartedAt = null;
    private static Application crrd_application = null;

    private static UncaughtExceptionHandler crrd_handler = null;

    /**
     * Installs the handler only once, so a second call doesn't wrap it around itself and report
     * each crash twice.
     */
    public synchronized static void setup() {
        if (crrd_handler == null) {
            crrd_handler = new UncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(crrd_handler);
        }
    }

    public synchronized static void setApplication(Application application) {
        crrd_application = application;
    }

    /**
     * A new session starts unconfigured, and the log start time is reset so the next report's
     * log_started_at refers to this session.
     */
    public synchronized static void sessionDidBecomeActive() {
        crrd_logStartedAt = new Date();
        crrd_sessionDidConfigure = false;
    }

    /**
     * timeOffset is added, in milliseconds, to local clock readings in Report; for example, 1500
     * moves tracked_at 1.5 s later.
     */
    public synchronized static void sessionGotConfigured(long insightID, long timeOffset, boolean allowCompression) {
        crrd_insightID = insightID;
        crrd_sessionDidConfigure = true;
        crrd_shouldUseCompression = allowCompression;
        crrd_timeOffset = timeOffset;
    }

    /**
     * Clears the offset as well, so a crash between sessions is stamped with the plain local
     * clock.
     */
    public synchronized static void sessionDidBecomeInactive() {
        crrd_logStartedAt = new Date();
        crrd_sessionDidConfigure = false;
        crrd_timeOffset = 0L;
    }

    /**
     * Used when setApplication was never called: it reads the current Application from
     * android.app.ActivityThread by reflection and returns null on any failure.
     */
    private static Application getApplicationViaHack() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            return (Application)activityThreadClass.getMethod("getApplication").invoke(activityThread);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs on the crashing thread; holding the class lock keeps the session fields from changing
     * while the report is built.
     */
    private static synchronized void reportCrash(Thread thread, Throwable exception) {
        Application app = crrd_application;

        if (app == null) {
            app = getApplicationViaHack();
        }

        if (app == null) {
            L.Error("Failed to get application when generating crash report");
            return;
        }

        Report report = new Report(app, exception, thread, crrd_logStartedAt, crrd_sessionDidConfigure, crrd_insightID,
                crrd_timeOffset);
        // The file is written before the logger wait, so the report exists even if that wait never
        // returns.
        report.saveCrashReportFileToDirectory(Static.directoryUploadPending(app), crrd_shouldUseCompression);

        tryToGenerateLogFileBeforeTerminate(thread, exception);
    }

    private static void tryToGenerateLogFileBeforeTerminate(Thread thread, Throwable exception) {
        // A crash on the logger's own thread is not waited on, because the wait below needs the
        // logger to run a queued block.
        if ("io.repro.ActorLogger".equals(thread.getName())) {
            return;
        }

        if (exception != null) {
            L.Error("Session ended due to crash in repro thread (" + thread.getName() + ")", exception);
        } else {
            L.Error("Session ended due to crash in repro thread (" + thread.getName() + "). No exception received!");
        }
        // After the forced write, a block that releases the semaphore is queued. This thread
        // blocks until the logger runs it, so the original handler, which may end the process,
        // runs only afterwards.
        Stage.stage().logger().forceLogWriteDueToAbnormalSessionEnd();

        // block this thread until the logger has run the deferred block
        final Semaphore sema = new Semaphore(0);
        Stage.stage().logger().appendDeferBlock(new Runnable() {
            @Override
            public void run() {
                sema.release();
            }
        });
        try {
            sema.acquire();
        } catch (InterruptedException e) {
            // do nothing, just run end process for the crash
        }
    }

    /**
     * One crash as a JSON object. A failure while it is being filled is logged and leaves a partly
     * filled object, which is still saved.
     */
    public static class Report {
        public JSONObject json = new JSONObject();

        public Report(Application app, Throwable exception, Thread thread, @Nullable Date logStartedAt,
                boolean isSessionActive, long insightID, long respondedAtOffset) {
            // Local time shifted by the configured offset; the offset is zero until the first
            // configuration and after the session goes inactive.
            final Date date = new Date(new Date().getTime() + respondedAtOffset);

            String stackTrace = "";
            if (exception != null) {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                exception.printStackTrace(printWriter);
                stackTrace = result.toString();
                printWriter.close();
            }
            try {
                json.put("reason", exception == null ? "" : exception.toString());
                json.put("type", "exception");
                json.put("tracked_at", Utils.formatDateInISO8601(date));
                json.put("insight_id", insightID);
                json.put("production", Static.isProductionEnvironment(app));
                json.put("os", "android");
                json.put("os_version", Static.osVersionString());
                json.put("sdk_version", BuildConfig.SDK_VERSION);
                json.put("idfv", DeviceID.get(app));
                json.put("device", Static.device());
                json.put("locale", Utils.getLocale());
                json.put("thread_name", thread == null ? "" : thread.getName());
                json.put("thread_description", "");
                json.put("stack_trace", stackTrace);
                // Without a recorded start time, the crash time itself is used; a recorded time
                // gets the same offset as tracked_at.
                json.put("log_started_at", Utils.formatDateInISO8601(logStartedAt == null ? date : new Date(logStartedAt.getTime() + respondedAtOffset)));
                json.put("is_session_active", isSessionActive);
            } catch (Throwable e) {
                L.Error("Failed to create json for crash report", e);
            }
        }


        /**
         * Write errors are logged and swallowed, and nothing signals failure to the caller.
         */
        void writeToFile(File directory, String fileName) {
            try {
                File jsonFile = new File(directory, fileName);
                JsonUtil.writeJsonObjectToFile(json, jsonFile);
            } catch (IOException e) {
                Log.e("Failed to write json to file", e);
            }
        }

        /**
         * Appends .deflate, which gives names such as crash_report_<timestamp>.json.deflate;
         * returning false lets the caller fall back to plain JSON.
         */
        boolean writeToCompressedFile(File directory, String fileName) {
            try {
                File compressedJsonFile = new File(directory, fileName + ".deflate");
                return DataCompression.deflate(new BinaryData(json.toString()), compressedJsonFile);
            } catch (IOException e) {
                Log.e("Failed to write compressed json to file", e);
                return false;
            }
        }

        public void saveCrashReportFileToDirectory(File directoryUploadPending, boolean useCompression) {
            // An opted-out user gets no file at all; the crash is only traced.
            if (!OptInStatus.isOptedIn()) {
                L.Trace("Didn't write crash report to file: end user opted out.");
                return;
            }

            if (!FileSystem.mkdir(directoryUploadPending)) {
                L.Error("Can't create upload pending directory to save crash report");
                return;
            }

            // The millisecond timestamp keeps reports written at different moments apart in the
            // shared directory.
            final String fNameTimeStamped = "crash_report_" + Utils.formatDateInyyyyMMddHHmmssSSS(new Date()) + ".json";
            if (!useCompression) {
                writeToFile(directoryUploadPending, fNameTimeStamped);
                return;
            }

            // fall back to plain json if compression fails
            if (!writeToCompressedFile(directoryUploadPending, fNameTimeStamped)) {
                writeToFile(directoryUploadPending, fNameTimeStamped);
            }
        }
    }
}
