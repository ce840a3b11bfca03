/*
 * Looks up ground elevation for a location by trying a configured, ordered list of sources on a
 * background AsyncTask, and passes the answer to a weakly held ResultListener. The sources are
 * offline tiles read through HgtReader and several web services. One query task runs at a time:
 * later requests are queued or replace the queue according to their FetchPolicy, and each ending
 * task starts the oldest queued one. A blacklist in the shared Status object blocks failing
 * sources for periods that depend on the reason, and coverage bounds skip sources that cannot
 * serve the location. While offline tiles download, offlinePending entries tie the online query to
 * the later HgtReader callback.
 */
package com.selrovio.barometer.elevation;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.SecretKeyStore;
import com.selrovio.barometer.UsgsCoverage;
import com.selrovio.utils.SerializableLocation;
import com.selrovio.utils.NetworkUtils;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.IoUtils;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the elevation of a location from web services or offline data. Results are delivered through a listener.
 */
public class ElevationWebService implements Settings.SettingsListener, HgtReader.Listener
{
	static Sources[] defaultSources = {Sources.OFFLINE};


	/**
	 * Result of a successful lookup. Fields are serialized by hand in writeObject and readObject,
	 * so any added field must be added to both, in the same order.
	 */
	public static class ElevationData implements QueryAnswer
	{
		/**
		 * NONE until querySource or onResult records which source answered.
		 */
		public Sources mWebSource = Sources.NONE;

		/**
		 * False when the altitude is NaN, or after deserializing when no location was stored;
		 * describe() then prints only "Invalid".
		 */
		public boolean mAltitudeValid = false;
		public float mAltitude;
		/**
		 * Only the two-argument constructor sets this, and the GOOGLE parser passes the answer's
		 * resolution, 0 when absent.
		 */
		public float mHorAccuracy;
		/**
		 * Set from the HgtReader variation for offline answers and left at 0 for web answers.
		 */
		public float mVerAccuracy;
		public transient Location location = null; //written manually in writeObject
		/**
		 * Copied from the request Location's time, not from the time the answer arrived.
		 */
		public long mMeasureTime;

		ElevationData()
		{

		}

		ElevationData(float alt)
		{
			mAltitude = alt;
			mHorAccuracy = 0.0f;
			mVerAccuracy = 0.0f;
			// NaN marks a missing value, so new ElevationData(Float.NaN) starts with
			// mAltitudeValid false.
			mAltitudeValid = !Float.isNaN(mAltitude);
		}

		ElevationData(float alt, float dev)
		{
			mAltitude = alt;
			mHorAccuracy = dev;
			mVerAccuracy = 0.0f;
			mAltitudeValid = !Float.isNaN(mAltitude);
		}

		/**
		 * The source is stored as its ordinal, so reordering the Sources enum changes the meaning
		 * of data that was already saved.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeInt(mWebSource.ordinal());
			out.writeBoolean(mAltitudeValid);
			out.writeFloat(mAltitude);
			out.writeFloat(mHorAccuracy);
			out.writeFloat(mVerAccuracy);
			IoUtils.writeParcelable(out, location);
			out.writeLong(mMeasureTime);
		}

		private void readObject(ObjectInputStream in) throws IOException
		{
			// An ordinal outside the current enum throws ArrayIndexOutOfBoundsException here.
			mWebSource = Sources.values[in.readInt()];
			mAltitudeValid = in.readBoolean();
			mAltitude = in.readFloat();
			mHorAccuracy = in.readFloat();
			mVerAccuracy = in.readFloat();
			location = (Location) IoUtils.readParcelable(in, Location.class.getClassLoader());
			// An answer without a location is treated as unusable, even if a valid flag was
			// stored.
			if (null == location)
				mAltitudeValid = false;
			mMeasureTime = in.readLong();
		}

		/**
		 * The numbers use a null Locale, so no locale-specific formatting is applied; 123.6 prints
		 * as "124 m".
		 */
		public String describe()
		{
			if (mAltitudeValid)
			{
				return String.format("\n    Altitude: %s\n    Accuracy: h:%s v:%s\n    Location: %s\n    Source: %s",
						String.format((Locale) null, "%.0f m", mAltitude),
						String.format((Locale) null, "%.0f m", mHorAccuracy),
						String.format((Locale) null, "%.0f m", mVerAccuracy),
						(null != location) ? location.toString() : "null",
						mWebSource.toString());
			}
			else
			{
				return "Invalid";
			}
		}

	}


	/**
	 * Failure result of one source query, holding the reason and the source. One instance can be
	 * reported several times, but analytics is sent only for the first report.
	 */
	public static class QueryFail implements QueryAnswer
	{
		QueryFailReason mReason = QueryFailReason.NONE;
		Sources mSource = Sources.NONE;
		/**
		 * Makes sure a parser's reportWithAnswer or reportWithLocation, followed by reportOnce in
		 * querySource, gives only one analytics event.
		 */
		boolean mAnalyticsTold = false;

		QueryFail(QueryFailReason reason, Sources source)
		{
			mReason = reason;
			mSource = source;
		}

		void reportOnce()
		{
			trackAnalytics();
		}

		void reportWithLocation(Location location)
		{
			trackAnalytics();
			logCrash(location, null);
		}

		/**
		 * Unlike the analytics event, the Crashlytics log is written on every call.
		 */
		void reportWithAnswer(Location location, String serverAnswer)
		{
			trackAnalytics();
			logCrash(location, serverAnswer);
		}

		void trackAnalytics()
		{
			if (!mAnalyticsTold)
			{
				BarometerApp.getInstance().createEvent("Log_WebEl")
						.setFailType(mReason.toString())
						.addParam("Elevation_Src", mSource.toString())
						.send();
			}
			mAnalyticsTold = true;
		}

		/**
		 * The breadcrumb lines (source and reason, coordinates to five decimals, the raw server
		 * answer) are logged before the non-fatal exception so they go with that report.
		 */
		void logCrash(Location location, String serverAnswer)
		{
			Crashlytics.log("Exc_" + mSource.toString() + "_" + mReason.toString());
			if (location != null)
			{
				Crashlytics.log(String.format((Locale) null, "Location (@%.5f,%.5f)", location.getLatitude(), location.getLongitude()));
			}
			if (null != serverAnswer)
			{
				Crashlytics.log("ANSWER: " + serverAnswer);
			}
			Crashlytics.logException(new Exception("Log_WebEl"));
		}
	}


	/**
	 * A finished query calls onElevation or onNoElevation. A cancelled query calls onElevation
	 * only when it still produced an answer.
	 */
	public interface ResultListener
	{
		void onElevation(ElevationData answer);

		/**
		 * Receives the task's noNetwork value, which findElevation sets to true only when at least
		 * two online sources were counted and none failed for a non-retryable reason.
		 */
		void onNoElevation(boolean noNetworkConnection);
	}

	/**
	 * Non-null from startQuery until that task's onQueryResult or onQueryCancelled; isBusy and
	 * requestElevation rely on this.
	 */
	private ElevationQueryTask queryTask = null;
	/**
	 * Counts cancellations since the last task that finished normally; onQueryResult resets it.
	 */
	private int blacklistStrikes = 0;
	/**
	 * push adds at the head and startNextRequest removes from the tail, so queued requests start
	 * in the order they arrived.
	 */
	private LinkedList<ElevationRequest> requestStack = new LinkedList<ElevationRequest>();
	/**
	 * Offline lookups waiting for tile downloads, keyed by the LatLng of the request location. The
	 * background task and onResult both change it, inside synchronized (offlinePending).
	 */
	private HashMap<LatLng, OfflineQuery> offlinePending = new HashMap<LatLng, OfflineQuery>();

	/**
	 * While a query runs, new locations closer than this many metres to the next or running
	 * request are dropped; 0 accepts every location.
	 */
	private float minDistance = 0.0f;
	private boolean applyBlackList = true;
	private ElevationRequest lastRequest = null;
	private HgtReader hgtReader = null;
	private boolean debugLogging = false;

	/**
	 * Weak, so this service does not keep the listener alive; once the listener is collected,
	 * results are dropped silently.
	 */
	private WeakReference<ResultListener> listener = new WeakReference<ResultListener>(null);


	public ElevationWebService()
	{
		hgtReader = new HgtReader();
		hgtReader.setListener(this);

		// Debug logs are written only at medium log level or above; both settings callbacks
		// refresh this flag.
		debugLogging = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
		Settings.getInstance().addSettingsListener(this);
	}


	public void setListener(ResultListener listener)
	{
		this.listener = new WeakReference<ResultListener>(listener);
	}

	/**
	 * A null answer means no elevation was found and goes to onNoElevation together with the
	 * network flag.
	 */
	private void notifyListener(ElevationData answer, boolean noNetworkConnection)
	{
		ResultListener l = listener.get();
		if (null != l)
		{
			if (null != answer)
				l.onElevation(answer);
			else
				l.onNoElevation(noNetworkConnection);
		}
	}

	public void setMinDistance(float minDistance)
	{
		this.minDistance = minDistance;
	}

	/**
	 * Returns null when idle. Otherwise it returns the tail of the queue, which is the next
	 * request to start, or the running request when the queue is empty.
	 */
	public Location getLastLocation()
	{
		if (null == queryTask)
		{
			return null;
		}
		else
		{
			return requestStack.isEmpty() ? lastRequest.location : requestStack.getLast().location;
		}
	}

	/**
	 * Copies the Location so the caller's later changes cannot affect the query. Example with
	 * minDistance 50 while a task runs: a location 30 m from the next request is ignored, and one
	 * 80 m away is queued or replaces the queue.
	 */
	public void requestElevation(final Location newLocation, final FetchPolicy fetchPolicy)
	{
		if (null != queryTask)
		{
			if (getLastLocation().distanceTo(newLocation) >= minDistance)
			{
				if (fetchPolicy.keepPending())
				{
					requestStack.push(new ElevationRequest(new Location(newLocation), fetchPolicy));
				}
				else
				{
					// Only a RUNNING task is cancelled. cancel(false) does not interrupt the
					// thread: the current fetch completes, the loop in findElevation stops at its
					// next isCancelled check, and onQueryCancelled follows. Once the strikes run
					// out, the running task is left to finish.
					if (queryTask.getStatus() == AsyncTask.Status.RUNNING)
					{
						//cancel the running query at most 3 times in a row
						if (++blacklistStrikes <= 3)
							queryTask.cancel(false);
					}
					// The new request replaces everything queued, and it starts when the current
					// task ends.
					requestStack.clear();
					requestStack.push(new ElevationRequest(new Location(newLocation), fetchPolicy));
				}
			}
		}
		else
		{
			startQuery(new ElevationRequest(new Location(newLocation), fetchPolicy));
		}
	}

	/**
	 * lastRequest lets onQueryCancelled find the location if the task is cancelled before
	 * doInBackground stores its own request.
	 */
	private void startQuery(ElevationRequest request)
	{
		lastRequest = request;
		queryTask = new ElevationQueryTask();
		IntentUtils.executeTask(queryTask, request);
	}

	public boolean isBusy()
	{
		return queryTask != null;
	}

	/**
	 * Called by HgtReader when a tile lookup finishes. It matches the result to the OfflineQuery
	 * that queryOffline registered and advances that entry's state. When the offline value is
	 * still wanted, it delivers that value as an OFFLINE answer; failed offline lookups only
	 * change the state.
	 */
	@Override
	public void onResult(final HgtReader.Result result)
	{
		boolean offlineResult = result.status == HgtReader.ResultStatus.OK;

		boolean notifyListener = false;
		boolean removeFromPending = false;

		OfflineQuery request;
		synchronized (offlinePending)
		{
			request = offlinePending.get(result.location);
			if (null != request)
			{
				// Read before marking, because marking changes the state that isPending checks.
				notifyListener = request.isPending();

				// record the offline outcome
				if (offlineResult)
				{
					request.markFoundOffline();
				}
				else
				{
					request.markNotFoundOffline();
				}

				// An entry completes on its second mark, once both the online and the offline
				// outcome are in, and is then removed.
				if (request.isCompleted())
				{
					removeFromPending = true;
					offlinePending.remove(result.location);
				}
			}
		}

		if (debugLogging)
		{
			Log.d("ElevationWebService",
					String.format("onElevationResult: (%.2f,%.2f), Result: %s, Notify: %s", result.location.mLat, result.location.mLon, result.status.toString(), Boolean.toString(notifyListener)));
			Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlinePending.size()));
		}

		if (offlineResult && notifyListener)
		{
			// the online query is still pending, stop it
			if (!removeFromPending)
			{
				// The entry was still Requested, so the online task has not reported yet and is
				// cancelled. Its onCancelled then finds Requested_FoundOffline in
				// updateOfflineQuery and holds back its own answer. If the online task reported
				// first, the entry completes here and the offline answer follows the online one.
				queryTask.cancel(false);
			}
			// Built from the stored request, so its location and time match those of an online
			// answer for the same request.
			ElevationData answer = new ElevationData((float) result.elevation);
			answer.mWebSource = Sources.OFFLINE;
			answer.location = new Location(request.location);
			answer.mMeasureTime = request.location.getTime();
			answer.mVerAccuracy = (float) result.variation;
			notifyListener(answer, false);
		}

	}

	@Override
	public void onSettingsReloaded()
	{
		debugLogging = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
	}

	@Override
	public void onSettingsChanged(Settings.KeySettings keySettings)
	{
		debugLogging = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
	}

	/**
	 * Two-step state of a location whose offline tiles are downloading. The first mark, online or
	 * offline, moves Requested to a state that records it, and any second mark moves to Completed.
	 * Example: Requested, then markFoundOnline(false) gives Requested_FoundOnline, then
	 * markFoundOffline gives Completed.
	 */
	private static class OfflineQuery
	{
		public enum OfflineQueryStatus
		{
			Requested,
			Requested_FoundOffline,
			Requested_NotFoundOffline,
			Requested_FoundOnline,
			Requested_FoundOnline_IgnoreOffline,
			Requested_NotFoundOnline,
			Completed
		}

		final Location location;
		OfflineQueryStatus status = OfflineQueryStatus.Requested;

		OfflineQuery(Location location)
		{
			this.location = location;
		}

		boolean isFoundOffline()
		{
			return status == OfflineQueryStatus.Requested_FoundOffline;
		}

		/**
		 * True while an offline answer should still be delivered: nothing has been reported, the
		 * online sources found nothing, or an online value was found without ignoreOffline.
		 */
		boolean isPending()
		{
			return status == OfflineQueryStatus.Requested ||
					status == OfflineQueryStatus.Requested_NotFoundOnline ||
					status == OfflineQueryStatus.Requested_FoundOnline;
		}

		boolean isCompleted()
		{
			return status == OfflineQueryStatus.Completed;
		}

		void markFoundOffline()
		{
			status = status == OfflineQueryStatus.Requested ? OfflineQueryStatus.Requested_FoundOffline : OfflineQueryStatus.Completed;
		}

		void markNotFoundOffline()
		{
			status = status == OfflineQueryStatus.Requested ? OfflineQueryStatus.Requested_NotFoundOffline : OfflineQueryStatus.Completed;
		}

		void markFoundOnline(boolean ignoreOffline)
		{
			status = status == OfflineQueryStatus.Requested ?
					(ignoreOffline ? OfflineQueryStatus.Requested_FoundOnline_IgnoreOffline : OfflineQueryStatus.Requested_FoundOnline) : OfflineQueryStatus.Completed;
		}

		void markNotFoundOnline()
		{
			status = status == OfflineQueryStatus.Requested ? OfflineQueryStatus.Requested_NotFoundOnline : OfflineQueryStatus.Completed;
		}
	}


	/**
	 * onPreExecute captures context, sources and network state on the UI thread, and
	 * doInBackground tries the sources. onPostExecute or onCancelled then frees the task slot,
	 * starts the next queued request and notifies the listener.
	 */
	private class ElevationQueryTask extends AsyncTask<ElevationRequest, Void, ElevationData>
	{
		ElevationRequest request;
		Sources[] sources;
		Context context;
		boolean noNetwork;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			context = BarometerApp.getAppContext();
			sources = Settings.getInstance().getElevationSources();
			// Only the starting value; findElevation overwrites it after trying sources, and the
			// result is passed to onNoElevation.
			noNetwork = !NetworkUtils.isNetworkConnected();
		}

		@Override
		protected ElevationData doInBackground(ElevationRequest... params)
		{
			return queryElevation(params);
		}

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute, passing whatever
		 * doInBackground returned.
		 */
		@Override
		protected void onCancelled(ElevationData answer)
		{
			onQueryCancelled(answer);
		}

		@Override
		protected void onPostExecute(ElevationData answer)
		{
			onQueryResult(answer);
		}

		protected ElevationData queryElevation(final ElevationRequest... params)
		{
			request = params[0];
			return findElevation();
		}

		/**
		 * Tries the configured sources in order until one of them gives an elevation.
		 */
		private ElevationData findElevation()
		{
			// Only keepPending requests keep older offline waits. Any other request drops them, so
			// their later HgtReader results find no entry and are not delivered.
			if (!request.fetchPolicy.keepPending())
			{
				synchronized (offlinePending)
				{
					//cleanup
					offlinePending.clear();
				}
			}

			int n = nextSourceIndex(-1);
			ElevationData data = null;
			boolean serverBusy = false;
			boolean wrongAnswer = false;
			int apiServicesUsed = 0;
			// Tries sources in the configured order until one answers, the task is cancelled, or
			// nextSourceIndex finds no usable source and returns -1.
			while (!isCancelled() && data == null && n >= 0)
			{
				Sources source = sources[n];
				if (!source.isOffline())
					apiServicesUsed++;
				// A skipped source gives a null answer, but an online one was already counted in
				// apiServicesUsed.
				QueryAnswer answer =
						(source.isGeonames() && wrongAnswer) // after a geonames source gave no answer or redirected, skip the other geonames sources
								||
								(noNetwork && !source.isOffline()) // if there is no network connected, don't try any online sources
								?
								null :
								querySource(source);
				if (answer instanceof ElevationData)
				{
					data = (ElevationData) answer;
				}
				else if (answer instanceof QueryFail)
				{
					boolean canRetry = ((QueryFail) answer).mReason.isRetryable();
					if (!source.isOffline())
					{
						// Any online failure other than NO_ANSWER or REDIRECTED sets serverBusy,
						// which keeps noNetwork false below.
						serverBusy = serverBusy || !canRetry;
					}
					// Example: GEONAMES_SRTM1 fails with NO_ANSWER, so GEONAMES_SRTM3 later in the
					// list is skipped without a request.
					wrongAnswer = wrongAnswer || (canRetry && source.isGeonames());
				}

				if (null == data)
				{
					n = nextSourceIndex(n);
				}
			}

			// Example: two online sources both fail with NO_ANSWER, so noNetwork becomes true; if
			// one of them had returned QUOTA_DAY, noNetwork would be false. This replaces the
			// value from onPreExecute even when data was found.
			noNetwork = (!serverBusy && apiServicesUsed >= 2);//we have tried at least two API services and neither of them has given a positive answer

			if (null == data && !isCancelled())
			{
				//only offline sources were tried, fall back to an online one
				if (apiServicesUsed == 0 && request.fetchPolicy.allowDownload())
				{
					// The retry bypasses nextSourceIndex and can pick an online source whose block
					// ends soon; coverage is still checked.
					int r = findRetryIndex();
					if (r >= 0)
					{
						QueryAnswer answer = querySource(sources[r]);
						if (answer instanceof ElevationData)
						{
							data = (ElevationData) answer;
						}
						else
						{
							apiServicesUsed++;
						}
					}
				}

				// Logged only when at least one online source was counted, so a lookup that tried
				// only offline tiles logs no total failure.
				if (apiServicesUsed > 0 && data == null)
				{
					BarometerApp.getInstance().logEvent("Log_WebEl", "Fail_ALL");
				}
			}

			return data;
		}

		/**
		 * Query one source, process the result and update the blacklist.
		 */
		private QueryAnswer querySource(Sources source)
		{
			// Sends a request event, calls the source's query method, then updates that source's
			// BlackListEntry, indexed by ordinal. Success clears the entry, and a failure sets a
			// block whose length depends on the reason. A null result, from an unhandled source or
			// an unrecognised server status, leaves the entry unchanged.
			BarometerApp.getInstance().createEventWithType("Log_WebEl", "Request")
					.addParam("Elevation_Src", source.toString())
					.send();

			QueryAnswer result;
			switch (source)
			{
				case GOOGLE:
				case GOOGLE_ANONYM: {
					result = queryGoogle(source);
				}
				break;
				case USGS: {
					result = queryUsgs();
				}
				break;
				case GEONAMES_SRTM1:
				case GEONAMES_SRTM3:
				case GEONAMES_ASTER: {
					result = queryGeonames(source);
				}
				break;
				case MAPQUEST: {
					result = queryMapQuest();
				}
				break;
				case EARTHTOOLS: {
					result = queryEarthTools();
				}
				break;
				case OFFLINE: {
					result = queryOffline();
				}
				break;
				default:
					result = null;
					break;
			}

			BlackListEntry entry = com.selrovio.barometer.Status.get().mElevationSourcesBlackList.mList[source.ordinal()];

			if (result instanceof ElevationData)
			{
				ElevationData ep = (ElevationData) result;
				// The query methods return bare values; this step attaches the source, a copy of
				// the request location and its time for every source.
				ep.mWebSource = source;
				ep.location = new Location(request.location);
				ep.mMeasureTime = request.location.getTime();

				//reset the blacklist
				entry.clear();

				if (debugLogging)
				{
					Log.d("ElevationWebService", String.format("QueryService (%s): (%.2f,%.2f), Elevation: %.0f",
							source.toString(), ep.location.getLatitude(), ep.location.getLongitude(), ep.mAltitude));
				}
			}
			else if (result instanceof QueryFail)
			{
				QueryFail qf = (QueryFail) result;
				QueryFailReason reason = qf.mReason;
				if (applyBlackList)
				{
					switch (reason)
					{
						case DOWNLOADING:
							break;

						case SERVER_BUSY:
							// A one-minute block; for OFFLINE this follows a HgtReader Fail
							// status.
							entry.blockMinutes(1);
							break;

						case QUOTA_HOUR:
							blacklistSource(source, 30);
							break;

						case QUOTA_DAY:
							blacklistSource(source, 12 * 60);
							break;

						case QUOTA_WEEK:
						case QUOTA_MONTH:
							blacklistSource(source, 24 * 60);
							break;

						case NO_ANSWER:
							// Repeated NO_ANSWER failures lengthen the block: 1, 5 and 60 minutes,
							// then a day.
							entry.escalateBlock();
							break;

						case NO_DATA:
							if (source != Sources.OFFLINE)
							{
								entry.blockFor(1, request.location);//block for one day
							}
							break;
						default:
							break;
					}
				}

				// Sends the analytics event unless a parser has already reported this failure.
				qf.reportOnce();

				if (debugLogging)
				{
					Log.d("ElevationWebService", String.format("QueryService Failed (%s): Reason: %s", source.toString(), reason.toString()));
				}
			}

			return result;
		}

		//helper method: the geonames sources are blacklisted together
		private void blacklistSource(Sources source, int minutes)
		{
			// Quota blocks apply to all three GEONAMES sources together. Example: QUOTA_HOUR from
			// GEONAMES_ASTER blocks SRTM1, SRTM3 and ASTER for 30 minutes.
			BlackList blackList = com.selrovio.barometer.Status.get().mElevationSourcesBlackList;
			if (source == Sources.GEONAMES_SRTM1 || source == Sources.GEONAMES_SRTM3 || source == Sources.GEONAMES_ASTER)
			{
				blackList.mList[Sources.GEONAMES_SRTM1.ordinal()].blockMinutes(minutes);
				blackList.mList[Sources.GEONAMES_SRTM3.ordinal()].blockMinutes(minutes);
				blackList.mList[Sources.GEONAMES_ASTER.ordinal()].blockMinutes(minutes);
			}
			else
			{
				blackList.mList[source.ordinal()].blockMinutes(minutes);
			}
		}

		/**
		 * Maps HgtReader statuses to answers: OK gives an elevation with its variation, Fail gives
		 * SERVER_BUSY, NoValue gives NO_DATA, and Downloading gives DOWNLOADING plus a pending
		 * OfflineQuery. The lock is held across the request and the put, so onResult for this
		 * location cannot look up offlinePending between them.
		 */
		private QueryAnswer queryOffline()
		{
			QueryAnswer answer;
			synchronized (offlinePending)
			{
				HgtReader.Result result = hgtReader.requestElevation(request.location, request.fetchPolicy);
				if (debugLogging)
				{
					Log.d("ElevationWebService", String.format((Locale) null, "HgtReader.getElevation: (%.2f,%.2f), Result: %s",
							request.location.getLatitude(), request.location.getLongitude(), result.status.toString()));
					Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlinePending.size()));
				}

				switch (result.status)
				{
					case OK:
						ElevationData data = new ElevationData((float) result.elevation);
						data.mVerAccuracy = (float) result.variation;
						answer = data;
						break;

					case Fail:
						answer = new QueryFail(QueryFailReason.SERVER_BUSY, Sources.OFFLINE);
						break;

					case NoValue:
						answer = new QueryFail(QueryFailReason.NO_DATA, Sources.OFFLINE);
						break;

					case Downloading:
						answer = new QueryFail(QueryFailReason.DOWNLOADING, Sources.OFFLINE);
						offlinePending.put(new LatLng(request.location), new OfflineQuery(request.location));
						break;

					default:
						answer = null;
						break;
				}
			}
			return answer;
		}

		/**
		 * Returns either the response body as a String or a QueryFail, so callers test the type.
		 * Any IOException becomes NO_ANSWER, including an HTTP error status that makes
		 * getInputStream throw.
		 */
		private Object fetchUrl(String urlString, Sources source)
		{
			String answer = null;

			URL url = null;
			BufferedInputStream stream = null;
			HttpURLConnection c = null;
			try
			{
				url = new URL(urlString);
				c = (HttpURLConnection) url.openConnection();
				stream = new BufferedInputStream(c.getInputStream());

				// The connection follows redirects, so c.getURL() holds the final address; a
				// different host means the answer came from elsewhere and is rejected.
				if (!url.getHost().equals(c.getURL().getHost()))//check redirect to another domain
				{
					return new QueryFail(QueryFailReason.REDIRECTED, source);
				}

				answer = NetworkUtils.readStreamToString(stream);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return new QueryFail(QueryFailReason.NO_ANSWER, source);
			}
			finally
			{
				if (null != stream)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						//nothing to do
					}
				}
				if (null != c)
				{
					c.disconnect();
				}
			}

			return answer;
		}

		private QueryAnswer queryGoogle(Sources source)
		{
			QueryAnswer result = null;

			String urlFormat = context.getResources().getString(
					source == Sources.GOOGLE_ANONYM ? R.string.elevation_googleapi_anonym_url : R.string.elevation_googleapi_url);

			String apiKey = SecretKeyStore.getInstance().getKey(0);
			// The null Locale keeps a plain decimal point in the coordinates, whatever the device
			// locale.
			Object answer = fetchUrl(String.format((Locale) null, urlFormat, request.location.getLatitude(), request.location.getLongitude(), apiKey), source);

			if (answer instanceof QueryAnswer)
			{
				result = (QueryAnswer) answer;
			}
			else if (answer instanceof String)
			{
				result = parseGoogleJson((String) answer, source);
			}

			return result;
		}

		private QueryAnswer queryUsgs()
		{
			QueryAnswer result = null;

			String urlFormat = context.getResources().getString(R.string.elevation_usgsapi_url);
			Object answer = fetchUrl(String.format((Locale) null, urlFormat, request.location.getLatitude(), request.location.getLongitude()), Sources.USGS);

			if (answer instanceof QueryAnswer)
			{
				result = (QueryAnswer) answer;
			}
			else if (answer instanceof String)
			{
				result = parseUsgsJson((String) answer);
			}

			return result;
		}

		private QueryAnswer queryGeonames(Sources source)
		{
			QueryAnswer result = null;

			String srtm;
			switch (source)
			{
				case GEONAMES_SRTM1:
					srtm = context.getResources().getString(R.string.elevation_geonames_method_srtm1);
					break;
				case GEONAMES_SRTM3:
					srtm = context.getResources().getString(R.string.elevation_geonames_method_srtm3);
					break;
				case GEONAMES_ASTER:
					srtm = context.getResources().getString(R.string.elevation_geonames_method_astergdem);
					break;
				default:
					srtm = null;
					break;
			}
			String urlFormat = context.getResources().getString(R.string.elevation_geonames_url);
			String apiUser = SecretKeyStore.getInstance().getKey(1);
			Object answer = fetchUrl(String.format((Locale) null, urlFormat, srtm, request.location.getLatitude(), request.location.getLongitude(), apiUser), source);

			if (answer instanceof QueryAnswer)
			{
				result = (QueryAnswer) answer;
			}
			else if (answer instanceof String)
			{
				result = parseGeonamesJson((String) answer, source);
			}

			return result;
		}

		private QueryAnswer queryMapQuest()
		{
			QueryAnswer result = null;

			String urlFormat = context.getResources().getString(R.string.elevation_openmap_url);
			String apiKey = SecretKeyStore.getInstance().getKey(4);
			Object answer = fetchUrl(String.format((Locale) null, urlFormat, request.location.getLatitude(), request.location.getLongitude(), apiKey), Sources.MAPQUEST);

			if (answer instanceof QueryAnswer)
			{
				result = (QueryAnswer) answer;
			}
			else if (answer instanceof String)
			{
				result = parseMapQuestJson((String) answer);
			}

			return result;
		}

		private QueryAnswer queryEarthTools()
		{
			QueryAnswer result = null;

			String urlFormat = context.getResources().getString(R.string.elevation_earthtools_url);
			Object answer = fetchUrl(String.format((Locale) null, urlFormat, request.location.getLatitude(), request.location.getLongitude()), Sources.EARTHTOOLS);

			if (answer instanceof QueryAnswer)
			{
				result = (QueryAnswer) answer;
			}
			else if (answer instanceof String)
			{
				result = parseEarthToolsXml((String) answer);
			}

			return result;
		}

		//
		// HELPERS TO FIND SUITABLE SOURCE
		//
		private int nextSourceIndex(int currentIndex)
		{
			// Returns the first index after currentIndex whose source is unblocked now and covers
			// the location; -1 starts at index 0. Without download permission, only OFFLINE
			// qualifies.
			boolean canLoad = request.fetchPolicy.allowDownload();

			//check what we can use now
			int n = -1;
			for (int i = currentIndex + 1; n == -1 && i < sources.length; i++)
			{
				Sources source = sources[i];
				if ((canLoad || source.isOffline()) && isSourceUsable(source, 0))
				{
					n = i;
				}
			}
			return n;
		}

		/**
		 * Returns the first online source that covers the location and is not blocked beyond
		 * timeToRead milliseconds from now, or -1.
		 */
		private int firstSourceIndex(int timeToRead)
		{
			for (int i = 0; i < sources.length; i++)
			{
				Sources source = sources[i];
				if (!source.isOffline() && isSourceUsable(source, timeToRead))
					return i;
			}
			return -1;
		}

		private int findRetryIndex()
		{
			//prefer an online source unblocked within an hour, else within a day
			int n = firstSourceIndex(60 * 60 * 1000);
			// Example: a source blocked for 12 more hours fails the one-hour pass and is found by
			// the one-day pass.
			if (n == -1)
				n = firstSourceIndex(24 * 60 * 60 * 1000);

			return n;
		}

		/**
		 * A source is usable when its entry is not blocked for this location within timeRequired
		 * and the location lies inside its coverage. For EARTHTOOLS, lat 48 lon 2 falls in the
		 * first box and lat 40 lon -100 in the second. NONE and any unlisted source are never
		 * usable.
		 */
		private boolean isSourceUsable(Sources source, int timeRequired)
		{
			//check if source is blocked
			boolean res = !com.selrovio.barometer.Status.get().mElevationSourcesBlackList.mList[source.ordinal()].isBlockedFor(request.location, timeRequired);

			//check coverage
			if (res)
			{
				double lat = request.location.getLatitude();
				switch (source)
				{
					case OFFLINE:
						// The OFFLINE bounds include 60 and -56, while the GEONAMES SRTM and
						// MAPQUEST bounds exclude them.
						res = (lat <= 60 && lat >= -56);
						break;

					case GOOGLE:
					case GOOGLE_ANONYM:
						res = true;
						break;

					case USGS:
						res = UsgsCoverage.getInstance().isCovered(request.location);
						break;

					case GEONAMES_SRTM1:
					case GEONAMES_SRTM3:
						res = (lat < 60 && lat > -56);
						break;

					case GEONAMES_ASTER:
						res = (lat < 83 && lat > -65);
						break;

					case MAPQUEST:
						res = (lat < 60 && lat > -56);
						break;

					case EARTHTOOLS:
						double lon = request.location.getLongitude();
						res = (lat < 60 && lat > 35 && lon < 35 && lon > -15) ||
								(lat < 50 && lat > 20 && lon < -65 && lon > -125);
						break;

					default:
						res = false;
						break;

				}
			}

			return res;
		}

		/**
		 * Records the online outcome on a pending OfflineQuery for this request, if there is one.
		 * It returns false only when the offline answer was already delivered. highPrecision
		 * requests leave the entry pending, so a later offline value still follows the online one.
		 */
		private boolean updateOfflineQuery(boolean valid)
		{
			synchronized (offlinePending)
			{
				LatLng key = new LatLng(request.location);
				OfflineQuery query = offlinePending.get(key);

				boolean notify = true;
				if (null != query)
				{
					notify = !query.isFoundOffline();
					if (valid)
					{
						boolean ignoreOffline = !request.fetchPolicy.highPrecision();
						query.markFoundOnline(ignoreOffline);
					}
					else
					{
						query.markNotFoundOnline();
					}

					if (query.isCompleted())
						offlinePending.remove(key);
				}

				return notify; //notify unless the offline result was already delivered
			}
		}


		/**
		 * Takes the oldest queued request. startQuery replaces queryTask, so this has to run after
		 * queryTask is cleared.
		 */
		private void startNextRequest()
		{
			if (!requestStack.isEmpty())
			{
				ElevationRequest r = requestStack.removeLast();
				startQuery(r);
			}
		}

		/**
		 * Unlike onQueryResult, this reports no null answer and does not reset blacklistStrikes,
		 * so consecutive cancellations keep counting.
		 */
		protected void onQueryCancelled(ElevationData answer)
		{
			super.onCancelled(answer);

			// cancelled before doInBackground ran
			if (null == request)
				request = lastRequest;

			boolean notify = updateOfflineQuery(answer != null);

			if (debugLogging)
			{
				Log.d("ElevationWebService",
						String.format("onCancelled: (%.2f,%.2f), Result: %s, Ignore: %s",
								request.location.getLatitude(), request.location.getLongitude(), answer != null ? "Valid" : "null", Boolean.toString(!notify)));
				Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlinePending.size()));
			}

			// Cleared first so the task that startQuery creates is not overwritten, and so isBusy
			// is false when the queue is empty.
			queryTask = null;

			startNextRequest();

			// A cancelled task that still found a value reports it, unless the offline answer was
			// already delivered.
			if (notify && null != answer)
			{
				notifyListener(answer, noNetwork);
			}
		}

		protected void onQueryResult(ElevationData answer)
		{
			super.onPostExecute(answer);

			boolean notify = updateOfflineQuery(answer != null);

			if (debugLogging)
			{
				Log.d("ElevationWebService",
						String.format("onPostExecute: (%.2f,%.2f), Result: %s, Notify: %s",
								request.location.getLatitude(), request.location.getLongitude(), answer != null ? "Valid" : "null", Boolean.toString(notify)));
				Log.d("ElevationWebService", String.format("mOfflinePending: %d elements", offlinePending.size()));
			}

			blacklistStrikes = 0;
			queryTask = null;

			startNextRequest();

			if (notify)
			{
				// A null answer is reported too and reaches onNoElevation with the task's
				// noNetwork flag.
				notifyListener(answer, noNetwork);
			}
		}

		//
		// PARSERS
		//
		private QueryAnswer parseGoogleJson(String jsonString, Sources source)
		{
			QueryAnswer result = null;
			try
			{
				JSONObject json = new JSONObject(jsonString);
				// A missing status counts as REQUEST_DENIED.
				String status = json.optString("status", "REQUEST_DENIED");//check status
				if ("OK".equals(status))
				{
					JSONObject res = json.getJSONArray("results").getJSONObject(0);
					float alt = (float) res.getDouble("elevation");
					// A negative elevation at a location that UsgsCoverage does not count as land
					// is clamped to 0: -12.5 off land gives 0, and -12.5 on land stays as it is.
					result = new ElevationData(alt < 0 && !UsgsCoverage.getInstance().isLand(request.location) ? 0 : alt, (float) res.optDouble("resolution", 0));
				}
				else if ("OVER_QUERY_LIMIT".equals(status))
				{
					BlackList blackList = com.selrovio.barometer.Status.get().mElevationSourcesBlackList;
					QueryFailReason reason = QueryFailReason.QUOTA_DAY;
					// The first OVER_QUERY_LIMIT gives SERVER_BUSY, a one-minute block, and sets
					// the shared flag. Later ones give QUOTA_DAY, a 12-hour block.
					if (!blackList.mGoogleServiceJustOverQuota)
					{
						reason = QueryFailReason.SERVER_BUSY;
						blackList.mGoogleServiceJustOverQuota = true;
					}

					result = new QueryFail(reason, source);
				}
				else if ("REQUEST_DENIED".equals(status))
				{
					result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
					((QueryFail) result).reportWithAnswer(request.location, jsonString);
				}
				// any other status gives no answer
			}
			catch (JSONException e)
			{
				result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
				((QueryFail) result).reportWithAnswer(request.location, jsonString);
				e.printStackTrace();
			}

			return result;
		}

		private QueryAnswer parseUsgsJson(String jsonString)
		{
			QueryAnswer result = null;
			try
			{
				JSONObject json = new JSONObject(jsonString);

				// {"USGS_Elevation_Point_Query_Service":{"Elevation_Query":{"Elevation":...}}}
				JSONObject elevation = json.optJSONObject("USGS_Elevation_Point_Query_Service");
				if (null != elevation)
				{
					elevation = elevation.optJSONObject("Elevation_Query");
				}

				if (null != elevation)
				{
					// An absent field defaults to -32768, fails the > -9999 check and becomes
					// NO_DATA.
					float alt = (float) elevation.optDouble("Elevation", -32768.0);
					if (alt > -9999)
					{
						result = new ElevationData(alt);
					}
					else
					{
						result = new QueryFail(QueryFailReason.NO_DATA, Sources.USGS);
						((QueryFail) result).reportWithLocation(request.location);
					}
				}
				else
				{
					result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.USGS);
					((QueryFail) result).reportWithAnswer(request.location, jsonString);
				}
			}
			catch (Exception e)
			{
				// Any exception, not only JSONException, becomes WRONG_ANSWER here without a
				// Crashlytics report.
				result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.USGS);
				e.printStackTrace();
			}

			return result;
		}

		private QueryAnswer parseGeonamesJson(String jsonString, Sources source)
		{
			QueryAnswer result = null;
			try
			{
				JSONObject json = new JSONObject(jsonString);
				// srtm1 is read first, and srtm3 or astergdem replace it when present. A value of
				// -9999 or less from any of them counts as no data.
				float alt = -32768.0f;
				if (json.has("srtm1"))
				{
					alt = (float) json.optDouble("srtm1", alt);
				}

				if (json.has("srtm3"))
				{
					alt = (float) json.optDouble("srtm3", alt);
				}
				else if (json.has("astergdem"))
				{
					alt = (float) json.optDouble("astergdem", alt);
				}
				else if (null != json.optJSONObject("status"))
				{
					// Codes map to reasons: 19 hourly quota, 18 daily, 20 weekly, 13 and 22 busy,
					// and 10, 12, 14, 21 and 23 wrong answer. Any other code leaves result null,
					// which becomes NO_DATA below.
					int status = json.optInt("value", 0);
					switch (status)
					{
						case 10:
						case 12:
						case 14:
						case 21:
						case 23:
							result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
							break;

						case 13:
						case 22:
							result = new QueryFail(QueryFailReason.SERVER_BUSY, source);
							break;

						case 19:
							result = new QueryFail(QueryFailReason.QUOTA_HOUR, source);
							break;

						case 20:
							result = new QueryFail(QueryFailReason.QUOTA_WEEK, source);
							break;

						case 18:
							result = new QueryFail(QueryFailReason.QUOTA_DAY, source);
							break;

						default:
							break;
					}
				}

				// A valid altitude overrides any failure set above.
				if (alt > -9999)
				{
					result = new ElevationData(alt);
				}
				else if (null == result)
				{
					result = new QueryFail(QueryFailReason.NO_DATA, source);
				}
			}
			catch (JSONException e)
			{
				result = new QueryFail(QueryFailReason.WRONG_ANSWER, source);
				e.printStackTrace();
			}

			return result;
		}

		private QueryAnswer parseMapQuestJson(String jsonString)
		{
			QueryAnswer result = null;
			try
			{
				// Only the first elevationProfile entry is used. An empty array leaves result
				// null, which is reported as WRONG_ANSWER below, and a missing height throws
				// JSONException.
				JSONArray json = new JSONObject(jsonString).getJSONArray("elevationProfile");
				JSONObject answer = json.optJSONObject(0);
				if (null != answer)
				{
					float alt = (float) answer.getDouble("height");
					if (alt > -9999)
					{
						result = new ElevationData(alt);
					}
					else
					{
						result = new QueryFail(QueryFailReason.NO_DATA, Sources.MAPQUEST);
						((QueryFail) result).reportWithLocation(request.location);
					}
				}

				if (null == result)
				{
					//something went wrong anyway
					result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.MAPQUEST);
					((QueryFail) result).reportWithAnswer(request.location, jsonString);
				}

			}
			catch (JSONException e)
			{
				result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.MAPQUEST);
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Scans to the first "meters" start tag and parses the text event right after it. An empty
		 * element, where END_TAG follows, or a missing tag gives WRONG_ANSWER. Non-numeric text
		 * throws NumberFormatException, which is also caught as WRONG_ANSWER.
		 */
		private QueryAnswer parseEarthToolsXml(String string)
		{
			QueryAnswer result = null;
			StringReader sr = new StringReader(string);
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(sr);

				int event = parser.nextTag();
				String name;
				boolean found = false;
				// stops on the event right after the "meters" start tag
				while (event != XmlPullParser.END_DOCUMENT && !found)
				{
					name = parser.getName();
					if (event == XmlPullParser.START_TAG && name.equalsIgnoreCase("meters"))
					{
						found = true;
					}
					event = parser.next();
				}

				if (event == XmlPullParser.TEXT && found)
				{
					float alt = -9999.0f;
					String elevation = parser.getText();
					if (null != elevation)
					{
						alt = Float.parseFloat(elevation);
					}

					if (alt > -9999)
					{
						result = new ElevationData(alt);
					}
					else
					{
						result = new QueryFail(QueryFailReason.NO_DATA, Sources.EARTHTOOLS);
						((QueryFail) result).reportWithLocation(request.location);
					}
				}
				else
				{
					result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.EARTHTOOLS);
					((QueryFail) result).reportWithAnswer(request.location, string);
				}

			}
			catch (Exception e)
			{
				result = new QueryFail(QueryFailReason.WRONG_ANSWER, Sources.EARTHTOOLS);
				((QueryFail) result).reportWithAnswer(request.location, string);

				e.printStackTrace();
			}
			finally
			{
				sr.close();
			}

			return result;
		}
	}

	// one request contains location and fetch policy
	public static class ElevationRequest
	{
		public Location location;
		public FetchPolicy fetchPolicy;

		public ElevationRequest(Location location, FetchPolicy fetchPolicy)
		{
			this.location = location;
			this.fetchPolicy = fetchPolicy;
		}
	}


	/**
	 * isRetryable is true only for NO_ANSWER and REDIRECTED. findElevation treats these two as
	 * network trouble: they do not set serverBusy, and from a GEONAMES source they cause the other
	 * GEONAMES sources to be skipped.
	 */
	public enum QueryFailReason
	{
		NONE,
		NO_ANSWER,//server didn't generate any answer
		REDIRECTED,
		WRONG_ANSWER,//server answer is strange and weird
		NO_DATA,//no altitude returned for this area
		SERVER_BUSY,//temporary failure
		QUOTA_HOUR,//quota exceeded
		QUOTA_DAY,//quota exceeded
		QUOTA_WEEK,//quota exceeded
		QUOTA_MONTH,//quota exceeded
		DOWNLOADING; // offline data is being downloaded

		boolean isRetryable()
		{
			return (this == NO_ANSWER || this == REDIRECTED);
		}
	}

	/**
	 * Ordinals index BlackList.mList and are saved by ElevationData, so inserting or reordering
	 * constants shifts saved blacklist entries and serialized answers.
	 */
	public enum Sources
	{
		NONE,
		GOOGLE,
		GOOGLE_ANONYM,
		USGS,
		GEONAMES_SRTM1,
		GEONAMES_SRTM3,
		GEONAMES_ASTER,
		MAPQUEST,
		EARTHTOOLS,
		OFFLINE;

		/**
		 * Cached copy of values(), so lookups by ordinal do not allocate a new array each time.
		 */
		public static final Sources[] values = values();

		boolean isGeonames()
		{
			return this == GEONAMES_SRTM1 ||
					this == GEONAMES_SRTM3 ||
					this == GEONAMES_ASTER;
		}

		boolean isOffline()
		{
			return this == OFFLINE;
		}

		public String getCode()
		{
			switch (this)
			{
				case NONE:
					return "N";
				case GOOGLE:
					return "G";
				case GOOGLE_ANONYM:
					return "GA";
				case USGS:
					return "U";
				case GEONAMES_SRTM1:
					return "GN1";
				case GEONAMES_SRTM3:
					return "GN3";
				case GEONAMES_ASTER:
					return "GNA";
				case MAPQUEST:
					return "MQ";
				case EARTHTOOLS:
					return "AT";
				case OFFLINE:
					return "O";
			}
			return "";
		}
	}

	public interface QueryAnswer extends Serializable
	{
	}


	/**
	 * Block state of one source. mTimeout blocks the source everywhere until that time.
	 * mBlackListLocation, together with mBlackListTimeout, blocks it only within 3000 m of that
	 * location.
	 */
	public static class BlackListEntry implements Serializable
	{
		private static final long serialVersionUID = 0l;

		/**
		 * Counts consecutive NO_ANSWER escalations; it stops at 4.
		 */
		public long mSoftCount = 0;
		public long mTimeout = 0;
		public SerializableLocation mBlackListLocation = null;
		public long mBlackListTimeout = 0;

		void clear()
		{
			mSoftCount = 0;
			mTimeout = 0;
			mBlackListLocation = null;
			mBlackListTimeout = 0;
		}

		/**
		 * Trace: counts 1, 2 and 3 wait 1, 5 and 60 minutes. The next call raises the count to 4
		 * and no branch matches, so it waits 24*60 = 1440 minutes, as does every later call.
		 */
		void escalateBlock()
		{
			//escalate time to hit
			int minsToWait = 24 * 60;
			if (mSoftCount < 4)
			{
				mSoftCount++;
				if (mSoftCount == 1)
					minsToWait = 1;
				else if (mSoftCount == 2)
					minsToWait = 5;
				if (mSoftCount == 3)
					minsToWait = 60;
			}

			// The long literal makes the multiplication long, so large minute values cannot
			// overflow int.
			mTimeout = System.currentTimeMillis() + minsToWait * 60 * 1000L;
		}

		void blockMinutes(int minutes)
		{
			mTimeout = System.currentTimeMillis() + minutes * 60 * 1000L;
		}

		void blockFor(int days, Location location)
		{
			if (location != null)
			{
				mBlackListLocation = new SerializableLocation(location);
				mBlackListTimeout = System.currentTimeMillis() + days * 24 * 60 * 60 * 1000L;
			}
			else
			{
				mTimeout = System.currentTimeMillis() + days * 24 * 60 * 60 * 1000L;
			}
		}

		/**
		 * An expired location block is cleared here, on first check. The time block counts only if
		 * it lasts beyond timeRequired: a timeout 30 minutes ahead with timeRequired of one hour
		 * is not blocked. A null requestLocation ignores the location block.
		 */
		boolean isBlockedFor(Location requestLocation, int timeRequired)
		{
			boolean blocked = false;

			long now = System.currentTimeMillis();

			if (mBlackListLocation != null && mBlackListTimeout <= now)
			{
				mBlackListLocation = null;
			}

			if (mTimeout > now + timeRequired ||
					(mBlackListLocation != null && requestLocation != null && mBlackListLocation.distanceTo(requestLocation) < 3000f))
			{
				blocked = true;
			}

			return blocked;
		}

		/**
		 * Returns "" when not blocked, otherwise text such as "BLACKLISTED [ Timeout: 42 sec. ]".
		 */
		String describe()
		{
			String res = "";
			long now = System.currentTimeMillis();
			long timeout = mTimeout - now;
			if (timeout > 0)
			{
				res += String.format((Locale) null, " Timeout: %d sec.", timeout / 1000);
			}

			if (mBlackListLocation != null)
			{
				res += String.format((Locale) null, " Location: (%.6f,%.6f)", mBlackListLocation.mLatitude, mBlackListLocation.mLongitude);
			}

			if (!res.isEmpty())
				res = "BLACKLISTED [" + res + " ]";

			return res;
		}
	}

	/**
	 * One entry per Sources constant, NONE included, indexed by ordinal, plus the GOOGLE
	 * over-quota flag that is shared across queries.
	 */
	public static class BlackList implements Serializable
	{
		private static final long serialVersionUID = 0l;

		public BlackListEntry[] mList;
		public boolean mGoogleServiceJustOverQuota = false;

		public BlackList()
		{
			int size = Sources.values.length;
			mList = new BlackListEntry[size];
			for (int i = 0; i < size; i++)
			{
				mList[i] = new BlackListEntry();
			}
			mGoogleServiceJustOverQuota = false;
		}

		public String describe()
		{
			String res = "";
			for (int i = 0; i < Sources.values.length; i++)
			{
				String desc = mList[i].describe();
				if (null != desc && !desc.isEmpty())
				{
					res += String.format("\n    %s %s", Sources.values[i].toString(), desc);
				}
			}

			// Returns "NONE" when no source is blocked.
			return res.isEmpty() ? "NONE" : res;
		}
	}
}
