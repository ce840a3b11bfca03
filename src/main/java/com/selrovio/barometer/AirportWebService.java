/*
 * Finds nearby weather stations with METAR reports for a location and hands their pressure
 * histories to one listener. A location given to onLocationChanged or requestAirports starts an
 * AirportLoadTask. In the background the task searches NOAA stations at widening mile ranges and
 * fetches each station's METAR XML, nearest first. It parses pressure, temperature, humidity and
 * wind, and may fall back to one Geonames observation. The fields loadTask, loading,
 * pendingLocation and retryCount are shared by the task callbacks and the public methods. A
 * location that arrives while a query runs is parked and replayed later, either after the result
 * or through the delayed message 3001 after a failure.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.NetworkUtils;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AirportWebService {

	/**
	 * onAirportsUpdated receives each result that has airports, together with the location it was
	 * computed for. onNoAirports is called when there is no network before a query, or when
	 * retries are exhausted or have been given up.
	 */
	public interface AirportListener {
		public void onAirportsUpdated(AirportsUpdate airportsUpdate);
		public void onNoAirports();
	}

	/**
	 * Carries the query location along with the collection, because a newer location may already
	 * be parked by the time the listener gets this result.
	 */
	public static class AirportsUpdate {
		AirportCollection collection = null;
		Location location = null;

		AirportsUpdate(AirportCollection collection, Location location) {
			this.collection = collection;
			this.location = location;
		}
	}

	/**
	 * A non-null value means a query is in flight, and onLocationChanged uses that to choose
	 * between starting now and parking the location. It is cleared in handleResult and in
	 * onPreExecute when offline.
	 */
	private AirportLoadTask loadTask = null;
	private boolean loading = false;
	/**
	 * Is 0 after a success, 1 or 2 while a delayed retry is scheduled, and -1 after three failed
	 * attempts. A negative value makes later failures report at once. Only values of 0 or below
	 * allow the Geonames backup.
	 */
	private int retryCount = 0;

	/**
	 * Compared in handleResult with Location.distanceTo, which is in meters. At 0, any parked
	 * location is replayed after a success.
	 */
	private float minMoveDistance = 0.0f; //Minimum distance between queries
	/**
	 * Holds either the latest location received while busy or the failed location kept for a
	 * retry. Only one is kept, so newer locations overwrite older ones.
	 */
	private Location pendingLocation = null;

	private Pattern slpPattern = null;
	private Pattern qPattern = null;
	private Pattern altimeterPattern = null;

	/**
	 * Held weakly, so registering does not keep the listener alive. It starts empty, so
	 * notifications sent before setListener are dropped.
	 */
	private WeakReference<AirportListener> listenerRef = new WeakReference<AirportListener>(null);

	/**
	 * Delivers the retry message 3001 scheduled by handleResult. requestAirports removes any
	 * queued 3001, so a direct request replaces a scheduled retry.
	 */
	private Handler handler = new WeakHandler(this);

	AirportWebService() {
		//Capturing groups of the pressure entries
		slpPattern = Pattern.compile(".* SLP([0123456789]{3}?).*");
		// Each pattern needs a space before its prefix and captures only the digits: three after
		// SLP, four after Q or A. The patterns are shared by both METAR parsers.
		qPattern = Pattern.compile(".* Q([0123456789]{4}?).*");
		altimeterPattern = Pattern.compile(".* A([0123456789]{4}?).*");
	}

	/**
	 * Replaces any earlier listener; only one listener is notified at a time.
	 */
	public void setListener(AirportListener listener) {
		listenerRef = new WeakReference<AirportListener>(listener);
	}

	/**
	 * Reached from handleResult, which runs in onPostExecute on the main thread. The update is
	 * dropped if the listener has been collected.
	 */
	private void notifyResult(AirportsUpdate update) {
		final AirportListener l = listenerRef.get();
		if (l != null) {
			l.onAirportsUpdated(update);
		}
	}

	private void notifyFailure() {
		final AirportListener l = listenerRef.get();
		if (l != null) {
			l.onNoAirports();
		}
	}

	public void setMinMoveDistance(float minMoveDistance) {
		this.minMoveDistance = minMoveDistance;
	}

	/**
	 * Starts a query only when nothing is running and nothing is parked. Otherwise the location
	 * overwrites pendingLocation, including during the wait before a retry, when the 3001 message
	 * will pick it up.
	 */
	public void onLocationChanged(Location location) {
		if (pendingLocation == null && loadTask == null) {
			requestAirports(location);
		} else {
			pendingLocation = location;
		}
	}

	/**
	 * Copies the field first because requestAirports clears it. Does nothing when no location is
	 * parked. It is called by WeakHandler for retries and by handleResult after a success.
	 */
	public void processPendingLocation() {
		final Location l = pendingLocation;
		if (l != null) {
			requestAirports(l);
		}
	}

	/**
	 * Starts a new task unconditionally, overwriting any earlier loadTask reference. It first
	 * drops a queued retry message and the parked location, so that neither replays this query.
	 */
	public void requestAirports(Location location) {
		handler.removeMessages(3001);
		pendingLocation = null;
		loadTask = new AirportLoadTask();
		loading = true;
		IntentUtils.executeTask(loadTask, new Location[]{location});
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * onPreExecute runs on the main thread: it snapshots the last NOAA times and checks the
	 * network. doInBackground runs findAirports. onPostExecute passes the collection to
	 * handleResult, which updates the shared state, replays or retries, and notifies the listener.
	 */
	private class AirportLoadTask extends AsyncTask<Location, Void, AirportCollection> {

		Context context;
		Location location;

		/**
		 * Lets findAirports request only the hours since a station's newest NOAA reading instead
		 * of the full range. It is filled only in onPreExecute.
		 */
		Map<String, Long> lastMeasureTimes = new TreeMap<String, Long>(); //Latest NOAA measure time per airport
		int rangeHours;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = BarometerApp.getAppContext();
			loading = true;
			rangeHours = Settings.getInstance().getUserLevel().isTimerOrPaid() ? 168 : 48; //Complete or partial query (1 week / 2 days)
			com.selrovio.barometer.Status status = com.selrovio.barometer.Status.get();
			AirportCollection airports = status.getAirportCollection();
			if (airports != null) {

				// Earlier times are reused only when the stored collection covers at least as many
				// hours. For example, a stored 48-hour collection with a new 168-hour range leaves
				// the map empty, so the full week is fetched.
				if (rangeHours <= airports.mRangeHours) {
					for (AirportCollection.AirportWeatherData a : airports.mAirportsWeatherData) {
						WeatherData w = a.getLatestWeather();
						if (w != null && w.mSource == WeatherData.Source.NOAA) {
							lastMeasureTimes.put(a.mAirport.mICAO, w.mMeasureTime);
						}
					}

					for (AirportCollection.AirportWeatherData a : airports.mOtherAirportsWeatherData) {
						WeatherData w = a.getLatestWeather();
						if (w != null && w.mSource == WeatherData.Source.NOAA) {
							lastMeasureTimes.put(a.mAirport.mICAO, w.mMeasureTime);
						}
					}
				}
			}
			// Offline: the task clears the busy state, cancels itself and reports failure at once.
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute.
			if (!NetworkUtils.isNetworkConnected()) {
				loading = false;
				loadTask = null;
				cancel(true);
				notifyFailure();
			}
		}

		@Override
		protected AirportCollection doInBackground(Location... params) {
			return findAirports(params);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			onProgress(progress);
		}

		@Override
		protected void onPostExecute(AirportCollection result) {
			handleResult(result);
		}

		/**
		 * After the offline cancel, loadTask is already null, so loading stays false.
		 */
		@Override
		protected void onCancelled(AirportCollection airportCollection) {
			updateLoadingState(airportCollection);
		}

		//Inner methods
		protected AirportCollection findAirports(Location... params) {
			// Searches ranges of 20, 50 and 100 miles until enough stations have pressure data.
			// Single mode needs one station and multiple mode needs three, and in both at least
			// one reading must be under two hours old. Stations queried in an earlier range are
			// skipped, and stations more than 40 km beyond the nearest station with data are
			// ignored. The returned collection is never null but may be empty.
			AirportCollection result = new AirportCollection();
			location = params[0];

			int[] rangeArray = { 20, 50, 100 }; //Mile ranges
			int distanceIndex = 0;
			// Becomes false as soon as any station search fails or returns null, and stays false
			// for the rest of the search. It then marks the whole query as a NOAA failure.
			boolean acceptPreviousResults = true;
			boolean multipleAirports = Settings.getInstance().isAirportChoiceMultiple();


			// Skips ranges smaller than 45 km. 20 miles is about 32187 m, so distanceIndex becomes
			// 1 and the search starts at 50 miles (about 80467 m). The loop bound keeps the last
			// range from ever being skipped.
			if (multipleAirports) {
				for (int i = 0; i < rangeArray.length - 1;) {
					if (rangeArray[i] * 1609.344f < 45000.0f) {
						i++;
						distanceIndex = i;
					} else {
						break;
					}

				}
			}

			//Single airport - we need only one result
			int minResults = multipleAirports ? 3 : 1;

			//Remember the airports we have already queried, because search ranges overlap
			HashMap<String, AirportCollection.AirportData> queriedAirports = new HashMap<String, AirportCollection.AirportData>();

			boolean hasAllResults = false;
			boolean hasNearestResults = false;
			// Measured in meters: the nearest station with data plus 40000. It stays unbounded
			// until some station returns data.
			float cutoffDistance = Float.MAX_VALUE;

			while (!isCancelled() && !hasAllResults && distanceIndex < rangeArray.length) {
				//Search in current mile range
				int rangeMiles = rangeArray[distanceIndex];
				AirportSearchResult stationList = fetchNearestStations(rangeMiles);
				if (!acceptPreviousResults || !(stationList != null && stationList.success)) {
					acceptPreviousResults = false;
				}

				// A failed or empty search leaves hasNearestResults unchanged and moves on to the
				// next range.
				if (stationList != null && stationList.success && !stationList.airports.isEmpty()) {

					//Sort by distance - do not query distant stations.

					TreeMap<Float, AirportCollection.AirportData> sortedStations = new TreeMap<Float, AirportCollection.AirportData>();

					for (AirportCollection.AirportData a : stationList.airports) {
						if (isCancelled()) {
							break;
						}

						// Only stations that were actually queried are recorded here, so stations
						// beyond the cutoff in a smaller range can still be tried in a wider one.
						if (queriedAirports.containsKey(a.mICAO)) {
							continue; //Queried
						}
						a.updateDistance(location);
						AirportCollection.AirportData old = sortedStations.put(a.mDistance, a);
						// The TreeMap is keyed by mDistance, and an equal key would displace a
						// station. The displaced station is moved 100 m farther and reinserted
						// until it lands on a free key. Its stored mDistance changes too, which
						// also shifts its cutoff comparison.
						while(old != null) {
							old.mDistance += 100.0f; //Guarantee unique keys
							old = sortedStations.put(old.mDistance, old);
						}
					}

					//Add the pressure for each airport
					result.mRangeHours = Settings.getInstance().getUserLevel().isTimerOrPaid() ? 168 : 48; //Complete or partial query (1 week / 2 days)
					// These fields are set again for every range that returns stations.
					result.mReadingTime = System.currentTimeMillis();
					result.mMultipleAirports = multipleAirports;

					boolean foundRecent = false;
					for (Map.Entry<Float, AirportCollection.AirportData> e : sortedStations.entrySet()) {

						AirportCollection.AirportData currentAirport = e.getValue();

						// The keys come in ascending order, so once one exceeds the cutoff, every
						// remaining station is farther still.
						if (hasAllResults || e.getKey() > cutoffDistance) {
							hasAllResults = true;
							break;
						}

						if (isCancelled()) {
							hasAllResults = true;
							break;
						}

						// Without a previous NOAA time the full range is fetched. Otherwise the
						// count is whole hours elapsed plus one: a reading 90 minutes old gives 1
						// + 1 = 2 hours.
						int hoursToLoad = result.mRangeHours;
						Long lastTimeObj = lastMeasureTimes.get(currentAirport.mICAO);
						if (lastTimeObj != null) {
							hoursToLoad = (int) ((System.currentTimeMillis() - lastTimeObj) / (3600 * 1000)) + 1;
						}

						AirportCollection.AirportWeatherData metars = fetchNoaaMetar(currentAirport.mICAO, hoursToLoad);
						if (metars != null) {
							metars.setAirport(currentAirport);
							metars.mReadingTime = result.mReadingTime;
							result.mAirportsWeatherData.add(metars);
							// Example: if the first station with data is 12000 m away, the cutoff
							// becomes 52000 m.
							cutoffDistance = Math.min(cutoffDistance, currentAirport.mDistance + 40000.0f);

							// Once any station has a reading under 7,200,000 ms (two hours), this
							// stays true. Both it and the station count must hold to stop.
							foundRecent = foundRecent || metars.getLatestReadingAgeMillis() < 2*3600*1000;
							hasAllResults = (result.mAirportsWeatherData.size() >= minResults) && foundRecent;
							if (hasAllResults) {
								break;
							}
						}
						// A station is recorded even when its fetch returned null, so a station
						// without data is not fetched again in a wider range.
						queriedAirports.put(currentAirport.mICAO, currentAirport);
					}
					hasNearestResults = true;
				}

				//If we already found some results at all stations  that are closer, we stop there.
				if (!hasAllResults && (rangeMiles * 1609.344f) > cutoffDistance) {
					hasAllResults = true;
				}

				distanceIndex++;
			}

			// Single mode keeps only the first station, in the order added, whose newest reading
			// is under two hours old. If none is that recent, every collected station stays.
			if (!multipleAirports && result.mAirportsWeatherData.size() >= 1) {
				//Select first airport with recent data
				for (int i = 0; i < result.mAirportsWeatherData.size(); i++) {
					boolean foundRecent = result.mAirportsWeatherData.get(i).getLatestReadingAgeMillis() < 2*3600*1000;
					if (foundRecent) {
						AirportCollection.AirportWeatherData current = result.mAirportsWeatherData.get(i);
						result.mAirportsWeatherData.clear();
						result.mAirportsWeatherData.add(current);
						break;
					}
				}
			}

			//Check failure
			boolean noaaFailed = !acceptPreviousResults || (hasNearestResults && result.mAirportsWeatherData.isEmpty());

			//Backup source in case of NOAA failures and user setting is enabled
			if (noaaFailed && Settings.getInstance().isAirportBackupGeonames() && retryCount <= 0) {
				// NOAA counts as failed when a station search failed, or when a search returned
				// stations but none gave pressure. Ranges that all answer with no stations do not
				// count as a failure. The backup runs only when its setting is on and no delayed
				// retry is pending (retryCount 0 or -1), and its one station is appended.
				AirportCollection.AirportWeatherData metar = fetchGeonamesMetar();
				if (metar != null) {
					result.mAirportsWeatherData.add(metar);
				}
			}

			return result;
		}

		/**
		 * Runs on cancellation; loading then mirrors whether a task is still registered.
		 */
		protected void updateLoadingState(AirportCollection airportCollection) {
			loading = loadTask != null;
		}

		protected void onProgress(Void... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * On success this resets retries and replays a parked location only if it lies at least
		 * minMoveDistance meters from this query's location. The new task starts before the
		 * listener receives the older result. A null or airport-less result goes to the retry path
		 * instead.
		 */
		protected void handleResult(AirportCollection airportCollection) {
			super.onPostExecute(airportCollection);
			loading = false;
			loadTask = null;
			if (airportCollection != null && airportCollection.hasAirports()) {
				retryCount = 0;
				if (pendingLocation != null) {
					float dist = location.distanceTo(pendingLocation);
					if (dist >= minMoveDistance) {
						processPendingLocation();
					}
					// processPendingLocation has already cleared the field when it replayed; this
					// also drops a location that moved too little.
					pendingLocation = null;
				}

				notifyResult(new AirportsUpdate(airportCollection, location));
			} else {

				//retry
				if (retryCount < 0) {
					// After giving up, failures are reported at once with no retry until a success
					// sets retryCount back to 0.
					pendingLocation = null;
					notifyFailure();
				} else {
					// The first and second failures set 1 and 2, and each schedules message 3001
					// two seconds later to replay pendingLocation. The current location becomes
					// the retry target unless a newer one is parked. The third failure sets -1,
					// logs and reports.
					retryCount++;
					if (retryCount < 3) {
						if (pendingLocation == null) {
							pendingLocation = location;
						}
						handler.removeMessages(3001);
						handler.sendEmptyMessageDelayed(3001, 2000);
					} else {
						BarometerApp.getInstance().logEventWithValue("Log_Airport", "Retry", 3L);
						retryCount = -1;
						pendingLocation = null;
						notifyFailure();
					}
				}

			}
		}

		/**
		 * Formats the resource URL with the range in miles, then longitude, then latitude. A null
		 * Locale means no localization is applied. It returns null on an IOException; otherwise
		 * the parse result's success flag tells whether the XML was usable. The stream and
		 * connection are always closed in finally.
		 */
		private AirportSearchResult fetchNearestStations(int rangeMiles) {
			String airportStationsURL = context.getResources().getString(R.string.airport_noaa_nearest_url);
			String url = String.format((Locale)null, airportStationsURL, rangeMiles,
					location.getLongitude(), location.getLatitude());
			InputStream inputStream = null;
			HttpURLConnection conn = null;
			AirportSearchResult airports = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				inputStream = new BufferedInputStream(conn.getInputStream());
				airports = parseStationList(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {inputStream.close();} catch (IOException e) {}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return airports;
		}

		/**
		 * Unlike the station search, this URL takes latitude before longitude. It returns null on
		 * I/O failure or when the parser finds no usable observation.
		 */
		private AirportCollection.AirportWeatherData fetchGeonamesMetar() {
			String metarURL = context.getResources().getString(R.string.airport_geonames_metar_nearest_url);
			String url = String.format((Locale)null, metarURL, location.getLatitude(), location.getLongitude());
			InputStream inputStream = null;
			HttpURLConnection conn = null;
			AirportCollection.AirportWeatherData result = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				inputStream = new BufferedInputStream(conn.getInputStream());
				result = parseGeonamesMetar(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {inputStream.close();} catch (IOException e) {}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		/**
		 * Requests one station's METAR history for the given number of hours. It returns null on
		 * I/O failure or when no METAR yielded pressure.
		 */
		private AirportCollection.AirportWeatherData fetchNoaaMetar(String stationId, int rangeHours) {
			String metarURL = context.getResources().getString(R.string.airport_noaa_metar_url);
			String url = String.format((Locale)null, metarURL, stationId, rangeHours);
			Log.d("AirportWebService", "Quering NOAA: " + url);
			InputStream inputStream = null;
			HttpURLConnection conn = null;
			AirportCollection.AirportWeatherData result = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				inputStream = new BufferedInputStream(conn.getInputStream());
				result = parseNoaaMetar(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {inputStream.close();} catch (IOException e) {}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		/**
		 * Buffers the whole body before parsing. success becomes true only when a response root
		 * exists and parsing raised no exception. A station is kept only if its site_type holds a
		 * METAR element and it has an id, latitude and longitude. The name falls back to the id
		 * and the elevation to NaN.
		 */
		private AirportSearchResult parseStationList(InputStream stream) throws IOException {
			AirportSearchResult result = new AirportSearchResult();
			final int bufferSize = 1024;
			final byte[] buffer = new byte[bufferSize];
			int readBytes;
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

			//Read the stream by chunks of 1k bytes
			while ((readBytes = stream.read(buffer)) != -1) {
				dataStream.write(buffer, 0, readBytes);
			}
			//Here is our parsed XML data
			try {
				Document responseDoc = DocumentBuilderFactory.newInstance().
						newDocumentBuilder().parse(new
						ByteArrayInputStream(dataStream.toByteArray()));

				NodeList rootList = responseDoc.getElementsByTagName("response");
				Element root = null;
				if (rootList != null && rootList.getLength() > 0) {
					root = (Element) rootList.item(0);
				}

				if (root != null) {
					Element dataElement = findChild(root, "data");
					NodeList stations = dataElement.getElementsByTagName("Station");

					for (int i = 0; i < stations.getLength(); i++) {
						Element station = (Element) stations.item(i);
						//Collect only METAR stations
						Element siteType = findChild(station, "site_type");
						boolean validStation = true;
						if (validStation && findChild(siteType, "METAR") == null) {
							validStation = false;
						}

						if (validStation) {

							Element stationIdElement = findChild(station, "station_id");
							Element siteElement = findChild(station, "site");
							Element latElement = findChild(station, "latitude");
							Element longElement = findChild(station, "longitude");
							Element elevation = findChild(station, "elevation_m");
							if (stationIdElement == null || latElement == null || longElement == null) {
								continue;
							}

							String id = stationIdElement.getTextContent();
							String name = (siteElement != null) ? siteElement.getTextContent() : id;
							float latitude = Float.parseFloat(latElement.getTextContent());
							float longit = Float.parseFloat(longElement.getTextContent());
							float altitude = Float.NaN;
							if (elevation != null) {
								altitude = Float.parseFloat(elevation.getTextContent());
							}

							AirportCollection.AirportData data = new AirportCollection.AirportData(id, name, latitude, longit, altitude);
							result.airports.add(data);
						}
					}
					result.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result.success = false;
			}
			return result;
		}

		/**
		 * Builds one WeatherData per METAR element that yields a positive pressure, keeping the
		 * list in ascending measure time. It returns null when no entry had pressure. Any parse
		 * exception ends the loop, and the entries collected so far are still returned.
		 */
		AirportCollection.AirportWeatherData parseNoaaMetar(InputStream stream) throws IOException {

			AirportCollection.AirportWeatherData result = null;

			final int bufferSize = 1024;
			final byte[] buffer = new byte[bufferSize];
			int readBytes;
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

			//Read the stream by chunks of 1k bytes
			while ((readBytes = stream.read(buffer)) != -1) {
				dataStream.write(buffer, 0, readBytes);
			}

			try {
				Document responseDoc = DocumentBuilderFactory.newInstance().
						newDocumentBuilder().parse(new
						ByteArrayInputStream(dataStream.toByteArray()));

				NodeList metarList = responseDoc.getElementsByTagName("METAR");
				long lastMeasureTime = 0;

				for (int i = 0; i < metarList.getLength(); i++) {
					Element metar = (Element) metarList.item(i);
					Element observationTimeElement = findChild(metar, "observation_time");
					Element temperatureElement = findChild(metar, "temp_c");
					Element dewpointElement = findChild(metar, "dewpoint_c");
					Element altimeterElement = findChild(metar, "altim_in_hg");
					Element winDirElement = findChild(metar, "wind_dir_degrees");
					Element winSpeedEleent = findChild(metar, "wind_speed_kt");

					if (observationTimeElement != null) {
						String metarTime = observationTimeElement.getTextContent();
						// Turns the trailing UTC designator into an explicit offset before parsing
						// with the Z pattern.
						metarTime = metarTime.replace("Z", "+00:00");
						Date readingTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(metarTime);
						float slPressure = -1.0f;
						float absoluteTemperature = -1.0f;
						float humidity = -1.0f;
						if (temperatureElement != null) {
							float temperature = Float.parseFloat(temperatureElement.getTextContent());
							if (dewpointElement != null) {
								float dewPoint = Float.parseFloat(dewpointElement.getTextContent());
								// Takes the ratio of saturation vapour pressures at the dew point
								// and at the temperature, giving a fraction where 1 means
								// saturated. For example, a dew point equal to the temperature
								// gives exp(0) = 1.
								humidity = (float)Math.exp(17.27f * dewPoint / (237.7f + dewPoint) - 17.27f * temperature / (237.7f + temperature));
							}
							// The value -1 marks missing temperature and humidity. The temperature
							// is stored in kelvin.
							absoluteTemperature = (float)(temperature + 273.15);
						}

						float windAngle = Float.NaN;
						float winSpeed = Float.NaN;
						// Missing or unparsable wind stays NaN. A bad number is logged but does
						// not drop the reading. The direction is folded with % so that 360 becomes
						// 0.
						try {
							if (winDirElement != null) {
								windAngle = Float.parseFloat(winDirElement.getTextContent());
								windAngle = windAngle % 360;
							}

							if (winSpeedEleent != null) {
								winSpeed = Float.parseFloat(winSpeedEleent.getTextContent());//Knots
							}
						} catch (NumberFormatException e) {
							Crashlytics.logException(e);
						}

						Element rawTextElement = findChild(metar, "raw_text");
						if (rawTextElement != null) {
							String rawText = rawTextElement.getTextContent();

							//Find SLP pressure: SLP121 -> 1000 + 12.1 = 1012.1 mb; SLP510 -> 900 + 51 = 951 mb
							Matcher matcher = slpPattern.matcher(rawText);
							if (matcher.find()) {
								float pressure = Float.parseFloat(matcher.group(1));
								slPressure = ((pressure >= 500) ? 900.0f : 1000.0f) + pressure * 0.1f;
							} else {
								// The Q token is already in hectopascals, so Q1013 gives 1013.
								matcher = qPattern.matcher(rawText);
								if (matcher.find()) {
									slPressure = Float.parseFloat(matcher.group(1));
								} else {
									matcher = altimeterPattern.matcher(rawText);
									if (matcher.find()) {
										// Example: A2992 gives 2992 * 33.86389 * 0.01 ≈ 1013.2
										// hPa.
										float value = Float.parseFloat(matcher.group(1));
										value *= 33.86389f; //1 inHg = 33.86389 HPa
										value *= 0.01f; //Value is given in hundredths of inHg
										slPressure = value;
									}
								}

							}
						}

						// The last resort is the altim_in_hg element in whole inches: 29.92 *
						// 33.8667 ≈ 1013.3 hPa.
						if (slPressure < 0 && altimeterElement != null) {
							//Altimeter
							float value = Float.parseFloat(altimeterElement.getTextContent());
							value *= 33.8667f; //1 inHg = 33.8667 HPa
							slPressure = value;
						}

						// Readings without pressure are skipped. The result is created lazily, so
						// a null result means no usable reading.
						if (slPressure > 0) {
							if (result == null) {
								result = new AirportCollection.AirportWeatherData();
								result.mWeatherData = new ArrayList<WeatherData>(metarList.getLength());
							}
							long measureTime = readingTime.getTime();
							WeatherData weatherData = new WeatherData(measureTime, slPressure, absoluteTemperature, humidity, windAngle, winSpeed, WeatherData.Source.NOAA);

							if (lastMeasureTime < measureTime) {
								result.mWeatherData.add(weatherData);
								lastMeasureTime = measureTime;
							} else {
								//Place at proper location if not ordered
								int index = 0;
								// Inserts before the first entry whose time is equal or later, so
								// an out-of-order reading lands in place and duplicates are kept.
								while(index < result.mWeatherData.size() && result.mWeatherData.get(index).mMeasureTime < measureTime) {
									index++;
								}
								result.mWeatherData.add(index, weatherData);
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Uses only the first observation element. It needs the nested observation text, ICAO,
		 * lat, lng and observationTime, and returns null if any is missing. Pressure comes only
		 * from a Q or A token in that text. The time is read as UTC, and the station's distance is
		 * computed from the task's query location.
		 */
		AirportCollection.AirportWeatherData parseGeonamesMetar(InputStream stream) throws IOException {

			AirportCollection.AirportWeatherData result = null;
			AirportCollection.AirportData airportData = null ;

			final int bufferSize = 1024;
			final byte[] buffer = new byte[bufferSize];
			int readBytes;
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

			//Read the stream by chunks of 1k bytes
			while ((readBytes = stream.read(buffer)) != -1) {
				dataStream.write(buffer, 0, readBytes);
			}

			try {
				Document responseDoc = DocumentBuilderFactory.newInstance().
						newDocumentBuilder().parse(new
						ByteArrayInputStream(dataStream.toByteArray()));

				NodeList metarList = responseDoc.getElementsByTagName("observation");
				Element metar;

				if (metarList.getLength() <= 0) {
					return result;
				}


				metar = (Element)metarList.item(0);

				// findChild searches all descendants, so this finds the observation text nested
				// inside the outer observation element.
				Element observationNodeElement = findChild(metar, "observation");

				Element stationIdElement = findChild(metar, "ICAO");
				Element observationTimeElement = findChild(metar, "observationTime");
				Element temperatureElement = findChild(metar, "temperature");
				Element dewpointElement = findChild(metar, "dewPoint");
				Element winDirElement = findChild(metar, "windDirection");
				Element winSpeedEleent = findChild(metar, "windSpeed");

				Element stationNameElement = findChild(metar, "stationName");
				Element latitudeElement = findChild(metar, "lat");
				Element longitudeElement = findChild(metar, "lng");
				Element elevationElement = findChild(metar, "elevation");

				if (stationIdElement == null || latitudeElement == null || longitudeElement == null 
						|| observationNodeElement == null || observationTimeElement == null) {
					return result;
				}

				String stationId = stationIdElement.getTextContent();
				String stationName = (stationNameElement != null) ? stationNameElement.getTextContent() : stationId;
				float latitude = Float.parseFloat(latitudeElement.getTextContent());
				float longitude = Float.parseFloat(longitudeElement.getTextContent());
				float elevation = Float.NaN;
				if (elevationElement != null) {
					elevation = Float.parseFloat(elevationElement.getTextContent());
				}
				airportData = new AirportCollection.AirportData(stationId, stationName, latitude, longitude, elevation);
				airportData.updateDistance(location);

				String metarTime = observationTimeElement.getTextContent();
				metarTime += "+00:00";
				Date readingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse(metarTime);
				float slPressure = -1.0f;
				float absoluteTemperature = -1.0f;
				float humidity = -1.0f;
				if (temperatureElement != null) {
					float temperature = Float.parseFloat(temperatureElement.getTextContent());
					if (dewpointElement != null) {
						float dewPoint = Float.parseFloat(dewpointElement.getTextContent());
						humidity = (float)Math.exp(17.27f * dewPoint / (237.7f + dewPoint) - 17.27f * temperature / (237.7f + temperature));
					}
					absoluteTemperature = (float)(temperature + 273.15);
				}

				float windAngle = Float.NaN;
				float winSpeed = Float.NaN;
				try {
					if (winDirElement != null) {
						windAngle = Float.parseFloat(winDirElement.getTextContent());
						windAngle = windAngle % 360;
					}

					if (winSpeedEleent != null) {
						winSpeed = Float.parseFloat(winSpeedEleent.getTextContent());
					}
				} catch (NumberFormatException e) {
					Crashlytics.logException(e);
				}

				if (observationNodeElement != null) {
					Matcher matcher = qPattern.matcher(observationNodeElement.getTextContent());
					if (matcher.find()) {
						slPressure = Float.parseFloat(matcher.group(1));
					} else {
						matcher = altimeterPattern.matcher(observationNodeElement.getTextContent());
						if (matcher.find()) {
							float value = Float.parseFloat(matcher.group(1));
							value *= 33.86389f; //1 inHg = 33.86389 HPa
							value *= 0.01f; //Value is given in hundredths of inHg
							slPressure = value;
						}
					}
				}

				if (slPressure > 0) {
					result = new AirportCollection.AirportWeatherData();
					result.mWeatherData = new ArrayList<WeatherData>(metarList.getLength());
					long measureTime = readingTime.getTime();
					WeatherData weatherData = new WeatherData(measureTime, slPressure, absoluteTemperature, humidity, windAngle, winSpeed, WeatherData.Source.GEONAMES);
					result.mWeatherData.add(weatherData);
					result.setAirport(airportData);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Returns the first descendant with the tag at any depth, not only direct children. A null
		 * parent or no match gives null, which lets callers chain lookups such as site_type and
		 * then METAR.
		 */
		private Element findChild(Element parent, String childId) {
			Element result = null;
			if (parent == null) {
				return null;
			}

			NodeList children = parent.getElementsByTagName(childId);
			if (children == null || children.getLength() < 1) {
				return null;
			}

			result = (Element)children.item(0);
			return result;
		}

	}

	/**
	 * success separates a failed request or unparsable response from a valid empty station list.
	 */
	private static class AirportSearchResult {
		boolean success = false;
		ArrayList<AirportCollection.AirportData> airports = new ArrayList<AirportCollection.AirportData>();
	}

	/**
	 * A static class with a weak reference to its owner, so queued retry messages do not keep the
	 * service alive. A message that arrives after the service is collected is ignored. The default
	 * Handler constructor binds it to the looper of the thread that creates the service.
	 */
	private static class WeakHandler extends Handler {
		WeakReference<AirportWebService> owner;

		WeakHandler(AirportWebService owner) {
			this.owner = new WeakReference<AirportWebService>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			// Handles only 3001, the retry message scheduled by handleResult.
			if (msg.what == 3001) {
				AirportWebService owner = this.owner.get();
				if (owner == null) {
					return;
				}
				owner.processPendingLocation();
			}
		}
	}
}
