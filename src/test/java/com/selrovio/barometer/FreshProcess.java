/*
 * Resets the static fields of Status, Settings, PressureStats, BarometerService and
 * BridgeJobService to null through reflection, so a test does not start with instances left by an
 * earlier one.
 */
package com.selrovio.barometer;

import com.selrovio.barometer.receivers.BridgeJobService;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs the tests of a JVM in one class loader, so the app's singletons of an earlier test (its Status,
 * Settings, samples, running service and cached JobScheduler) would outlive it; a phone starts each run as a new
 * process, and this drops them. Call it first in a test.
 */
final class FreshProcess {
	static void start() {
		// Fields are named by string, so renaming one of these statics makes this reset fail at
		// run time instead of at compile time.
		ReflectionHelpers.setStaticField(Status.class, "instance", null);
		ReflectionHelpers.setStaticField(Settings.class, "instance", null);
		ReflectionHelpers.setStaticField(PressureStats.class, "instance", null);
		ReflectionHelpers.setStaticField(BarometerService.class, "instance", null);
		ReflectionHelpers.setStaticField(BridgeJobService.class, "jobScheduler", null);
	}
}
