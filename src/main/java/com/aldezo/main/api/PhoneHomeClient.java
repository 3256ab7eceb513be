/*
 * Posts a JSON payload to a remote developer API and returns the parsed reply, retrying once
 * against a backup host. The lazily created singleton exposes fetchApplicationServer, which builds
 * the payload and passes it through sendRequest to postWithRetry. That method waits briefly for a
 * network connection and sends the POST. It keeps the reply only when the server answers HTTP 200
 * with "success" true. Error codes listed in a rejected reply are added to a caller-supplied
 * SynchronizedIntList.
 */
package com.aldezo.main.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneHomeClient {

    private static PhoneHomeClient instance;

    private PhoneHomeClient() {
    }

    public static PhoneHomeClient getInstance() {
        if (instance == null) {
            instance = new PhoneHomeClient();
        }
        return instance;
    }

    /**
     * Makes at most two attempts and stops after the first that succeeds. A rejected reply, a
     * non-200 status or a caught exception moves on to the backup host. An interrupt while waiting
     * for the network returns null at once.
     */
    private JSONObject postWithRetry(Context context, String endpointPath, JSONObject payload, SynchronizedIntList errorCodes) {
        boolean success = false;
        // Cleared once a stream has been flushed and closed on the normal path; never set again.
        boolean shouldDisconnect = true;
        DataOutputStream os = null;
        JSONObject response = null;
        int attemptCount = 0;
        // First attempt goes to the primary host, the second to the backup host.
        while (!success && attemptCount < 2) {
            try {
                Log.i("ET PHONE HOME", "checking for network connection: " + endpointPath);
                int waitTimes = 0;
                // Polls once a second for at most five seconds, then sends the request whether or
                // not a connection appeared.
                while (!isNetworkConnected(context) && waitTimes < 5) {
                    waitTimes++;
                    try {
                        Log.i("ET PHONE HOME", "waiting for network connection...: " + endpointPath);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                String domain = "https://et.phonehome.example/developer/";
                URL url;
                if (attemptCount == 0) {
                    Log.i("ET PHONE HOME", "Phoning home: ET-1");
                } else {
                    Log.i("ET PHONE HOME", "Phoning home: ET-2");
                    domain = "https://et2.phonehome.example/developer/";
                }
                // The preference phone_home_url (same form, e.g. "http://127.0.0.1:8080/developer/")
                // points both attempts at that server instead of the fixed hosts.
                String phoneHomeUrl = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("phone_home_url", null);
                if (phoneHomeUrl != null) {
                    domain = phoneHomeUrl;
                }
                // The endpoint path and a fixed suffix are appended to the chosen base, so the
                // base must end with a slash.
                url = new URL(domain + endpointPath + "/1/API_KEY_PLACEHOLDER/json/json/");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.connect();
                os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(payload.toString());
                // getResponseCode sends the written body and waits for the reply; a non-200 status
                // leaves response untouched, and the loop goes on to the next host.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    rd.close();
                    response = new JSONObject(result.toString());
                    success = response.optBoolean("success", false);
                    if (!success) {
                        // Each error entry must carry an integer "code". SynchronizedIntList.add
                        // drops codes already recorded, so a code repeated across both attempts is
                        // listed once.
                        if (errorCodes != null) {
                            JSONArray errors = response.optJSONArray("errors");
                            for (int i = 0; i <errors.length(); i++) {
                                JSONObject err = errors.getJSONObject(i);
                                int code = err.getInt("code");
                                errorCodes.add(code);
                            }
                        }
                        // A rejected reply is dropped, so the caller sees null just as for a
                        // transport failure.
                        response = null;
                    }
                }
                os.flush();
                os.close();
                shouldDisconnect = false;
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                if (shouldDisconnect) {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            attemptCount++;
        }
        return response;
    }

    /**
     * Reports connected only for an active network in the CONNECTED state; a missing
     * ConnectivityManager counts as offline.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED);
    }

    private JSONObject sendRequest(Context context, String endpointPath, JSONObject payload, SynchronizedIntList errorCodes) {
        return postWithRetry(context, endpointPath, payload, errorCodes);
    }

    /**
     * Sends the key under "application_key" to get_application_server; an exception while building
     * the payload is logged and turned into null.
     */
    public JSONObject fetchApplicationServer(Context context, String applicationKey, SynchronizedIntList errorCodes) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("application_key", applicationKey);
            return sendRequest(context, "get_application_server", payload, errorCodes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
