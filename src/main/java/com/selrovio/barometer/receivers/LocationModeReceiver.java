/*
 * Acts only on real location mode changes while BarometerService is not Idle, and sends them on as
 * the fixed action intent_locmodechanged.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.selrovio.barometer.BarometerService;

/**
 * Forwards Location mode changes to BarometerService through BridgeJobService
 */
public class LocationModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        // Null intents, null actions and any other action are ignored; compareTo returns 0 only
        // for an exact match.
        if (intent == null || intent.getAction() == null
                || intent.getAction().compareTo(LocationManager.MODE_CHANGED_ACTION) != 0)
            return;
        if (BarometerService.getState().mode == BarometerService.Mode.Idle)
            return;
        BridgeJobService.scheduleIntent("intent_locmodechanged");
    }
}
