/*
 * Estimates altitude from a GNSS receiver's NMEA output. Fix sentences (GGA/GNS) and dilution
 * sentences (GSA) are paired by timestamp and buffered separately for $GP and $GN talkers, and the
 * five lowest-VDOP valid fixes are averaged into one shared GpsAltitude. Android Location updates
 * supply the position and, when NMEA yields no altitude, a fallback altitude. Results reach a
 * weakly held AltitudeListener through runnables posted to the main looper, and the shared
 * GpsAltitude is guarded by its own monitor. start() and stopUpdates() toggle the listeners, and
 * close() ends the instance, after which start() fails.
 */
package com.selrovio.barometer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selrovio.barometer.Status.Goodness;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.SerializableLocation;
import com.selrovio.utils.SynchHandlerThread;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GpsAltimeter {

	/**
	 * Creates the worker thread whose looper and handler receive the callbacks from Android N on.
	 * GPS counts as available only if the device declares the GPS feature and the location service
	 * returns a GPS provider.
	 */
	public GpsAltimeter()
	{
		Context context = ARLabsApp.getAppContext();

		mThread = new SynchHandlerThread("GpsAltimeterThread");
		mThread.startAndWait();

		mHasFix = false;
		mStartNotified = false;

		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mIsRunning = false;
		mGpsAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
						(mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null);
	}

	/**
	 * Held weakly, so this object does not keep the listener alive and notifications are dropped
	 * once it is collected. Until this is called, mCallback wraps null.
	 */
	public void setCallback(AltitudeListener callback)
	{
		mCallback = new WeakReference<>(callback);
	}

	/**
	 * One altitude estimate, also used as the single shared result object that the worker thread
	 * writes and the main thread reads under its lock.
	 */
	public static class GpsAltitude implements Serializable {
		private static final long serialVersionUID = 0L;
		public SerializableLocation mLocation;
		public Goodness mGoodness;
		public float mAltitude;
		/**
		 * Mean geoid separation of the fixes used, or -1000 when any of them lacked one or when
		 * the value came from a Location.
		 */
		public float mGeoidError;
		/**
		 * A float because it holds the mean satellite count of the fixes used.
		 */
		public float mNumSats;
		/**
		 * Timestamp of the newest contributing fix, or of the Location in the fallback path.
		 */
		public long mTime;

		public GpsAltitude() {
			mLocation = null;
			mGoodness = Goodness.Invalid;
			mAltitude = 0;
			mGeoidError = 0;
			mNumSats = 0;
			mTime = 0;
		}

		public void set(Goodness goodness, float altitude, float geoidError, float numSats, long time) {
			mGoodness = goodness;
			mAltitude = altitude;
			mGeoidError = geoidError;
			mNumSats = numSats;
			mTime = time;
		}

		public void setLocation(Location location) {
			mLocation = new SerializableLocation(location);
		}

		/**
		 * When both sides have a location, the existing SerializableLocation is updated in place
		 * instead of being replaced.
		 */
		public void copyFrom(GpsAltitude other) {
			mGoodness = other.mGoodness;
			if(other.mLocation == null) {
				mLocation = null;
			} else if(mLocation == null) {
				mLocation = new SerializableLocation(other.mLocation);
			} else {
				mLocation.copyFrom(other.mLocation);
			}
			mAltitude = other.mAltitude;
			mGeoidError = other.mGeoidError;
			mNumSats = other.mNumSats;
			mTime = other.mTime;
		}

		public long getAgeMillis() {
			// An Invalid estimate reports a fixed age of one day (86,400,000 ms), so any freshness
			// limit below that treats it as stale.
			return (mGoodness == Goodness.Invalid ? 24 * 60 * 60 * 1000 : (System.currentTimeMillis() - mTime));
		}

		public String describe() {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			return String.format("\n" +
					"    Goodness: %s\n" +
					"    Altitude: %s\n" +
					"    Time: %s\n" +
					"    Location: %s\n" +
					"    GeoidError: %s\n" +
					"    Satellites: %s",
					mGoodness.toString(),
					String.format((Locale)null, "%.0f m", mAltitude),
					sdf.format(mTime),
					(mLocation != null ? mLocation.toString() : "null"),
					String.format((Locale)null, "%.0f m", mGeoidError),
					String.format((Locale)null, "%.0f m", mNumSats));
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	public interface AltitudeListener
	{
		/**
		 * Runs on the main thread with the shared GpsAltitude locked; the object keeps changing
		 * afterwards, so copy it (copyFrom) rather than keep the reference.
		 */
		void onAltitudeUpdated(GpsAltitude altitude);

		/**
		 * Called at most once per start(), through notifyStartRunnable.
		 */
		void onAltitudeUnavailable();
	}

	//-----------------------------------------------------------------------------------------------------------

	public void close()
	{
		// Listeners are removed before the thread quits, and the nulled mThread is what start()
		// checks to refuse reuse.
		if(mDebugLog) Log.d(TAG, "called close()");
		stopUpdates();

		mThread.quit();
		mThread = null;
	}

	public boolean start()
	{

		if (mThread == null) {
			Log.e(TAG, "GPSAltimeter: called start() after close()");
			ARLabsApp.getInstance().logEvent("Log_GpsAltimeter", "Start_After_Close");
			return false;
		}
		try {
			// Returns true also when already running. Any exception during registration, such as a
			// SecurityException without location permission, leaves the altimeter stopped.
			if(mGpsAvailable && !mIsRunning)
			{
				// Drops the fixes, DOP samples and sentence-type choice left from a previous run.
				mGpsListener.reset();
				mIsRunning = true;
				// mHasFix starts true on each run and is cleared by computeAltitude once the
				// estimate meets its ending criteria, which then triggers the one-time
				// onAltitudeUnavailable that mStartNotified re-arms here.
				mHasFix = true;
				mStartNotified = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Location every 2000 ms with no distance filter, and NMEA, are both delivered
					// on mThread, so all parsing runs on that one thread.
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mGpsListener, mThread.getLooper());
					mNmeaListener = new NmeaAdapter();
					mLocationManager.addNmeaListener((NmeaAdapter)mNmeaListener, mThread.getHandler());
				} else {
					// These overloads get no looper or handler, so their callbacks are not routed
					// to mThread.
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mGpsListener);
					mLocationManager.addNmeaListener(mGpsListener);
				}
				// The log level is re-read on every start.
				mDebugLog = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
				if (mDebugLog) { Log.d(TAG, "STARTING NMEA listener"); }
			}
		}
		catch (SecurityException e) { mIsRunning = false; mHasFix = false; }
        catch (Exception e) { mIsRunning = false; mHasFix = false; }

		return mIsRunning;
	}

	/**
	 * True while running unless the latest computeAltitude met its ending criteria; the Location
	 * fallback sets it true again.
	 */
	public boolean hasValidFix() { return mIsRunning && mHasFix; }
	public boolean isRunning() { return mIsRunning; }

	public void stopUpdates()
	{
		try {
			if(mGpsAvailable && mIsRunning)
			{
				mLocationManager.removeUpdates(mGpsListener);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mLocationManager.removeNmeaListener((NmeaAdapter) mNmeaListener);
				} else {
					mLocationManager.removeNmeaListener(mGpsListener);
				}
				mIsRunning = false;
				mHasFix = false;
				if (mDebugLog) { Log.d(TAG, "STOPPED NMEA listener"); }
			}
		} catch (Exception e) {}
	}

	//-----------------------------------------------------------------------------------------------------------

	private static String TAG = "GpsAltimeter";

	/**
	 * Which $GN fix sentence was seen first; once set, the other kind is ignored until reset().
	 */
	enum CompositeString {
		Unknown,
		String_GNGGA,
		String_GNGNS
	}

	/**
	 * Holds the NmeaAdapter from Android N on and stays null below it; start() registers it and
	 * stopUpdates() casts it back to remove it.
	 */
	private Object mNmeaListener;

	private SynchHandlerThread mThread;
	private WeakReference<AltitudeListener> mCallback = new WeakReference<>(null);

	/**
	 * Written on the worker thread and read on the main thread; every access in this class locks
	 * on this object.
	 */
	private GpsAltitude mAltitude = new GpsAltitude();

	private LocationManager mLocationManager;

	/**
	 * Volatile because the worker thread writes it while hasValidFix may read it from another
	 * thread.
	 */
	private volatile boolean mHasFix;
	private boolean mStartNotified;

	private boolean mIsRunning;
	private boolean mGpsAvailable;

	private boolean mDebugLog = false;

	@TargetApi(Build.VERSION_CODES.N)
	class NmeaAdapter implements OnNmeaMessageListener {
		@Override
		public void onNmeaMessage(String s, long timestamp) {
			mGpsListener.onNmeaReceived(timestamp, s);
		}
	}

	/**
	 * Holds all parsing state in unsynchronized lists, which the NMEA and Location callbacks
	 * change and reset() clears from start().
	 */
	class GpsListener implements GpsStatus.NmeaListener, LocationListener {

		/**
		 * A parsed fix. The altitude of -1e6 marks "no altitude", and vdop is attached later by
		 * updateFixes from a matching GSA sample.
		 */
		public class Fix implements Comparable {
			private long time = 0;
			private int satellites = 0;
			private float altitude = -1e6f;
			private float hdop = 0f;
			private float vdop = 0f;
			private boolean hasGeoidDiff = false;
			private float geoidDiff = 0f;

			public void setFixWithGeoid(long time, int satellites, float altitude, float hdop, float geoidDiff) {
				this.time = time;
				this.satellites = satellites;
				this.altitude = altitude;
				this.hdop = hdop;
				hasGeoidDiff = true;
				this.geoidDiff = geoidDiff;
			}

			public void setFixWithoutGeoid(long time, int satellites, float altitude, float hdop) {
				this.time = time;
				this.satellites = satellites;
				this.altitude = altitude;
				this.hdop = hdop;
				hasGeoidDiff = false;
				this.geoidDiff = 0f;
			}

			/**
			 * Keeps time and satellites but restores the -1e6 sentinel, so isValid() rejects the
			 * fix.
			 */
			public void setNoAltitude(long time, int satellites) {
				this.time = time;
				this.satellites = satellites;
				this.altitude = -1e6f;
				this.hdop = 0f;
				hasGeoidDiff = false;
				this.geoidDiff = 0f;
			}

			public void setVdop(float vdop) {
				this.vdop = vdop;
			}

			public long getTime() {
				return time;
			}

			public float getHdop() {
				return hdop;
			}

			public boolean isValid() {
				// Needs a nonzero time and an altitude above -1000 m, so the -1e6 sentinel always
				// fails.
				return ((time > 0) && (altitude > -1000));
			}

			@Override
			public int compareTo(Object o) {
				Fix other = (Fix) o;
				if (this.vdop > other.vdop) {
					return 1;
				}
				else if (this.vdop < other.vdop) {
					return -1;
				}
				if (this.time < other.time) {
					return 1;
				}
				else if (this.time > other.time) {
					return -1;
				}
				return 0;
			}
		}

		/**
		 * One GSA dilution value with its timestamp; compareTo orders newest first.
		 */
		public class DopSample implements Comparable {
			private long time = 0;
			private float value = 0f;

			public DopSample(long time, float value) {
				this.time = time;
				this.value = value;
			}

			@Override
			public int compareTo(Object o) {
				DopSample other = (DopSample) o;
				if (this.time < other.time) {
					return 1;
				}
				else if (this.time > other.time) {
					return -1;
				}
				return 0;
			}

			public long getTime() { return time; }
			public float getValue() { return value; }
			public void setValue(float value) {
				this.value = value;
			}
		}

		private Handler mainHandler = new Handler(ARLabsApp.getAppContext().getMainLooper());

		/**
		 * $GP and $GN fixes that already carry a vdop, kept in time order, at most 15 each and
		 * within 2 minutes of the latest sentence time.
		 */
		private ArrayList<Fix> gpsFixes = new ArrayList<>();
		private ArrayList<Fix> compositeFixes = new ArrayList<>();

		private int compositeState = 0;  // 0 = no data; 1 = fewer than 5 fixes; 2 = altitude computed; 3 = no valid altitude
		/**
		 * Same codes as compositeState, for gpsFixes. It is not recomputed while compositeState is
		 * 2, so it keeps its last value then.
		 */
		private int gpsState = 0;

		/**
		 * Recent GSA values, oldest first, spanning at most 5 s; the pending lists hold fixes
		 * still waiting for a matching sample.
		 */
		private ArrayList<DopSample> gpDops = new ArrayList<>();
		private ArrayList<DopSample> gnDops = new ArrayList<>();
		private ArrayList<Fix> pendingGpsFixes = new ArrayList<>();
		private ArrayList<Fix> pendingCompositeFixes = new ArrayList<>();

		/**
		 * One-time telemetry flags. sentenceWarned is shared by every malformed-sentence report
		 * and reset() leaves it alone, so each GpsAltimeter sends at most one such report.
		 */
		private boolean usingHdopLogged = false;
		private boolean sentenceWarned = false;
		/**
		 * Set once the Location fallback has supplied an altitude; it also turns on logging of raw
		 * sentences, and reset() does not clear it.
		 */
		private boolean usingOnLocationChanged = false;
		/**
		 * Counts Location updates with altitude received while both states are 3; only reset()
		 * zeroes it.
		 */
		private int consecutiveLocations = 0;

		private void refreshCompositeAltitude() {
			// Once mHasFix is false, each call posts the start notification, which the runnable
			// limits to one delivery, and sends the analytics event again.
			compositeState = computeAltitude(compositeFixes);
			if (!mHasFix) {
				mainHandler.post(notifyStartRunnable);
				ARLabsApp.getInstance().createEventWithType("Log_GpsAltimeter", "AltitudeValid_Composite").send();
			}
		}

		private void refreshGpsAltitude() {
			// The composite estimate takes precedence: $GP fixes are not evaluated while
			// compositeState is 2.
			if (compositeState != 2) {
				gpsState = computeAltitude(gpsFixes);
			}
			if (!mHasFix) {
				mainHandler.post(notifyStartRunnable);
				ARLabsApp.getInstance().createEventWithType("Log_GpsAltimeter", "AltitudeValid_GPS").send();
			}
		}

		/**
		 * Returns a state code and, for code 2, publishes an averaged estimate to mAltitude and
		 * updates mHasFix. With fewer than five buffered fixes nothing is published.
		 */
		private int computeAltitude(List<Fix> fixes) {
			// 0 = no data; 1 = fewer than 5 fixes; 2 = altitude computed; 3 = no valid altitude (onLocationChanged may be used)
			int result = 0;
			int size = fixes.size();
			if (size >= 5) {
				// Sorts a copy so the time-ordered buffer stays intact for updateFixes.
				ArrayList<Fix> sortedFixes = new ArrayList<>(fixes);
				Collections.sort(sortedFixes);
				//
				float bestVdop = sortedFixes.get(0).vdop;
				int valid = 0;
				float vdop = 0f;
				float satellites = 0f;
				float altitude = 0f;
				float altitude2 = 0f;
				float sigma = 0f;
				long maxTime = 0;
				//
				boolean geoidAvailable = true;
				float geoidDiff = 0f;
				for (int i = 0; i < size; i++) {
					// Averages at most the first five valid fixes in sort order, i.e. the
					// lowest-VDOP ones.
					if (valid >= 5) { break; }
					Fix item = sortedFixes.get(i);
					if (item.isValid()) {
						vdop += item.vdop;
						satellites += item.satellites;
						altitude += item.altitude;
						altitude2 += item.altitude * item.altitude;
						maxTime = Math.max(maxTime, item.time);
						//
						geoidAvailable = (geoidAvailable && item.hasGeoidDiff);
						geoidDiff += item.geoidDiff;
						//
						valid++;
					}
				}
				//
				if (valid > 0) {
					vdop /= valid;
					satellites /= valid;
					altitude /= valid;
					geoidDiff /= valid;
					//
					if (valid > 1) {
						// Variance from the mean of squares minus the squared mean, scaled by 1.25
						// (n/(n-1) for n = 5). E.g. altitudes 98..102 give a mean square of 10002
						// and a mean of 100, so var = 1.25·2 = 2.5 and sigma ≈ 1.58.
						float var = (1.25f * ((altitude2 / valid) - (altitude * altitude)));
						// Float rounding can make the difference slightly negative, so it is
						// clamped before the root.
						sigma = (float)Math.sqrt(Math.max(var, 0));
					}
					//
					if (!geoidAvailable) {
						geoidDiff = -1000f;
					}
					//
					Goodness goodness = Goodness.Approximated;
					// Accurate needs all five fixes with geoid data, mean VDOP ≤ 1.2, spread ≤ 5 m
					// and a mean of at least 5 satellites; anything else is Approximated.
					if (valid == 5 && geoidAvailable && vdop <= 1.2f && sigma <= 5.0f && satellites >= 5) {
						goodness = Goodness.Accurate;
					}

					boolean gpsEnds = false;
					synchronized (mAltitude) {
						mAltitude.set(goodness, altitude, geoidDiff, satellites, maxTime);
						// Ending criteria: mean VDOP ≤ 1.2 with 10 or more buffered fixes, or,
						// when even the best VDOP exceeds 1.2, mean VDOP ≤ 2.5 with 15 fixes.
						gpsEnds = (vdop <= 1.2f && size >= 10);
						if (!gpsEnds) {
							gpsEnds = (vdop <= 2.5f && size >= 15 && bestVdop > 1.2f);
						}
					}
					mHasFix = !(gpsEnds);
					mainHandler.post(notifyListenerRunnable);
					//
					result = 2;
				} else {
					result = 3;
				}
				// Diagnostics are logged only once the ending criteria are met.
				if (!mHasFix) {
                    if (mDebugLog) {
						Log.d(TAG, String.format((Locale)null, "Valid = %d - MinVDOP = %.1f - MeanVDOP = %.1f - sigma = %.1f - satellites = %.1f", valid, bestVdop, vdop, sigma, satellites));
					}
                }
			} else if (size > 0) {
				result = 1;
			}
			return result;
		}

		public void reset() {
			gpsFixes.clear();
			compositeFixes.clear();
			gpDops.clear();
			gnDops.clear();
			pendingGpsFixes.clear();
			pendingCompositeFixes.clear();
			compositeState = 0;
			gpsState = 0;
			lastSentenceType = CompositeString.Unknown;
			consecutiveLocations = 0;
		}

		/**
		 * Samples less than 200 ms after the last one overwrite it, so one epoch's GSA sentences
		 * count as one sample. E.g. at 1000 and then 1150 the value at 1000 is replaced, while
		 * 1300 is appended.
		 */
		private void addDopSample(ArrayList<DopSample> list, long time, float value) {
			boolean appended = false;
			if (!list.isEmpty()) {
				DopSample lastItem = list.get(list.size() - 1);
				if (time - lastItem.getTime() < 200) {
					lastItem.setValue(value);
					appended = true;
				}
			}
			if (!appended) {
				list.add(new DopSample(time, value));
				// Drops samples more than 5000 ms older than the new one; the new sample itself
				// ends the loop.
				while (time - list.get(0).getTime() > 5000) {
					list.remove(0);
				}
			}
		}

		/**
		 * Returns null when the sentence has too few fields, reports no fix, or fails number
		 * parsing; both GGA and GNS share this layout up to the altitude.
		 */
		private Fix parseGga(long time, String s) {
			if (time == 0) { time = System.currentTimeMillis(); }
			Fix result = null;
			// Splitting on '*' puts the checksum in its own chunk, so a complete GGA yields 16
			// chunks.
			String chunks[] = s.split("[,*]");
			for (int idx = 0; idx < chunks.length; ++idx) {
				if (chunks[idx] == null) { chunks[idx] = ""; }
			}
			// $GPGGA/$GNGGA: 1-time, 2-lat, 3-N/S, 4-long, 5-E/W, 6-fix quality, 7-num. sats, 8-HDOP, 9-altitude, 10-M, 11-geoid diff, 12-M, ...
			// $GNGNS: 1-time, 2-lat, 3-N/S, 4-long, 5-E/W, 6-mode, 7-num. sats, 8-HDOP, 9-altitude, 10-geoid diff, ...
			// "base" skips the extra fields produced when a number was written with a decimal comma

			if (chunks.length > 11) {
				boolean result_gngns = chunks[0].equals("$GNGNS");

				try {
					if (mDebugLog || usingOnLocationChanged) { Log.d(TAG, s.replaceAll("\n", "")); }

					int base = 0;
					// A decimal comma splits latitude or longitude into two chunks, so the
					// hemisphere letter moves right. E.g. "4807,038,N" leaves chunks[3]="038" and
					// chunks[4]="N", and base becomes 1.
					if (!chunks[3].matches("[SNsn]") && chunks[4].matches("[SNsn]")) { base += 1; }
					if (!chunks[5+base].matches("[EWew]") && chunks[6+base].matches("[EWew]")) { base += 1; }
					String s_fix = chunks[6+base];
					boolean isValid = false;
					// GGA needs a fix quality above 0. For GNS the mode string needs at least one
					// character other than N, with N allowed only as its first or last character.
					if (!s_fix.isEmpty()) { isValid = (result_gngns ? s_fix.matches("[N]?+[^N]++[N]?+") : (Integer.parseInt(s_fix) > 0)); }
					if (isValid && (chunks.length > 11+base)) {
						boolean correct = true;
						int satellites = (chunks[7+base].isEmpty() ? 0 : Integer.parseInt(chunks[7+base]));
						String s_hdop = chunks[8+base];
						String s_altitude = chunks[9+base];
						if (!result_gngns) {
							// Counts chunks beyond the 16 of a complete GGA; each extra chunk is
							// another number split by a decimal comma.
							int available = chunks.length - (base + 16);
							// One extra chunk before the first "M". E.g. "545,4,M" after hdop
							// "0.9" becomes altitude 545.4, while "0,9,545.4,M" becomes hdop 0.9
							// and altitude 545.4.
							if ((available >= 1) && (!chunks[10+base].equals("M")) && (chunks[11+base].equals("M"))) {
								if (!chunks[10+base].isEmpty() && !chunks[10+base].contains(".")) {
									if (!chunks[9+base].isEmpty() && !chunks[10+base].isEmpty()) {
										s_altitude = chunks[9+base] + "." + chunks[10+base];
									} else {
										s_altitude = chunks[10+base];
									}
								} else {
									if (!s_hdop.isEmpty() && !chunks[9+base].isEmpty()) {
										s_hdop = s_hdop + "." + chunks[9+base];
									}
									s_altitude = chunks[10+base];
								}
								base += 1;
							}
							else if ((available >= 2) && (!chunks[10+base].equals("M")) && (!chunks[11+base].equals("M")) && (chunks[12+base].equals("M"))) {
								correct = true;
								for (int ii = 8+base; ii < 12+base; ++ii) { correct = (correct && !chunks[ii].contains(".")); }
								if (!s_hdop.isEmpty() && !chunks[9+base].isEmpty()) {
									s_hdop = s_hdop + "." + chunks[9+base];
								}
								if (!chunks[10+base].isEmpty() && !chunks[11+base].isEmpty()) {
									s_altitude = chunks[10+base] + "." + chunks[11+base];
								} else {
									s_altitude = chunks[11+base];
								}
								base += 2;
							}
							else if ((available >= 1) && (!chunks[10+base].equals("M")) && !s_hdop.isEmpty() && !s_hdop.contains(".") && !chunks[9+base].isEmpty()) {
								if (!s_hdop.isEmpty() && !chunks[9+base].isEmpty()) {
									s_hdop = s_hdop + "." + chunks[9+base];
								}
								s_altitude = chunks[10+base];
								base += 1;
							}
						}

						// A missing hdop becomes 50, which ranks the fix poorly if it must later
						// stand in for vdop.
						float hdop = (!s_hdop.isEmpty() ? Float.parseFloat(s_hdop) : 50f);
						float altitude = (!s_altitude.isEmpty() ? Float.parseFloat(s_altitude) : 0f);
						float geoidDiff = 0f;

						// An altitude of exactly 0, parsed or missing, is treated as absent.
						boolean altitudeValid = (altitude != 0);

						boolean geoidValid = false;
						// Moves base to the geoid separation field: index 10 in GNS and 11 in GGA,
						// past the altitude unit.
						if (result_gngns) { base += 10; } else { base += 11; }
						if (!chunks[base].isEmpty()) {
							geoidValid = true;
						}

						result = new Fix();
						if (altitudeValid) {
							if (geoidValid) {
								geoidDiff = Float.parseFloat(chunks[base]);
								result.setFixWithGeoid(time, satellites, altitude, hdop, geoidDiff);
							} else {
								result.setFixWithoutGeoid(time, satellites, altitude, hdop);
							}
						} else {
							result.setNoAltitude(time, satellites);
						}
						//
						if (mDebugLog && usingOnLocationChanged) {
							Log.d(TAG, String.format((Locale)null, "At %d - Altitude = %5.1f  GeoidDiff = %5.1f", time, altitude, geoidDiff));
						}
						//
						if (!correct && !sentenceWarned) {
							ARLabsApp.getInstance().createEvent("Log_GpsAltimeter").setFailType("WrongFixingSentence_Altitude").putParam("NMEA_String", s).send();
							sentenceWarned = true;
						} else if (!s_altitude.isEmpty() && !altitudeValid && !sentenceWarned) {
							ARLabsApp.getInstance().createEventWithType("Log_GpsAltimeter", "Antibug_Altitude0").putParam("NMEA_String", s).send();
							sentenceWarned = true;
						}
					}
				} catch(NumberFormatException e) {
					if (!sentenceWarned) {
						ARLabsApp.getInstance().createEvent("Log_GpsAltimeter").setFailType("WrongFixingSentence_NumericFormat").putParam("NMEA_String", s).send();
						sentenceWarned = true;
					}
				}
			}
			return result;
		}

		/**
		 * Reads chunks 17 and 15 of a GSA sentence, each defaulting to 50 when missing. E.g. with
		 * 1.8 and 1.2 it returns 1.2, and with 1.8 and 1.0 it returns 1.8.
		 */
		private float parseDop(long time, String s) {
			if (time == 0) { time = System.currentTimeMillis(); }
			float result = 50f;
			float hdop = 50f;
			float vdop = 50f;
			// $GPGSA/$GNGSA: 1-mode, 2-fix type, 3..14-satellite IDs, 15-PDOP, 16-HDOP, 17-VDOP

			try {
				String chunks[] = s.split("[,*]");
				if ((chunks.length > 15) && (chunks[15] != null) && (chunks[15].length() > 0)) {
					hdop = Float.parseFloat(chunks[15]);
				}
				if ((chunks.length > 17) && (chunks[17] != null) && (chunks[17].length() > 0)) {
					vdop = Float.parseFloat(chunks[17]);
				}
				// A value of exactly 1.0 in chunk 17 is replaced by chunk 15's value.
				result = (vdop != 1.0f ? vdop : hdop);
				//
				if (mDebugLog || usingOnLocationChanged) { Log.d(TAG, String.format((Locale)null, "%s - [DOP = %4.1f  VDOP = %4.1f]", s.replaceAll("\n", ""), hdop, vdop)); }
			} catch(NumberFormatException e) {
				if (!sentenceWarned) {
					ARLabsApp.getInstance().createEvent("Log_GpsAltimeter").setFailType("WrongFixingSentence_NumericFormat").putParam("NMEA_String", s).send();
					sentenceWarned = true;
				}
			}
			return result;
		}

		private CompositeString lastSentenceType = CompositeString.Unknown;

		@Override
		public void onNmeaReceived(long time, String s) {
			// A zero timestamp is replaced by wall-clock time, so buffers and DOP matching always
			// compare nonzero times.
			if (time == 0) { time = System.currentTimeMillis(); }
			if (s.regionMatches(0, "$GPGGA", 0, 6)) {
				Fix fix = parseGga(time, s);
				updateFixes(pendingGpsFixes, gpsFixes, gpDops, fix);
				refreshGpsAltitude();
			} else if ((lastSentenceType != CompositeString.String_GNGNS) && s.regionMatches(0, "$GNGGA", 0, 6)) {
				lastSentenceType = CompositeString.String_GNGGA;
				Fix fix = parseGga(time, s);
				updateFixes(pendingCompositeFixes, compositeFixes, gnDops, fix);
				refreshCompositeAltitude();
			} else if ((lastSentenceType != CompositeString.String_GNGGA) && s.regionMatches(0, "$GNGNS", 0, 6)) {
				lastSentenceType = CompositeString.String_GNGNS;
				Fix fix = parseGga(time, s);
				updateFixes(pendingCompositeFixes, compositeFixes, gnDops, fix);
				refreshCompositeAltitude();
			} else if (s.regionMatches(0, "$GPGSA", 0, 6)) {
				float dop = parseDop(time, s);
				addDopSample(gpDops, time, dop);
			} else if (s.regionMatches(0, "$GNGSA", 0, 6)) {
				float dop = parseDop(time, s);
				addDopSample(gnDops, time, dop);
			}
		}

		/**
		 * Pairs fixes with DOP samples, which may arrive before or after them. Paired fixes enter
		 * allFixes, unpaired ones wait in pendingFixes, and a null fix only advances time for the
		 * timeout and trimming steps.
		 */
		private void updateFixes(ArrayList<Fix> pendingFixes, ArrayList<Fix> allFixes, ArrayList<DopSample> dopSamples, Fix fix) {
			if (!pendingFixes.isEmpty()) {
				// Only the newest pending fix is retried with the 200 ms window, for a GSA that
				// arrived after its fix.
				Fix pendingFix = pendingFixes.get(pendingFixes.size() - 1);
				DopSample dopRef = findDopSample(dopSamples, pendingFix.getTime(), 200);
				if (dopRef != null) {
					pendingFix.setVdop(dopRef.getValue());
					allFixes.add(pendingFix);
					pendingFixes.remove(pendingFixes.size() - 1);
				}
			}
			long time = (fix != null ? fix.getTime() : System.currentTimeMillis());
			if (fix != null) {
				DopSample dopRef = findDopSample(dopSamples, time, 200);
				if (dopRef != null) {
					fix.setVdop(dopRef.getValue());
					allFixes.add(fix);
				} else {
					pendingFixes.add(fix);
				}
			}
			// Pending fixes more than 4000 ms old get the nearest sample within 4000 ms or else
			// their own hdop, and are then released.
			while (!pendingFixes.isEmpty() && (time - pendingFixes.get(0).getTime() > 4000)) {
				Fix pendingFix = pendingFixes.get(0);
				DopSample dopRef = findDopSample(dopSamples, pendingFix.getTime(), 4000);
				if (dopRef != null) {
					pendingFix.setVdop(dopRef.getValue());
				} else {
					pendingFix.setVdop(pendingFix.getHdop());
					if (!usingHdopLogged) {
						ARLabsApp.getInstance().logEventWithType("Log_GpsAltimeter", "UsingHDOP");
						usingHdopLogged = true;
					}
				}
				pendingFixes.remove(0);
				//
				int index = allFixes.size() - 1;
				// Inserts by time, scanning from the end, because released pending fixes are older
				// than fixes already added.
				while ((index >= 0) && (allFixes.get(index).getTime() > pendingFix.getTime())) { --index; }
				allFixes.add(index + 1, pendingFix);
			}
			// Keeps at most 15 fixes and none more than 2 minutes older than the current time.
			while ((allFixes.size() > 15) || (!allFixes.isEmpty() && (time - allFixes.get(0).getTime() > 2 * 60 * 1000))) {
				allFixes.remove(0);
			}
		}

		/**
		 * Returns the sample nearest to time within ±interval, or null. It relies on the list
		 * being oldest first and scans backward until samples fall too far in the past. E.g. for
		 * time 10000 and interval 200, samples at 9850 and 10100 yield 10100.
		 */
		private DopSample findDopSample(ArrayList<DopSample> dopSamples, long time, long interval) {
			DopSample result = null;
			long minTime = time - interval;
			long bestRef = interval + 1;
			int index = dopSamples.size() - 1;
			int found = -1;
			while ((index >= 0) && (dopSamples.get(index).getTime() >= minTime)) {
				long refDiff = Math.abs(dopSamples.get(index).getTime() - time);
				// The strict comparison lets the newer sample win a tie.
				if (refDiff < bestRef) {
					bestRef = refDiff;
					found = index;
				}
				--index;
			}
			if (found >= 0) {
				result = dopSamples.get(found);

			}
			return result;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (location.hasAltitude() && (gpsState != 2) && (compositeState != 2)) {
					// Both buffers at state 3 must persist for more than three such updates first;
					// one buffer at 3 with the other empty (state 0) qualifies at once. The
					// counter advances only when both are 3.
					boolean allowed = ((gpsState == 3) && (compositeState == 3) && (++consecutiveLocations > 3));
					if (allowed || ((gpsState == 3) && (compositeState == 0)) || ((compositeState == 3) && (gpsState == 0))) {
						float altitude = (float)location.getAltitude();
						synchronized (mAltitude) {
							// Marked Approximated, with the -1000 geoid sentinel and zero
							// satellites.
							mAltitude.set(Goodness.Approximated, altitude, -1e3f, 0f, location.getTime());
						}
						Log.d(TAG, String.format((Locale)null, "Using OnLocationChanged measure: %.1f", altitude));
						if (!usingOnLocationChanged) {
							ARLabsApp.getInstance().createEventWithType("Log_GpsAltimeter", "Using_OnLocationChanged").send();
						}
						usingOnLocationChanged = true;
						mHasFix = true;
						//
						mainHandler.post(notifyListenerRunnable);
						mainHandler.post(notifyStartRunnable);
					}
				}
				// Stored even when the altitude is not used, so the next notification carries the
				// latest position.
				synchronized (mAltitude) {
					mAltitude.setLocation(location);
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (mDebugLog) { Log.d(TAG, String.format("GPS STATUS CHANGED: %s - %d", provider, status)); }
		}

		@Override
		public void onProviderEnabled(String provider) { if (mDebugLog) {Log.d(TAG, String.format("GPS PROVIDER %s ENABLED", provider));} }

		@Override
		public void onProviderDisabled(String provider) { if (mDebugLog) {Log.d(TAG, String.format("GPS PROVIDER %s DISABLED", provider));} }
	}

	private GpsListener mGpsListener = new GpsListener();

	//-----------------------------------------------------------------------------------------------------------

	Runnable notifyListenerRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread and hands over the live shared object while holding its
			// lock, so worker writes wait until the callback returns.
			AltitudeListener callback = mCallback.get();
			if (callback != null) {
				synchronized (mAltitude) {
					callback.onAltitudeUpdated(mAltitude);
				}
			}
		}
	};

	Runnable notifyStartRunnable = new Runnable() {
		@Override
		public void run() {
			// Delivers onAltitudeUnavailable once per start(); if the listener is already gone,
			// the notification is still marked as sent.
			if (!mStartNotified) {
				AltitudeListener callback = mCallback.get();
				if (callback != null) {
					callback.onAltitudeUnavailable();
				}
				mStartNotified = true;
			}
		}
	};
}
