package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.selrovio.barometer.chart.CalibrationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Locale;

/** JOBS.md row 9: calibration from the settings row, through the dialog and its wheel. */
@RunWith(AppHost.Runner.class)
public class CalibrationTest {
	@Test
	public void calibrateKeepAndReset() {
		AppHost host = ChartTest.recordSamples(1);
		MainActivity activity = host.activity.get();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		host.idle();
		PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_placeholder);
		Settings settings = Settings.getInstance();
		float raw = Status.get().mRawMeasuredPressure;
		PressureStats.Sample sample = PressureStats.getInstance().getLatestSample();
		float recorded = sample.getPressure();
		assertFalse(settings.hasCalibration());
		assertEquals(activity.getString(R.string.pref_calibration_summary_uncalibrated),
				prefs.findPreference("calibration").getSummary().toString());

		// the wheel shows the pressure; a typed value 2 hPa higher is the new corrected pressure
		AlertDialog dialog = openDialog(host, prefs);
		EditText field = CsvExportTest.find(dialog.findViewById(R.id.calib_manual_pressure_wheel), EditText.class);
		assertEquals(BarometerUnits.toPressureUnit(raw), Float.parseFloat(field.getText().toString()),
				BarometerUnits.getPressureScale());
		field.requestFocus();
		field.setText(String.format(Locale.US, "%.3f", BarometerUnits.toPressureUnit(raw + 2f)));
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		float step = BarometerUnits.fromPressureUnit(BarometerUnits.getPressureScale());
		assertTrue(settings.hasCalibration());
		assertEquals(2f, settings.getCalibrationOffset(), step);
		assertEquals(raw + settings.getCalibrationOffset(), Status.get().mCorrectedPressure, 1e-3f);
		assertEquals(recorded + settings.getCalibrationOffset(), sample.getPressure(), 1e-3f);
		assertTrue(prefs.findPreference("calibration").getSummary().toString()
				.startsWith(activity.getString(R.string.pref_calibration_summary).split("%s")[0]));

		// OK with nothing changed keeps the calibration
		float offset = settings.getCalibrationOffset();
		click(host, openDialog(host, prefs), DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.hasCalibration());
		assertEquals(offset, settings.getCalibrationOffset(), 0f);

		// Reset, then OK, clears it
		dialog = openDialog(host, prefs);
		click(host, dialog, DialogInterface.BUTTON_NEUTRAL);
		click(host, dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(settings.hasCalibration());
		assertEquals(raw, Status.get().mCorrectedPressure, 1e-3f);
		assertEquals(recorded, sample.getPressure(), 1e-3f);
		assertEquals(activity.getString(R.string.pref_calibration_summary_uncalibrated),
				prefs.findPreference("calibration").getSummary().toString());
	}

	private static AlertDialog openDialog(AppHost host, PreferenceFragmentCompat prefs) {
		prefs.findPreference("calibration").performClick();
		host.idle();
		CalibrationFragment fragment = (CalibrationFragment) host.activity.get().getSupportFragmentManager()
				.findFragmentByTag("calibration");
		return (AlertDialog) fragment.getDialog();
	}

	private static void click(AppHost host, AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.idle();
	}
}
