/*
 * Static entry points that pass setup and session-start calls straight to Repro.
 */
package io.repro.android;

public final class UnityBridge {
    public static void setupWithoutToken() {
        Repro.setupWithoutToken();
    }

    public static void startSession(String userToken) {
        Repro.startSession(userToken);
    }
}
