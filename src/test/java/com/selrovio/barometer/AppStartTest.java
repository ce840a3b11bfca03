/*
 * Checks start-up and navigation. The package's launch intent must name MainActivity; after the
 * host starts, the activity holds the bound service and shows BarometerFragment. Opening the
 * drawer must collapse the expanded sensor card. Each drawer entry swaps the placeholder's
 * fragment, and back returns from About straight to the main page.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.selrovio.barometer.chart.AboutFragment;
import com.selrovio.barometer.chart.BarometerFragment;
import com.selrovio.barometer.chart.ChartFragment;
import com.selrovio.barometer.chart.PreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** JOBS.md row 1: the app starts from its launcher activity, binds the service, and navigates. */
@RunWith(AppHost.Runner.class)
public class AppStartTest {
	@Test
	public void startsBindsTheServiceAndNavigates() {
		FreshProcess.start();
		AppHost host = new AppHost();
		// Read before start, so this checks the manifest's launcher entry rather than anything the
		// activity sets up.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		host.start();
		MainActivity activity = host.activity.get();
		assertNotNull(activity.getBarometerService());
		assertTrue(shown(activity) instanceof BarometerFragment);
		// opening the drawer refreshes the shown page, which collapses the expanded sensor card (no frames are drawn here to animate it)
		activity.findViewById(R.id.sensor_pressure_layout).performClick();
		host.idle();
		assertNotNull(activity.findViewById(R.id.measure_sensor_mslpressure));
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		host.idle();
		assertNull(activity.findViewById(R.id.measure_sensor_mslpressure));

		NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.nav_chart, 0);
		assertTrue(shown(activity) instanceof ChartFragment);
		nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
		assertTrue(shown(activity) instanceof PreferencesFragment);
		nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
		assertTrue(shown(activity) instanceof AboutFragment);
		// Back lands on the main page even after Chart and Settings were opened on the way, so
		// those pages were not left to return to.
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof BarometerFragment);
	}

	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}
}
