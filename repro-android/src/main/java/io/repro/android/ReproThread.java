/*
 * Provides a single background thread with its own looper, started once when the class loads and
 * reached through getInstance(). Each post wraps the looper in a new Handler to queue a task or a
 * delayed task. If no looper is available, the assertion path runs and the task is dropped.
 */
package io.repro.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ReproThread extends HandlerThread {
    private static ReproThread sInstance = new ReproThread();

    public static ReproThread getInstance() {
        return sInstance;
    }

    private ReproThread() {
        super("io.repro.android.ReproThread");
        // Starting in the constructor means the static instance is already running when
        // getInstance() first returns it.
        start();
    }

    public void post(Runnable r) {
        Looper looper = getLooper();
        if(looper == null) {
            Assert.assertFailed("ReproThread is not yet started or is not alive.");
            return;
        }
        new Handler(looper).post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        Looper looper = getLooper();
        if(looper == null) {
            Assert.assertFailed("ReproThread is not yet started or is not alive.");
            return;
        }
        new Handler(looper).postDelayed(r, delayMillis);
    }
}
