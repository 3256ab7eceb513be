package com.aldezo.main.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * This class provides methods needed to extract basic information about device,
 * where this app is currently getting installed or which is already running this app.
 */
public class DeviceInfo {

    /**
     * These are static, so every constructor overwrites them for all instances. The getters return
     * what the latest construction read.
     */
    private static String androidId;
    private static String osName;
    private static String model;

    @SuppressLint("HardwareIds")
    public DeviceInfo(Context context) {
        setAndroidId(Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        setOsName(detectOsName());
        setModel(android.os.Build.MODEL);
    }

    private void setModel(String model) {
        DeviceInfo.model = model;
    }

    private String detectOsName() {
        String osname = "Unknown";
        // On Android this property is "Linux", so only QNX changes the result and any other value
        // gives "Unknown". The os.name property must be set, or this line throws.
        if (System.getProperty("os.name").equalsIgnoreCase("Linux")) {
            osname = "Android";

        } else if (System.getProperty("os.name").equalsIgnoreCase("QNX")) {
            osname = "QNX";
        }
        return osname;
    }

    /**
     * Gives the unique ID of installed app.
     *
     * @return unique ID of installed app.
     */
    public String getAndroidId() {
        return androidId;
    }

    /**
     * Gives the Name of operating system.
     *
     * @return Name of operating system.
     */
    public String getOsName() {
        return osName;
    }

    /**
     * Gives the platform sent to the server as device_type, in lower case ("android", "qnx" or
     * "unknown").
     *
     * @return platform name in lower case.
     */
    public String getType() {
        return osName.toLowerCase(Locale.US);
    }

    private void setAndroidId(String androidId) {
        DeviceInfo.androidId = androidId;
    }

    private void setOsName(String osName) {
        DeviceInfo.osName = osName;
    }

    /**
     * Gives the Device phone Model
     *
     * @return Phone model
     */
    public String getModel() {
        return model;
    }

    /**
     * Detects whether device in which app is getting installed, is QNX device.
     *
     * @param context component context.
     * @return flag denotes whether current device is QNX.
     */
    public static boolean isQnx(Context context) {
        // This builds a full DeviceInfo, so each call also refreshes the static ID, OS name and
        // model.
        return (new DeviceInfo(context).detectOsName().equalsIgnoreCase("QNX"));
    }

    /**
     * Detects whether the device has no Google Play services (QNX), so location comes from the
     * framework LocationManager and no geofences are set.
     *
     * @param context component context.
     * @return flag denotes whether current device is a fallback device.
     */
    public static boolean isFallbackDevice(Context context) {
        return isQnx(context);
    }

    /**
     * Detects whether location is turned on, i.e. the GPS or the network provider is enabled.
     *
     * @param context component context.
     * @return flag denotes whether location tracking is enabled on the device.
     */
    public static boolean isLocationTrackingEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Detects whether persistent location may run: a location permission is granted and location
     * is turned on.
     *
     * @param context component context.
     * @return flag denotes whether the location service is allowed.
     */
    public static boolean isLocationServiceAllowed(Context context) {
        boolean permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return permissionGranted && isLocationTrackingEnabled(context);
    }
}
