/*
 * Registers geofences with the Play services geofencing API: circles from the app's geofences
 * string array plus, if stored, the work-alone geofence from preferences. startSync starts the
 * service with the SYNC action, onStartCommand connects a GoogleApiClient, and onConnected builds
 * the list; every geofence tied to the transitions PendingIntent is then removed and the new list
 * added, so each sync replaces the previous set. Transitions are delivered to
 * GeofenceTransitionsIntentService. The static syncRunning flag allows one sync at a time; the
 * sync's outcomes end in finishSync, which clears it and stops the service, and onDestroy clears
 * it too.
 */
package com.aldezo.main.services.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class GeofenceSyncService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onStartCommand for a SYNC start; onDestroy disconnects and clears it.
     */
    private GoogleApiClient apiClient;
    /**
     * Rebuilt by each syncGeofences call and read later by addGeofences from the removal callback.
     */
    private List<Geofence> geofences;
    /**
     * Static so the static startSync can check it before any instance exists; startSync sets it,
     * finishSync and onDestroy clear it, and while it is set further startSync calls return
     * without starting the service.
     */
    private static boolean syncRunning = false;
    /**
     * Reset to null at each start; getGeofencePendingIntent returns it when set and otherwise
     * builds a matching PendingIntent.
     */
    private static PendingIntent geofencePendingIntent;

    /**
     * Called from onConnected. The work-alone geofence is added first, then each XML entry of the
     * form id,latitude,longitude,radius; an entry that splits into other than four parts is logged
     * and skipped, so "gate,1.5,2.5" (three parts) is left out. The list is built even if the
     * client has disconnected, and the sync then ends without touching the registered geofences.
     */
    private void syncGeofences() {
        Log.i("GeofenceSyncService", "syncing geofences");
        String[] geoFenceStrings = getResources().getStringArray(com.aldezo.ucemergency.R.array.geofences);
        geofences = new ArrayList<>();
        Log.i("GeofenceSyncService", "found " + geoFenceStrings.length + " geofences in xml");
        String workAloneGeofence = AppPreferences.getWorkAloneGeofence(this);
        if (workAloneGeofence != null) {
            String[] parts = workAloneGeofence.split(",");
            Log.i("GeofenceSyncService", "found workalone geofence: " + workAloneGeofence);
            geofences.add(parseGeofence(parts));
        }
        for (String str : geoFenceStrings) {
            Log.i("GeofenceSyncService", "processing: " + str);
            String[] parts = str.split(",");
            if(parts.length != 4) {
                Log.e("GeofenceSyncService", "geofence in xml is incorrect format, skipping");
                continue;
            }
            geofences.add(parseGeofence(parts));
        }

        // Stops here when not connected.
        if (!apiClient.isConnected()) {
            finishSync();
            return;
        }

        // Removal is keyed by the PendingIntent, so every geofence registered with it goes,
        // including ones missing from the new list. Adding happens in the callback, after removal
        // completes, so a sync replaces the set instead of adding to it; a failed removal ends the
        // sync and leaves the old set in place.
        LocationServices.GeofencingApi.removeGeofences(apiClient, getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    Log.i("GeofenceSyncService", "removed ALL geofences");
                    addGeofences();
                } else {
                    Log.i("GeofenceSyncService", "failed to remove geofences");
                    finishSync();
                }
            }
        });

    }

    /**
     * Common end of a sync: clears the guard so the next startSync can run, then stops the
     * service.
     */
    private void finishSync() {
        syncRunning = false;
        stopSelf();
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        syncRunning = false;
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("GeofenceSyncService", "starting geofence sync service");
        geofencePendingIntent = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.aldezo.main.services.location.action.SYNC".equals(action)) {
                // Only builds a client when none is connected or connecting, so a repeated SYNC
                // does not open a second connection. The failure listener ends the sync when the
                // connection fails.
                if (apiClient == null || (!apiClient.isConnected() && !apiClient.isConnecting())) {
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                    builder.addApi(LocationServices.API);
                    builder.addConnectionCallbacks(this);
                    builder.addOnConnectionFailedListener(this);
                    apiClient = builder.build();
                    apiClient.connect();
                }
            }
        }
        // Not restarted by the system after being killed; a new sync needs another startSync.
        return Service.START_NOT_STICKY;
    }


    /**
     * Entry point, used by GeoConfigAndBootReceiver. Fallback devices, which
     * LocationManagerService serves through the system LocationManager instead of Play services,
     * get no geofences. The guard is set before startService, so a second call that arrives before
     * the service runs is refused as well.
     */
    public static void startSync(Context context) {
        if(DeviceInfo.isFallbackDevice(context)) {
            return;
        }
        if (syncRunning) {
            Log.i("GeofenceSyncService", "geofence sync service already running. aborting...");
            return;
        }
        syncRunning = true;
        Intent intent = new Intent(context, GeofenceSyncService.class);
        intent.setAction("com.aldezo.main.services.location.action.SYNC");
        context.startService(intent);
    }

    /**
     * PendingIntents for the same component with the same request code (0) match, so one built
     * here for removal refers to the geofences added by an earlier sync; FLAG_UPDATE_CURRENT
     * reuses an existing matching one and replaces its extras.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns id,latitude,longitude,radius parts into a circular geofence that never expires, with
     * zero loitering delay and zero notification responsiveness. Example: "gate,43.65,-79.38,150"
     * becomes id "gate" centred at 43.65, -79.38 with a 150 m radius. Double.valueOf and
     * Float.valueOf throw NumberFormatException on text that is not a number.
     */
    private Geofence parseGeofence(String[] parts) {
        Geofence.Builder geoBuilder = new Geofence.Builder();
        geoBuilder.setRequestId(parts[0]);
        geoBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        geoBuilder.setLoiteringDelay(0);
        geoBuilder.setNotificationResponsiveness(0);
        geoBuilder.setTransitionTypes(7);
        geoBuilder.setCircularRegion(Double.valueOf(parts[1]), Double.valueOf(parts[2]), Float.valueOf(parts[3]));
        return geoBuilder.build();
    }


    /**
     * Runs from the removal callback, so the connection is checked again because it may have
     * dropped in the meantime; an empty list ends the sync without a request.
     */
    private void addGeofences() {
        Log.i("GeofenceSyncService", "adding geofences");

        if (!apiClient.isConnected()) {
            Log.i("GeofenceSyncService", "google client is not connected, can not add geofences");
            finishSync();
            return;
        }

        if(geofences.size() == 0) {
            Log.i("GeofenceSyncService", "No geofences to add, skipping");
            finishSync();
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        GeofencingRequest geofenceRequest = builder.build();

        try {
            LocationServices.GeofencingApi.addGeofences(apiClient, geofenceRequest, getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.i("GeofenceSyncService", "Success, all geofences added and are being monitored");
                }
            });
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
        }
        // Runs right after the request is submitted rather than from its callback, so the service
        // may stop before the result is logged.
        finishSync();
    }


    /**
     * Starts the sync once the client built in onStartCommand has connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        syncGeofences();
    }

    /**
     * Suspension or failure ends the sync and clears the guard, so a later startSync can try
     * again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("GeofenceSyncService", "Connection suspended.");
        finishSync();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("GeofenceSyncService", "Connection to Google Play services failed with error code: " + result.getErrorCode());
        finishSync();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
