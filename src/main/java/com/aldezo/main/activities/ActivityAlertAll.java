/*
 * Runs the alert-all flow as fragments in one container: choose an alert type, compose a message,
 * preview, send, then show per-platform results. Teams, content codes, alert types, prefix and
 * suffix come from AlertAllIntentService as "com.aldezo.main.ALERTALL" broadcasts. A receiver
 * registered between onResume and onPause handles them, and a send result arrives the same way.
 * Loaded data and the channel and page ids are kept in fields and saved to instance state, so a
 * recreated activity skips the reload. Back navigation swaps fragments found by tag instead of
 * popping the back stack.
 */
package com.aldezo.main.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldezo.main.alert.Team;
import com.aldezo.main.alert.AlertType;
import com.aldezo.main.alert.ContentCode;
import com.aldezo.main.dialog.ConfirmDialogFragment;
import com.aldezo.main.dialog.MultiChoiceDialogFragment;
import com.aldezo.main.fragments.AlertPreviewFragment;
import com.aldezo.main.fragments.AlertResultsFragment;
import com.aldezo.main.fragments.ChooseAlertTypeFragment;
import com.aldezo.main.fragments.CreateAlertMessageFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.AlertAllIntentService;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class ActivityAlertAll extends BaseActivity
        implements MultiChoiceDialogFragment.MultiChoiceListener,
        ChooseAlertTypeFragment.OnAlertTypeSelectedListener, ConfirmDialogFragment.ConfirmListener {

    /**
     * These lists stay null until the load reply arrives or state is restored; all three being
     * null is what lets onResume request a load.
     */
    private ArrayList<Team> teams;
    private ArrayList<AlertType> alertTypes;
    private ArrayList<ContentCode> codes;
    private BroadcastReceiver receiver;
    /**
     * Message prefix and suffix from the load reply, passed on to CreateAlertMessageFragment.
     */
    private String prefix = "";
    private String suffix = "";
    /**
     * Both ids stay -1 unless the intent or saved state provides them.
     */
    private int channelId = -1;
    private int pageId = -1;

    /**
     * Cancelling the multi-choice dialog leaves all state unchanged.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Back moves one step through the flow. The results or type-choice screen closes the activity,
     * the message screen returns to type choice, and the preview returns to the message screen.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof AlertResultsFragment || currentFragment instanceof ChooseAlertTypeFragment) {
            finish();
        } else if (currentFragment instanceof CreateAlertMessageFragment) {
            ChooseAlertTypeFragment parentFragment = (ChooseAlertTypeFragment) getSupportFragmentManager().findFragmentByTag("tag_choose_alert");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // These animations are the reverse of the forward transitions, so the screen slides
            // back the other way.
            transaction.setCustomAnimations(R.anim.left_slide_out, R.anim.left_slide_in, R.anim.right_slide_in, R.anim.right_slide_out);
            transaction.replace(R.id.container, parentFragment, "tag_choose_alert");
            transaction.commit();
        } else if (currentFragment instanceof AlertPreviewFragment) {
            CreateAlertMessageFragment parentFragment = (CreateAlertMessageFragment) getSupportFragmentManager().findFragmentByTag("tag_create_message");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.left_slide_out, R.anim.left_slide_in, R.anim.right_slide_in, R.anim.right_slide_out);
            transaction.replace(R.id.container, parentFragment, "tag_create_message");
            transaction.commit();
        } else {
            // Any other fragment, or an empty container, gets the default behaviour.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_all);
        if (!ready) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }


        ViewCompat.setElevation(findViewById(R.id.appbarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The page id is read only together with the channel id; if its key is missing, getInt
        // gives 0.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("key_channel_id")) {
                channelId = getIntent().getExtras().getInt("key_channel_id");
                pageId = getIntent().getExtras().getInt("key_page_id");
            }
        }

        // On first creation the chooser is built while alertTypes is still null; the types are
        // pushed in later by setAlertTypes when the load reply arrives.
        if (savedInstanceState == null) {
            ChooseAlertTypeFragment fragment = (ChooseAlertTypeFragment) ChooseAlertTypeFragment.newInstance(alertTypes);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, fragment, "tag_choose_alert");
            fragmentTransaction.commit();
        } else {
            codes = savedInstanceState.getParcelableArrayList("key_alert_codes");
            alertTypes = savedInstanceState.getParcelableArrayList("key_alert_types");
            teams = savedInstanceState.getParcelableArrayList("key_alert_teams");
            channelId = savedInstanceState.getInt("key_channel_id", -1);
            pageId = savedInstanceState.getInt("key_page_id", -1);
            prefix = savedInstanceState.getString("key_prefix");
            suffix = savedInstanceState.getString("key_suffix");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes the whole flow, whatever step is showing.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in every onResume, so unregistering in onPause keeps the two
        // calls paired; the receiver object itself is reused.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 55: teams and alert types loaded, 66: alert send result
                    if (intent.getExtras().getInt("key_type") == 55) {
                        // On success every payload is stored, then the loaded types are handed to
                        // the fragment in the container, if there is one.
                        if (intent.getExtras().getBoolean("key_success")) {
                            teams = intent.getExtras().getParcelableArrayList("key_alert_teams");
                            codes = intent.getExtras().getParcelableArrayList("key_alert_codes");
                            alertTypes = intent.getExtras().getParcelableArrayList("key_alert_types");
                            prefix = intent.getExtras().getString("key_prefix");
                            suffix = intent.getExtras().getString("key_suffix");


                            ChooseAlertTypeFragment mainFragment = (ChooseAlertTypeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                            if (mainFragment != null) {
                                mainFragment.setAlertTypes(alertTypes);
                            }
                        } else {
                            // A permission denial revokes the can_use_alert_all preference; any
                            // failure closes the activity, because the flow cannot go on without
                            // the loaded data.
                            if (intent.getExtras().containsKey("key_permission_denied") &&
                                    intent.getExtras().getBoolean("key_permission_denied")) {
                                AppPreferences.putBoolean(ActivityAlertAll.this, "can_use_alert_all", false);
                                Toast.makeText(ActivityAlertAll.this, getResources().getString(R.string.alert_all_not_authorized), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ActivityAlertAll.this, getResources().getString(R.string.alert_all_unavailable), Toast.LENGTH_LONG).show();
                            }

                            finish();
                        }
                    } else if (intent.getExtras().getInt("key_type") == 66) {
                        if (intent.getExtras().getBoolean("key_success")) {
                            // The counts are read in iOS, Android, QNX, BlackBerry order, but
                            // newInstance takes them as Android, BlackBerry, QNX, iOS.
                            int iosSendCount = intent.getExtras().getInt("key_send_count_ios");
                            int androidSendCount = intent.getExtras().getInt("key_send_count_android");
                            int qnxSendCount = intent.getExtras().getInt("key_send_count_qnx");
                            int blackberrySendCount = intent.getExtras().getInt("key_send_count_blackberry");

                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.replace(R.id.container, AlertResultsFragment.newInstance(androidSendCount, blackberrySendCount, qnxSendCount, iosSendCount), "tag_results");
                            fragmentTransaction.commit();

                            // commit only schedules the transaction, so at this point the
                            // container still holds the preview fragment being replaced.
                            AlertPreviewFragment parentFragment = (AlertPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                            if (parentFragment != null) {
                                parentFragment.cancelPreview();
                            }
                        } else {
                            // A denial revokes access and closes the flow with a slide animation.
                            // Other failures only dismiss the preview, so the user stays on the
                            // flow and can try again.
                            if (intent.getExtras().containsKey("key_permission_denied") &&
                                    intent.getExtras().getBoolean("key_permission_denied")) {
                                AppPreferences.putBoolean(ActivityAlertAll.this, "can_use_alert_all", false);
                                Toast.makeText(ActivityAlertAll.this, getResources().getString(R.string.alert_all_not_authorized), Toast.LENGTH_LONG).show();
                                finish();
                                overridePendingTransition(R.anim.slide_in_from_bottom_top, R.anim.slide_out_from_bottom_top);
                            } else {
                                AlertPreviewFragment parentFragment = (AlertPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                                if (parentFragment != null) {
                                    parentFragment.dismissPreview();
                                }
                                Toast.makeText(ActivityAlertAll.this, getResources().getString(R.string.alert_all_unavailable_sending), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            };
        }

        // The action must match what the service broadcasts. From Android 13,
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        IntentFilter intentFilter = new IntentFilter("com.aldezo.main.ALERTALL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // Load is requested on each resume while nothing is loaded and the service is not busy,
        // so a reply missed while paused or before a recreation is asked for again.
        // Type 55 is the same code the receiver matches for the load reply.
        if (!AlertAllIntentService.busy && alertTypes == null && teams == null && codes == null) {
            Intent i = new Intent(this, AlertAllIntentService.class);
            i.putExtra("key_type", 55);
            // When the intent carried no channel, -1 is sent.
            i.putExtra("key_channel_id", channelId);
            startService(i);
        }
    }

    /**
     * Saving the loaded lists lets the recreated activity restore them, and then onResume does not
     * request them again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("key_alert_types", alertTypes);
        outState.putParcelableArrayList("key_alert_codes", codes);
        outState.putParcelableArrayList("key_alert_teams", teams);
        outState.putInt("key_channel_id", channelId);
        outState.putInt("key_page_id", pageId);
        outState.putString("key_suffix", suffix);
        outState.putString("key_prefix", prefix);
    }


    /**
     * The message screen gets the loaded codes, teams, prefix, suffix and ids along with the
     * chosen type.
     */
    @Override
    public void onAlertTypeSelected(AlertType alertType) {
        CreateAlertMessageFragment fragment = (CreateAlertMessageFragment) CreateAlertMessageFragment.newInstance(alertType, codes, teams, prefix, suffix, channelId, pageId);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.container, fragment, "tag_create_message");
        fragmentTransaction.commit();
    }

    /**
     * The selection is dispatched by the type of its first item, content code or team; an empty
     * selection is forwarded to neither.
     */
    @Override
    public void onConfirm(ArrayList<MultiChoiceDialogFragment.CheckableItem> selectedItems) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment != null && currentFragment instanceof CreateAlertMessageFragment) {
            if (selectedItems.size() > 0 && selectedItems.get(0) instanceof ContentCode) {
                ((CreateAlertMessageFragment) currentFragment).onCodesSelected(selectedItems);
            } else if (selectedItems.size() > 0 && selectedItems.get(0) instanceof Team) {
                ((CreateAlertMessageFragment) currentFragment).onTeamsSelected(selectedItems);
            }
        }
    }

    /**
     * The plain confirm callback tells the preview to send; the outcome comes back as a type 66
     * broadcast.
     */
    @Override
    public void onConfirm() {
        AlertPreviewFragment alertPreviewFragment = (AlertPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (alertPreviewFragment != null) {
            alertPreviewFragment.sendAlert();
        }
    }
}
