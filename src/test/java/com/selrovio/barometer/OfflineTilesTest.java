/*
 * Exercises the offline elevation tiles: a missing tile downloaded through WorkManager and stored;
 * a tile on disk read at once by bilinear interpolation that leaves voids out; a variation scaled
 * to a radius; a water cell answered from the area map; and a user-requested tile listed with the
 * server's size before any download. writeTile builds the zipped HGT files the tests read.
 * startWorkManager and onlineHost set up the library state and network that the download path
 * needs. Results that come from other threads are awaited by idling the main looper with short
 * sleeps.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.selrovio.barometer.elevation.DemTile;
import com.selrovio.barometer.elevation.FetchPolicy;
import com.selrovio.barometer.elevation.HgtReader;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.barometer.elevation.LatLng;
import com.selrovio.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTilesTest {
	/**
	 * WorkManager as the manifest's provider starts it with each process: the default configuration, on this
	 * test's application (Robolectric keeps the library's statics from earlier tests of the sandbox).
	 */
	private static void startWorkManager() {
		Configuration configuration = new Configuration.Builder().build();
		// Clearing the static Trackers instance lets the new WorkManagerImpl build trackers for
		// this test's application, not one left from an earlier test.
		Trackers.setInstance(null);
		WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
				new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
	}

	/** A validated network, which WorkManager's network constraint asks of the host. */
	private static void onlineHost() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** A zipped HGT tile of these samples (a square, rows north to south): a stored entry with its size set. */
	static void writeTile(File file, int... samples) throws Exception {
		// Two bytes per sample, big-endian as ByteBuffer is by default; for example, 9 samples
		// give 18 bytes. The casts keep only the low 16 bits, and -32768 fits exactly.
		ByteBuffer hgt = ByteBuffer.allocate(2 * samples.length);
		for (int sample : samples) {
			hgt.putShort((short) sample);
		}
		CRC32 crc = new CRC32();
		crc.update(hgt.array());
		// The entry is the file's name without .zip; for example, N46E008.hgt.zip holds
		// N46E008.hgt.
		ZipEntry entry = new ZipEntry(file.getName().replace(".zip", ""));
		// ZipOutputStream requires a STORED entry's size and CRC before putNextEntry, and throws
		// ZipException if they are missing.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(hgt.capacity());
		entry.setCrc(crc.getValue());
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(entry);
			zip.write(hgt.array());
		}
	}

	@Test
	public void missingTileIsDownloadedThroughWorkManagerStoredAndRead() throws Exception {
		onlineHost();
		startWorkManager();
		List<HgtReader.Result> results = new ArrayList<>();
		HgtReader.Listener listener = results::add;
		HgtReader reader = new HgtReader();
		reader.setListener(listener);

		// With no tile on disk and the DOWNLOAD policy, the call returns Downloading at once; the
		// OK result comes later through the listener.
		assertEquals(HgtReader.ResultStatus.Downloading, reader.requestElevation(new LatLng(45.5, 7.3), 100, FetchPolicy.DOWNLOAD).status);
		// Waits at most 300 rounds of 50 ms, about 15 s, for the listener to receive a result.
		for (int i = 0; i < 300 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(HgtReader.ResultStatus.OK, results.get(0).status);
		assertEquals(StubServers.elevation(45.5, 7.3), results.get(0).elevation, 1e-6);
		assertTrue(new File(HgtRepo.demDir(), "N45E007.hgt.zip").exists());
	}

	@Test
	public void tileOnDiskIsReadAtOnceAndWaterCellsAreConstant() throws Exception {
		startWorkManager();
		// 3 x 3 samples 0.5 degree apart, rows north to south, a void in the south-west corner
		writeTile(new File(HgtRepo.demDir(), "N46E008.hgt.zip"), 300, 400, 500, 200, 300, 400, -32768, 200, 300);
		HgtReader reader = new HgtReader();

		// Samples are 0.5 degree apart, so (46.3, 8.1) lies 0.6 of a cell north and 0.2 east of
		// the void corner. That corner's weight, 0.8 × 0.4 = 0.32, is dropped, and the other
		// weights 0.08, 0.48 and 0.12 are divided by their sum, 0.68. This gives (16 + 96 + 36) /
		// 0.68 ≈ 217.6.
		HgtReader.Result result = reader.requestElevation(new LatLng(46.3, 8.1), 0, FetchPolicy.DOWNLOAD);
		assertEquals(HgtReader.ResultStatus.OK, result.status);
		// bilinear over the three corners with data, weights 0.08, 0.48, 0.12
		assertEquals((0.08 * 200 + 0.48 * 200 + 0.12 * 300) / 0.68, result.elevation, 1e-9);
		// the Caspian Sea, water on the world-area map, at its level
		assertEquals(-29, reader.requestElevation(new LatLng(42.5, 50.5), 0, FetchPolicy.CACHED).elevation, 0);
	}

	@Test
	public void variationSpansTheRadiusOnly() throws Exception {
		startWorkManager();
		// rising 200 m a degree to the north
		writeTile(new File(HgtRepo.demDir(), "N47E008.hgt.zip"), 200, 200, 200, 100, 100, 100, 0, 0, 0);
		// The tile's centre is the middle sample, 100. The slope is 200 m over the one-degree
		// distance from (47, 8) to (48, 8), about 111 km, so over the 500 m radius the variation
		// is about 0.9 m.
		HgtReader.Result result = new HgtReader().requestElevation(new LatLng(47.5, 8.5), 500, FetchPolicy.CACHED_VARIATION);
		assertEquals(100, result.elevation, 1e-9);
		assertEquals(200.0 * 500 / new LatLng(47, 8).distanceTo(48, 8), result.variation, 1e-6);
	}

	/** A tile the user asks for is listed with the size the tile server gives for it, before any download. */
	@Test
	public void userTileIsListedWithItsRemoteSize() throws Exception {
		// no network for WorkManager, which holds the download back; the size probe goes to the server at once
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		startWorkManager();
		HgtRepo.UserTilesViewModel model = new HgtRepo.UserTilesViewModel();
		// Waits for the view model's list to be published once before the request, so later
		// changes show in the same LiveData.
		for (int i = 0; i < 100 && model.getUserTileList().getValue() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		DemTile.TileLatLng tile = new DemTile.TileLatLng(45.5, 7.3);
		HgtRepo.getInstance().requestTile(tile, HgtRepo.Mode.USER);
		// The expected size is the byte count the tile's own URL serves.
		long served = new URL("http://localhost:" + StubServers.DEFAULT_PORT + "/hgt/s3/N45E007.hgt.zip").openStream().readAllBytes().length;
		long listed = 0;
		for (int i = 0; i < 100 && listed <= 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			List<HgtRepo.UserTile> tiles = model.getUserTileList().getValue();
			// An empty list, or a size not yet probed (0 or less), keeps the loop going.
			listed = tiles.isEmpty() ? 0 : tiles.get(0).mFileSize;
		}
		assertEquals(served, listed);
		// the repo outlives the test in this process
		HgtRepo.getInstance().removeUserTiles(Collections.singletonList(tile));
	}
}
