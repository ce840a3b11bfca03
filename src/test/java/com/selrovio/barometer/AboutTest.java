/*
 * Checks the About page from the drawer. A Play store activity is registered for VIEW intents with
 * market: data, so the altimeter entry's intent resolves and can be inspected once started. The
 * page's version line must read the app's version name in the about_version format. The credits
 * entry must then replace the page with a DescriptionFragment whose text is not empty.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.selrovio.barometer.chart.DescriptionFragment;
import com.selrovio.utils.ARLabsApp;

import org.junit.Test;
import org.junit.runner.RunWith;

/** JOBS.md row 11: the About screen, a store entry and an entry the activity handles. */
@RunWith(AppHost.Runner.class)
public class AboutTest {
	@Test
	public void aboutShowsTheVersionOpensTheStoreAndTheCredits() {
		FreshProcess.start();
		AppHost host = new AppHost().start();
		// the Play store app, which opens market: links
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		// The activity and its filter live only in this test's shadow package manager; a market:
		// VIEW intent then resolves to the store component.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(store, filter);

		MainActivity activity = host.activity.get();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
		// Lets the fragment transaction the menu action queued run before the page's view is read.
		host.idle();
		View page = shown(activity).getView();
		assertEquals(String.format(activity.getString(R.string.about_version), ARLabsApp.getVersionName()),
				((TextView) page.findViewById(R.id.about_ver_txt)).getText().toString());

		item(page, R.id.about_altimeter).performClick();
		// Robolectric records the started intent instead of launching it, so the action, data and
		// package can be checked.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + activity.getString(R.string.altimeter_package), started.getDataString());
		assertEquals("com.android.vending", started.getPackage());

		item(page, R.id.about_credits).performClick();
		host.idle();
		assertTrue(shown(activity) instanceof DescriptionFragment);
		TextView credits = shown(activity).getView().findViewById(R.id.txt_description);
		assertTrue(credits.getText().length() > 0);
	}

	/**
	 * Whatever fragment now occupies the activity's placeholder, which is the page last navigated
	 * to.
	 */
	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	/**
	 * Walks the view tree depth first and returns the first NavigationMenuItemView whose menu item
	 * has the given id, or null when none matches, so a missing entry fails the test at
	 * performClick with a NullPointerException.
	 */
	private static View item(View view, int id) {
		if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == id)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = item(((ViewGroup) view).getChildAt(i), id);
				if (found != null) return found;
			}
		return null;
	}
}
