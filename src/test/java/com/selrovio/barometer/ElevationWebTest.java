/*
 * Shows an elevation falling through from an offline tile that holds only voids to the USGS web
 * source. That web elevation then sets the current altitude and, together with the corrected
 * pressure, the sea-level pressure shown on the detail card. The test then sets a GPS altitude of
 * the same goodness and calls updateAltitude, showing that a GPS value older than the web one is
 * not taken and one 7 minutes newer is.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevationWebTest {
	@Test
	public void offlineTileWithoutDataThenUsgsGivesReferenceAltitudeAndMsl() throws Exception {
		FreshProcess.start();
		// Mount Hamilton; the offline source, first in Settings, holds a tile of voids there
		OfflineTilesTest.writeTile(new File(HgtRepo.demDir(), "N37W122.hgt.zip"), -32768, -32768, -32768, -32768);
		AppHost host = new AppHost().start();
		for (int i = 0; i < 3; i++) {
			host.sendPressure(930.5f);
		}
		host.sendLocation(37.34, -121.64);
		Status s = Status.get();
		// Idles at most 20 rounds until the web elevation arrives; if it never does, reading
		// mWebSource below fails on null.
		for (int i = 0; i < 20 && s.mWebElevation == null; i++) {
			host.idle();
		}

		float altitude = (float) StubServers.elevation(37.34, -121.64);
		assertEquals(ElevationWebService.Sources.USGS, s.mWebElevation.mWebSource);
		assertEquals(altitude, s.mCurrentAltitude, 0.01f);
		assertEquals(Status.AltitudeSource.Web, s.mCurrentAltitudeSource);
		// The expected value uses the app's own formula with the served elevation, so what is
		// checked is that Status fed it the right inputs.
		float msl = PressureSensorReader.seaLevelPressure(s.mCorrectedPressure, altitude);
		assertEquals(msl, s.mSeaLevelPressure, 0.01f);
		host.activity.get().findViewById(R.id.sensor_pressure_layout).performClick();
		host.idle();
		TextView mslView = host.activity.get().findViewById(R.id.measure_sensor_mslpressure);
		assertEquals(BarometerUnits.UnitFormatter.formatConvertedPressure(msl), mslView.getText().toString());

		// a GPS altitude as good as the web one: 9 minutes older than it, it is not used; 7 minutes newer, it is
		s.mGpsAltitude.set(s.mWebElevationGoodness, altitude + 50, 0, 0, s.mWebElevation.mMeasureTime - 9 * 60000L);
		s.updateAltitude();
		assertEquals(Status.AltitudeSource.Web, s.mCurrentAltitudeSource);
		// Shifting the web time back 8 minutes puts the next GPS time 7 minutes after the shifted
		// web time, which is 1 minute before the original one.
		s.mWebElevation.mMeasureTime -= 8 * 60000L;
		s.mGpsAltitude.set(s.mWebElevationGoodness, altitude + 50, 0, 0, s.mWebElevation.mMeasureTime + 7 * 60000L);
		s.updateAltitude();
		assertEquals(Status.AltitudeSource.Gps, s.mCurrentAltitudeSource);
	}
}
