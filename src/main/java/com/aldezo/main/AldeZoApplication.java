/*
 * Sets up the app process at start: it calls the session singleton, marks installs upgraded from
 * older version codes as agent-active, and turns on Firebase Analytics and Crashlytics through
 * Fabric. It also offers stateless static checks built from package info, build fields and system
 * properties: signing certificate digest, debuggable flag, emulator hints and a device list from a
 * string-array resource. isValidInstall combines the first three, and isInitialized reports
 * whether the server URL and API key are stored.
 */
package com.aldezo.main;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.ucemergency.R;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;

public class AldeZoApplication extends Application {


    // Compares the SHA-1 of each signing certificate with the expected release hash.
    public static boolean isSignatureValid(Context context) {
        // Any exception, such as a missing package or digest algorithm, falls through to the false
        // result at the end.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns true as soon as any one signing certificate matches, so an install with
            // several signers passes if one of them matches.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                // The digest is Base64 encoded with NO_WRAP so that no line break is added and it
                // can be compared as a plain string with KES5.
                if (KES5.equals(Base64.encodeToString(md.digest(), Base64.NO_WRAP))) {
                    return true;
                }
            }

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * True once the server URL (rally_engine_url) and the API key (api_key) are stored, since
     * ApiClient can make no call without them.
     */
    public static boolean isInitialized(Context context) {
        return AppPreferences.getAldeZoUrl(context) != null && AppPreferences.getApiKey(context) != null;
    }

    public static boolean isDebuggable(Context context) {
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Matching ignores case and uses substrings, so a list entry matches any manufacturer or model
     * name that contains it.
     */
    private static boolean isRestrictedDevice(Context context){
        String deviceName = android.os.Build.MODEL;
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String[] restrictedDevices = context.getResources().getStringArray(R.array.batmans_devices);
        for (String device : restrictedDevices) {
            if (deviceManufacturer.toLowerCase().contains(device.toLowerCase()) ||
                    deviceName.toLowerCase().contains(device.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidInstall(Context context) {
        // By De Morgan this is true only when the device is not an emulator, the app is not
        // debuggable and the signature matches; every other case reaches the false return.
        if (!(isEmulator() || isDebuggable(context) || !(isSignatureValid(context)))) {
            return true;
        } else if (isRestrictedDevice(context)) {
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Called only for its side effect; the returned instance is discarded.
        SessionManager.getInstance();


        // This runs on every process start. For example, a stored code of 39000 sets agent_active
        // to true, while 0 or any code of 39818 or more leaves the preference unchanged.
        int versionRunning = AppPreferences.getLastVersionCode(this);
        if (versionRunning < 39818 && versionRunning != 0) {
            AppPreferences.putBoolean(this, "agent_active", true);
        }

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // A single Crashlytics kit is built with its core explicitly enabled and is handed to
        // Fabric.with for initialisation.
        Kit[] kits = new Kit[1];
        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
        coreBuilder.disabled(false);
        crashlyticsBuilder.core(coreBuilder.build());
        kits[0] = crashlyticsBuilder.build();
        Fabric.with(this, kits);
    }


    /**
     * android.os.SystemProperties is not public SDK API, so it is reached by reflection;
     * reflective failures propagate to the caller.
     */
    private static String getSystemProperty(String name) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
        return (String) systemPropertyClazz.getMethod("get", new Class[]{String.class}).invoke(systemPropertyClazz, new Object[]{name});
    }

    /**
     * True if any of three hints is present. Any failure, including a non-numeric ro.kernel.qemu
     * value that throws NumberFormatException in Integer.valueOf, is logged and gives false.
     */
    public static boolean isEmulator() {
        try {
            boolean goldfish = getSystemProperty("ro.hardware").contains("goldfish");
            boolean emu = (getSystemProperty("ro.kernel.qemu").length() > 0);
            // A qemu value of "1" keeps emu true, while "0" clears it even though the string is
            // non-empty.
            if (emu && Integer.valueOf(getSystemProperty("ro.kernel.qemu")).intValue() == 0) {
                emu = false;
            }
            boolean sdk = getSystemProperty("ro.product.model").equals("sdk");
            if (emu || goldfish || sdk) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expected Base64 SHA-1 certificate digest that isSignatureValid compares against.
     */
    private static final String KES5 = "14KEdzbIAraXTzA+/PHsEzPTC0w=";
}
