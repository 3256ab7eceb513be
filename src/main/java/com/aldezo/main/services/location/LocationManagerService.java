/*
 * Gets the device's location and uploads it through ApiClient.saveDeviceLocation, in one of three
 * modes picked by the start intent's action: a last-known location (from the fused provider over a
 * GoogleApiClient, or from the system LocationManager on fallback devices), a one-time location,
 * or persistent updates. Update requests prefer GPS and switch to the network provider when GPS
 * gives nothing within 5 seconds. Static flags tie the paths together: while locationRequested is
 * set the Play services callbacks leave the service running, persistent keeps updates flowing, and
 * shutdown resets them all before stopping. Last-known locations are also posted on the Otto bus.
 */
package com.aldezo.main.services.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.device.LocationFix;
import com.aldezo.main.services.events.LastKnownLocationEvent;
import com.squareup.otto.Bus;

import java.util.Timer;
import java.util.TimerTask;

public class LocationManagerService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Start actions set by the static starters below; onStartCommand dispatches on them, matching
     * the last two case-insensitively.
     */
    private static final String GET_LAST_KNOWN_LOCATION_INTENT = "com.aldezo.main.services.location.action.GET_LAST_KNOWN_LOCATION";
    private static final String ACTION_START_PERSISTENT_LOCATION_SERVICE = "com.aldezo.main.services.location.action.ACTION_START_PERSISTENT_LOCATION_SERVICE";
    private static final String ACTION_ONE_TIME_LOCATION = "com.aldezo.main.services.location.action.GET_ONE_TIME_LOCATION";

    /**
     * Client for the last-known path, built in onStartCommand and disconnected in onDestroy or
     * once the last location has been read.
     */
    private GoogleApiClient apiClient;
    /**
     * Otto bus from BusProvider, registered in onCreate and unregistered in onDestroy;
     * LastKnownLocationEvent is posted on it from worker threads.
     */
    private Bus reporter;

    /**
     * Set from getSystemService in requestLocationUpdates or reportLastKnownLocation; the fallback
     * runnable checks it for null.
     */
    public LocationManager locationManager;
    /**
     * In requestLocationUpdates a provider counts only with its permission (fine for GPS, coarse
     * for network); reportLastKnownLocation tests the providers alone.
     */
    boolean networkEnabled = false;
    boolean gpsEnabled = false;

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Only resets the flag: running updates continue until the next onLocationChanged, which then
     * removes them and shuts the service down.
     */
    public static void clearPersistent() {
        persistent = false;
    }

    private boolean hasFineLocation() {
        return (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasCoarseLocation() {
        return (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Created on the thread that calls requestLocationUpdates (the main thread when reached from
     * onStartCommand), so the timer thread can post the fallback back onto it.
     */
    Handler handler;

    /**
     * The 5-second GPS timeout, created for each GPS request and cancelled after firing or in
     * shutdown.
     */
    TimerTask fallbackTask;
    Timer fallbackTimer;

    /**
     * Ends any request: resets the static flags so requestLocationUpdates does not treat the next
     * start as a repeat, then stops the service. It is called from worker threads as well as from
     * the main thread.
     */
    private void shutdown() {
        Log.i("Location Services:", "stopping location service");
        locationRequested = false;
        persistent = false;
        fallbackPending = false;
        // A fallback still scheduled belongs to this request; left running, it would act on the
        // next request's flags.
        if(fallbackTimer != null) {
            fallbackTimer.cancel();
        }
        releaseCallbacks();
        stopSelf();
    }

    /**
     * One location, then the service stops: onLocationChanged shuts down after the first one
     * unless persistent is set.
     */
    public static void requestOneTimeLocation(Context context) {
        Intent intent = new Intent(context, LocationManagerService.class);
        intent.setAction(ACTION_ONE_TIME_LOCATION);
        context.startService(intent);
    }

    /**
     * Sets persistent before the service starts; onStartCommand sets it again for this action, so
     * updates continue after each location.
     */
    public static void startPersistent(Context context) {
        persistent = true;
        Intent intent = new Intent(context, LocationManagerService.class);
        intent.setAction(ACTION_START_PERSISTENT_LOCATION_SERVICE);
        context.startService(intent);
    }

    /**
     * Called by GeofenceTransitionsIntentService for each handled transition; onStartCommand picks
     * the fused or the system source.
     */
    public static void requestLastKnownLocation(Context context) {
        Intent intent = new Intent(context, LocationManagerService.class);
        intent.setAction(LocationManagerService.GET_LAST_KNOWN_LOCATION_INTENT);
        context.startService(intent);
    }

    /**
     * Static, so the static starters can set them and they outlive one onStartCommand.
     * locationRequested stays true from an update request until shutdown and makes the Play
     * services callbacks leave the service running; fallbackPending is true while the GPS timeout
     * may still switch providers.
     */
    static boolean locationRequested = false;
    static boolean persistent = false;
    static boolean fallbackPending = false;

    /**
     * Registers this service for updates once per request. With GPS usable it asks GPS and arms
     * the 5-second fallback; with only network usable it asks network; with neither it shuts down.
     * Example: fine permission held and GPS on gives GPS updates plus the timer, while only the
     * coarse permission with network on gives network updates directly.
     */
    public void requestLocationUpdates() {
        try{
            // don't request if we already did it
            if(locationRequested) {
                return;
            }
            // Set first so a repeated call returns at once; the paths below that give up call
            // shutdown, which clears it.
            locationRequested = true;
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            gpsEnabled = hasFineLocation() && locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            networkEnabled = hasCoarseLocation() && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

            if(!gpsEnabled && !networkEnabled) {
                Log.i("Location Services:", "no location service available, or all permissions revoked");
                shutdown();
            }
            else {
                // Both limits go to every requestLocationUpdates call here, the network fallback
                // included.
                long minTime = 60000; // at best, 1 minute between updates
                float minDistance = 10f; // the smallest unit of movement - change by 10 meters or more to report an update

                if(gpsEnabled) {
                    Log.i("Location Services:", "GPS Enabled");
                    if(hasFineLocation()) {
                        Log.i("Location Services:", "Requesting GPS Enabled");
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
                    }

                    // fall back to the network provider if gps gives no fix within 5 seconds
                    fallbackPending = true;
                    // The timer runs on its own thread; the work is posted through handler so
                    // provider calls and flag changes happen on the handler's thread.
                    fallbackTimer = new Timer();
                    handler = new Handler();
                    fallbackTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A fix or shutdown clears fallbackPending, so this only
                                    // switches when no fix came within 5 seconds.
                                    if (locationManager != null && fallbackPending) {
                                        fallbackPending = false;
                                        // 5 seconds passed and still no gps, so cancel the gps request
                                        if(hasCoarseLocation()) {
                                            // first, we cancel everything
                                            locationManager.removeUpdates(LocationManagerService.this);
                                        }

                                        // then request again, but with network
                                        // As in the first request, the network provider counts only
                                        // with the coarse permission.
                                        networkEnabled = hasCoarseLocation() && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
                                        if (networkEnabled) {
                                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, LocationManagerService.this);
                                            fallbackPending = true;
                                        } else {
                                            // nothing left to ask, so end the request
                                            shutdown();
                                        }
                                    }
                                    // The timer is one-shot; cancelling ends its thread, and
                                    // nulling it lets shutdown skip it.
                                    if(fallbackTimer != null) {
                                        fallbackTimer.cancel();
                                        fallbackTimer = null;
                                    }
                                }
                            });
                        }
                    };
                    // Fires 5000 ms after the GPS request.
                    fallbackTimer.schedule(fallbackTask, 5000);

                } else if(networkEnabled) {
                    // we will only request network
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            shutdown();
        }
    }

    /**
     * Handles each location from either provider. Clearing fallbackPending keeps a pending GPS
     * timeout from switching providers. Without persistent, updates are removed at once (when the
     * coarse permission is held) and the service shuts down after the upload; with persistent,
     * each location is uploaded and updates continue. The upload runs on a new thread, and
     * handleNotificationId with 0 afterwards clears the pending notification id so later uploads
     * do not carry it.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if(location != null) {
            fallbackPending = false;
            Log.i("Location Services:", "received new location");

            Log.i("Location Services:", "reporting lat/lng: " + location.getLatitude() + "," + location.getLongitude() + " accuracy: " + location.getAccuracy());

            if(!persistent && ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(LocationManagerService.this);
                releaseCallbacks();
            }

            new Thread() {
                @Override
                public void run() {
                    reportLocation(location);
                    LocationManagerService.handleNotificationId(LocationManagerService.this, 0);

                    // not persistent. only 1 shot
                    if(!persistent) {
                        LocationManagerService.this.releaseCallbacks();
                        shutdown();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    public void startTracking() {

    }

    private void releaseCallbacks() {
    }

    /**
     * Used on fallback devices. GPS is preferred only when the fine permission is held; the
     * network branch needs the coarse permission.
     */
    private void reportLastKnownLocation() {
        // Providers are tested without permissions here, so a provider counts only when its
        // permission check below also passes; GPS without the fine permission falls through to the
        // network branch.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        Location location = null;

        if(gpsEnabled && ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // we provide fine location, we might as well use it
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if(networkEnabled && ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // we will go with what our network providers gives us
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // fire once and be done with it
        if(location != null) {
            final Location lastKnown = location;
            // The upload runs on its own thread because reportLocation makes a network call; the
            // service stops there once it is done.
            new Thread() {
                @Override
                public void run() {
                    LocationManagerService.this.reportLocation(lastKnown);
                    // update view
                    reporter.post(new LastKnownLocationEvent(lastKnown));
                    // Stays running while an update request is active, since shutdown would cancel
                    // it along with the flags.
                    if(!locationRequested) {
                        shutdown();
                    }
                }
            }.start();
        } else if(!locationRequested) {
            shutdown();
        }
    }

    /**
     * Uploads one location with this device's info and the current pendingNotificationId. A null
     * response or any entry in the failure list counts as failure; the outcome is only logged.
     * Callers run it on worker threads.
     */
    private void reportLocation(Location location) {

        LocationFix fix = new LocationFix(location);
        SynchronizedIntList failure = new SynchronizedIntList();

        Object response = ApiClient.getInstance(this).saveDeviceLocation(fix, new DeviceInfo(this), pendingNotificationId, failure);

        if(response == null || failure.isNotEmpty()) {
            Log.i("Location Services:", "reported LAST KNOWN LOCATION failed! Possible networking issues");
        } else {
            Log.i("Location Services:", "reported LAST KNOWN LOCATION successfully");
        }

    }

    /**
     * The notification id that the next reported fix carries; 0 for none.
     */
    static volatile int pendingNotificationId = 0;

    /**
     * A push with a notification id (above 0) asks for a one-time fix, which is reported with that
     * id. 0, passed once a fix has been reported, clears the id; -1 (no id) changes nothing.
     */
    public static void handleNotificationId(Context context, int notificationId) {
        // Example: a push with id 42 sets the id to 42 and starts a one-time request; the location
        // is uploaded with 42, then onLocationChanged passes 0 and the id returns to 0.
        if (notificationId > 0) {
            pendingNotificationId = notificationId;
            requestOneTimeLocation(context);
        } else if (notificationId == 0) {
            pendingNotificationId = 0;
        }
    }

    /**
     * Paired with the unregister in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        reporter = BusProvider.getInstance();
        reporter.register(this);
    }

    @Override
    public void onDestroy() {
        reporter.unregister(this);
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = null;
        Log.i("Location Services:", "destroying service");
        releaseCallbacks();
        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((LocationManagerService.GET_LAST_KNOWN_LOCATION_INTENT.equals(action))) {
                // fallback devices use the system location manager directly
                if (DeviceInfo.isFallbackDevice(this)) {
                    reportLastKnownLocation();
                } else {
                    // Builds a client only when none is connected or connecting, so repeated
                    // requests share one connection; onConnected does the read.
                    if (apiClient == null || (!apiClient.isConnected() && !apiClient.isConnecting())) {
                        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                        builder.addApi(LocationServices.API);
                        builder.addConnectionCallbacks(this);
                        builder.addOnConnectionFailedListener(this);
                        apiClient = builder.build();
                        apiClient.connect();
                    }
                }
            } else if(LocationManagerService.ACTION_ONE_TIME_LOCATION.equalsIgnoreCase(action)) {
                requestLocationUpdates();
            } else if(LocationManagerService.ACTION_START_PERSISTENT_LOCATION_SERVICE.equalsIgnoreCase(action)) {
                // Set here as well, for starts with this action that did not go through
                // startPersistent.
                persistent = true;
                startTracking();
                requestLocationUpdates();
            } else {
                Log.i("Location Services:", "unknown intent action sent to location services");
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(@Nullable  Bundle bundle) {
        Log.i("Location Services:", "Google API client connected");

        boolean finePermission = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarsePermission = ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Below Android M, permissions are granted at install, so only newer versions need the
        // runtime check; each exit stops the service unless an update request is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || finePermission || coarsePermission) {
            if (!apiClient.isConnected()) {
                Log.e("Location Services:", "Location services not connected, aborting...");
                if(!locationRequested) {
                    shutdown();
                }
                return;
            }
            // May be null when there is no cached fix; the client is then disconnected and the
            // service stopped, as after a report.
            final Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (location != null) {
                Log.i("Location Services:", "reporting lat/lng: " + location.getLatitude() + "," + location.getLongitude() + " accuracy: " + location.getAccuracy());
                // Posting and uploading run on a new thread; afterwards the client is disconnected
                // and the service stops unless an update request is active.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // update the view model
                        reporter.post(new LastKnownLocationEvent(location));

                        // upload to server
                        reportLocation(location);

                        // onDestroy may have cleared the client by the time this thread gets here.
                        if (apiClient != null) {
                            apiClient.disconnect();
                        }

                        if(!locationRequested) {
                            shutdown();
                        }
                    }
                }).start();
            } else {
                apiClient.disconnect();
                if(!locationRequested) {
                    shutdown();
                }
            }
        } else {
            Log.i("Location Services:", "Location permissions are revoked, aborting...");
            if(!locationRequested) {
                shutdown();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason.
        Log.i("Location Services:", "Google API client connection suspended");
        // As in the other callbacks, an active update request keeps the service alive, since those
        // updates come from the system LocationManager and not from this client.
        if(!locationRequested) {
            shutdown();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("Location Services:", "Google API client connection failed.");
        if(!locationRequested) {
            shutdown();
        }
    }

}
