/*
 * Runs BarometerService with no client bound, as after the user leaves the app, and checks its
 * jobs and modes. appLeft grants permissions, adds a sensor, creates the service, binds and
 * unbinds it once and lets three seconds pass. pass advances Robolectric's clock one second at a
 * time, running the main looper after each step. runJob plays the host: it checks the service
 * stopped itself, destroys it, runs the pending job through BridgeJobService and creates a new
 * service from the intent that job started. Results are read from Status, PressureStats and
 * BarometerService.getState, which outlive any one service instance.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;
import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.barometer.receivers.LocationReceiver;
import com.selrovio.stubs.StubServers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/** The service with no client bound, as the host runs it: jobs, broadcasts, the sensor. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRecordingTest {
	@BeforeClass
	public static void servers() { StubServers.start(); }

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same Intent object is passed to onBind and onUnbind, here and in the last test.
	 */
	private final Intent bind = new Intent(app, BarometerService.class);
	private Sensor sensor;
	private ServiceController<BarometerService> service;

	/** Recording is on (the default); the user granted location and the app holds FOREGROUND_SERVICE; the app was left. */
	@Before
	public void appLeft() {
		FreshProcess.start();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.FOREGROUND_SERVICE);
		sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
		service = Robolectric.buildService(BarometerService.class).create();
		service.get().onBind(bind);
		service.get().onUnbind(bind);
		pass(3);
	}

	private void pass(int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void sendPressure(float hPa) {
		// Feeds the same value twice, 2 s apart, and advances 5 s in all, with the looper run at
		// each second.
		for (int i = 0; i < 2; i++) {
			pass(2);
			shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] {hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
		pass(1);
	}

	private JobInfo pendingJob(String action) {
		for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
			// Jobs are told apart by the IntentAction string in their extras, the action the job
			// will start the service with.
			if (action.equals(job.getExtras().getString("IntentAction"))) return job;
		}
		// No pending job for the action returns null, so callers then fail on the first use of the
		// result.
		return null;
	}

	/** The service stopped itself and the host destroyed it; the job is due: the host runs it, and starts what it starts. */
	private BarometerService runJob(String action) {
		// Fails if the service is still running, which means no job would be needed to wake it.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		shadowOf(app).clearStartedServices();
		assertTrue(startJob(action));
		// The intent the job started builds the new service, which gets its start command as the
		// host would deliver it.
		service = Robolectric.buildService(BarometerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	/** The host runs the job that is pending for the action; true while the job still runs. */
	private boolean startJob(String action) {
		JobInfo job = pendingJob(action);
		// Only the job id and its two extras bundles are filled in; onStartJob's result tells
		// whether the job keeps running.
		return Robolectric.buildService(BridgeJobService.class).create().get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
				null, 0, false, false, false, null, null, null));
	}

	@Test
	public void timerJobRecordsASampleUnderTheForegroundNotification() {
		sendPressure(1003.2f);
		assertEquals(BarometerService.Mode.Sampling_Waiting, BarometerService.getState().mode);
		// After the first reading the service has stored one sample and waits for its timer.
		assertEquals(1, PressureStats.getInstance().getSamples().size());
		// Robolectric's clock does not move the app's wall clock: three hours pass for the stored reading
		Status.get().mPressureTime -= 3 * 3600000L;
		// The stored sample is moved back with mPressureTime so the two agree on when the last
		// reading was taken.
		PressureStats.getInstance().getLatestSample().setTime(Status.get().mPressureTime);

		BarometerService woken = runJob("intent_timer");
		// The timer job put the service back to active sampling, under a foreground notification.
		assertEquals(BarometerService.Mode.Sampling_Active, BarometerService.getState().mode);
		assertNotNull(shadowOf(woken).getLastForegroundNotification());

		sendPressure(1004.0f);
		assertEquals(2, PressureStats.getInstance().getSamples().size());
		// the reader smooths from the earlier reading; the new sample is the 1004 one, not the 1003.2 one
		assertEquals(1004.0f, PressureStats.getInstance().getLatestSample().getPressure(), 0.1f);
		assertEquals(BarometerService.Mode.Sampling_Waiting, BarometerService.getState().mode);
		// Once the new sample is stored the service leaves the foreground and schedules the next
		// timer job more than two hours ahead.
		assertTrue(shadowOf(woken).isForegroundStopped());
		assertTrue(pendingJob("intent_timer").getMinLatencyMillis() > 2 * 3600000L);
	}

	@Test
	public void locationBroadcastReachesTheServiceThroughTheJobBridge() {
		sendPressure(1003.2f);
		Location fix = new Location("fused");
		fix.setLatitude(45.07);
		fix.setLongitude(7.69);
		fix.setAccuracy(20f);
		fix.setTime(System.currentTimeMillis());
		// as the fused provider delivers to the PendingIntent the service registered
		app.sendBroadcast(new Intent(app, LocationReceiver.class).setAction("intent_location")
				.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix))));
		// Runs LocationReceiver, which leaves an intent_location job pending for the service.
		shadowOf(Looper.getMainLooper()).idle();

		runJob("intent_location");
		// The fix reaches Status only through the job and the service it started.
		assertEquals(45.07, Status.get().lastLocation.getLatitude(), 1e-6);
		assertEquals(7.69, Status.get().lastLocation.getLongitude(), 1e-6);
	}

	@Test
	public void lostSensorIsLeftAloneForAnHour() {
		// no reading comes: the reader's 10 s watchdog reports the sensor lost
		pass(11);
		assertTrue(Status.get().mWarnings.contains(Status.Warning.BAROM_SENSORFAIL));
		assertEquals(BarometerService.Mode.Sampling_Waiting, BarometerService.getState().mode);
		// the barometer failure blocks for its own small period, one hour
		assertTrue(pendingJob("intent_timer").getMinLatencyMillis() > 3500000L);
	}

	@Test
	public void aJobDueWhenTheServiceIsIdleEndsAtOnce() {
		// The location mode change queues an intent_locmodechanged job that runs later, after
		// recording has been turned off.
		app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// recording is turned off before the job runs: the service goes idle, the job starts nothing and is not kept running
		Settings.getInstance().setRecordingEnabled(false);
		// A bind and unbind with three seconds passing is what takes the service to Idle with
		// recording off.
		service.get().onBind(bind);
		service.get().onUnbind(bind);
		pass(3);
		assertEquals(BarometerService.Mode.Idle, BarometerService.getState().mode);
		shadowOf(app).clearStartedServices();
		// false means the job finished at once, and no service start was requested for it.
		assertFalse(startJob("intent_locmodechanged"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
