/*
 * Stands in for the app's server: the "rally engine" the app reaches at the preference
 * rally_engine_url (JSON calls under /Api/, images under /MediaLibrary/Image/) and the phone-home
 * lookup (get_application_server) that PhoneHomeClient asks for. No registry serves that server;
 * this one is written only from what the app's own code sends and reads. It runs in-process on
 * 127.0.0.1 with its state loaded from stubs/server/seed.json and kept in memory.
 */
package com.aldezo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * The stand-in server. {@code new AppServer(seedFile).start(0)} serves on a free loopback port;
 * {@link #getBaseUrl()} is the value for the preference rally_engine_url, {@link #getApiKey()} the
 * one for api_key, {@link #getPhoneHomeUrl()} the one for phone_home_url. The accessors and
 * mutators below let tests read what the app sent and change the seeded state.
 */
public class AppServer {
    private static final Logger LOG = Logger.getLogger(AppServer.class.getName());
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** The placeholder image colour. */
    private static final Color IMAGE_COLOR = new Color(0x1565C0);

    /** A tip from HelpLine/SubmitTip: its form fields and its image parts. */
    public static final class Tip {
        public final String email;
        public final String time;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final List<Multipart.Part> images = new ArrayList<Multipart.Part>();

        Tip(String email, String time) {
            this.email = email;
            this.time = time;
        }
    }

    private final State state;
    private final Api api;
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    public AppServer(File seed) throws IOException {
        try {
            state = new State(new JSONObject(new String(readBytes(new FileInputStream(seed)), UTF8)));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seed + ": " + e.getMessage(), e);
        }
        api = new Api(state);
    }

    /**
     * The seed beside the server: the system property appserver.seed, else stubs/server/seed.json
     * under the working directory or one of its parents.
     */
    public static File defaultSeed() {
        String property = System.getProperty("appserver.seed");
        if (property != null) return new File(property);
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File seed = new File(dir, "stubs/server/seed.json");
            if (seed.isFile()) return seed;
        }
        return new File("stubs/server/seed.json");
    }

    /** A server on the default seed, not started. */
    public static AppServer fromDefaultSeed() throws IOException {
        return new AppServer(defaultSeed());
    }

    /** Starts serving on 127.0.0.1 at the port (0: any free port). */
    public synchronized AppServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AppServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Runs the server alone: {@code AppServer [port [seed.json]]}; prints its base URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File seed = args.length > 1 ? new File(args[1]) : defaultSeed();
        AppServer server = new AppServer(seed).start(port);
        System.out.println(server.getBaseUrl());
        System.out.println("api_key " + server.getApiKey() + ", phone_home_url " + server.getPhoneHomeUrl());
        // the HTTP threads are daemons; keep the process alive
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String verb = exchange.getRequestMethod();
            if (path.startsWith("/Api/")) {
                if (!verb.equals("POST")) send(exchange, 405, null, null);
                else apiCall(exchange, path.substring("/Api/".length()));
            } else if (path.startsWith("/MediaLibrary/Image/")) {
                if (!verb.equals("GET")) send(exchange, 405, null, null);
                else image(exchange, path.substring("/MediaLibrary/Image/".length()));
            } else if (path.startsWith("/developer/")) {
                if (!verb.equals("POST")) send(exchange, 405, null, null);
                else phoneHome(exchange, path.substring("/developer/".length()));
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException | IOException e) {
            LOG.log(Level.WARNING, "request failed", e);
            send(exchange, 500, null, null);
        } finally {
            exchange.close();
        }
    }

    /** {@code <method>/3.1/<api_key>/json/json/<session_id>/<server time digits>/}; the method may hold slashes. */
    private void apiCall(HttpExchange exchange, String rest) throws IOException {
        String[] parts = trimSlashes(rest).split("/");
        int n = parts.length;
        if (n < 7 || !parts[n - 6].equals("3.1") || !parts[n - 4].equals("json") || !parts[n - 3].equals("json")) {
            send(exchange, 404, null, null);
            return;
        }
        StringBuilder method = new StringBuilder(parts[0]);
        for (int i = 1; i < n - 6; i++) method.append('/').append(parts[i]);
        byte[] body = readBytes(exchange.getRequestBody());
        JSONObject json = null;
        List<Multipart.Part> formParts = null;
        String boundary = Multipart.boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary != null) {
            formParts = Multipart.parse(body, boundary);
        } else {
            String text = new String(body, UTF8).trim();
            try {
                json = text.length() == 0 ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                json = null;
            }
        }
        LOG.fine("Api " + method);
        Api.Reply reply = api.call(method.toString(), parts[n - 5], parts[n - 2], parts[n - 1], json, formParts,
                exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        sendJson(exchange, reply.status, reply.json);
    }

    /** {@code get_application_server/1/<key>/json/json/} with {"application_key":...}. */
    private void phoneHome(HttpExchange exchange, String rest) throws IOException {
        String[] parts = trimSlashes(rest).split("/");
        byte[] body = readBytes(exchange.getRequestBody());
        if (parts.length != 5 || !parts[0].equals("get_application_server") || !parts[1].equals("1")
                || !parts[3].equals("json") || !parts[4].equals("json")) {
            send(exchange, 404, null, null);
            return;
        }
        JSONObject reply;
        synchronized (state) {
            state.calls.add("get_application_server");
            try {
                JSONObject request = new JSONObject(new String(body, UTF8));
                if (!parts[2].equals(state.phoneHomeKey) || !state.applicationKey.equals(request.optString("application_key"))) {
                    reply = Api.error(Api.GENERIC);
                } else {
                    reply = Api.ok().put("server_url", baseUrl).put("api_key", state.apiKey);
                }
            } catch (JSONException e) {
                reply = Api.error(Api.GENERAL);
            }
        }
        sendJson(exchange, 200, reply);
    }

    /** {@code <id>/R/<w>x<h>/respect}: a solid placeholder PNG of that size. */
    private void image(HttpExchange exchange, String rest) throws IOException {
        String[] parts = trimSlashes(rest).split("/");
        int width;
        int height;
        try {
            String[] size = parts[2].split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
        } catch (RuntimeException e) {
            width = -1;
            height = -1;
        }
        if (parts.length != 4 || parts[0].length() == 0 || !parts[1].equals("R") || !parts[3].equals("respect")
                || width < 1 || height < 1) {
            send(exchange, 404, null, null);
            return;
        }
        synchronized (state) {
            state.calls.add("MediaLibrary/Image");
        }
        BufferedImage img = new BufferedImage(Math.min(width, 1024), Math.min(height, 1024), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(IMAGE_COLOR);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static String trimSlashes(String path) {
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, json == null ? null : "application/json; charset=UTF-8",
                json == null ? null : json.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---- for tests: addresses ----------------------------------------------------------------

    /** The value for the preference rally_engine_url, e.g. "http://127.0.0.1:41234". */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The value for the preference api_key. */
    public String getApiKey() {
        synchronized (state) {
            return state.apiKey;
        }
    }

    /** The application key get_application_server accepts. */
    public String getApplicationKey() {
        synchronized (state) {
            return state.applicationKey;
        }
    }

    /** The value for the preference phone_home_url (PhoneHomeClient): base URL + "/developer/". */
    public String getPhoneHomeUrl() {
        return baseUrl + "/developer/";
    }

    // ---- for tests: what the app sent --------------------------------------------------------

    /** The method names called so far, in order ("get_application_server" and "MediaLibrary/Image" included). */
    public List<String> getCalls() {
        synchronized (state) {
            return new ArrayList<String>(state.calls);
        }
    }

    /** The last CreateUrgentAlert: agent_id, email, channel_id, page_id, block_id, block_title, block_body, push_message, teams, devices, send_count, time; null if none. */
    public JSONObject getLastAlert() {
        synchronized (state) {
            return state.alerts.isEmpty() ? null : State.copy(state.alerts.get(state.alerts.size() - 1));
        }
    }

    public List<JSONObject> getAlerts() {
        synchronized (state) {
            return copies(state.alerts);
        }
    }

    public List<Tip> getTips() {
        synchronized (state) {
            return new ArrayList<Tip>(state.tips);
        }
    }

    /** Each save_device_location: agent_id, email, device_udid, device_type, device_model, device_os_version, location, received. */
    public List<JSONObject> getLocations() {
        synchronized (state) {
            return copies(state.locations);
        }
    }

    /** Push tokens by device udid. */
    public Map<String, String> getPushTokens() {
        synchronized (state) {
            return new LinkedHashMap<String, String>(state.pushTokens);
        }
    }

    /** Each HelpLine/Call911 or CallCampusSecurity: kind ("Call911"/"CallCampusSecurity"), agent_id, email, device_udid, time, last_location. */
    public List<JSONObject> getHelpLineReports() {
        synchronized (state) {
            return copies(state.helpLineReports);
        }
    }

    /** Each agent_request_access: email, key_values, time. */
    public List<JSONObject> getAccessRequests() {
        synchronized (state) {
            return copies(state.accessRequests);
        }
    }

    /**
     * A copy of an account as stored: agent_id, email, password, state (active, pending,
     * expired, suspended), activation_code, reset_code, pin, can_use_alert_all, show_terms,
     * settings, devices, field_values, label_values, channel_statuses, notifications.
     */
    public JSONObject getAccount(String email) {
        synchronized (state) {
            return State.copy(state.account(email));
        }
    }

    /** The activation code last issued to the account (seed or agent_send_activation). */
    public String getActivationCode(String email) {
        synchronized (state) {
            return Api.str(state.account(email), "activation_code");
        }
    }

    /** The code agent_reset_password issued to the account. */
    public String getResetCode(String email) {
        synchronized (state) {
            return Api.str(state.account(email), "reset_code");
        }
    }

    /** The open sessions of an account. */
    public List<String> getSessionIds(String email) {
        synchronized (state) {
            List<String> ids = new ArrayList<String>();
            for (State.Session session : state.sessions.values()) {
                if (session.email.equalsIgnoreCase(email)) ids.add(session.id);
            }
            return ids;
        }
    }

    /** The account's work-alone sessions as WorkAloneGetSessions gives them, plus "token" (the current authorization token). */
    public List<JSONObject> getWorkAloneSessions(String email) {
        synchronized (state) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            try {
                for (State.WorkAlone w : state.workAlone.values()) {
                    if (!w.email.equalsIgnoreCase(email)) continue;
                    JSONObject json = api.workAloneJson(w);
                    json.put("token", w.token == null ? JSONObject.NULL : w.token);
                    list.add(json);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return list;
        }
    }

    /** A copy of a block as get_page_blocks gives it; null if there is none. */
    public JSONObject getBlock(int blockId) {
        synchronized (state) {
            return State.copy(state.blocks.get(blockId));
        }
    }

    // ---- for tests: changing the state -------------------------------------------------------

    /** Adds a block (title label, body text area) at the end of a page; the page counts as changed now. */
    public int addBlock(int pageId, String title, String body, boolean pinned) {
        synchronized (state) {
            if (!state.pages.containsKey(pageId)) throw new IllegalArgumentException("no page " + pageId);
            try {
                return api.addBlock(pageId, title, body, pinned);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets the text of a block's labels or text areas (first of each) and marks the block changed now. */
    public void editBlock(int blockId, String title, String body) {
        synchronized (state) {
            JSONObject block = state.blocks.get(blockId);
            if (block == null) throw new IllegalArgumentException("no block " + blockId);
            try {
                if (title != null) block.getJSONArray("labels").getJSONObject(0).put("text", title);
                if (body != null) block.getJSONArray("text_areas").getJSONObject(0).put("text", body);
            } catch (JSONException e) {
                throw new IllegalArgumentException("block " + blockId + " has no label or text area", e);
            }
            state.touch("block", blockId);
        }
    }

    /** Marks an item changed now. kind: group, channel, page, block, about or help. */
    public void touch(String kind, int id) {
        synchronized (state) {
            if (!itemMap(kind).containsKey(id)) throw new IllegalArgumentException("no " + kind + " " + id);
            state.touch(kind, id);
        }
    }

    /** Removes an item now (get_last_modified then lists it under "removed"). kind: group, channel, page or block. */
    public void remove(String kind, int id) {
        synchronized (state) {
            if (kind.equals("about") || kind.equals("help") || itemMap(kind).remove(id) == null) {
                throw new IllegalArgumentException("cannot remove " + kind + " " + id);
            }
            state.times.remove(kind + ":" + id);
            state.removed.put(kind + ":" + id, state.now());
        }
    }

    /** Replaces the active modules (GetActiveModules keys), changed now. */
    public void setModules(JSONObject modules) {
        synchronized (state) {
            state.modules = State.copy(modules);
            state.modulesModified = state.now();
        }
    }

    /** Makes a profile field (get_agent_field_groups) required or optional, changed now. */
    public void setFieldRequired(int fieldId, boolean required) {
        synchronized (state) {
            try {
                for (int i = 0; i < state.fieldGroups.length(); i++) {
                    JSONArray fields = state.fieldGroups.getJSONObject(i).getJSONArray("fields");
                    for (int j = 0; j < fields.length(); j++) {
                        JSONObject field = fields.getJSONObject(j);
                        if (field.getInt("id") == fieldId) field.put("required", required ? 1 : 0);
                    }
                }
                state.fieldGroupsModified = state.now();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Sets one server setting (get_settings), e.g. ("devapi", "cas_login_allowed", false). */
    public void setSetting(String group, String key, Object value) {
        synchronized (state) {
            try {
                JSONObject values = state.settings.optJSONObject(group);
                if (values == null) state.settings.put(group, values = new JSONObject());
                values.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Ends a session: later calls carrying it get error 3. */
    public void expireSession(String sessionId) {
        synchronized (state) {
            state.sessions.remove(sessionId);
        }
    }

    /** Ends every session of an account. */
    public void expireSessions(String email) {
        synchronized (state) {
            for (String id : getSessionIds(email)) state.sessions.remove(id);
        }
    }

    /** Sets an account's state: active, pending, expired or suspended (a non-active agent gets error 4). */
    public void setAccountState(String email, String accountState) {
        account(email, "state", accountState);
    }

    public void setCanUseAlertAll(String email, boolean allowed) {
        account(email, "can_use_alert_all", allowed);
    }

    /** Whether the account's next sign-in asks for the app terms (show_terms). */
    public void setShowTerms(String email, boolean show) {
        account(email, "show_terms", show);
    }

    /** Makes a CAS ticket (single use) or an AAD token stand for an account. kind: "cas" or "aad". */
    public void addExternalLogin(String kind, String token, String email) {
        synchronized (state) {
            ("cas".equals(kind) ? state.casTickets : state.aadTokens).put(token, email.toLowerCase(Locale.US));
        }
    }

    /** Starts a work-alone session for an account, as another device would: ends in the given minutes; returns its id. */
    public int startWorkAloneSession(String email, int buildingId, int minutes, String pin) {
        synchronized (state) {
            State.WorkAlone w = new State.WorkAlone();
            w.id = state.nextId("workalone", state.workAlone);
            w.email = email.toLowerCase(Locale.US);
            w.buildingId = buildingId;
            w.created = state.now();
            w.concludes = w.created + minutes * 60000L;
            w.pin = pin;
            state.workAlone.put(w.id, w);
            return w.id;
        }
    }

    /** Adds a new (unread) notification for an account; returns its id. */
    public int addNotification(String email, String text) {
        synchronized (state) {
            JSONObject account = state.account(email);
            if (account == null) throw new IllegalArgumentException("no account " + email);
            try {
                JSONArray list = account.getJSONArray("notifications");
                int id = 0;
                for (JSONObject other : state.accounts.values()) {
                    JSONArray notes = other.getJSONArray("notifications");
                    for (int i = 0; i < notes.length(); i++) id = Math.max(id, notes.getJSONObject(i).getInt("id"));
                }
                id++;
                list.put(new JSONObject().put("id", id).put("date", State.formatTime(state.now())).put("text", text)
                        .put("status", "new"));
                return id;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Deletes an account's notification (as set_agent_notification_status "deleted" does). */
    public void removeNotification(String email, int id) {
        synchronized (state) {
            JSONObject account = state.account(email);
            if (account == null) throw new IllegalArgumentException("no account " + email);
            try {
                JSONArray list = account.getJSONArray("notifications");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getInt("id") == id) {
                        list.getJSONObject(i).put("status", "deleted");
                        return;
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalArgumentException("no notification " + id);
        }
    }

    private void account(String email, String key, Object value) {
        synchronized (state) {
            JSONObject account = state.account(email);
            if (account == null) throw new IllegalArgumentException("no account " + email);
            try {
                account.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private Map<Integer, JSONObject> itemMap(String kind) {
        if (kind.equals("group")) return state.groups;
        if (kind.equals("channel")) return state.channels;
        if (kind.equals("page")) return state.pages;
        if (kind.equals("block")) return state.blocks;
        if (kind.equals("about")) return state.aboutPages;
        if (kind.equals("help")) return state.helpPages;
        throw new IllegalArgumentException("unknown kind " + kind);
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject item : list) out.add(State.copy(item));
        return out;
    }
}
