/*
 * Runs the app's only window: the navigation drawer chooses which page fills the placeholder, and
 * the barometer service is bound from onStart to onStop, after the location permission has been
 * checked or asked for. Both the service connection and showPage call onReady on the shown page,
 * but only once a service exists. Each service update sets the location label and resets the page.
 * Pages and dialogs call back through the listener interfaces this class implements. Any caller
 * can queue banner messages, which are shown one at a time, each until one of its buttons clears
 * it.
 */
package com.selrovio.barometer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.selrovio.barometer.chart.AboutFragment;
import com.selrovio.barometer.chart.BarometerFragment;
import com.selrovio.barometer.chart.BaseFragment;
import com.selrovio.barometer.chart.CalibrationFragment;
import com.selrovio.barometer.chart.ChartFragment;
import com.selrovio.barometer.chart.DescriptionFragment;
import com.selrovio.barometer.chart.PreferencesFragment;
import com.selrovio.utils.IntentUtils;

import java.util.ArrayDeque;

/**
 * The launcher activity: hosts the pages in fragment_placeholder (the barometer page first, the others from the
 * navigation drawer), binds BarometerService once the location permission has been asked, and passes the service's
 * updates to the shown page.
 */
public class MainActivity extends AppCompatActivity implements BarometerFragment.FragmentCallback,
		AboutFragment.AboutListener, PreferencesFragment.CalibrationListener, BarometerService.Listener,
		NavigationView.OnNavigationItemSelectedListener, CalibrationFragment.OnCalibrationAppliedListener
{
	/**
	 * Request codes that onRequestPermissionsResult tells apart: the foreground answer binds the
	 * service, and the background answer refreshes the location status.
	 */
	private static final int REQUEST_LOCATION = 1;
	private static final int REQUEST_BACKGROUND_LOCATION = 2;

	/**
	 * Non-null only between onServiceConnected and either onStop or a disconnect, so every use
	 * checks for null first.
	 */
	private BarometerService service = null;
	/**
	 * Holds the result of bindService, so the service is bound at most once per start and is
	 * unbound only if binding succeeded.
	 */
	private boolean bound = false;
	private DrawerLayout drawer;
	private ActionBarDrawerToggle drawerToggle;
	private TextView locationName;
	/**
	 * The head of the queue is the message in the banner; a handled button click polls it and
	 * shows the next one.
	 */
	private final ArrayDeque<BannerMessage> banners = new ArrayDeque<>();

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is the service's LocalBinder, which hands over the service object itself.
			service = ((BarometerService.LocalBinder) binder).getService();
			service.addListener(MainActivity.this);
			// A page that appeared before the connection gets its onReady here; showPage handles
			// pages that appear later.
			BaseFragment fragment = getShownFragment();
			if (fragment != null) fragment.onReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// bound stays true, so onStop still unbinds.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Opening the drawer also asks the shown page to refresh.
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.nav_open, R.string.nav_close)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				BaseFragment fragment = getShownFragment();
				if (fragment != null) fragment.onRefresh();
			}
		};
		drawer.addDrawerListener(drawerToggle);
		// getSupportActionBar returns null when there is no action bar, and this call would then
		// throw.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
		locationName = (TextView) findViewById(R.id.location_name);

		// On recreation the fragment manager restores the shown page and its back stack, so the
		// barometer page is only added on first creation.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_placeholder, new BarometerFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Called after restore so the toggle's icon matches whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The service builds its sensors and web services only when created with the location permission, so it
		// is bound once the user has answered the request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			bindBarometerService();
		}
		else
		{
			// The result comes to onRequestPermissionsResult whether the user grants or refuses.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
		}
	}

	@Override
	protected void onStop()
	{
		// The listener is removed before unbinding, so the service keeps no reference to a stopped
		// activity.
		if (bound)
		{
			if (service != null) service.removeListener(this);
			unbindService(connection);
			bound = false;
			service = null;
		}
		super.onStop();
	}

	private void bindBarometerService()
	{
		// The guard stops a second bind when both onStart and the permission answer get here. If
		// bindService returns false, bound stays false and a later call tries again.
		if (!bound)
			bound = bindService(new Intent(this, BarometerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_LOCATION)
		{
			// The service is bound whether the permission was granted or refused.
			bindBarometerService();
		}
		else if (requestCode == REQUEST_BACKGROUND_LOCATION)
		{
			BarometerService.updateLocationStatus(this);
			// The status is updated first so that the forced update sees the new permission state.
			if (service != null) service.forceUpdate();
		}
	}

	public BarometerService getBarometerService()
	{
		return service;
	}

	@Override
	public void onServiceUpdated()
	{
		// The location name comes from the shared Status object, not from the service.
		locationName.setText(Status.get().mLocationName);
		BaseFragment fragment = getShownFragment();
		if (fragment != null) fragment.onReset();
	}

	private BaseFragment getShownFragment()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
		// Returns null for an empty placeholder or a page that is not a BaseFragment, so callers
		// skip the call.
		return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
	}

	/**
	 * Shows a page over the barometer page, which stays at the bottom of the back stack.
	 */
	private void showPage(Fragment fragment)
	{
		FragmentManager fm = getSupportFragmentManager();
		// Clears the whole back stack so pages never pile up. After Chart and then About, the
		// stack holds only About over the barometer page, and Back returns to the barometer. With
		// a null fragment only this pop runs.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (fragment != null)
		{
			fm.beginTransaction().replace(R.id.fragment_placeholder, fragment).addToBackStack(null).commit();
			// Runs the commit now so that getShownFragment below finds the new page.
			fm.executePendingTransactions();
		}
		BaseFragment shown = getShownFragment();
		// Without a service, onServiceConnected calls onReady later.
		if (service != null && shown != null) shown.onReady();
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.nav_chart:
				showPage(new ChartFragment());
				break;
			case R.id.nav_settings:
				showPage(new PreferencesFragment());
				break;
			case R.id.nav_about:
				showPage(new AboutFragment());
				break;
			default:
				// Any other item, the barometer entry among them, just pops back to the barometer
				// page.
				showPage(null);
				break;
		}
		drawer.closeDrawers();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle consumes the home button so that it opens the drawer.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == R.id.action_refresh)
		{
			// With no service the refresh is consumed and does nothing.
			if (service != null) service.forceUpdate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// BarometerFragment.FragmentCallback

	@Override
	public void onPressureClicked()
	{
		CalibrationFragment.newInstance().show(getSupportFragmentManager(), "calibration");
	}

	@Override
	public void onOpenAppSettingsRequested()
	{
		// Opens this app's system details page; startIntent does nothing if no activity handles
		// it.
		IntentUtils.startIntent(this, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getPackageName(), null)));
	}

	@Override
	public void onRequestBackgroundPermission()
	{
		// Background location is a separate permission only from Q on; on older versions nothing
		// is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
				REQUEST_BACKGROUND_LOCATION);
		}
	}

	// PreferencesFragment.CalibrationListener

	@Override
	public void onCalibrationRequested()
	{
		// Settings is read first, as the settings page's pause does, so options chosen on the page are
		// kept when the calibration saves it; the page stays under the dialog.
		Settings.getInstance().reloadSettings();
		onPressureClicked();
	}

	// CalibrationFragment.OnCalibrationAppliedListener

	@Override
	public void onApplied()
	{
		// An applied calibration refreshes the label and the page just as a service update does.
		onServiceUpdated();
	}

	// AboutFragment.AboutListener

	@Override
	public void onCreditsClicked()
	{
		showPage(DescriptionFragment.newInstance(R.raw.credits));
	}

	@Override
	public void onPrivacyClicked()
	{
		showPage(DescriptionFragment.newInstance(R.raw.privacy));
	}

	@Override
	public void onFeedbackClicked()
	{
		// The address is left empty, so the user picks the recipient in a mail app.
		IntentUtils.startIntent(this, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
	}

	@Override
	public void onAppInviteClicked()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The store URL is formatted with the package name and then put into the invite text.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text,
			String.format(getString(R.string.android_webmarket_url), getPackageName())));
		IntentUtils.startIntent(this, Intent.createChooser(intent, null));
	}

	// Banners

	public void enqueueBanner(BannerMessage message)
	{
		banners.add(message);
		// Only the first message is shown at once; later ones wait until the ones before them are
		// handled.
		if (banners.size() == 1) showBanner();
	}

	private void showBanner()
	{
		View banner = findViewById(R.id.banner);
		final BannerMessage message = banners.peek();
		// An empty queue hides the banner.
		if (message == null)
		{
			banner.setVisibility(View.GONE);
			return;
		}
		((TextView) findViewById(R.id.banner_text)).setText(message.text != null ? message.text : getString(message.id));
		setBannerButton(R.id.banner_positive, message.positiveLabel, message, true);
		setBannerButton(R.id.banner_neutral, message.neutralLabel, message, false);
		banner.setVisibility(View.VISIBLE);
	}

	private void setBannerButton(int buttonId, int label, final BannerMessage message, final boolean positive)
	{
		Button button = (Button) findViewById(buttonId);
		// A label of -1 hides the button.
		button.setVisibility(label != -1 ? View.VISIBLE : View.GONE);
		if (label == -1) return;
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A listener returning true has handled the action, and the banner goes.
				boolean done = message.listener == null ||
					(positive ? message.listener.onPositiveAction(message.id) : message.listener.onNeutralAction(message.id));
				if (done)
				{
					banners.poll();
					showBanner();
				}
			}
		});
	}

	/**
	 * Each method returns true once it has handled the action, and the banner then moves on.
	 */
	public interface BannerListener
	{
		boolean onPositiveAction(int id);

		boolean onNeutralAction(int id);
	}

	/**
	 * A message shown in the banner above the page; its id is its default text and is handed back to the listener.
	 */
	public static class BannerMessage
	{
		private final int id;
		private String text = null;
		/**
		 * -1 means the button is hidden.
		 */
		private int positiveLabel = -1;
		private int neutralLabel = -1;
		private BannerListener listener = null;

		public BannerMessage(int id)
		{
			this.id = id;
		}

		public BannerMessage setText(String text)
		{
			this.text = text;
			return this;
		}

		public BannerMessage setPositiveButton(int labelId)
		{
			this.positiveLabel = labelId;
			return this;
		}

		public BannerMessage setNeutralButton(int labelId)
		{
			this.neutralLabel = labelId;
			return this;
		}

		public BannerMessage setListener(BannerListener listener)
		{
			this.listener = listener;
			return this;
		}
	}
}
