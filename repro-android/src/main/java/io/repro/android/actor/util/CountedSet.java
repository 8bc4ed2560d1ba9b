/*
 * Counts how many times each value has been added, using a HashMap from value to count, with keys
 * matched by equals and hashCode. A value never incremented, or one cleared by resetAllCounters,
 * reads as 0.
 */
package io.repro.android.actor.util;

import java.util.HashMap;
import java.util.Map;

public class CountedSet<T> {
    private Map<T, Integer> countmap;
    private static Integer ONE = 1;

    public CountedSet() {
        countmap = new HashMap<T, Integer>();
    }

    public CountedSet(int size) {
        countmap = new HashMap<T, Integer>(size);
    }

    public void resetAllCounters() {
        countmap.clear();
    }

    /**
     * The first increment stores 1 and each later one stores the old count plus one, so three
     * increments of "a" make getCountOf("a") return 3.
     */
    public void increment(T o) {
        Integer currentCount = countmap.get(o);
        if (null == currentCount) {
            countmap.put(o, ONE);
        } else {
            countmap.put(o, currentCount+1);
        }
    }

    public int getCountOf(T o) {
        Integer currentCount = countmap.get(o);
        if (null == currentCount) {
            return 0;
        } else {
            return currentCount;
        }
    }
}
