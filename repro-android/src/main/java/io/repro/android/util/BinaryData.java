/*
 * Holds a byte array built from a byte stream, a JSON object or a UTF-8 string, and hands it back
 * as a stream, raw bytes, a string or parsed JSON.
 */
package io.repro.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container class for handling binary data bytes in a versatile way.
 */
public class BinaryData {

    private byte[] data;

    public BinaryData(ByteArrayOutputStream baos) {
        data = baos.toByteArray();
    }

    public BinaryData(JSONObject json) {
        this(json.toString());
    }

    public BinaryData(String s) {
        // A null string returns early and leaves data null.
        if (s == null) return;
        data = s.getBytes(StandardCharsets.UTF_8);
    }

    public InputStream asInputStream() {
        return new ByteArrayInputStream(data);
    }

    public byte[] getData() {
        return data;
    }

    public String toJavaString() {
        // Decodes with UTF-8, the charset the String constructor encodes with, so text round-trips
        // unchanged.
        return new String(data, StandardCharsets.UTF_8);
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(toJavaString());
    }

    public int length() {
        return data.length;
    }

}
