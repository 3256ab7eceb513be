/*
 * Receives the geofence transition intents that Play services sends for the geofences
 * GeofenceSyncService registers, and answers enter, exit and dwell transitions by asking
 * LocationManagerService for the last known location, which that service then uploads.
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. Error events and
 * other transition types are only logged.
 */
package com.aldezo.main.services.location;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService{

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The name passed to super names the worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("GeofenceTransitionsIS", "received geofence transition. Processing...");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no transition; its status code is turned into text by
        // GeofenceErrors.
        if (geofencingEvent.hasError()) {
            Log.e("GeofenceTransitionsIS", GeofenceErrors.describeError(this, geofencingEvent.getErrorCode()));
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
            geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
            geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            Log.i("GeofenceTransitionsIS", formatTransition(geofenceTransition, geofencingEvent.getTriggeringGeofences()));
            // request the last known location from the location service. This starts the service, and upon receipt of fix it will stop itself.
            LocationManagerService.requestLastKnownLocation(this);
        } else {
            Log.e("GeofenceTransitionsIS", "Unsupported geofence type");
        }
    }

    /**
     * Example: ENTER with request ids "home" and "site" gives "Geofence ENTER: home, site".
     */
    private String formatTransition(int type, List<Geofence> geofences) {
        String typeStr = transitionName(type);

        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        return typeStr + ": " + TextUtils.join(", ", ids);
    }

    /**
     * Dwell has no case here, so a dwell transition, though handled in onHandleIntent, is logged
     * as "Geofence OTHER".
     */
    private String transitionName(int type) {
        switch (type) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Geofence ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Geofence EXIT";
            default:
                return "Geofence OTHER";
        }
    }
}
