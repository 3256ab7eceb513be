/*
 * Reads and writes app state in one private SharedPreferences file named "prefs". Plain flags and
 * strings sit under their own keys, while the server, module and device settings groups share the
 * same file under the key prefixes "server_settings.", "module_settings." and "device_settings.",
 * and are handed out as SettingsStore objects. Each group is loaded into a static cache on the
 * first get call. saveSettings and clearSettingsGroup reload the caches, and clearPreferences
 * drops them, so later reads see what was written.
 */
package com.aldezo.main.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldezo.main.settings.SettingsStore;

import java.util.Map;

public class AppPreferences {
    /**
     * A null cache means the group is not loaded yet; the matching get method fills it on its next
     * call and returns that same object until it is replaced or dropped.
     */
    private static SettingsStore serverSettingsCache;
    private static SettingsStore moduleSettingsCache;
    private static SettingsStore deviceSettingsCache;

    /**
     * Only drops the cache; the stored values stay, and the next getServerSettings call rereads
     * them from "prefs".
     */
    public static void clearServerSettingsCache() {
        serverSettingsCache = null;
    }

    /**
     * Removes the string written by setWorkAloneGeofence, so getWorkAloneGeofence returns null
     * afterwards.
     */
    public static void clearWorkAloneGeofence(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("work_alone_geofence");
        editor.apply();
    }

    public static boolean isAgentActive(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("agent_active", false);
    }

    public static String getApiKey(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("api_key", null);
    }

    /**
     * Reads the key "rally_engine_url" and returns null when it was never written.
     */
    public static String getAldeZoUrl(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("rally_engine_url", null);
    }

    public static boolean canUseAlertAll(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("can_use_alert_all", false);
    }

    /**
     * Reads through the cached module settings, so a value written straight into "prefs" under
     * "module_settings.helpline", for example with putString, is not seen here until that cache is
     * reloaded.
     */
    public static boolean isHelplineEnabled(Context ctx) {
        SettingsStore moduleSettings = getModuleSettings(ctx);
        return moduleSettings.getBoolean("helpline", false);
    }

    public static boolean isSolosafeEnabled(Context ctx) {
        SettingsStore moduleSettings = getModuleSettings(ctx);
        return moduleSettings.getBoolean("solosafe", false);
    }

    /**
     * Every call after the first returns the same cached object, so a change made to it by one
     * caller is visible to all others even before it is saved.
     */
    public static SettingsStore getDeviceSettings(Context ctx) {
        if (deviceSettingsCache == null) {
            deviceSettingsCache = loadSettings(ctx.getApplicationContext(), "device_settings.");
       }
       return deviceSettingsCache;
    }

    public static boolean hasProfile(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_profile", false);
    }

    public static boolean hasViewedAboutHelpLine(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_viewed_about_help_line", false);
    }

    public static boolean hasViewedAboutWorkAlone(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_viewed_about_work_alone", false);
    }

    public static int getLastVersionCode(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to 0 when no version code has been recorded.
        return prefs.getInt("last_version_code", 0);
    }

    public static SettingsStore getModuleSettings(Context ctx) {
        if (moduleSettingsCache == null) {
            moduleSettingsCache = loadSettings(ctx.getApplicationContext(), "module_settings.");
        }
        return moduleSettingsCache;
    }

    public static SettingsStore getServerSettings(Context ctx) {
        if (serverSettingsCache == null) {
            serverSettingsCache = loadSettings(ctx.getApplicationContext(), "server_settings.");
        }
        return serverSettingsCache;
    }

    /**
     * Strips dashes, spaces and colons from the stored server time, so "1-2 3:4" becomes "1234";
     * when nothing was stored, the "0" default from getServerTime passes through unchanged as "0".
     */
    public static String getServerTimeDigits(Context ctx) {
        String serverTime = getServerTime(ctx);
        return serverTime.replace("-", "").replace(" ", "").replace(":", "");
    }

    public static String getServerTime(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("server_time", "0");
    }

    public static String getSessionId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Falls back to the literal "no_session_id" rather than null, so callers cannot detect a
        // missing id with a null check.
        return prefs.getString("session_id", "no_session_id");
    }

    public static boolean shouldShowAppTerms(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("show_app_terms", false);
    }

    public static String getWorkAloneGeofence(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("work_alone_geofence", null);
    }

    public static boolean hasDoneSoloSafeProfileUpdate(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_done_solo_safe_profile_update", false);
    }

    public static void markSoloSafeProfileUpdateDone(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_done_solo_safe_profile_update", true);
        editor.apply();
    }

    public static void clearPreferences(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // This clears every key in "prefs", the prefixed settings groups included, and drops the
        // static caches so the next read reloads them from storage.
        prefs.edit().clear().apply();
        serverSettingsCache = null;
        moduleSettingsCache = null;
        deviceSettingsCache = null;
    }

    public static void saveServerSettings(Context ctx, SettingsStore settings) {
        saveSettings(ctx, settings, "server_settings.");
    }

    public static void putString(Context ctx, String propertyName, String value) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(propertyName, value);
        editor.apply();
    }

    public static void saveModuleSettings(Context ctx, SettingsStore settings) {
        saveSettings(ctx, settings, "module_settings.");
    }

    /**
     * Loads the group straight from storage rather than from the cache, sets every key found to
     * null so that saveSettings removes each prefixed entry, and then rebuilds the matching cache.
     * The result is an empty store for that group. The prefix test in loadSettings is
     * case-sensitive, while the cache checks ignore case.
     */
    public static void clearSettingsGroup(Context ctx, String groupName) {
        SettingsStore settings = loadSettings(ctx, groupName);
        for (String key : settings.keys()) {
            settings.put(key, null);
        }
        saveSettings(ctx, settings, groupName);
        if ("module_settings.".equalsIgnoreCase(groupName)) {
            moduleSettingsCache = loadSettings(ctx.getApplicationContext(), "module_settings.");
        }
        if ("device_settings.".equalsIgnoreCase(groupName)) {
            deviceSettingsCache = loadSettings(ctx.getApplicationContext(), "device_settings.");
        }
        if ("server_settings.".equalsIgnoreCase(groupName)) {
            serverSettingsCache = loadSettings(ctx.getApplicationContext(), "server_settings.");
        }
    }

    public static void putInt(Context ctx, String propertyName, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(propertyName, value);
        editor.apply();
    }

    /**
     * A null value throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void putBoolean(Context ctx, String propertyName, Boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(propertyName, value);
        editor.apply();
    }

    public static void setLastVersionCode(Context ctx, int lastVersionCode) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_version_code", lastVersionCode);
        editor.apply();
    }

    public static void setWorkAloneGeofence(Context ctx, String requestId, String latitude, String longitude, String radiusMeters) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Joined with commas as request id, latitude, longitude, radius. A comma inside any
        // value would shift the fields when the string is split again.
        editor.putString("work_alone_geofence", requestId + "," + latitude + "," + longitude + "," + radiusMeters);
        editor.apply();
    }

    public static void saveDeviceSettings(Context ctx, SettingsStore settings) {
        saveSettings(ctx, settings, "device_settings.");
    }

    private static void saveSettings(Context ctx, SettingsStore settings, String prefix) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the prefixed key instead of storing it, which is how
        // clearSettingsGroup deletes entries. Keys absent from settings are left as they are, so
        // saving a partial store merges into the stored group rather than replacing it.
        for (String key : settings.keys()) {
            if (settings.get(key) != null) {
                editor.putString(prefix + key, settings.get(key));
            } else {
                editor.remove(prefix + key);
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the reloads below already see these changes.
        editor.apply();

        // Only the three known prefixes refresh a cache; a group saved under any other prefix is
        // written but not cached.
        if ("module_settings.".equalsIgnoreCase(prefix)) {
            moduleSettingsCache = loadSettings(ctx.getApplicationContext(), "module_settings.");
        }
        if ("server_settings.".equalsIgnoreCase(prefix)) {
            serverSettingsCache = loadSettings(ctx.getApplicationContext(), "server_settings.");
        }
        if ("device_settings.".equalsIgnoreCase(prefix)) {
            deviceSettingsCache = loadSettings(ctx.getApplicationContext(), "device_settings.");
        }
    }

    public static void setNeedToSendPushToken(Context ctx, boolean needToSend) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("property_need_to_send_gcm_id", needToSend);
        editor.apply();
    }

    /**
     * Scans every entry in "prefs" and keeps those whose key starts with prefix, with the prefix
     * removed from the key. For example, with prefix "module_settings.", the stored entry
     * "module_settings.helpline" = "1" becomes helpline = "1". Values that are not strings, such
     * as booleans or ints, are turned into strings with toString.
     */
    private static SettingsStore loadSettings(Context ctx, String prefix) {
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SettingsStore settings = new SettingsStore();
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith(prefix)) {
                Object keyVal = all.get(key);
                if (keyVal != null) {
                    settings.put(key.substring(prefix.length()), keyVal.toString());
                } else {
                    settings.put(key.substring(prefix.length()), null);
                }
            }
        }
        return settings;
    }
}
