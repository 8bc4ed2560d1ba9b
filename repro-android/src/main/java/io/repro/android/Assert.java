/*
 * Reports soft assertion failures. Each call logs through L.Assert and throws an AssertionError
 * only when Environment.shouldCrashOnSoftAssertionFailed is set; otherwise it returns, and the
 * caller goes on to its own fallback.
 */
package io.repro.android;

import android.os.Build;

public class Assert {
    public static void assertFailed(String message) {
        L.Assert(message);
        if(Environment.shouldCrashOnSoftAssertionFailed) {
            throw new AssertionError(message);
        }
    }

    public static void assertFailed(String message, Throwable ex) {
        L.Assert(message, ex);
        if(Environment.shouldCrashOnSoftAssertionFailed) {
            // The AssertionError constructor that takes a cause exists only from KITKAT on, so
            // older releases fold the cause's message into the text instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                throw new AssertionError(message, ex);
            } else {
                throw new AssertionError(message + ":\n" + ex.getLocalizedMessage());
            }
        }
    }
}
