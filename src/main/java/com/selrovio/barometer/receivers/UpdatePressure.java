package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards the received Intent action through BridgeJobService.
 * Scheduling the same action again replaces the job still pending for it.
 */
public class UpdatePressure extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        // The broadcast's own action becomes both the job's action and its id, so it must be
        // non-null.
        BridgeJobService.scheduleIntent(intent.getAction());
    }
}
