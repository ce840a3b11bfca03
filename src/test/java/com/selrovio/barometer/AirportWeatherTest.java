/*
 * Checks the airport weather card and the location name after a device fix in Turin. The stub
 * servers start once for the class; each test starts a fresh process, sends the fix and idles
 * until Status holds airport data. The Geocoder shadow answers every new Geocoder instance, naming
 * Torino only inside a small box around the city. The card test reads the stub's report for LIMA
 * itself and expects its QNH converted to inches of mercury.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovio.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirportWeatherTest.HostGeocoder.class)
public class AirportWeatherTest {
	/** The host's Geocoder: Robolectric's own answers per instance, and the app makes a new one for each query. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected static boolean isPresent() { return true; }

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.getDefault());
			// The box spans latitudes 44.9 to 45.2 and longitudes 7.5 to 7.8; the test fix 45.07,
			// 7.69 falls inside, and any point outside gets an address with no locality.
			address.setLocality(lat > 44.9 && lat < 45.2 && lon > 7.5 && lon < 7.8 ? "Torino" : null);
			return Collections.singletonList(address);
		}
	}

	@BeforeClass
	public static void servers() { StubServers.start(); }

	private AppHost host;

	private AppHost hostInTurin() {
		FreshProcess.start();
		host = new AppHost().start();
		host.sendLocation(45.07, 7.69);
		// At most 40 rounds of idle, each about half a second of real time, so the airport fetch
		// gets around 20 s before the tests assert; the loop stops early once data arrives.
		for (int i = 0; i < 40 && Status.get().getCurrentAirportData() == null; i++) host.idle();
		return host;
	}

	private String text(int id) {
		return ((TextView) host.activity.get().findViewById(id)).getText().toString().trim();
	}

	@Test
	public void cardShowsTheNearestStationAndTheChosenOne() throws Exception {
		hostInTurin();
		assertEquals("LIMA", Status.get().getCurrentAirportData().mAirport.mICAO);
		// the station's latest report, as the stub serves it
		try (InputStream in = new URL(host.app.getString(R.string.airport_noaa_metar_url).replace("%1$s", "LIMA").replace("%2$d", "1")).openStream()) {
			// The \A delimiter matches only at the start of input, so next returns the whole
			// response as one token.
			String metar = new Scanner(in).useDelimiter("\\A").next();
			// The regex keeps the four digits after the first " Q", the QNH in hPa; a report with
			// Q1013 gives 1013.
			float qnh = Float.parseFloat(metar.replaceAll("(?s).*? Q(\\d{4}).*", "$1"));
			// One hPa is 0.02953 inHg, so 1013 hPa must show as 29.91 inHg.
			assertEquals(String.format(Locale.US, "%.2f inHg", qnh * 0.02953f), text(R.id.measure_airport_pressure_value));
		}

		host.activity.get().findViewById(R.id.airport_pressure_layout).performClick();
		host.idle();
		Spinner airports = host.activity.get().findViewById(R.id.measure_airport_namespinner);
		assertEquals("Torino-Aeritalia Airport", airports.getSelectedItem().toString());
		assertEquals("4.4 mi", text(R.id.measure_airport_distance));
		assertTrue(text(R.id.measure_airport_temperature).endsWith("F"));
		assertTrue(text(R.id.measure_airport_humidity).endsWith("%"));
		assertTrue(text(R.id.measure_airport_wind).contains("kt"));

		// Picking the second station switches the current airport data to LIMF and updates its
		// distance.
		airports.setSelection(1);
		host.idle();
		assertEquals("LIMF", Status.get().getCurrentAirportData().mAirport.mICAO);
		assertEquals("9.3 mi", text(R.id.measure_airport_distance));
	}

	@Test
	public void locationNameFromTheGeocoder() {
		hostInTurin();
		assertEquals("Torino", Status.get().mLocationName);
		assertEquals("Torino", text(R.id.location_name));
	}
}
