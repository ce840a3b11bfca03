/*
 * Checks the pressure history chart drawn with AChartEngine: recorded samples appear in its sensor
 * series, a touch shows a marker line with the value, the range picker refuses spans over 48
 * hours, and the sensor checkbox keeps its choice while the sensor is off. recordSamples,
 * openChart, chart and visibleHours are shared helpers; CalibrationTest also calls recordSamples.
 * The chart is the GraphicalView placed first in chart_layout, and each test starts a fresh
 * process and host.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.selrovio.utils.widget.FabSpeedDial;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/** JOBS.md row 7: the pressure history chart. */
@RunWith(AppHost.Runner.class)
public class ChartTest {
	/** Records samples from sensor readings; the clock here is the machine's, so the earlier ones are aged 6 minutes each round. */
	static AppHost recordSamples(int count) {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		for (int i = 0; i < count; i++) {
			for (PressureStats.Sample sample : PressureStats.getInstance().getSamples())
				sample.setTime(sample.getTime() - 6 * 60000L);
			// One round is three readings of 1003.2 hPa, 2 s apart on Robolectric's clock, each
			// followed by the host's idle.
			for (int j = 0; j < 3; j++) {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
				host.sendPressure(1003.2f);
			}
		}
		return host;
	}

	static MainActivity openChart(AppHost host) {
		MainActivity activity = host.activity.get();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chart, 0);
		host.idle();
		return activity;
	}

	static TimeChart chart(MainActivity activity) {
		FrameLayout layout = activity.findViewById(R.id.chart_layout);
		return (TimeChart) ((GraphicalView) layout.getChildAt(0)).getChart();
	}

	/** The visible span of the time axis, in hours. */
	static double visibleHours(MainActivity activity) {
		TimeChart chart = chart(activity);
		double start = chart.toRealPoint(chart.getScreen().left, 0)[0];
		double end = chart.toRealPoint(chart.getScreen().right, 0)[0];
		// The axis holds milliseconds, so the difference is divided by 3600000; a 24-hour view
		// gives 24.
		return (end - start) / 3600000.0;
	}

	@Test
	public void recordedSamplesShowAndTheSensorBoxSwitchesTheirSeries() {
		AppHost host = recordSamples(3);
		ArrayList<PressureStats.Sample> samples = PressureStats.getInstance().getSamples();
		assertTrue(samples.size() >= 3);
		MainActivity activity = openChart(host);
		// Series 1 is the sensor's pressure; it holds the samples only while the sensor box is
		// checked.
		XYSeries sensor = chart(activity).getDataset().getSeriesAt(1);
		CompoundButton box = activity.findViewById(R.id.cb_sensor_pressure);
		assertTrue(box.isEnabled());
		assertEquals(box.isChecked() ? samples.size() : 0, sensor.getItemCount());

		if (!box.isChecked()) box.performClick();
		assertEquals(samples.size(), sensor.getItemCount());
		float factor = BarometerUnits.getPressureFactor();
		for (int i = 0; i < samples.size(); i++) {
			assertEquals(samples.get(i).getTime(), (long) sensor.getX(i));
			// Points are plotted in the display unit, so each stored hPa is multiplied by the
			// pressure factor before comparing.
			assertEquals(samples.get(i).getPressure() * factor, sensor.getY(i), 1e-3);
		}

		// a finger on the last sample shows the vertical line with its value; lifting it hides them
		TimeChart chart = chart(activity);
		View view = ((FrameLayout) activity.findViewById(R.id.chart_layout)).getChildAt(0);
		int last = sensor.getItemCount() - 1;
		double start = chart.toRealPoint(chart.getScreen().left, 0)[0], end = chart.toRealPoint(chart.getScreen().right, 0)[0];
		// Maps the sample's time to a screen x by its share of the visible span: a time two-thirds
		// along the span lands two-thirds across the screen width, offset by the left edge.
		float x = (float) (chart.getScreen().left + (sensor.getX(last) - start) / (end - start) * chart.getScreen().width());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, chart.getScreen().centerY(), 0));
		// The touch adds a fifth series, index 4, the vertical line; its second point sits at the
		// touched sample's time and its first annotation is that sample's formatted pressure.
		XYSeries line = chart.getDataset().getSeriesAt(4);
		assertEquals(sensor.getX(last), line.getX(1), 0);
		assertEquals(BarometerUnits.UnitFormatter.formatPressure((float) sensor.getY(last)), line.getAnnotationAt(0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getScreen().centerY(), 0));
		// Lifting the finger removes the line again, leaving the four series there were before.
		assertEquals(4, chart.getDataset().getSeriesCount());

		box.performClick();
		assertEquals(0, sensor.getItemCount());
	}

	@Test
	public void aRangeOver48HoursIsRefusedForTheFreeLevelWithABanner() {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		MainActivity activity = openChart(host);
		// A fresh chart opens on a 24-hour range.
		assertEquals(24, visibleHours(activity), 0.01);

		FabSpeedDial picker = activity.findViewById(R.id.chart_range_picker);
		// The speed dial's first child is the column of range items, shown when the main button is
		// clicked.
		ViewGroup column = (ViewGroup) picker.getChildAt(0);
		picker.getMainFab().performClick();
		assertEquals(View.VISIBLE, column.getVisibility());
		// the first item added is the longest range, 7 days
		((ViewGroup) column.getChildAt(0)).getChildAt(1).performClick();
		host.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
		assertEquals(activity.getString(R.string.chart_range_warning),
				((TextView) activity.findViewById(R.id.banner_text)).getText().toString());
		// The refused range leaves the chart on the 24 hours it had.
		assertEquals(24, visibleHours(activity), 0.01);

		// 12 hours, the fifth item, is allowed
		picker.getMainFab().performClick();
		((ViewGroup) column.getChildAt(4)).getChildAt(1).performClick();
		host.idle();
		assertEquals(12, visibleHours(activity), 0.01);
	}

	@Test
	public void theSensorChoiceIsKeptWhileTheSensorIsOff() {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		CompoundButton box = openChart(host).findViewById(R.id.cb_sensor_pressure);
		if (!box.isChecked()) box.performClick();

		// With the sensor off the box is disabled and unchecked, yet turning the sensor back on
		// shows it checked again.
		setSensorEnabled(host, false);
		box = openChart(host).findViewById(R.id.cb_sensor_pressure);
		assertFalse(box.isEnabled());
		assertFalse(box.isChecked());

		setSensorEnabled(host, true);
		box = openChart(host).findViewById(R.id.cb_sensor_pressure);
		assertTrue(box.isChecked());
	}

	private static void setSensorEnabled(AppHost host, boolean enabled) {
		// commit writes synchronously, so reloadSettings on the next line reads the new value.
		host.app.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).edit()
				.putBoolean("sensor_enabled", enabled).commit();
		Settings.getInstance().reloadSettings();
	}
}
