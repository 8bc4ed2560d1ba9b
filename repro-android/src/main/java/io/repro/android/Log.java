package io.repro.android;

import androidx.annotation.NonNull;

import io.repro.android.actor.Stage;

/**
 * Class for logging with method name and line number.
 */
public class Log extends L {

    /**
     * Log trace with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#v(String, String, Throwable)
     */
    public static void v(@NonNull String msg, Throwable tr) {
        // Within this package, an unqualified Log refers to this class, not android.util.Log. Each
        // method must call getCallee directly, since it skips two frames to reach the code that
        // called v, d, i, w, e or a.
        Callee callee = getCallee();
        Stage.stage().logger().logTrace(msg, callee.function, callee.line, tr);
    }

    /**
     * Log debug with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#d(String, String, Throwable)
     */
    public static void d(@NonNull String msg, Throwable tr) {
        // This overload passes the exception through to the logger together with the caller's
        // location.
        Callee callee = getCallee();
        Stage.stage().logger().logDebug(msg, callee.function, callee.line, tr);
    }

    /**
     * Log info with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#i(String, String, Throwable)
     */
    public static void i(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logInfo(msg, callee.function, callee.line, tr);
    }

    /**
     * Log warning with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#w(String, String, Throwable)
     */
    public static void w(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logWarn(msg, callee.function, callee.line, tr);
    }

    /**
     * Log error with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void e(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logError(msg, callee.function, callee.line, tr);
    }

    /**
     * Log assert with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void a(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logAssert(msg, callee.function, callee.line, tr);
    }

    /**
     * Log trace with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @see android.util.Log#v(String, String)
     */
    public static void v(@NonNull String msg) {
        // msg is logged as given, without String.format, so unlike L's varargs overloads a percent
        // sign needs no escaping.
        Callee callee = getCallee();
        Stage.stage().logger().logTrace(msg, callee.function, callee.line, null);
    }

    /**
     * Log debug with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @see android.util.Log#d(String, String)
     */
    public static void d(@NonNull String msg) {
        // This is the form used by the package's own Log.d calls. Each call records the calling
        // method and line.
        Callee callee = getCallee();
        Stage.stage().logger().logDebug(msg, callee.function, callee.line, null);
    }

    /**
     * Log info with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @see android.util.Log#i(String, String)
     */
    public static void i(@NonNull String msg) {
        Callee callee = getCallee();
        Stage.stage().logger().logInfo(msg, callee.function, callee.line, null);
    }

    /**
     * Log warning with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @see android.util.Log#w(String, String)
     */
    public static void w(@NonNull String msg) {
        Callee callee = getCallee();
        Stage.stage().logger().logWarn(msg, callee.function, callee.line, null);
    }

    /**
     * Log error with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @see android.util.Log#e(String, String)
     */
    public static void e(@NonNull String msg) {
        Callee callee = getCallee();
        Stage.stage().logger().logError(msg, callee.function, callee.line, null);
    }

    /**
     * Log assert with current method name and line number automatically.
     * @param msg The message you would like logged.
     */
    public static void a(String msg) {
        // Records the caller's location in the same way as the other methods, with no exception
        // attached.
        Callee callee = getCallee();
        Stage.stage().logger().logAssert(msg, callee.function, callee.line, null);
    }

}
