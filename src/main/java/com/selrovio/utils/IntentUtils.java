/*
 * Static helpers: running tasks on the thread pool, converting bundles in both directions, locale
 * checks, debug logging, and starting activities so that a missing handler returns false instead
 * of throwing. The battery helpers build on startIntent, trying the exemption request first and
 * the settings list second.
 */
package com.selrovio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LogPrinter;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Locale;

public class IntentUtils {

	/**
	 * Float values have no PersistableBundle type: they are kept as doubles and their keys listed
	 * under this key, so toBundle gives them back as floats.
	 */
	private static final String FLOAT_KEYS = "IntentUtils.floatKeys";

	/**
	 * Maker-specific battery and auto-start managers, tried in order.
	 */
	private static final String[][] OEM_BATTERY_ACTIVITIES = {
		{ "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
		{ "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" },
		{ "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
		{ "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity" },
		{ "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity" },
	};

	/**
	 * Runs the task on the thread pool, so that tasks of different services don't queue behind
	 * each other.
	 */
	@SafeVarargs
	public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static PersistableBundle toPersistableBundle(Bundle bundle) {
		PersistableBundle result = new PersistableBundle();
		ArrayList<String> floatKeys = new ArrayList<>();
		// Values of any type not listed here are dropped without notice, and so are booleans below
		// LOLLIPOP_MR1. Nested Bundles are converted recursively.
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String)
				result.putString(key, (String) value);
			else if (value instanceof Integer)
				result.putInt(key, (Integer) value);
			else if (value instanceof Long)
				result.putLong(key, (Long) value);
			else if (value instanceof Double)
				result.putDouble(key, (Double) value);
			else if (value instanceof Float) {
				// Widened to double, which holds the float exactly, so toBundle narrows it back to
				// the same float.
				result.putDouble(key, (Float) value);
				floatKeys.add(key);
			} else if (value instanceof Boolean && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
				result.putBoolean(key, (Boolean) value);
			else if (value instanceof String[])
				result.putStringArray(key, (String[]) value);
			else if (value instanceof int[])
				result.putIntArray(key, (int[]) value);
			else if (value instanceof long[])
				result.putLongArray(key, (long[]) value);
			else if (value instanceof double[])
				result.putDoubleArray(key, (double[]) value);
			else if (value instanceof Bundle)
				result.putPersistableBundle(key, toPersistableBundle((Bundle) value));
		}
		// The key list is only written when there is at least one float.
		if (!floatKeys.isEmpty())
			result.putStringArray(FLOAT_KEYS, floatKeys.toArray(new String[0]));
		return result;
	}

	public static Bundle toBundle(PersistableBundle persistableBundle) {
		// The copy constructor takes every value; nested PersistableBundles are then replaced by
		// converted Bundles.
		Bundle result = new Bundle(persistableBundle);
		for (String key : persistableBundle.keySet()) {
			Object value = persistableBundle.get(key);
			if (value instanceof PersistableBundle)
				result.putBundle(key, toBundle((PersistableBundle) value));
		}
		String[] floatKeys = persistableBundle.getStringArray(FLOAT_KEYS);
		if (floatKeys != null) {
			// The marker key is dropped, and each key it listed is put back as a float.
			result.remove(FLOAT_KEYS);
			for (String key : floatKeys)
				result.putFloat(key, (float) persistableBundle.getDouble(key));
		}
		return result;
	}

	public static boolean isCurrentCountryIn(String[] isoCodes) {
		String country = Locale.getDefault().getCountry();
		for (String isoCode : isoCodes) {
			// The match ignores case, so "us" matches the country "US".
			if (isoCode.equalsIgnoreCase(country))
				return true;
		}
		return false;
	}

	public static boolean isRtlLocale() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static void enableDebugLog() {
		FragmentManager.enableDebugLogging(true);
		LoaderManager.enableDebugLogging(true);
	}

	public static void logPendingMessages(Handler handler, int priority, String tag, String prefix) {
		// Writes the handler's queued messages to the log at the given priority.
		handler.dump(new LogPrinter(priority, tag), prefix);
	}

	/**
	 * The maker's battery or auto-start manager when this device has one, else null.
	 */
	public static Intent getOemBatteryAction() {
		Context context = ARLabsApp.getAppContext();
		// The first component that resolves wins, so the order of the table matters.
		for (String[] activity : OEM_BATTERY_ACTIVITIES) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(activity[0], activity[1]));
			if (context.getPackageManager().resolveActivity(intent, 0) != null)
				return intent;
		}
		return null;
	}

	/**
	 * Starts the intent, unless nothing handles it.
	 *
	 * @return True if it was started.
	 */
	public static boolean startIntent(Activity activity, Intent intent) {
		if (activity == null || intent == null)
			return false;
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			return false;
		}
	}

	public static boolean startAction(Activity activity, String action) {
		return startIntent(activity, new Intent(action));
	}

	public static boolean canOpenBatterySettings(Activity activity) {
		// From M on this opens the settings list and reports whether it opened; below M nothing is
		// started.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& startAction(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	}

	/**
	 * Asks to leave this app out of battery optimisation, or opens the list of optimised apps.
	 */
	public static boolean requestBatteryWhitelist(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity == null)
			return false;
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
			Uri.parse("package:" + activity.getPackageName()));
		// The list is opened only if the direct request could not start.
		return startIntent(activity, intent) || canOpenBatterySettings(activity);
	}
}
