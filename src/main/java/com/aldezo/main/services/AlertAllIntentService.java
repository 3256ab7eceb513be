/*
 * Runs backend requests on the IntentService worker thread and reports each result in a broadcast
 * with action "com.aldezo.main.ALERTALL". The int extra "key_type" selects the work: 55 fetches
 * content codes, alert types, teams and a message prefix and suffix, and 66 sends an urgent alert
 * and returns per-platform send counts. Each broadcast echoes that type and carries "key_success"
 * so receivers can tell replies apart. The static busy flag is set while a request runs and
 * cleared on each branch; an intent that arrives while it is true is dropped with no broadcast.
 */
package com.aldezo.main.services;

import android.app.IntentService;
import android.content.Intent;

import com.aldezo.main.alert.Team;
import com.aldezo.main.alert.AlertType;
import com.aldezo.main.alert.ContentCode;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertAllIntentService extends IntentService {
    /**
     * Public and static, so it is shared by every instance and visible to other classes.
     */
    public static boolean                   busy = false;

    /**
     * Replaced with new empty lists on each type 55 request before they are filled.
     */
    private ArrayList<ContentCode>          codes;
    private ArrayList<AlertType>             alertTypes;
    private ArrayList<Team>               teams;

    public AlertAllIntentService() {
        super(AlertAllIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JSONObject response;
        String msgSuffix = "";
        String msgPrefix = "";

        // When busy is already true the intent is ignored entirely and the caller gets no
        // broadcast.
        if (!busy) {
            busy = true;

            boolean itemsOk = false;
            Intent broadcastIntent;
            SynchronizedIntList errorCodes;

            // Without extras there is nothing to do; busy is cleared so later requests are handled.
            if (intent.getExtras() == null) {
                busy = false;
                return; // nothing else to do
            }

            // 55: load codes, alert types, teams and message settings
            if (intent.getExtras().getInt("key_type") == 55) {
                broadcastIntent = new Intent("com.aldezo.main.ALERTALL");

                itemsOk = false;
                try {
                    codes = new ArrayList<>();
                    alertTypes = new ArrayList<>();
                    teams = new ArrayList<>();

                    errorCodes = new SynchronizedIntList();
                    // The same errorCodes list goes to all four calls and this code never clears
                    // it, so anything an earlier call leaves in it is still seen by the isNotEmpty
                    // checks of the later ones.
                    response = ApiClient.getInstance(this).getContentCodes(errorCodes);
                    // itemsOk becomes true only when there are no errors and "success" is true; a
                    // missing or false "success" leaves it false with no permission flag.
                    if (!errorCodes.isNotEmpty() && response != null) {
                        if (!response.isNull("success")) {
                            if (response.getBoolean("success")) {
                                JSONArray codesJson = response.getJSONArray("content_codes");
                                for (int i = 0; i < codesJson.length(); i++) {
                                    JSONObject obj = codesJson.getJSONObject(i);

                                    ContentCode lo = new ContentCode();
                                    lo.setChecked(false);
                                    lo.setShortName(obj.getString("short"));
                                    lo.setLongName(obj.getString("long"));

                                    codes.add(lo);
                                }

                                itemsOk = true;
                            }
                        }
                    } else {
                        // Only the first error code is checked; 3001 becomes the
                        // "key_permission_denied" extra, and any other code just leaves itemsOk
                        // false.
                        if (errorCodes.getOrDefault(0, 0) == 3001) {
                            broadcastIntent.putExtra("key_permission_denied", true);
                        }
                    }
                    response = ApiClient.getInstance(this).getDefaultBlockContent(errorCodes);
                    if (!errorCodes.isNotEmpty() && response != null
                            && !response.isNull("success") && response.getBoolean("success")) {
                        JSONArray blocks = response.getJSONArray("default_block_content");
                        for (int i = 0; i < blocks.length(); i++) {
                            JSONObject obj = blocks.getJSONObject(i);

                            AlertType alertType = new AlertType();
                            alertType.setHeadline(obj.getString("headline"));
                            alertType.setPushMessage(obj.getString("push_message"));

                            // Only headlines of 1 to 39 characters are kept; a 40-character
                            // headline is dropped while the other entries are still added.
                            if (alertType.getHeadline() != null && alertType.getHeadline().length() > 0 && alertType.getHeadline().length() < 40) {
                                alertTypes.add(alertType);
                            }
                        }

                        // The load stays successful only if the codes step succeeded and at least
                        // one type passed the filter; the catch-all entry is appended after this
                        // check, so it does not count, and it always ends the list when this call
                        // succeeds.
                        itemsOk = itemsOk && alertTypes.size() != 0;
                        AlertType alertType = new AlertType();
                        alertType.setHeadline("Other / Custom");
                        alertType.setPushMessage("");

                        alertTypes.add(alertType);
                    } else {
                        itemsOk = false;
                    }

                    // A missing channel extra gives -1, and any negative value is sent as 0; for
                    // example -1 becomes getTeamsByChannelId(0, ...).
                    int channel_id = intent.getExtras().getInt("key_channel_id", -1);

                    if (channel_id >= 0) {
                        response = ApiClient.getInstance(this).getTeamsByChannelId(channel_id, errorCodes);
                    } else {
                        response = ApiClient.getInstance(this).getTeamsByChannelId(0, errorCodes);
                    }
                    if (!errorCodes.isNotEmpty() && response != null
                            && !response.isNull("success") && response.getBoolean("success")) {
                        JSONArray teamJson = response.getJSONArray("teams");
                        for (int i = 0; i < teamJson.length(); i++) {
                            JSONObject obj = teamJson.getJSONObject(i);

                            Team c = new Team();
                            // Every team starts enabled.
                            c.setEnabled(true);
                            c.setName(obj.getString("team_name"));
                            c.setTeamId(obj.getInt("team_id"));

                            teams.add(c);
                        }
                    } else {
                        itemsOk = false;
                    }

                    response = ApiClient.getInstance(this).getGroupSettings("alert_all", errorCodes);
                    if (!errorCodes.isNotEmpty() && response != null
                            && !response.isNull("success") && response.getBoolean("success")) {
                        JSONObject settings = response.getJSONObject("settings");

                        JSONObject alertAll = settings.getJSONObject("alert_all");
                        // Prefix and suffix keep their empty-string defaults unless this call
                        // succeeds.
                        msgPrefix = alertAll.getString("msg_prefix");
                        msgSuffix = alertAll.getString("msg_suffix");
                    } else {
                        itemsOk = false;
                    }
                    // An interrupt during this pause marks the whole load failed even though all
                    // four responses were already read.
                    Thread.sleep(500);

                } catch (JSONException e) {
                    // A parse error skips the remaining steps; whatever was added to the lists
                    // before it is still broadcast, with key_success false.
                    e.printStackTrace();
                    itemsOk = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    itemsOk = false;
                }

                // The lists are sent even when itemsOk is false, possibly partial or empty, so
                // receivers must check key_success before using them.
                broadcastIntent.putExtra("key_success", itemsOk);
                broadcastIntent.putParcelableArrayListExtra("key_alert_codes", codes);
                broadcastIntent.putParcelableArrayListExtra("key_alert_teams", teams);
                broadcastIntent.putParcelableArrayListExtra("key_alert_types", alertTypes);
                broadcastIntent.putExtra("key_suffix", msgSuffix);
                broadcastIntent.putExtra("key_prefix", msgPrefix);
                broadcastIntent.putExtra("key_type", 55);

                sendBroadcast(broadcastIntent);
                stopSelf(); // we're done

                busy = false; // allow for future service calls

            // 66: send the alert
            } else if (intent.getExtras().getInt("key_type") == 66) {

                broadcastIntent = new Intent("com.aldezo.main.ALERTALL");
                errorCodes = new SynchronizedIntList();

                // The alert inputs come from the request extras; missing ones arrive as null, or
                // as -1 for the two ids.
                ArrayList<Team> teamsByName = intent.getExtras().getParcelableArrayList("key_alert_teams");
                String pushMessage = intent.getExtras().getString("key_push_message");
                String blockTitle = intent.getExtras().getString("key_block_title");
                String blockMessage = intent.getExtras().getString("key_block_message");
                int channelId = intent.getExtras().getInt("key_channel_id", -1);
                int pageId = intent.getExtras().getInt("page_id", -1);

                itemsOk = false;
                try {
                    // The channel call is used only when both ids are positive; for example
                    // channel 3 with no page id (-1) goes to createUrgentAlert.
                    if (channelId > 0 && pageId > 0) {
                        response = ApiClient.getInstance(this).createUrgentAlertForChannel(channelId, pageId, blockTitle, blockMessage, teamsByName, pushMessage, errorCodes);
                    } else {
                        response = ApiClient.getInstance(this).createUrgentAlert(blockTitle, blockMessage, teamsByName, pushMessage, errorCodes);
                    }
                    if (!errorCodes.isNotEmpty() && response != null) {
                        if (!response.isNull("success")) {
                            if (response.getBoolean("success")) {
                                // A missing "send_count" object throws, which leaves itemsOk false
                                // and adds no counts; a platform missing inside it counts as 0.
                                JSONObject sendCount = response.getJSONObject("send_count");
                                broadcastIntent.putExtra("key_send_count_android", sendCount.optInt("android", 0));
                                broadcastIntent.putExtra("key_send_count_blackberry", sendCount.optInt("blackberry", 0));
                                broadcastIntent.putExtra("key_send_count_qnx", sendCount.optInt("qnx", 0));
                                broadcastIntent.putExtra("key_send_count_ios", sendCount.optInt("ios", 0));
                                itemsOk = true;
                            }
                        }
                    } else {
                        if (errorCodes.getOrDefault(0, 0) == 3001) {
                            broadcastIntent.putExtra("key_permission_denied", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                broadcastIntent.putExtra("key_success", itemsOk);
                broadcastIntent.putExtra("key_type", 66);

                sendBroadcast(broadcastIntent);
                busy = false; // allow for future service calls
                stopSelf(); // we're done

            } else {
                // An unknown type stops the service and clears busy for later requests.
                busy = false;
                stopSelf();
            }
        }
    }

}
