/*
 * Talks to the server's JSON API for the app through one lazily created shared instance. Most
 * public methods build a JSON parameter object and hand it to callApi, which rereads key, session,
 * server URL and last-modified digits from AppPreferences, waits briefly for a network, POSTs the
 * JSON over HttpURLConnection to a URL that encodes the method name and those values, and returns
 * the parsed reply only when its success flag is true. Failures surface as a null return, with
 * server error codes appended to the caller's SynchronizedIntList, and getErrorMessage turns such
 * codes into localized strings. submitTip uses the same URL layout but sends a multipart form
 * through OkHttp, attaching image streams.
 */
package com.aldezo.main.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.aldezo.main.alert.Team;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.ItemStatus;
import com.aldezo.main.alert.Label;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.device.LocationFix;
import com.aldezo.main.filter.TipSubmission;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.ucemergency.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. Its connection fields mirror preference values and are refreshed at
 * the start of each callApiWithHeaders, submitTip and buildMediaUrl call rather than kept between
 * calls.
 */
public class ApiClient {
    /**
     * Fixed path segments placed after the method name and before the key in each request URL, so
     * changing them changes every endpoint path at once.
     */
    private static final String API_VERSION = "3.1";
    private static final String FORMATS = "json/json";

    /**
     * Created on the first getInstance call and then held statically for the life of the process.
     */
    private static ApiClient instance = null;

    /**
     * These four start with placeholder values and are overwritten by loadPreferences; only
     * getActiveModules reads one of them, lastModified, before a reload, so its very first call
     * sees "0".
     */
    private String serverUrl = null;
    private String apiKey = null;
    private String sessionId = "";
    private String lastModified = "0";

    /**
     * Application context used for preferences, connectivity checks and the content resolver in
     * submitTip.
     */
    private Context appContext = null;

    /**
     * The first call creates the instance from its context; later calls ignore the argument and
     * return that same object.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    private ApiClient( Context context ) {
        // Keeping the application context rather than the caller's means the static instance does
        // not hold on to an Activity or Service.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Plain form of callApiWithHeaders with no extra request headers; all the endpoint wrappers
     * except getActiveModules go through here.
     */
    private JSONObject callApi(String methodName, JSONObject params, SynchronizedIntList errorList) {
       return callApiWithHeaders(methodName, params, null, errorList );
    }

    /**
     * Returns the parsed reply only when the HTTP status is 200 and the JSON reply carries success
     * true; every other outcome returns null, with error codes appended to errorList where the
     * server supplied them or a status is special-cased.
     */
    private JSONObject callApiWithHeaders(String methodName, JSONObject params, Map<String, String> headers, SynchronizedIntList errorList) {
        DataOutputStream writer = null;
        JSONObject returnObject = null;
        try {
            // Preferences are reread before the URL is built, so a new session, key or server
            // stored by another part of the app takes effect on the very next call.
            loadPreferences();
            Log.i("RE-Server", "checking for network connection: " + methodName);
            int tryCount = 0;
            // wait up to five seconds for a connection, then try anyway
            do {
                if( isNetworkAvailable(appContext) || tryCount >= 5 )
                    break;
                tryCount++;
                try {
                    Log.i("RE-Server", "waiting for network connection...: " + methodName );
                    Thread.sleep(1000);
                }
                catch( InterruptedException ex ) {
                    ex.printStackTrace();
                    throw new IOException();
                }
            } while (true);
            // For method "get_settings" this builds
            // <server>/Api/get_settings/3.1/<key>/json/json/<session>/<lastModified>/, so an empty
            // session leaves an empty segment between two slashes.
            String urlString = serverUrl + "/Api/" + methodName + "/" + API_VERSION + "/" + apiKey + "/" + FORMATS + "/" + sessionId + "/" + lastModified + "/";
            URL url = new URL(urlString);
            Log.i("RE-Server", serverUrl + "/Api/" + methodName);
            // openConnection does not contact the server yet; method, headers and timeouts must
            // all be set before connect is called.
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Caller headers are applied after Content-Type, so a caller entry with that same name
            // would replace it.
            if (headers != null) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    urlConnection.setRequestProperty(pair.getKey().toString(), pair.getValue().toString());
                    // Each entry is removed once applied, so the caller's map is empty after this
                    // loop.
                    it.remove();
                }
            }
            // Connecting may take up to 10 seconds and each read up to 30 seconds before a timeout
            // exception ends the call with null.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();
            writer = new DataOutputStream(urlConnection.getOutputStream());
            // A null parameter object is replaced by an empty one, so the body is always at least
            // "{}".
            if (params == null) {
                params = new JSONObject();
            }
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            writer.write(params.toString().getBytes("UTF-8"));
            // getResponseCode completes the request and blocks until the server's status line
            // arrives.
            int code = urlConnection.getResponseCode();
            if (code != 200) {
                // Only GetActiveModules turns a status into an error code: 304 adds 6000 and 404
                // adds 6001, which lets getActiveModules callers tell "not modified" from "not
                // found".
                if (code == 304 && methodName.equalsIgnoreCase("GetActiveModules")) {
                    errorList.add(6000);
                    return null;
                } else if (code == 404 && methodName.equalsIgnoreCase("GetActiveModules")) {
                    errorList.add(6001);
                    return null;
                }
                // Any other non-200 status returns null without adding anything to errorList.
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Line breaks are put back between lines; the JSON parser ignores them as
                // whitespace.
                sb.append(line).append('\n');
            }
            reader.close();
            returnObject = new JSONObject(sb.toString());
            // A reply without a success field is treated the same as success false.
            if (!returnObject.optBoolean("success", false)) {
                if (errorList != null) {
                    JSONArray errors = returnObject.optJSONArray("errors");
                    // Codes are appended in the order the server listed them; a reply with errors
                    // [{"code":3}] adds 3, which getErrorMessage maps to the session-expired
                    // message.
                    for (int i = 0; i < errors.length(); i++) {
                        errorList.add(errors.getJSONObject(i).getInt("code"));
                    }
                }
                // Clearing the result makes a failed reply look to callers exactly like a network
                // failure, a null return.
                returnObject = null;
            }
        }
        catch( JSONException | IOException ex ) {
            ex.printStackTrace();
        }
        finally {
            // The writer is closed on every path, including the early returns for non-200
            // statuses.
            if( writer != null ) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }
        return returnObject;
    }

    /**
     * These values are copied into fields, so getActiveModules sees whatever the last API call
     * loaded.
     */
    private void loadPreferences() {
        apiKey = AppPreferences.getApiKey(appContext);
        sessionId = AppPreferences.getSessionId(appContext);
        serverUrl = AppPreferences.getAldeZoUrl( appContext );
        lastModified = AppPreferences.getServerTimeDigits( appContext );
    }

    /**
     * Static so it can be called without an instance; a missing ConnectivityManager counts as no
     * network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        // Only the CONNECTED state counts, so a network that is still connecting makes
        // callApiWithHeaders wait another second.
        return (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
    }


    /**
     * Same endpoint as getAllSettings, but the group field asks the server for just that group.
     */
    public JSONObject getGroupSettings(String group, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "group", group);
            return callApi("get_settings", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }
    /**
     * Like the other parameterless getters, it sends an empty object and returns the raw reply, or
     * null on any failure.
     */
    public JSONObject getAgentChannelStatuses(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_agent_channel_statuses", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }
    public JSONObject getAgentNotifications(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_agent_notifications", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }
    public JSONObject getAgentFieldGroups(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_agent_field_groups", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }
    public JSONObject getAgentFieldGroupCustomLabels(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_agent_field_group_custom_labels", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }
    public JSONObject getAgentFieldValues(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_agent_field_values", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The method-name string is inserted verbatim into the URL path, so its exact spelling and
     * case must match the server endpoint; this class mixes snake_case and PascalCase names.
     */
    public JSONObject getDefaultBlockContent(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("DefaultBlockContent", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject getChannelStatuses(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_channel_statuses", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject getContentCodes(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("ContentCodes", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Shares WorkAloneGetSessions with getCompletedWorkAloneSessions; only the state value,
     * "active" here, differs.
     */
    public JSONObject getActiveWorkAloneSessions(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("state", "active");
            return callApi("WorkAloneGetSessions", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject getHelpPages(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_help_pages", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }


    /**
     * The reply is handed back unchanged; this method does not write anything to preferences, so
     * the lastModified field only changes once something else stores new server-time digits.
     */
    public JSONObject getLastModified(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_last_modified", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }


    public JSONObject getAllSettings(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_settings", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }



    /**
     * team_id is sent as the string "0", not as a number.
     */
    public JSONObject getTeamData(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "team_id", "0");
            return callApi("get_team_data", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject getWorkAloneLocations(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("WorkAloneGetLocationListing", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Same request as getActiveWorkAloneSessions with state "complete".
     */
    public JSONObject getCompletedWorkAloneSessions(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "state", "complete");
            return callApi("WorkAloneGetSessions", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }


    /**
     * Passing null makes callApiWithHeaders send "{}"; the slash in the method name adds an extra
     * path segment, giving <server>/Api/HelpLine/Call911/3.1/... .
     */
    public JSONObject call911(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            return callApi("HelpLine/Call911", null, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }


    /**
     * Same shape as call911, differing only in the HelpLine endpoint name.
     */
    public JSONObject callCampusSecurity(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            return callApi("HelpLine/CallCampusSecurity", null, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Pairs the push token with the device's Android ID, the same device_udid value sent by the
     * login and logout calls.
     */
    public JSONObject setAgentDevicePushToken(String token, DeviceInfo deviceInfo, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_token", token);
            return callApi("set_agent_device_push_token", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The page id array is sent as given; a null array makes put remove the key, so the field is
     * omitted.
     */
    public JSONObject getPinnedBlocks(JSONArray pageIds, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("page_ids", pageIds);
            return callApi("get_pinned_blocks", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The CAS token is sent with the same device description fields as login, so the server can
     * register the device during sign-in.
     */
    public JSONObject loginWithCas(String token, DeviceInfo deviceInfo, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "token", token);
            // service_url is a fixed custom-scheme URI; loginWithAad sends the same value.
            obj.put( "service_url", "ucemergency-external-auth://cas");
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            // SDK_INT is sent as a JSON integer API level, not a release-name string.
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            return callApi("AgentLoginCAS", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Built from serverUrl, reread from preferences first. For example, width
     * "200", height "100" and id "7" give <server>/MediaLibrary/Image/7/R/200x100/respect.
     */
    public String buildMediaUrl( String width, String height, String imageId ) {
        loadPreferences();
        return serverUrl + "/MediaLibrary/Image/" + imageId + "/R/" + width + "x" + height + "/respect";
    }

    /**
     * Requests the groups whose ids are listed in groupIds.
     */
    public JSONObject getGroups(JSONArray groupIds, SynchronizedIntList errorList){
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("group_ids", groupIds);
            return callApi("get_groups", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Maps a server error code to a string resource; a code not in the switch, such as 6000 or
     * 6001 added for GetActiveModules, falls back to error_default.
     */
    public String getErrorMessage( Context context, int code ) {
        int resId = R.string.error_default;
        switch( code ) {
            case 1000:
                resId = R.string.error_exception_base;
                break;
            case 1:
                resId = R.string.error_generic_base;
                break;
            case 2:
                resId = R.string.error_general;
                break;
            case 3:
                resId = R.string.error_session_expired;
                break;
            case 4:
                resId = R.string.error_generic_agent_not_active;
                break;
            case 2000:
                // Codes 2000 to 2006 cover login failures, 2100 to 2107 activation failures, and
                // 2200 and 2201 channel-status and device errors.
                resId = R.string.error_agent_login_wrong_password;
                break;
            case 2001:
                resId = R.string.error_agent_login_email_unknown;
                break;
            case 2002:
                resId = R.string.error_agent_login_user_not_active;
                break;
            case 2003:
                resId = R.string.error_agent_login_agent_doesnt_exist;
                break;
            case 2005:
                resId = R.string.error_agent_base;
                break;
            case 2006:
                resId = R.string.error_agent_login_external_auth_generic;
                break;
            case 2100:
                resId = R.string.error_agent_activation_email_unknown;
                break;
            case 2101:
                resId = R.string.error_agent_activation_already_activated;
                break;
            case 2102:
                resId = R.string.error_agent_activation_bad_code;
                break;
            case 2103:
                resId = R.string.error_agent_activation_user_not_active;
                break;
            case 2104:
                resId = R.string.error_agent_activation_agent_doesnt_exist;
                break;
            case 2105:
                resId = R.string.error_agent_activation_code_not_active;
                break;
            case 2106:
                resId = R.string.error_agent_activation_email_already_exists;
                break;
            case 2107:
                resId = R.string.error_agent_activation_domain_not_allowed;
                break;
            case 2201:
                resId = R.string.error_device_not_supported;
                break;
            case 2200:
                resId = R.string.error_agent_cannot_set_status_for_channel;
                break;
        }

        // Uses the caller's context, so the string is resolved with that context's resources.
        return context.getString(resId);
    }

    public JSONObject getAboutPages(SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            return callApi("get_about_pages", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Asks for the channels whose ids are listed in channelIds.
     */
    public JSONObject getChannels(JSONArray channelIds, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "channel_ids", channelIds);
            return callApi("get_channels", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The caller builds the whole body; a null object becomes "{}".
     */
    public JSONObject verifyWorkAlonePin(JSONObject obj,SynchronizedIntList errorList){
        JSONObject json = null;
        try {
            return callApi("WorkAloneVerifyPin",obj,errorList);
        }catch (Exception ex){
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Activation sends the email, activation code and new password together with the device
     * fields, in one request.
     */
    public JSONObject activateUser(String email, String code, String password, DeviceInfo deviceInfo, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "agent_activation_code", code);
            obj.put( "agent_password", password);
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            return callApi("agent_user_activation", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Sends an If-Modified-Since header built from the stored server-time digits; a 304 reply
     * gives null with 6000 in errorList and a 404 gives null with 6001.
     */
    public JSONObject getActiveModules(SynchronizedIntList errorList) {
        JSONObject json = null;

            try {
                Map<String, String> headers = new HashMap<String, String>();
                // Date(0) is the epoch, so a missing or "0" stored value asks for modules changed
                // since then, which is everything.
                Date lastMod = new Date( 0 );
                if( lastModified != null && !lastModified.equalsIgnoreCase("0") ) {
                    // Expects exactly 14 digits, year through second, read as GMT; a fixed locale
                    // keeps the digits parsing the same on any device language.
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.CANADA);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // A value that does not fit the pattern throws ParseException, caught below,
                    // so no request is sent and null is returned.
                    lastMod = sdf.parse( lastModified);
                }

                // Date.toString renders the instant in the device's default time zone in the "EEE
                // MMM dd HH:mm:ss zzz yyyy" layout.
                headers.put( "If-Modified-Since", lastMod.toString());

                // No body parameters, so the request sends "{}"; the headers map is emptied by
                // callApiWithHeaders.
                return callApiWithHeaders("GetActiveModules", null, headers, errorList);
            }
            catch( Exception ex ) {
                ex.printStackTrace();
                return json;
            }


    }

    public JSONObject verifyTeamActivationCode(String code, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "team_activation_code", code);
            return callApi("agent_verify_team_activation_code", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject verifyUserActivationCode(String email, String code, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "agent_activation_code", code);
            return callApi("agent_verify_user_activation_code", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Unlike most wrappers this one returns null after the catch block, with the same outcome for
     * callers.
     */
    public JSONObject acceptAppTerms(SynchronizedIntList errorList) {
        try {
            JSONObject obj = new JSONObject();
            return callApi("AcceptAppTerms", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Sends the device's Android ID so the server can end the session for this device.
     */
    public JSONObject logout(DeviceInfo deviceInfo,  SynchronizedIntList errorList) {
        try {
            JSONObject obj = new JSONObject();
            obj.put( "device_udid", deviceInfo.getAndroidId());
            return callApi("agent_logout", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * A positive id is sent as a number, while 0 or a negative id sends an empty string; 12 sends
     * 12, -1 sends "".
     */
    public JSONObject getTeamsByChannelId(int channelId, SynchronizedIntList errorList) {
        try {
            JSONObject obj = new JSONObject();
            if( channelId > 0 )
                obj.put( "channel_id", channelId);
            else
                obj.put( "channel_id", "");
            return callApi("GetTeamsByChannelID", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the email and password to agent_send_activation.
     */
    public JSONObject sendActivation(String email, String password, SynchronizedIntList errorList) {
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "agent_password", password);
            return callApi("agent_send_activation", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same device fields as loginWithCas, but the token goes under auth_token and an empty state
     * string is included.
     */
    public JSONObject loginWithAad(String token, DeviceInfo deviceInfo, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "auth_token", token);
            obj.put( "state", "");
            obj.put( "service_url", "ucemergency-external-auth://cas");
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            return callApi("AgentLoginAAD", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Password login; the device fields are the same as in the CAS and AAD logins.
     */
    public JSONObject login(String email, String password, DeviceInfo deviceInfo, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "agent_password", password);
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            return callApi("agent_login", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    // notification_id is only sent when notificationId is positive.
    public JSONObject saveDeviceLocation(LocationFix location, DeviceInfo deviceInfo, int notificationId, SynchronizedIntList errorList) {
        JSONObject returnObj = null;
        try {
            // The fix time is formatted in UTC with a fixed locale, so the digits do not depend on
            // the device's time zone or language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // getTime is passed to Date as epoch milliseconds.
            String date = simpleDateFormat.format(new Date( location.getTime()));

            JSONObject params = new JSONObject();
            JSONObject fix = new JSONObject();
            fix.put( "timestamp", date);
            fix.put( "latitude", location.getLatitude());
            fix.put( "longitude", location.getLongitude());
            // A missing altitude, accuracy, speed or bearing is sent as the string "null", not
            // JSON null, so the field is always present.
            fix.put( "altitude",( location.getAltitude() != null ? location.getAltitude() : "null"));
            fix.put( "horizontal_accuracy",( location.getAccuracy() != null ? location.getAccuracy() : "null"));
            // vertical_accuracy carries the same getAccuracy value as horizontal_accuracy.
            fix.put( "vertical_accuracy",( location.getAccuracy() != null ? location.getAccuracy() : "null"));
            fix.put( "speed",( location.getSpeed() != null ? location.getSpeed() : "null"));
            fix.put( "course",( location.getBearing() != null ? location.getBearing() : "null"));
            if( notificationId > 0 )
                fix.put( "notification_id",(notificationId));
            // Device description sits at the top level, while the fix itself is nested under
            // "location".
            params.put( "device_type", deviceInfo.getType());
            params.put( "device_model", deviceInfo.getModel());
            params.put( "device_os_version", Build.VERSION.SDK_INT);
            params.put( "device_udid", deviceInfo.getAndroidId());
            params.put( "location", fix);
            return callApi("save_device_location", params, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Team activation with an explicit team_id; activateTeamWithoutId posts the same fields except
     * team_id to the same endpoint.
     */
    public JSONObject activateTeam(String email, String teamCode, String password, DeviceInfo deviceInfo, String team_id, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "team_activation_code", teamCode);
            obj.put( "agent_password", password);
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            obj.put("team_id", team_id);
            return callApi("agent_team_activation", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Identical to activateTeam without team_id.
     */
    public JSONObject activateTeamWithoutId(String email, String teamCode, String password, DeviceInfo deviceInfo, final SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "team_activation_code", teamCode);
            obj.put( "agent_password", password);
            obj.put( "device_model", deviceInfo.getModel());
            obj.put( "device_udid", deviceInfo.getAndroidId());
            obj.put( "device_type", deviceInfo.getType());
            obj.put( "device_os_version", Build.VERSION.SDK_INT);
            return callApi("agent_team_activation", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * keyValues is copied into a nested key_values object; a null map throws, which is caught and
     * returns null.
     */
    public JSONObject requestAccess(String email, Map<String,String> keyValues, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "email", email);

            JSONObject map = new JSONObject();
            for( String key : keyValues.keySet())
                map.put( key, keyValues.get( key));
            obj.put( "key_values", map);

            return callApi("agent_request_access", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Wraps the single id in a one-element array so the request body matches
     * setNotificationStatuses.
     */
    public JSONObject setNotificationStatus(int id, ItemStatus status, SynchronizedIntList errorList) {

        return setNotificationStatuses( new int[]{ id}, status, errorList );
    }

    /**
     * Every id gets the same status: ids {4, 9} produce notifications
     * [{"id":4,"status":w},{"id":9,"status":w}], where w is status.getWireName(); an empty array
     * sends an empty list.
     */
    public JSONObject setNotificationStatuses(int ids[], ItemStatus status, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            JSONArray idArray = new JSONArray();

            for( int id : ids ) {
                JSONObject ref = new JSONObject();
                ref.put( "id", id);
                ref.put( "status", status.getWireName());
                idArray.put( ref );
            }
            obj.put( "notifications", idArray);

            return callApi("set_agent_notification_status", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Same endpoint as setNotificationStatuses, but "all": true applies the status to all
     * notifications instead of listing ids.
     */
    public JSONObject setAllNotificationStatus(ItemStatus status,  SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "all", true);
            obj.put( "status", status.getWireName());
            return callApi("set_agent_notification_status", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Sends only the email; resetPasswordWithCode completes the reset with the key and the new
     * password.
     */
    public JSONObject resetPassword(String email, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            return callApi("agent_reset_password", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The reset key goes under pwd_chg_key alongside the new password.
     */
    public JSONObject resetPasswordWithCode(String email, String code, String newPassword, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "agent_email", email);
            obj.put( "pwd_chg_key", code);
            obj.put( "new_password", newPassword);
            return callApi("agent_reset_password_with_code", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Each FieldValue becomes one object with field_id, order and value, kept in the array order
     * the caller supplied.
     */
    public JSONObject setFieldValues(FieldValue[] fields, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            JSONArray fieldArray = new JSONArray();

            for( FieldValue fieldValue : fields ) {
                JSONObject ref = new JSONObject();
                ref.put( "field_id", fieldValue.getFieldId());
                ref.put( "order", fieldValue.getOrder());
                ref.put( "value", fieldValue.getValue());
                fieldArray.put( ref );
            }

            obj.put( "field_values", fieldArray);

            return callApi("set_agent_field_values", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Same shape as setFieldValues, keyed by group_id; order comes from getSortOrder.
     */
    public JSONObject setFieldGroupCustomLabels( Label[] labels, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            JSONArray labelArray = new JSONArray();

            for( Label label : labels ) {
                JSONObject ref = new JSONObject();
                ref.put( "group_id", label.getGroupId());
                ref.put( "order", label.getSortOrder());
                ref.put( "value", label.getValue());
                labelArray.put( ref );
            }

            obj.put( "label_values", labelArray);

            return callApi("set_agent_field_group_custom_labels", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Sets the agent's status id for one channel.
     */
    public JSONObject setChannelStatus(int channel_id, int status_id, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "channel_id", channel_id);
            obj.put( "channel_status_id", status_id);
            return callApi("set_agent_channel_status", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Fills in open bounds before sending: an empty beforeDate means now, an empty afterDate means
     * the earliest possible time, and each empty bound also resets its id to 0.
     */
    public JSONObject getBlocksBetweenDates(JSONArray pageIds, String beforeDate, int beforeId, String afterDate, int afterId, int limit, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            if( beforeDate == null || beforeDate.length() == 0 ) {
                Date date = new Date();

                // Formatted in UTC so it lines up with the UTC timestamps used elsewhere in this
                // class.
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String strDate = sdf.format(date);
                beforeDate = strDate;
                beforeId = 0;
            }

            if( afterDate == null || afterDate.length() == 0) {
                // An all-zero timestamp sorts before any real date, so the lower bound is left
                // open.
                afterDate = "0000-00-00 00:00:00";
                afterId = 0;
            }
            JSONObject obj = new JSONObject();
            obj.put( "page_ids", pageIds);
            obj.put( "before_date", beforeDate);
            obj.put( "after_date", afterDate);
            obj.put( "before_id", beforeId);
            obj.put( "after_id", afterId);
            // limit is sent as given; this method does not check its range.
            obj.put( "limit", limit);
            return callApi("get_blocks_between_dates", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Fetches blocks by id.
     */
    public JSONObject getPageBlocks(JSONArray blockIds, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "block_ids", blockIds);
            return callApi("get_page_blocks", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * A null channelIds or pageIds array is left out of the body, so either filter can be used
     * alone.
     */
    public JSONObject getPages(JSONArray channelIds, JSONArray pageIds, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            if( channelIds != null )
                obj.put( "channel_ids", channelIds);
            if( pageIds != null )
                obj.put( "page_ids", pageIds);
            return callApi("get_pages", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Both layout id and type are required fields in the body.
     */
    public JSONObject getLayout(int layoutId, String layoutType, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "layout_id", layoutId);
            obj.put( "layout_type", layoutType);
            return callApi("get_layout", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Only info_alert_sound is forwarded from the store; any other setting is not sent.
     */
    public JSONObject setDeviceSettings(SettingsStore settingStore, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "info_alert_sound", settingStore.get( "info_alert_sound"));
            return callApi("SetDeviceSettings", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Posts the caller's session object unchanged to WorkAloneSaveSession; saveWorkAloneSession
     * below sends exactly the same request.
     */
    public JSONObject saveSession(JSONObject session, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            return callApi("WorkAloneSaveSession", session, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    public JSONObject saveWorkAloneSession(JSONObject session, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            return callApi("WorkAloneSaveSession", session, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * The team ids from teamChoices go into filters.teams in list order; createUrgentAlert builds
     * the same body without channel_id and page_id.
     */
    public JSONObject createUrgentAlertForChannel(int channelId, int pageId, String blockTitle, String blockBody, ArrayList<Team> teamChoices, String pushMessage, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "channel_id", channelId);
            obj.put( "page_id", pageId);
            obj.put( "block_title", blockTitle);
            obj.put( "block_body", blockBody);
            obj.put( "push_message", pushMessage);

            JSONArray teamArray = new JSONArray();
            // An empty teamChoices list sends an empty teams array.
            for( int index = 0; index < teamChoices.size(); index ++) {
                Team choice = teamChoices.get( index );
                teamArray.put( choice.getTeamId());
            }

            JSONObject filters = new JSONObject();
            filters.put( "teams", teamArray);

            obj.put( "filters", filters);

            return callApi("CreateUrgentAlert", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Same as createUrgentAlertForChannel minus the channel and page ids.
     */
    public JSONObject createUrgentAlert(String blockTitle, String blockBody, ArrayList<Team> teamChoices, String pushMessage, SynchronizedIntList errorList) {
        JSONObject json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put( "block_title", blockTitle);
            obj.put( "block_body", blockBody);
            obj.put( "push_message", pushMessage);

            JSONArray teamArray = new JSONArray();
            for( int index = 0; index < teamChoices.size(); index ++) {
                Team choice = teamChoices.get( index );
                teamArray.put( choice.getTeamId());
            }

            JSONObject filters = new JSONObject();
            filters.put( "teams", teamArray);

            obj.put( "filters", filters);

            return callApi("CreateUrgentAlert", obj, errorList);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return json;
        }
    }

    /**
     * Encodes a tri-state flag for form fields: true gives "1", false gives "0", and null gives
     * the text "null".
     */
    private static String booleanToString(Boolean b) {
        if( b == null )
            return "null";
        return b  ? "1" : "0";
    }

    /**
     * Posts a tip as a multipart form and returns the parsed reply only when the HTTP status is
     * successful and success is true; other outcomes return null, with server error codes appended
     * to errorList.
     */
    public JSONObject submitTip(TipSubmission tip, final StreamRequestBody.CloseCallback tipsItemCloseCallback, SynchronizedIntList errorList)
    {
        JSONObject json = null;

        // Uses OkHttp instead of HttpURLConnection, and no network wait loop runs first.
        OkHttpClient client = new OkHttpClient();

        try {
            // multipart form: text fields plus one part per attached image
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType( MultipartBody.FORM);
            // A null message is sent as an empty field, so the part is always present.
            builder.addFormDataPart( "message", tip.getMessage() != null ? tip.getMessage() : "");
            builder.addFormDataPart( "hasVideo", booleanToString( tip.hasVideo()));
            builder.addFormDataPart( "isHappeningNow", booleanToString( tip.isHappeningNow()));
            builder.addFormDataPart("isAtLocation", booleanToString(tip.isAtLocation()));
            // buildingId and locationDescription are sent only when the tip is not at the
            // reporter's location; a null description becomes an empty string.
            if( !tip.isAtLocation() ) {
                builder.addFormDataPart("buildingId", tip.isAtLocation() ? "" : String.valueOf(tip.getBuildingId()));
                builder.addFormDataPart("locationDescription", tip.isAtLocation() || tip.getLocationDescription() == null ? "" : tip.getLocationDescription());
            }
            // Coordinates are sent when the tip is at the reporter's location or a building id of
            // 0 or more is given; -1 with isAtLocation false sends none.
            if( tip.isAtLocation() || tip.getBuildingId() > -1) {
                builder.addFormDataPart("lat", String.valueOf(tip.getLatitude()));
                builder.addFormDataPart("lng", String.valueOf(tip.getLongitude()));
            }
            // Each media URI becomes its own "image[]" part, in list order.
            for( String uri : tip.getMediaUris()) {
                Uri fileUri = Uri.parse(uri);

                // openInputStream throws FileNotFoundException when the URI cannot be opened,
                // which ends the whole submission with null.
                InputStream fs = appContext.getContentResolver().openInputStream(fileUri);
                // The extension is derived from the resolver's MIME type, so the file name follows
                // the content type, not the original file name.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.getContentResolver().getType(fileUri));
                String mimeType = appContext.getContentResolver().getType(fileUri);
                // Names take the form <millis>.<extension>, such as <millis>.jpg for an image/jpeg
                // item.
                String fileName = String.valueOf(System.currentTimeMillis()) + "." + extension;
                // Each stream is wrapped with the caller's close callback, which is passed to
                // StreamRequestBody for every attached part.
                builder.addFormDataPart( "image[]", fileName, StreamRequestBody.fromStream( MediaType.parse(mimeType), fs, tipsItemCloseCallback));
                Log.i("RE-Server", "attaching image: " + uri + " filename=" + fileName);
            }

            // Uses the same path layout as the JSON calls, with the preferences reread first.
            loadPreferences();
            // Preferences were reloaded just above, so this URL uses the current key and session,
            // as callApiWithHeaders does.
            String url = serverUrl + "/Api/HelpLine/SubmitTip/" + API_VERSION + "/" + apiKey + "/" + FORMATS + "/" + sessionId + "/" + lastModified + "/";
            MultipartBody body = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url( url );
            requestBuilder.post( body );
            Request request = requestBuilder.build();
            // execute blocks the calling thread until the reply arrives or a failure is thrown.
            Response response = client.newCall(request).execute();
            // isSuccessful accepts any 2xx status; other statuses return null without adding error
            // codes.
            if (response.isSuccessful()) {
                String responseText = response.body().string();
                JSONObject returnObject = new JSONObject( responseText );
                // A missing success field counts as failure, and the server's error codes are
                // appended to errorList in order.
                if( !returnObject.optBoolean("success", false)) {
                    if( errorList != null ) {
                        JSONArray errors = returnObject.optJSONArray("errors");
                        for( int i = 0; i < errors.length(); i++)
                            errorList.add( errors.getJSONObject( i ).getInt("code"));
                    }
                } else
                    return returnObject;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }

        // json is still null here, so every path that does not return the successful reply above
        // returns null.
        return json;
    }
}
