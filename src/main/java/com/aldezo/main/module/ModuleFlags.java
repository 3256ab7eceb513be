package com.aldezo.main.module;

import android.content.Context;

import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a module by its type; the sort order is carried along but plays no part in equality.
 */
public class ModuleFlags {
    private int moduleType;
    private int sortOrder;
    private CharSequence title;

    public ModuleFlags() {
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getModuleType() {
        return moduleType;
    }

    /**
     * Two instances are equal when their module types match, whatever their sort order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance is never equal to a ModuleFlags.
        if (obj != null && ModuleFlags.class == obj.getClass()) {
            ModuleFlags other = (ModuleFlags) obj;
            return getModuleType() != other.getModuleType() ? false : true;
        }
        return false;
    }

    /**
     * Keeps the tile's title; subclasses may override it to react to text edits.
     */
    public void onTextEdit(CharSequence s) {
        title = s;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void onTextEditDone(CharSequence s) {
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    // Writes the module flags into the cached module settings and returns them.
    public static SettingsStore fromJson(Context context, JSONObject json) throws JSONException {
        SettingsStore moduleSettings = AppPreferences.getModuleSettings(context);

        // "realtime" is set to "1" on every call, whatever the JSON holds.
        moduleSettings.put("realtime", "1");
        // The presence of the key alone marks the module "1"; an absent key marks it "0".
        if (json.has("taskboard")) {
            moduleSettings.put("taskboard", "1");
            // Nested settings are loaded only when the key holds an object.
            if (json.optJSONObject("taskboard") != null) {
                SettingsStore.loadJson(moduleSettings, json.getJSONObject("taskboard"), null, "taskboard");
            }
        } else {
            moduleSettings.put("taskboard", "0");
        }
        // Same presence rule as taskboard, applied to the helpline key.
        if (json.has("helpline")) {
            moduleSettings.put("helpline", "1");
            if (json.optJSONObject("helpline") != null) {
                SettingsStore.loadJson(moduleSettings, json.getJSONObject("helpline"), null, "helpline");
            }
        } else {
            moduleSettings.put("helpline", "0");
        }
        // Same presence rule, applied to the solosafe key.
        if (json.has("solosafe")) {
            moduleSettings.put("solosafe", "1");
            if (json.optJSONObject("solosafe") != null) {
                SettingsStore.loadJson(moduleSettings, json.getJSONObject("solosafe"), null, "solosafe");
            }
        } else {
            moduleSettings.put("solosafe", "0");
        }
        // Same presence rule, applied to the in_app_publishing key.
        if (json.has("in_app_publishing")) {
            moduleSettings.put("in_app_publishing", "1");
            if (json.optJSONObject("in_app_publishing") != null) {
                SettingsStore.loadJson(moduleSettings, json.getJSONObject("in_app_publishing"), null, "in_app_publishing");
            }
        } else {
            moduleSettings.put("in_app_publishing", "0");
        }
        return moduleSettings;
    }

    /**
     * Only solosafe, helpline and taskboard count here; in_app_publishing and realtime are not
     * checked.
     */
    public static boolean hasEnabledModule(Context ctx) {
        SettingsStore settings = AppPreferences.getModuleSettings(ctx);
        return settings.getBoolean("solosafe", false) || settings.getBoolean("helpline", false) || settings.getBoolean("taskboard", false);
    }
}
