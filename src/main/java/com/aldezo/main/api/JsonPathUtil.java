package com.aldezo.main.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values addressed by dot-separated paths such as "a.b.c".
 */
public class JsonPathUtil {
    /**
     * Returns the object holding the last path segment. A missing intermediate key is skipped
     * rather than treated as an error, so "a.x.c" with no "x" looks up "c" directly in "a".
     */
    private static JSONObject getParentObject(JSONObject root, String[] pathee) throws JSONException {
        JSONObject parent = root;
        for (int i = 0; i < pathee.length - 1; i++) {
            if (parent.has(pathee[i])) {
                parent = parent.getJSONObject(pathee[i]);
            }
        }
        return parent;
    }

    public static JSONObject getJSONObject2(JSONObject root, String path) throws JSONException {
        String[] pathee = path.split("\\.");
        JSONObject parent = getParentObject(root, pathee);
        return parent.getJSONObject(pathee[pathee.length - 1]);
    }

    public static String getString2(JSONObject root, String path) throws JSONException {
        String[] pathee = path.split("\\.");
        JSONObject parent = getParentObject(root, pathee);
        return parent.getString(pathee[pathee.length - 1]);
    }

    /**
     * Accepts the strings "1" and "0" as well as JSON booleans; anything else throws
     * JSONException.
     */
    public static boolean getBoolean(JSONObject root, String path) throws JSONException {
        String[] pathee = path.split("\\.");
        JSONObject parent = getParentObject(root, pathee);
        String v = parent.getString(pathee[pathee.length - 1]);
        if (v.equals("1")) {
            return true;
        }
        if (v.equals("0")) {
            return false;
        }
        return parent.getBoolean(pathee[pathee.length - 1]);
    }

    /**
     * Any failure, including a missing key or a non-object on the path, yields defaultValue.
     */
    public static boolean getBooleanOrDefault(JSONObject root, String path, boolean defaultValue) {
        try {
            String[] pathee = path.split("\\.");
            JSONObject parent = getParentObject(root, pathee);
            String v = parent.getString(pathee[pathee.length - 1]);
            if (v.equals("1")) {
                return true;
            }
            if (v.equals("0")) {
                return false;
            }
            return parent.optBoolean(pathee[pathee.length - 1], defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
