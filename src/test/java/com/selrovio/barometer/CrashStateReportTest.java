/*
 * Checks that an uncaught exception on any thread, once the app and BarometerService are up, is
 * recorded as Crashlytics keys (service status, pressure status, settings, and a NULL token) and
 * still reaches the default handler that was installed before the app. The @BeforeClass handler
 * plays that earlier handler and collects what it receives.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.crashlytics.android.Crashlytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashStateReportTest {
	/**
	 * Synchronized because the handler adds from the crashing thread while the test thread reads
	 * the list; join guarantees the add has happened first.
	 */
	private static final List<Throwable> reachedPrevious = Collections.synchronizedList(new ArrayList<Throwable>());

	/** The handler the platform has installed before the app starts. */
	@BeforeClass
	public static void installPreviousHandler() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reachedPrevious.add(e));
	}

	@Test
	public void uncaughtExceptionRecordsStateAndReachesPreviousHandler() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildService(BarometerService.class).create();
		// Cleared so that the asserted keys can only come from this crash, not from the service's
		// start.
		Crashlytics.keys.clear();
		RuntimeException crash = new RuntimeException("crash");
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		thread.join();

		assertTrue(reachedPrevious.contains(crash));
		assertTrue(Crashlytics.keys.containsKey("SERVICESTATUS_CurrentMode"));
		assertTrue(Crashlytics.keys.containsKey("STATUS_Pressure"));
		assertTrue(((String) Crashlytics.keys.get("Settings")).contains("LogLevel"));
		assertEquals("NULL", Crashlytics.keys.get("FirebaseTokenId"));
	}
}
