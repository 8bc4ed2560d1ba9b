/*
 * Gathers static helpers that report device, app and SDK facts and build the SDK's file paths and
 * server endpoint URIs. File helpers nest from the app files directory, through the SDK root
 * directory, down to its subdirectories. Every endpoint method appends a fixed path to
 * Environment.reproServer. Nothing here keeps state; each call recomputes its result.
 */
package io.repro.android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class Static {
    final public static String SDK_FILES_DIR = "io.repro.root";

    /**
     * Returns true only when the package manager reports a non-null, non-empty installer package
     * name for this app; a null or empty installer name gives false.
     */
    public static boolean isProductionEnvironment(Application application) {
        String installer = application.getPackageManager().getInstallerPackageName(application.getApplicationInfo().packageName);
        return installer != null && !installer.isEmpty();
    }

    /**
     * Builds the manufacturer and model joined by a comma, using placeholders for null Build
     * fields. It appends a third field, emulator, when Build.PRODUCT contains the substring sdk.
     * For example, manufacturer M, model X and a product name containing sdk give M,X,emulator.
     */
    public static String device() {
        String manuf = Build.MANUFACTURER != null ? Build.MANUFACTURER : "UNKNOWN_MANUFACTURER";
        String model = Build.MODEL != null ? Build.MODEL : "UNKNOWN_MODEL";
        if (Build.PRODUCT != null && Build.PRODUCT.contains("sdk")) {
            return manuf + "," + model + ",emulator";
        }
        return manuf + "," + model;
    }

    public static String osVersionString() {
        return Build.VERSION.RELEASE;
    }

    public static String bundleId(Application application) {
        return application.getApplicationInfo().packageName;
    }

    /**
     * Only this helper tolerates a null application, returning an empty string instead of
     * dereferencing it.
     */
    public static String locale(Application application) {
        return application == null ? "" : application.getResources().getConfiguration().locale.toString();
    }

    /**
     * Maximum number of characters kept from the app version name. The log text in
     * trimmedAppVersion spells out the same number, so both must change together.
     */
    private static final int APP_VERSION_LENGTH_MAX = 32;
    /**
     * Returns an empty string when the package is not found or its versionName is null. Otherwise
     * it returns the version name cut to its first 32 characters: a 40-character name comes back
     * shortened to 32, while a 10-character name is returned unchanged.
     */
    public static String trimmedAppVersion(Application application) {
        String res = "";
        try {
            res = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            L.Assert("App versionName was not found", e);
            return "";
        }
        if (res == null) {
            L.Warn("Empty app version name! The version name of the app can't be empty. " +
                    "Please confirm your build.gradle config file.");
            return "";
        }
        if (res.length() > APP_VERSION_LENGTH_MAX) {
            String trimmedVersion = res.substring(0, APP_VERSION_LENGTH_MAX);
            L.Error("Too long app version name: The app version name must be shorter than" +
                    " 32 characters. It is trimmed to fit within 32 characters.\noriginal: '"
                    + res + "'\ntrimmed:  '" + trimmedVersion + "'");
            return trimmedVersion;
        }
        return res;
    }

    public static String reproVersion() {
        return "5.22.0";
    }
    
    /* Directories and file names */
    
    public static File applicationFilesDir(Application application) {
        return application.getFilesDir();
    }

    /**
     * These helpers only compose File paths under the app files directory; constructing a File
     * does not create anything on disk.
     */
    public static File directoryReproRoot(Application application) {
        return new File(applicationFilesDir(application), SDK_FILES_DIR);
    }

    public static File directoryUploadPending(Application application) {
        return new File(directoryReproRoot(application), "upload_pending");
    }

    public static File directorySessionRecovery(Application application) {
        return new File(directoryReproRoot(application), "session_recovery");
    }

    public static String fileName_RecoveryMetadata() {
        return "recovery_metadata.arc";
    }

    public static String fileName_RecoveryContext() {
        return "recovery_context.arc";
    }

    /* Endpoints */
    
    public static Uri endpoint_configuration() {
        // appendEncodedPath adds the path as given without re-encoding it. The resulting Uri keeps
        // whatever scheme, host and base path Environment.reproServer holds, and the same applies
        // to every endpoint below.
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v1/insights/config")
                .build();
    }

    public static Uri endpoint_chunks() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v2/internal/event-chunks")
                .build();
    }

    public static Uri endpoint_logs() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v2/internal/sdk/logs")
                .build();
    }

    public static Uri endpoint_crashReports() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v2/internal/sdk/crash-logs")
                .build();
    }

    public static Uri endpoint_messageList() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v3/internal/in_app_messages")
                .build();
    }

    public static Uri endpoint_htmlMessageRequest() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v1/internal/native/message")
                .build();
    }

    public static Uri endpoint_htmlMessageForwarder() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v1/internal/native/forwarder")
                .build();
    }

    public static Uri endpoint_newsfeeds() {
        return Environment.reproServer
                .buildUpon()
                .appendEncodedPath("v1/newsfeeds")
                .build();
    }
}
