// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves. Only the member
// AldeZoApplication calls is here; it starts no kit and sends no report.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Context and kits are ignored; the real Fabric.with starts each kit it is given.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
