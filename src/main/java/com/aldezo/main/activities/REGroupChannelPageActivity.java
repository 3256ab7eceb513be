/*
 * Base activity that registers the device for push messages and requests location. onCreate stops
 * early when BaseActivity did not mark it ready. On devices that are not QNX, it builds a local
 * receiver that only logs whether the token was sent. It then checks Google Play Services and, for
 * ActivityMain alone, fetches an FCM instance id and hands it to RegistrationIntentService. QNX
 * devices use the GCMRegistrar library instead. The receiver is registered in onResume and
 * unregistered in onPause, with receiverRegistered preventing a double registration. onResume also
 * calls the onUpdateDue hook when the stored server time has expired. The location request and its
 * result handler share request code 155.
 */
package com.aldezo.main.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.fcm.RegistrationIntentService;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.UpdateIntentService;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.main.util.DateFormatter;

public class REGroupChannelPageActivity extends BaseActivity{

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Guards against registering the receiver twice across repeated onResume calls; onPause resets
     * it so that the next resume registers again.
     */
    private boolean receiverRegistered;
    /**
     * Built only in onCreate and only on devices that are not QNX; the register and unregister
     * paths skip QNX too, so it is never used while null.
     */
    private BroadcastReceiver registrationReceiver;

    /**
     * Returns true only for SUCCESS. A resolvable error shows Google's dialog with request code
     * 9000, and an unresolvable one finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(result)) {
                availability.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i("GCP Activity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerRegistrationReceiver() {
        // registrationReceiver is assigned in onCreate, so this must run after it, as it does from
        // onResume.
        if (!DeviceInfo.isQnx(this) && !receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
            receiverRegistered = true;
        }
    }

    /**
     * On API 23 and above without fine location, it asks with code 155, and the location is
     * fetched later in onRequestPermissionsResult. When the permission is already granted, or the
     * API level is below 23, one location is requested right away.
     */
    protected void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            155);
                } else {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            155);
                }
            } else {
                LocationManagerService.requestOneTimeLocation(this);
            }
        } else {
            LocationManagerService.requestOneTimeLocation(this);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * True only when the timestamp from getServerTimeDigits counts as expired for DateFormatter
     * and UpdateIntentService is not already refreshing.
     */
    protected boolean shouldCheckUpdate() {
        return (DateFormatter.isExpired(AppPreferences.getServerTimeDigits(this)) && !UpdateIntentService.isRefreshing());
    }

    /**
     * Hook that onResume calls when shouldCheckUpdate is true; this default only logs, and
     * subclasses override it to start the update.
     */
    protected void onUpdateDue() {
        Log.i("GCP Activity", "update should occurs, its been 5 minutes");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ready is false when BaseActivity found the application uninitialized; returning here
        // skips every registration step below.
        if (!ready) {
            finish();
            return;
        }

        if (!DeviceInfo.isQnx(this)) {
            // Reads sentTokenToServer from the default shared preferences, with false when it is
            // absent, and only logs the outcome.
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences
                            .getBoolean("sentTokenToServer", false);
                    if (sentToken) {
                        Log.v("GCP Activity", "Token = SENT");
                    } else {
                        Log.v("GCP Activity", "Token = FAIL");
                    }
                }
            };
        }

        if(!DeviceInfo.isQnx(this)) {

            if (checkPlayServices()) {

                // Only ActivityMain asks for a token, so other subclasses do not start a
                // registration each time they are created.
                if (this instanceof ActivityMain) {
                    Log.v("GCP Activity", "Going to request an FCM token...");
                    final BaseActivity activity = this;

                    // The instance id arrives asynchronously, so onComplete runs after onCreate
                    // has returned.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    Intent registrationIntent = new Intent(activity, RegistrationIntentService.class);

                                    // On failure the token extra is simply left off, but the
                                    // service is still started, so RegistrationIntentService
                                    // receives intents both with and without a token.
                                    if (task.isSuccessful()) {
                                        registrationIntent.putExtra("token", task.getResult().getToken());
                                    }

                                    startService(registrationIntent);
                                }
                            });

                }

            } else {
                Log.v("GCP Activity", "Incorrect version or outdated Google Play Services.");
            }

        } else {
            Log.i("GCP Activity", "QNX detected, registering for a token the deprecated way");

            Log.i("RE: GCM Services: ", "Google Play Services APK not found, using deprecated library to register");
            // deprecated registration library
            try {
                // Any exception from the device or manifest checks or from the registration is
                // printed, and onCreate continues.
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // This mirrors the guard in registerRegistrationReceiver: QNX never registered a receiver,
        // so there is nothing to unregister.
        if (!DeviceInfo.isQnx(this)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Called with the user's answer to a permission request.
     * @param requestCode the request code which matches specific permissions, can be used to identify which request is returning from user interaction
     * @param permissions an array of permissions which were requested from the user
     * @param grantResults an array of results which the user accepted or denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 155, from requestLocationPermission, is handled; other codes fall through with
        // no action.
        switch (requestCode) {
            case 155:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    LocationManagerService.requestOneTimeLocation(this);
                }
                else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // permission was denied
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is repeated on each resume because onPause removes the receiver.
        registerRegistrationReceiver();
        if (shouldCheckUpdate()) {
            onUpdateDue();
        }
    }
}
