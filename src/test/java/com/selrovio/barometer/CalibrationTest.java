/*
 * Drives calibration as the user does: the settings row or the pressure value on the main page
 * opens a CalibrationFragment dialog whose wheel holds an EditText with the pressure in the shown
 * unit. Each test records one sample, types a value into that field and clicks dialog buttons:
 * positive applies the typed pressure as an offset from the raw reading, neutral puts the sensor's
 * value back in the wheel. The checks follow the offset into Settings, the corrected pressure in
 * Status, the stored samples and the texts on screen. Every click and page change is followed by
 * idle so the dialog's and fragment's work runs before anything is read.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.selrovio.barometer.chart.CalibrationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Locale;

/** JOBS.md rows 9 and 10: calibration from the settings row and the pressure tap, through the dialog and its wheel. */
@RunWith(AppHost.Runner.class)
public class CalibrationTest {
	@Test
	public void calibrateKeepAndReset() {
		AppHost host = ChartTest.recordSamples(1);
		MainActivity activity = host.activity.get();
		PreferenceFragmentCompat prefs = openSettings(host);
		Settings settings = Settings.getInstance();
		// The raw reading and the recorded sample are kept so the corrected values can be checked
		// after calibrating and again after Reset.
		float raw = Status.get().mRawMeasuredPressure;
		PressureStats.Sample sample = PressureStats.getInstance().getLatestSample();
		float recorded = sample.getPressure();
		assertFalse(settings.hasCalibration());
		assertEquals(activity.getString(R.string.pref_calibration_summary_uncalibrated),
				prefs.findPreference("calibration").getSummary().toString());

		// the wheel shows the pressure; a typed value 2 hPa higher is the new corrected pressure
		AlertDialog dialog = openDialog(host, prefs);
		EditText field = field(dialog);
		// The field shows the user's unit, so raw hPa is converted before comparing, within one
		// display step.
		assertEquals(BarometerUnits.toPressureUnit(raw), Float.parseFloat(field.getText().toString()),
				BarometerUnits.getPressureScale());
		type(field, raw + 2f);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		// One display step converted back to hPa, the rounding the typed value may go through on
		// its way to an offset.
		float step = BarometerUnits.fromPressureUnit(BarometerUnits.getPressureScale());
		assertTrue(settings.hasCalibration());
		assertEquals(2f, settings.getCalibrationOffset(), step);
		// The offset applies to the live corrected pressure and to samples already stored alike;
		// raw 1003.2 hPa with offset 2 gives 1005.2.
		assertEquals(raw + settings.getCalibrationOffset(), Status.get().mCorrectedPressure, 1e-3f);
		assertEquals(recorded + settings.getCalibrationOffset(), sample.getPressure(), 1e-3f);
		// the settings page stays under the dialog, and its row tells the calibration at once
		assertSame(prefs, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder));
		assertTrue(prefs.findPreference("calibration").getSummary().toString()
				.startsWith(activity.getString(R.string.pref_calibration_summary).split("%s")[0]));

		// OK with nothing changed keeps the calibration
		float offset = settings.getCalibrationOffset();
		click(host, openDialog(host, prefs), DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.hasCalibration());
		assertEquals(offset, settings.getCalibrationOffset(), 0f);

		// Reset, then OK, clears it
		dialog = openDialog(host, prefs);
		// Reset alone changes only the wheel; the calibration is cleared when OK follows.
		click(host, dialog, DialogInterface.BUTTON_NEUTRAL);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(settings.hasCalibration());
		assertEquals(raw, Status.get().mCorrectedPressure, 1e-3f);
		assertEquals(recorded, sample.getPressure(), 1e-3f);
		assertEquals(activity.getString(R.string.pref_calibration_summary_uncalibrated),
				prefs.findPreference("calibration").getSummary().toString());

		// from the pressure tap on the main page, the sensor card shows the calibration at once, before
		// any new reading, and the raw pressure again after Reset
		activity.onBackPressed();
		host.idle();
		dialog = tapPressure(host);
		type(field(dialog), raw + 2f);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		// The card must show raw plus offset at once, with no new sensor reading sent.
		assertEquals(BarometerUnits.UnitFormatter.formatConvertedPressure(raw + settings.getCalibrationOffset()),
				sensorCard(activity));
		dialog = tapPressure(host);
		click(host, dialog, DialogInterface.BUTTON_NEUTRAL);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(BarometerUnits.UnitFormatter.formatConvertedPressure(raw), sensorCard(activity));
	}

	/** The dialog's refresh every 2 s leaves a typed value in the field, and OK applies it; Reset still shows the sensor's value. */
	@Test
	public void aTypedValueOutlastsTheRefresh() {
		AppHost host = ChartTest.recordSamples(1);
		float raw = Status.get().mRawMeasuredPressure;
		AlertDialog dialog = openDialog(host, openSettings(host));
		EditText field = field(dialog);
		String typed = type(field, raw + 5f);
		click(host, dialog, DialogInterface.BUTTON_NEUTRAL);
		// Within half a step, since Reset puts the sensor's value back into the field rounded only
		// to the display scale.
		assertEquals(BarometerUnits.toPressureUnit(raw), Float.parseFloat(field.getText().toString()),
				BarometerUnits.getPressureScale() / 2);

		typed = type(field, raw + 2f);
		// Five seconds on the looper covers two of the dialog's 2 s refreshes, each of which must
		// leave the typed text as it is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(typed, field.getText().toString());
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2f, Settings.getInstance().getCalibrationOffset(),
				BarometerUnits.fromPressureUnit(BarometerUnits.getPressureScale()));
	}

	/** A unit chosen on the settings page just before calibrating from its row is kept, with the calibration. */
	@Test
	public void optionsChosenBeforeCalibratingAreKept() {
		AppHost host = ChartTest.recordSamples(1);
		PreferenceFragmentCompat prefs = openSettings(host);
		ListPreference unit = prefs.findPreference("pressure_unit");
		// as the list dialog does with the user's choice: mmHg
		assertTrue(unit.callChangeListener("2"));
		unit.setValue("2");
		AlertDialog dialog = openDialog(host, prefs);
		type(field(dialog), Status.get().mRawMeasuredPressure + 2f);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		// After the calibration is saved, the settings file still holds unit 2 under
		// pressure_unit, and Settings agrees.
		assertEquals(2, host.app.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).getInt("pressure_unit", -1));
		assertEquals(2, Settings.getInstance().getPressureUnit());
		host.activity.get().onBackPressed();
		host.idle();
		assertTrue(Settings.getInstance().hasCalibration());
		assertTrue(sensorCard(host.activity.get()).endsWith("mmHg"));
	}

	private static PreferenceFragmentCompat openSettings(AppHost host) {
		MainActivity activity = host.activity.get();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		host.idle();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	private static EditText field(AlertDialog dialog) {
		return CsvExportTest.find(dialog.findViewById(R.id.calib_manual_pressure_wheel), EditText.class);
	}

	/** Types the pressure, in the shown unit, in the wheel's field; returns the text. */
	private static String type(EditText field, float hPa) {
		// Three decimals in the US locale keep a dot as separator under any default locale; 1005.2
		// hPa shown in hPa types as 1005.200.
		String text = String.format(Locale.US, "%.3f", BarometerUnits.toPressureUnit(hPa));
		field.requestFocus();
		field.setText(text);
		return text;
	}

	private static String sensorCard(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.measure_sensor_pressure_value)).getText().toString().trim();
	}

	private static AlertDialog openDialog(AppHost host, PreferenceFragmentCompat prefs) {
		prefs.findPreference("calibration").performClick();
		return shownDialog(host);
	}

	/** Taps the corrected pressure in the sensor card on the main page, opening the card first. */
	private static AlertDialog tapPressure(AppHost host) {
		MainActivity activity = host.activity.get();
		// The pressure view exists only while the sensor card is expanded, so a collapsed card is
		// opened first.
		if (activity.findViewById(R.id.measure_sensor_pressure) == null) {
			activity.findViewById(R.id.sensor_pressure_layout).performClick();
			host.idle();
		}
		activity.findViewById(R.id.measure_sensor_pressure).performClick();
		return shownDialog(host);
	}

	private static AlertDialog shownDialog(AppHost host) {
		host.idle();
		// The dialog comes from the CalibrationFragment found under the tag calibration, whichever
		// page opened it.
		CalibrationFragment fragment = (CalibrationFragment) host.activity.get().getSupportFragmentManager()
				.findFragmentByTag("calibration");
		return (AlertDialog) fragment.getDialog();
	}

	private static void click(AppHost host, AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.idle();
	}
}
