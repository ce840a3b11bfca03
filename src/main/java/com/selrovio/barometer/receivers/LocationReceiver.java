/*
 * Forwards fused location results to BarometerService and reads a Location back from either Intent
 * form. onReceive takes the newest fix and, when Status accepts it for the current continuous
 * setting, schedules the broadcast action with the fix packed by SerializableLocation. Fixes that
 * Status rejects never reach the job scheduler.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.Status;
import com.selrovio.utils.SerializableLocation;
import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        if (LocationResult.hasResult(intent)) {
            LocationResult lResult = LocationResult.extractResult(intent);
            Location loc = lResult.getLastLocation();
            if (Status.get().shouldUpdateLocation(loc, BarometerService.isContinuous()))
                BridgeJobService.scheduleIntentWithExtras(intent.getAction(), SerializableLocation.toBundle(loc));
        }
    }

    public static Location getLocationFromIntent(Intent intent) {
        Location loc = null;
        if (LocationResult.hasResult(intent)) {
            LocationResult lResult = LocationResult.extractResult(intent);
            loc = lResult.getLastLocation();
        } else {
            // Reads the SerializableLocation bundle, the form onReceive schedules through
            // BridgeJobService.
            loc = SerializableLocation.fromBundle(intent.getExtras());
        }
        return loc;
    }
}
