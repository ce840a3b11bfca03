package com.selrovio.barometer.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.WorkManagerInitializer;

import com.selrovio.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTilesTest {
	@Test
	public void missingTileIsDownloadedThroughWorkManagerAndRead() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		StubServers.start();
		androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().setMinimumLoggingLevel(android.util.Log.VERBOSE).build());
		List<HgtReader.Result> results = new ArrayList<>();
		HgtReader.Listener listener = results::add;
		HgtReader reader = new HgtReader();
		reader.setListener(listener);

		LatLng point = new LatLng(45.5, 7.3);
		assertEquals(HgtReader.ResultStatus.Downloading, reader.requestElevation(point, 100, FetchPolicy.DOWNLOAD).status);
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("PROBE infos " + androidx.work.WorkManager.getInstance().getWorkInfosByTag("HtgDownload_CACHE").get());
		System.out.println("PROBE " + results.size() + " " + (results.isEmpty() ? "" : results.get(0).status + " " + results.get(0).elevation));
		assertEquals(HgtReader.ResultStatus.OK, results.get(0).status);
		assertEquals(StubServers.elevation(45.5, 7.3), results.get(0).elevation, 1e-6);
		assertTrue(new File(HgtRepo.demDir(), "N45E007.hgt.zip").exists());
	}
}
