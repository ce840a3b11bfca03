package com.selrovio.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.stubs.StubServers;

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

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecordingTest {
	@BeforeClass
	public static void servers() { StubServers.start(); }

	final Application app = RuntimeEnvironment.getApplication();
	Sensor sensor;

	void pass(int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void probe(String what) {
		Status s = Status.get();
		JobScheduler js = app.getSystemService(JobScheduler.class);
		StringBuilder jobs = new StringBuilder();
		for (JobInfo j : js.getAllPendingJobs()) jobs.append(j.getExtras().getString("IntentAction")).append('@').append(j.getMinLatencyMillis()).append(' ');
		System.out.println("PROBE " + what + " mode=" + BarometerService.getState().mode + " need=" + s.mPressureNeed + " samples=" + PressureStats.getInstance().getSamples().size()
			+ " jobs=" + jobs + " notifs=" + shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().size() + " warnings=" + s.mWarnings + " loc=" + s.mLocalizationStatus);
	}

	@Test
	public void probeCycle() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
		sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
		ServiceController<BarometerService> service = Robolectric.buildService(BarometerService.class).create();
		service.get().onBind(new Intent(app, BarometerService.class));
		service.get().onUnbind(new Intent(app, BarometerService.class));
		pass(5);
		probe("after unbind");
		sendPressure(1003.2f);
		pass(3);
		sendPressure(1003.2f);
		pass(3);
		probe("after pressure");
		System.out.println("PROBE stopped=" + shadowOf(service.get()).isStoppedBySelf() + " fg=" + shadowOf(service.get()).getLastForegroundNotification());
		service.destroy();
		shadowOf(app).clearStartedServices();
		JobScheduler js = app.getSystemService(JobScheduler.class);
		ShadowSystemClock.advanceBy(Duration.ofHours(3));
		for (JobInfo j : js.getAllPendingJobs()) {
			JobParameters p = new JobParameters(null, null, j.getId(), j.getExtras(), j.getTransientExtras(), null, 0, false, false, false, null, null, null);
			boolean r = Robolectric.buildService(BridgeJobService.class).create().get().onStartJob(p);
			System.out.println("PROBE job " + j.getExtras().getString("IntentAction") + " -> " + r);
		}
		Intent next = shadowOf(app).getNextStartedService();
		System.out.println("PROBE started " + next);
		ServiceController<BarometerService> s2 = Robolectric.buildService(BarometerService.class, next).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		probe("after timer");
		System.out.println("PROBE fg=" + shadowOf(s2.get()).getLastForegroundNotification());
		sendPressure(1004.0f);
		pass(3);
		sendPressure(1004.0f);
		pass(3);
		probe("after 2nd pressure");
	}

	void sendPressure(float hPa) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
