/*
 * Robolectric tests for the promotions feature, running under an Italian locale. One test checks,
 * on calendar arithmetic alone, that TimeUtils.DayDate.daysBetween counts a daylight-saving night
 * as one day. The other starts MainActivity against the stub servers and waits until the
 * promotions icon shows. It then opens the AppListDialogFragment and checks the rows' localized
 * text and the package names in their tags. Finally it follows a row to a browser page and
 * dismisses the dialog, checking what PromoConfigCache then reports.
 */
package com.selrovio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.R;
import com.selrovio.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The "it" qualifier makes Italian the device language, which the Italian row texts asserted below
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class PromotionsTest {

	/** Up before the app starts, which asks it for promotions. */
	@BeforeClass
	public static void startServer() {
		// Must run before the activity is built, or the startup request for promotions finds no
		// server.
		StubServers.start();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 s of wall time), draining the main looper
		// each round; it returns silently on timeout, so every caller asserts the condition again
		// afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The promotions' reminder counts calendar days: the night the clocks go forward, 23 hours, is one day. */
	@Test
	public void aDaylightSavingNightIsOneDay() {
		// The night between these two days has only 23 hours in Rome; a count of elapsed hours
		// divided by 24 would give 0, so the expected 1 shows that calendar days are counted.
		Calendar before = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
		// clear zeroes every field, including the time, so both calendars sit at midnight.
		before.clear();
		before.set(2026, Calendar.MARCH, 29);
		// The clone keeps the Rome time zone and the cleared time; only the day changes.
		Calendar after = (Calendar) before.clone();
		after.set(2026, Calendar.MARCH, 30);
		// The later day goes first, and with that order the result is +1.
		assertEquals(1, TimeUtils.DayDate.daysBetween(after, before));
	}

	@Test
	public void promotionsFromServerReachTheDialogList() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View icon = activity.findViewById(R.id.promo_icon);
		waitFor(() -> icon.getVisibility() == View.VISIBLE);
		// Repeated because waitFor does not fail on timeout.
		assertEquals(View.VISIBLE, icon.getVisibility());

		// The database closes when idle and opens again for the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppListDialogFragment dialog = (AppListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("promo_apps");
		// Rows arrive after the database has been read, so the count is polled rather than read at
		// once.
		waitFor(() -> dialog.adapter.getCount() > 0);
		assertEquals(3, dialog.adapter.getCount());
		// Names and descriptions in the device language, else in English.
		View row = dialog.adapter.getView(0, null, dialog.listView);
		assertEquals("Altimetro", ((TextView) row.findViewById(R.id.appName)).getText().toString());
		assertEquals("Quota da GPS, pressione e mappe", ((TextView) row.findViewById(R.id.appDescription)).getText().toString());
		// The row's tag holds the package name, and the store link checked below is built from it.
		assertEquals("com.selrovio.altimeter", row.getTag());
		row = dialog.adapter.getView(1, null, dialog.listView);
		assertEquals("Compass", ((TextView) row.findViewById(R.id.appName)).getText().toString());

		// A row opens its store page: with no store app here, in the browser.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// Robolectric's package manager starts out with no activities; registering one for VIEW,
		// DEFAULT, https lets the store link resolve to a browser.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		// Clicks the second row (position 1, id 1), so the link must carry that row's package.
		dialog.listView.performItemClick(row, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + row.getTag(), started.getDataString());

		// "No, thanks" marks them shown.
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PromoConfigCache.getInstance().hasUnseenPromos());
		// Dismissing marks the promotions as seen without dropping them: none are left unseen, yet
		// promotions remain.
		assertTrue(PromoConfigCache.getInstance().hasPromos(false));
	}
}
