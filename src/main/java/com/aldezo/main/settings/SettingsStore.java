/*
 * Holds string settings by name and converts them to booleans, ints or strings on read, falling
 * back to a caller default. loadJson fills a store by flattening a JSON tree into dotted keys.
 */
package com.aldezo.main.settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class SettingsStore {
    private HashMap<String, String> map = new HashMap<String, String>();

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Returns the map's live key view, so removals through it change the store.
     */
    public Set<String> keys() {
        return map.keySet();
    }

    /**
     * A missing key gives defaultValue.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        try {
            String v = map.get(name);
            if (v == null) return defaultValue;
            // Only "1" or "true" in any case is true; any other present value gives false, not
            // defaultValue.
            return "1".equals(v) || Boolean.parseBoolean(v);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void put(String name, String value) {
        map.put(name, value);
    }

    public String remove(String name) {
        return map.remove(name);
    }

    public int getInt(String name, int defaultValue) {
        try {
            // A missing key makes parseInt(null) throw, so it returns defaultValue just like a
            // non-numeric value.
            return Integer.parseInt(map.get(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public String getString(String name, String defaultValue) {
        try {
            String value = map.get(name);
            if (value != null) {
                return value;
            }
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    public String get(String name) {
        return map.get(name);
    }


    /**
     * Recurses into nested objects and extends groupName with each key, but adds metaName only in
     * front of leaf keys. For example, {"a":{"b":1}} with groupName "" and metaName "m" stores
     * "m.a.b" = "1". Arrays and other non-object values are stored in their string form.
     */
    public static void loadJson(SettingsStore store, JSONObject obj, String groupName, String metaName) {
        if (obj == null) {
            return;
        }
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String groupedKey = key;
            if (!(groupName == null || groupName.length() == 0)) {
                groupedKey = groupName + "." + key;
            }
            if (obj.optJSONObject(key) != null) {
                loadJson(store, obj.optJSONObject(key), groupedKey, metaName);
            } else {
                if (metaName != null) {
                    groupedKey = metaName + "." + groupedKey;
                }
                store.put(groupedKey, obj.optString(key));
            }
        }
    }
}
