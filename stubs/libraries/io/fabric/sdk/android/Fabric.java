/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves. Not the real
 * kit host: with() starts nothing, as the Crashlytics stand-in needs no start.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns nothing, unlike Fabric's with, which returns the Fabric instance.
     */
    public static void with(Context context, Object... kitList) {
    }
}
