/*
 * Runs work-alone requests in the background: loading building lists, past sessions and the active
 * session, creating, changing and ending a session, checking a PIN, and calling for help. Static
 * request methods pack an action and extras into an Intent. onHandleIntent unpacks them on the
 * worker thread and calls the matching private method. Each method calls ApiClient, parses the
 * JSON into Session and Building objects, and stores the results in the SessionManager singleton.
 * Results reach the UI either as bus events or through SessionManager setters that take the
 * caller's transaction id. The active-session and end-session paths also manage the stored
 * geofence and the persistent location service.
 */
package com.aldezo.main.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.MainThreadBus;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.dialogs.Building;
import com.aldezo.main.dialogs.BuildingGroup;
import com.aldezo.main.dialogs.Session;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.events.CurrentSessionEvent;
import com.aldezo.main.services.events.SendHelpCompleteEvent;
import com.aldezo.main.services.events.PastSessionsEvent;
import com.aldezo.main.services.location.GeofenceSyncService;
import com.aldezo.main.services.location.LocationManagerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles one intent at a time, so requests run in the order they were
 * started.
 */
public class WorkAloneService extends IntentService {

    /**
     * The first three actions are matched case-sensitively in onHandleIntent and the rest ignoring
     * case; an action that matches none does nothing.
     */
    private static final String ACTION_GET_WORKALONE_LOCATION = "com.aldezo.main.services.action.GET_WORKALONE_LOCATION";
    private static final String ACTION_GET_WORKALONE_PAST_SESSIONS = "com.aldezo.main.services.action.GET_WORKALONE_PAST_SESSIONS";
    private static final String ACTION_CREATE_WORKALONE_SESSION = "com.aldezo.main.services.action.CREATE_WORKALONE_SESSION";
    private static final String ACTION_GET_CURRENT_WORKALONE_SESSION = "com.aldezo.main.services.action.GET_CURRENT_SESSION";
    private static final String ACTION_VERIFY_WORKALONE_PIN = "com.aldezo.main.services.action.VERIFY_PIN";
    private static final String ACTION_END_CURRENT_WORKALONE_SESSION = "com.aldezo.main.services.action.END_CURRENT_SESSION";
    private static final String ACTION_SAVE_WORKALONE_SESSION = "com.aldezo.main.services.action.SAVE_WORKALONE_SESSION";
    private static final String ACTION_SEND_HELP = "com.aldezo.main.services.action.SEND_HELP";

    /**
     * Registered in the constructor and unregistered in onDestroy; used to post
     * CurrentSessionEvent, PastSessionsEvent and SendHelpCompleteEvent.
     */
    private MainThreadBus eventBus;

    /**
     * Registration happens once for each service instance the system creates, and onDestroy undoes
     * it for that instance.
     */
    public WorkAloneService() {
        super("WorkAloneService");
        eventBus = BusProvider.getInstance();
        eventBus.register(this);
    }

    /**
     * Like every request method here, it returns at once; the outcome arrives later on the bus or
     * through SessionManager.
     */
    public static void requestBuildingLocations(Context context){
        Log.i("WorkAloneService", "attempting to fetch building locations");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_GET_WORKALONE_LOCATION);
        context.startService(intent);
    }

    public static void requestHelp(Context context){
        Log.i("WorkAloneService", "attempting to send help");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_SEND_HELP);
        context.startService(intent);
    }

    public static void requestPastSessions(Context context){
        Log.i("WorkAloneService", "attempting to fetch past sessions");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_GET_WORKALONE_PAST_SESSIONS);
        context.startService(intent);
    }

    public static void requestCurrentSession(Context context){
        Log.i("WorkAloneService", "attempting to fetch current session");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_GET_CURRENT_WORKALONE_SESSION);
        context.startService(intent);
    }

    /**
     * The PIN is sent as a string extra and is converted to an int only in createSession. The
     * duration is divided by 60 there before it is sent.
     */
    public static void requestCreateSession(Context context, long eventId, String pin, float duration, int buildingId, String floor, String room, String description){
        Log.v("WA FLOOR", "" + floor);
        Log.v("WA ROOM", "" + room);

        Log.i("WorkAloneService", "attempting to create session");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_CREATE_WORKALONE_SESSION);
        intent.putExtra("security_code", pin);
        intent.putExtra("building_id", buildingId);
        intent.putExtra("duration", duration);
        intent.putExtra("floor", floor);
        intent.putExtra("room", room);
        intent.putExtra("description", description);
        intent.putExtra("transaction_id", eventId);
        context.startService(intent);
    }

    /**
     * Unlike requestCreateSession it carries no PIN extra; saveCurrentSession uses the stored
     * authorization token instead.
     */
    public static void requestSaveSession(Context context, long eventId, float duration, int buildingId, String floor, String room, String description){
        Log.i("WorkAloneService", "attempting to create session");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_SAVE_WORKALONE_SESSION);
        intent.putExtra("building_id", buildingId);
        intent.putExtra("duration", duration);
        intent.putExtra("floor", floor);
        intent.putExtra("room", room);
        intent.putExtra("description", description);
        intent.putExtra("transaction_id", eventId);
        context.startService(intent);
    }

    /**
     * The transaction id is returned through SessionManager.setSessionEnded so the caller can
     * match the result to this request.
     */
    public static void requestEndSession(Context context, long eventId){
        Log.i("WorkAloneService", "attempting to end work alone session");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_END_CURRENT_WORKALONE_SESSION);
        intent.putExtra("transaction_id", eventId);
        context.startService(intent);
    }

    /**
     * The PIN must be decimal digits that fit an int, because verifyPin parses it with
     * Integer.parseInt.
     */
    public static void requestVerifyPin(Context context, long eventId, String pin){
        Log.i("WorkAloneService", "attempting to verify PIN");
        Intent intent = new Intent(context, WorkAloneService.class);
        intent.setAction(ACTION_VERIFY_WORKALONE_PIN);
        intent.putExtra("security_code", pin);
        intent.putExtra("transaction_id", eventId);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String pin, room, floor, description;
        int buildingId;
        float duration;
        long transactionId;
        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_GET_WORKALONE_LOCATION.equals(action)) {
                loadBuildingLocations();
            } else if (ACTION_GET_WORKALONE_PAST_SESSIONS.equals(action)) {
                loadPastSessions();
            } else if (ACTION_CREATE_WORKALONE_SESSION.equals(action)) {
                pin = intent.getStringExtra("security_code");
                room = intent.getStringExtra("room");
                floor = intent.getStringExtra("floor");
                description = intent.getStringExtra("description");
                // A missing extra defaults to 0 for ids and duration; missing strings come back
                // null and are later sent as empty text.
                buildingId = intent.getIntExtra("building_id", 0);
                duration = intent.getFloatExtra("duration", 0);
                transactionId = intent.getLongExtra("transaction_id", 0);
                createSession(transactionId, pin, duration, buildingId, floor, room, description);
            } else if(ACTION_GET_CURRENT_WORKALONE_SESSION.equalsIgnoreCase(action)){
                loadCurrentSession();
            } else if(ACTION_END_CURRENT_WORKALONE_SESSION.equalsIgnoreCase(action)){
                transactionId = intent.getLongExtra("transaction_id", 0);
                endCurrentSession(transactionId);
            } else if(ACTION_VERIFY_WORKALONE_PIN.equalsIgnoreCase(action)){
                pin = intent.getStringExtra("security_code");
                transactionId = intent.getLongExtra("transaction_id", 0);
                verifyPin(pin, transactionId);
            } else if(ACTION_SAVE_WORKALONE_SESSION.equalsIgnoreCase(action)){
                room = intent.getStringExtra("room");
                floor = intent.getStringExtra("floor");
                description = intent.getStringExtra("description");
                buildingId = intent.getIntExtra("building_id", 0);
                duration = intent.getFloatExtra("duration", 0);
                transactionId = intent.getLongExtra("transaction_id", 0);
                saveCurrentSession(transactionId, duration, buildingId, floor, room, description);
            } else if(ACTION_SEND_HELP.equalsIgnoreCase(action)){
                sendHelp();
            }
        }
    }

    /**
     * Fetches the active sessions and syncs local state with them. A failed call or an error code
     * returns quietly, so no event is posted and the stored session is left unchanged.
     */
    private void loadCurrentSession() {
        SynchronizedIntList errors = new SynchronizedIntList();
        JSONObject json = ApiClient.getInstance(this).getActiveWorkAloneSessions(errors);
        if(json == null || errors.isNotEmpty()){
            return;
        }
        try {
            JSONArray sessions = json.getJSONArray("sessions");
            // Each parsed session overwrites the current one in SessionManager, so when several
            // arrive, the last one is kept.
            for(int i = 0; i < sessions.length(); i++){
                Session session = parseSession(sessions.getJSONObject(i));
                if(session != null){
                    SessionManager.getInstance().setSession(session);
                    String geo = AppPreferences.getWorkAloneGeofence(this);
                    // Geofence key is code, latitude, longitude and a radius of 50,
                    // comma-joined. A resync starts only when the stored key differs, ignoring
                    // case.
                    String workAloneGeofence = session.getBuilding().getCode() + "," + session.getBuilding().getLatitude() + "," + session.getBuilding().getLongitude() + ",50";
                    // Example: code "ABC", latitude "45.1", longitude "-75.2" give
                    // "ABC,45.1,-75.2,50". A stored value equal to this skips the sync and the
                    // rewrite.
                    if(geo == null || !geo.equalsIgnoreCase(workAloneGeofence)){
                        GeofenceSyncService.startSync(this);
                        AppPreferences.setWorkAloneGeofence(this, session.getBuilding().getCode(), session.getBuilding().getLatitude(), session.getBuilding().getLongitude(), "50");
                    }
                    // The persistent location service starts only when DeviceInfo reports that
                    // location access is allowed.
                    if(DeviceInfo.isLocationServiceAllowed(this)){
                        LocationManagerService.startPersistent(this);
                    }
                }
            }
            // An empty list means no active session, so persistent location, the stored session
            // and the stored geofence are all cleared.
            if(sessions.length() == 0){
                LocationManagerService.clearPersistent();
                SessionManager.getInstance().setSession(null);
                AppPreferences.clearWorkAloneGeofence(this);
            }
            // Posted both when a session was found and when the list was empty; a JSON or date
            // parse error skips it.
            eventBus.post(new CurrentSessionEvent());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces SessionManager's list of past sessions with the parsed list. A failure before
     * setSessions leaves the old list in place and posts no event.
     */
    private void loadPastSessions(){
        SynchronizedIntList errors = new SynchronizedIntList();
        JSONObject json = ApiClient.getInstance(this).getCompletedWorkAloneSessions(errors);
        if(json == null || errors.isNotEmpty()){
            return;
        }
        try {
            JSONArray sessions = json.getJSONArray("sessions");
            ArrayList<Session> workAloneSessions = new ArrayList<>();
            for(int i = 0; i < sessions.length(); i++){
                Session session = parseSession(sessions.getJSONObject(i));
                if(session != null){
                    workAloneSessions.add(session);
                }
            }
            SessionManager.getInstance().setSessions(workAloneSessions);
            eventBus.post(new PastSessionsEvent());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the grouped building list and the optional frequent list. No bus event is posted, so
     * callers read the results from SessionManager.
     */
    private void loadBuildingLocations(){
        SynchronizedIntList errors = new SynchronizedIntList();
        JSONObject json = ApiClient.getInstance(this).getWorkAloneLocations(errors);
        if(json == null || errors.isNotEmpty()){
            return;
        }
        JSONArray locations, buildings;
        JSONObject location, building;
        BuildingGroup group;
        Building locationBuilding;
        ArrayList<BuildingGroup> groups = new ArrayList<>();
        try {
            locations = json.getJSONArray("Locations");
            for(int i = 0; i < locations.length(); i++){
                location = locations.getJSONObject(i);
                group = new BuildingGroup();
                group.setIndex(location.getInt("ID"));
                group.setName(location.getString("Label"));
                groups.add(group);
                buildings = location.getJSONArray("Buildings");
                for(int j = 0; j < buildings.length(); j++){
                    building = buildings.getJSONObject(j);
                    locationBuilding = parseBuilding(building);
                    group.getBuildings().add(locationBuilding);
                }
            }

            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
            // letters come first.
            Collections.sort(groups, new Comparator<BuildingGroup>() {
                @Override
                public int compare(BuildingGroup o1, BuildingGroup o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            // Buildings are sorted by name within each group, after the groups themselves are
            // sorted.
            for(int j = 0; j < groups.size(); j++){
                Collections.sort(groups.get(j).getBuildings(), new Comparator<Building>() {
                    @Override
                    public int compare(Building o1, Building o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
            // Stored only after every group has parsed and been sorted, so a JSON error earlier
            // leaves the previous groups in place. An error in MostFrequent below comes after this
            // call, so the new groups stay.
            SessionManager.getInstance().setBuildingGroups(groups);

            // MostFrequent is optional. When absent, the previous frequent list is left untouched.
            if(json.has("MostFrequent")) {
                JSONArray mostFrequent = json.getJSONArray("MostFrequent");
                ArrayList<Building> mostFrequentBuildings = new ArrayList<>();
                for (int i = 0; i < mostFrequent.length(); i++) {
                    building = mostFrequent.getJSONObject(i);
                    locationBuilding = parseBuilding(building);
                    mostFrequentBuildings.add(locationBuilding);
                }
                SessionManager.getInstance().setFrequentBuildings(mostFrequentBuildings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the outcome through setPinVerified with the caller's transaction id, calling it on
     * every path that ends normally.
     */
    private void verifyPin(String pin, long transactionId){
        try {
            SynchronizedIntList errors = new SynchronizedIntList();
            JSONObject body = new JSONObject();
            // parseInt drops leading zeros, so "0123" is sent as the number 123.
            body.put("security_code", Integer.parseInt(pin));
            JSONObject json = ApiClient.getInstance(this).verifyWorkAlonePin(body, errors);
            if (json == null || errors.isNotEmpty()) {
                // When the first error code is 4002, setPinVerified gets true then false. Any
                // other failure gets false for both.
                if (errors.isNotEmpty() && errors.getOrDefault(0, 0) == 4002) {
                    SessionManager.getInstance().setPinVerified(true, false, transactionId);
                } else {
                    SessionManager.getInstance().setPinVerified(false, false, transactionId);
                }
                return;
            }
            // The token is stored before setPinVerified, so anyone reacting to the verification
            // can already read the user key.
            String token = json.getString("token");
            SessionManager.getInstance().setUserKey(token);
            SessionManager.getInstance().setPinVerified(true, true, transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
            SessionManager.getInstance().setPinVerified(false, false, transactionId);
        }
    }

    /**
     * Requires a current session in SessionManager, because its id is read unchecked. The request
     * uses the token stored by verifyPin.
     */
    private void endCurrentSession(long transactionId){
        try {
            SynchronizedIntList errors = new SynchronizedIntList();
            JSONObject body = new JSONObject();
            // The session's getId value is sent as the id.
            body.put("id", SessionManager.getInstance().getSession().getId());
            body.put("authorization_token", SessionManager.getInstance().getUserKey());
            body.put("state", "complete");
            JSONObject json = ApiClient.getInstance(this).saveWorkAloneSession(body, errors);
            if (json == null || errors.isNotEmpty()) {
                // On failure the session, geofence and persistent location are all kept.
                SessionManager.getInstance().setSessionEnded(false, transactionId);
                return;
            }
            // On success the local session, stored geofence and persistent location are cleared,
            // the same state loadCurrentSession sets for an empty list.
            SessionManager.getInstance().setSessionEnded(true, transactionId);
            SessionManager.getInstance().setSession(null);
            AppPreferences.clearWorkAloneGeofence(this);
            LocationManagerService.clearPersistent();
        } catch (JSONException e) {
            e.printStackTrace();
            SessionManager.getInstance().setSessionEnded(false, transactionId);
        }
    }

    /**
     * Sends changed duration and location for the current session and stores the session the
     * server returns. Every path reports through setSessionModified with the transaction id.
     */
    private void saveCurrentSession(long transactionId, float duration, int buildingId, String floor, String room, String description){
        try {
            JSONObject body = new JSONObject();
            Session original = SessionManager.getInstance().getSession();
            if(original == null){
                SessionManager.getInstance().setSessionModified(false, transactionId);
                return;
            }
            body.put("id", original.getId());
            // The duration is sent as received, while createSession divides it by 60 first.
            body.put("duration", duration);
            body.put("authorization_token", SessionManager.getInstance().getUserKey());
            JSONObject locationBody = new JSONObject();
            locationBody.put("building_id", buildingId);
            // Null room, floor or description are sent as empty strings, so the location object
            // always has all four keys.
            locationBody.put("room", room == null ? "" : room);
            locationBody.put("floor", floor == null ? "" : floor);
            locationBody.put("description", description == null ? "" : description);
            body.put("location", locationBody);
            SynchronizedIntList errors = new SynchronizedIntList();
            JSONObject json = ApiClient.getInstance(this).saveSession(body, errors);
            // A null response (also with no error codes) reports a failed save.
            if (json == null || errors.isNotEmpty()) {
                SessionManager.getInstance().setSessionModified(false, transactionId);
                return;
            }
            // The server's copy replaces the local session, so fields the server changed are
            // picked up.
            Session session = parseSession(json.getJSONObject("session"));
            SessionManager.getInstance().setSession(session);
            SessionManager.getInstance().setSessionModified(true, transactionId);

            // Asks the location service for a fix after the session changes.
            LocationManagerService.requestLastKnownLocation(this);
        } catch (JSONException|ParseException e) {
            e.printStackTrace();
            SessionManager.getInstance().setSessionModified(false, transactionId);
        }
    }

    /**
     * Posts SendHelpCompleteEvent with false when the call returns null or records any error code,
     * and true otherwise.
     */
    private void sendHelp(){
        SynchronizedIntList errors = new SynchronizedIntList();
        JSONObject json = ApiClient.getInstance(this).callCampusSecurity(errors);
        if (json == null || errors.isNotEmpty()) {
            eventBus.post(new SendHelpCompleteEvent(false));
            return;
        }
        eventBus.post(new SendHelpCompleteEvent(true));
    }

    /**
     * Creates a session from the given PIN and location. On success the parsed session is stored;
     * on failure the previous one is left unless parsing failed.
     */
    private void createSession(long transactionId, String pin, float duration, int buildingId, String floor, String room, String description){
        try {
            JSONObject body = new JSONObject();
            // Integer.valueOf throws NumberFormatException for a non-numeric PIN, which neither
            // catch handles, but the finally block below still runs.
            body.put("security_code", Integer.valueOf(pin));
            // The value is divided by 60 before sending; for example, 90 becomes 1.5.
            body.put("duration", duration / 60F);
            JSONObject locationBody = new JSONObject();
            locationBody.put("building_id", buildingId);
            locationBody.put("room", room == null ? "" : room);
            locationBody.put("floor", floor == null ? "" : floor);
            locationBody.put("description", description == null ? "" : description);
            body.put("location", locationBody);
            SynchronizedIntList errors = new SynchronizedIntList();
            JSONObject json = ApiClient.getInstance(this).saveSession(body, errors);
            if (json == null || errors.isNotEmpty()) {
                // Error code 4010 is only logged. Every failed call returns without changing the
                // stored session.
                if(errors.isNotEmpty() && errors.getOrDefault(0, 0) == 4010){
                    Log.i("WorkAloneService", "ERROR: " + errors.getOrDefault(0, 0));
                }
                return;
            }
            Session session = parseSession(json.getJSONObject("session"));
            SessionManager.getInstance().setSession(session);
            LocationManagerService.requestLastKnownLocation(this);
        } catch (JSONException|ParseException e) {
            e.printStackTrace();
            // A response that cannot be parsed clears the session instead of keeping the previous
            // one.
            SessionManager.getInstance().setSession(null);
        } finally {
            // finally runs on every path, including the early return and exceptions, so the caller
            // is always told that this transaction finished.
            SessionManager.getInstance().setSessionCreatedAt(transactionId);
        }
    }

    /**
     * Turns a session JSON object into a Session. Missing required keys throw JSONException, and a
     * bad timestamp throws ParseException; both callers catch these.
     */
    private Session parseSession(JSONObject input) throws ParseException, JSONException {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // The pattern expects 24-hour times with seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
        // Timestamps are read as UTC, so the resulting Date values do not depend on the device's
        // time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject loc;
        Session session = new Session();
        session.setId(input.getInt("ID"));
        session.setStartTime(sdf.parse(input.getString("Created")));
        session.setScheduledEndTime(sdf.parse(input.getString("Concludes")));
        // Concluded is optional and is read only when present, leaving the end time unset for
        // sessions still running.
        if(input.has("Concluded")) {
            session.setEndTime(sdf.parse(input.getString("Concluded")));
        }
        session.setState(input.getString("State"));
        session.setAuthorizationAttempts(input.getInt("AuthorizationAttempts"));
        loc = input.getJSONObject("BuildingLocation");
        session.setFloor(loc.getString("Floor"));
        session.setRoom(loc.getString("Room"));
        session.setDescription(loc.getString("Description"));
        session.setBuilding(parseBuilding(loc.getJSONObject("Building")));
        return session;
    }

    /**
     * Latitude and longitude are kept as strings; org.json's getString turns a number into its
     * text, and loadCurrentSession joins these strings into the geofence key.
     */
    private Building parseBuilding(JSONObject building) throws JSONException {
        Building locationBuilding = new Building();
        locationBuilding.setId(building.getInt("ID"));
        locationBuilding.setName(building.getString("Label"));
        locationBuilding.setCode(building.getString("Acronym"));
        locationBuilding.setLatitude(building.getString("Latitude"));
        locationBuilding.setLongitude(building.getString("Longitude"));
        return locationBuilding;
    }
}
