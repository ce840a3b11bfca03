/*
 * Shows recorded air pressure in an Android fragment as a time chart with up to four curves: raw
 * sensor, sea-level corrected sensor, airport readings and a modelled atmospheric tide, plus a
 * dashed marker on touch. Lifecycle callbacks, checkboxes, the range picker and the user-level
 * listener all feed refreshChart. It recomputes the time window, rebuilds each series only when
 * its source changed, then rescales the Y axis and repaints. Setting the lastSensorTime,
 * lastAirportTime, lastAirportIcao and lastTideKey trackers back to -1 or null forces a full
 * rebuild. A menu action exports the visible data to CSV, and delayed handler messages carry
 * banner and dialog buttons back into the fragment.
 */
package com.selrovio.barometer.chart;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.selrovio.barometer.AirportCollection;
import com.selrovio.barometer.AtmosphericTideModel;
import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.BarometerUnits;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.PressureStats;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.WeatherData;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.MessageDialogFragment;
import com.selrovio.utils.TimeUtils;
import com.selrovio.utils.WeakCallbackHandler;
import com.selrovio.utils.widget.FabSpeedDial;
import com.selrovio.utils.widget.SpeedDialMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Handler.Callback receives the delayed messages posted through the WeakCallbackHandler made in
 * the constructor. UserLevelListener lets the loaded range follow the user level, and it is
 * registered only between onResume and onPause.
 */
public class ChartFragment extends BaseFragment implements Handler.Callback, Settings.UserLevelListener
{
	private static String tag = "ChartFragment";

	/**
	 * Static and pre-incremented for each export, so within one process every export notification
	 * gets its own id (1001, 1002, ...) and a new one never replaces an earlier one.
	 */
	private static int notificationId = 1000;

	private FabSpeedDial rangePicker;
	/**
	 * Hour values read from a resource array in setupRangePicker. The speed-dial menu lists them
	 * in reverse order, so menu positions and indices into this array are mirror images.
	 */
	private int[] rangeValues;
	private int selectedRangeIndex;

	/**
	 * Each *Pref flag is the user's saved checkbox choice. The matching show* flag is that choice
	 * combined with whether the source is usable right now. Only the *Pref flags and showTide are
	 * persisted.
	 */
	private boolean sensorPref, showSensor;
	private boolean mslSensorPref, showMslSensor;
	private boolean airportPref, showAirport;
	private boolean showTide;

	private WeakCallbackHandler handler = null;

	private TextView measureUnitView;

	//Chart
	private TimeChart                   timeChart = null;
	private GraphicalView               chartView = null;
	private XYMultipleSeriesRenderer    chartRenderer = null;
	private XYSeriesRenderer            sensorRenderer = null;
	private XYSeriesRenderer            mslSensorRenderer = null;
	private XYSeriesRenderer            airportRenderer = null;
	private XYSeriesRenderer            tideRenderer = null;
	private TimeSeries                  sensorSeries = null;
	private TimeSeries                  mslSensorSeries = null;
	private TimeSeries                  airportSeries = null;
	private TimeSeries                  tideSeries = null;
	private XYSeriesRenderer            verticalLineRenderer = null;
	private TimeSeries                  verticalLineSeries = null;

	/**
	 * Change trackers for the series builders. A value of -1 or null never matches a real reading,
	 * so resetting them forces the next refreshChart to rebuild every series.
	 */
	private long lastSensorTime = -1;
	private long lastAirportTime = -1;
	private String lastAirportIcao = null;
	private long lastTideKey = -1;

	/**
	 * viewStartTime and viewEndTime bound the whole pannable window, which spans rangeHours and
	 * ends at the rounded current time. minPressure and maxPressure are the Y pan and zoom limits,
	 * already in display units.
	 */
	private double viewStartTime;
	private double viewEndTime;
	private double minPressure;
	private double maxPressure;

	/**
	 * rangeHours is how much history is loaded and pannable (48 or 168). viewHours is the visible
	 * span chosen in the range picker.
	 */
	private int rangeHours = 24;
	private int viewHours = 24;
	/**
	 * Sensor samples that fall within two minutes (120000 ms) of the last plotted sample are
	 * skipped when the sensor series are built.
	 */
	private long sampleGapMs = 2 * 60 * 1000;

	/**
	 * rescaleNeeded makes updateYRange set the Y axis itself, not only its limits. resetViewport
	 * makes updateTimeRange jump the X axis to the latest viewHours.
	 */
	private boolean rescaleNeeded = true;
	private boolean resetViewport = true;

	private boolean verticalLineVisible = false;

	/**
	 * gridStepMs is the spacing between X labels, and -1 means not yet chosen. lastGridStart and
	 * lastGridEnd cache the labelled span so that labels are regenerated only when it moves.
	 */
	private double gridStepMs = -1.0;
	private double lastGridStart = -1.0;
	private double lastGridEnd = -1.0;

	/**
	 * Set by either banner button. Once set, later onResume calls skip the background-location
	 * banner, but only for this fragment instance because the flag is not saved.
	 */
	private boolean warnedBackgroundLocation = false;

	public ChartFragment()
	{
		// Built in the constructor so it exists before any banner or dialog callback posts to it.
		// Messages come back to handleMessage through this fragment as the callback.
		handler = new WeakCallbackHandler(this);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// These three must run before onCreateView. initChart there needs the series and
		// chartRenderer, and setupCheckboxListeners reads the show flags set by loadPrefs.
		loadPrefs();
		initSeries();
		initRenderers();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.chart, menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Writes the *Pref flags and showTide to shared preferences, not the availability-limited
		// show* flags.
		savePrefs();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_export_csv:
			{
				// Asks for storage permission if needed; the CSV is written here or later from
				// onRequestPermissionsResult.
				onExportClicked();
				break;
			}

			default:
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The returned view is built but not yet attached, so the helpers below receive it
		// explicitly instead of calling getView().
		View view = inflater.inflate(R.layout.fragment_chart, container, false);

		// initChart must come first: attachChart adds chartView to the layout and reads the
		// margins from chartRenderer.
		initChart();
		attachChart(view);

		Settings.UserLevel userLevel = Settings.getInstance().getUserLevel();
		// Loaded history is 168 hours (7 days) for timer or paid users and 48 hours otherwise. The
		// same rule appears in onResume and onUserLevelChanged.
		rangeHours = userLevel.isTimerOrPaid() ? 7*24 : 2*24;

		// Also builds the range picker, which reads viewHours and may call setRangeHours and so
		// refreshChart on the new chart.
		setupClickListeners(view);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs before refreshChart so the unit label, the Y zoom limit and rescaleNeeded match the
		// current pressure unit.
		refreshUnits();

		Settings.UserLevel userLevel = Settings.getInstance().getUserLevel();
		int maxRangeHours = userLevel.isTimerOrPaid() ? 7*24 : 2*24;
		// The user level may have changed while paused, so the loaded range is brought back in
		// line with it.
		if (rangeHours != maxRangeHours)
			rangeHours = maxRangeHours;

		// Data may have changed while paused, so all trackers are cleared to force refreshChart to
		// rebuild every series.
		lastSensorTime = -1;
		lastAirportTime = -1;
		lastAirportIcao = null;
		lastTideKey = -1;

		refreshChart(false);
		// Registered after the refresh and removed in onPause, so user-level changes are only
		// handled while resumed.
		Settings.getInstance().addUserLevelListener(this);
		// May ask the service for more airport history when the current collection covers fewer
		// hours than rangeHours.
		requestServiceRefresh();

		showBackgroundLocationWarning();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Settings.getInstance().removeUserLevelListener(this);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// 111 is the request code used by onExportClicked. A denied or cancelled request still
			// exports, but writeCsv(false) targets the app's internal files directory.
			case 111:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					writeCsv(true);
				}
				else
				{
					writeCsv(false);
				}
			}
		}
	}

	@Override
	public void onUserLevelChanged(Settings.UserLevel userLevel)
	{
		// Re-reads the level from Settings instead of using the parameter. Nothing happens unless
		// the 48/168-hour range actually changes; then more airport data is requested and all
		// series are rebuilt.
		int newRangeHours = Settings.getInstance().getUserLevel().isTimerOrPaid() ? 7*24 : 2*24;
		if (rangeHours != newRangeHours)
		{
			rangeHours = newRangeHours;
			requestServiceRefresh();

			lastSensorTime = -1;
			lastAirportTime = -1;
			lastAirportIcao = null;
			lastTideKey = -1;

			refreshChart(false);
		}
	}

	private void requestServiceRefresh()
	{
		// Only when an airport collection exists and its mRangeHours is shorter than rangeHours is
		// an update requested. The host activity is cast to MainActivity to reach the service, and
		// a null service means no request.
		AirportCollection airportCollection = Status.get().getAirportCollection();
		if (airportCollection != null)
		{
			if (airportCollection.mRangeHours < rangeHours)
			{
				BarometerService service = ((MainActivity)getActivity()).getBarometerService();
				if (service != null)
					service.requestAirportUpdate();
			}
		}
	}

	@Override
	public void onReady()
	{
		// Skipped unless resumed, since the controls below come from getView(). Availability of
		// the sensor and airport is re-read, the show flags and checkboxes are updated, and every
		// series is forced to rebuild.
		if (!isResumed())
			return;
		updateSensorCheckboxes(getView());
		updateAirportControls(null, null);
		refreshUnits();

		lastSensorTime = -1;
		lastAirportTime = -1;
		lastAirportIcao = null;
		lastTideKey = -1;

		refreshChart(false);
	}

	@Override
	public void onReset()
	{
		// Refreshes without clearing the trackers, so only series whose source changed are
		// rebuilt.
		if (!isResumed()) return;
		refreshChart(false);
	}

	@Override
	public void onRefresh()
	{
		// Only collapses the range speed-dial; no data is reloaded here.
		rangePicker.closeMenu();
	}

	private File createExportFile(boolean isExternal)
	{
		// External exports go to a folder named after the app under the public Documents
		// directory; internal ones go to a "CSV" folder in the app's files directory.
		File exportDir = (isExternal) ?
			new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				getResources().getString(R.string.app_name)) :
			new File(getActivity().getFilesDir(), "CSV");

		// The mkdirs result is ignored; the isDirectory check covers both a freshly created and an
		// already existing folder, and null makes writeCsv show a failure snackbar.
		exportDir.mkdirs();
		if (!exportDir.isDirectory())
		{
			return null;
		}

		// The name carries the time only to the minute, so two exports in the same minute get the
		// same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		String fileName = "History_" + sdf.format(new Date()) + ".csv";
		return new File(exportDir, fileName);
	}

	private void showBackgroundLocationWarning()
	{
		// Shown only on Android 10 (Q) and later, only until the user presses a banner button, and
		// only while Status lists the background-location warning.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;

		if (warnedBackgroundLocation)
			return;

		if (!Status.get().mWarnings.contains(Status.Warning.BAROM_BACKGROUNDLOCATIONPERMISSION))
			return;

		enqueueBanner(
			new MainActivity.BannerMessage(R.string.barometer_warning_nobackgroundmsl)
				.setText(getString(R.string.barometer_warning_nobackgroundmsl) + getString(R.string.barometer_warning_period) +
					getString(R.string.barometer_warning_background_permission))
				.setPositiveButton(R.string.dialog_close)
				.setNeutralButton(R.string.barometer_warningaction_permission)
				.setListener(new MainActivity.BannerListener()
				{
					@Override
					public boolean onPositiveAction(int id)
					{
						warnedBackgroundLocation = true;

						return true;
					}

					@Override
					public boolean onNeutralAction(int id)
					{
						warnedBackgroundLocation = true;

						// The permission request is posted with a 500 ms delay as message 704 and
						// runs in handleMessage only if the fragment is resumed by then.
						handler.sendEmptyMessageDelayed(704, 500);

						return true;
					}
				}));
	}

	private void onExportClicked()
	{
		// Without write permission the system dialog is shown, and the export continues in
		// onRequestPermissionsResult with request code 111.
		int hasWritePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(
				new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE},
				111);
		}
		else
		{
			writeCsv(true);
		}
	}

	private void writeCsv(boolean writeExternal)
	{
		File exportFile = null;

		try
		{
			// External storage is used only if it was asked for and is mounted; otherwise the file
			// goes to internal storage.
			writeExternal &= Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			exportFile = createExportFile(writeExternal);
			if (exportFile == null)
			{
				Snackbar.make(getActivity().findViewById(R.id.drawer_layout),
					R.string.message_csvexport_fail, Snackbar.LENGTH_LONG).show();

				return;
			}

			CSVWriter writer = new CSVWriter(new FileWriter(exportFile));
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The number of decimals depends on the selected pressure unit. For 2 decimals the
			// format becomes "%.2f", and Locale.US keeps the decimal point a dot whatever the
			// device locale.
			int idx = Settings.getInstance().getPressureUnit();
			int dec = getResources().getIntArray(R.array.pressure_units_decimals)[idx];
			String format = String.format(Locale.US, "%%.%df", dec);
			double factor = BarometerUnits.getPressureFactor();

			// The header has a "Local Pressure" column only when the raw sensor curve is shown.
			// Sensor rows always have three fields, with empty strings for hidden columns.
			if (showSensor) writeRow(writer, "Time", "MSL Pressure", "Local Pressure");
			else writeRow(writer, "Time", "MSL Pressure");

			if (showSensor || showMslSensor)
			{
				writeRow(writer, "Internal sensor");

				ArrayList<PressureStats.Sample> samples = PressureStats.getInstance().getSamples();

				// start is the first sample at or after viewStartTime, and export begins one
				// sample earlier so the line entering the window is kept. With times 10, 20, 30
				// and a window start of 25, start is 2 and rows begin at index 1. If none qualify,
				// only the last sample is written.
				int start = samples.size(), count = samples.size();
				for (int i = 0; i < count; ++i)
				{
					if (samples.get(i).getTime() >= viewStartTime)
					{
						start = i;
						break;
					}
				}

				// Every sample from there on is written; the sampleGapMs thinning used for the
				// chart is not applied.
				for (int i = Math.max(start - 1, 0); i < samples.size(); ++i)
				{
					PressureStats.Sample sample = samples.get(i);
					String time = sdf.format(new Date(sample.getTime()));
					// An MSL value is written only when that curve is shown and the stored value
					// is not NaN; raw pressure has no NaN check here.
					String press = showMslSensor && !Float.isNaN(sample.getSeaLevelPressure()) ?
						String.format(Locale.US, format, factor * sample.getSeaLevelPressure()) : "";
					String pressPhot = showSensor ?
						String.format(Locale.US, format, factor * sample.getPressure()) : "";
					writeRow(writer, time, press, pressPhot);
				}
			}

			AirportCollection.AirportWeatherData data = Status.get().getCurrentAirportData();
			// The airport block starts with a row holding the ICAO code and full name. It uses the
			// same one-before-the-window start rule, with two-column rows.
			if (showAirport && data != null && !data.mWeatherData.isEmpty())
			{
				writeRow(writer, "Airport:", data.mAirport.mICAO, data.mAirport.mFullname);

				int start = data.mWeatherData.size(), count = data.mWeatherData.size();
				for (int i = 0; i < count; ++i)
				{
					if (data.mWeatherData.get(i).mMeasureTime >= viewStartTime)
					{
						start = i;
						break;
					}
				}

				for (int i = Math.max(start - 1, 0); i < data.mWeatherData.size(); ++i)
				{
					WeatherData sample = data.mWeatherData.get(i);
					String time = sdf.format(new Date(sample.mMeasureTime));
					String press = String.format(Locale.US, format, factor * sample.mSlmPressure);
					writeRow(writer, time, press);
				}
			}

			// Tide values come straight from the chart series. They were multiplied by the
			// pressure factor when built, so no factor is applied here. After a refresh the series
			// is empty while the tide curve is hidden.
			if (tideSeries.getItemCount() > 0)
			{
				writeRow(writer, "Tide");

				for (int i = 0; i < tideSeries.getItemCount(); ++i)
				{
					String time = sdf.format(new Date((long)tideSeries.getX(i)));
					String press = String.format(Locale.US, format, tideSeries.getY(i));
					writeRow(writer, time, press);
				}
			}

			writer.close();
			// Only reached when every write succeeded; the notification and snackbar then offer to
			// open the file.
			showExportNotification(exportFile);
		}
		catch (IOException e)
		{
			String msg = getResources().getString(R.string.message_csvexport_fail);
			// Adds a disk-full hint when less than 20 MiB (20 * 1024 * 1024 bytes) is free on the
			// partition of the file being written.
			if (exportFile != null && exportFile.getFreeSpace() < 20 * 1024 * 1024)
				msg += " " + getResources().getString(R.string.message_diskfull);

			Snackbar.make(getActivity().findViewById(R.id.drawer_layout),
				msg, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Overloads that wrap one, two or three fields into the array CSVWriter.writeNext expects.
	 */
	private static void writeRow(CSVWriter w, String t) { w.writeNext(new String[]{t}); }
	private static void writeRow(CSVWriter w, String t0, String t1) { w.writeNext(new String[]{t0, t1}); }
	private static void writeRow(CSVWriter w, String t0, String t1, String t2) { w.writeNext(new String[]{t0, t1, t2}); }

	private void showExportNotification(File exportFile)
	{
		String message = String.format(
			getResources().getString(R.string.message_csvexport_ok), exportFile.getName());

		// Posted on the "Channel_ExportedCSV" channel with the app context, so it does not depend
		// on this fragment staying alive.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			ARLabsApp.getAppContext(), "Channel_ExportedCSV");

		BarometerApp app = BarometerApp.getInstance();
		Resources res = app.getResources();

		// The PNG app icon is the fallback below Lollipop; from API 21 the export drawable is
		// used.
		int notificationIcon = R.drawable.ic_barometer_png;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			notificationIcon = R.drawable.ic_export;
		}

		builder.setSmallIcon(notificationIcon);
		builder.setContentTitle((CharSequence) res.getString(R.string.app_name));
		builder.setContentText((CharSequence) message);
		builder.setAutoCancel(true);
		builder.setCategory(Notification.CATEGORY_REMINDER);
		builder.setColor(ContextCompat.getColor(app, R.color.color_primary));

		//FileProvider supports "content" scheme
		Uri exportFileUri = FileProvider.getUriForFile(
			BarometerApp.getAppContext(), res.getString(R.string.barometer_fileprovider), exportFile);
		// Opens the content URI as text/csv. The read and write grant flags let the receiving app
		// access the FileProvider file, and NEW_TASK is needed because the intent starts from a
		// notification.
		Intent resultIntent = new Intent(Intent.ACTION_VIEW);
		resultIntent.setDataAndType(exportFileUri, "text/csv");
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// FLAG_ONE_SHOT makes the pending intent usable once; request code 0 is shared by all
		// exports.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(app, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);

		// Sets an ID for the notification
		int mNotificationId = ++notificationId;
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) ARLabsApp
			.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, builder.build());

		Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_placeholder),
			message, Snackbar.LENGTH_LONG);
		// The snackbar's open action is added only when some installed activity can handle the
		// text/csv intent; otherwise the snackbar just shows the message.
		if (resultIntent.resolveActivity(getContext().getPackageManager()) != null)
		{
			snackbar.setAction(R.string.dialog_open, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(resultIntent);
				}
			});
		}
		snackbar.show();
	}

	private void attachChart(View view)
	{
		FrameLayout layout = (FrameLayout) view.findViewById(R.id.chart_layout);
		// Index 0 puts the chart below the layout's other children, so the unit label is drawn
		// over it.
		layout.addView(chartView, 0);

		measureUnitView = (TextView)view.findViewById(R.id.chart_measure_unit);

		// The unit label is sized and placed to fill the chart's left Y-label margin: width is the
		// left margin minus 1 px and its top margin equals the chart's top margin.
		int[] margins = chartRenderer.getMargins();
		int topMargin = margins[0];
		int unitOffset = margins[1] - 1;

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) measureUnitView.getLayoutParams();
		mlp.width = unitOffset;
		mlp.setMargins(0, topMargin, 0, 0);
		measureUnitView.setLayoutParams(mlp);

		int padding = getResources().getDimensionPixelSize(R.dimen.text_hor_padding_small);
		measureUnitView.setPadding(padding, 0, padding, 0);

		// Repeated in refreshUnits, which runs on every resume to catch unit changes.
		measureUnitView.setText(BarometerUnits.getPressureUnit());
	}

	public void loadPrefs()
	{
		Settings settings = Settings.getInstance();
		boolean isAirportEnabled = settings.isAirportEnabled();
		// The raw sensor counts as usable only if a barometer is present and enabled. MSL also
		// needs sensor correction enabled. Defaults are sensor off, MSL on, airport on and tide
		// off.
		boolean isSensorEnabled = Status.get().mBarometerPresent && settings.isSensorEnabled();
		boolean isSensorCorrected = settings.isSensorCorrected();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
		sensorPref = prefs.getBoolean("Chart_Sensor", false);
		showSensor = sensorPref && isSensorEnabled;
		mslSensorPref = prefs.getBoolean("Chart_MslSensor", true);
		showMslSensor = mslSensorPref && isSensorEnabled && isSensorCorrected;
		airportPref = prefs.getBoolean("Chart_Airport", true);
		showAirport = airportPref && isAirportEnabled;
		showTide = prefs.getBoolean("Chart_Tide", false);
	}

	public void savePrefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
		SharedPreferences.Editor ed = prefs.edit();

		ed.putBoolean("Chart_Sensor", sensorPref);
		ed.putBoolean("Chart_MslSensor", mslSensorPref);
		ed.putBoolean("Chart_Airport", airportPref);
		ed.putBoolean("Chart_Tide", showTide);
		ed.apply();
	}

	/**
	 * Updates the show flags and the checkboxes from current availability. setChecked here fires
	 * the listeners, but they ignore disabled boxes, so unchecking an unavailable source keeps the
	 * saved *Pref value.
	 */
	private void updateSensorCheckboxes(View view)
	{
		CompoundButton cbSensorPressure = (CompoundButton)view.findViewById(R.id.cb_sensor_pressure);
		CompoundButton cbSensorCorrected = (CompoundButton)view.findViewById(R.id.cb_msl_pressure);

		boolean isSensorEnabled = Status.get().mBarometerPresent && Settings.getInstance().isSensorEnabled();
		boolean isSensorCorrected = Settings.getInstance().isSensorCorrected();

		showSensor = sensorPref && isSensorEnabled;
		showMslSensor = mslSensorPref && isSensorEnabled && isSensorCorrected;

		cbSensorPressure.setEnabled(isSensorEnabled);
		cbSensorCorrected.setEnabled(isSensorEnabled && isSensorCorrected);

		cbSensorPressure.setChecked(showSensor);
		cbSensorCorrected.setChecked(showMslSensor);
	}

	private void updateAirportCheckbox(CompoundButton checkAirport)
	{
		// A null argument means "look it up in the current view", so getView() must not be null
		// when called this way.
		if (checkAirport == null)
			checkAirport = (CompoundButton)getView().findViewById(R.id.cb_airport_pressure);

		String stialName = null;
		AirportCollection.AirportWeatherData data = Status.get().getCurrentAirportData();
		// The label uses the airport's full name, falls back to its ICAO code, and shows " - "
		// when the box is disabled or there is no airport data.
		if (checkAirport.isEnabled() && data != null && data.mAirport != null)
		{
			stialName = data.mAirport.mFullname;
			if (stialName == null || stialName.isEmpty())
				stialName = data.mAirport.mICAO;
		}

		if (stialName == null || stialName.isEmpty())
			stialName = " - ";
		checkAirport.setText(String.format(getResources().getString(R.string.chart_checkbox_airport), stialName));
	}

	private void updateAirportControls(CompoundButton checkAirport,
		ImageButton airportSelectionButton)
	{
		// Both views may be passed in from setupCheckboxListeners, before getView() returns the
		// new view, or looked up later when null.
		if (checkAirport == null)
			checkAirport = (CompoundButton)getView().findViewById(R.id.cb_airport_pressure);
		if (airportSelectionButton == null)
			airportSelectionButton = (ImageButton)getView().findViewById(R.id.airport_selection);

		boolean hasMultiple = Status.get().hasMultipleAirports();
		boolean isAirportEnabled = Settings.getInstance().isAirportEnabled();

		checkAirport.setEnabled(isAirportEnabled);
		// The airport picker button only appears when airport data is enabled and Status reports
		// more than one airport to choose from.
		airportSelectionButton.setVisibility(isAirportEnabled && hasMultiple ?
			View.VISIBLE : View.GONE);

		showAirport = airportPref && isAirportEnabled;
		// setChecked runs the airport listener, which only acts when the box is enabled and the
		// value differs from airportPref.
		checkAirport.setChecked(showAirport);

		updateAirportCheckbox(checkAirport);
	}

	private void setupCheckboxListeners(View view)
	{
		if (view == null) return;

		CompoundButton cbSensorPressure = (CompoundButton)view.findViewById(R.id.cb_sensor_pressure);
		CompoundButton cbSensorCorrected = (CompoundButton)view.findViewById(R.id.cb_msl_pressure);
		CompoundButton checkAirport = (CompoundButton)view.findViewById(R.id.cb_airport_pressure);
		CompoundButton showTideCb = (CompoundButton)view.findViewById(R.id.cb_tide);
		ImageButton airportSelectionButton = (ImageButton)view.findViewById(R.id.airport_selection);

		// Initial states are set before any listener is attached, so these setChecked calls cannot
		// trigger a refresh.
		updateSensorCheckboxes(view);
		updateAirportControls(checkAirport, airportSelectionButton);
		showTideCb.setChecked(showTide);

		cbSensorPressure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The isEnabled check ignores programmatic unchecking of an unavailable source,
				// and the comparison with sensorPref ignores calls that change nothing.
				if (buttonView.isEnabled() && sensorPref != isChecked)
				{
					rangePicker.closeMenu();

					sensorPref = isChecked;
					boolean isSensorEnabled = Status.get().mBarometerPresent && Settings.getInstance().isSensorEnabled();
					showSensor = sensorPref && isSensorEnabled;
					// true forces a repaint even if no series changed, and the series builder sees
					// the visibility mismatch and rebuilds.
					refreshChart(true);
				}
			}
		});

		cbSensorCorrected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (buttonView.isEnabled() && mslSensorPref != isChecked)
				{
					rangePicker.closeMenu();

					mslSensorPref = isChecked;
					boolean isSensorEnabled = Status.get().mBarometerPresent && Settings.getInstance().isSensorEnabled();
					boolean sensorCorrected = Settings.getInstance().isSensorCorrected();
					showMslSensor = mslSensorPref && isSensorEnabled && sensorCorrected;
					refreshChart(true);
				}
			}
		});

		checkAirport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (buttonView.isEnabled() && airportPref != isChecked)
				{
					rangePicker.closeMenu();

					airportPref = isChecked;
					showAirport = airportPref && Settings.getInstance().isAirportEnabled();
					refreshChart(true);
				}
			}
		});

		showTideCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unlike the other boxes, tide has no enabled check; it can be turned on without a
				// location, in which case a toast is shown and the curve stays empty until a
				// location exists.
				if (showTide != isChecked)
				{
				    rangePicker.closeMenu();

				    showTide = isChecked;

					if (showTide && Status.get().lastLocation == null)
					{
						Toast.makeText(getContext(), R.string.barometer_warning_locate,
							Toast.LENGTH_SHORT).show();
					}

					refreshChart(true);
				}
			}
		});
	}

	/**
	 * Layers the selected range text over a clock icon. Inset by half the icon width on the left
	 * and top, the text occupies the lower-right part of the button.
	 */
	private Drawable buildRangeIcon()
	{
		Resources res = getResources();

		VectorDrawableCompat mainIcon = VectorDrawableCompat.create(res, R.drawable.ic_clock_clipped_24dp, getActivity().getTheme());
		Drawable selFab = createRangeIcon(rangeValues[selectedRangeIndex], false);

		Drawable[] layers = new Drawable[2];
		layers[0] = mainIcon;
		layers[1] = selFab;
		LayerDrawable iconsLayered = new LayerDrawable(layers);
		int iconInset = mainIcon.getIntrinsicWidth()/2;
		iconsLayered.setLayerInset(1, iconInset, iconInset, 0, 0);
		return iconsLayered;
	}

	private Drawable createRangeIcon(int range, boolean forMenu)
	{
		Resources res = getResources();

		// Ranges under 48 hours are shown as hours; longer ones as whole days using integer
		// division, so 72 becomes 3 days.
		String rangeStr = (range < 2 * 24) ? BarometerUnits.UnitFormatter.formatHours(range) :
			BarometerUnits.UnitFormatter.formatDays(range / 24);

		int textSizePx = (forMenu) ?
			res.getDimensionPixelSize(R.dimen.chart_fabSelector_itemTextSize) :
			res.getDimensionPixelSize(R.dimen.chart_fabSelector_textSize);

		// The text is black and bold, with a smaller size for menu items than for the main button.
		TextDrawable.Builder icon = (TextDrawable.Builder) TextDrawable.builder();
		icon.textColor = Color.BLACK;
		icon.bold();
		icon.fontSize(textSizePx);

		// A colour of 0 has zero alpha, so the rectangle behind the text is fully transparent.
		return icon.buildRect(rangeStr, 0);
	}

	private void setupClickListeners(View view)
	{
		setupCheckboxListeners(view);

		// Every click handler first collapses the range speed-dial so it doesn't stay open over a
		// dialog.
		view.findViewById(R.id.tide_info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rangePicker.closeMenu();

				showTideInfo();
			}
		});

		view.findViewById(R.id.airport_selection).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rangePicker.closeMenu();

				AirportDialogFragment dialog = AirportDialogFragment.newInstance();
				// The dialog runs on its own; this fragment learns of a new airport through the
				// refresh callbacks, where updateAirportSeries sees the ICAO change.
				dialog.show(getFragmentManager(), "airport_selection_dialog");
			}
		});

		View infoView = view.findViewById(R.id.chart_info);

		// The sampling info button is hidden unless isSamplingInfoAvailable holds at view
		// creation; its visibility is not updated later.
		boolean samplingInfoAvailable = isSamplingInfoAvailable();
		infoView.setVisibility(samplingInfoAvailable ? View.VISIBLE : View.GONE);
		if (samplingInfoAvailable)
		{
			infoView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rangePicker.closeMenu();

					showSamplingInfo();
				}
			});
		}

		setupRangePicker(view);
	}

	private void setupRangePicker(View view)
	{
		if (view == null) return;

		rangePicker = (FabSpeedDial)view.findViewById(R.id.chart_range_picker);

		// Menu items are added from the last value to the first, so the first item in the menu is
		// the last array entry.
		rangeValues = getResources().getIntArray(R.array.chart_range_values);

		SpeedDialMenu fabMenu = new SpeedDialMenu(getActivity());
		selectedRangeIndex = 0;
		// Because i runs downward, the last assignment is the smallest index whose value is at
		// least viewHours. If none qualifies, index 0 stays selected.
		for (int i = rangeValues.length-1; i >= 0; --i)
		{
			int rangeH = rangeValues[i];
			Drawable items = createRangeIcon(rangeH, true);
			fabMenu.add("").setIcon(items);

			if (rangeH >= viewHours)
				selectedRangeIndex = i;
		}
		rangePicker.setMenu(fabMenu);

		rangePicker.getMainFab().setImageDrawable(buildRangeIcon());
		rangePicker.updateMenu();
		rangePicker.setOnMenuItemClickListener(new FabSpeedDial.OnMenuItemClickListener()
		{
			@Override
			public void onMenuItemClick(FloatingActionButton fab, TextView textView, int itemId)
			{
				Lifecycle.State state = getLifecycle().getCurrentState();
				if (!state.isAtLeast(Lifecycle.State.RESUMED))
					return;

				// Drops taps while not resumed. Because items were added in reverse, itemId 1 maps
				// to the last array index and itemId equal to the array length maps to index 0.
				selectRange(rangeValues.length - itemId);
			}
		});

		// Keep the view range within the available range values
		if (viewHours < rangeValues[0])
			setRangeHours(rangeValues[0]);
		else if (viewHours > rangeValues[rangeValues.length-1])
			setRangeHours(rangeValues[rangeValues.length-1]);

		updateRangeColors();
	}

	/**
	 * A range over 48 hours without the timer or paid level only shows a banner and keeps the
	 * current selection; its neutral button posts message 701 after 500 ms.
	 */
	private void selectRange(int newIndex)
	{
		// Ranges longer than two days need the timer or paid user level
		if (rangeValues[newIndex] > 2*24 &&
			!Settings.getInstance().getUserLevel().isTimerOrPaid())
		{
			enqueueBanner(
				new MainActivity.BannerMessage(R.string.chart_range_warning)
					.setPositiveButton(R.string.dialog_close)
					.setNeutralButton(R.string.about_action_buypro)
					.setListener(new MainActivity.BannerListener()
					{
						@Override
						public boolean onPositiveAction(int id)
						{
							return true;
						}

						@Override
						public boolean onNeutralAction(int id)
						{
							handler.sendEmptyMessageDelayed(701, 500);
							return true;
						}
					}));

			return;
		}

		// The selection is stored before the icon is rebuilt, since buildRangeIcon reads
		// selectedRangeIndex.
		selectedRangeIndex = newIndex;
		rangePicker.getMainFab().setImageDrawable(buildRangeIcon());

		setRangeHours(rangeValues[selectedRangeIndex]);
		updateRangeColors();
	}

	/**
	 * Colours the mini buttons so the selected range stands out. A single empty state set makes
	 * each ColorStateList apply its colour in every state.
	 */
	private void updateRangeColors()
	{
		ArrayList<ColorStateList> colors = new ArrayList<>();

		int[][] states = new int[][] {
			new int[] {},
		};

		Context c = getActivity();

		int selectedColor = ContextCompat.getColor(c,
			R.color.color_primary_lesslight);

		int enabledColor = ContextCompat.getColor(c,
			R.color.color_primary_light);

		int[] colSel = new int[] { selectedColor };
		int[] colEn = new int[] { enabledColor };
		ColorStateList selectedCSL = new ColorStateList(states, colSel);
		ColorStateList enabledCSL = new ColorStateList(states, colEn);

		// Converts the array index to the menu position, since the menu is reversed: with 5 values
		// and index 0 selected, menu position 4 gets the selected colour.
		int selectedIdx = rangeValues.length - 1 - selectedRangeIndex;
		for (int i = 0; i < rangeValues.length; ++i)
		{
			if (i == selectedIdx)
				colors.add(selectedCSL);
			else
				colors.add(enabledCSL);
		}

		rangePicker.setMiniFabBackgroundColorList(colors);
	}

	private void showTideInfo()
	{
		MessageDialogFragment dialog =
			MessageDialogFragment.newInstanceWithIcons(R.string.help_description_tide,
				R.drawable.ic_action_about, R.string.chart_checkbox_tide)
				.setNeutralButtonId(R.string.help_tide_more)
				.setPositiveButtonId(R.string.dialog_ok);

		dialog.setListener(new MessageDialogFragment.ButtonListener()
		{
			@Override
			public void onNeutralClick(MessageDialogFragment dlg)
			{
				// The neutral button opens the URL from the string resource in an external viewer;
				// the other buttons only close the dialog.
				String url = getResources().getString(R.string.help_tide_wikipedia_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}

			@Override
			public void onPositiveClick(MessageDialogFragment dlg)
			{

			}

			@Override
			public void onNegativeClick(MessageDialogFragment dlg)
			{

			}

			@Override
			public void onCancelled(MessageDialogFragment dlg)
			{

			}
		});

		dialog.show(getFragmentManager(), "info_dialog");
	}

	private boolean isSamplingInfoAvailable()
	{
		// The hint needs a barometer and active recording, and either Android 6 (M) or later or an
		// OEM battery settings action.
		boolean hasBarometer = Status.get().mBarometerPresent;
		boolean isRecording = Settings.getInstance().isRecording();
		boolean showBatteryHint = hasBarometer && isRecording;

		showBatteryHint = showBatteryHint && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
			IntentUtils.getOemBatteryAction() != null);

		return showBatteryHint;
	}

	private void showSamplingInfo()
	{
		// -1 is passed for the icon. The neutral button is added from Android M on and posts
		// message 703, and the positive button exists only when an OEM battery action is found and
		// posts 702. Both are delayed 200 ms and dropped by handleMessage if not resumed.
		MessageDialogFragment dialog =
			MessageDialogFragment.newInstanceWithIcons(R.string.chart_sampling_description, -1,
				R.string.chart_sampling_title);

		dialog.setListener(new MessageDialogFragment.ButtonListener()
		{
			@Override
			public void onNeutralClick(MessageDialogFragment dlg)
			{
				handler.sendEmptyMessageDelayed(703, 200);
			}

			@Override
			public void onPositiveClick(MessageDialogFragment dlg)
			{
				handler.sendEmptyMessageDelayed(702, 200);
			}

			@Override
			public void onNegativeClick(MessageDialogFragment dlg)
			{

			}

			@Override
			public void onCancelled(MessageDialogFragment dlg)
			{

			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			dialog.setNeutralButtonId(R.string.chart_sampling_description_whitelist);
		}
		if (IntentUtils.getOemBatteryAction() != null)
		{
			dialog.setPositiveButton(
				String.format(getResources().getString(R.string.chart_sampling_description_oem),
					Build.MANUFACTURER));
		}

		dialog.show(getFragmentManager(), "info_dialog");
	}

	private void initSeries()
	{
		// Series titles aren't shown, since the legend is disabled in initRenderers.
		sensorSeries = new TimeSeries("Sensor");
		mslSensorSeries = new TimeSeries("MslSensor");
		airportSeries = new TimeSeries("Airport");
		tideSeries = new TimeSeries("Tide");
		verticalLineSeries = new TimeSeries("VerticalLine");
	}

	/**
	 * Solid line with filled circular points. Annotations share the line colour and are centred,
	 * so a single label reads as belonging to that curve.
	 */
	XYSeriesRenderer createLineRenderer(int lineWidth, int color,
		int pointStroke, int labelsSize)
	{
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setStroke(BasicStroke.SOLID);
		renderer.setLineWidth((float) lineWidth);
		renderer.setColor(color);
		renderer.setFillPoints(true);

		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setPointStrokeWidth((float) pointStroke);
		renderer.setAnnotationsColor(color);

		renderer.setAnnotationsTextSize(labelsSize);
		renderer.setAnnotationsTextAlign(Paint.Align.CENTER);
		return renderer;
	}

	private void initRenderers()
	{
		Context app = BarometerApp.getAppContext();
		Resources res = app.getResources();

		// All sizes come from dimension resources in pixels. The margins derive from them: with a
		// label size of 20 px the top margin is 10, bottom 20 and right 30, and the left margin is
		// four axis-title sizes.
		int lineWidth = res.getDimensionPixelSize(R.dimen.chart_lineWidth);
		int vertLineWidth = res.getDimensionPixelSize(R.dimen.chart_verticalLineWidth);
		int labelsSize = res.getDimensionPixelSize(R.dimen.chart_axisTitleSize);
		int labelsSize2 = res.getDimensionPixelSize(R.dimen.chart_labelSize);
		int pointStroke = res.getDimensionPixelSize(R.dimen.chart_pointStroke);

		int leftMargin = labelsSize * 4;
		int topMargin = labelsSize2 / 2;
		int bottomMargin = labelsSize2;
		int rightMargin = labelsSize2 * 3 / 2;

		sensorRenderer = createLineRenderer(lineWidth,
			ContextCompat.getColor(app, R.color.chart_sensorline_color),
			pointStroke, labelsSize2);

		mslSensorRenderer = createLineRenderer(lineWidth,
			ContextCompat.getColor(app, R.color.chart_mslsensorline_color),
			pointStroke, labelsSize2);

		airportRenderer = createLineRenderer(lineWidth,
			ContextCompat.getColor(app, R.color.chart_airportline_color),
			pointStroke, labelsSize2);

		// The tide curve is drawn at half the line width and with plain points.
		tideRenderer = createLineRenderer(lineWidth/2,
			ContextCompat.getColor(app, R.color.chart_tideline_color),
			pointStroke, labelsSize2);
		tideRenderer.setPointStyle(PointStyle.POINT);

		// Dashed marker drawn for the touched sample. It is only added to the chart at renderer
		// index 4 while the marker is visible.
		verticalLineRenderer = new XYSeriesRenderer();
		verticalLineRenderer.setLineWidth((float) vertLineWidth);
		verticalLineRenderer.setStroke(BasicStroke.DASHED);
		verticalLineRenderer.setColor(ContextCompat.getColor(app, R.color.chart_verticalline_color));
		verticalLineRenderer.setPointStyle(PointStyle.POINT);
		verticalLineRenderer.setPointStrokeWidth(0.0f);
		verticalLineRenderer.setAnnotationsColor(ContextCompat.getColor(app, R.color.chart_sensorline_color));
		verticalLineRenderer.setAnnotationsTextSize((float) labelsSize2);
		verticalLineRenderer.setAnnotationsTextAlign(Paint.Align.CENTER);

		verticalLineVisible = false;

		chartRenderer = new XYMultipleSeriesRenderer();
		chartRenderer.setAxisTitleTextSize((float) labelsSize);
		chartRenderer.setAxesColor(ContextCompat.getColor(app, R.color.chart_axis_color));
		chartRenderer.setGridColor(ContextCompat.getColor(app, R.color.chart_grid_color));
		chartRenderer.setLabelsColor(ContextCompat.getColor(app, R.color.chart_axis_color));
		chartRenderer.setLabelsTextSize((float) labelsSize2);
		chartRenderer.setXLabelsColor(ContextCompat.getColor(app, R.color.chart_label_color));
		chartRenderer.setYLabelsColor(0, ContextCompat.getColor(app, R.color.chart_label_color));
		chartRenderer.setXLabelsPadding((float) topMargin);
		chartRenderer.setYLabelsPadding((float) topMargin);
		chartRenderer.setYLabelsVerticalPadding((float) (-labelsSize2 / 3));
		// Eight automatic Y labels. setXLabels(0) turns off automatic X labels, so the custom text
		// labels from updateGridLines are the only ones drawn.
		chartRenderer.setYLabels(8);
		chartRenderer.setShowGrid(true);
		chartRenderer.setXLabels(0);
		chartRenderer.setAntialiasing(true);
		chartRenderer.setShowCustomTextGrid(true);
		chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		chartRenderer.setShowLegend(false);
		chartRenderer.setShowLabels(true);
		chartRenderer.setShowAxes(true);

		chartRenderer.setPointSize(1.0f);
		chartRenderer.setMargins(new int[]{topMargin, leftMargin, bottomMargin, rightMargin});
		// Zero alpha keeps the margin area transparent so the fragment background shows around the
		// plot.
		chartRenderer.setMarginsColor(Color.argb(0, 255, 255, 255));

		chartRenderer.setPanEnabled(true, true);
		chartRenderer.setZoomEnabled(true, true);

		// The 0 to 24 h X window is a placeholder. resetViewport is set below, so the first
		// updateTimeRange replaces it with real times. The Y limits start at 800 to 1060 hPa
		// converted to the display unit.
		viewStartTime = 0;
		viewEndTime = 24 * 60 * 60000;
		double pressFactor = BarometerUnits.getPressureFactor();
		minPressure = pressFactor * 800;
		maxPressure = pressFactor * 1060;

		double[] zoomRange = new double[] { viewStartTime, viewEndTime, minPressure, maxPressure };
		chartRenderer.setPanLimits(zoomRange);
		// Zooming in stops at a one-hour span. The Y zoom limit of 5 is replaced in refreshUnits
		// by 5 hPa in the current unit.
		chartRenderer.setZoomInLimitX(60 * 60000.0);
		chartRenderer.setZoomInLimitY(5.0);

		chartRenderer.setZoomLimits(zoomRange);
		chartRenderer.setXAxisMin(viewStartTime);
		chartRenderer.setXAxisMax(viewEndTime);
		chartRenderer.setYAxisMin(minPressure);
		chartRenderer.setYAxisMax(maxPressure);

		resetViewport = true;
		rescaleNeeded = true;

		// The renderer order must match the dataset order in initChart: tide, sensor, MSL,
		// airport. Tide is drawn first, under the other curves, and the marker later takes slot 4.
		chartRenderer.addSeriesRenderer(tideRenderer);
		chartRenderer.addSeriesRenderer(sensorRenderer);
		chartRenderer.addSeriesRenderer(mslSensorRenderer);
		chartRenderer.addSeriesRenderer(airportRenderer);
	}

	private void initChart()
	{
		XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();

		chartDataset.addSeries(tideSeries);
		chartDataset.addSeries(sensorSeries);
		chartDataset.addSeries(mslSensorSeries);
		chartDataset.addSeries(airportSeries);

		// The "HH:mm" pattern formats times for the chart, while the X labels themselves come from
		// updateGridLines.
		chartView = ChartFactory.getTimeChartView(getActivity(), chartDataset,
			chartRenderer, "HH:mm");
		timeChart = (TimeChart) chartView.getChart();

		chartView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
					{
						// Stops parent views from taking over the gesture while the chart is
						// touched. The marker is placed at the touch-down time and does not follow
						// moves.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						double[] pos = timeChart.toRealPoint(event.getX(), event.getY());
						updateVerticalLine(pos[0]);

						break;
					}
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						// A second finger removes the marker, leaving a pinch to the chart's zoom.
						stopVerticalLine();
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						v.getParent().requestDisallowInterceptTouchEvent(false);
						stopVerticalLine();

						break;
					}
				}

				// The event is always passed on to the chart's own handling so pan and zoom keep
				// working, and true claims the whole gesture.
				v.onTouchEvent(event);
				return true;
			}
		});

		chartView.addPanListener(new PanListener()
		{
			@Override
			public void panApplied()
			{
				// A pan keeps the current grid step; zooms may choose a new one. Both rebuild the
				// marker's vertical segment against the new Y minimum.
				updateGridLines(false);
				updateVerticalLineValue();
			}
		});

		chartView.addZoomListener(new ZoomListener()
		{
			@Override
			public void zoomApplied(ZoomEvent newRange)
			{
				updateGridLines(true);
				updateVerticalLineValue();
			}

			@Override
			public void zoomReset()
			{
				updateGridLines(true);
				updateVerticalLineValue();
			}
		}, true, true);
	}

	/**
	 * Returns an exact match index, else the nearer neighbour within range, else a negative value.
	 * A missing key gives -(insertion point) - 1, so idxBefore is the insertion point. With points
	 * at 10:00 and 10:40 and a tap at 10:15 on a 24 h view, the 10:00 point is chosen.
	 */
	private int findNearestIndex(TimeSeries series, double time)
	{
		int idx = series.getIndexForKey(time);
		if (idx < 0)
		{
			int idxBefore = -idx - 1;
			long distBefore = idxBefore > 0 ?
				(long) (time - series.getX(idxBefore - 1)) : 24 * 60 * 60000;
			long distAfter = idxBefore < series.getItemCount() ?
				(long) (series.getX(idxBefore) - time) : 24 * 60 * 60000;
			// maxDist is one sixteenth of getXAxisMax() minus getXAxisMin(). For a 24 h difference that is 90 minutes.
			// When both neighbours are farther away, idx stays negative and no point is picked. On
			// a tie, the later point wins.
			long maxDist = (long) (chartRenderer.getXAxisMax()-chartRenderer.getXAxisMin())/16L;
			if (distBefore < distAfter && distBefore < maxDist)
				idx = idxBefore - 1;
			else if (distAfter < maxDist)
				idx = idxBefore;
		}

		return idx;
	}

	private void updateVerticalLine(double time)
	{
		TimeSeries tmpVertSeries = null;
		int pointIdx = -1;
		int pointColor = 0;

		// The source is tried in priority order: MSL, then raw sensor, then airport. A later
		// series is only searched when no earlier visible one had a point close enough.
		if (showMslSensor)
		{
			tmpVertSeries = mslSensorSeries;
			pointColor = mslSensorRenderer.getColor();
			pointIdx = findNearestIndex(mslSensorSeries, time);
		}

		if (showSensor && pointIdx < 0)
		{
			tmpVertSeries = sensorSeries;
			pointColor = sensorRenderer.getColor();
			pointIdx = findNearestIndex(sensorSeries, time);
		}

		if (showAirport && pointIdx < 0)
		{
			tmpVertSeries = airportSeries;
			pointColor = airportRenderer.getColor();
			pointIdx = findNearestIndex(airportSeries, time);
		}

		if (pointIdx >= 0)
		{
			double vx = tmpVertSeries.getX(pointIdx);
			double vy = tmpVertSeries.getY(pointIdx);

			verticalLineSeries.clear();
			// Two points at the same x draw the vertical segment from getYAxisMin() to the sample.
			verticalLineSeries.add(vx, chartRenderer.getYAxisMin());
			verticalLineSeries.add(vx, vy);

			String text = BarometerUnits.UnitFormatter.formatPressure((float)vy);

			verticalLineRenderer.setAnnotationsColor(pointColor);
			// The label sits 2% of the getYAxisMax() - getYAxisMin() span above the point.
			verticalLineSeries.addAnnotation(text, vx, vy + (chartRenderer.getYAxisMax()-chartRenderer.getYAxisMin())*0.02f);

			// The marker series and renderer are inserted at index 4 once, on first show. Later
			// touches only replace its points, so the dataset never holds two copies.
			if (!verticalLineVisible)
			{
				timeChart.getDataset().addSeries(4, verticalLineSeries);
				chartRenderer.addSeriesRenderer(4, verticalLineRenderer);
			}
			verticalLineVisible = true;

			// With the time hint enabled, allowChangeStep true clears the cached grid span, so
			// labels are regenerated with the marker's time label.
			if (Settings.getInstance().isChartShowHintTime())
				updateGridLines(true);

			chartView.repaint();
		}
		else if (verticalLineVisible)
			stopVerticalLine();
	}

	private void stopVerticalLine()
	{
		if (verticalLineVisible)
		{
			verticalLineVisible = false;
			// Index 4 is the slot where updateVerticalLine inserted the series; dataset and
			// renderer are removed together to keep their positions paired.
			timeChart.getDataset().removeSeries(4);
			chartRenderer.removeSeriesRenderer(verticalLineRenderer);
			if (Settings.getInstance().isChartShowHintTime())
				updateGridLines(true);
			chartView.repaint();
		}
	}

	private void updateVerticalLineValue()
	{
		if (!verticalLineVisible) return;

		// After a pan or zoom getYAxisMin() may differ, so the segment is rebuilt with the same x and sample
		// value.
		if (verticalLineSeries.getItemCount() >= 2)
		{
			double vx = verticalLineSeries.getX(0);
			double vy = verticalLineSeries.getY(1);

			verticalLineSeries.clear();
			verticalLineSeries.add(vx, chartRenderer.getYAxisMin());
			verticalLineSeries.add(vx, vy);

			chartView.repaint();
		}
	}

	private void refreshUnits()
	{
		if (measureUnitView != null)
		{
			measureUnitView.setText(BarometerUnits.getPressureUnit());
		}

		// Series values are stored already multiplied by this factor, so the Y zoom limit (5 hPa
		// converted) is updated and every series is forced to rebuild in the new unit.
		float pressFactor = BarometerUnits.getPressureFactor();

		double labelDelta = 5*pressFactor;
		chartRenderer.setZoomInLimitY(labelDelta);

		rescaleNeeded = true;
		lastSensorTime = -1;
		lastAirportTime = -1;
		lastAirportIcao = null;
		lastTideKey = -1;
	}

	/**
	 * Public entry used by the range picker. The next updateTimeRange jumps to the latest hours,
	 * and true forces a repaint.
	 */
	public void setRangeHours(int hours)
	{
		viewHours = hours;

		resetViewport = true;

		refreshChart(true);
	}

	private void updateGridLines(boolean allowChangeStep)
	{
		double minVisibleTime = chartRenderer.getXAxisMin();
		double maxVisibleTime = chartRenderer.getXAxisMax();
		// delta is the visible span in hours, for example 24.0 for a day.
		double delta = (maxVisibleTime - minVisibleTime)/(60.0*60000);

		if (allowChangeStep || gridStepMs < 0)
		{
			int deltaMin = 24 * 60;
			// The step grows with the span, from 2 minutes for 15 minutes or less up to 24 hours
			// beyond 96 hours. A 24 h span gets a 3 hour step (10800000 ms), and every step
			// divides a day evenly.
			if (delta <= 15.0 / 60) deltaMin = 2;
			else if (delta <= 30.0 / 60) deltaMin = 5;
			else if (delta <= 1.0) deltaMin = 10;
			else if (delta <= 3.0) deltaMin = 30;
			else if (delta <= 6.0) deltaMin = 60;
			else if (delta <= 12.0) deltaMin = 2 * 60;
			else if (delta <= 24.0) deltaMin = 3 * 60;
			else if (delta <= 48.0) deltaMin = 6 * 60;
			else if (delta <= 96.0) deltaMin = 12 * 60;

			gridStepMs = deltaMin * 60000.0;
			lastGridStart = lastGridEnd = -1.0;
		}

		// Labels are aligned to whole multiples of the step counted from dateBegMs, the value
		// TimeUtils.DayDate gives for the left edge.
		TimeUtils.DayDate todayDate = new TimeUtils.DayDate((long) minVisibleTime);
		long dateBegMs = todayDate.getMillis();

		// Rounding to the nearest multiple means the first label can sit up to half a step left of
		// the edge, and the last up to half a step past the right edge.
		int firstIdx = (int) Math.round((minVisibleTime - dateBegMs) / gridStepMs);
		int lastIdx = (int) Math.round((maxVisibleTime - dateBegMs) / gridStepMs);
		double startRange = dateBegMs + firstIdx * gridStepMs;
		double endRange = dateBegMs + lastIdx * gridStepMs;

		if (lastGridStart != startRange || lastGridEnd != endRange)
		{
			lastGridStart = startRange;
			lastGridEnd = endRange;

			//Regenerate gridlines
			chartRenderer.clearXTextLabels();

			// -86400000 (one day before the epoch) keeps the distance test below from hiding any
			// label when no hint is shown.
			long hintTime = -86400000L;
			if (Settings.getInstance().isChartShowHintTime() && verticalLineVisible)
			{
				hintTime = (long) verticalLineSeries.getX(0);
				chartRenderer.addXTextLabel(hintTime,
					BarometerUnits.UnitFormatter.formatTime(hintTime));
			}

			long curMs = (long) lastGridStart;
			long endMs = (long) lastGridEnd;
			long stepMs = (long) gridStepMs;
			long dayMs = dateBegMs;
			// dayMs is moved to the first day boundary at or after the first label. Labels landing
			// on a boundary show the date; all others show the time.
			if (dayMs < curMs) dayMs += 86400000L;

			while (curMs <= endMs)
			{
				// Labels within two thirds of a step of the hint time are skipped so they don't
				// overlap the hint label.
				if (Math.abs(curMs - hintTime) > gridStepMs * 2 / 3)
				{
					if (curMs == dayMs)
					{
						chartRenderer.addXTextLabel(curMs,
							BarometerUnits.UnitFormatter.formatDate(curMs));
					}
					else
					{
						chartRenderer.addXTextLabel(curMs,
							BarometerUnits.UnitFormatter.formatTime(curMs));
					}
				}

				if (curMs == dayMs)
					dayMs += 86400000L;

				curMs += stepMs;
			}
		}
	}

	private boolean updateTimeRange()
	{
		long now = System.currentTimeMillis();

		// One minute back, then rounded up to the next half hour
		now = (now-60*1000);
		// now goes to the next half hour after now minus one minute. Times of 10:00:30 and 10:05
		// both give 10:00 after flooring, so the edges are 10:00 and 10:30. The window moves only
		// every 30 minutes.
		now = now/(30*60000)*30*60000 + 30*60000;

		long startTime = now - rangeHours*60*60000L;

		// The reset case shows the last viewHours. Pan and zoom limits cover the whole rangeHours,
		// so the user can pan back through the loaded history.
		if (resetViewport)
		{
			viewStartTime = startTime;
			viewEndTime = now;

			double[] zoomRange = new double[] { viewStartTime, viewEndTime, minPressure, maxPressure };
			chartRenderer.setPanLimits(zoomRange);
			chartRenderer.setZoomLimits(zoomRange);

			chartRenderer.setXAxisMin((double) (now - viewHours * 60 * 60000L));
			chartRenderer.setXAxisMax(viewEndTime);
			updateGridLines(true);

			resetViewport = false;
			return true;
		}

		// The window moved, either 30 minutes passed or rangeHours changed. The user's visible
		// span is kept but clamped into the new limits.
		if (viewStartTime != startTime || viewEndTime != now)
		{
			viewStartTime = startTime;
			viewEndTime = now;

			double visStartTime = chartRenderer.getXAxisMin();
			// The visible span is capped at the full window length so the clamping below cannot
			// produce a span larger than the limits.
			double visEndTime = Math.min(chartRenderer.getXAxisMax(), viewEndTime - viewStartTime + visStartTime);

			double[] zoomRange = new double[] { viewStartTime, viewEndTime, minPressure, maxPressure };
			chartRenderer.setPanLimits(zoomRange);
			chartRenderer.setZoomLimits(zoomRange);

			// A view that ran past the old start is shifted right to the new start. A view
			// touching the end is pinned to it, so a view of the latest data follows new samples.
			if (visStartTime < viewStartTime)
			{
				// Don't allow visible start time to go out of visibility range
				chartRenderer.setXAxisMin(viewStartTime);
				chartRenderer.setXAxisMax(viewStartTime + visEndTime - visStartTime);
			}
			else if (visEndTime >= viewEndTime)
			{
				chartRenderer.setXAxisMax(viewEndTime);
				chartRenderer.setXAxisMin(viewEndTime - (visEndTime - visStartTime));
			}

			updateGridLines(false);
			return true;
		}

		return false;
	}

	private boolean updateYRange()
	{
		double pressFactor = BarometerUnits.getPressureFactor();
		// Starts inverted, 1060 as min and 800 as max. With no visible data maxY < minY and
		// nothing changes. With data, minY ends up at most 1060 and maxY at least 800.
		double minY = 1060*pressFactor;
		double maxY = 800*pressFactor;

		if (showSensor && sensorSeries.getItemCount() > 0)
		{
			minY = Math.min(minY, sensorSeries.getMinY());
			maxY = Math.max(maxY, sensorSeries.getMaxY());
		}

		if (showMslSensor && mslSensorSeries.getItemCount() > 0)
		{
			minY = Math.min(minY, mslSensorSeries.getMinY());
			maxY = Math.max(maxY, mslSensorSeries.getMaxY());
		}

		if (showAirport && airportSeries.getItemCount() > 0)
		{
			minY = Math.min(minY, airportSeries.getMinY());
			maxY = Math.max(maxY, airportSeries.getMaxY());
		}

		if (showTide && tideSeries.getItemCount() > 0)
		{
			minY = Math.min(minY, tideSeries.getMinY());
			maxY = Math.max(maxY, tideSeries.getMaxY());
		}

		double minRange = 40*pressFactor;
		// NaN in a series could leave minY or maxY NaN, so that case leaves the range unchanged.
		if (maxY > minY && !Double.isNaN(minY) && !Double.isNaN(maxY))
		{
			//Current range is wide enough and still covers the data
			if (!rescaleNeeded && (maxPressure - minPressure >= minRange) &&
				maxY <= maxPressure && minY >= minPressure)
				return false;

			//Range symmetric around standard pressure, clamped to the 800 - max(1060, data) bounds
			double upperY = Math.max(1060*pressFactor, maxY);
			// Worked case with a factor of 1 and data from 1000 to 1020: the larger deviation
			// 13.25 × 1.2 = 15.9 is below the minimum half range of 20, so the limits become
			// 993.25 to 1033.25.
			double middleY = 1013.25*pressFactor;
			double boundY = Math.max(
				Math.max(Math.abs(maxY - middleY),
					Math.abs(middleY - minY)) * 1.2,
				minRange/2);

			// The lower limit never goes below 800. The upper limit stays within max(1060, data
			// max), then is raised if needed to keep the 40 hPa minimum span.
			minPressure = Math.max(middleY - boundY, 800*pressFactor);
			maxPressure = Math.min(middleY + boundY, upperY);
			maxPressure = Math.max(maxPressure, minPressure + minRange);

			double[] zoomRange = new double[] { viewStartTime, viewEndTime, minPressure, maxPressure };
			chartRenderer.setPanLimits(zoomRange);
			chartRenderer.setZoomLimits(zoomRange);

			// Only a pending rescale also passes the bounds to setYAxisMin and setYAxisMax and clears the flag. Later
			// calls only widen the limit arrays.
			if (rescaleNeeded)
			{
				chartRenderer.setYAxisMin(minPressure);
				chartRenderer.setYAxisMax(maxPressure);

				rescaleNeeded = false;
			}
			return true;
		}

		return false;
	}

	private boolean updateAirportSeries()
	{
		// Change detection uses the reading time and ICAO code. Both become 0 and null when the
		// curve is hidden or has no data, so hiding it also counts as a change and clears the
		// series.
		AirportCollection.AirportWeatherData data = Status.get().getCurrentAirportData();

		long newUpdateTime = 0;
		String newIcao = null;
		if (showAirport && data != null && !data.mWeatherData.isEmpty())
		{
			newUpdateTime = data.mReadingTime;
			newIcao = data.mAirport.mICAO;
		}

		if (lastAirportTime == newUpdateTime)
		{
			if (lastAirportIcao == null && newIcao == null)
				return false;
			if (lastAirportIcao != null && newIcao != null &&
				lastAirportIcao.compareTo(newIcao) == 0)
				return false;
		}

		// The airport checkbox label is refreshed too, since a new ICAO means a different airport
		// name.
		updateAirportControls(null, null);

		airportSeries.clear();

		double pressFactor = BarometerUnits.getPressureFactor();

		lastAirportTime = newUpdateTime;
		lastAirportIcao = newIcao;
		if (newUpdateTime != 0)
		{
			// As in the CSV export, plotting starts one reading before the first one inside the
			// window so the line enters from the left edge.
			int start = data.mWeatherData.size(), count = data.mWeatherData.size();
			for (int i = 0; i < count; ++i)
			{
				if (data.mWeatherData.get(i).mMeasureTime >= viewStartTime)
				{
					start = i;
					break;
				}
			}

			for (int i = Math.max(start - 1, 0); i < count; ++i)
			{
				WeatherData sample = data.mWeatherData.get(i);
				long time = sample.mMeasureTime;
				// Stored already in the display unit; refreshUnits forces a rebuild when the
				// factor changes.
				double newSample = sample.mSlmPressure * pressFactor;
				airportSeries.add(time, newSample);
			}

			//Round points when requested or when there is a single sample
			if (!Settings.getInstance().isChartShowPoints() && airportSeries.getItemCount() != 1)
				airportRenderer.setPointStyle(PointStyle.POINT);
			else
				airportRenderer.setPointStyle(PointStyle.CIRCLE);
		}

		return true;
	}

	private boolean updatePressureSeries()
	{
		ArrayList<PressureStats.Sample> samples = PressureStats.getInstance().getSamples();

		long newLastSensorTime = 0;
		boolean updateDisplayedSeries = showSensor || showMslSensor;
		// Also rebuilds when a curve's visibility no longer matches whether its series holds
		// points, for example right after a checkbox toggle.
		boolean updateVisibilityBits = showSensor != (sensorSeries.getItemCount() > 0) ||
			showMslSensor != (mslSensorSeries.getItemCount() > 0);

		if (!samples.isEmpty())
			newLastSensorTime = samples.get(samples.size() - 1).getTime();

		// The newest sample time serves as the change marker; with no samples it is 0, which
		// differs from the -1 reset value.
		if (updateVisibilityBits || lastSensorTime != newLastSensorTime)
		{
			sensorSeries.clear();
			mslSensorSeries.clear();

			double pressFactor = BarometerUnits.getPressureFactor();

			lastSensorTime = newLastSensorTime;
			if (updateDisplayedSeries && !samples.isEmpty())
			{
				int start = samples.size(), count = samples.size();
				for (int i = 0; i < count; ++i)
				{
					if (samples.get(i).getTime() >= viewStartTime)
					{
						start = i;
						break;
					}
				}
				// Separate trackers for the two curves, since a NaN in one field must not thin out
				// the other. Starting at 0 means the first valid sample is always plotted.
				long lastSensorAdded = 0;
				long lastMslSensorAdded = 0;

				for (int i = Math.max(start - 1, 0); i < count; ++i)
				{
					PressureStats.Sample sample = samples.get(i);
					long sampleTime = sample.getTime();
					float sensorPressure = sample.getPressure();
					float mslPressure = sample.getSeaLevelPressure();

					if (showSensor && !Float.isNaN(sensorPressure))
					{
						// With a 120 s gap and samples at 0, 60, 150 and 200 s, the ones at 0 and
						// 150 are plotted: 60 is too close to 0 and 200 too close to 150.
						if (sampleTime - lastSensorAdded > sampleGapMs)
						{
							sensorSeries.add(sampleTime, sensorPressure*pressFactor);
							lastSensorAdded = sampleTime;
						}
					}
					if (showMslSensor && !Float.isNaN(mslPressure))
					{
						if (sampleTime - lastMslSensorAdded > sampleGapMs)
						{
							mslSensorSeries.add(sampleTime, mslPressure*pressFactor);
							lastMslSensorAdded = sampleTime;
						}
					}
				}

				//Round points when requested or when there is a single sample
				if (!Settings.getInstance().isChartShowPoints()
					&& sensorSeries.getItemCount() != 1)
					sensorRenderer.setPointStyle(PointStyle.POINT);
				else
					sensorRenderer.setPointStyle(PointStyle.CIRCLE);

				//Round points when requested or when there is a single sample
				if (!Settings.getInstance().isChartShowPoints()
					&& mslSensorSeries.getItemCount() != 1)
					mslSensorRenderer.setPointStyle(PointStyle.POINT);
				else
					mslSensorRenderer.setPointStyle(PointStyle.CIRCLE);
			}

			return true;
		}

		return false;
	}

	private boolean updateTideSeries()
	{
		// The tide curve needs a known location for the model, and a reference sample to anchor
		// it.
		boolean showTideLocal = showTide && Status.get().lastLocation != null;

		int modelType = -1;
		long sampleTime = 0;
		double press = Double.NaN;

		if (showTideLocal)
		{
			PressureStats pressStats = PressureStats.getInstance();

			// The reference is chosen in priority order: the sea-level sample when MSL is shown,
			// then the latest raw sample, then the airport reading. modelType records which source
			// was used (0, 1 or 2).
			if ((modelType < 0) && showMslSensor)
			{
				PressureStats.Sample s = pressStats.getSeaLevelSample();
				if (s != null)
				{
					press = s.getSeaLevelPressure();
					sampleTime = s.getTime();
					modelType = 0;
				}
			}

			if ((modelType < 0) && showSensor)
			{
				PressureStats.Sample s = pressStats.getLatestSample();
				if (s != null)
				{
					press = s.getPressure();
					sampleTime = s.getTime();
					modelType = 1;
				}
			}

			if ((modelType < 0) && showAirport)
			{
				WeatherData d = Status.get().getWeatherData();
				if (d != null)
				{
					press = d.mSlmPressure;
					sampleTime = d.mMeasureTime;
					modelType = 2;
				}
			}
		}

		long tideKey = 0;
		// Packing the source type into the two lowest bits means both a new reference time and a
		// switch of source change the key. With the tide hidden the key is 0.
		if (showTideLocal)
		{
			//Pressure reference type in the bottom 2 bits of the sample time
			tideKey = (sampleTime & ~3L) | modelType;
		}

		// An unchanged key keeps the old curve, even if the time window has since moved.
		if (lastTideKey == tideKey)
			return false;

		tideSeries.clear();
		if (!Double.isNaN(press))
		{
			AtmosphericTideModel tideModel = new AtmosphericTideModel(Status.get().lastLocation);
			double pressFactor = BarometerUnits.getPressureFactor();

			// The model is shifted so the curve passes through the reference pressure at its
			// sample time, still in raw units before the factor is applied.
			double pressShift = press - tideModel.tideAt(sampleTime);
			// 400 intervals give 401 evenly spaced points over the whole window, including both
			// ends; a 48 h window gets one point every 7.2 minutes. viewStartTime must already be
			// updated, which refreshChart ensures by calling updateTimeRange first.
			int count = 400;
			double start = viewStartTime, end = viewEndTime;
			double step = (end - start) / count;
			double modelTime = start;
			for (int i = 0; i <= count; ++i)
			{
				double modelVal = tideModel.tideAt(modelTime) + pressShift;
				tideSeries.add(modelTime, modelVal*pressFactor);
				modelTime += step;
			}
		}

		lastTideKey = tideKey;
		return true;
	}

	private void refreshChart(boolean repaintRequested)
	{
		// Each update method is called on the left of ||, so all of them always run and none is
		// skipped once an earlier one reports a change. The time range comes first because the
		// series builders cut at viewStartTime, and the Y range comes last because it reads the
		// finished series.
		boolean dataUpdated = updateTimeRange() || repaintRequested;
		dataUpdated = updatePressureSeries() || dataUpdated;
		dataUpdated = updateAirportSeries() || dataUpdated;
		dataUpdated = updateTideSeries() || dataUpdated;

		if (dataUpdated || rescaleNeeded)
			dataUpdated = updateYRange() || dataUpdated;

		if (dataUpdated)
			chartView.repaint();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Messages arriving when the fragment isn't resumed are dropped but reported as handled,
		// so a late tap after leaving the screen does nothing.
		Lifecycle.State state = getLifecycle().getCurrentState();
		if (!state.isAtLeast(Lifecycle.State.RESUMED))
			return true;

		switch (msg.what)
		{
			//Launch purchase
			case 701:
			{
				BarometerApp.getInstance().onActivityStart(getActivity());
				break;
			}
			case 702:
			{
				// Both outcomes log the same tag and name; success goes through logEventWithType
				// and failure through logEvent.
				if(IntentUtils.startIntent(getActivity(), IntentUtils.getOemBatteryAction()))
				{
					ARLabsApp.getInstance().logEventWithType(
						BarometerService.logTag,
						"BATTERY_SETTINGS_OEM");
				}
				else
				{
					ARLabsApp.getInstance().logEvent(
						BarometerService.logTag,
						"BATTERY_SETTINGS_OEM");
				}
				break;
			}
			case 703:
			{
				// Only a true return from canOpenBatterySettings is logged.
				if (IntentUtils.canOpenBatterySettings(getActivity()))
				{
					ARLabsApp.getInstance().logEventWithType(
						BarometerService.logTag,
						"BATTERY_SETTINGS");
				}
				break;
			}
			case 704:
			{
				requestBackgroundPermission();
				break;
			}
			default:
			{
				// Unknown codes are left to the handler's default processing.
				return false;
			}
		}

		return true;
	}
}
