// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): crash-reporting kits are accepted and do nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /** Accepts the kits (e.g. Crashlytics) and keeps nothing: no reports leave the device. */
    public static Fabric with(Context context, Object... kits) {
        return INSTANCE;
    }
}
