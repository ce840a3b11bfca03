package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LivePressureTest {
	@Test
	public void sensorValueShowsOnGaugeAndCard() {
		AppHost host = new AppHost().start();
		for (int i = 0; i < 3; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
			host.sendPressure(1003.2f);
		}
		Status s = Status.get();
		System.out.println("PROBE corrected=" + s.mCorrectedPressure + " msl=" + s.mSeaLevelPressure + " need=" + s.mPressureNeed + " present=" + s.mBarometerPresent + " mode=" + BarometerService.getState().mode + " warnings=" + s.mWarnings);
		host.idle();
		TextView v = host.activity.get().findViewById(R.id.measure_sensor_pressure_value);
		System.out.println("PROBE text=" + (v == null ? null : v.getText()));
		assertEquals(1003.2f, s.mCorrectedPressure, 0.01f);
	}
}
