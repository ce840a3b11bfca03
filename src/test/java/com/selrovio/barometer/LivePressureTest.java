/*
 * Follows sensor readings through Status to the sensor card's text and the gauge hand's rotation,
 * using the US default unit. Other tests show a device without a barometer, where the card is
 * disabled; the reader's time-weighted smoothing; and 30 hours of injected history whose falling
 * end gives a trend that sets the meteo icon's level. Each test that starts the app calls
 * FreshProcess.start first, and the stub servers come up once for the class.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.stubs.StubServers;
import com.selrovio.utils.SmoothingUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LivePressureTest {
	@BeforeClass
	public static void servers() { StubServers.start(); }

	/** The sensor's readings reach Status and show, in the locale's unit (inHg in the US), on the sensor card and the gauge. */
	@Test
	public void sensorReadingShowsOnCardAndGauge() {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		for (int i = 0; i < 3; i++) {
			// the reader publishes every 2 s of the host's clock
			ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
			host.sendPressure(1003.2f);
		}
		// Three equal readings leave the corrected pressure on the reading itself, within 0.01
		// hPa.
		assertEquals(1003.2f, Status.get().mCorrectedPressure, 0.01f);
		TextView card = host.activity.get().findViewById(R.id.measure_sensor_pressure_value);
		// 1003.2 hPa is 1003.2 / 33.8639 ≈ 29.624 inHg, shown to two decimals.
		assertEquals("29.62 inHg", card.getText().toString().trim());
		// the gauge's hand settles on the reading
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// The hand's angle is read back from its image matrix as atan2(skewY, scaleX); 6.8 hPa
		// below 1010 gives 6.8 × 2.941 ≈ 20.0 degrees counter-clockwise, checked within 1 degree.
		float[] m = new float[9];
		((ImageView) host.activity.get().findViewById(R.id.barometer_hand)).getImageMatrix().getValues(m);
		// 2.941 degrees per hPa from 1010
		assertEquals((1003.2f - 1010) * 2.941f, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 1);
	}

	@Test
	public void withoutSensorTheSensorCardIsDisabled() {
		FreshProcess.start();
		// The host is built but not started. Instead the service is created and registered for
		// binding by hand, so MainActivity binds to a service that has no barometer, as the first
		// assertion confirms.
		AppHost host = new AppHost();
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BarometerService service = Robolectric.buildService(BarometerService.class).create().get();
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, BarometerService.class),
				service.onBind(new Intent(host.app, BarometerService.class)));
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		host.idle();
		assertFalse(Status.get().mBarometerPresent);
		assertFalse(activity.get().findViewById(R.id.measure_sensor_pressure_value).isEnabled());
	}

	/** The reader's smoothing: with no time passed the smoothed value stays; long after it the new reading counts whole. */
	@Test
	public void blendWeighsTheNewReadingByTheTimePassed() {
		// With the last argument 0 the result is the second value, 1000; at 20 it is the first,
		// 1004, both within 0.001.
		assertEquals(1000f, SmoothingUtils.blendWithDecay(1004f, 1000f, 1f, 0f), 1e-3f);
		assertEquals(1004f, SmoothingUtils.blendWithDecay(1004f, 1000f, 1f, 20f), 1e-3f);
	}

	/** With more than a day of history a falling pressure makes a trend, and the sensor detail shows the low-pressure icon. */
	@Test
	public void fallingPressureShowsOnTheMeteoIcon() {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		// Robolectric's clock does not move the app's wall clock: 30 hours of history go in as recorded, every half
		// hour, steady, then falling 1 hPa an hour for the last 3 hours
		long now = System.currentTimeMillis();
		// Half runs from 60 down to 1, so samples go in oldest first, from 30 hours ago to half an
		// hour ago.
		for (int half = 60; half > 0; half--) {
			PressureStats.Sample sample = new PressureStats.Sample();
			sample.setTime(now - half * 1800000L);
			sample.setGoodness(Status.Goodness.Accurate);
			// Pressure is 1013 until six half hours remain, then 1010 + half × 0.5. For example,
			// half 6 gives 1013 and half 1 gives 1010.5, which is a fall of 1 hPa an hour that
			// ends at the 1010 sent next.
			sample.setPressure(half > 6 ? 1013f : 1010f + half * 0.5f);
			sample.setSeaLevelPressure(Float.NaN);
			sample.setAltitude(Float.NaN);
			PressureStats.getInstance().getSamples().add(sample);
		}
		for (int i = 0; i < 2; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
			host.sendPressure(1010f);
		}
		// A fall of 1 hPa an hour must give a rate of -1, within 0.05.
		assertEquals(-1f, PressureStats.getInstance().getTrend().rate, 0.05f);
		host.activity.get().findViewById(R.id.sensor_pressure_layout).performClick();
		host.idle();
		ImageView meteo = host.activity.get().findViewById(R.id.measure_sensor_detail_meteo);
		assertEquals(View.VISIBLE, meteo.getVisibility());
		assertEquals(3, meteo.getDrawable().getLevel());
	}
}
