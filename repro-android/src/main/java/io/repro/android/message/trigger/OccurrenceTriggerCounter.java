/*
 * Counts how many times each event name has been tracked, process-wide, in one static map. Every
 * method synchronizes on the class. increment returns the new count, getCount reads it back
 * without changing it, and reset clears all counts.
 */
package io.repro.android.message.trigger;

import io.repro.android.Log;

import java.util.HashMap;
import java.util.Map;

public class OccurrenceTriggerCounter {

    private static final Map<String, Integer> mOccurrenceTriggerCounter = new HashMap<>();

    public static synchronized void reset() {
        mOccurrenceTriggerCounter.clear();
    }

    public static synchronized int increment(String eventName) {
        // An unseen name starts at 1, and each later call adds one. For example, the third
        // increment for the same name stores and returns 3.
        Integer count = mOccurrenceTriggerCounter.get(eventName);
        if (count == null) {
            mOccurrenceTriggerCounter.put(eventName, 1);
            Log.d(eventName + " event has been tracked for the first time.");
            return 1;
        }
        int incrementedCount = count + 1;
        mOccurrenceTriggerCounter.put(eventName, incrementedCount);
        Log.d(eventName + " event has been tracked " + incrementedCount + " times.");
        return incrementedCount;
    }

    @SuppressWarnings("WeakerAccess")
    public static synchronized int getCount(String eventName) {
        Integer count = mOccurrenceTriggerCounter.get(eventName);
        // Names never incremented, or cleared by reset, report 0 rather than null.
        if (count == null) {
            return 0;
        }
        return count;
    }
}
