/*
 * Reads values from nested JSONObjects by dot-separated paths such as "a.b.c". Each reader splits
 * the path, lets getParentObject walk to the object that holds the last key, and then reads that
 * key; the boolean readers also accept "1" and "0".
 */
package com.aldezo.main.api;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPathUtil {
    /**
     * Descends through every key except the last and skips keys the current object lacks, so for
     * "a.b.c" on a root without "a" the search for "b" continues in the root. A present key whose
     * value is not an object throws JSONException.
     */
    private static JSONObject getParentObject(JSONObject root, String[] keys) throws JSONException {
        JSONObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (parent.has(keys[i])) {
                parent = parent.getJSONObject(keys[i]);
            }
        }
        return parent;
    }

    public static JSONObject getJSONObject(JSONObject root, String path) throws JSONException {
        String[] keys = path.split("\\.");
        JSONObject parent = getParentObject(root, keys);
        return parent.getJSONObject(keys[keys.length - 1]);
    }

    public static String getString(JSONObject root, String path) throws JSONException {
        String[] keys = path.split("\\.");
        JSONObject parent = getParentObject(root, keys);
        return parent.getString(keys[keys.length - 1]);
    }

    public static boolean getBoolean(JSONObject root, String path) throws JSONException {
        String[] keys = path.split("\\.");
        JSONObject parent = getParentObject(root, keys);
        // Reading the value as a string first lets "1" or numeric 1 mean true and "0" mean false
        // before the normal boolean conversion.
        String v = parent.getString(keys[keys.length - 1]);
        if (v.equals("1")) {
            return true;
        }
        if (v.equals("0")) {
            return false;
        }
        return parent.getBoolean(keys[keys.length - 1]);
    }

    /**
     * Any failure, including a missing key, yields defaultValue instead of throwing.
     */
    public static boolean getBooleanOrDefault(JSONObject root, String path, boolean defaultValue) {
        try {
            String[] keys = path.split("\\.");
            JSONObject parent = getParentObject(root, keys);
            String v = parent.getString(keys[keys.length - 1]);
            if (v.equals("1")) {
                return true;
            }
            if (v.equals("0")) {
                return false;
            }
            return parent.optBoolean(keys[keys.length - 1], defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
