// Stand-in for the old GCM client library (com.google.android.gcm.GCMRegistrar), which no registry
// serves. Only the calls REGroupChannelPageActivity makes on QNX devices are here; none of them
// registers the device, so no token is ever delivered.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /**
     * Never throws here, unlike the library, which throws on a device that cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
    }
}
