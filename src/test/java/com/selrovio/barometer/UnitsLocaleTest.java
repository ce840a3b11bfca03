/*
 * Checks UnitFormatter's output as settings and the device environment change. It starts with the
 * US defaults, then hPa, metres and 24-hour time after Settings reloads stored values. It then
 * checks the time in a new default zone after the time-zone broadcast, and right-to-left handling
 * after a Hebrew locale broadcast. The JVM-wide default locale and zone are saved per instance and
 * restored after each test.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selrovio.barometer.BarometerUnits.UnitFormatter;
import com.selrovio.stubs.StubServers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UnitsLocaleTest {
	@BeforeClass
	public static void servers() { StubServers.start(); }

	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void unitsFollowTheSettingsAndReinitOnZoneAndLocaleChanges() {
		FreshProcess.start();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AppHost host = new AppHost().start();
		long t = 1700000000000L; // 22:13:20 UTC
		// the US locale's defaults
		assertEquals("29.92 inHg", UnitFormatter.formatConvertedPressure(1013.25f));
		// The 12-hour form of 22:13 UTC.
		assertEquals("10:13\u33D8", UnitFormatter.formatTime(t));

		// as the settings screen stores them and reloads Settings on leaving
		host.app.getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE).edit()
				.putInt("pressure_unit", 0).putInt("length_unit", 0).putInt("time_format", 1).commit();
		Settings.getInstance().reloadSettings();
		// 1013.25 rounds to one decimal as 1013.3 hPa; the inHg value above is the same pressure,
		// 1013.25 / 33.8639 ≈ 29.92.
		assertEquals("1013.3 hPa", UnitFormatter.formatConvertedPressure(1013.25f));
		assertEquals("250 m", UnitFormatter.formatAltitude(250f));
		assertEquals("22:13", UnitFormatter.formatTime(t));

		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Tokyo is 9 hours ahead of UTC, so 22:13 UTC reads 07:13 once the broadcast has been
		// handled on the main looper.
		assertEquals("07:13", UnitFormatter.formatTime(t));

		assertFalse(BarometerUnits.isRtl());
		Locale.setDefault(new Locale("he", "IL"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BarometerUnits.isRtl());
		// Under a right-to-left locale the minus sign carries a directional mark before it.
		assertEquals("\u200F-", BarometerUnits.getMinusSign());
	}
}
