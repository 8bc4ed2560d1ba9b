/*
 * Keeps the most recent limit JSONObjects in arrival order, dropping the oldest once full, and
 * drains them as a JSONArray.
 */
package io.repro.android.actor.util;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingBuffer {

    private ArrayDeque<JSONObject> buffer;
    private final int limit;

    public RingBuffer(int limit) {
        this.limit = limit;
        buffer = new ArrayDeque<>(limit);
    }

    /**
     * Example with limit 2: appending a, b and c leaves b and c. ArrayDeque rejects a null element
     * with a NullPointerException.
     */
    public void appendElement(JSONObject element) {
        if (buffer.size() >= limit) {
            buffer.removeFirst();
        }
        buffer.addLast(element);
    }

    /**
     * Copies the elements oldest-first into the array, then empties the buffer, so a second call
     * returns an empty array.
     */
    public JSONArray removeAllElements() {
        JSONArray array = new JSONArray();
        for (JSONObject elem : buffer) {
            array.put(elem);
        }
        buffer.clear();
        return array;
    }

    public void reset() {
        buffer.clear();
    }

    public int count() {
        return buffer.size();
    }
}
