/*
 * Robolectric tests of the settings rules: SettingsStore.loadJson flattening nested JSON into
 * dotted keys under optional prefixes, JsonPathUtil reading dotted paths and "1"/"0" booleans,
 * ModuleTile turning the modules JSON into presence flags, and SettingsStore.getBoolean falling
 * back to its default only for a missing key.
 */
package com.aldezo.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldezo.main.api.JsonPathUtil;
import com.aldezo.main.module.ModuleTile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the server and module settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void loadJsonFlattensNestedObjectsIntoDottedKeys() throws Exception {
        SettingsStore store = new SettingsStore();
        // The module prefix comes first, then the group, then the nested keys:
        // "m.g.devapi.cas.allowed", with the number 1 stored as the string "1", which getBoolean
        // reads as true.
        SettingsStore.loadJson(store, new JSONObject("{\"devapi\":{\"cas\":{\"allowed\":1}},\"name\":\"x\"}"), "g", "m");
        assertEquals("1", store.get("m.g.devapi.cas.allowed"));
        assertEquals("x", store.get("m.g.name"));
        assertTrue(store.getBoolean("m.g.devapi.cas.allowed", false));

        SettingsStore plain = new SettingsStore();
        // With both prefixes null the key is just the nested path, and an inner key is never
        // stored on its own.
        SettingsStore.loadJson(plain, new JSONObject("{\"a\":{\"b\":\"true\"}}"), null, null);
        assertTrue(plain.getBoolean("a.b", false));
        assertNull(plain.get("b"));
    }

    @Test
    public void jsonPathReadsDottedPathsAndNumericBooleans() throws Exception {
        JSONObject root = new JSONObject("{\"a\":{\"b\":{\"c\":\"v\",\"on\":\"1\",\"off\":\"0\",\"t\":true}}}");
        assertEquals("v", JsonPathUtil.getString(root, "a.b.c"));
        assertEquals("v", JsonPathUtil.getJSONObject(root, "a.b").getString("c"));
        // The strings "1" and "0" and a real JSON true are all read as booleans.
        assertTrue(JsonPathUtil.getBoolean(root, "a.b.on"));
        assertFalse(JsonPathUtil.getBoolean(root, "a.b.off"));
        assertTrue(JsonPathUtil.getBoolean(root, "a.b.t"));
        assertTrue(JsonPathUtil.getBooleanOrDefault(root, "a.b.missing", true));
        // A present "0" beats the default true; the default is used only for a missing path.
        assertFalse(JsonPathUtil.getBooleanOrDefault(root, "a.b.off", true));
    }

    @Test
    public void moduleFlagsMarkModulesByPresence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Realtime is "1" though it is absent from the JSON; every other module is "1" only when
        // its key is present.
        SettingsStore modules = ModuleTile.fromJson(context, new JSONObject("{\"solosafe\":{\"x\":1}}"));
        assertEquals("1", modules.get("realtime"));
        assertEquals("1", modules.get("solosafe"));
        assertEquals("0", modules.get("helpline"));
        assertEquals("0", modules.get("taskboard"));
        assertTrue(ModuleTile.hasEnabledModule(context));

        // hasEnabledModule reads what the last fromJson call stored for the context, so after an
        // empty modules object it turns false.
        ModuleTile.fromJson(context, new JSONObject("{}"));
        assertFalse(ModuleTile.hasEnabledModule(context));
    }

    @Test
    public void getBooleanGivesTheDefaultForAMissingKey() {
        SettingsStore store = new SettingsStore();
        store.put("off", "0");
        assertTrue(store.getBoolean("missing", true));
        assertFalse(store.getBoolean("missing", false));
        // A stored "0" wins over the default true.
        assertFalse(store.getBoolean("off", true));
    }
}
