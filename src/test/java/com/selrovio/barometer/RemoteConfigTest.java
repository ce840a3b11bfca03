/*
 * Checks that the config the app fetches from the stub server at startup is applied to Settings:
 * the own HGT server URL, the offline tile limit, and the order of elevation sources, where one
 * served source is dropped and another is moved next to SRTM1.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

	/** Up before the app starts, which asks it for the config. */
	@BeforeClass
	public static void startServer() {
		// Started once per class, before the app of any test exists.
		StubServers.start();
	}

	@Test
	public void servedConfigChangesSettings() throws Exception {
		String servedUrl = "http://localhost:" + StubServers.DEFAULT_PORT + "/hgt/own/cfg/";
		Settings settings = Settings.getInstance();
		// Polls at most 200 rounds of 50 ms, about 10 s, idling the main looper, because the
		// config arrives asynchronously.
		for (int i = 0; i < 200 && !servedUrl.equals(settings.getHgtOwnServerUrl()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(servedUrl, settings.getHgtOwnServerUrl());
		assertEquals(4, settings.getOfflineTilesMaxCount());
		// Served: SRTM1 at priority 3, SRTM3 dropped (-1), MapQuest at 4.
		List<ElevationWebService.Sources> sources = Arrays.asList(settings.getElevationSources());
		// The source served at priority 4 must sit right after the one served at 3, so the list
		// follows the served priorities.
		assertEquals(sources.indexOf(ElevationWebService.Sources.GEONAMES_SRTM1) + 1, sources.indexOf(ElevationWebService.Sources.MAPQUEST));
		assertFalse(sources.contains(ElevationWebService.Sources.GEONAMES_SRTM3));
	}
}
