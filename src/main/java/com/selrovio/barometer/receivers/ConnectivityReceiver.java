/*
 * Forwards connectivity broadcasts under their own action to BarometerService through
 * BridgeJobService, but not for the sticky replay at registration, in Idle mode, or without a
 * network connection.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.BarometerService;
import com.selrovio.utils.NetworkUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        if (BarometerService.getState().mode == BarometerService.Mode.Idle)
            return;
        if (!NetworkUtils.isNetworkConnected())
            return;
        BridgeJobService.scheduleIntent(intent.getAction());
    }
}
