/*
 * Re-initializes BarometerUnits after a time broadcast only when the default time zone's current
 * offset differs from the stored zone's.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrovio.barometer.BarometerUnits;

import java.util.TimeZone;

public class TimeChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        String storedTimeZoneId = BarometerUnits.getTimeZoneId();
        String newTimeZoneId = TimeZone.getDefault().getID();
        long time = System.currentTimeMillis();
        // Offsets are compared at this instant, not IDs, so a different ID with the same current
        // offset counts as unchanged; a missing stored ID always triggers init.
        if (storedTimeZoneId == null ||
                TimeZone.getTimeZone(storedTimeZoneId).getOffset(time)
                != TimeZone.getTimeZone(newTimeZoneId).getOffset(time)) {
            Log.d("TimeChangeReceiver", "Time Zone changed");
            BarometerUnits.init();
        }
    }
}
