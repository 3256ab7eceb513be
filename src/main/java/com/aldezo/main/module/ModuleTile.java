package com.aldezo.main.module;

import android.content.Context;

import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a module by its type; the title and icon play no part in equality.
 */
public class ModuleTile {
    /**
     * The module type is the tile's identity; equals compares nothing else.
     */
    private int moduleType;
    private int iconResId;
    private CharSequence title;

    public ModuleTile() {
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getModuleType() {
        return moduleType;
    }

    /**
     * Two instances are equal when their module types match, whatever their title and icon.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance is never equal to a ModuleTile.
        if (obj != null && ModuleTile.class == obj.getClass()) {
            ModuleTile other = (ModuleTile) obj;
            // Tiles with the same type are equal even if their title or icon differ.
            return getModuleType() != other.getModuleType() ? false : true;
        }
        return false;
    }

    /**
     * Keeps the tile's title.
     */
    public void setTitle(CharSequence s) {
        title = s;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTag(CharSequence s) {
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    // Writes the module flags into the cached module settings and returns them.
    public static SettingsStore fromJson(Context context, JSONObject json) throws JSONException {
        // The cached store is changed in place and returned; keys not named below keep their
        // values.
        SettingsStore moduleSettings = AppPreferences.getModuleSettings(context);

        // "realtime" is set to "1" on every call, whatever the JSON holds.
        moduleSettings.put("realtime", "1");
        // The presence of the key alone marks the module "1"; an absent key marks it "0".
        if (json.has("taskboard")) {
            // All four flags are written on every call, so a module missing from the JSON is
            // switched off ("0").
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
        // Reads the flags fromJson writes; a key never written counts as false.
        return settings.getBoolean("solosafe", false) || settings.getBoolean("helpline", false) || settings.getBoolean("taskboard", false);
    }
}
