/*
 * Stands in for the app's server (the "rally engine" API and the phone-home lookup); no registry
 * serves it. This class holds the server's state in memory, loaded once from seed.json.
 */
package com.aldezo.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** In-memory state of the stand-in server. Every access holds the lock of this object. */
final class State {
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A login: the agent and the device it was made from. */
    static final class Session {
        final String id;
        final String email;
        final String udid;
        final String platform;

        Session(String id, String email, String udid, String platform) {
            this.id = id;
            this.email = email;
            this.udid = udid;
            this.platform = platform;
        }
    }

    /** A work-alone session of one agent. */
    static final class WorkAlone {
        int id;
        String email;
        long created;
        long concludes;
        long concluded;
        String state = "active";
        /** PIN attempts left (AuthorizationAttempts). */
        int attempts = 3;
        String pin;
        int buildingId;
        String floor = "";
        String room = "";
        String description = "";
        String token;
    }

    final SecureRandom random = new SecureRandom();

    String apiKey;
    String applicationKey;
    String phoneHomeKey;
    long seedTime;

    JSONObject settings;
    JSONObject modules;
    long modulesModified;

    /** Accounts by lower-case email. */
    final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    final Map<String, String> casTickets = new HashMap<String, String>();
    final Map<String, String> aadTokens = new HashMap<String, String>();
    final List<JSONObject> teams = new ArrayList<JSONObject>();
    JSONArray fieldGroups;
    long fieldGroupsModified;

    final Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> channels = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> pages = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> blocks = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> aboutPages = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> helpPages = new LinkedHashMap<Integer, JSONObject>();
    final List<JSONObject> layouts = new ArrayList<JSONObject>();
    JSONArray channelStatuses;
    long channelStatusesModified;
    /** created and modified time per "kind:id" (kinds: group, channel, page, block, about, help). */
    final Map<String, long[]> times = new HashMap<String, long[]>();
    /** removal time per "kind:id". */
    final Map<String, Long> removed = new LinkedHashMap<String, Long>();

    JSONArray contentCodes;
    JSONArray defaultBlockContent;
    JSONObject alertBlockLayout;

    JSONArray workAloneLocations;
    final Map<Integer, WorkAlone> workAlone = new LinkedHashMap<Integer, WorkAlone>();

    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

    // What the app sent, kept for tests.
    final List<JSONObject> alerts = new ArrayList<JSONObject>();
    final List<AppServer.Tip> tips = new ArrayList<AppServer.Tip>();
    final List<JSONObject> locations = new ArrayList<JSONObject>();
    final Map<String, String> pushTokens = new LinkedHashMap<String, String>();
    final List<JSONObject> helpLineReports = new ArrayList<JSONObject>();
    final List<JSONObject> accessRequests = new ArrayList<JSONObject>();
    final List<String> calls = new ArrayList<String>();

    State(JSONObject seed) throws JSONException {
        JSONObject server = seed.getJSONObject("server");
        apiKey = server.getString("api_key");
        applicationKey = server.getString("application_key");
        phoneHomeKey = server.getString("phone_home_key");
        seedTime = parseTime(server.getString("seed_time"));

        settings = seed.getJSONObject("settings");
        modules = seed.getJSONObject("modules");
        modulesModified = seedTime;

        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            if (account.optJSONObject("settings") == null) account.put("settings", new JSONObject());
            for (String key : new String[]{"devices", "field_values", "label_values", "channel_statuses", "notifications"}) {
                if (account.optJSONArray(key) == null) account.put(key, new JSONArray());
            }
            account.put("profile_modified", seedTime);
            account.put("channel_statuses_modified", seedTime);
            accounts.put(account.getString("email").toLowerCase(Locale.US), account);
        }
        JSONObject external = seed.optJSONObject("external_logins");
        if (external != null) {
            putAll(casTickets, external.optJSONObject("cas"));
            putAll(aadTokens, external.optJSONObject("aad"));
        }
        list = seed.getJSONArray("teams");
        for (int i = 0; i < list.length(); i++) teams.add(list.getJSONObject(i));
        fieldGroups = seed.getJSONObject("profile").getJSONArray("field_groups");
        fieldGroupsModified = seedTime;

        JSONObject content = seed.getJSONObject("content");
        load(content.getJSONArray("groups"), "group", "group_id", groups);
        load(content.getJSONArray("channels"), "channel", "channel_id", channels);
        load(content.getJSONArray("pages"), "page", "page_id", pages);
        load(content.getJSONArray("blocks"), "block", "block_id", blocks);
        load(content.getJSONArray("about_pages"), "about", "about_id", aboutPages);
        load(content.getJSONArray("help_pages"), "help", "help_id", helpPages);
        for (JSONObject block : blocks.values()) {
            long time = parseTime(block.getString("last_modified"));
            times.put("block:" + block.getInt("block_id"), new long[]{time, time});
        }
        list = content.getJSONArray("layouts");
        for (int i = 0; i < list.length(); i++) layouts.add(list.getJSONObject(i));
        channelStatuses = content.getJSONArray("channel_statuses");
        channelStatusesModified = seedTime;

        JSONObject alertAll = seed.getJSONObject("alert_all");
        contentCodes = alertAll.getJSONArray("content_codes");
        defaultBlockContent = alertAll.getJSONArray("default_block_content");
        alertBlockLayout = alertAll.getJSONObject("block_layout");

        JSONObject work = seed.getJSONObject("work_alone");
        workAloneLocations = work.getJSONArray("locations");
        list = work.optJSONArray("sessions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            WorkAlone w = new WorkAlone();
            w.id = s.getInt("ID");
            w.email = s.getString("email").toLowerCase(Locale.US);
            w.buildingId = s.getInt("building_id");
            w.floor = s.optString("Floor");
            w.room = s.optString("Room");
            w.description = s.optString("Description");
            w.created = parseTime(s.getString("Created"));
            w.concludes = parseTime(s.getString("Concludes"));
            w.concluded = s.has("Concluded") ? parseTime(s.getString("Concluded")) : 0;
            w.state = s.getString("State");
            w.attempts = s.optInt("AuthorizationAttempts");
            workAlone.put(w.id, w);
        }
    }

    private static void putAll(Map<String, String> map, JSONObject obj) throws JSONException {
        if (obj == null) return;
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, obj.getString(key).toLowerCase(Locale.US));
        }
    }

    private void load(JSONArray list, String kind, String idKey, Map<Integer, JSONObject> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            into.put(item.getInt(idKey), item);
            times.put(kind + ":" + item.getInt(idKey), new long[]{seedTime, seedTime});
        }
    }

    // ---- time -------------------------------------------------------------------------------

    long now() {
        return System.currentTimeMillis();
    }

    static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    /** Parses a "yyyy-MM-dd HH:mm:ss" UTC time; 0 when it does not parse. */
    static long parseTime(String text) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** The server time digits of the call path ("yyyyMMddHHmmss" UTC, or "0") as millis. */
    static long parseDigits(String digits) {
        if (digits == null || digits.length() != 14) return 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(digits).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    long created(String kind, int id) {
        long[] t = times.get(kind + ":" + id);
        return t == null ? 0 : t[0];
    }

    long modified(String kind, int id) {
        long[] t = times.get(kind + ":" + id);
        return t == null ? 0 : t[1];
    }

    /** Records a change of an item now; a new item gets its created time as well. */
    void touch(String kind, int id) {
        long now = now();
        long[] t = times.get(kind + ":" + id);
        if (t == null) times.put(kind + ":" + id, new long[]{now, now});
        else t[1] = now;
        if (kind.equals("block")) {
            JSONObject block = blocks.get(id);
            if (block != null) {
                try {
                    block.put("last_modified", formatTime(now));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- lookups ----------------------------------------------------------------------------

    JSONObject account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
    }

    JSONObject team(int id) {
        for (JSONObject team : teams) {
            if (team.optInt("team_id") == id) return team;
        }
        return null;
    }

    JSONObject building(int id) throws JSONException {
        for (int i = 0; i < workAloneLocations.length(); i++) {
            JSONArray buildings = workAloneLocations.getJSONObject(i).getJSONArray("Buildings");
            for (int j = 0; j < buildings.length(); j++) {
                if (buildings.getJSONObject(j).getInt("ID") == id) return buildings.getJSONObject(j);
            }
        }
        return null;
    }

    JSONObject layout(String type, int id) {
        for (JSONObject layout : layouts) {
            if (layout.optString("layout_type").equals(type) && layout.optInt("layout_id") == id) return layout;
        }
        return null;
    }

    String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format(Locale.US, "%02x", random.nextInt(256)));
        return sb.toString();
    }

    String newCode() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    /** The next free id among ids in use or given out before (removed items keep theirs). */
    int nextId(String kind, Map<Integer, ?> map) {
        int max = 0;
        for (Integer id : map.keySet()) max = Math.max(max, id);
        for (String key : removed.keySet()) {
            if (key.startsWith(kind + ":")) max = Math.max(max, Integer.parseInt(key.substring(kind.length() + 1)));
        }
        return max + 1;
    }

    int nextAgentId() {
        int max = 0;
        for (JSONObject account : accounts.values()) max = Math.max(max, account.optInt("agent_id"));
        return max + 1;
    }

    static JSONObject copy(JSONObject obj) {
        try {
            return obj == null ? null : new JSONObject(obj.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
