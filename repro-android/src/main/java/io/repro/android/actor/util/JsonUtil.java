/*
 * Converts org.json trees into plain Java maps and lists, and reads or writes a JSONObject as a
 * file. toMap and toList recurse through fromJson, which turns JSONObject.NULL into null and
 * nested objects and arrays into maps and lists. Empty objects and arrays become null rather than
 * empty collections, at every depth. The file reader wraps every parse or lookup failure in a
 * ReproException.
 */
package io.repro.android.actor.util;

import androidx.annotation.Nullable;

import io.repro.android.ReproException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * JSONObject.names() returns null when there are no keys, and that null is the emptiness test.
     */
    public static boolean isEmptyObject(JSONObject jsonObject) {
        return jsonObject.names() == null;
    }

    @Nullable
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null || isEmptyObject(jsonObject)) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(jsonObject.get(key)));
        }
        return map;
    }

    @Nullable
    public static List<Object> toList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.get(i)));
        }
        return list;
    }

    @Nullable
    private static Object fromJson(Object anyJson) throws JSONException {
        if (anyJson == JSONObject.NULL) {
            return null;
        } else if (anyJson instanceof JSONObject) {
            return toMap((JSONObject) anyJson);
        } else if (anyJson instanceof JSONArray) {
            return toList((JSONArray) anyJson);
        } else {
            return anyJson;
        }
    }

    public static JSONObject readJsonObjectFromFile(File fileInput) throws ReproException {
        JSONObject res;
        try {
            // The \A delimiter matches only at the start of input, so the scanner returns the
            // whole file as a single token. An empty file yields no token and an empty string.
            Scanner scanner = new Scanner(fileInput, "UTF-8").useDelimiter("\\A");
            StringBuffer sb = new StringBuffer();
            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }
            scanner.close();

            // An empty string fails to parse and is reported through the JSONException branch. A
            // file holding just {} parses but is rejected by the length check below.
            res = new JSONObject(sb.toString());
            if (res == null) {
                throw new ReproException("JSONObject could not be created from file: "
                        + fileInput.toString());
            }
            if (res.length() == 0) {
                throw new ReproException("Loaded JSONObject was empty for file: "
                        + fileInput.toString());
            }
            return res;
        } catch (FileNotFoundException fnfe) {
            throw new ReproException("Failed to load JSON, file not found: ", fnfe);
        } catch (JSONException je) {
            throw new ReproException("Failed create JSON from file: " + fileInput.toString(), je);
        }
    }

    /**
     * FileWriter replaces any existing content of outputFile. The finally block closes the writer
     * even when write throws.
     */
    public static void writeJsonObjectToFile(JSONObject json, File outputFile)
            throws IOException {
        FileWriter f = new FileWriter(outputFile);
        try {
            f.write(json.toString());
        } finally {
            f.close();
        }
    }
}
