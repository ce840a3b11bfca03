/*
 * Robolectric tests that run the app's service and main screen together and check the warning
 * cards they show. Each test calls FreshProcess.start, builds a new AppHost into the shared host
 * field, then feeds it locations, network state and pressure readings. pass advances the shadow
 * clock so the service ticks, and the checks read both Status.get() and the buttons on the
 * activity's warning cards. Buttons are found with warningButton, which gives null for a hidden
 * card. They are pressed either with performClick or, where layout matters, with tap, which sends
 * a real touch through the window.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrovio.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Warnings computed in the service's ticks, shown on the main screen's cards with their actions. */
@RunWith(RobolectricTestRunner.class)
public class WarningsTest {
	/**
	 * Runs once for the whole class, before any test builds its AppHost, so the stub servers are
	 * already up when the app first makes requests.
	 */
	@BeforeClass
	public static void servers() { StubServers.start(); }

	/**
	 * Set anew by each test; pass, warningButton and tap all read it, so they may only be called
	 * after the test has assigned it.
	 */
	private AppHost host;

	/** Seconds pass on the host's clock, the sensor giving a reading every two; the app's worker threads get a moment. */
	private void pass(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			// The clock moves before the reading is built, so every reading's timestamp already
			// includes that second.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			// Even i means a reading on the 1st, 3rd, 5th second and so on: pass(4) sends two
			// readings, pass(10) five and pass(42) twenty-one, each with the value 1003.
			if (i % 2 == 0) {
				shadowOf(host.app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(host.pressureSensor).setValues(new float[] {1003f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			}
			// Drains the main-looper work that the clock step and the reading queued, so the
			// service's tick runs inside this second.
			shadowOf(Looper.getMainLooper()).idle();
			// idle only drains the main looper, so threads off it get this real wall time instead.
			Thread.sleep(50);
		}
	}

	private TextView warningButton(int warningId) {
		View warning = host.activity.get().findViewById(warningId);
		// A card that is not VISIBLE gives null rather than its button, so assertNull on the
		// result checks that the card is hidden; for a visible card, its warning_button child is
		// cast to TextView.
		return warning.getVisibility() == View.VISIBLE ? (TextView) warning.findViewById(R.id.warning_button) : null;
	}

	@Test
	public void failedAirportSearchOffersRetry() throws InterruptedException {
		FreshProcess.start();
		host = new AppHost().start();
		// mid-Atlantic: no station within 100 miles, the search fails three times
		host.sendLocation(40.0, -40.0);
		// Ten seconds give the ticks time to run the failing searches, after which the first
		// airport card offers Retry.
		pass(10);
		TextView retry = warningButton(R.id.measure_airport_warning1);
		assertEquals(host.app.getString(R.string.barometer_warningaction_retry), retry.getText().toString());

		// moved to Turin while ticks asked for airports: Retry searches again
		host.sendLocation(45.07, 7.69);
		retry.performClick();
		// Polls at most 40 times and stops as soon as airport data exists; if none ever comes, the
		// next line fails with a NullPointerException rather than an assertion.
		for (int i = 0; i < 40 && Status.get().getCurrentAirportData() == null; i++) host.idle();
		assertEquals("LIMA", Status.get().getCurrentAirportData().mAirport.mICAO);
		// Once the retried search succeeds, the airport warning card is hidden again.
		assertNull(warningButton(R.id.measure_airport_warning1));
	}

	/** The view's bounds in the window. */
	private static Rect bounds(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Uses the window position rather than the parent-relative one, so rectangles of views in
		// different parents can be compared; the intersects and contains checks rely on this.
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** A finger's tap at the centre of the button, through the window: the button is pressed, and its action runs. */
	private void tap(View button) {
		Rect r = bounds(button);
		View window = host.activity.get().getWindow().getDecorView();
		// Down and up share this downTime; the up event is stamped 100 ms later, which makes it a
		// short tap.
		long now = SystemClock.uptimeMillis();
		// Sent to the decor view rather than the button, so the window's own hit-testing picks the
		// target; a button covered by another view or outside the window would not be pressed.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		// Android's tap timeout is 100 ms; a button inside a scrolling parent shows pressed only
		// after it, so waiting 150 ms lets the isPressed check hold either way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(button.isPressed());
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
		// On ACTION_UP, View posts its click to the main looper; this idle runs that click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The fixed 360x640 dp portrait screen gives the bounds checks below a known window size.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void offlineBothCardsOfferConnect() throws InterruptedException {
		FreshProcess.start();
		host = new AppHost().start();
		// no network; the Wi-Fi is off and the mobile data is not connected
		ShadowConnectivityManager network = shadowOf(host.app.getSystemService(ConnectivityManager.class));
		// A null active network is how ConnectivityManager reports that the device is offline.
		network.setActiveNetworkInfo(null);
		// Both network types are reported as available but DISCONNECTED, so the app sees a Wi-Fi
		// and a mobile network that exist but do not connect.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		host.app.getSystemService(WifiManager.class).setWifiEnabled(false);
		host.sendLocation(45.07, 7.69);
		// the GPS gives no altitude: after 40 s the service warns that the sea-level pressure is missing
		pass(42);
		String connect = host.app.getString(R.string.barometer_warningaction_connect);
		assertEquals(connect, warningButton(R.id.measure_airport_warning1).getText().toString());
		assertEquals(connect, warningButton(R.id.measure_sensor_warning2).getText().toString());
		assertTrue(Status.get().mWarnings.contains(Status.Warning.BAROM_NO_NETWORK));
		// the web elevation search that failed offline is over
		assertFalse(Status.get().mWebElevationSearch);

		// the grown cards stay apart and on screen, and each Connect takes a tap and opens the network settings
		MainActivity activity = host.activity.get();
		// Computed once; every card button must fall inside this rectangle.
		Rect window = bounds(activity.getWindow().getDecorView());
		assertFalse(Rect.intersects(bounds(activity.findViewById(R.id.airport_pressure_layout)),
				bounds(activity.findViewById(R.id.sensor_pressure_layout))));
		// Each button is tapped, and the started activity is then taken off the queue, so each
		// check sees only the intent from its own tap.
		for (int warning : new int[] {R.id.measure_airport_warning1, R.id.measure_sensor_warning2}) {
			TextView button = warningButton(warning);
			assertTrue(window.contains(bounds(button)));
			tap(button);
			// Any action under the android.settings. prefix passes, so the test does not pin down
			// which settings screen each card opens.
			assertTrue(shadowOf(activity).getNextStartedActivity().getAction().startsWith("android.settings."));
		}
	}

	@Test
	public void sensorLostWhileRecordingIsShownWithCloseWhichDismissesIt() throws InterruptedException {
		FreshProcess.start();
		host = new AppHost().start();
		pass(4);
		// the app is left, the service records on its own; the sensor falls silent and its watchdog reports it lost
		Intent bind = new Intent(host.app, BarometerService.class);
		// Pause then stop, the order Android uses when an activity leaves the screen; after that,
		// the service is unbound by hand.
		host.activity.pause().stop();
		host.service.get().onUnbind(bind);
		// Twelve seconds of looper time with no readings, because pass is not called here; this
		// silence is what the watchdog has to notice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertTrue(Status.get().mWarnings.contains(Status.Warning.BAROM_SENSORFAIL));

		// back in the app, with readings again: the sensor card tells of the failure, and Close dismisses it
		host.service.get().onRebind(bind);
		host.activity.start().resume();
		// pass(4) sends readings again at its 1st and 3rd seconds, so the sensor card is rebuilt
		// with live data.
		pass(4);
		TextView close = warningButton(R.id.measure_sensor_warning1);
		assertEquals(host.app.getString(R.string.dialog_close), close.getText().toString());
		close.performClick();
		host.idle();
		assertFalse(Status.get().mWarnings.contains(Status.Warning.BAROM_SENSORFAIL_ACK));
		assertNull(warningButton(R.id.measure_sensor_warning1));
	}
}
