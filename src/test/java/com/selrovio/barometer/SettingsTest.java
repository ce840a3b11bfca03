/*
 * Changes the pressure unit through the settings screen the way a user would, and follows the
 * change to the main screen. It checks the ListPreference's change listener, the stored int in the
 * settings file, Settings after going back, and the sensor card's new text, formatted from the
 * best sea-level pressure.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** JOBS.md row 10: a unit chosen in the settings screen is stored and the main screen shows it. */
@RunWith(AppHost.Runner.class)
public class SettingsTest {
	@Test
	public void aPressureUnitChosenInSettingsShowsOnTheMainScreen() {
		AppHost host = ChartTest.recordSamples(1);
		MainActivity activity = host.activity.get();
		TextView value = activity.findViewById(R.id.measure_sensor_pressure_value);
		String before = value.getText().toString().trim();
		// Picks a unit different from the current one (3 if it is 2, otherwise 2), so the card's
		// text must change.
		int unit = Settings.getInstance().getPressureUnit() == 2 ? 3 : 2;

		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		host.idle();
		PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_placeholder);
		ListPreference pressureUnit = prefs.findPreference("pressure_unit");
		// as the list dialog does with the user's choice
		String choice = String.valueOf(unit);
		// The listener must accept the value, because the dialog sets the value only after
		// callChangeListener returns true.
		assertTrue(pressureUnit.callChangeListener(choice));
		pressureUnit.setValue(choice);
		// The app stores the unit as an int, even though the ListPreference holds a string.
		assertEquals(unit, host.app.getSharedPreferences("com.arlabs-mobile.barometer.settings", 0).getInt("pressure_unit", -1));

		// Leaving the screen must make Settings report the new unit and redraw the card with it.
		activity.onBackPressed();
		host.idle();
		assertEquals(unit, Settings.getInstance().getPressureUnit());
		value = activity.findViewById(R.id.measure_sensor_pressure_value);
		String after = value.getText().toString().trim();
		assertNotEquals(before, after);
		assertEquals(BarometerUnits.UnitFormatter.formatConvertedPressure(Status.get().getBestSeaLevelPressure()), after);
	}
}
