/*
 * Shared static helpers for the SDK: UTC date conversion between an ISO 8601 form and a compact
 * digit form, lookup of the Application object and manifest meta-data, recursive file deletion,
 * color and number parsing, UUID format checks, and thread factories that report uncaught task
 * errors. The only shared state is the cached Application, guarded by fieldLock, which the
 * directory helpers at the end read through getApplication. The other members need no call order.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.FileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

    /**
     * Guards application so that the lazy reflective lookup and setApplication never interleave.
     */
    private final static Object fieldLock = new Object();
    private static Application application = null;

    /**
     * A new formatter is built on each call because SimpleDateFormat instances are not
     * thread-safe. The trailing 'Z' is matched as a literal character, and the zone is fixed to
     * UTC instead.
     */
    private static SimpleDateFormat getISO8601DateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Returns null when the text does not match the pattern, so callers must check for null.
     */
    public static Date parseStringAsISO8601FormatDate(String dateInText){
        Date date = null;
        try {
            date = getISO8601DateFormat().parse(dateInText);
        } catch (ParseException e) {
            date = null;
        }

        return date;
    }

    /**
     * Same null-on-failure rule as the ISO parser, but for the seventeen-digit form with no
     * separators, read as UTC.
     */
    @Nullable
    public static Date parseStringAsyyyyMMddHHmmssSSSFormatDate(String dateInText){
        Date date = null;
        try {
            date = getyyyyMMddHHmmssSSSDateFormat().parse(dateInText);
        } catch (ParseException e) {
            date = null;
        }

        return date;
    }

    public static String formatDateInISO8601(Date date){
        return getISO8601DateFormat().format(date);
    }

    private static SimpleDateFormat getyyyyMMddHHmmssSSSDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    public static String formatDateInyyyyMMddHHmmssSSS(Date date){
        return getyyyyMMddHHmmssSSSDateFormat().format(date);
    }

    /**
     * Goes through a Date so both forms share UTC. Unparsable input gives null rather than an
     * empty string.
     */
    static public String convertISO8601ToyyyyMMddHHmmssSSS(String dateInISO8601) {
        Date date = parseStringAsISO8601FormatDate(dateInISO8601);
        if (date == null) return null;
        return getyyyyMMddHHmmssSSSDateFormat().format(date);
    }

    /**
     * @return Application object or null if it failed to obtain one.
     */
    @Nullable
    public static Application getApplication() {
        // A failed lookup leaves application null, so each later call tries the reflection again
        // until one succeeds or setApplication supplies a value.
        synchronized(fieldLock) {
            if (application == null) {
                try {
                    // Reaches the process's Application through android.app.ActivityThread by
                    // reflection, so no Context has to be passed in. Any Throwable, including a
                    // missing class or method, is caught and logged.
                    Class activityThreadClass = Class.forName("android.app.ActivityThread");
                    Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                    application = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);
                } catch (Throwable t) {
                    android.util.Log.e("Repro", "failed to get Application object.");
                }
            }
            return application;
        }
    }

    public static void setApplication(Application app) {
        synchronized(fieldLock) {
            application = app;
        }
    }

    /**
     * Returns the manifest meta-data bundle, or null when app is null, the package is not found,
     * or the manifest declares no meta-data.
     */
    @Nullable
    public static Bundle getMetaData(Application app) {
        if (app == null) return null;

        try {
            final String pname = app.getPackageName();
            final PackageManager pm = app.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(pname, PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Concatenates all lines with their line terminators dropped, so "a\nb" becomes "ab". It uses
     * the platform default charset. On an IOException, the text read so far is returned. Null
     * input gives an empty string.
     */
    public static String readString(InputStream in) {
        if (in == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            while (line != null) {
                buf.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            Log.e(e.getLocalizedMessage());
        }
        return buf.toString();
    }

    /**
     * Null-aware equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean equals(Object a, Object b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Looks up a resource id by name and type in the app's own package. getIdentifier returns 0
     * when no such resource exists.
     */
    public static int RID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void deleteFile(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            Assert.assertFailed("target file should not be null");
            return;
        }

        if (fileOrDirectory.exists() == false) {
            Log.v("fileOrDirectory " + fileOrDirectory.getName() + " does not exist.");
            return;
        }

        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // returns null on an I/O error, which the null check skips.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteFile(child);
        }

        // One retry is made before the failure is reported through Assert.assertFailed.
        boolean deleted = fileOrDirectory.delete();
        if (deleted) {
            Log.v("Deleted: " + fileOrDirectory.getName());
        } else {
            deleted = fileOrDirectory.delete();
            if (deleted) {
                Log.v("Deleted: " + fileOrDirectory.getName());
            } else {
                Assert.assertFailed("Failed to delete: " + fileOrDirectory.getName());
            }
        }
    }

    /**
     * @return Color value parsed from 8 hexadecimal digits in RRGGBBAA order.
     */
    public static int parseColor(String colorInText) throws NumberFormatException {
        // A null argument fails here with a NullPointerException. A non-hex pair makes parseInt
        // throw NumberFormatException.
        if (colorInText.length() != 8) {
            throw new NumberFormatException("The format of customization color should be 8 digits in hexadecimal.");
        }

        int red = Integer.parseInt(colorInText.substring(0, 2), 16);
        int green = Integer.parseInt(colorInText.substring(2, 4), 16);
        int blue = Integer.parseInt(colorInText.substring(4, 6), 16);
        int alpha = Integer.parseInt(colorInText.substring(6, 8), 16);

        // Reorders the RRGGBBAA input into the ARGB int Color expects: "FF000080" gives red 255,
        // green 0, blue 0, alpha 128.
        return Color.argb(alpha, red, green, blue);
    }

    static String getLocale() {
        // Locale.toString yields forms such as "en_US".
        String locale = Locale.getDefault() != null ? Locale.getDefault().toString() : "";
        return locale;
    }

    @Nullable
    static ApplicationInfo getApplicationInfo(Context context, int flags) {
        try {
            final String pname = context.getPackageName();
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(pname, flags);
            return appInfo;
        } catch (final PackageManager.NameNotFoundException e) {

        }
        return null;
    }

    /**
     * Returns 0 when the ApplicationInfo cannot be obtained.
     */
    static int getApplicationTargetSDKVersion(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, 0);
        if (null != applicationInfo) {
            return applicationInfo.targetSdkVersion;
        } else {
            return 0;
        }
    }

    /**
     * Reads an int meta-data value. The default is used when the info, the bundle or the key is
     * missing.
     */
    static int getResourceIdFromMetaData(Context context, String key, int defaultValue) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (null != applicationInfo && null != applicationInfo.metaData) {
            return applicationInfo.metaData.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    static boolean getBooleanFromMetaData(Context context, String key, boolean defaultValue) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (null != applicationInfo && null != applicationInfo.metaData) {
            return applicationInfo.metaData.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Bundle.getString with a default value exists only from API level 12, hence the annotation.
     */
    @TargetApi(12)
    static String getStringFromMetaData(Context context, String key, String defaultValue) {
        ApplicationInfo applicationInfo = getApplicationInfo(context, PackageManager.GET_META_DATA);
        if (null != applicationInfo && null != applicationInfo.metaData) {
            return applicationInfo.metaData.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns capture group 1 of the first match, so the pattern needs at least one group. For
     * example, "id=(\\w+)" against "a=1; id=xyz" yields "xyz". No match yields "".
     */
    static String extractMatchString(String pattern, String cookie) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(cookie);

        if (m.find()) return m.group(1);
        else return "";
    }

    /**
     * Delegates thread creation to the default factory but wraps each task so that any Throwable
     * goes to Assert.assertFailed instead of escaping the worker thread.
     */
    private static class ReproThreadFactory implements ThreadFactory {
        final ThreadFactory realThreadFactory = Executors.defaultThreadFactory();
        final String prefix;

        ReproThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(final Runnable r) {
            Thread t = realThreadFactory.newThread(new Runnable() {
                public void run () {
                    try {
                        r.run();
                    }
                    catch (Throwable t) {
                        Assert.assertFailed("uncaught exception in ExecutorService", t);
                    }
                }
            });
            // Prefixes the default name, so prefix "upload" gives names such as
            // "upload.pool-1-thread-1".
            t.setName(prefix + "." + t.getName());
            return t;
        }
    }

    static public ExecutorService newSingleThreadExecutor(String prefix) {
        return Executors.newSingleThreadExecutor(new ReproThreadFactory(prefix));
    }

    /**
     * Each pool gets its own factory, so thread names carry that pool's prefix.
     */
    static ExecutorService newFixedThreadExecutor(int numThreads, String prefix) {
        return Executors.newFixedThreadPool(numThreads, new ReproThreadFactory(prefix));
    }

    /**
     * Rejects null, NaN and both infinities, logging a warning that names which case occurred.
     */
    public static boolean isValidDoubleValue(Double value) {
        if (value == null) {
            Log.w("Passed Value was null");
            return false;
        }
        if (value.isNaN()) {
            Log.w("Passed Value was NaN");
            return false;
        }
        if (value.isInfinite()) {
            Log.w("Passed Value was Infinity.");
            return false;
        }

        return true;
    }

    /**
     * Strings are parsed with Double.valueOf, so "1e3" gives 1000.0 and "NaN" gives NaN. Numbers
     * are widened to double. Other types and unparsable strings give null. Pair this with
     * isValidDoubleValue to reject non-finite results.
     */
    public static Double convertToDouble(Object value) {
        try {
            if (value instanceof String) {
                return Double.valueOf((String) value);
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } catch (NumberFormatException e) {
            Log.e("Failed to convert to Double. Value was:" + value);
        }

        return null;
    }

    /**
     * Checks only the 8-4-4-4-12 layout: exactly 36 characters, hyphens at indices 8, 13, 18 and
     * 23, and hex digits of either case elsewhere. Version and variant bits are not checked.
     */
    public static boolean isValidUUIDFormat(final String UUID) {
        final int UUID_LEN = 36;
        if (UUID != null && UUID.length() == UUID_LEN) {
            for (int i = 0; i < UUID.length(); i ++) {
                if (i == 8 || i == 13 || i == 18 || i == 23) {
                    if (UUID.charAt(i) != '-') {
                        return false;
                    }
                } else if (Character.digit(UUID.charAt(i), 16) == -1) { // -1 means not a hex digit
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports true whatever FileSystem.mkdir does. The path comes from Static, using the
     * Application from getApplication.
     */
    public static boolean createBaseDir() {
        FileSystem.mkdir(Static.directoryReproRoot(Utils.getApplication()));
        return true;
    }

    public static boolean createPendingUploadDir() {
        FileSystem.mkdir(Static.directoryUploadPending(Utils.getApplication()));
        return true;
    }

    public static boolean createPendingRecoveryDir() {
        FileSystem.mkdir(Static.directorySessionRecovery(Utils.getApplication()));
        return true;
    }

    public static File getPendingRecoveryDir() {
        return Static.directorySessionRecovery(Utils.getApplication());
    }

    public static File getPendingUploadDir() {
        return Static.directoryUploadPending(Utils.getApplication());
    }
}
