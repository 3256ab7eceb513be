/*
 * Base activity that holds back the app until the application is initialized, and that runs
 * logout. onCreate sets the protected ready flag only when initialization has completed.
 * Subclasses read that flag after calling super.onCreate. A subclass logs out by assigning and
 * executing a LogoutTask in task. The task locks the orientation and shows a progress dialog, runs
 * clearSessionData on a worker thread, and then either returns to ActivityStart or shows an error.
 * onPause cancels a logout that is still running, and orientationLocked decides whether the
 * orientation is released afterwards.
 */
package com.aldezo.main.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.snackbar.Snackbar;
import com.aldezo.main.AldeZoApplication;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.ucemergency.R;

public class BaseActivity extends AppCompatActivity {

    static {
        // Runs once when the class is loaded, so vector drawable resources can be used through
        // AppCompat in every subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Subclasses assign and execute a LogoutTask here; onPause checks it so that a logout still
     * running when the activity pauses can be cancelled.
     */
    protected LogoutTask task;
    /**
     * Stays false when the application is not initialized; subclasses such as
     * REGroupChannelPageActivity finish straight away in that case.
     */
    protected boolean ready = false;

    /**
     * Method used by various activities for logging the current user out
     */
    public void clearSessionData() {
        DeviceInfo deviceInfo = new DeviceInfo(this);
        SynchronizedIntList sessionList = new SynchronizedIntList();

        // The server logout is issued first, while the stored session id and profile flags still
        // hold their old values; the local wipe follows.
        ApiClient.getInstance(BaseActivity.this).logout(deviceInfo, sessionList);

        ContentDatabaseHelper contentDb = ContentDatabaseHelper.getInstance(this);
        contentDb.deleteAllData();
        contentDb.deleteProfileData();
        AppPreferences.putString(this, "server_time", "0");
        AppPreferences.clearSettingsGroup(this, "device_settings.");
        AppPreferences.clearSettingsGroup(this, "module_settings.");
        AppPreferences.putString(BaseActivity.this, "session_id", "no_session_id");
        AppPreferences.putBoolean(BaseActivity.this, "has_profile", false);

        AppPreferences.putBoolean(BaseActivity.this, "agent_active", false);

        AppPreferences.clearServerSettingsCache();
    }

    /**
     * Called when a logout finishes; it returns to sensor rotation only if
     * setOrientationLocked(true) was not called, otherwise the orientation locked in onPreExecute
     * stays.
     */
    protected void restoreOrientation() {
        if(!orientationLocked){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    protected void showSnackbar(View view, String message){
        // LENGTH_INDEFINITE keeps the message on screen until the user taps the action.
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

        // The listener is empty because tapping a snackbar action already dismisses it; the OK
        // action is there only to give the user a way to close it.
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        snackbar.show();
    }

    private boolean orientationLocked = false;

    public void setOrientationLocked(boolean orientationLocked)
    {
        this.orientationLocked = orientationLocked;
    }

    protected void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On failure ready stays false, and every activity except ActivityStart closes itself
        // together with the activities below it that share its affinity.
        if (!AldeZoApplication.isInitialized(this)) {
            // ActivityStart first looks the server up and closes only when that fails.
            if (!(this instanceof ActivityStart)) ActivityCompat.finishAffinity(this);
        } else {
            ready = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling makes AsyncTask skip onPostExecute, so a paused screen never starts
        // ActivityStart or shows the error toast; the activity is finished instead.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            finish();
        }
    }

    /**
     * AsyncTask that logs the current user out and clears the cached data;
     * on success redirects to ActivityStart, on failure shows an error message
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        MaterialDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // While a refresh is running, logout is refused; the false result leads to the error
            // toast and no data is cleared.
            if (UpdateIntentService.isRefreshing()) return false;
            try {
                // This runs on the background thread, and any exception from the server call or
                // the local wipe is turned into a false result.
                clearSessionData();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Locking the orientation keeps a rotation from recreating the activity while the
            // dialog is up; onPostExecute releases it through restoreOrientation.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(BaseActivity.this);
            builder.title(R.string.logging_out);
            builder.content(R.string.please_wait);
            builder.progress(true, 0);
            progressDialog = builder.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            restoreOrientation();
            if (progressDialog != null) progressDialog.dismiss();
            if (success) {
                // Logout success, brings user back to ActivityStart
                Intent startActivity = new Intent(BaseActivity.this, ActivityStart.class);
                // With CLEAR_TOP, if ActivityStart is already in the back stack, the activities
                // above it are closed rather than a second copy being stacked on top.
                startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startActivity);
                finish();
            } else {
                Toast.makeText(BaseActivity.this, getString(R.string.error_on_logout),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
