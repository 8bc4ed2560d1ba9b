/*
 * Keeps three process-wide values in memory: an ID string, an API token and the Application. Each
 * has its own lock, so a reader on any thread sees the latest value set. The strings start as ""
 * and the Application as null until their setters run. UserAnnotation reads that null as a sign
 * that the user ID can't be saved yet.
 */
package io.repro.android.actor.util;

import android.app.Application;

import androidx.annotation.Nullable;

/**
 * Stores data in memory only; nothing is persisted, so the data is lost when the process ends.
 */
public class VolatileStorage {
    private static String aaid = "";
    /**
     * One lock per value means a read of one value never waits on a write of another.
     */
    private static Object aaidLock = new Object();

    public static String getAaid() {
        synchronized (aaidLock) {
            return aaid;
        }
    }
    public static void setAaid(String appAddressableId) {
        synchronized (aaidLock) {
            aaid = appAddressableId;
        }
    }

    private static String reproApiToken = "";
    private static Object reproApiTokenLock = new Object();

    public static String getReproApiToken() {
        synchronized (reproApiTokenLock) {
            return reproApiToken;
        }
    }
    public static void setReproApiToken(String apiToken) {
        synchronized (reproApiTokenLock) {
            reproApiToken = apiToken;
        }
    }

    private static Application systemApplication = null;
    private static Object systemApplicationLock = new Object();

    /**
     * Returns null until setSystemApplication has been called.
     */
    @Nullable
    public static Application getSystemApplication() {
        synchronized (systemApplicationLock) {
            return systemApplication;
        }
    }

    public static void setSystemApplication(Application app) {
        synchronized (systemApplicationLock) {
            systemApplication = app;
        }
    }
}
