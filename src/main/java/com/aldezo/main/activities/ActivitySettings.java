/*
 * Settings screen for one device preference, the sound played for informational alerts, stored
 * under the "info_alert_sound" key. onCreate shows the stored value, and a tap on the setting row
 * opens a single-choice dialog, after a storage permission request on API 23 and later. The dialog
 * reports back through onItemSelected, which previews a sound, and onConfirm, which writes the
 * preference and starts SaveSoundTask to send it to the server. The permission callback only sets
 * storagePermissionGranted, and onResumeFragments uses that flag to open the chooser and then
 * clears it.
 */
package com.aldezo.main.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.dialog.SingleChoiceDialogFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.ucemergency.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitySettings extends BaseActivity implements SingleChoiceDialogFragment.SingleChoiceListener {

    private static String headerTitle = "Notifications";
    private static String settingTitle = "Informational Alerts";
    private static String defaultSoundLabel = "Default";
    private static String vibrateOnlyLabel = "Vibrate Only";
    /**
     * Stored in place of a sound when Vibrate Only is chosen, and read back as Vibrate Only in
     * onCreate and showSoundChooser.
     */
    private static String silentSoundFile = "silent.mp3";

    TextView settingValueView;
    /**
     * Set only by a granted permission result and cleared in onResumeFragments, so one grant opens
     * the chooser at most once.
     */
    boolean storagePermissionGranted = false;


    /**
     * Reading ringtone titles needs READ_EXTERNAL_STORAGE here. When the permission is already
     * held, the chooser opens at once; otherwise the chooser opens later from onResumeFragments after the
     * grant.
     */
    private void requestStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(R.string.ring_tone_permission_rationale);
                builder.title(R.string.ring_tone_permission);
                builder.negativeText(R.string.cancel);
                builder.positiveText(R.string.ok);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Request code 55 is the only code onRequestPermissionsResult handles, so
                        // every request here must use it.
                        ActivityCompat.requestPermissions(ActivitySettings.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 55);
                    }
                });
                builder.show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 55);
            }
        } else {
            showSoundChooser();
        }
    }

    private Map<String, String> getRingtoneUriMap(){
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor cursor = manager.getCursor();

        Map<String, String> names = new HashMap<>();

        while (cursor.moveToNext()) {
            names.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), cursor.getString(RingtoneManager.URI_COLUMN_INDEX) +"/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
        }

        return names;
    }

    /**
     * Runs the same notification-ringtone query as getRingtoneUriMap but keeps only titles, so
     * duplicate titles show up as duplicate entries in the chooser.
     */
    private ArrayList<String> getRingtoneTitles(){
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        ArrayList<String> names = new ArrayList<>();

        while (cursor.moveToNext()) {
            names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }

        return names;
    }

    private void showSoundChooser(){
        ArrayList<String> sounds = new ArrayList<>();

        // The two fixed labels always come first, ahead of the system titles, so a ringtone titled
        // "Default" would appear twice.
        sounds.add(vibrateOnlyLabel);
        sounds.add(defaultSoundLabel);
        sounds.addAll(getRingtoneTitles());

        SettingsStore preferences = AppPreferences.getDeviceSettings(this);
        String selected = defaultSoundLabel;

        // The stored value picks the preselected entry: "silent.mp3" (compared ignoring case)
        // becomes Vibrate Only, any other non-empty value is used as stored, an empty string also
        // becomes Vibrate Only, and a missing key leaves Default.
        if(preferences.get("info_alert_sound") != null && preferences.get("info_alert_sound").length() > 0) {
            if (preferences.get("info_alert_sound").equalsIgnoreCase(silentSoundFile)) {
                selected = vibrateOnlyLabel;
            } else {
                selected = preferences.get("info_alert_sound");
            }
        }else if(preferences.get("info_alert_sound") != null){
            selected = vibrateOnlyLabel;
        }


        SingleChoiceDialogFragment dialog = SingleChoiceDialogFragment.newInstance(
                selected,   sounds, getString(R.string.ring_tones));

        dialog.show(getSupportFragmentManager(), "SingleChoiceDialog");

    }



    /**
     * Previews the highlighted entry without saving it: Default plays the system notification URI,
     * Vibrate Only plays nothing, and any other label is looked up in a freshly queried title map.
     */
    @Override
    public void onItemSelected(String item) {
        Map<String, String> map = getRingtoneUriMap();
        MediaPlayer m = null;

        if(item.equalsIgnoreCase(defaultSoundLabel)) {
            m = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
        } else if(item.equalsIgnoreCase(vibrateOnlyLabel)){

        }else {
            m = MediaPlayer.create(this, Uri.parse(map.get(item)));
        }

        if(m != null) {
            // Each preview builds its own player, and the listener resets and releases it once
            // playback ends.
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
            m.start();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings);

        // When the inherited ready flag is false, the activity closes before any toolbar or view
        // setup runs.
        if (!ready) {
            finish();
            return;
        }

        this.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        //setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        //setup app bar
        AppBarLayout appBarLayout = findViewById(R.id.appbarLayout);
        ViewCompat.setElevation(appBarLayout, getResources().getDimension(R.dimen.re_general_appbar_elevation));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.settings));
        }



        TextView header = findViewById(R.id.textViewHeader);
        header.setText(headerTitle);

        TextView title = findViewById(R.id.textViewSettingTitle);
        settingValueView = findViewById(R.id.textViewSettingValue);
        title.setText(settingTitle);

        SettingsStore preferences = AppPreferences.getDeviceSettings(this);

        // Same mapping as in showSoundChooser, except that a missing key is shown as Default here.
        if(preferences.get("info_alert_sound") != null && preferences.get("info_alert_sound").length() > 0) {
            if (preferences.get("info_alert_sound").equalsIgnoreCase(silentSoundFile)) {
                settingValueView.setText(vibrateOnlyLabel);
            } else {
                settingValueView.setText(preferences.get("info_alert_sound"));
            }
        }else if(preferences.get("info_alert_sound") != null){
            settingValueView.setText(vibrateOnlyLabel);
        }else{
            settingValueView.setText(defaultSoundLabel);
        }

        View settingView = findViewById(R.id.infoAlertSettingView);

        if (settingView != null) {
            settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runtime permissions exist from API 23, so older devices open the chooser
                    // directly.
                    if(Build.VERSION.SDK_INT >= 23){
                        requestStoragePermission();
                    }else {
                        showSoundChooser();
                    }
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The action_settings item is consumed with no action.
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 55 is handled. An empty grantResults array skips both branches, so
        // nothing happens.
        switch (requestCode) {
            case 55: {
                // Only records the grant. The chooser opens in onResumeFragments, which runs after this
                // callback.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted

                    storagePermissionGranted = true;

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Never ask again selected, or device policy prohibits the app from having that permission.
                        // Offer to open the app's system settings instead.

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                        builder.content(R.string.permission_settings);
                        builder.title(R.string.permission_denied);
                        builder.negativeText(R.string.cancel);
                        builder.positiveText(R.string.open_settings);
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                openAppSettings(ActivitySettings.this);
                            }
                        });
                        builder.show();

                    }

                }
                return;

            }
        }
    }

    /**
     * The chooser is shown here rather than inside the permission callback, so the fragment
     * manager has already resumed its fragments when the dialog is added.
     */
    @Override
    protected void onResumeFragments(){
        super.onResumeFragments();

        // The flag is cleared before showing the chooser so that a later resume does not reopen
        // it.
        if(storagePermissionGranted){
            storagePermissionGranted = false;
            showSoundChooser();

        }
    }
    /**
     * Opens the system details screen for this app through a "package:" URI, so the user can grant
     * a permission that can no longer be requested in-app.
     */
    private static void openAppSettings(final Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // The flags start the settings screen in its own task and keep it out of history and the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * Sends the edited settings to the server off the main thread. The activity passes the same
     * SettingsStore object it has just updated.
     */
    public class SaveSoundTask extends AsyncTask<Void, Void, Boolean> {

        SettingsStore preferences;
        Context context;

        SaveSoundTask(Context context, SettingsStore preferences) {
            this.preferences = preferences;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            JSONObject result;
            SynchronizedIntList errors = new SynchronizedIntList();

            // Failures come back either as a null result or as entries added to errors.
            result = ApiClient.getInstance(ActivitySettings.this).setDeviceSettings(preferences, errors);

            // On a null result or any reported error, nothing is saved on the device.
            if (result == null || errors.isNotEmpty()) {
            } else {
                // Only keep the settings locally once the server accepted them
                if (context != null) {
                    AppPreferences.saveDeviceSettings(context, preferences);
                }
            }

            // The result is always true, and onPostExecute ignores it, so neither success nor
            // failure reaches the screen.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean passed) {

        }

    }

    /**
     * Called with the confirmed label. The row text is updated at once, before the server answers.
     */
    @Override
    public void onConfirm(String result) {
        settingValueView.setText(result);

        String saveResult = result;

        // Only Vibrate Only is mapped to a file name. Default and ringtone titles are stored as
        // the label text, for example "Default" is stored as "Default", which showSoundChooser
        // later matches back to the list entry.
        if(result.equalsIgnoreCase(vibrateOnlyLabel)){
            saveResult = silentSoundFile;
        }

        SettingsStore preferences = AppPreferences.getDeviceSettings(this);
        // The old value is removed before the new one is put.
        preferences.remove("info_alert_sound");
        preferences.put("info_alert_sound", saveResult);

        // The task receives the activity as its context and saves locally only after the server
        // accepts the change.
        SaveSoundTask saveTask = new SaveSoundTask(ActivitySettings.this, preferences);
        saveTask.execute();
    }
}
