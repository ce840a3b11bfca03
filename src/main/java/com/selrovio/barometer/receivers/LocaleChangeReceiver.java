/*
 * Re-runs BarometerUnits.init() for every locale broadcast except the sticky one delivered at
 * registration.
 */
package com.selrovio.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.barometer.BarometerUnits;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast())
            return;
        BarometerUnits.init();
    }
}
