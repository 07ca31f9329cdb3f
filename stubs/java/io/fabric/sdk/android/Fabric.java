/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which no reachable registry serves.
 * Crash reporting is a remote service: the kits are taken and nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns a new instance on every call, whereas Fabric.with returns a singleton.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
