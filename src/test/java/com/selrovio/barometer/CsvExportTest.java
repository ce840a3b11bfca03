/*
 * Runs the chart menu's CSV export with two recorded samples, storage permission and mounted
 * external storage, then checks the three things one export produces. The first is a notification
 * on the export channel whose content intent views the file through the app's FileProvider
 * authority. The second is the file itself, in an app-named folder under the public Documents
 * directory, with two header lines and one line per sample. The third is a Snackbar whose open
 * action starts the same view intent. find locates the Snackbar by walking the view tree.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** JOBS.md row 8: the chart menu's CSV export. */
@RunWith(AppHost.Runner.class)
public class CsvExportTest {
	@Test
	public void exportWritesTheSamplesAndOffersToOpenThem() throws Exception {
		AppHost host = ChartTest.recordSamples(2);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as on a phone, the public Documents folder is on the external storage
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
		// a viewer for CSV files
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Csv");
		// Registers an activity with a VIEW filter for text/csv, so an intent to view the exported
		// file has something to resolve to.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/csv");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

		MainActivity activity = ChartTest.openChart(host);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_export_csv));
		// Runs whatever the menu click left queued on the host, so the notification, file and
		// Snackbar exist before they are checked.
		host.idle();

		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		Notification notification = null;
		// If several notifications are posted on the export channel, the last one wins;
		// notifications on other channels are skipped.
		for (Notification posted : shadowOf(nm).getAllNotifications())
			if ("Channel_ExportedCSV".equals(posted.getChannelId())) notification = posted;
		assertNotNull(notification);
		Intent view = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/csv", view.getType());
		Uri uri = view.getData();
		assertEquals(activity.getString(R.string.barometer_fileprovider), uri.getAuthority());
		String name = uri.getLastPathSegment();
		// The name must be History_, eight digits, an underscore, four digits, then .csv; the same
		// name must appear in the notification's text.
		assertTrue(name.matches("History_\\d{8}_\\d{4}\\.csv"));
		assertEquals(String.format(activity.getString(R.string.message_csvexport_ok), name),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		List<String> lines = new ArrayList<>();
		File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				activity.getString(R.string.app_name)), name);
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null; ) lines.add(line);
		}
		ArrayList<PressureStats.Sample> samples = PressureStats.getInstance().getSamples();
		assertEquals("\"Time\",\"MSL Pressure\"", lines.get(0));
		assertEquals("\"Internal sensor\"", lines.get(1));
		// The file starts with two header lines, so a PressureStats list of n samples must give n
		// + 2 lines.
		assertEquals(samples.size(), lines.size() - 2);

		Snackbar.SnackbarLayout bar = find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
		assertNotNull(bar);
		Button open = bar.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(activity.getString(R.string.dialog_open), open.getText().toString());
		open.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getData());
	}

	/**
	 * Depth-first search in child index order that checks the view itself first, returns the first
	 * match of the given type, or returns null when nothing in the subtree matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}
