/*
 * Shows two pressure readings, one from the device barometer and one from nearby airport weather
 * data, each in a card that switches between a compact scene and a detail scene, alongside
 * animated needle gauges: one gauge in portrait, two in landscape. Readings come from the Status
 * and Settings singletons. pushReadings, run on resume and reset, applies the pressure unit,
 * starts a 30-second refresh loop that redraws both cards, and hands a pressure to each gauge.
 * Each gauge steers its needle toward a target angle in a Handler-driven loop, while motion-sensor
 * events add speed so the needle swings when the phone moves. initViews must run before initGauges
 * because it sets isLandscape, and the card-expansion flags, spacer flags and lastAirportId are
 * shared by the click listeners, layout listeners, scene enter actions and lifecycle callbacks.
 */
package com.selrovio.barometer.chart;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.CycleInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.selrovio.barometer.AirportCollection;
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
import com.selrovio.utils.DrawableViewUtils;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.MessageDialogFragment;
import com.selrovio.utils.NetworkUtils;
import com.selrovio.utils.TimeUtils;

import java.util.EnumSet;

/**
 * Main Fragment with measurements.
 */

public class BarometerFragment extends BaseFragment {

	/**
	 * Set in initViews: false when the portrait container exists, true when only the landscape one
	 * does; it decides which gauges are built and fed and which spacer ids are adjusted.
	 */
	private boolean isLandscape;
	private ViewGroup container;

	/**
	 * Last unit level pushed to the gauges; -1 means none has been applied yet, so the next
	 * applyPressureUnit call always passes the stored setting to the gauges.
	 */
	private int pressureUnit = -1;
	/**
	 * Portrait gauge, fed the best available pressure; it stays null in landscape, so every use
	 * checks for null.
	 */
	private BarometerGauge singleBarometer;
	/**
	 * Landscape gauges, one per source card; both stay null in portrait.
	 */
	private BarometerGauge sensorBarometer, airportBarometer;
	private CardView airportCard;
	private CardView sensorCard;
	/**
	 * Built only on Lollipop and newer; while null, runSceneTransition swaps scenes by a plain
	 * exit and enter with no animation.
	 */
	private TransitionManager airportTransitions = null;
	private TransitionManager sensorTransitions = null;
	private Scene airportScene, airportDetailScene, sensorScene, sensorDetailScene;

	/**
	 * True while a spacer above the card is pinned to the parent top with a fixed margin, so the
	 * growing detail scene does not push it; the layout listeners redistribute spacer heights only
	 * after both flags have been cleared again.
	 */
	private boolean airportSpaceAdjusted = false;
	private boolean sensorSpaceAdjusted = false;

	/**
	 * Whether each card currently shows its detail scene; only setCardsExpanded changes these
	 * after initViews resets them.
	 */
	private boolean airportExpanded = false;
	private boolean sensorExpanded = false;

	/**
	 * Runs refreshTask on the main thread; onPause removes every pending callback from it, which
	 * ends the refresh loop.
	 */
	private Handler handler;
	private Runnable refreshTask;

	private SensorManager sensorManager;
	private Sensor gyroSensor, linearAccelSensor;
	/**
	 * Separate relays let each sensor be registered and unregistered on its own, while both
	 * forward every event to all gauges that exist.
	 */
	private SensorRelay accelListener = new SensorRelay(), gyroListener = new SensorRelay();

	/**
	 * Host activity if it implements FragmentCallback, otherwise null; each listener that uses it
	 * checks for null first.
	 */
	private FragmentCallback callback = null;

	private AdapterView.OnItemSelectedListener airportItemListener = null;
	/**
	 * Packed timestamp of the airport collection last drawn into the detail views; -1 forces the
	 * next redraw, and a matching value lets a refresh skip rebuilding the detail fields.
	 */
	private long lastAirportId = -1;
	/**
	 * Created once by showAirportSpinner and refilled on later calls instead of being replaced.
	 */
	private ArrayAdapter airportAdapter = null;
	/**
	 * Wind arrow rotated through its level: 0 to 10000 covers 0 to 360 degrees, as set up in
	 * initViews.
	 */
	private RotateDrawable arrowDrawable = null;

	/**
	 * Card animation length in milliseconds from resources; elevation changes take this long, and
	 * the intro pulse takes twice as long.
	 */
	private int expandDuration;
	private float defaultElevation;
	/**
	 * Equals defaultElevation plus the button_raise dimension, and is set together with it in
	 * initViews.
	 */
	private float raisedElevation;

	//--------------------------------------------------------------------------
	// Fragment lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created in onCreate, so it posts to the main thread; refreshTask calls
		// startPeriodicRefresh, which reposts it, so the two form a loop that repeats every 30
		// seconds until onPause clears the handler.
		handler = new Handler();
		refreshTask = new Runnable() {
			@Override
			public void run() {
				startPeriodicRefresh();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means the fragment has no place in the layout, so no view is created.
		if (container == null) {
			return null;
		} else {
			return inflater.inflate(R.layout.fragment_barometer, container, false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.barometer, menu);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view's gauges start at the default unit level, so applyPressureUnit must set it again.
		pressureUnit = -1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getDefaultSensor returns null when the device lacks that sensor; onResume and onPause
		// check each sensor before registering or unregistering its listener.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		// initViews must run first: it sets isLandscape and the cards, which initGauges needs to
		// pick the gauge frames and applyPressureUnit needs to reach the gauges;
		// installBackKeyHandler needs getView, which exists by this point.
		initViews();
		initGauges(savedInstanceState);
		applyPressureUnit();
		installBackKeyHandler();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a host that implements FragmentCallback becomes the callback; otherwise it stays
		// null and the calibrate, permission and settings buttons do nothing.
		if (context instanceof FragmentCallback) {
			callback = (FragmentCallback) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the callback when it is an Activity so the detached fragment keeps no reference to
		// its old host; a callback of any other kind is kept.
		callback = (callback instanceof Activity) ? null : callback;
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Zeroing the sensor timestamps makes the first motion event after a pause serve only as a
		// starting point, so the time spent paused is never used as a motion time step.
		if (singleBarometer != null) singleBarometer.resetMotion();
		if (sensorBarometer != null) sensorBarometer.resetMotion();
		if (airportBarometer != null) airportBarometer.resetMotion();

		// SENSOR_DELAY_GAME gives frequent events, which the gauges turn into small needle swings;
		// both registrations are undone in onPause.
		if (linearAccelSensor != null) sensorManager.registerListener(accelListener, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
		if (gyroSensor != null) sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);

		// Also starts the periodic refresh loop, because pushReadings calls startPeriodicRefresh.
		pushReadings();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Collapses both cards so the fragment comes back in the compact layout, and so no
		// expanded flag keeps the layout listeners from running.
		setCardsExpanded(false, false);

		// A null token removes every pending refreshTask, stopping the loop; startPeriodicRefresh
		// also refuses to repost while the fragment is not resumed.
		handler.removeCallbacksAndMessages(null);

		if (linearAccelSensor != null) sensorManager.unregisterListener(accelListener);
		if (gyroSensor != null) sensorManager.unregisterListener(gyroListener);
	}

	@Override
	public void onReset() {
		// Changes that arrive while paused are not lost, because onResume calls pushReadings
		// again.
		if (!isResumed()) return;
		pushReadings();
	}

	@Override
	public void onRefresh() {
		setCardsExpanded(false, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The prefixes keep the three gauges' Bundle keys apart; initGauges reads them back with
		// the same prefixes, so a change to a prefix must be made in both places.
		if (singleBarometer != null) singleBarometer.saveState("", outState);
		if (sensorBarometer != null) sensorBarometer.saveState("SENS_", outState);
		if (airportBarometer != null) airportBarometer.saveState("AIRP_", outState);
	}

	//--------------------------------------------------------------------------

	private void applyPressureUnit() {
		// Updates the gauges only when the stored unit differs from the cached one; after
		// onDestroyView sets the cache to -1, any stored unit differs and is applied to the new
		// gauges.
		Settings s = Settings.getInstance();
		int pressureUnit = s.getPressureUnit();
		if (this.pressureUnit != pressureUnit) {
			this.pressureUnit = pressureUnit;
			if (singleBarometer != null) singleBarometer.setUnitLevel(this.pressureUnit);
			if (sensorBarometer != null) sensorBarometer.setUnitLevel(this.pressureUnit);
			if (airportBarometer != null) airportBarometer.setUnitLevel(this.pressureUnit);
		}
	}

	//--------------------------------------------------------------------------

	private void setGroupEnabled(ViewGroup parent, boolean enabled, int icon, int text, int detail) {

		// Skips the work when the card already has the wanted state; the icon, text and detail ids
		// must all be present in whichever scene the card currently shows.
		boolean groupEnabled = parent.isEnabled();
		if (groupEnabled != enabled) {
			parent.setEnabled(enabled);
			parent.findViewById(icon).setEnabled(enabled);
			parent.findViewById(text).setEnabled(enabled);
			parent.findViewById(detail).setEnabled(enabled);
		}
	}

	private void setPressureText(TextView textView, float pressure, boolean staleData) {

		// Makes the unit suffix 80% size: the unit runs from the first space to the end, so for a
		// result like "1013 hPa" the span covers positions 4 to 8.
		String pressureString = BarometerUnits.UnitFormatter.formatConvertedPressure(pressure);

		int unitDelimPos = pressureString.indexOf(" ");
		int unitStartPos = unitDelimPos;
		int unitEndPos = pressureString.length();

		// Stale readings are wrapped in brackets, which moves both span ends one place right:
		// "(1013 hPa)" gets the span 5 to 9, which covers " hPa" but not the closing bracket.
		if (staleData) {
			pressureString = "("+pressureString+")";
			unitStartPos++;
			unitEndPos++;
		}

		String tag = (String)textView.getTag();
		// The tag stores the last text shown, so the spannable is rebuilt only when the text
		// changes; setTaggedText uses the same tag, so switching between a value and the dash
		// placeholder always updates the view.
		if (tag == null || !pressureString.equals(tag)) {
			textView.setTag(pressureString);

			// The two trailing spaces are added after the span ends were computed, so they stay at
			// normal size.
			SpannableString ss = new SpannableString(pressureString + "  ");
			ss.setSpan(new RelativeSizeSpan(0.8f), unitStartPos, unitEndPos, 0);
			textView.setText(ss);
		}
	}

	private void setTaggedText(TextView textView, String pressureString) {

		String tag = (String)textView.getTag();
		if (tag == null || !pressureString.equals(tag)) {
			textView.setTag(pressureString);
			textView.setText(pressureString);
		}
	}

	private void updatePressureView(ViewGroup parent, float value,
									Status.Goodness goodness, long time,
									int pressureId,
									int oldnessId,
									int iconId) {

		// Draws one card's pressure, its age label and its quality icon; an Invalid goodness means
		// there is no reading, and the placeholder dash is shown instead.
		boolean hasPressure = goodness != Status.Goodness.Invalid;

		long dataAge = System.currentTimeMillis() - time;
		// 90*60*1000 = 5,400,000 ms, so a reading is stale once it is 90 minutes old; staleness
		// and Inaccurate goodness both fade the value to 30% opacity.
		boolean staleData = hasPressure && dataAge >= 90*60*1000;
		boolean inaccurateData = goodness == Status.Goodness.Inaccurate;

		//----------------------------------------------

		TextView pressureView = (TextView)parent.findViewById(pressureId);
		if (hasPressure) {
			setPressureText(pressureView, value, staleData);
		} else {
			setTaggedText(pressureView, " - ");
		}
		pressureView.setAlpha((staleData || inaccurateData) ? 0.3f : 1.0f);

		//----------------------------------------------

		TextView oldnessView = (oldnessId >= 0) ? (TextView)parent.findViewById(oldnessId) : null;
		if (oldnessView != null) {
			String oldnessText = null;
			// Under a minute old, no label is shown; under 90 minutes, a symbol followed by the
			// elapsed duration, e.g. 30 minutes old gives a duration label; under 24 hours, the
			// clock time of the reading; older, its date.
			if (hasPressure && dataAge > 1*60*1000) {
				if (dataAge < 90*60*1000) {
					oldnessText = "\u23F2 "+BarometerUnits.UnitFormatter.formatDuration(dataAge);
				} else if (dataAge < 24*60*60*1000) {
					oldnessText = BarometerUnits.UnitFormatter.formatTime(time);
				} else {
					oldnessText = BarometerUnits.UnitFormatter.formatDate(time);
				}
			}

			// INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
			// when a label appears.
			oldnessView.setVisibility(oldnessText == null ? View.INVISIBLE : View.VISIBLE);
			if (oldnessText != null) setTextIfChanged(oldnessView, oldnessText);
		}

		//----------------------------------------------

		ImageView goodnessView = (ImageView)parent.findViewById(iconId);
		setGoodnessLevel(goodnessView, goodness);
	}

	//--------------------------------------------------------------------------

	private void updateAirportCardEnabled() {

		// Redraws the card's content first and only then toggles its enabled look.
		updateAirportCard(airportCard, false);

		Settings s = Settings.getInstance();
		// An expanded card stays enabled even if the airport source has been turned off, so the
		// open detail scene is not greyed out.
		boolean airportPresent = airportExpanded || s.isAirportEnabled();
		setGroupEnabled(airportCard, airportPresent,
				R.id.measure_airport_icon, R.id.measure_airport_pressure_value, R.id.measure_airport_detail_expand);
	}

	private void updateAirportCard(ViewGroup scene, boolean minimal) {
		Status status = Status.get();
		Settings s = Settings.getInstance();

		// Does nothing when detached or not resumed, so scene enter actions and late refreshes are
		// ignored in the background.
		if (getActivity() == null || !isResumed()) return;

		boolean airportPresent = s.isAirportEnabled();
		WeatherData wd = status.getWeatherData();

		// Airport data is treated as Accurate whenever the source is enabled and weather data
		// exists, and as Invalid otherwise; the value and time are still read when the source is
		// off, but the Invalid goodness hides them.
		Status.Goodness goodness = (airportPresent && wd != null) ? Status.Goodness.Accurate : Status.Goodness.Invalid;
		float pressure = wd != null ? wd.mSlmPressure : Float.NaN;
		long measureTime = wd != null ? wd.mMeasureTime : 0;

		updatePressureView(scene, pressure, goodness, measureTime,
				R.id.measure_airport_pressure_value,
				R.id.measure_airport_oldness,
				R.id.measure_airport_icon);

		boolean searching = airportPresent && status.mAirportSearch;
		View sv = scene.findViewById(R.id.measure_airport_searching);
		sv.setVisibility(searching ? View.VISIBLE : View.INVISIBLE);

		ImageView warningIcon = (ImageView)scene.findViewById(R.id.measure_airport_warning);
		// Keeps only the airport-related warnings that are currently active.
		EnumSet<Status.Warning> activeWarnings = Status.Warning.getAirportWarnings();
		activeWarnings.retainAll(status.mWarnings);

		boolean hasWarning = airportPresent && !activeWarnings.isEmpty();
		boolean hasUrgentWarning = false;

		if (hasWarning) {
			// Any critical warning among the active ones raises the warning icon from level 2 to
			// level 3.
			EnumSet<Status.Warning> urgentWarnings = Status.Warning.getCriticalWarnings();
			urgentWarnings.retainAll(activeWarnings);
			hasUrgentWarning = !urgentWarnings.isEmpty();

			// The first match in this order decides the message: location disabled, cannot locate,
			// location failed, no network, then network failure.
			if (activeWarnings.contains(Status.Warning.AIRPORT_LOCATIONDISABLED)) {
				showWarningWithButton(scene, R.id.measure_airport_warning1, R.string.barometer_warning_airport,
						R.string.barometer_warning_enableaccurate, R.string.barometer_warningaction_enable,
						locationSettingsListener);

			} else if (activeWarnings.contains(Status.Warning.AIRPORT_CANNOTLOCATE)) {
				showWarning(scene, R.id.measure_airport_warning1, R.string.barometer_warning_airport,
						R.string.barometer_warning_locate);

			} else if (activeWarnings.contains(Status.Warning.AIRPORT_FAILLOCATE)) {
				showWarningWithButton(scene, R.id.measure_airport_warning1, R.string.barometer_warning_airport,
						R.string.barometer_warning_locate, R.string.barometer_warningaction_retry,
						locationRetryListener);

			} else if (activeWarnings.contains(Status.Warning.AIRPORT_NO_NETWORK)) {
				showWarningWithButton(scene, R.id.measure_airport_warning1, R.string.barometer_warning_airport,
						R.string.barometer_warning_internet, R.string.barometer_warningaction_connect,
						connectivitySettingsListener);

			} else if (activeWarnings.contains(Status.Warning.AIRPORT_NETWORK_FAIL)) {
				showShortWarningWithButton(scene, R.id.measure_airport_warning1, R.string.barometer_warning_airport,
						R.string.barometer_warningaction_retry, airportNetworkRetryListener);

			}
		} else {
			hideWarning(scene, R.id.measure_airport_warning1);
		}

		warningIcon.setVisibility(hasWarning ? View.VISIBLE : View.GONE);
		if (hasWarning) warningIcon.setImageLevel(hasUrgentWarning ? 3 : 2);
		// The whole warning frame follows hasWarning, so its contents are hidden as a group when
		// nothing applies.
		setViewVisibility(scene, R.id.measure_airport_warningframe, hasWarning ? View.VISIBLE : View.GONE);

		//-------------------------------------------

		View detailInfo = scene.findViewById(R.id.measure_airport_name);
		// Only the detail scene has a name view, so the compact scene stops here.
		if (detailInfo == null) return;

		AirportCollection ah = status.getAirportCollection();
		long currentAirportId = ah != null ? ah.getPackedTimestamp() : 0;
		// Refreshes pass minimal=false and skip the detail fields while the airport collection is
		// unchanged; the detail scene's enter action passes true, forcing a full draw into freshly
		// inflated views.
		if (!minimal && lastAirportId == currentAirportId) return;

		// Each field defaults to the minus sign, which stays shown when the data is Invalid or a
		// value is missing.
		String airportName = BarometerUnits.getMinusSign();
		String measureTimeString = BarometerUnits.getMinusSign();
		String temperatureString = BarometerUnits.getMinusSign();
		String distanceString = BarometerUnits.getMinusSign();
		String humidityString = BarometerUnits.getMinusSign();
		String windSpeedString = BarometerUnits.getMinusSign();
		Drawable windDir = null;

		if (goodness != Status.Goodness.Invalid) {
			AirportCollection.AirportWeatherData awd = status.getCurrentAirportData();

			airportName = awd.mAirport.mFullname;
			// Falls back to mICAO when the airport has no full name.
			if (airportName == null || airportName.isEmpty()) airportName = awd.mAirport.mICAO;

			{
				long timeSinceMeasurement = System.currentTimeMillis() - wd.mMeasureTime;
				// Measurements less than a day old show the clock time; older ones show the date.
				if (timeSinceMeasurement < 24 * 60 * 60 * 1000) {
					measureTimeString = BarometerUnits.UnitFormatter.formatTime(wd.mMeasureTime);
				} else {
					measureTimeString = BarometerUnits.UnitFormatter.formatDate(wd.mMeasureTime);
				}
			}

			// Temperature is in kelvin; a negative value means none, so zero and above are
			// formatted.
			if (wd.mTemperatureK >= 0) {
				temperatureString = BarometerUnits.UnitFormatter.formatTemperature(wd.mTemperatureK);
			}

			if (awd.mAirport.mDistance > 0) {
				distanceString = BarometerUnits.UnitFormatter.formatDistance(awd.mAirport.mDistance);
			}

			if (wd.mHumidity > 0) {
				// Humidity is stored as a fraction: 0.63 becomes "63 %", with %% giving a literal
				// percent sign.
				humidityString = String.format("%.0f %%", wd.mHumidity * 100);
				humidityString = BarometerUnits.applyRtl(humidityString);

			}

			if (wd.mWindSpeed > 0) {
				windSpeedString = BarometerUnits.UnitFormatter.formatSpeed(wd.mWindSpeed);
				if (!Float.isNaN(wd.mWindDir)) {
					windSpeedString += " (" + BarometerUnits.UnitFormatter.formatWindDirection(wd.mWindDir) + ")";
					// Maps degrees onto the 0 to 10000 drawable level: 90 degrees gives 2500, a
					// quarter turn of the 0 to 360 degree arrow.
					arrowDrawable.setLevel((int)(wd.mWindDir * 10000 / 360));
					windDir = arrowDrawable;
				}
				windSpeedString = BarometerUnits.applyRtl(windSpeedString);
			}
		}

		// With more than one airport, a spinner takes the place of the name label so the user can
		// pick one.
		if (status.hasMultipleAirports()) {
			// Show a spinner in the place of the airport name
			setViewVisibility(scene, R.id.measure_airport_name, View.GONE);
			showAirportSpinner(scene, R.id.measure_airport_namespinner);
		} else {
			setViewVisibility(scene, R.id.measure_airport_name, View.VISIBLE);
			hideAirportSpinner(scene, R.id.measure_airport_namespinner);
		}

		setViewText(scene, R.id.measure_airport_name, airportName);
		setViewText(scene, R.id.measure_airport_time, measureTimeString);
		setViewText(scene, R.id.measure_airport_distance, distanceString);
		setViewText(scene, R.id.measure_airport_temperature, temperatureString);
		setViewText(scene, R.id.measure_airport_humidity, humidityString);
		setViewText(scene, R.id.measure_airport_wind, windSpeedString);
		TextView windView = (TextView)scene.findViewById(R.id.measure_airport_wind);
		boolean rtl = BarometerUnits.isRtl();
		// Puts the wind arrow at the start of the text: on the left for left-to-right layouts, on
		// the right for right-to-left ones.
		windView.setCompoundDrawablesWithIntrinsicBounds(rtl ? null : windDir, null, rtl ? windDir : null, null);

		// Recorded only after a full detail draw, so the next refresh can skip an unchanged
		// collection.
		lastAirportId = currentAirportId;
	}

	private void hideAirportSpinner(ViewGroup scene, int spinnerViewId) {
		// Detaches and empties the shared adapter so a later showAirportSpinner starts from a
		// clean list.
		Spinner spinnerView = (Spinner)scene.findViewById(spinnerViewId);
		if (spinnerView != null) {
			spinnerView.setAdapter(null);
			spinnerView.setVisibility(View.GONE);
			if (airportAdapter != null) airportAdapter.clear();
		}
	}

	private void showAirportSpinner(ViewGroup scene, int spinnerViewId) {
		Spinner spinnerView = (Spinner)scene.findViewById(spinnerViewId);
		// The compact scene has no spinner, so there is nothing to do there.
		if (spinnerView == null) return;

		AirportCollection ah = Status.get().getAirportCollection();
		if (airportAdapter == null) {
			// Lists the collection's named airports, using the given layouts for the closed
			// spinner and its drop-down.
			airportAdapter = new ArrayAdapter<AirportCollection.AirportWeatherData>(getActivity(),
					R.layout.simple_spinner_item, ah.getNamedAirports());
			airportAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		} else {
			airportAdapter.clear();
			airportAdapter.addAll(ah.getNamedAirports());
			airportAdapter.notifyDataSetChanged();
		}

		spinnerView.setAdapter(airportAdapter);
		spinnerView.setVisibility(View.VISIBLE);
		// Selects the current airport without animation before the listener below is attached.
		spinnerView.setSelection(airportAdapter.getPosition(ah.mCurrentAirportData), false);
		spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				Adapter adapter = ((Spinner)adapterView).getAdapter();
				AirportCollection.AirportWeatherData awd = (AirportCollection.AirportWeatherData)adapter.getItem(i);

				// The service is looked up on each selection; it may be null, for example before
				// MainActivity has bound it, and then the selection is ignored.
				BarometerService service = ((MainActivity)getActivity()).getBarometerService();
				if (service != null) service.selectAirport(awd);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private void updateSensorCardEnabled() {

		updateSensorCard(sensorCard);

		Settings s = Settings.getInstance();
		Status status = Status.get();

		// && binds before ||, so the card is enabled when it is expanded, or when the sensor
		// source is enabled and a barometer is present.
		boolean sensorPresent = sensorExpanded || s.isSensorEnabled() && status.mBarometerPresent;
		setGroupEnabled(sensorCard, sensorPresent,
				R.id.measure_sensor_icon, R.id.measure_sensor_pressure_value, R.id.measure_sensor_detail_expand);
	}

	private void updateSensorCard(ViewGroup scene) {
		Status status = Status.get();
		Settings s = Settings.getInstance();

		// Same guard as the airport card: no drawing while detached or not resumed.
		if (getActivity() == null || !isResumed()) return;

		boolean sensorPresent = s.isSensorEnabled() && status.mBarometerPresent;

		Status.Goodness goodness = sensorPresent ? status.mPressureGoodness : Status.Goodness.Invalid;
		boolean hasPressure = goodness != Status.Goodness.Invalid;

		// Shows the best sea-level pressure; -1 means the sensor card has no age label.
		updatePressureView(scene, status.getBestSeaLevelPressure(), goodness, status.mPressureTime,
				R.id.measure_sensor_pressure_value,
				-1,
				R.id.measure_sensor_icon);

		// The searching indicator shows while any GPS altitude, web elevation or active location
		// search is running.
		boolean searching = sensorPresent && (status.mGpsAltitudeSearch || status.mWebElevationSearch || status.mActiveLocationSearch);
		View sv = scene.findViewById(R.id.measure_sensor_searching);
		sv.setVisibility(searching ? View.VISIBLE : View.INVISIBLE);

		ImageView warningIcon = (ImageView)scene.findViewById(R.id.measure_sensor_warning);
		// Two warning slots: slot 1 shows sensor faults and the background-permission notice, slot
		// 2 shows why the sea-level conversion lacks a location or a network.
		EnumSet<Status.Warning> activeWarnings = Status.Warning.getBarometricWarnings();
		activeWarnings.retainAll(status.mWarnings);

		boolean hasWarning = sensorPresent && !activeWarnings.isEmpty();
		boolean hasUrgentWarning = false;

		if (hasWarning) {
			EnumSet<Status.Warning> urgentWarnings = Status.Warning.getCriticalWarnings();
			urgentWarnings.retainAll(activeWarnings);
			hasUrgentWarning = !urgentWarnings.isEmpty();

			if (activeWarnings.contains(Status.Warning.BAROM_SENSORFAIL)) {
				showWarning(scene, R.id.measure_sensor_warning1, R.string.barometer_warning_sensorfail,
						R.string.barometer_warning_restart);

			} else if (activeWarnings.contains(Status.Warning.BAROM_SENSORFAIL_ACK)) {
				boolean needsWhitelist = false;
				// Only on Android P and newer is the battery-optimization state checked; on older
				// versions needsWhitelist stays false, and only the close button is shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					Context context = ARLabsApp.getAppContext();
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					boolean isWhitelisted = pm.isIgnoringBatteryOptimizations(ARLabsApp.getAppPackageName());
					needsWhitelist = !isWhitelisted;
				}
				if (needsWhitelist) {
					showWarningDetailed(scene, R.id.measure_sensor_warning1,
							R.string.barometer_warning_sensorfail_ack, R.string.barometer_warning_whitelist,
							R.string.dialog_close, sensorFailAckListener,
							R.string.barometer_warningaction_whitelist, batteryWhitelistListener);
				} else {
					showWarningWithButton(scene, R.id.measure_sensor_warning1,
							R.string.barometer_warning_sensorfail_ack, -1,
							R.string.dialog_close, sensorFailAckListener);
				}

			} else if (activeWarnings.contains(Status.Warning.BAROM_BACKGROUNDLOCATIONPERMISSION)) {
				showWarningDetailed(scene, R.id.measure_sensor_warning1, R.string.barometer_warning_nobackgroundmsl,
						R.string.barometer_warning_background_permission, R.string.barometer_warningaction_permission,
						backgroundPermissionListener, R.string.action_settings, appSettingsListener);

			} else {
				hideWarning(scene, R.id.measure_sensor_warning1);
			}

			// Location or GPS being disabled comes first, then cannot locate, location failed, no
			// network and network failure; without any of these, slot 2 is hidden.
			if (activeWarnings.contains(Status.Warning.BAROM_LOCATIONDISABLED) ||
					activeWarnings.contains(Status.Warning.BAROM_GPSDISABLED)) {
				showWarningWithButton(scene, R.id.measure_sensor_warning2, R.string.barometer_warning_nomsl,
						R.string.barometer_warning_enableaccurate, R.string.barometer_warningaction_enable,
						locationSettingsListener);
			} else if (activeWarnings.contains(Status.Warning.BAROM_CANNOTLOCATE)) {
				showWarning(scene, R.id.measure_sensor_warning2, R.string.barometer_warning_nomsl,
						R.string.barometer_warning_locate);

			} else if (activeWarnings.contains(Status.Warning.BAROM_FAILLOCATE)) {
				showWarningWithButton(scene, R.id.measure_sensor_warning2, R.string.barometer_warning_nomsl,
						R.string.barometer_warning_locate, R.string.barometer_warningaction_retry,
						locationRetryListener);

			} else if (activeWarnings.contains(Status.Warning.BAROM_NO_NETWORK)) {
				showWarningWithButton(scene, R.id.measure_sensor_warning2, R.string.barometer_warning_nomsl,
						R.string.barometer_warning_internet, R.string.barometer_warningaction_connect,
						connectivitySettingsListener);

			} else if (activeWarnings.contains(Status.Warning.BAROM_NETWORK_FAIL)) {
				showShortWarningWithButton(scene, R.id.measure_sensor_warning2, R.string.barometer_warning_nomsl,
						R.string.barometer_warningaction_retry,
						sensorNetworkRetryListener);

			} else {
				hideWarning(scene, R.id.measure_sensor_warning2);
			}

		} else {
			hideWarning(scene, R.id.measure_sensor_warning1);
		}

		warningIcon.setVisibility(hasWarning ? View.VISIBLE : View.GONE);
		if (hasWarning) warningIcon.setImageLevel(hasUrgentWarning ? 3 : 2);
		// Without warnings the entire frame is hidden, which covers slot 2 as well as the
		// explicitly hidden slot 1.
		setViewVisibility(scene, R.id.measure_sensor_warningframe, hasWarning ? View.VISIBLE : View.GONE);

		//-------------------------------------------

		View detailInfo = scene.findViewById(R.id.measure_sensor_detail_grid);
		// Only the detail scene has this grid, so the compact scene stops here.
		if (detailInfo == null) return;

		if (hasPressure) {
			showMeteoIcon(scene);
		} else {
			hideMeteoIcon(scene);
		}

		String correctedPressureString = BarometerUnits.getMinusSign();
		String slmPressureString = BarometerUnits.getMinusSign();
		String referenceAltString = BarometerUnits.getMinusSign();

		if (hasPressure) {
			if (!Float.isNaN(status.mCorrectedPressure)) {
				// Each detail value is formatted only when its source number is present; NaN
				// leaves the minus sign.
				correctedPressureString = BarometerUnits.UnitFormatter.formatConvertedPressure(status.mCorrectedPressure);
			}
			if (!Float.isNaN(status.mSeaLevelPressure)) {
				slmPressureString = BarometerUnits.UnitFormatter.formatConvertedPressure(status.mSeaLevelPressure);
			}
			if (status.mAltitudeGoodness != Status.Goodness.Invalid && !Float.isNaN(status.mCurrentAltitude)) {
				referenceAltString = BarometerUnits.UnitFormatter.formatAltitude(status.mCurrentAltitude);
			}
		}

		TextView pressureView = (TextView)scene.findViewById(R.id.measure_sensor_pressure);
		pressureView.setText(correctedPressureString);
		// The icon shows whether a calibration is stored; without a reading there is no icon.
		Drawable pressureViewDrawable = hasPressure ? ResourcesCompat.getDrawable(getResources(), s.hasCalibration() ? R.drawable.ic_barometer_calib : R.drawable.ic_barometer_nocalib, getActivity().getTheme()) : null;
		// Scale the large icons.
		pressureView.measure(0,0);
		if (pressureViewDrawable != null) {
			// Square bounds as tall as the measured text line; setCompoundDrawables uses these
			// bounds as set, unlike the intrinsic-bounds variant used for the wind arrow.
			pressureViewDrawable.setBounds(0, 0, pressureView.getMeasuredHeight(), pressureView.getMeasuredHeight());
		}
		boolean rtl = BarometerUnits.isRtl();
		pressureView.setCompoundDrawables(rtl ? null : pressureViewDrawable, null, rtl ? pressureViewDrawable : null, null);
		// Tapping the pressure asks the host to open calibration, but only while there is a
		// reading.
		pressureView.setOnClickListener(hasPressure ? calibrateClickListener : null);

		setViewText(scene, R.id.measure_sensor_mslpressure, slmPressureString);

		TextView altitudeView = (TextView)scene.findViewById(R.id.measure_sensor_referencealt);
		altitudeView.setText(referenceAltString);
		Drawable altitudeViewDrawable = null;
		// Extract the appropriate reference altitude icon.
		if (hasPressure && status.mCurrentAltitudeSource == Status.AltitudeSource.Gps) {
			// GPS altitude gets a satellite icon, web elevation a place icon, and any other source
			// none.
			altitudeViewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_satellite_24dp, getActivity().getTheme());

		} else if (hasPressure && status.mCurrentAltitudeSource == Status.AltitudeSource.Web) {
			altitudeViewDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_place, getActivity().getTheme());
		}
		// Measured with unspecified specs so the text height is known before layout and the icon
		// can be sized to it.
		altitudeView.measure(0,0);
		if (altitudeViewDrawable != null) {
			altitudeViewDrawable.setBounds(0, 0, altitudeView.getMeasuredHeight(), altitudeView.getMeasuredHeight());
		}
		altitudeView.setCompoundDrawables(rtl ? null : altitudeViewDrawable, null, rtl ? altitudeViewDrawable : null, null);
	}

	private void hideMeteoIcon(ViewGroup scene) {
		// The view keeps its space while hidden, so the detail grid does not reflow.
		ImageView img = (ImageView)scene.findViewById(R.id.measure_sensor_detail_meteo);
		img.setVisibility(View.INVISIBLE);
	}

	private void showMeteoIcon(ViewGroup scene) {
		Status status = Status.get();

		PressureStats.PressureTrend pt = PressureStats.getInstance().getTrend();
		boolean hasTrend = pt != null && pt.valid;

		float deltaPressure = 0;
		boolean valueAvailable = false;
		if (!Float.isNaN(status.mSeaLevelPressure)) {
			// Adds the distance from 1010 in steps of 15 to half the trend rate: 1025 with no
			// trend gives 1.0 and level 0; 1000 with a rate of -0.5 gives -0.667 - 0.25 = -0.917
			// and level 4.
			deltaPressure += (status.mSeaLevelPressure - 1010)/15;
			valueAvailable = true;
		}
		if (hasTrend) {
			deltaPressure += pt.rate / 2;
			valueAvailable = true;
		}

		ImageView img = (ImageView)scene.findViewById(R.id.measure_sensor_detail_meteo);
		if (valueAvailable) {
			int meteoLevel = 1;
			// Levels run from 0 for the highest scores to 4 for the lowest, split at ±0.3 and
			// ±0.7; a score of 0.1 gives level 2.
			if (deltaPressure < -0.7f) meteoLevel = 4;
			else if (deltaPressure < -0.3f) meteoLevel = 3;
			else if (deltaPressure < 0.3f) meteoLevel = 2;
			else if (deltaPressure < 0.7f) meteoLevel = 1;
			else meteoLevel = 0;
			img.setVisibility(View.VISIBLE);
			img.setImageLevel(meteoLevel);
			// Restarts any animations inside the chosen level's drawable.
			DrawableViewUtils.startAnimations(img.getDrawable());
		} else {
			img.setVisibility(View.INVISIBLE);
		}
	}

	//--------------------------------------------------------------------------
	// Update routines

	private void startPeriodicRefresh() {
		// A detached or paused fragment neither reposts nor draws, so the loop ends by itself.
		if (getActivity() == null || !isResumed()) return;
		// Clearing first keeps only one pending refreshTask, even when pushReadings and the loop
		// both call this method.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(refreshTask, 30000);

		// Redraws both cards every 30 seconds, so age labels and stale fading advance even when no
		// new reading arrives.
		updateAirportCardEnabled();
		updateSensorCardEnabled();
	}

	View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};
	View.OnClickListener calibrateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (callback != null) callback.onPressureClicked();
		}
	};
	View.OnClickListener locationSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			openLocationSettings();
		}
	};
	View.OnClickListener sensorFailAckListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each service action needs a bound BarometerService; a null service turns the click
			// into a no-op.
			BarometerService service = ((MainActivity)getActivity()).getBarometerService();
			if (service != null) service.dismissWarning(Status.Warning.BAROM_SENSORFAIL_ACK);
		}
	};
	View.OnClickListener batteryWhitelistListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			IntentUtils.requestBatteryWhitelist(getActivity());
		}
	};
	View.OnClickListener backgroundPermissionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (callback != null) callback.onRequestBackgroundPermission();
		}
	};
	View.OnClickListener appSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (callback != null) callback.onOpenAppSettingsRequested();
		}
	};
	View.OnClickListener sensorNetworkRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BarometerService service = ((MainActivity)getActivity()).getBarometerService();
			if (service != null) service.requestWebElevation();
		}
	};
	View.OnClickListener locationRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BarometerService service = ((MainActivity)getActivity()).getBarometerService();
			if (service != null) service.requestLocationUpdate();
		}
	};
	View.OnClickListener airportNetworkRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BarometerService service = ((MainActivity)getActivity()).getBarometerService();
			if (service != null) service.requestAirportUpdate();
		}
	};
	View.OnClickListener connectivitySettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			openConnectivitySettings();
		}
	};

	private void openLocationSettings() {
		// Opens the system location settings screen.
		IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	private void openConnectivitySettings() {
		Context ctx = BarometerApp.getAppContext();
		ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean wifiConnected = wifi != null && wifi.isConnected();
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		boolean wifiAvailable = wifi != null && wifi.isAvailable();

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobileConnected = mobile != null && mobile.isConnected();
		boolean mobileEnabled = NetworkUtils.isMobileDataEnabled();
		boolean simReady = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
		boolean mobileAvailable = mobile != null && mobile.isAvailable();

		// Acts only when neither Wi-Fi nor mobile data is connected; otherwise the click does
		// nothing.
		if (!mobileConnected && !wifiConnected) {
			// Wi-Fi is the first choice when it is available and is either switched off or not
			// connected.
			boolean wifiSuggested = wifiAvailable && (!wifiEnabled || !wifiConnected);
			// With Wi-Fi on, only suggest it when some network has been found.
			if (wifiSuggested && wifiEnabled ? !wifiManager.getScanResults().isEmpty() : wifiSuggested) {
				// startAction reports whether the screen could be opened; if it could not, the
				// general wireless settings are opened instead.
				if (!IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_WIFI_SETTINGS)) {
					IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				}
				// Wi-Fi switched off gives the suggest-Wi-Fi message; Wi-Fi on gives the
				// suggest-hotspot message.
				int messageId = !wifiEnabled ? R.string.barometer_warning_suggestWifi : R.string.barometer_warning_suggestHotspot;
				Toast.makeText(ctx, getResources().getString(messageId), Toast.LENGTH_SHORT).show();

			} else if (mobileAvailable && simReady && (!mobileEnabled || !mobileConnected)) {
				if (!mobileEnabled) {
					Intent intent = new Intent();
					// Targets the system data-usage screen by its component name; if it cannot be
					// started, the general wireless settings open instead.
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
					if (!IntentUtils.startIntent(getActivity(), intent)) {
						IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					}
				} else if (!IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS)) {
					IntentUtils.startAction(getActivity(), android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				}
				Toast.makeText(ctx, getResources().getString(R.string.barometer_warning_suggestMobile), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showShortWarningWithButton(ViewGroup parent, int parentId,
											int textId, int buttonTextId, View.OnClickListener listener) {
		// -1 for the extra text and for the second button means neither is shown.
		showWarningDetailed(parent, parentId, textId, -1, buttonTextId, listener, -1, null);
	}

	private void showWarning(ViewGroup parent, int parentId, int textId, int addTextId) {
		showWarningDetailed(parent, parentId, textId, addTextId, -1, null, -1, null);
	}

	private void showWarningWithButton(ViewGroup parent, int parentId,
									   int textId, int addTextId, int buttonTextId, View.OnClickListener listener) {
		showWarningDetailed(parent, parentId, textId, addTextId, buttonTextId, listener, -1, null);
	}

	private void showWarningDetailed(ViewGroup parent, int parentId,
									 int textId, int addTextId, int buttonTextId, View.OnClickListener buttonListener,
									 int button2TextId, View.OnClickListener button2Listener) {
		ViewGroup warningFrame = (ViewGroup)parent.findViewById(parentId);
		if (warningFrame == null) return;
		warningFrame.setVisibility(View.VISIBLE);
		// Builds the message from the main text, the period separator string and the extra text
		// when addTextId is not -1.
		String text = getString(textId);
		if (addTextId != -1) {
			text += getString(R.string.barometer_warning_period)+getString(addTextId);
		}

		TextView warningText = (TextView)warningFrame.findViewById(R.id.warning_text);
		if (warningText != null) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(text);
		}
		TextView warningButton = (TextView)warningFrame.findViewById(R.id.warning_button);
		if (warningButton != null) {
			// A button appears only when it has both a text id and a listener; otherwise its text
			// is cleared and it is removed from the layout.
			if (buttonListener != null && buttonTextId != -1) {
				warningButton.setText(getString(buttonTextId));
				warningButton.setOnClickListener(buttonListener);
				warningButton.setVisibility(View.VISIBLE);
			} else {
				warningButton.setText(null);
				warningButton.setVisibility(View.GONE);
			}
		}
		TextView warningButton2 = (TextView)warningFrame.findViewById(R.id.warning_button2);
		if (warningButton2 != null) {
			if (button2Listener != null && button2TextId != -1) {
				warningButton2.setText(getString(button2TextId));
				warningButton2.setOnClickListener(button2Listener);
				warningButton2.setVisibility(View.VISIBLE);
			} else {
				warningButton2.setText(null);
				warningButton2.setVisibility(View.GONE);
			}
		}
	}

	private void setViewVisibility(ViewGroup parent, int id, int visibility) {
		View view = parent.findViewById(id);
		if (view != null) view.setVisibility(visibility);
	}

	private void hideWarning(ViewGroup parent, int parentId) {
		// Hides the frame and each of its children; showWarningDetailed makes the text visible
		// again when the slot is reused.
		ViewGroup warningFrame = (ViewGroup)parent.findViewById(parentId);
		if (warningFrame == null) return;
		warningFrame.setVisibility(View.GONE);

		TextView warningText = (TextView)warningFrame.findViewById(R.id.warning_text);
		if (warningText != null) {
			warningText.setVisibility(View.GONE);
		}
		TextView warningButton = (TextView)warningFrame.findViewById(R.id.warning_button);
		if (warningButton != null) {
			warningButton.setVisibility(View.GONE);
		}
		TextView warningButton2 = (TextView)warningFrame.findViewById(R.id.warning_button2);
		if (warningButton2 != null) {
			warningButton2.setVisibility(View.GONE);
		}
	}

	private void setTextIfChanged(TextView textView, String text) {
		if (textView == null || text.equals(textView.getText())) return;
		textView.setText(text);
	}

	private void setViewText(ViewGroup parent, int id, String text) {
		TextView textView = (TextView)parent.findViewById(id);
		if (textView == null || text.equals(textView.getText())) return;
		textView.setText(text);
	}

	private void setGoodnessLevel(ImageView view, Status.Goodness goodness) {
		// Accurate gives level 3, Approximated 2, Inaccurate 1, and any other goodness such as
		// Invalid keeps 0.
		int iconLevel = 0;
		switch (goodness) {
			case Accurate:
				iconLevel = 3;
				break;
			case Approximated:
				iconLevel = 2;
				break;
			case Inaccurate:
				iconLevel = 1;
				break;
		}
		view.setImageLevel(iconLevel);
	}

	//--------------------------------------------------------------------------

	private void pushReadings() {
		// Only a resumed fragment feeds the gauges; onResume calls this again later.
		if (!isResumed()) return;

		Status status = Status.get();
		applyPressureUnit();
		startPeriodicRefresh();
		// In landscape each gauge gets its own source's sea-level pressure, and NaN when that
		// source is off or no barometer is present, which parks the needle at -180 degrees.
		if (isLandscape) {
			Settings s = Settings.getInstance();
			if (sensorBarometer != null) {
				float pressure = s.isSensorEnabled() && status.mBarometerPresent ? status.getBestSeaLevelPressure() : Float.NaN;
				sensorBarometer.onPressureChanged(pressure);
			}
			if (airportBarometer != null) {
				float pressure = s.isAirportEnabled() ? status.getAirportSeaLevelPressure() : Float.NaN;
				airportBarometer.onPressureChanged(pressure);
			}
		} else {
			if (singleBarometer != null) {
				// The single portrait gauge shows the best pressure Status can give.
				singleBarometer.onPressureChanged(status.getBestPressure());
			}
		}
	}

	//--------------------------------------------------------------------------
	// Init

	private void initViews() {
		final FragmentActivity activity = getActivity();
		Resources r = getResources();

		expandDuration = r.getInteger(R.integer.measure_expand_time);
		defaultElevation = r.getDimension(R.dimen.cardview_default_elevation);
		raisedElevation = defaultElevation + r.getDimension(R.dimen.button_raise);
		// The view is new, so expansion, spacer flags, the arrow and the airport cache all start
		// over.
		airportExpanded = false;
		sensorExpanded = false;
		airportSpaceAdjusted = false;
		sensorSpaceAdjusted = false;
		// The arrow rotates about its own centre across a full circle as its level goes from 0 to
		// 10000.
		arrowDrawable = new RotateDrawable();
		arrowDrawable.setPivotXRelative(true);
		arrowDrawable.setPivotX(0.5f);
		arrowDrawable.setPivotYRelative(true);
		arrowDrawable.setPivotY(0.5f);
		arrowDrawable.setFromDegrees(0f);
		arrowDrawable.setToDegrees(360f);
		arrowDrawable.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_24dp, getActivity().getTheme()));
		arrowDrawable.setVisible(true, false);
		arrowDrawable.setLevel(0);
		lastAirportId = -1;

		isLandscape = false;
		// The portrait container is looked for first; if it is missing, the landscape layout is
		// assumed.
		container = (ViewGroup) getActivity().findViewById(R.id.barometer_layout_port);
		if (container == null) {
			isLandscape = true;
			container = (ViewGroup) getActivity().findViewById(R.id.barometer_layout_land);
		}
		airportCard = (CardView) getActivity().findViewById(R.id.airport_pressure_layout);
		sensorCard = (CardView) getActivity().findViewById(R.id.sensor_pressure_layout);

		// Each card has a compact scene and a detail scene inflated into the same CardView.
		airportScene = Scene.getSceneForLayout(airportCard, R.layout.measure_airport, activity);
		airportDetailScene = Scene.getSceneForLayout(airportCard, R.layout.measure_airport_detail, activity);

		sensorScene = Scene.getSceneForLayout(sensorCard, R.layout.measure_sensor, activity);
		sensorDetailScene = Scene.getSceneForLayout(sensorCard, R.layout.measure_sensor_detail, activity);

		// Entering a scene inflates fresh views, so each enter action fills them from Status at
		// once instead of waiting for the next refresh.
		airportScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				updateAirportCard(airportScene.getSceneRoot(), false);
			}
		});
		airportDetailScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				View detailInfo = airportDetailScene.getSceneRoot().findViewById(R.id.measure_airport_detail_info);
				detailInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialogFragment f = MessageDialogFragment.newInstanceWithIcons(
								R.string.help_description_airport, R.drawable.ic_action_about, R.string.barometer_airportdetail_title
						);
						f.show(getFragmentManager(), "info_dialog");
					}
				});
				// true forces the full detail draw, because the newly inflated views hold no
				// values yet.
				updateAirportCard(airportDetailScene.getSceneRoot(), true);
			}
		});
		sensorScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				updateSensorCard(sensorScene.getSceneRoot());
			}
		});
		sensorDetailScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				ViewGroup root = sensorDetailScene.getSceneRoot();
				View detailInfo = root.findViewById(R.id.measure_sensor_detail_info);
				detailInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialogFragment f = MessageDialogFragment.newInstanceWithIcons(
								R.string.help_description_sensor, R.drawable.ic_action_about, R.string.barometer_sensdetail_title
						);
						f.show(getFragmentManager(), "info_dialog");
					}
				});
				updateSensorCard(root);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each manager holds the transition used when entering the compact scene and the one
			// used when entering the detail scene.
			airportTransitions = createSceneTransition(airportScene, R.transition.airport_from_detail, airportDetailScene, R.transition.airport_to_detail);
			sensorTransitions = createSceneTransition(sensorScene, R.transition.sensor_from_detail, sensorDetailScene, R.transition.sensor_to_detail);
		}

		// Tapping the background collapses every card.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setCardsExpanded(false, false);
			}
		});
		airportCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In landscape both cards can be open at once; in portrait, opening one card
				// closes the other.
				if (isLandscape) {
					setCardsExpanded(!airportExpanded, sensorExpanded);
				} else {
					setCardsExpanded(!airportExpanded, false);
				}
			}
		});
		sensorCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLandscape) {
					setCardsExpanded(airportExpanded, !sensorExpanded);
				} else {
					setCardsExpanded(false, !sensorExpanded);
				}
			}
		});

		if (isLandscape) {
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int lastHeight = 0;

				@Override
				public void onGlobalLayout() {
					// Spacer heights are not touched while a card is expanded, because the pinned
					// spacers must hold still then.
					if (airportExpanded || sensorExpanded) return;

					int newHeight = container.getHeight();
					// Runs once per new non-zero height; lastHeight changes only after a
					// successful redistribution, so a blocked attempt is retried on the next
					// layout pass.
					if (newHeight <= 0 || newHeight == lastHeight) return;

					if (airportSpaceAdjusted) {
						// Unpins the middle spacer after a card has collapsed; if unpinning fails,
						// the flag stays set and redistribution waits.
						airportSpaceAdjusted = !unalignViewFromParentTop(R.id.airport_space_2);
					}
					if (sensorSpaceAdjusted) {
						sensorSpaceAdjusted = !unalignViewFromParentTop(R.id.sensor_space_2);
					}

					if (!airportSpaceAdjusted && !sensorSpaceAdjusted) {
						// Splits the column's height among the three spacers of each card with
						// weights 2, 1, 2.
						DrawableViewUtils.distributeHeightByWeight(container,
								new int[]{R.id.airport_space_1, R.id.airport_space_2, R.id.airport_space_3},
								new float[]{2, 1, 2});

						DrawableViewUtils.distributeHeightByWeight(container,
								new int[]{R.id.sensor_space_1, R.id.sensor_space_2, R.id.sensor_space_3},
								new float[]{2, 1, 2});
						lastHeight = newHeight;
					}
				}
			});
		} else {
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int lastHeight = 0;

				@Override
				public void onGlobalLayout() {
					if (airportExpanded || sensorExpanded) return;

					int newHeight = container.getHeight();
					if (newHeight <= 0 || newHeight == lastHeight) return;

					if (airportSpaceAdjusted) {
						airportSpaceAdjusted = !unalignViewFromParentTop(R.id.space_2);
					}
					if (sensorSpaceAdjusted) {
						sensorSpaceAdjusted = !unalignViewFromParentTop(R.id.space_3);
					}

					if (!airportSpaceAdjusted && !sensorSpaceAdjusted) {
						// Portrait uses one column of four spacers weighted 2, 1, 1, 2; space_2 is
						// pinned for the airport card and space_3 for the sensor card.
						DrawableViewUtils.distributeHeightByWeight(container,
								new int[]{R.id.space_1, R.id.space_2, R.id.space_3, R.id.space_4},
								new float[]{2, 1, 1, 2});
						lastHeight = newHeight;
					}
				}
			});
		}

		// The intro pulse needs raisedElevation and expandDuration, both set above.
		playIntroAnimation();
	}

	private void playIntroAnimation() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		// The tracker lets the pulse play only once for this key, so it does not repeat on every
		// view creation.
		if (!TimeUtils.OnceTracker.consumeOnce("AnimateMeasureFrames")) return;
		Settings s = Settings.getInstance();
		if (s.isAirportEnabled()) {
			pulseCardElevation(airportCard, 1000, raisedElevation);
		}
		if (Status.get().mBarometerPresent) {
			// Starts expandDuration after the airport pulse's start, so the sensor pulse follows
			// it.
			pulseCardElevation(sensorCard, expandDuration + 1000, raisedElevation);
		}
	}

	private void pulseCardElevation(CardView card, int startDelay, float newElevation) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(card, "cardElevation",
				new float[] {card.getCardElevation(), newElevation});
		// CycleInterpolator(1) runs one full sine cycle, so the card rises toward newElevation and
		// ends back at its starting elevation over twice the expand time.
		animator.setDuration(expandDuration*2);
		animator.setStartDelay(startDelay);
		animator.setInterpolator(new CycleInterpolator(1f));
		// Auto-cancel stops any running animator on the same card and property when this one
		// starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) animator.setAutoCancel(true);
		animator.start();
	}

	private void initGauges(Bundle savedInstanceState) {
		Activity activity = getActivity();
		if (isLandscape) {
			// Landscape builds one gauge per source frame; portrait builds only the single gauge.
			ViewGroup sensorFrame = (ViewGroup)activity.findViewById(R.id.external_sensor_barometer_frame);
			sensorBarometer = new BarometerGauge(sensorFrame);
			// State saved by onSaveInstanceState is restored under the same prefix used to save
			// it.
			if (savedInstanceState != null) sensorBarometer.restoreState("SENS_", savedInstanceState);

			ViewGroup airportFrame = (ViewGroup)activity.findViewById(R.id.external_airport_barometer_frame);
			airportBarometer = new BarometerGauge(airportFrame);
			if (savedInstanceState != null) airportBarometer.restoreState("AIRP_", savedInstanceState);

		} else {
			ViewGroup frame = (ViewGroup)activity.findViewById(R.id.external_barometer_frame);
			singleBarometer = new BarometerGauge(frame);
			if (savedInstanceState != null) singleBarometer.restoreState("", savedInstanceState);
		}
	}

	private TransitionManager createSceneTransition(Scene scene1, int transition1, Scene scene2, int transition2) {
		TransitionManager transition = new TransitionManager();
		Transition t1 = TransitionInflater.from(getActivity()).inflateTransition(transition1);
		t1.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
		// setTransition(scene, t) applies t when that scene is entered: t1 when returning to the
		// compact scene, t2 when opening the detail scene.
		transition.setTransition(scene1, t1);
		Transition t2 = TransitionInflater.from(getActivity()).inflateTransition(transition2);
		t2.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
		transition.setTransition(scene2, t2);
		return transition;
	}

	private void runSceneTransition(TransitionManager manager, Scene scene1, Scene scene2) {
		if (manager != null) {
			// The manager animates from whatever scene is current to scene2, and scene2's enter
			// action still runs.
			manager.transitionTo(scene2);
		} else {
			// Without a manager the scenes are swapped directly, which still runs scene2's enter
			// action.
			scene1.exit();
			scene2.enter();
		}
	}

	private boolean alignViewToParentTop(int viewId) {
		View view = container.findViewById(viewId);
		// Returns false when the spacer is missing or its parent is not a RelativeLayout; the flag
		// then stays unset.
		if (view == null) return false;

		ViewGroup parent = (ViewGroup)view.getParent();
		if (!(parent instanceof RelativeLayout)) return false;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		lp.removeRule(RelativeLayout.ALIGN_TOP);
		// A top margin equal to the spacer's current offset inside the parent's padding keeps it
		// exactly where it is once it is pinned to the parent top.
		lp.topMargin = view.getTop() - parent.getPaddingTop();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		view.setLayoutParams(lp);
		return true;
	}

	private boolean unalignViewFromParentTop(int viewId) {
		View view = container.findViewById(viewId);
		// Reverses alignViewToParentTop: drops the pin and the margin so weight-based layout can
		// move the spacer again.
		if (view == null) return false;

		ViewGroup parent = (ViewGroup)view.getParent();
		if (!(parent instanceof RelativeLayout)) return false;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.topMargin = 0;
		lp.addRule(RelativeLayout.ALIGN_TOP);
		view.setLayoutParams(lp);
		return true;
	}

	private void setCardsExpanded(boolean airportNewExpanded, boolean sensorNewExpanded) {
		if (!airportExpanded && airportNewExpanded) {
			// The spacer is pinned before the scene grows, so the expanding card does not move it.
			if (!airportSpaceAdjusted) {
				airportSpaceAdjusted = alignViewToParentTop(isLandscape ? R.id.airport_space_2 : R.id.space_2);
			}
			// Expanding raises the card at once; collapsing, below, lowers it only after
			// expandDuration, once the scene has shrunk.
			animateCardElevation(airportCard, 0, raisedElevation);
			runSceneTransition(airportTransitions, airportScene, airportDetailScene);
		}
		if (airportExpanded && !airportNewExpanded) {
			animateCardElevation(airportCard, expandDuration, defaultElevation);
			runSceneTransition(airportTransitions, airportDetailScene, airportScene);
		}
		if (!sensorExpanded && sensorNewExpanded) {
			if (!sensorSpaceAdjusted) {
				sensorSpaceAdjusted = alignViewToParentTop(isLandscape ? R.id.sensor_space_2 : R.id.space_3);
			}
			animateCardElevation(sensorCard, 0, raisedElevation);
			runSceneTransition(sensorTransitions, sensorScene, sensorDetailScene);
		}
		if (sensorExpanded && !sensorNewExpanded) {
			// When the airport card opens as the sensor card closes, as in portrait, the sensor
			// card's elevation drops at once instead of after a delay.
			animateCardElevation(sensorCard, airportNewExpanded ? 0 : expandDuration, defaultElevation);
			runSceneTransition(sensorTransitions, sensorDetailScene, sensorScene);
		}

		// The flags are updated last, so each branch above compares the old state with the
		// requested one and acts only on a real change.
		airportExpanded = airportNewExpanded;
		sensorExpanded = sensorNewExpanded;
	}

	private void animateCardElevation(CardView card, int startDelay, float endValue) {
		// Before Lollipop the elevation is set at once without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(card, "cardElevation",
					new float[] {card.getCardElevation(), endValue});
			animator.setDuration(expandDuration);
			animator.setStartDelay(startDelay);
			animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) animator.setAutoCancel(true);
			animator.start();
		} else {
			card.setCardElevation(endValue);
		}
	}

	private void installBackKeyHandler() {
		// The view must be focusable and focused to receive key events.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only to collapse an open card; otherwise it passes on to the
				// activity.
				if (keyCode == KeyEvent.KEYCODE_BACK && (airportExpanded || sensorExpanded)) {
					setCardsExpanded(false, false);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	//--------------------------------------------------------------------------
	// Animating barometer needle.

	static class BarometerGauge {

		/**
		 * One needle gauge: angle is the needle rotation in degrees, 0 at 1010 and -180 when
		 * parked, and angularSpeed is in degrees per second.
		 */
		private ViewGroup root;
		private ImageView backgroundView, handView, shadowView, unitView;
		private Matrix handMatrix, shadowMatrix, unitMatrix;

		private float targetAngle, angle, angularSpeed, angularAcceleration;
		private long lastAccelTime, lastGyroTime;

		BarometerGauge(ViewGroup root) {
			this.root = root;
			handMatrix = new Matrix();
			shadowMatrix = new Matrix();
			unitMatrix = new Matrix();
			// Starts parked at -180 degrees with no motion.
			targetAngle = -180;
			angle = -180;
			angularSpeed = 0;
			angularAcceleration = 0;
			lastAccelTime = 0;
			lastGyroTime = 0;
			// Created on the constructing thread, which is the main thread here, so animation
			// steps run alongside view updates.
			animHandler = new AnimationHandler();
			setupViews();
		}

		private void setupViews() {
			backgroundView = (ImageView)root.findViewById(R.id.barometer_background);
			unitView = (ImageView)root.findViewById(R.id.barometer_unit);
			FrameLayout handLayout = (FrameLayout)root.findViewById(R.id.barometer_frame);
			handView = (ImageView)root.findViewById(R.id.barometer_hand);
			shadowView = (ImageView)root.findViewById(R.id.barometer_shadowhand);

			lastFrameTime = SystemClock.uptimeMillis();
			// The hands stay hidden until the first layout draws them rotated; drawRotated makes
			// them visible.
			handView.setVisibility(View.INVISIBLE);
			shadowView.setVisibility(View.INVISIBLE);
			handLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
										   int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// The scale depends on the background's measured size, so the hands and the
					// unit icon are redrawn whenever the layout changes.
					updateAngle(angle);
					drawRotated(unitView, unitMatrix, 0, 0, 0);
				}
			});
		}

		private void resetMotion() {
			// Zero timestamps make the next sensor event of each kind only a starting point.
			lastAccelTime = lastGyroTime = 0;
		}

		private void restoreState(final String prefix, Bundle inState) {
			if (inState == null) return;
			// Keys must match saveState exactly, including the spelling of "hand_hangle"; a
			// missing key gives 0.
			angle = inState.getFloat(prefix + "hand_hangle");
			angularSpeed = inState.getFloat(prefix + "hand_speed");
			angularAcceleration = inState.getFloat(prefix + "hand_acceleration");
		}

		private void saveState(final String prefix, Bundle outState) {
			outState.putFloat(prefix + "hand_hangle", angle);
			outState.putFloat(prefix + "hand_speed", angularSpeed);
			outState.putFloat(prefix + "hand_acceleration", angularAcceleration);
		}

		//--------------------------------------------------------------------------
		// Accepting sensor data.

		private void onSensorEvent(SensorEvent event) {
			float acceleration = 0, dt = 0;
			int mySensorType = event.sensor.getType();

			// Linear acceleration is projected onto the direction that swings the needle: at angle
			// 0 the rotation is 90 degrees, so aa = -x, and sideways motion turns a level needle.
			if (mySensorType == Sensor.TYPE_LINEAR_ACCELERATION || mySensorType == Sensor.TYPE_ACCELEROMETER) {

				float lax = event.values[0];
				float lay = event.values[1];

				double rotation = -(angle - 90) * 3.1415927f / 180f;
				float aa = -(float)Math.sin(rotation) * lax + (float)Math.cos(rotation) * lay;
				// Scaled by 0.8; readings whose scaled size is 0.5 or less are dropped, and so is
				// the first event after a reset, which only records a timestamp.
				acceleration = 0.8f * aa;

				if (lastAccelTime != 0 && Math.abs(acceleration) > 0.5f) {
					// Event timestamps are in nanoseconds, so dt is in seconds: a 100,000,000 ns
					// gap gives 0.1 s.
					dt = 0.000000001f * (event.timestamp - lastAccelTime);
				} else {
					acceleration = 0;
					dt = 0;
				}
				lastAccelTime = event.timestamp;

			} else if (mySensorType == Sensor.TYPE_GYROSCOPE) {
				// The gyroscope's rotation rate around Z is used directly, with the same 0.5
				// threshold and starting-event rules.
				acceleration = event.values[2]; // Around the Z axis.
				if (lastGyroTime != 0 && Math.abs(acceleration) > 0.5f) {
					dt = 0.000000001f * (event.timestamp - lastGyroTime);
				} else {
					acceleration = 0;
					dt = 0;
				}
				lastGyroTime = event.timestamp;
			}

			if (acceleration != 0) {
				// The push is converted from radians to degrees and added to the speed, which is
				// then clamped to ±360 degrees per second.
				angularSpeed += acceleration * 180 / 3.1415927f * dt;
				angularSpeed = Math.copySign(Math.min(360, Math.abs(angularSpeed)), angularSpeed);
				// Starts the animation loop only if the needle is moving noticeably and no step is
				// already queued, so only one chain of steps runs.
				if (Math.abs(angularSpeed) > 0.5f && !animHandler.hasMessages(AnimationHandler.NEXT_ANIMATION_STEP)) {
					lastFrameTime = SystemClock.uptimeMillis();
					animHandler.sendEmptyMessageAtTime(AnimationHandler.NEXT_ANIMATION_STEP, lastFrameTime + 20);
				}
			}
		}

		//--------------------------------------------------------------------------
		// Render current rotation.

		private void updateAngle(float newAngle) {
			// The shadow is drawn with the same rotation plus a small offset.
			drawRotated(handView, handMatrix, newAngle, 0, 0);
			drawRotated(shadowView, shadowMatrix, newAngle, 0.03f, 0.03f);
		}

		private void drawRotated(ImageView v, final Matrix m, float angle, float sx, float sy) {
			Drawable d = v.getDrawable();
			if (d == null) d = v.getBackground();
			Drawable backgroundDrawable = backgroundView.getDrawable();
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			float ph = backgroundView.getHeight();
			float pw = backgroundView.getWidth();
			// Fits the background's intrinsic size to the view's shorter side: a 400 px background
			// in a 300 by 500 view gives scale 0.75.
			float scale = ph < pw ? ph / backgroundDrawable.getIntrinsicHeight() : pw / backgroundDrawable.getIntrinsicWidth();

			m.reset();
			m.postTranslate(-w / 2, -h / 2); // Set as rotation center.
			m.postRotate(angle); // Rotate.
			// The shift comes after the rotation, so the shadow's 3% offset always points the same
			// way on screen whatever the angle.
			m.postTranslate(w * sx, h * sy); // Shift.
			m.postScale(scale, scale); // Scale.
			m.postTranslate(pw / 2, ph / 2); // Back to pixel coords.
			v.setImageMatrix(m);
			v.setVisibility(View.VISIBLE);
		}

		private void setUnitLevel(int unitsLevel) {
			// Unit level 3 selects icon level 0; every other unit selects level 1.
			int iconLevel = (unitsLevel == 3) ? 0 : 1;
			unitView.setImageLevel(iconLevel);
		}

		//--------------------------------------------------------------------------
		// Animation core.

		private class AnimationHandler extends Handler {
			/**
			 * Steps the needle every 20 ms until it rests on targetAngle; each step moves the
			 * angle by the current speed, then picks an acceleration.
			 */
			static final int NEXT_ANIMATION_STEP = 301;

			@Override
			public void handleMessage(Message message) {
				if (message.what != NEXT_ANIMATION_STEP) return;

				long currentTime = SystemClock.uptimeMillis();
				long dtm = currentTime - lastFrameTime;
				// The step time is capped at 0.5 s, so a long gap between steps cannot make the
				// needle jump.
				float dt = Math.min(0.5f, 0.001f * dtm);

				lastFrameTime = currentTime;
				angle += angularSpeed * dt;
				// Within 0.5 degrees of the target and slower than 0.5 degrees per second, the
				// needle snaps to the target and stops.
				if (!needsAnimation()) {
					angle = targetAngle;
					angularSpeed = 0;
					angularAcceleration = 0;

				} else {
					// Need to go further.

					float distanceToTarget = targetAngle - angle;
					float aDistanceToTarget = Math.abs(distanceToTarget);

					// A needle at rest has signum 0, which differs from the target's sign, so
					// starting from rest takes this branch: a distance of 29.41 gives 2352.8,
					// clamped below to 180.
					if (Math.signum(angularSpeed) != Math.signum(distanceToTarget)) {
						// We're going in the opposite direction -- slow down quickly.
						angularAcceleration = 80 * distanceToTarget;

					} else
					if (Math.signum(angularAcceleration) == Math.signum(distanceToTarget)) {

						// Find the distance to stop.
						// Let a = 180, v0 = angular speed.
						// distance to got v=0 is (a * v / 180) - (90 * (v/180)^2)

						float distanceToStop = Math.abs(angularSpeed) / 180f;
						// Stopping distance at a constant 180 degrees per second squared is
						// v²/360: s = |v|/180, so s*|v| - 90*s² = v²/180 - v²/360; v = 180 gives
						// 90 degrees.
						distanceToStop = distanceToStop * Math.abs(angularSpeed) - 90f * distanceToStop * distanceToStop;

						// While the needle could still stop in time, it keeps accelerating in
						// proportion to the distance; otherwise it brakes at full strength.
						if (distanceToStop < aDistanceToTarget + 0.5f) {
							angularAcceleration = 20 * distanceToTarget;
						} else {
							angularAcceleration = Math.copySign(180, -distanceToTarget);
						}

					} else {
						// Acceleration already points away from the target, so braking continues
						// at full strength.
						angularAcceleration = Math.copySign(180, -distanceToTarget);
					}
					// Acceleration is kept within ±180 and speed within ±360 before the next step
					// is queued.
					angularAcceleration = Math.max(-180, Math.min(180, angularAcceleration));
					angularSpeed = angularSpeed + angularAcceleration * dt;
					angularSpeed = Math.copySign(Math.min(360, Math.abs(angularSpeed)), angularSpeed);

					animHandler.sendEmptyMessageAtTime(NEXT_ANIMATION_STEP, lastFrameTime + 20);
				}

				updateAngle(angle);
			}

			/**
			 * Written with negations so that a NaN angle or speed also counts as still moving.
			 */
			boolean needsAnimation() {
				return !(Math.abs(targetAngle - angle) < 0.5f) || !(Math.abs(angularSpeed) <= 0.5f);
			}
		}

		/**
		 * Drives this gauge's animation steps; it is created in the constructor before setupViews
		 * runs.
		 */
		private AnimationHandler animHandler;
		/**
		 * Uptime of the last animation step, used for the next step's time delta; it is reset
		 * whenever a new chain of steps starts.
		 */
		private long lastFrameTime;

		//--------------------------------------------------------------------------

		private void onPressureChanged(float pressure) {
			// Only values from 940 to 1060 move the needle, at 2.941 degrees per unit from 1010:
			// 1020 gives 29.41, 940 gives -205.87 and 1060 gives 147.05; anything else parks it at
			// -180.
			if (!Float.isInfinite(pressure) && !Float.isNaN(pressure) && pressure >= 940 && pressure <= 1060) {
				targetAngle = (pressure - 1010) * 2.941f;
			} else {
				targetAngle = -180;
			}

			// Starts a step chain only if the needle must move and none is queued, so repeated
			// pressure updates do not stack chains.
			if (animHandler.needsAnimation() && !animHandler.hasMessages(AnimationHandler.NEXT_ANIMATION_STEP)) {
				lastFrameTime = SystemClock.uptimeMillis();
				animHandler.sendEmptyMessageAtTime(AnimationHandler.NEXT_ANIMATION_STEP, lastFrameTime + 20);
			}
		}
	}

	//--------------------------------------------------------------------------
	// Sensor support

	private class SensorRelay implements SensorEventListener {

		/**
		 * Forwards each motion event to every gauge that exists; each gauge decides from the
		 * sensor type what to do with it.
		 */
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (singleBarometer != null) singleBarometer.onSensorEvent(sensorEvent);
			if (sensorBarometer != null) sensorBarometer.onSensorEvent(sensorEvent);
			if (airportBarometer != null) airportBarometer.onSensorEvent(sensorEvent);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {
		}
	}

	//--------------------------------------------------------------------------

	public interface FragmentCallback {
		/**
		 * Implemented by the host activity to handle the pressure tap, the app-settings request
		 * and the background-location permission request.
		 */
		void onPressureClicked();
		void onOpenAppSettingsRequested();
		void onRequestBackgroundPermission();
	}
}
