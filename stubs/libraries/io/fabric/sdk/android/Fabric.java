/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves. Not the real
 * kit host: with() only keeps the kits it is given; the Crashlytics stand-in needs no start.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Object> kits;

    public static void with(Context context, Object... kitList) {
        kits = Arrays.asList(kitList);
    }
}
