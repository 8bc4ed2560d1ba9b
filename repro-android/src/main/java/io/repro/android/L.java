package io.repro.android;

import androidx.annotation.NonNull;

import io.repro.android.actor.Stage;

/**
 * Class for logging with method name and line number.
 */
public class L {

    /**
     * Log trace with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     * @see android.util.Log#v(String, String)
     */
    public static void Trace(@NonNull String fmt, Object... args) {
        // fmt always goes through String.format, even when args is empty, so a literal percent
        // sign must be written as %%.
        String message = String.format(fmt, args);
        // getCallee must be called directly from here because it skips exactly two frames. Moving
        // this call into a shared helper would log the helper's location instead of the caller's.
        Callee callee = getCallee();
        Stage.stage().logger().logTrace(message, callee.function, callee.line, null);
    }

    /**
     * Log debug with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     * @see android.util.Log#d(String, String)
     */
    public static void Debug(@NonNull String fmt, Object... args) {
        String message = String.format(fmt, args);
        Callee callee = getCallee();
        Stage.stage().logger().logDebug(message, callee.function, callee.line, null);
    }

    /**
     * Log info with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     * @see android.util.Log#i(String, String)
     */
    public static void Info(@NonNull String fmt, Object... args) {
        String message = String.format(fmt, args);
        Callee callee = getCallee();
        Stage.stage().logger().logInfo(message, callee.function, callee.line, null);
    }

    /**
     * Log warning with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     * @see android.util.Log#w(String, String)
     */
    public static void Warn(@NonNull String fmt, Object... args) {
        String message = String.format(fmt, args);
        Callee callee = getCallee();
        Stage.stage().logger().logWarn(message, callee.function, callee.line, null);
    }

    /**
     * Log error with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     * @see android.util.Log#e(String, String)
     */
    public static void Error(@NonNull String fmt, Object... args) {
        String message = String.format(fmt, args);
        Callee callee = getCallee();
        Stage.stage().logger().logError(message, callee.function, callee.line, null);
    }

    /**
     * Log assert with current method name and line number automatically.
     * @param fmt Format of log message.
     * @param args Argument to embed in message string.
     */
    public static void Assert(@NonNull String fmt, Object... args) {
        String message = String.format(fmt, args);
        Callee callee = getCallee();
        Stage.stage().logger().logAssert(message, callee.function, callee.line, null);
    }

    /**
     * Log trace with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#v(String, String, Throwable)
     */
    public static void Trace(@NonNull String msg, Throwable tr) {
        // A call like Trace("msg", exception) resolves to this overload rather than the varargs
        // one. The message is then logged unformatted and the exception is attached.
        Callee callee = getCallee();
        Stage.stage().logger().logTrace(msg, callee.function, callee.line, tr);
    }

    /**
     * Log debug with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#d(String, String, Throwable)
     */
    public static void Debug(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logDebug(msg, callee.function, callee.line, tr);
    }

    /**
     * Log info with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#i(String, String, Throwable)
     */
    public static void Info(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logInfo(msg, callee.function, callee.line, tr);
    }

    /**
     * Log warning with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#w(String, String, Throwable)
     */
    public static void Warn(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logWarn(msg, callee.function, callee.line, tr);
    }

    /**
     * Log error with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void Error(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logError(msg, callee.function, callee.line, tr);
    }

    /**
     * Log assert with current method name and line number automatically.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void Assert(@NonNull String msg, Throwable tr) {
        Callee callee = getCallee();
        Stage.stage().logger().logAssert(msg, callee.function, callee.line, tr);
    }

    /**
     * Function name and line number for logging.
     */
    protected static class Callee {
        /**
         * Name of function.
         */
        public String function;
        /**
         * Line number of function.
         */
        public int line;

        /**
         * Callee class constructor.
         * @param function Name of function.
         * @param line Line number of function.
         */
        public Callee(String function, int line) {
            // Either field may hold the placeholder values from getCallee: an empty name and line
            // -1.
            this.function = function;
            this.line = line;
        }
    }

    /**
     * Get function name and line number for logging.
     * @return Object which contains function name and line number.
     */
    protected static Callee getCallee() {
        // Frame 0 is getCallee itself, frame 1 is the logging method that called it, and frame 2
        // is that method's caller. For example, Foo.bar calls L.Debug, which calls getCallee, so
        // stack[2] is Foo.bar.
        int offset = 2;
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // If the trace has three frames or fewer, a placeholder is returned with an empty name and
        // line -1.
        if (stack.length > offset) {
            StackTraceElement caller = stack[offset];
            // The name has the form "package.Class.method". getLineNumber is negative when no line
            // information is available.
            return new Callee(caller.getClassName() + "." + caller.getMethodName(), caller.getLineNumber());
        } else {
            return new Callee("", -1);
        }
    }
}
