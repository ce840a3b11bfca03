/*
 * Holds the app's measurement and search state as a lazily created singleton that is persisted to
 * "Status.bin" in private app storage with Java serialization. get() loads the file once, fills in
 * fields that come back null, invalidates stale goodness and recomputes the altitude, or falls
 * back to a fresh instance. Location fixes pass through shouldUpdateLocation and updateLocation,
 * which keep lastLocation, the accepted location's time and the GPS altitude's validity in step.
 * refreshWebElevation, updateWebElevationGoodness and updateAltitude then grade and choose an
 * altitude source. Fail counters throttle retries, and the need getters turn ages and distances
 * into MeasureNeed levels. The transient airport collection is loaded on first access after a load
 * and is saved together with the status.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IoUtils;
import com.selrovio.utils.NetworkUtils;
import com.selrovio.utils.SerializableLocation;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Singleton that holds the measurement and search state of the app.<br>
 * It is persisted to a private file through Java serialization.
 */
public class Status implements Serializable {
    /**
     * Used as the event name when a load fails and is reported through ARLabsApp.logEvent.
     */
    public static String logTag = "Log_Status";
    private static String tag = Status.class.getSimpleName();
    /**
     * Changing this value makes any existing Status.bin unreadable; loadFromFile catches the
     * resulting InvalidClassException and the app starts from a fresh Status.
     */
    private static final long serialVersionUID = 4L;

    /**
     * Constants run from worst to best, and getBestPressure and updateAltitude compare them by
     * ordinal and compareTo, so reordering them changes which pressure or altitude source wins.
     */
    public enum Goodness{ Invalid, Inaccurate, Approximated, Accurate;
        static public final Goodness[] values = Goodness.values();
    }
    
    public enum AltitudeSource{ None, Gps, Web }
    public enum LocalizationPermission { None, OnlyActive, Ok }
    
    public enum LocalizationStatus {
        NoPermission,
        Disabled,
        Enabled_NoGPS, 
        Enabled;
        
        /**
         * True for both enabled states, with or without GPS; isEnabled below accepts only the full
         * Enabled state.
         */
        boolean isEnabledAtAll() { return ((this == LocalizationStatus.Enabled_NoGPS) || (this == LocalizationStatus.Enabled)); }        
        boolean isEnabled() { return (this == LocalizationStatus.Enabled); }
    }
    
    /**
     * Ordered by urgency, because the isXOrMore tests compare ordinals; a new level must be
     * inserted at its rank or those tests shift.
     */
    public enum MeasureNeed { 
        Off,
        Ok,
        Usefull,
        Improvable,
        Needed;

        public boolean isActive() { return (this != Off); }
        public boolean isUsefulOrMore() { return this.ordinal() >= MeasureNeed.Usefull.ordinal(); }
        public boolean isImprovableOrMore() { return this.ordinal() >= MeasureNeed.Improvable.ordinal(); }
        public boolean isNeeded() { return this == Needed; }
        public static final MeasureNeed[] values = MeasureNeed.values();
    }

    /**
     * The grouped sets below are built with EnumSet.range, so they depend on declaration order.
     * The airport range holds the five AIRPORT_ constants, the barometric range the nine BAROM_
     * constants, and the critical range the five airport ones plus BAROM_SENSORFAIL and
     * BAROM_SENSORFAIL_ACK. The two permission warnings belong to none of the ranges.
     */
    public enum Warning {
        NO_LOCATIONPERMISSION,
        NO_FOREGROUNDPERMISSION,
        AIRPORT_LOCATIONDISABLED,
        AIRPORT_CANNOTLOCATE,
        AIRPORT_FAILLOCATE,
        AIRPORT_NO_NETWORK,
        AIRPORT_NETWORK_FAIL,
        BAROM_SENSORFAIL,
        BAROM_SENSORFAIL_ACK, 
        BAROM_BACKGROUNDLOCATIONPERMISSION,
        BAROM_GPSDISABLED,
        BAROM_LOCATIONDISABLED,
        BAROM_CANNOTLOCATE,
        BAROM_FAILLOCATE,
        BAROM_NO_NETWORK,
        BAROM_NETWORK_FAIL;

        /**
         * Each getter returns a fresh copy, so callers may add to or remove from the result
         * without altering the shared sets.
         */
        public static EnumSet<Warning> getAirportWarnings() { return EnumSet.copyOf(AllAirportWarnings); }
        public static EnumSet<Warning> getBarometricWarnings() { return EnumSet.copyOf(AllBarometricWarnings); }
        public static EnumSet<Warning> getCriticalWarnings() { return EnumSet.copyOf(AllCriticalWarnings); }
        /**
         * Changes the caller's set in place and keeps only the two sensor-failure warnings.
         */
        public static void retainPermanentWarnings(EnumSet<Warning> warnings) {warnings.retainAll(AllPermanentWarnings); }

        private static final EnumSet<Warning> AllAirportWarnings = createAirportWarnings();
        private static final EnumSet<Warning> AllBarometricWarnings = createBarometricWarnings();
        private static final EnumSet<Warning> AllCriticalWarnings = createCriticalWarnings();
        private static final EnumSet<Warning> AllPermanentWarnings = createPermanentWarnings();

        private static EnumSet<Warning> createAirportWarnings() { return EnumSet.range(AIRPORT_LOCATIONDISABLED, AIRPORT_NETWORK_FAIL); }
        private static EnumSet<Warning> createBarometricWarnings() { return EnumSet.range(BAROM_SENSORFAIL, BAROM_NETWORK_FAIL); }
        private static EnumSet<Warning> createCriticalWarnings() { return EnumSet.range(AIRPORT_LOCATIONDISABLED, BAROM_SENSORFAIL_ACK); }
        private static EnumSet<Warning> createPermanentWarnings() { return EnumSet.of(BAROM_SENSORFAIL, BAROM_SENSORFAIL_ACK); }
    }
    
    /**
     * Counts consecutive failures of one operation and when the last one happened, and turns them
     * into a wait before the next attempt. The defaults are a 5 minute wait for up to two failures
     * and 1 hour from the third on.
     */
    static public class Fail implements Serializable {
        private static final long serialVersionUID = 0L;
        long mSmallPeriod = 300000L;
        long mBigPeriod = 3600000L;
        int mTimes = 0;
        long mLastTime = 0;
        
        Fail() {}
        
        Fail(long smallPeriod, long bigPeriod) {
            mSmallPeriod = smallPeriod;
            mBigPeriod = bigPeriod;
        }
        
        public void reset() { mTimes = 0; mLastTime = 0; }
        /**
         * Stamps the wall clock, which getRemainingBlockTime compares against, so both must keep
         * using System.currentTimeMillis.
         */
        public void recordFailure() { mTimes++; mLastTime = System.currentTimeMillis(); }
        public boolean hasFailed() { return mTimes > 0; }
        public boolean isBlocked() { return (getRemainingBlockTime() > 0); }
        
        /**
         * Zero when nothing is recorded. Example with the default periods: two failures, the last 2 minutes ago, gives
         * 300000 - 120000 = 180000 ms still blocked; a third failure raises the wait to one hour
         * from that failure.
         */
        public long getRemainingBlockTime() {
            if (mTimes <= 0) return 0;
            // Blocks for the big period after three fails, for the small one otherwise
            long minTime = (mTimes >= 3) ? mBigPeriod : mSmallPeriod;
            long timePassed = System.currentTimeMillis() - mLastTime;
            return Math.max(0, (minTime - timePassed));  
        }
    }
    
    /**
     * A Fail for network operations that also records whether the device was offline and whether
     * the failure came from a closed network, both of which change how long it blocks.
     */
    static public class WebFail extends Fail {
        boolean mOfflineFailure = false; // Failure happened because device was offline
        boolean mClosedNetwork = false;

        @Override
        public void reset() { 
            mOfflineFailure = false;
            mClosedNetwork = false;
            mTimes = 0; 
            mLastTime = 0; 
        }
        
        @Override
        public void recordFailure() {
            // Samples connectivity at the moment of failure; recordFailureOffline lets the caller
            // supply that state instead.
            mOfflineFailure = !NetworkUtils.isNetworkConnected();
            mClosedNetwork = false;
            mTimes++;
            mLastTime = System.currentTimeMillis();                
        }
        
        public void recordFailureOffline(boolean offline) {
            mOfflineFailure = offline;
            mClosedNetwork = false;
            mTimes++;
            mLastTime = System.currentTimeMillis();                
        }

        /**
         * A closed-network failure is always marked offline, but mClosedNetwork keeps it blocking
         * by time once the device is online again.
         */
        public void recordClosedNetworkFailure(boolean closedNetwork) {
            mOfflineFailure = true;
            mClosedNetwork = closedNetwork;
            mTimes++;
            mLastTime = System.currentTimeMillis();                
        }

        @Override
        public boolean isBlocked() { return (getRemainingBlockTime() > 0); }

        @Override
        public long getRemainingBlockTime() {
            if (mTimes == 0) return 0;
            // While the device is offline, any recorded failure reports a full day, so isBlocked
            // stays true until connectivity returns.
            if (!NetworkUtils.isNetworkConnected()) return 86400000L;
            // Once online, a failure caused only by being offline does not block, so the operation
            // can retry at once. A closed-network failure has both flags set, skips this return
            // and gets the normal timed wait.
            if (mOfflineFailure && !mClosedNetwork) return 0;
            return super.getRemainingBlockTime();
        }
    }

    /**
     * One counter per failing operation. The barometer counter waits 1 hour, then 12 hours from
     * the third failure; the others use the Fail defaults.
     */
    static public class Fails implements Serializable { 
        private static final long serialVersionUID = 0L;
        public Fail mLocalizationFail = new Fail();
        public Fail mGpsElevationFail = new Fail();
        public Fail mBarometerFail = new Fail(3600000L, 43200000L);
        public WebFail mWebElevationFail = new WebFail();
        public WebFail mWebAirportFail = new WebFail();
        public WebFail mLocationNameFail = new WebFail();

        // True if the airport or elevation web failure happened while offline
        public boolean hasOfflineFailure() { return (mWebAirportFail.mOfflineFailure || mWebElevationFail.mOfflineFailure); }
        
        /**
         * Returns "None" when no counter has failed. Otherwise it lists the failed counters, each
         * followed by a space, and appends " NO_NETWORK" when either the airport or the web
         * elevation failure was offline. For example, GPS and an offline airport failure give "GPS
         * WebAirport  NO_NETWORK" with two spaces.
         */
        public String describe() {
            if (!mLocalizationFail.hasFailed() && !mGpsElevationFail.hasFailed() && !mBarometerFail.hasFailed() && !mWebElevationFail.hasFailed() && 
                    !mWebAirportFail.hasFailed() && !mLocationNameFail.hasFailed())
                return "None";

            StringBuilder sb = new StringBuilder();
            if (mLocalizationFail.hasFailed()) sb.append("Localization ");
            if (mGpsElevationFail.hasFailed()) sb.append("GPS ");
            if (mBarometerFail.hasFailed()) sb.append("Sensor ");
            if (mWebElevationFail.hasFailed()) sb.append("WebElevation ");
            if (mWebAirportFail.hasFailed()) sb.append("WebAirport ");
            if (mLocationNameFail.hasFailed()) sb.append("LocationName");

            if (mWebAirportFail.mOfflineFailure || mWebElevationFail.mOfflineFailure) sb.append(" NO_NETWORK");

            return sb.toString();
        }
    }
    
    /** Mutable collection of warnings **/
    public EnumSet<Warning> mWarnings = EnumSet.noneOf(Warning.class);

    /**
     * All need levels start Off. This class only stores, serializes and reports these fields;
     * getLocationNeed and getAirportNeed return their results without writing them here.
     */
    public MeasureNeed mPressureNeed = MeasureNeed.Off;
    public MeasureNeed mLocationNeed = MeasureNeed.Off;
    public MeasureNeed mAirportUpdateNeed = MeasureNeed.Off;
    public MeasureNeed mWebElevationNeed = MeasureNeed.Off;
    public MeasureNeed mGpsElevationNeed = MeasureNeed.Off;    
    public MeasureNeed mLocationNameNeed = MeasureNeed.Off;
    
    /**
     * Transient, but writeObject and readObject carry it as a parcelable. updateLocation sets it
     * to a copy of each fix with altitude, bearing and speed removed.
     */
    public transient Location lastLocation = null;

    public boolean mActiveLocationSearch = false;
    public boolean mGpsAltitudeSearch = false;
    public boolean mGpsWarning = false;

    /**
     * Restored to an empty list in loadFromFile when the stored stream leaves it null.
     */
    public ElevationWebService.BlackList mElevationSourcesBlackList = new ElevationWebService.BlackList();
    public HgtRepo.BlackList mHgtTilesBlackList = new HgtRepo.BlackList();

    public Fails mFails = new Fails();
    public LocalizationStatus mLocalizationStatus = LocalizationStatus.NoPermission;
    public LocalizationPermission mLocalizationPermission = LocalizationPermission.None;

    public AltitudeSource mCurrentAltitudeSource = AltitudeSource.None;
    public Goodness mAltitudeGoodness = Goodness.Invalid;
    /**
     * Stays NaN until updateAltitude finds a usable source, and goes back to NaN whenever none
     * qualifies.
     */
    public float mCurrentAltitude = Float.NaN;
    public long mCurrentAltitudeTime = 0;
    
    public boolean mWebElevationSearch = false;
    public Goodness mWebElevationGoodness = Goodness.Invalid;
    public float mWebElevationDistance = 0;
    public ElevationWebService.ElevationData mWebElevation = null;

    public GpsAltimeter.GpsAltitude mGpsAltitude = new GpsAltimeter.GpsAltitude();

        
    public String mLocationName = "";
    public boolean mLocationNameSearch = false; 
    /**
     * Carried as a parcelable like lastLocation. This class only refreshes its timestamp and
     * measures lastLocation's distance from it for the 500 m tests.
     */
    public transient Location lastAcceptedLocation = null;
    
    public boolean mAirportSearch = false;     
    public SerializableLocation mAirportSearchLocation = null;   
    
    public Goodness mPressureGoodness = Goodness.Invalid;
    public float mRawMeasuredPressure = 0;
    public float mCorrectedPressure = 0;
    /**
     * NaN means no sea-level value is available, and getBestSeaLevelPressure then falls back to
     * mCorrectedPressure.
     */
    public float mSeaLevelPressure = Float.NaN;
    public long mPressureTime = 0;
    public boolean mBarometerPresent = false;

    /**
     * True for a fresh instance, which has nothing stored to load. loadFromFile sets it to false
     * after deserializing, so the airport collection is loaded on first access instead of during
     * get().
     */
    private transient boolean airportResolved = true;
    private transient AirportCollection airportCollection = null;

    private static Status instance;
    /**
     * The null check is unsynchronized; loadStatus is synchronized and checks again, so concurrent
     * first callers create or load the instance only once.
     */
    public static Status get() { if (instance == null) loadStatus(); return instance; }

    /**
     * Month-day time format, used only by describePressure to print mPressureTime.
     */
    static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    private Status() {}    
    
    private static synchronized void loadStatus() {
        if (instance != null) return;
        long time = SystemClock.elapsedRealtime();
        instance = loadFromFile("Status.bin");
        time = SystemClock.elapsedRealtime() - time;
        // The load time is logged only when a stored status was actually read.
        if (instance != null && Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            Log.d(tag, String.format("Status.load() took %d ms", time));

        // A missing, incompatible or unreadable file leaves instance null here, and the app
        // continues with default state.
        if (instance == null) {
            instance = new Status();
        }
    }

    private static Status loadFromFile(String filename) {
        Status buffer = null;
        try {
            Context appContext = ARLabsApp.getAppContext();
            // Checking the file list first means a missing file returns null without throwing an
            // exception.
            List<String> files = Arrays.asList(appContext.fileList());

            if (files.contains(filename)) {
                FileInputStream fis = appContext.openFileInput(filename);
                Status loaded;
                try {
                    ObjectInputStream in = new ObjectInputStream(fis);
                    loaded = (Status)in.readObject();
                    // The airport collection is transient and is not in the stream, so the flag
                    // makes the first getAirportCollection load it from its own storage.
                    loaded.airportResolved = false;
                } finally {
                    fis.close();
                }

                // Invalidate WebElevation that has no altitude
                if (loaded.mWebElevation != null && !loaded.mWebElevation.mAltitudeValid) loaded.mWebElevation = null;

                // Rebuild data missing from the loaded file
                if (loaded.mGpsAltitude == null) loaded.mGpsAltitude = new GpsAltimeter.GpsAltitude();
                // Field initializers do not run during deserialization, so a field missing from
                // the stored stream arrives as null. These lines give the later code the non-null
                // objects it dereferences without checks.
                if (loaded.mElevationSourcesBlackList == null) loaded.mElevationSourcesBlackList = new ElevationWebService.BlackList();
                if (loaded.mHgtTilesBlackList == null) loaded.mHgtTilesBlackList = new HgtRepo.BlackList();
                if (loaded.mFails == null) loaded.mFails = new Fails();
                if (loaded.mWarnings == null) loaded.mWarnings = EnumSet.noneOf(Warning.class);
                
                // Runs on the loaded object before it is returned, so goodness left over from the
                // last run is dropped when it is too old and the current altitude is recomputed
                // from what remains.
                loaded.validateGoodness();
                buffer = loaded;
            }
        } catch (InvalidClassException ice) {
            // InvalidClassException happens if the saved file has a different serialVersionUID
            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(tag, "Not loaded because incompatible version");
        } catch (Exception ex) {
            // Any other failure is printed, counted as an analytics event and reported to
            // Crashlytics. buffer stays null, so loadStatus falls back to a new Status.
            ex.printStackTrace();
            ARLabsApp.getInstance().logEvent(logTag, "Load");
            Crashlytics.logException(ex);
            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(tag, "Load failed");
        }
        
        return buffer;
    }
    
    public void save() { saveToFile("Status.bin"); }
    
    /**
     * Synchronized on the instance so concurrent saves do not interleave writes to the same file;
     * the airport collection is saved only after the status stream is closed.
     */
    public synchronized void saveToFile(String filename) {
        try {
            FileOutputStream fos = ARLabsApp.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream stream = new ObjectOutputStream(fos);
            try {
                stream.writeObject(this);
            } finally {
                stream.close();
            }
            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(tag, "Saved");

            if (airportCollection != null) airportCollection.save();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, including one from airportCollection.save, deletes the status file,
            // so the next start loads nothing instead of a partly written stream.
            ARLabsApp.getAppContext().deleteFile(filename);
        }        
    }

    /**
     * Writes the two transient locations after the default fields; readObject must read them back
     * in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        IoUtils.writeParcelable(oos, lastLocation);
        IoUtils.writeParcelable(oos, lastAcceptedLocation);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        lastLocation = (Location) IoUtils.readParcelable(ois, Location.class.getClassLoader());
        lastAcceptedLocation = (Location) IoUtils.readParcelable(ois, Location.class.getClassLoader());
    }

    /**
     * Runs at most once per loaded instance. The collection is given lastLocation right away,
     * which may be null if no fix has been stored.
     */
    public synchronized void loadAirportCollection() {
        if (!airportResolved) {
            airportCollection = AirportCollection.load();
            if (airportCollection != null) airportCollection.updateLocation(lastLocation);
            airportResolved = true; 
        }
    }

    /**
     * Checks the flag without locking; loadAirportCollection is synchronized and checks the flag
     * again before loading.
     */
    public AirportCollection getAirportCollection() {
        if (!airportResolved) loadAirportCollection();      
        return airportCollection;
    }
    
    /**
     * Does not touch airportResolved, so if this runs while the flag is still false, the next
     * getAirportCollection replaces this value with the stored collection.
     */
    public synchronized void setAirportCollection(AirportCollection collection) {
        airportCollection = collection;
    }
    
    /**
     * Returns false for a null fix and true when no previous fix exists. Otherwise it compares the
     * fix with lastLocation for accuracy, elapsed time and distance moved.
     */
    public boolean shouldUpdateLocation(Location loc, boolean forceOverwriteAccepted) {
        if (loc == null) return false;
        
        boolean goodAccuracy = loc.getAccuracy() <= 30f;
        boolean badAccuracy = loc.getAccuracy() > 100f;
        long locAge = System.currentTimeMillis() - loc.getTime();
        boolean ageHalfMin = locAge < 30000L;
        boolean ageHalfHour = locAge < 600000L;
        
        boolean moreRecent = true;
        long timeDiff = 86400000L;
        if (lastLocation != null) {
            long timeLast = System.currentTimeMillis() - lastLocation.getTime();
            float metersTravelled = loc.distanceTo(lastLocation);
            boolean moreAccurate = loc.getAccuracy() < lastLocation.getAccuracy();
            timeDiff = loc.getTime() - lastLocation.getTime();
            
            // Any one condition is enough: an accuracy of 30 m or less with a fix more than 2 s
            // newer, better accuracy, a previous fix at least 10 minutes old, or a move larger
            // than the new fix's accuracy. timeLast is measured from now, not from the new fix.
            moreRecent = (goodAccuracy && (timeDiff > 2 * 1000)) || moreAccurate || 
                    (timeLast >= 600000L) ||
                    (metersTravelled > loc.getAccuracy());
            // Without the force flag, the previous fix must also be at least 20 minutes old. For
            // example, a previous fix 5 minutes old always gives false, while one 25 minutes old
            // passes both tests.
            if (!forceOverwriteAccepted)
                moreRecent = moreRecent && (timeLast >= 1200000L);
            
            if (moreRecent && Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(tag, String.format("UpdateLocation (at %d m.) newer by %dm%02ds",
                         (int)metersTravelled, timeDiff / 60000, (timeDiff / 1000) % 60));
        }
        
        return moreRecent;        
    }

    /**
     * Returns Ok while the location-name failure counter is blocked. Otherwise it returns Needed
     * when there is no accepted location or it is over 10 minutes old, Usefull when the last fix
     * is more than 500 m from it, and Ok in all other cases. Because updateLocation refreshes the
     * accepted time while within 500 m, staying nearby keeps it from becoming Needed through age.
     */
    public MeasureNeed getLocationNeed() {
        if (mFails.mLocationNameFail.isBlocked()) return MeasureNeed.Ok;
        if (lastAcceptedLocation == null) return MeasureNeed.Needed;

        long timeSinceLast = System.currentTimeMillis() - lastAcceptedLocation.getTime();
        if (timeSinceLast > 600000L) return MeasureNeed.Needed;

        if (lastLocation != null) {
            float distance = lastAcceptedLocation.distanceTo(lastLocation);
            if (distance > 500) return MeasureNeed.Usefull;
        }

        return MeasureNeed.Ok;
    }
       
    /**
     * loc must not be null, and the caller's object is changed: its altitude, bearing and speed
     * are removed before it is copied into lastLocation.
     */
    public void updateLocation(Location loc) {
        loc.removeAltitude();
        loc.removeBearing();
        loc.removeSpeed();
        
        lastLocation = new Location(loc);
        
        // Only a fix at most 30 s old counts as a successful localization and clears the
        // localization failure counter.
        boolean newLocationAvailable = System.currentTimeMillis() - loc.getTime() <= 30000L;
        if (newLocationAvailable) {
            mFails.mLocalizationFail.reset();
        }
        
        // Passes the caller's stripped object, not the copy, to the loaded airport collection.
        if (airportCollection != null) airportCollection.updateLocation(loc);

        // Keep the accepted location current while the device stays within 500 m of it
        if (lastAcceptedLocation != null && (lastAcceptedLocation.distanceTo(lastLocation) < 500))
            lastAcceptedLocation.setTime(lastLocation.getTime());

        if (mGpsAltitude.mGoodness != Goodness.Invalid) {
            // Invalidate the GpsAltitude only if it is older than 30 secs and more than 30 m away
            float distance = 1000000f;
            // Without a stored GPS location the distance stays at 1000 km, so only the age test
            // decides. For example, a GPS altitude taken 40 s before the fix and 50 m away is
            // invalidated, while one 20 m away is kept whatever its age.
            if (mGpsAltitude.mLocation != null)
                distance = mGpsAltitude.mLocation.distanceTo(lastLocation);

            if ((loc.getTime() - mGpsAltitude.mTime > 30000L) && (distance > 30))
                mGpsAltitude.mGoodness = Goodness.Invalid;
        }
    }
    
    /**
     * Reuses the stored web elevation without a new request when the current fix lies within the
     * larger of 10 m and the fix's accuracy. In that case it takes the fix's accuracy and time and
     * regrades the elevation. Returns false when any required location is missing or the point is
     * too far away.
     */
    public boolean refreshWebElevation() {
        if (mWebElevation == null || mWebElevation.location == null || lastLocation == null) return false;

        mWebElevationDistance = mWebElevation.location.distanceTo(lastLocation);

        float maxDistance = 10; // m

        // Enlarges the search circle to include accuracy
        float accuracy = lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : 0;
        maxDistance = Math.max(maxDistance, accuracy);

        if (mWebElevationDistance < maxDistance) {
            // Replaces the elevation point's accuracy with the fix's accuracy, which
            // updateWebElevationGoodness adds to the distance. Example: accuracy 25 m and distance
            // 18 m fall within 25 m, and give 43 m, which grades as Approximated.
            mWebElevation.location.setAccuracy(accuracy);
            mWebElevation.mMeasureTime = lastLocation.getTime();
            updateWebElevationGoodness();
            if (Settings.getInstance().getCurrentLogLevel().isHigh())
                Log.d(tag, "WebElevation updated without requiring");
            return true;
        }

        // If the web elevation point is not close anymore, the current one is reset
        if (mWebElevationDistance > 500) {
            mWebElevationGoodness = Goodness.Invalid;
            mWebElevation = null;
            mWebElevationDistance = 0;
        }

        return false;
    }

    /**
     * Grades by the point's accuracy, or 500 m when unknown, plus its distance from the last fix:
     * up to 30 m is Accurate, up to 100 m Approximated, and anything more Inaccurate. Without
     * accuracy the sum is at least 500, so the grade is always Inaccurate.
     */
    public void updateWebElevationGoodness() {
        if (mWebElevation == null) { mWebElevationGoodness = Goodness.Invalid; return; }

        float distance = 500;  // Assumes a huge distance if not known
        if (mWebElevation.location != null && mWebElevation.location.hasAccuracy()) {
            distance = mWebElevation.location.getAccuracy();
        }

        distance += mWebElevationDistance;

        if (distance <= 30) mWebElevationGoodness = Goodness.Accurate;
        else if (distance <= 100) mWebElevationGoodness = Goodness.Approximated;
        else mWebElevationGoodness = Goodness.Inaccurate;
    }

    /**
     * Needed when no collection exists, when the reading is over 30 minutes old, when the device
     * has moved past the limit and the reading is over 15 minutes old, or when multiple choice is
     * on but the collection does not hold multiple airports. Example with single choice: 800 m
     * away and 20 minutes old gives Needed, but 10 minutes old gives Ok.
     */
    public MeasureNeed getAirportNeed() {
        AirportCollection collection = getAirportCollection();
        if (collection == null) return MeasureNeed.Needed;
        
        long ageMillis = collection.getReadingAgeMillis();
        // This is 10000 m when no search location or fix exists, which exceeds the 500 m
        // single-choice limit but not the 10 km multiple-choice limit, because the test is
        // strictly greater.
        float distance = getAirportSearchDistance();
        boolean choiceMultiple = Settings.getInstance().isAirportChoiceMultiple();
        float maximumDistance = choiceMultiple ? 10000f : 500f; // meters
        MeasureNeed airportNeed = MeasureNeed.Ok;
        
        if (ageMillis > 1800000L || 
                (distance > maximumDistance && ageMillis > 900000L) ||
                (choiceMultiple && !airportCollection.mMultipleAirports)) 
            airportNeed = MeasureNeed.Needed;       
        return airportNeed;
    }

    /**
     * With mPressureTime still 0 this returns the whole wall-clock time, which is far older than
     * any threshold.
     */
    public long getPressureAge() { return (System.currentTimeMillis() - mPressureTime); }

    /**
     * Reports one day when no fix exists, so age tests treat the location as stale.
     */
    public long getLocationAge() {
        if (lastLocation != null)
            return (System.currentTimeMillis() - lastLocation.getTime());
        else return 86400000L;
    }

    public long getSavedLocationAge() {
        if (lastAcceptedLocation != null)
            return (System.currentTimeMillis() - lastAcceptedLocation.getTime());
        else return 86400000L;
    }

    /** Invalidates data that has become too old */
    public void validateGoodness() {
        // GPS and web elevations expire after one day and the pressure after 2 minutes. Only the
        // goodness is cleared, not the stored values, and updateAltitude then picks a source again
        // from what remains.
        if (mGpsAltitude.mGoodness != Goodness.Invalid && mGpsAltitude.getAgeMillis() > 86400000L)
            mGpsAltitude.mGoodness = Goodness.Invalid;

        if (mWebElevation != null && mWebElevationGoodness != Goodness.Invalid && mWebElevation.mAltitudeValid && 
                (System.currentTimeMillis() - mWebElevation.mMeasureTime > 86400000L))
            mWebElevationGoodness = Goodness.Invalid;

        if (mPressureGoodness != Goodness.Invalid && (System.currentTimeMillis() - mPressureTime > 120000L))
            mPressureGoodness = Goodness.Invalid;
        
        updateAltitude();
    }

    /** Returns 10000 meters (10 Km) if no location is available */
    public float getAirportSearchDistance() {
        if (mAirportSearchLocation == null || lastLocation == null) return 10000;
        return mAirportSearchLocation.distanceTo(lastLocation);
    }
    
    public boolean hasMultipleAirports() {
        AirportCollection collection = getAirportCollection();
        // True only for a loaded collection holding more than one airport's weather data.
        return (collection != null ? (collection.mAirportsWeatherData.size() > 1) : false);
    }
    
    public AirportCollection.AirportWeatherData getCurrentAirportData() {
        AirportCollection collection = getAirportCollection();
        return (collection != null ? collection.mCurrentAirportData : null);
    }  

    public WeatherData getWeatherData() {
        AirportCollection collection = getAirportCollection();
        return (collection != null ? collection.getCurrentWeatherData() : null);
    }
    
    /**
     * NaN when no collection is loaded or it has no current weather data.
     */
    public float getAirportSeaLevelPressure() {
        AirportCollection collection = getAirportCollection();
        if (collection != null) {
            WeatherData data = collection.getCurrentWeatherData();    
            return (data != null ? data.mSlmPressure : Float.NaN);
        }
        else return Float.NaN;    
    }
    
    public float getBestSeaLevelPressure() {
        return (!Float.isNaN(mSeaLevelPressure) ? mSeaLevelPressure : mCorrectedPressure);
    }
    
    /**
     * Starts from the sensor's sea-level pressure when the sensor is enabled and present. The
     * airport value replaces it when its goodness ranks higher: Accurate under 1 hour old,
     * Approximated otherwise. For example, a sensor graded Approximated loses to a 30 minute old
     * airport reading, while an Accurate sensor is kept. Returns NaN when neither source applies.
     */
    public float getBestPressure() {
        Settings settings = Settings.getInstance();
        float bestPressure = Float.NaN;
        Goodness goodness = Goodness.Invalid;
        boolean barometerAvailable = settings.isSensorEnabled() && mBarometerPresent;
        if (barometerAvailable) {
            bestPressure = getBestSeaLevelPressure();
            goodness = mPressureGoodness;
        }
        if (settings.isAirportEnabled()) {
            WeatherData data = getWeatherData();
            if (data != null) {
                Goodness airportGoodness = (data.getAgeMillis() < 3600000L) ? Goodness.Accurate : Goodness.Approximated;
                // A sensor reading graded Invalid ranks below any airport reading, so a loaded
                // airport value always wins over it, even though the sensor value itself may not
                // be NaN.
                if (airportGoodness.ordinal() > goodness.ordinal())
                    bestPressure = data.mSlmPressure;
            }
        }
        
        return bestPressure;
    }

    /**
     * Chooses the current altitude only when sensor correction is enabled. The web elevation is
     * used if it is graded above Invalid, has a valid altitude and is under 10 minutes old; a GPS
     * altitude under 10 minutes old may then override it. With correction off the result is None,
     * Invalid, NaN and time 0.
     */
    public float updateAltitude() {
        AltitudeSource source = AltitudeSource.None;
        Goodness goodness = Goodness.Invalid;
        float altitude = Float.NaN;
        long time = 0;

        Settings settings = Settings.getInstance();
        if (settings.isSensorCorrected()) {
            // With no usable web value, webAge stays at one day, so the first GPS test passes
            // whenever GPS goodness is above Invalid.
            long webAge = 86400000L; // Block it out if not available
            if (mWebElevationGoodness.compareTo(Goodness.Invalid) > 0 && mWebElevation != null && mWebElevation.mAltitudeValid) {
                webAge = System.currentTimeMillis() - mWebElevation.mMeasureTime;
                if (webAge < 600000L) {
                    source = AltitudeSource.Web;
                    altitude = mWebElevation.mAltitude;
                    time = mWebElevation.mMeasureTime;
                    goodness = mWebElevationGoodness;
                }
            }

            // A recent GPS altitude replaces the web elevation if it is not more than 5 minutes older,
            // or if it is better and not more than 5 minutes newer
            if (mGpsAltitude.mGoodness != Goodness.Invalid) {
                long gpsAge = mGpsAltitude.getAgeMillis();
                if (gpsAge < 600000L) {
                        // gpsAge - webAge is how much older the GPS value is than the web one, so
                        // GPS wins whenever it is the newer of the two or under 5 minutes older.
                        // Example: web 8 min old, GPS 1 min old gives -420000, so GPS is used; web
                        // 1 min, GPS 9 min gives 480000, so GPS is used only if its goodness is
                        // higher.
                        boolean useGpsAltitude = (gpsAge - webAge < 300000L);
                        if (!useGpsAltitude)
                            useGpsAltitude = (mGpsAltitude.mGoodness.compareTo(goodness) > 0) && (webAge - gpsAge < 300000L);

                        if (useGpsAltitude) {
                            source = AltitudeSource.Gps;
                            altitude = mGpsAltitude.mAltitude;
                            time = mGpsAltitude.mTime;
                            goodness = mGpsAltitude.mGoodness;
                        }
                }
            }
        }

        // The four fields are always overwritten, so a call that finds no source clears any
        // earlier altitude.
        mCurrentAltitudeSource = source;
        mAltitudeGoodness = goodness;
        mCurrentAltitude = altitude;
        mCurrentAltitudeTime = time;

        return altitude;
    }
    
    /**
     * Attaches a key-value snapshot of the state to later Crashlytics reports. It reads the
     * airportCollection field directly, so an unloaded collection shows as "NO AIRPORT MEASURE"
     * and no load is triggered.
     */
    public void reportState() {
        Crashlytics.setBool("STATUS_ActiveLocationSearch", mActiveLocationSearch);
        Crashlytics.setString("STATUS_LastLocation", (lastLocation != null) ? lastLocation.toString() : "NULL");
        Crashlytics.setString("STATUS_Pressure", describePressure());
        Crashlytics.setBool("STATUS_AirportSearch", mAirportSearch);
        Crashlytics.setString("STATUS_AirportSearchLocation", (mAirportSearchLocation != null) ? mAirportSearchLocation.toString() : "NULL");
        Crashlytics.setString("STATUS_Airports", (airportCollection != null) ? airportCollection.getSummary() : "NO AIRPORT MEASURE");
        Crashlytics.setString("STATUS_Fails", mFails.describe());
        Crashlytics.setString("STATUS_LocalizationStatus", mLocalizationStatus.toString());
        Crashlytics.setString("STATUS_LocalizationPermission", mLocalizationPermission.toString());
        Crashlytics.setString("STATUS_Warnings", mWarnings.toString());
        Crashlytics.setString("STATUS_Needs", String.format("PressureNeed: %s\nLocationNeed: %s\nWebElevationNeed: %s\nAirportUpdateNeed: %s\nGpsElevationNeed: %s\nLocationNameNeed: %s", 
                mPressureNeed.toString(), mLocationNeed.toString(), mWebElevationNeed.toString(), mAirportUpdateNeed.toString(), mGpsElevationNeed.toString(), mLocationNameNeed.toString()));
    }
    
    public void logState() {
        String pressureStats = describePressure();
        
        // The placeholders are positional, so the argument list below must keep the same order as
        // the labels in the format string when either one changes.
        Log.d(tag, String.format("ActiveLocationSearch: %s\nLastLocation: %s\nGpsAltitudeSearch: %s\nGpsAltitude: %s\nWebElevationSearch: %s\nWebElevationGoodness: %s\n" +
                "WebElevationDistance: %s\nWebElevationData: %s\nWebSourcesBlackList: %s\nHgtTilesBlackList: %s\n%s\nAirportSearch: %s\nAirportSearchLocation: %s\n" +
                "%s\nFails: %s\nLocalizationStatus: %s\nLocalizationPermission: %s\nGpsWarning: %s\nWarnings: %s\nPressureNeed: %s\nLocationNeed: %s\nWebElevationNeed: %s\n" +
                "AirportUpdateNeed: %s\nGpsElevationNeed: %s\nLocationNameNeed: %s", 
                Boolean.toString(mActiveLocationSearch),
                (lastLocation != null) ? lastLocation.toString() : "NULL",
                Boolean.toString(mGpsAltitudeSearch),
                mGpsAltitude.describe(),
                Boolean.toString(mWebElevationSearch),
                mWebElevationGoodness.toString(),
                String.format("%.0f m", mWebElevationDistance),
                (mWebElevation != null) ? mWebElevation.describe() : "NULL",
                mElevationSourcesBlackList.describe(),
                mHgtTilesBlackList.describe(),
                pressureStats,
                Boolean.toString(mAirportSearch),
                (mAirportSearchLocation != null) ? mAirportSearchLocation.toString() : "NULL",
                (airportCollection != null) ? airportCollection.getSummary() : "NO AIRPORT MEASURE",
                mFails.describe(),
                mLocalizationStatus.toString(), 
                mLocalizationPermission.toString(),
                Boolean.toString(mGpsWarning),
                mWarnings.toString(),
                mPressureNeed.toString(), 
                mLocationNeed.toString(), 
                mWebElevationNeed.toString(),           
                mAirportUpdateNeed.toString(),
                mGpsElevationNeed.toString(),
                mLocationNameNeed.toString()));
    }
    
    /**
     * Gives only the presence flag when no barometer is present. Otherwise it adds the goodness,
     * the three pressures in hPa with NaN printed as is, and the reading time in the month-day
     * format.
     */
    private String describePressure() {
        String pressureStats;
        if (mBarometerPresent) {
            pressureStats = String.format("PressureSensorPresent: true\nPressureGoodness: %s\nPressure: %s [raw], %s [corrected], %s [msl]\nPressureTime: %s",
                    mPressureGoodness.toString(), 
                    String.format("%.1f hPa", mRawMeasuredPressure),
                    String.format("%.1f hPa", mCorrectedPressure),
                    String.format("%.1f hPa", mSeaLevelPressure), 
                    Status.timeFormat.format(mPressureTime));
        } else {
            pressureStats = "PressureSensorPresent: false";
        }
        
        return pressureStats;
    }
}
