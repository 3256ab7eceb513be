/*
 * Stands in for the app's server (the "rally engine" API and the phone-home lookup); no registry
 * serves it. This class answers the API methods ApiClient calls, with the reply fields the app's
 * code reads, from the in-memory State.
 */
package com.aldezo.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The API methods. Each call runs holding the State lock. */
final class Api {

    /** An HTTP status and, for 200, the JSON body. */
    static final class Reply {
        final int status;
        final JSONObject json;

        Reply(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    /** Ends a call with {"success":false,"errors":[{"code":code}]}. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    // Error codes. Those the app maps (ApiClient.getErrorMessage) or checks keep its meaning; the
    // work-alone ones other than 4002 and 4010 are this server's own.
    static final int GENERIC = 1;                 // wrong API or application key
    static final int GENERAL = 2;                 // malformed or invalid request
    static final int SESSION_EXPIRED = 3;
    static final int AGENT_NOT_ACTIVE = 4;
    static final int WRONG_PASSWORD = 2000;
    static final int EMAIL_UNKNOWN = 2001;
    static final int USER_NOT_ACTIVE = 2002;
    static final int AGENT_DOESNT_EXIST = 2003;
    static final int EXTERNAL_AUTH = 2006;
    static final int EXTERNAL_AUTH_NOT_AUTHORIZED = 2007;
    static final int ACTIVATION_EXPIRED = 2010;
    static final int ACTIVATION_EMAIL_UNKNOWN = 2100;
    static final int ALREADY_ACTIVATED = 2101;
    static final int BAD_CODE = 2102;
    static final int ACTIVATION_USER_NOT_ACTIVE = 2103;
    static final int CODE_NOT_ACTIVE = 2105;
    static final int EMAIL_ALREADY_EXISTS = 2106;
    static final int DOMAIN_NOT_ALLOWED = 2107;
    static final int CANNOT_SET_CHANNEL_STATUS = 2200;
    static final int ALERT_ALL_DENIED = 3001;
    /** A wrong PIN: the app reads 4002 as the server's verdict on the PIN (no token). */
    static final int WRONG_PIN = 4002;
    static final int UNKNOWN_BUILDING = 4003;
    static final int BAD_AUTHORIZATION_TOKEN = 4004;
    static final int NO_SUCH_SESSION = 4005;
    static final int SESSION_ALREADY_ACTIVE = 4010;

    /** Methods that need no session in the path. */
    private static final Set<String> PUBLIC = new HashSet<String>(Arrays.asList(
            "agent_login", "AgentLoginCAS", "AgentLoginAAD", "agent_user_activation", "agent_team_activation",
            "agent_verify_team_activation_code", "agent_verify_user_activation_code", "agent_send_activation",
            "agent_reset_password", "agent_reset_password_with_code", "agent_request_access", "get_settings",
            "get_team_data"));

    /** The redirect the app registers for CAS/AAD (its manifest); a login sent with another service_url fails. */
    static final String EXTERNAL_AUTH_SERVICE = "ucemergency-external-auth://cas";

    /** Every method the app calls (ApiClient). */
    static final Set<String> METHODS = new HashSet<String>(Arrays.asList(
            "agent_login", "AgentLoginCAS", "AgentLoginAAD", "agent_user_activation", "agent_team_activation",
            "agent_verify_team_activation_code", "agent_verify_user_activation_code", "agent_send_activation",
            "agent_reset_password", "agent_reset_password_with_code", "agent_request_access", "agent_logout",
            "AcceptAppTerms", "get_settings", "get_team_data", "GetActiveModules",
            "get_agent_field_groups", "get_agent_field_group_custom_labels", "get_agent_field_values",
            "set_agent_field_values", "set_agent_field_group_custom_labels", "SetDeviceSettings",
            "get_last_modified", "get_about_pages", "get_help_pages", "get_groups", "get_channels", "get_pages",
            "get_pinned_blocks", "get_page_blocks", "get_blocks_between_dates", "get_layout",
            "get_channel_statuses", "get_agent_channel_statuses", "set_agent_channel_status",
            "get_agent_notifications", "set_agent_notification_status",
            "ContentCodes", "DefaultBlockContent", "GetTeamsByChannelID", "CreateUrgentAlert",
            "HelpLine/Call911", "HelpLine/CallCampusSecurity", "HelpLine/SubmitTip",
            "WorkAloneGetSessions", "WorkAloneGetLocationListing", "WorkAloneVerifyPin", "WorkAloneSaveSession",
            "save_device_location", "set_agent_device_push_token"));

    private final State st;

    Api(State state) {
        this.st = state;
    }

    /**
     * Answers one call. body is the JSON body (multipart calls pass null and their parts);
     * ifModifiedSince is that request header or null.
     */
    Reply call(String method, String apiKey, String sessionId, String digits, JSONObject body,
               List<Multipart.Part> parts, String ifModifiedSince) {
        // The whole call holds the lock, so a call sees no half-done change from another and its
        // own checks and writes happen together.
        synchronized (st) {
            // Recorded before the method check, so unknown methods are counted too.
            st.calls.add(method);
            if (!METHODS.contains(method)) return new Reply(404, null);
            try {
                // The key is checked before the session, so a wrong key gives GENERIC even with a
                // good session.
                if (!st.apiKey.equals(apiKey)) throw new Failure(GENERIC);
                State.Session session = null;
                JSONObject agent = null;
                // After this block, session and agent are non-null for every non-public method,
                // which the handlers rely on without checking.
                if (!PUBLIC.contains(method)) {
                    session = st.sessions.get(sessionId);
                    if (session == null) throw new Failure(SESSION_EXPIRED);
                    agent = st.account(session.email);
                    if (agent == null || !"active".equals(agent.optString("state"))) throw new Failure(AGENT_NOT_ACTIVE);
                }
                // Handled before the body check because it reads only the header and may answer
                // 304 with no body.
                if (method.equals("GetActiveModules")) return activeModules(ifModifiedSince);
                // SubmitTip is multipart and comes with parts instead of a body.
                if (body == null && !method.equals("HelpLine/SubmitTip")) throw new Failure(GENERAL);
                return new Reply(200, dispatch(method, body, parts, session, agent, digits));
            } catch (Failure f) {
                return new Reply(200, error(f.code));
            } catch (JSONException | RuntimeException e) {
                return new Reply(200, error(GENERAL));
            }
        }
    }

    /**
     * The JSONException is not expected with a string key and an int value, so it is wrapped
     * rather than declared.
     */
    static JSONObject error(int code) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("success", false);
            JSONObject err = new JSONObject();
            err.put("code", code);
            reply.put("errors", new JSONArray().put(err));
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private JSONObject dispatch(String method, JSONObject body, List<Multipart.Part> parts, State.Session session,
                                JSONObject agent, String digits) throws JSONException, Failure {
        switch (method) {
            // ---- accounts and sessions
            case "agent_login": return login(body);
            case "AgentLoginCAS":
                // The setting is checked before the redirect, so a disabled login gives 2007
                // whatever service_url is sent.
                if (!setting("devapi", "cas_login_allowed")) throw new Failure(EXTERNAL_AUTH_NOT_AUTHORIZED);
                if (!EXTERNAL_AUTH_SERVICE.equals(body.optString("service_url"))) throw new Failure(EXTERNAL_AUTH);
                // remove makes a CAS ticket good for one login; AAD tokens below stay and can be
                // used again.
                return externalLogin(st.casTickets.remove(body.optString("token")), body);
            case "AgentLoginAAD":
                if (!setting("devapi", "aad_login_allowed")) throw new Failure(EXTERNAL_AUTH_NOT_AUTHORIZED);
                if (!EXTERNAL_AUTH_SERVICE.equals(body.optString("service_url"))) throw new Failure(EXTERNAL_AUTH);
                return externalLogin(st.aadTokens.get(body.optString("auth_token")), body);
            case "agent_user_activation": return activateUser(body, true);
            case "agent_verify_user_activation_code": return activateUser(body, false);
            case "agent_team_activation": return activateTeam(body);
            // Only checks the code; teamByCode throws on a bad or inactive one.
            case "agent_verify_team_activation_code": teamByCode(body.optString("team_activation_code")); return ok();
            case "agent_send_activation": return sendActivation(body);
            case "agent_reset_password": return resetPassword(body);
            case "agent_reset_password_with_code": return resetPasswordWithCode(body);
            case "agent_request_access": return requestAccess(body);
            case "agent_logout":
                // session is non-null here because agent_logout is not in PUBLIC.
                st.sessions.remove(session.id);
                return ok();
            case "AcceptAppTerms":
                agent.put("show_terms", false);
                return ok();
            case "get_settings": return settings(str(body, "group"));
            case "get_team_data": return teamData();
            // ---- profile
            case "get_agent_field_groups": return ok().put("group_objects", st.fieldGroups);
            case "get_agent_field_group_custom_labels": return ok().put("label_values", agent.getJSONArray("label_values"));
            case "get_agent_field_values": return ok().put("field_values", agent.getJSONArray("field_values"));
            case "set_agent_field_values": return setFieldValues(agent, body);
            case "set_agent_field_group_custom_labels": return setLabelValues(agent, body);
            case "SetDeviceSettings": return setDeviceSettings(agent, body);
            // ---- content
            case "get_last_modified": return lastModified(agent, State.parseDigits(digits));
            case "get_about_pages": return ok().put("about_pages", values(st.aboutPages));
            case "get_help_pages": return ok().put("help_pages", values(st.helpPages));
            case "get_groups": return getGroups(body);
            // pick returns copies in the order the ids were asked, skipping unknown ones.
            case "get_channels": return ok().put("channels", pick(st.channels, ints(body.optJSONArray("channel_ids"))));
            case "get_pages": return getPages(body);
            case "get_pinned_blocks": return pinnedBlocks(body);
            case "get_page_blocks": return ok().put("blocks", pick(st.blocks, ints(body.optJSONArray("block_ids"))));
            case "get_blocks_between_dates": return blocksBetweenDates(body);
            case "get_layout": return layout(body);
            case "get_channel_statuses": return ok().put("channel_statuses", st.channelStatuses);
            case "get_agent_channel_statuses": return ok().put("channel_statuses", agent.getJSONArray("channel_statuses"));
            case "set_agent_channel_status": return setChannelStatus(agent, body);
            case "get_agent_notifications": return notifications(agent);
            case "set_agent_notification_status": return setNotificationStatus(agent, body);
            // ---- alert all
            case "ContentCodes": allowAlertAll(agent); return ok().put("content_codes", st.contentCodes);
            case "DefaultBlockContent": allowAlertAll(agent); return ok().put("default_block_content", st.defaultBlockContent);
            case "GetTeamsByChannelID": allowAlertAll(agent); return teamsByChannel(body.optInt("channel_id", 0));
            case "CreateUrgentAlert": allowAlertAll(agent); return createUrgentAlert(agent, body);
            // ---- help line
            case "HelpLine/Call911":
            // kind is the part after "HelpLine/", e.g. "Call911".
            case "HelpLine/CallCampusSecurity": return helpLineReport(agent, session, method.substring("HelpLine/".length()));
            case "HelpLine/SubmitTip": return submitTip(agent, parts);
            // ---- work alone
            case "WorkAloneGetSessions": return workAloneSessions(agent, body.optString("state", "active"));
            case "WorkAloneGetLocationListing": return locationListing(agent);
            case "WorkAloneVerifyPin": return verifyPin(agent, body);
            case "WorkAloneSaveSession": return saveWorkAlone(agent, body);
            // ---- device
            case "save_device_location": return saveLocation(agent, body);
            case "set_agent_device_push_token": return savePushToken(agent, session, body);
            default: throw new Failure(GENERAL);
        }
    }

    // ---- accounts and sessions ---------------------------------------------------------------

    private JSONObject login(JSONObject body) throws JSONException, Failure {
        JSONObject account = st.account(body.optString("agent_email").trim());
        if (account == null) throw new Failure(EMAIL_UNKNOWN);
        String state = account.optString("state");
        // Suspended and pending accounts fail before the password is checked; expired is reported
        // only after a right password, so a wrong one on an expired account gives 2000.
        if (state.equals("suspended") || state.equals("pending")) throw new Failure(USER_NOT_ACTIVE);
        String password = str(account, "password");
        // An account with no password never logs in this way.
        if (password == null || !password.equals(body.optString("agent_password"))) throw new Failure(WRONG_PASSWORD);
        if (state.equals("expired")) throw new Failure(ACTIVATION_EXPIRED);
        return startSession(account, body);
    }

    private JSONObject externalLogin(String email, JSONObject body) throws JSONException, Failure {
        // null means the ticket or token was not known.
        if (email == null) throw new Failure(EXTERNAL_AUTH);
        JSONObject account = st.account(email);
        if (account == null) throw new Failure(AGENT_DOESNT_EXIST);
        String state = account.optString("state");
        if (state.equals("suspended") || state.equals("pending")) throw new Failure(USER_NOT_ACTIVE);
        if (state.equals("expired")) throw new Failure(ACTIVATION_EXPIRED);
        return startSession(account, body);
    }

    /** Registers the calling device to the account and opens a session for it. */
    private JSONObject startSession(JSONObject account, JSONObject body) throws JSONException {
        String udid = str(body, "device_udid");
        String platform = body.optString("device_type").toLowerCase(Locale.US);
        if (udid != null) {
            JSONObject device = null;
            for (JSONObject other : st.accounts.values()) {
                // a device belongs to the last account that logged in on it
                JSONArray devices = other.getJSONArray("devices");
                // Walked backwards so remove(i) does not skip the next entry.
                for (int i = devices.length() - 1; i >= 0; i--) {
                    // The udid is removed from every account, this one included, so it is listed
                    // once overall; the old device object is reused, keeping fields such as
                    // push_token.
                    if (udid.equals(devices.getJSONObject(i).optString("udid"))) {
                        device = devices.getJSONObject(i);
                        devices.remove(i);
                    }
                }
            }
            // Without device_udid no device is recorded and the session's udid is null.
            if (device == null) device = new JSONObject().put("udid", udid);
            device.put("platform", platform);
            device.put("model", body.optString("device_model"));
            device.put("os_version", body.optString("device_os_version"));
            account.getJSONArray("devices").put(device);
        }
        String id = st.newToken();
        // The session keeps the lower-cased email; workAloneOf and saveWorkAlone compare against
        // lower-cased emails.
        st.sessions.put(id, new State.Session(id, account.getString("email").toLowerCase(Locale.US), udid, platform));
        JSONObject reply = ok();
        reply.put("session_id", id);
        reply.put("agent_id", account.getInt("agent_id"));
        reply.put("show_terms", account.optBoolean("show_terms", false));
        // A copy, so the reply shares nothing with the stored settings.
        reply.put("settings", State.copy(account.getJSONObject("settings")));
        return reply;
    }

    /** agent_user_activation (activate true) and agent_verify_user_activation_code (false). */
    private JSONObject activateUser(JSONObject body, boolean activate) throws JSONException, Failure {
        JSONObject account = st.account(body.optString("agent_email").trim());
        if (account == null) throw new Failure(ACTIVATION_EMAIL_UNKNOWN);
        String state = account.optString("state");
        // Pending accounts pass; active, suspended and expired ones are refused, each with its own
        // code.
        if (state.equals("active")) throw new Failure(ALREADY_ACTIVATED);
        if (state.equals("suspended")) throw new Failure(ACTIVATION_USER_NOT_ACTIVE);
        if (state.equals("expired")) throw new Failure(CODE_NOT_ACTIVE);
        String code = str(account, "activation_code");
        if (code == null || !code.equals(body.optString("agent_activation_code").trim())) throw new Failure(BAD_CODE);
        // The verify-only call stops here and changes nothing.
        if (!activate) return ok();
        String password = body.optString("agent_password");
        if (password.length() == 0) throw new Failure(GENERAL);
        account.put("password", password);
        account.put("state", "active");
        // The code is removed so it cannot activate the account a second time.
        account.remove("activation_code");
        return startSession(account, body);
    }

    private JSONObject teamByCode(String code) throws Failure {
        for (JSONObject team : st.teams) {
            // The first team whose code matches, trimmed and ignoring case, wins.
            if (team.optString("activation_code").equalsIgnoreCase(code.trim())) {
                // A team without "active" counts as active.
                if (!team.optBoolean("active", true)) throw new Failure(CODE_NOT_ACTIVE);
                return team;
            }
        }
        throw new Failure(BAD_CODE);
    }

    private JSONObject activateTeam(JSONObject body) throws JSONException, Failure {
        JSONObject team = teamByCode(body.optString("team_activation_code"));
        String teamId = str(body, "team_id");
        // team_id is optional; when given it is compared as a string with the code's team.
        if (teamId != null && !teamId.equals(String.valueOf(team.getInt("team_id")))) throw new Failure(BAD_CODE);
        String email = body.optString("agent_email").trim();
        int at = email.indexOf('@');
        // The first '@' must have text on both sides: "a@b" passes, "@b" and "a@" fail.
        if (at < 1 || at == email.length() - 1) throw new Failure(GENERAL);
        JSONArray domains = team.optJSONArray("email_domains");
        if (domains != null && domains.length() > 0) {
            boolean allowed = false;
            for (int i = 0; i < domains.length(); i++) {
                allowed |= email.substring(at + 1).equalsIgnoreCase(domains.getString(i));
            }
            if (!allowed) throw new Failure(DOMAIN_NOT_ALLOWED);
        }
        String password = body.optString("agent_password");
        JSONObject account = st.account(email);
        if (account == null) {
            if (password.length() == 0) throw new Failure(GENERAL);
            account = new JSONObject();
            account.put("agent_id", st.nextAgentId());
            account.put("email", email);
            account.put("state", "active");
            account.put("password", password);
            account.put("can_use_alert_all", false);
            account.put("show_terms", true);
            account.put("settings", new JSONObject());
            for (String key : new String[]{"devices", "field_values", "label_values", "channel_statuses", "notifications"}) {
                account.put(key, new JSONArray());
            }
            account.put("profile_modified", st.now());
            account.put("channel_statuses_modified", st.now());
            // New accounts are keyed by the lower-cased email.
            st.accounts.put(email.toLowerCase(Locale.US), account);
        } else {
            if (account.optString("state").equals("suspended")) throw new Failure(ACTIVATION_USER_NOT_ACTIVE);
            String known = str(account, "password");
            // An existing password must be given again; an account without one takes the given
            // password.
            if (known != null && !known.equals(password)) throw new Failure(WRONG_PASSWORD);
            if (known == null) {
                if (password.length() == 0) throw new Failure(GENERAL);
                account.put("password", password);
            }
            // A pending or expired account becomes active here.
            account.put("state", "active");
            account.remove("activation_code");
        }
        JSONArray members = team.optJSONArray("members");
        if (members == null) team.put("members", members = new JSONArray());
        // Members keep the account's stored spelling and are not repeated in another case.
        if (!containsIgnoreCase(members, email)) members.put(account.getString("email"));
        return startSession(account, body);
    }

    private JSONObject sendActivation(JSONObject body) throws JSONException, Failure {
        JSONObject account = st.account(body.optString("agent_email").trim());
        if (account == null) throw new Failure(EMAIL_UNKNOWN);
        String state = account.optString("state");
        if (state.equals("active")) throw new Failure(ALREADY_ACTIVATED);
        if (state.equals("suspended")) throw new Failure(USER_NOT_ACTIVE);
        String password = str(account, "password");
        // The password is checked only when the account has one.
        if (password != null && !password.equals(body.optString("agent_password"))) throw new Failure(WRONG_PASSWORD);
        account.put("activation_code", st.newCode());
        // An expired account becomes pending again, so its next activation no longer fails with
        // 2105.
        account.put("state", "pending");
        return ok();
    }

    private JSONObject resetPassword(JSONObject body) throws JSONException, Failure {
        JSONObject account = st.account(body.optString("agent_email").trim());
        if (account == null) throw new Failure(EMAIL_UNKNOWN);
        if (account.optString("state").equals("suspended")) throw new Failure(USER_NOT_ACTIVE);
        // A new request replaces any earlier reset code.
        account.put("reset_code", st.newCode());
        return ok();
    }

    private JSONObject resetPasswordWithCode(JSONObject body) throws JSONException, Failure {
        JSONObject account = st.account(body.optString("agent_email").trim());
        if (account == null) throw new Failure(EMAIL_UNKNOWN);
        // No account state is checked here; only the code counts.
        String code = str(account, "reset_code");
        if (code == null || !code.equals(body.optString("pwd_chg_key").trim())) throw new Failure(BAD_CODE);
        String password = body.optString("new_password");
        if (password.length() == 0) throw new Failure(GENERAL);
        account.put("password", password);
        // The code is removed so it works once.
        account.remove("reset_code");
        return ok();
    }

    private JSONObject requestAccess(JSONObject body) throws JSONException, Failure {
        String email = body.optString("email").trim();
        // Only an '@' after the first character is required.
        if (email.indexOf('@') < 1) throw new Failure(GENERAL);
        if (st.account(email) != null) throw new Failure(EMAIL_ALREADY_EXISTS);
        JSONObject request = new JSONObject();
        request.put("email", email);
        request.put("key_values", State.copy(body.optJSONObject("key_values")));
        request.put("time", State.formatTime(st.now()));
        st.accessRequests.add(request);
        return ok();
    }

    /** The active teams for partner activation: team_id, team_name, member_count. */
    private JSONObject teamData() throws JSONException {
        JSONArray teams = new JSONArray();
        for (JSONObject team : st.teams) {
            if (!team.optBoolean("active", true)) continue;
            JSONArray members = team.optJSONArray("members");
            teams.put(new JSONObject().put("team_id", team.getInt("team_id")).put("team_name", team.optString("team_name"))
                    .put("member_count", members == null ? 0 : members.length()));
        }
        return ok().put("teams", teams);
    }

    private JSONObject settings(String group) throws JSONException {
        JSONObject settings = new JSONObject();
        // No group gives all settings; an unknown group gives an empty object, still with success
        // true.
        if (group == null) settings = State.copy(st.settings);
        else if (st.settings.has(group)) settings.put(group, State.copy(st.settings.getJSONObject(group)));
        return ok().put("settings", settings);
    }

    private boolean setting(String group, String key) {
        JSONObject values = st.settings.optJSONObject(group);
        Object value = values == null ? null : values.opt(key);
        // True for Boolean true and for any value whose text is "1" or "true", e.g. the number 1;
        // "yes" is false.
        return value != null && (Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equals(value.toString()));
    }

    /** 304 when the modules have not changed since If-Modified-Since, else the active modules. */
    private Reply activeModules(String ifModifiedSince) throws JSONException {
        if (ifModifiedSince != null) {
            // The app sends java.util.Date.toString(), not an HTTP date.
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                long since = format.parse(ifModifiedSince).getTime();
                // The header has whole seconds, so the stored time is cut to seconds first:
                // modules changed at 10.5 s give 304 for 11 s but a full answer for 10 s.
                if (st.modulesModified / 1000 * 1000 < since) return new Reply(304, null);
            } catch (ParseException e) {
                // not a date: answer in full
            }
        }
        JSONObject reply = ok();
        // Each module key goes at the top level of the reply, next to "success".
        for (Iterator<String> it = st.modules.keys(); it.hasNext(); ) {
            String key = it.next();
            reply.put(key, st.modules.get(key));
        }
        return new Reply(200, reply);
    }

    // ---- profile -----------------------------------------------------------------------------

    private JSONObject setFieldValues(JSONObject agent, JSONObject body) throws JSONException, Failure {
        Set<Integer> fieldIds = new HashSet<Integer>();
        for (int i = 0; i < st.fieldGroups.length(); i++) {
            JSONArray fields = st.fieldGroups.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) fieldIds.add(fields.getJSONObject(j).getInt("id"));
        }
        // The new list is built fully before it replaces the old one, so one unknown field_id
        // leaves the stored values unchanged.
        JSONArray given = body.getJSONArray("field_values");
        JSONArray values = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject value = given.getJSONObject(i);
            if (!fieldIds.contains(value.getInt("field_id"))) throw new Failure(GENERAL);
            values.put(new JSONObject().put("field_id", value.getInt("field_id")).put("order", value.getInt("order"))
                    .put("value", value.optString("value")));
        }
        agent.put("field_values", values);
        // Makes get_last_modified report "agent" as updated.
        agent.put("profile_modified", st.now());
        return ok();
    }

    private JSONObject setLabelValues(JSONObject agent, JSONObject body) throws JSONException {
        JSONArray given = body.getJSONArray("label_values");
        JSONArray values = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject value = given.getJSONObject(i);
            // group_id is not checked against any known group.
            values.put(new JSONObject().put("group_id", value.getInt("group_id")).put("order", value.getInt("order"))
                    .put("value", value.optString("value")));
        }
        agent.put("label_values", values);
        agent.put("profile_modified", st.now());
        return ok();
    }

    private JSONObject setDeviceSettings(JSONObject agent, JSONObject body) throws JSONException {
        JSONObject settings = agent.getJSONObject("settings");
        // Keys are merged: those not sent keep their earlier values.
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            settings.put(key, body.get(key));
        }
        return ok();
    }

    // ---- content -----------------------------------------------------------------------------

    /** What changed since the time in the call path. */
    private JSONObject lastModified(JSONObject agent, long since) throws JSONException {
        JSONObject reply = ok();
        reply.put("server_time", State.formatTime(st.now()));
        reply.put("user_details", new JSONObject().put("agent_id", agent.getInt("agent_id"))
                .put("can_use_alert_all", agent.optBoolean("can_use_alert_all", false)));

        JSONObject added = new JSONObject();
        JSONObject updated = new JSONObject();
        JSONObject removed = new JSONObject();
        String[][] kinds = {{"about", "about"}, {"help", "help"}, {"group", "groups"}, {"channel", "channels"}};
        Map<String, Map<Integer, JSONObject>> maps = new LinkedHashMap<String, Map<Integer, JSONObject>>();
        maps.put("about", st.aboutPages);
        maps.put("help", st.helpPages);
        maps.put("group", st.groups);
        maps.put("channel", st.channels);
        for (String[] kind : kinds) {
            JSONArray newIds = new JSONArray();
            JSONArray changedIds = new JSONArray();
            // Anything created since the time is listed only as new, even if also changed since.
            for (Integer id : maps.get(kind[0]).keySet()) {
                if (st.created(kind[0], id) >= since) newIds.put(id);
                else if (st.modified(kind[0], id) >= since) changedIds.put(id);
            }
            if (newIds.length() > 0) added.put(kind[1], newIds);
            if (changedIds.length() > 0) updated.put(kind[1], changedIds);
        }
        // Pages of a new or changed channel come with that channel, so they are not listed again.
        Set<Integer> listedChannels = new HashSet<Integer>();
        listedChannels.addAll(ints(added.optJSONArray("channels")));
        listedChannels.addAll(ints(updated.optJSONArray("channels")));
        JSONArray newPages = new JSONArray();
        JSONArray changedPages = new JSONArray();
        for (JSONObject page : st.pages.values()) {
            int id = page.getInt("page_id");
            List<Integer> pageChannels = pageChannels(page);
            boolean listed = false;
            for (Integer channel : pageChannels) listed |= listedChannels.contains(channel);
            if (listed) continue;
            // a new page outside any channel (about and help pages) comes with its about/help entry
            if (st.created("page", id) >= since) {
                // A page created since the time with no channel is not listed as new; a changed
                // one is still listed as updated.
                if (!pageChannels.isEmpty()) newPages.put(id);
            } else if (st.modified("page", id) >= since) {
                changedPages.put(id);
            }
        }
        if (newPages.length() > 0) added.put("pages", newPages);
        if (changedPages.length() > 0) updated.put("pages", changedPages);
        JSONArray changedBlocks = new JSONArray();
        for (Integer id : st.blocks.keySet()) {
            // Blocks created since the time are never listed; the app learns of them through their
            // page, which addBlock marks changed.
            if (st.created("block", id) < since && st.modified("block", id) >= since) changedBlocks.put(id);
        }
        if (changedBlocks.length() > 0) updated.put("blocks", changedBlocks);
        if (st.channelStatusesModified >= since) updated.put("channel_statuses", true);
        if (agent.optLong("channel_statuses_modified") >= since) updated.put("agent_channel_statuses", true);
        if (agent.optLong("profile_modified") >= since || st.fieldGroupsModified >= since) updated.put("agent", true);
        // A first sync (since 0) gets no removals.
        if (since > 0) {
            // Keys are "kind:id", e.g. "page:12"; kinds other than block, page, channel and group
            // are left out.
            for (Map.Entry<String, Long> entry : st.removed.entrySet()) {
                if (entry.getValue() < since) continue;
                String[] key = entry.getKey().split(":");
                String name = key[0].equals("block") ? "blocks" : key[0].equals("page") ? "pages"
                        : key[0].equals("channel") ? "channels" : key[0].equals("group") ? "groups" : null;
                if (name == null) continue;
                if (removed.optJSONArray(name) == null) removed.put(name, new JSONArray());
                removed.getJSONArray(name).put(Integer.parseInt(key[1]));
            }
        }
        // Empty sections are left out of the reply.
        if (added.length() > 0) reply.put("new", added);
        if (updated.length() > 0) reply.put("updated", updated);
        if (removed.length() > 0) reply.put("removed", removed);
        return reply;
    }

    private JSONObject getGroups(JSONObject body) throws JSONException {
        // pick returns copies, so adding "children" does not change the stored groups.
        JSONArray groups = pick(st.groups, ints(body.optJSONArray("group_ids")));
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            // a group's children are its sub-groups (the groups naming it as parent_group_id); the
            // app links channels to groups through the channels' own "groups"
            JSONArray ids = new JSONArray();
            for (JSONObject child : st.groups.values()) {
                if (child.optInt("parent_group_id", 0) == group.getInt("group_id")) ids.put(child.getInt("group_id"));
            }
            group.put("children", ids);
        }
        return ok().put("groups", groups);
    }

    private JSONObject getPages(JSONObject body) throws JSONException {
        // When channel_ids is present, even empty, page_ids is ignored.
        if (body.has("channel_ids")) {
            List<Integer> channelIds = ints(body.optJSONArray("channel_ids"));
            JSONArray pages = new JSONArray();
            for (JSONObject page : st.pages.values()) {
                for (Integer channel : pageChannels(page)) {
                    if (channelIds.contains(channel)) {
                        pages.put(State.copy(page));
                        break;
                    }
                }
            }
            return ok().put("pages", pages);
        }
        return ok().put("pages", pick(st.pages, ints(body.optJSONArray("page_ids"))));
    }

    private JSONObject pinnedBlocks(JSONObject body) throws JSONException {
        JSONArray pages = new JSONArray();
        // Every page id asked for gets an entry, with an empty list when it has no pinned blocks.
        for (Integer pageId : ints(body.optJSONArray("page_ids"))) {
            List<JSONObject> pinned = new ArrayList<JSONObject>();
            for (JSONObject block : st.blocks.values()) {
                if (block.getInt("page_id") == pageId && block.optBoolean("pinned", false)) pinned.add(block);
            }
            sortBy(pinned, "order");
            JSONArray ids = new JSONArray();
            for (JSONObject block : pinned) ids.put(new JSONObject().put("block_id", block.getInt("block_id")));
            pages.put(new JSONObject().put("page_id", pageId).put("blocks", ids));
        }
        return ok().put("pages", pages);
    }

    /**
     * Per page, the newest blocks first (by last_modified, then block id) inside the window:
     * after (after_date, after_id) and up to (before_date, before_id); an id of 0 leaves the date
     * alone as the bound, inclusive. At most limit blocks, the rest counted in blocks_remaining.
     */
    private JSONObject blocksBetweenDates(JSONObject body) throws JSONException {
        String beforeDate = body.optString("before_date");
        int beforeId = body.optInt("before_id", 0);
        String afterDate = body.optString("after_date");
        int afterId = body.optInt("after_id", 0);
        int limit = body.optInt("limit", 20);
        JSONArray pages = new JSONArray();
        for (Integer pageId : ints(body.optJSONArray("page_ids"))) {
            List<JSONObject> inWindow = new ArrayList<JSONObject>();
            for (JSONObject block : st.blocks.values()) {
                if (block.getInt("page_id") != pageId) continue;
                String date = block.getString("last_modified");
                int id = block.getInt("block_id");
                // Dates are compared as strings, so they must use one fixed format that sorts by
                // time.
                int toBefore = date.compareTo(beforeDate);
                // A block on the before date is kept with before_id 0, or when its id is below
                // before_id.
                if (toBefore > 0 || (toBefore == 0 && beforeId > 0 && id >= beforeId)) continue;
                int toAfter = date.compareTo(afterDate);
                // A block on the after date is kept with after_id 0, or when its id is above
                // after_id.
                if (toAfter < 0 || (toAfter == 0 && afterId > 0 && id <= afterId)) continue;
                inWindow.add(block);
            }
            Collections.sort(inWindow, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int byDate = b.optString("last_modified").compareTo(a.optString("last_modified"));
                    return byDate != 0 ? byDate : b.optInt("block_id") - a.optInt("block_id");
                }
            });
            JSONArray blocks = new JSONArray();
            for (int i = 0; i < inWindow.size() && i < limit; i++) blocks.put(State.copy(inWindow.get(i)));
            pages.put(new JSONObject().put("page_id", pageId).put("blocks", blocks)
                    .put("blocks_remaining", Math.max(0, inWindow.size() - limit)));
        }
        return ok().put("pages", pages);
    }

    /** The layout asked for and everything below it. */
    private JSONObject layout(JSONObject body) throws JSONException, Failure {
        // layout_type defaults to "manager"; an unknown root fails, while unknown children below
        // are skipped.
        JSONObject root = st.layout(body.optString("layout_type", "manager"), body.getInt("layout_id"));
        if (root == null) throw new Failure(GENERAL);
        List<JSONObject> found = new ArrayList<JSONObject>();
        found.add(root);
        // Breadth-first: found grows as children are read, so the index loop visits each one once.
        for (int i = 0; i < found.size(); i++) {
            JSONArray children = found.get(i).optJSONArray("children");
            for (int j = 0; children != null && j < children.length(); j++) {
                JSONObject child = children.getJSONObject(j);
                JSONObject layout = st.layout(child.getString("child_layout_type"), child.getInt("child_layout_id"));
                // contains compares by identity, as JSONObject does not override equals.
                if (layout != null && !found.contains(layout)) found.add(layout);
            }
        }
        JSONArray objects = new JSONArray();
        for (JSONObject layout : found) objects.put(State.copy(layout));
        return ok().put("layout_objects", objects);
    }

    private JSONObject setChannelStatus(JSONObject agent, JSONObject body) throws JSONException, Failure {
        int channelId = body.optInt("channel_id", -1);
        int statusId = body.optInt("channel_status_id", -1);
        JSONObject status = null;
        for (int i = 0; i < st.channelStatuses.length(); i++) {
            // If several statuses share the id, the last one wins.
            if (st.channelStatuses.getJSONObject(i).getInt("id") == statusId) status = st.channelStatuses.getJSONObject(i);
        }
        // Unknown channels and hidden statuses are refused alike.
        if (!st.channels.containsKey(channelId) || status == null || status.optBoolean("hidden", false)) {
            throw new Failure(CANNOT_SET_CHANNEL_STATUS);
        }
        JSONArray statuses = agent.getJSONArray("channel_statuses");
        // Any earlier status for the channel is removed, so the agent keeps one per channel.
        for (int i = statuses.length() - 1; i >= 0; i--) {
            if (statuses.getJSONObject(i).getInt("channel_id") == channelId) statuses.remove(i);
        }
        statuses.put(new JSONObject().put("channel_id", channelId).put("status_id", statusId));
        agent.put("channel_statuses_modified", st.now());
        return ok();
    }

    /** The agent's notifications; a deleted one comes as its id and "deleted":true, which the app applies. */
    private JSONObject notifications(JSONObject agent) throws JSONException {
        JSONArray list = agent.getJSONArray("notifications");
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            if (n.optString("status").equals("deleted")) {
                // Deleted notifications are still sent, so the app can remove its copy.
                out.put(new JSONObject().put("id", n.getInt("id")).put("deleted", true));
                continue;
            }
            out.put(new JSONObject().put("id", n.getInt("id")).put("date", n.getString("date"))
                    .put("text", n.getString("text")).put("new", n.optString("status").equals("new")));
        }
        return ok().put("notifications", out);
    }

    private JSONObject setNotificationStatus(JSONObject agent, JSONObject body) throws JSONException, Failure {
        List<String> statuses = Arrays.asList("new", "viewed", "deleted");
        JSONArray list = agent.getJSONArray("notifications");
        // Keyed by the stored object, so an id given twice takes its last status.
        Map<JSONObject, String> changes = new LinkedHashMap<JSONObject, String>();
        if (body.optBoolean("all", false)) {
            // With "all", an agent without notifications succeeds whatever status is sent.
            for (int i = 0; i < list.length(); i++) changes.put(list.getJSONObject(i), body.optString("status"));
        } else {
            JSONArray given = body.getJSONArray("notifications");
            for (int i = 0; i < given.length(); i++) {
                JSONObject n = find(list, "id", given.getJSONObject(i).getInt("id"));
                if (n == null) throw new Failure(GENERAL);
                changes.put(n, given.getJSONObject(i).optString("status"));
            }
        }
        // Every status is checked before any is set, so one bad status changes nothing.
        for (String status : changes.values()) {
            if (!statuses.contains(status)) throw new Failure(GENERAL);
        }
        for (Map.Entry<JSONObject, String> change : changes.entrySet()) change.getKey().put("status", change.getValue());
        return ok();
    }

    // ---- alert all ---------------------------------------------------------------------------

    private void allowAlertAll(JSONObject agent) throws Failure {
        if (!agent.optBoolean("can_use_alert_all", false)) throw new Failure(ALERT_ALL_DENIED);
    }

    /** Active teams that cover the channel; all active teams for channel 0 or "". */
    private JSONObject teamsByChannel(int channelId) throws JSONException {
        JSONArray teams = new JSONArray();
        for (JSONObject team : st.teams) {
            if (!team.optBoolean("active", true)) continue;
            JSONArray channels = team.optJSONArray("channels");
            // A team without a "channels" list covers every channel.
            if (channelId > 0 && channels != null && !ints(channels).contains(channelId)) continue;
            teams.put(new JSONObject().put("team_id", team.getInt("team_id")).put("team_name", team.getString("team_name")));
        }
        return ok().put("teams", teams);
    }

    /**
     * Sends an alert to the devices of the chosen teams (all active teams when none is chosen)
     * and, when a channel page is given, posts it there as a new block.
     */
    private JSONObject createUrgentAlert(JSONObject agent, JSONObject body) throws JSONException, Failure {
        List<JSONObject> chosen = new ArrayList<JSONObject>();
        JSONObject filters = body.optJSONObject("filters");
        // ints skips non-numeric ids, so a list of only those counts as no team chosen.
        List<Integer> teamIds = ints(filters == null ? null : filters.optJSONArray("teams"));
        for (Integer id : teamIds) {
            JSONObject team = st.team(id);
            // One unknown or inactive team fails the whole call before anything is sent or posted.
            if (team == null || !team.optBoolean("active", true)) throw new Failure(GENERAL);
            chosen.add(team);
        }
        if (teamIds.isEmpty()) {
            for (JSONObject team : st.teams) {
                if (team.optBoolean("active", true)) chosen.add(team);
            }
        }
        String title = body.optString("block_title");
        String text = body.optString("block_body");
        int channelId = body.optInt("channel_id", 0);
        int pageId = body.optInt("page_id", 0);
        int blockId = 0;
        // Either id above 0 needs both: a known channel and a page that lists it.
        if (channelId > 0 || pageId > 0) {
            JSONObject page = st.pages.get(pageId);
            if (!st.channels.containsKey(channelId) || page == null || !pageChannels(page).contains(channelId)) {
                throw new Failure(GENERAL);
            }
            blockId = addBlock(pageId, title, text, false);
        }
        Set<String> emails = new LinkedHashSet<String>();
        for (JSONObject team : chosen) {
            JSONArray members = team.optJSONArray("members");
            // Emails are lower-cased so a member in two teams is counted once.
            for (int i = 0; members != null && i < members.length(); i++) emails.add(members.getString(i).toLowerCase(Locale.US));
        }
        Map<String, String> devices = new LinkedHashMap<String, String>();
        for (String email : emails) {
            JSONObject member = st.account(email);
            if (member == null || !member.optString("state").equals("active")) continue;
            JSONArray list = member.getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                // Keyed by udid, so a device is counted once even when listed twice.
                devices.put(list.getJSONObject(i).getString("udid"), list.getJSONObject(i).optString("platform"));
            }
        }
        JSONObject count = new JSONObject();
        for (String platform : new String[]{"android", "blackberry", "qnx", "ios"}) count.put(platform, 0);
        for (String platform : devices.values()) {
            // Platforms other than these four are not counted but their devices are still in the
            // alert's list.
            if (count.has(platform)) count.put(platform, count.getInt(platform) + 1);
        }
        JSONObject alert = new JSONObject();
        alert.put("agent_id", agent.getInt("agent_id"));
        alert.put("email", agent.getString("email"));
        alert.put("channel_id", channelId);
        alert.put("page_id", pageId);
        alert.put("block_id", blockId);
        alert.put("block_title", title);
        alert.put("block_body", text);
        alert.put("push_message", body.optString("push_message"));
        JSONArray teamList = new JSONArray();
        for (JSONObject team : chosen) teamList.put(team.getInt("team_id"));
        alert.put("teams", teamList);
        alert.put("devices", new JSONArray(devices.keySet()));
        // A copy is stored, so the alert record does not share the object put in the reply.
        alert.put("send_count", State.copy(count));
        alert.put("time", State.formatTime(st.now()));
        st.alerts.add(alert);
        return ok().put("send_count", count);
    }

    /** Adds a block with the alert layout at the end of a page; the page counts as changed. */
    int addBlock(int pageId, String title, String text, boolean pinned) throws JSONException {
        int id = st.nextId("block", st.blocks);
        int order = 0;
        for (JSONObject block : st.blocks.values()) {
            // The new block goes after the highest order: orders 1 and 4 give 5; an empty page
            // gives 1.
            if (block.getInt("page_id") == pageId) order = Math.max(order, block.optInt("order"));
        }
        JSONObject layout = st.alertBlockLayout;
        JSONObject block = new JSONObject();
        block.put("block_id", id);
        block.put("page_id", pageId);
        block.put("order", order + 1);
        block.put("pinned", pinned);
        block.put("layout_manager_id", layout.getInt("layout_manager_id"));
        block.put("labels", new JSONArray().put(new JSONObject().put("hidden", 0).put("text", title)
                .put("layout_label_id", layout.getInt("layout_label_id")).put("action", JSONObject.NULL)));
        block.put("text_areas", new JSONArray().put(new JSONObject().put("hidden", 0).put("text", text)
                .put("layout_text_area_id", layout.getInt("layout_text_area_id"))));
        block.put("images", new JSONArray());
        st.blocks.put(id, block);
        st.touch("block", id);
        // Marking the page changed is how get_last_modified reports the new block.
        st.touch("page", pageId);
        return id;
    }

    // ---- help line ---------------------------------------------------------------------------

    private JSONObject helpLineReport(JSONObject agent, State.Session session, String kind) throws JSONException {
        JSONObject report = new JSONObject();
        report.put("kind", kind);
        report.put("agent_id", agent.getInt("agent_id"));
        report.put("email", agent.getString("email"));
        report.put("device_udid", session.udid == null ? JSONObject.NULL : session.udid);
        report.put("time", State.formatTime(st.now()));
        JSONObject location = null;
        for (JSONObject saved : st.locations) {
            // The last matching saved location wins; without a udid none matches.
            if (saved.optString("device_udid").equals(session.udid)) location = saved.optJSONObject("location");
        }
        report.put("last_location", location == null ? JSONObject.NULL : State.copy(location));
        st.helpLineReports.add(report);
        return ok();
    }

    private JSONObject submitTip(JSONObject agent, List<Multipart.Part> parts) throws JSONException, Failure {
        if (parts == null) throw new Failure(GENERAL);
        AppServer.Tip tip = new AppServer.Tip(agent.getString("email"), State.formatTime(st.now()));
        for (Multipart.Part part : parts) {
            // Parts without a filename are text fields; the rest are kept as images.
            if (part.filename == null) tip.fields.put(part.name, part.text());
            else tip.images.add(part);
        }
        st.tips.add(tip);
        return ok();
    }

    // ---- work alone --------------------------------------------------------------------------

    JSONObject workAloneJson(State.WorkAlone w) throws JSONException {
        JSONObject session = new JSONObject();
        // Field names are capitalized as the app reads them for work-alone sessions.
        session.put("ID", w.id);
        session.put("Created", State.formatTime(w.created));
        session.put("Concludes", State.formatTime(w.concludes));
        // Concluded is sent only once the session has ended.
        if (w.concluded > 0) session.put("Concluded", State.formatTime(w.concluded));
        session.put("State", w.state);
        session.put("AuthorizationAttempts", w.attempts);
        JSONObject building = st.building(w.buildingId);
        JSONObject location = new JSONObject();
        location.put("Floor", w.floor);
        location.put("Room", w.room);
        location.put("Description", w.description);
        // A session whose building is gone still gets a Building object, with its id and zero
        // coordinates.
        location.put("Building", building == null ? new JSONObject().put("ID", w.buildingId).put("Label", "")
                .put("Acronym", "").put("Latitude", "0").put("Longitude", "0") : State.copy(building));
        session.put("BuildingLocation", location);
        return session;
    }

    private List<State.WorkAlone> workAloneOf(JSONObject agent) {
        List<State.WorkAlone> list = new ArrayList<State.WorkAlone>();
        String email = agent.optString("email").toLowerCase(Locale.US);
        for (State.WorkAlone w : st.workAlone.values()) {
            // Both sides are lower-cased emails.
            if (w.email.equals(email)) list.add(w);
        }
        return list;
    }

    /** The session still running: active, or locked after its PIN attempts ran out. */
    private State.WorkAlone activeWorkAlone(JSONObject agent) {
        for (State.WorkAlone w : workAloneOf(agent)) {
            // saveWorkAlone refuses a new session while one is active or locked, so at most one is
            // found.
            if (w.state.equals("active") || w.state.equals("locked")) return w;
        }
        return null;
    }

    private JSONObject workAloneSessions(JSONObject agent, String state) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (State.WorkAlone w : workAloneOf(agent)) {
            // a locked session is still the current one, so it is listed with the active ones;
            // the newest comes first
            if (w.state.equals(state) || state.equals("active") && w.state.equals("locked")) list.add(0, workAloneJson(w));
        }
        return ok().put("sessions", new JSONArray(list));
    }

    /** The buildings, and the agent's most used ones (up to three) when there are any. */
    private JSONObject locationListing(JSONObject agent) throws JSONException {
        JSONObject reply = ok().put("Locations", st.workAloneLocations);
        final Map<Integer, Integer> uses = new LinkedHashMap<Integer, Integer>();
        for (State.WorkAlone w : workAloneOf(agent)) {
            uses.put(w.buildingId, (uses.containsKey(w.buildingId) ? uses.get(w.buildingId) : 0) + 1);
        }
        List<Integer> ids = new ArrayList<Integer>(uses.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Collections.sort is stable, so buildings used equally often keep the order they
                // were first met.
                return uses.get(b) - uses.get(a);
            }
        });
        JSONArray frequent = new JSONArray();
        for (Integer id : ids) {
            JSONObject building = st.building(id);
            // Unknown buildings are skipped and take none of the three places.
            if (building != null && frequent.length() < 3) frequent.put(building);
        }
        if (frequent.length() > 0) reply.put("MostFrequent", frequent);
        return reply;
    }

    private boolean pinMatches(String pin, JSONObject body) {
        try {
            // Compared as numbers: a stored "1234" matches security_code 1234 or "1234"; a missing
            // PIN or non-numeric code never matches.
            return pin != null && body.has("security_code") && Integer.parseInt(pin) == body.getInt("security_code");
        } catch (NumberFormatException | JSONException e) {
            return false;
        }
    }

    /**
     * The session's PIN gives a token for changing it. A wrong PIN uses up one of its attempts
     * (AuthorizationAttempts counts those left); the last one locks the session.
     */
    private JSONObject verifyPin(JSONObject agent, JSONObject body) throws JSONException, Failure {
        State.WorkAlone active = activeWorkAlone(agent);
        if (active == null) throw new Failure(NO_SUCH_SESSION);
        // A locked session fails every try, even with the right PIN.
        if (active.state.equals("locked") || !pinMatches(active.pin, body)) {
            // Attempts are used only while above 0, and reaching 0 locks: with 3 left, three wrong
            // PINs lock it. A right PIN does not restore them.
            if (active.attempts > 0 && --active.attempts == 0) active.state = "locked";
            throw new Failure(WRONG_PIN);
        }
        // A new token replaces the previous one, so an older token stops working.
        active.token = st.newToken();
        return ok().put("token", active.token);
    }

    private void applyLocation(State.WorkAlone w, JSONObject location) throws JSONException, Failure {
        int buildingId = location.getInt("building_id");
        // The building is checked before any field of the session is changed.
        if (st.building(buildingId) == null) throw new Failure(UNKNOWN_BUILDING);
        w.buildingId = buildingId;
        w.room = location.optString("room");
        w.floor = location.optString("floor");
        w.description = location.optString("description");
    }

    /**
     * Without "id": creates a session (its new PIN in security_code, duration in hours). With "id": ends
     * it (state "complete") or changes its duration (hours from now) and location; both need the
     * token from WorkAloneVerifyPin.
     */
    private JSONObject saveWorkAlone(JSONObject agent, JSONObject body) throws JSONException, Failure {
        long now = st.now();
        if (body.has("id")) {
            State.WorkAlone w = st.workAlone.get(body.getInt("id"));
            // Only an active session of this agent can be changed; a locked one is refused even
            // with a token.
            if (w == null || !w.email.equals(agent.getString("email").toLowerCase(Locale.US)) || !w.state.equals("active")) {
                throw new Failure(NO_SUCH_SESSION);
            }
            // The token is not used up by a change, only by ending the session.
            if (w.token == null || !w.token.equals(str(body, "authorization_token"))) throw new Failure(BAD_AUTHORIZATION_TOKEN);
            if ("complete".equals(str(body, "state"))) {
                w.state = "complete";
                w.concluded = now;
                // The token is cleared so the ended session cannot be changed again.
                w.token = null;
                return ok().put("session", workAloneJson(w));
            }
            if (body.has("duration")) {
                double hours = body.getDouble("duration");
                // The negated test also rejects NaN; 1.5 hours gives 5,400,000 ms.
                if (!(hours > 0)) throw new Failure(GENERAL);
                w.concludes = now + Math.round(hours * 3600000d);
            }
            if (body.optJSONObject("location") != null) applyLocation(w, body.getJSONObject("location"));
            return ok().put("session", workAloneJson(w));
        }
        // A missing PIN is reported before an already running session.
        if (!body.has("security_code")) throw new Failure(GENERAL);
        if (activeWorkAlone(agent) != null) throw new Failure(SESSION_ALREADY_ACTIVE);
        double hours = body.getDouble("duration");
        if (!(hours > 0)) throw new Failure(GENERAL);
        State.WorkAlone w = new State.WorkAlone();
        applyLocation(w, body.getJSONObject("location"));
        w.id = st.nextId("workalone", st.workAlone);
        w.email = agent.getString("email").toLowerCase(Locale.US);
        w.created = now;
        w.concludes = now + Math.round(hours * 3600000d);
        // The PIN is kept as the decimal text of the number sent, e.g. 0123 is kept as "123".
        w.pin = String.valueOf(body.getInt("security_code"));
        st.workAlone.put(w.id, w);
        return ok().put("session", workAloneJson(w));
    }

    // ---- device ------------------------------------------------------------------------------

    private JSONObject saveLocation(JSONObject agent, JSONObject body) throws JSONException, Failure {
        JSONObject fix = body.optJSONObject("location");
        if (fix == null) throw new Failure(GENERAL);
        JSONObject saved = new JSONObject();
        saved.put("agent_id", agent.getInt("agent_id"));
        saved.put("email", agent.getString("email"));
        for (String key : new String[]{"device_udid", "device_type", "device_model", "device_os_version"}) {
            // Missing device fields are stored as JSON null.
            saved.put(key, body.opt(key) == null ? JSONObject.NULL : body.get(key));
        }
        saved.put("location", State.copy(fix));
        saved.put("received", State.formatTime(st.now()));
        // Locations are appended, never replaced; helpLineReport takes the last one for the
        // device.
        st.locations.add(saved);
        return ok();
    }

    private JSONObject savePushToken(JSONObject agent, State.Session session, JSONObject body) throws JSONException, Failure {
        String udid = str(body, "device_udid");
        String token = str(body, "device_token");
        if (udid == null || token == null || token.length() == 0) throw new Failure(GENERAL);
        // The last token sent for a udid replaces any earlier one.
        st.pushTokens.put(udid, token);
        JSONArray devices = agent.getJSONArray("devices");
        JSONObject device = find(devices, "udid", udid);
        // Unlike startSession, the device is added only to this agent and is not removed from
        // other accounts.
        if (device == null) {
            device = new JSONObject().put("udid", udid).put("platform", session.platform);
            devices.put(device);
        }
        device.put("push_token", token);
        return ok();
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The string value, or null when absent or JSON null. */
    static String str(JSONObject obj, String key) {
        // A present non-string value comes back as text, e.g. 42 gives "42".
        return obj == null || obj.isNull(key) ? null : obj.optString(key);
    }

    /** Ids given as numbers or numeric strings; others are skipped. */
    static List<Integer> ints(JSONArray array) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // E.g. [3, "4 ", "x", null] gives [3, 4]; JSON null becomes "null" and is skipped.
                ids.add(Integer.parseInt(array.get(i).toString().trim()));
            } catch (NumberFormatException | JSONException e) {
                // not an id
            }
        }
        return ids;
    }

    private static JSONArray values(Map<Integer, JSONObject> map) {
        JSONArray out = new JSONArray();
        for (JSONObject item : map.values()) out.put(State.copy(item));
        return out;
    }

    /** Copies of the items with the given ids, in the order asked; unknown ids are skipped. */
    private static JSONArray pick(Map<Integer, JSONObject> map, List<Integer> ids) {
        JSONArray out = new JSONArray();
        for (Integer id : ids) {
            // An id asked twice gives two copies.
            if (map.containsKey(id)) out.put(State.copy(map.get(id)));
        }
        return out;
    }

    private static List<Integer> pageChannels(JSONObject page) throws JSONException {
        List<Integer> ids = new ArrayList<Integer>();
        JSONArray channels = page.optJSONArray("channels");
        // Each entry in "channels" is an object holding channel_id.
        for (int i = 0; channels != null && i < channels.length(); i++) ids.add(channels.getJSONObject(i).getInt("channel_id"));
        return ids;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Compared as strings, so the number 5 matches a stored "5".
            if (String.valueOf(value).equals(item.optString(key))) return item;
        }
        return null;
    }

    private static boolean containsIgnoreCase(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static void sortBy(List<JSONObject> list, final String key) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // A missing order counts as 0.
                return a.optInt(key) - b.optInt(key);
            }
        });
    }
}
