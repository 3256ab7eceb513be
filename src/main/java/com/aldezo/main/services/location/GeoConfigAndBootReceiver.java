/*
 * Starts a geofence sync on every broadcast it receives, whatever the action; startSync itself
 * skips fallback devices and syncs already running.
 */
package com.aldezo.main.services.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoConfigAndBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceSyncService.startSync(context);
    }
}
