/*
 * Sets up a Robolectric app the way a device would before a test drives it. start grants the
 * location permissions, adds a pressure sensor, rebuilds WorkManager, creates the service and
 * hands its binder to bindService, then sets up MainActivity. sendPressure and sendLocation feed
 * readings into that running app, and each ends with idle so the main looper and the app's worker
 * threads catch up before a test asserts. start must run first, since both senders use the sensor
 * and service it creates.
 */
package com.selrovio.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.android.gms.location.LocationResult;
import com.selrovio.stubs.StubServers;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;

/**
 * Plays the host's part, as a phone does for the app: the location permission the user
 * grants, a pressure sensor, the service created and handed to bindService, the launcher activity, a location
 * fix delivered as the fused provider delivers it.
 */
public class AppHost {
	/** Robolectric's runner with the stub servers started first, before the application asks them at its start. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			StubServers.start();
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public Sensor pressureSensor;
	public ServiceController<BarometerService> service;
	public ActivityController<MainActivity> activity;

	/** The permissions and a pressure sensor; then the service and the launcher activity (the stub servers are up). */
	public AppHost start() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(pressureSensor);
		// the manifest's WorkManager provider, which the platform starts with the process (a new process each test)
		WorkManagerImpl.setDelegate(null);
		Robolectric.setupContentProvider(WorkManagerInitializer.class);
		service = Robolectric.buildService(BarometerService.class).create();
		// Any bindService for this component now receives this binder, so MainActivity connects to
		// the very service instance the test holds in service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BarometerService.class),
				service.get().onBind(new Intent(app, BarometerService.class)));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return this;
	}

	public void sendPressure(float hPa) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(pressureSensor).setValues(new float[] {hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		idle();
	}

	public void sendLocation(double lat, double lon) {
		// The provider name and the EXTRA_LOCATION_RESULT extra match what the fused location
		// provider delivers, so the service takes this as a normal fix under the intent_location
		// action.
		Location loc = new Location("fused");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10f);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Intent intent = new Intent(app, BarometerService.class).setAction("intent_location")
				.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(loc)));
		// Delivers the intent through onStartCommand with flags 0 and start id 1, as the host
		// would for a started service.
		service.withIntent(intent).startCommand(0, 1);
		idle();
	}

	/** Lets half a second pass on the main looper, waiting a little for the app's worker threads. */
	public void idle() {
		// Ten rounds of 50 ms on the looper plus 50 ms of real sleep: looper time moves 500 ms
		// while worker threads get about 500 ms of wall time, and the last idle runs whatever they
		// posted meanwhile.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
