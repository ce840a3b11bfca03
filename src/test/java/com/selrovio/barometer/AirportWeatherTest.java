package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AirportWeatherTest {
	@Test
	public void probe() {
		AppHost host = new AppHost().start();
		host.sendLocation(45.07, 7.69);
		for (int i = 0; i < 20; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			host.idle();
		}
		Status s = Status.get();
		AirportCollection c = s.getAirportCollection();
		System.out.println("PROBE airportNeed=" + s.mAirportUpdateNeed + " search=" + s.mAirportSearch + " loc=" + s.lastLocation + " warnings=" + s.mWarnings + " fails=" + s.mFails.describe());
		System.out.println("PROBE coll=" + (c == null ? null : c.getSummary()));
		TextView v = host.activity.get().findViewById(R.id.measure_airport_pressure_value);
		System.out.println("PROBE text=" + (v == null ? null : v.getText()));
		System.out.println("PROBE name=" + s.mLocationName);
	}
}
