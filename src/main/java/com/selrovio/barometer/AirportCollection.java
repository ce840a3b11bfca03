/*
 * Keeps the weather readings of nearby airports, sorted by distance, and chooses a current airport
 * either from the user's pick or automatically from reading freshness and distance. New readings
 * arrive through mergeFrom. Matching airports have their histories combined. Airports no longer
 * reported move to a secondary list that keeps only the last seven days. Distance changes go
 * through updateLocation, which re-sorts and may pick a new current airport. The whole collection
 * persists to the app-private file AirportCollection.bin through custom serialization hooks, so
 * the write order in writeObject and the read order in readObject define the file format and must
 * stay in step.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.selrovio.utils.ARLabsApp;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class AirportCollection implements Serializable
{
	/**
	 * One airport together with its list of readings; the code treats the last element as the
	 * newest, and merging prepends older readings, so the list is expected in ascending measure
	 * time.
	 */
	static public class AirportWeatherData implements Serializable
	{
		private static final long serialVersionUID = 0L;

		AirportWeatherData() {	}

		public void setAirport(AirportData airport) { mAirport = airport; }

        public AirportData mAirport = null;
        public long        mReadingTime;
        public ArrayList<WeatherData> mWeatherData;

        /**
         * Writes reading time, airport, count, then each reading, the exact order readFrom
         * consumes. A null airport is replaced in this object by an empty AirportData so the
         * stream layout stays fixed, and a null reading list is written as count 0.
         */
        public void writeTo(ObjectOutputStream out) throws IOException
        {
            out.writeLong(mReadingTime);
            if (mAirport == null)
                mAirport = new AirportData();
            mAirport.writeTo(out);
            int weatherCount = (mWeatherData != null ? mWeatherData.size() : 0);
            out.writeInt(weatherCount);
            for (int i=0; i < weatherCount; i++)
                mWeatherData.get(i).writeData(out);
        }

        /**
         * Builds fresh airport and reading objects; the count read from the stream sizes the new
         * list and drives the loop.
         */
        public void readFrom(ObjectInputStream in) throws IOException
        {
            mReadingTime = in.readLong();

            mAirport = new AirportData();
            mAirport.readFrom(in);

            int weatherCount = in.readInt();
            mWeatherData = new ArrayList<>(weatherCount);
            for (int i=0; i < weatherCount; i++) {
                WeatherData wd = new WeatherData();
                wd.readData(in);
                mWeatherData.add(wd);
            }
        }

		/**
		 * Requires a non-null reading list; returns null when it is empty.
		 */
		WeatherData getLatestWeather()
		{
            if (mWeatherData.isEmpty())
                return null;
            else
                return mWeatherData.get(mWeatherData.size() -1);
		}

        /**
         * Returns 0 for no readings, so an empty airport looks older than any measured one when
         * measure times are subtracted in updateCurrentAirport.
         */
        long getLatestMeasureTime()
        {
            if (mWeatherData.isEmpty())
                return 0;
            else
                return mWeatherData.get(mWeatherData.size() -1).mMeasureTime;
        }

        /**
         * With no readings this returns the current epoch time as the age, which is far above the
         * two-hour limit in getBestAirport, so such an airport never rates as fresh there.
         */
        long getLatestReadingAgeMillis()
        {
            if (mWeatherData.isEmpty())
                return System.currentTimeMillis();
            else
                return mWeatherData.get(mWeatherData.size() -1).getAgeMillis();
        }

		@Override
		public String toString()  { return mAirport.mFullname; }

        public String describe()
		{
			// Distance is stored in metres and shown in kilometres with one decimal, e.g. 12345 m
			// gives "12.3 Km".
			String info = String.format("%s - %s (at %s, elevation %.0f m)",
									mAirport.mICAO,
									mAirport.mFullname,
                                    String.format("%.1f Km", mAirport.mDistance / 1000),
                                    mAirport.mElevation);
			String measures = "";

			if (mWeatherData.isEmpty())
                measures = "NO MEASURE";
			else
                measures += mWeatherData.get(mWeatherData.size() -1).formatSummary();

			info += "\n    " + measures;
			return info;
		}

        /**
         * Ignores an update with no airport or no readings. Otherwise it adopts the other's time
         * and airport. For a different ICAO it simply takes the other's readings. For the same
         * ICAO it keeps its own readings from the last seven days that predate the other's first
         * reading, prepends them to the other's list and then shares that list, so the other
         * object's list is modified too.
         */
        public void mergeFrom(AirportWeatherData other)
        {
            if ((other.mAirport == null) || other.mWeatherData.isEmpty())
                return;

            boolean sameAirport = (mAirport.mICAO.compareTo(other.mAirport.mICAO) == 0);

            mReadingTime = other.mReadingTime;
            mAirport = other.mAirport;

            try {
                if (!sameAirport) {
                    mWeatherData = other.mWeatherData;
                }
                else {
                    // Seven days in milliseconds, 604,800,000, which still fits in int arithmetic.
                    long threshTime = System.currentTimeMillis() - (1000*3600*24*7);
                    long otherTime = other.mWeatherData.get(0).mMeasureTime;

                    int  firstIndex = 0;
                    int  weekStartIndex = mWeatherData.size();

                    // If the oldest reading is already within the week the whole list qualifies;
                    // otherwise the loop below walks back from the end while readings are recent.
                    // Example: ages 10d, 5d, 2d stop at weekStartIndex 1.
                    if (weekStartIndex > 0) {
                        WeatherData wd = mWeatherData.get(0);
                        if (wd.mMeasureTime >= threshTime)
                            weekStartIndex = 0;
                    }
                    while (weekStartIndex > 0) {
                        long measTime = mWeatherData.get(weekStartIndex - 1).mMeasureTime;
                        if (measTime >= threshTime)
                            weekStartIndex -= 1;
                        else
                            break;
                    }
                    // Advances past own readings older than the other's first reading. Continuing
                    // the example with the other's first reading 3d old: index 1 (5d) is older,
                    // index 2 (2d) is not, so firstIndex is 2 and only the 5d reading is kept; own
                    // readings overlapping the new range are dropped in favour of the new ones.
                    firstIndex = weekStartIndex;
                    while (firstIndex < mWeatherData.size()) {
                        long measTime = mWeatherData.get(firstIndex).mMeasureTime;
                        if (measTime < otherTime)
                            firstIndex += 1;
                        else
                            break;
                    }

                    // firstIndex never drops below weekStartIndex, so this means equality: no
                    // recent older readings to keep.
                    if (firstIndex <= weekStartIndex) {        // no data to add
                        mWeatherData = other.mWeatherData;
                    }
                    else {
                        ArrayList<WeatherData> weatherDiff = new ArrayList<>(mWeatherData.subList(weekStartIndex, firstIndex));
                        other.mWeatherData.addAll(0, weatherDiff);
                        mWeatherData = other.mWeatherData;
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                mWeatherData = other.mWeatherData;
            }
        }

        /**
         * Relies on ascending measure time: counts leading readings older than seven days, removes
         * them, and reports whether any readings remain. Example: all readings 8d old gives
         * firstIndex equal to size, so the list is cleared and false is returned; the caller then
         * drops the airport.
         */
        public boolean pruneOldWeather()
        {
            long threshTime = System.currentTimeMillis() - (1000*3600*24*7);
            int  firstIndex = 0;

            // finds first recent weather data
            while (firstIndex < mWeatherData.size()) {
                long measTime = mWeatherData.get(firstIndex).mMeasureTime;
                if (measTime < threshTime)
                    firstIndex += 1;
                else
                    break;
            }
            if (firstIndex == 0)
                return !mWeatherData.isEmpty();        // no measures to be removed
            if (firstIndex == mWeatherData.size()) {
                mWeatherData.clear();                  // all measures too old
                return false;
            }

            // Clearing the sub-list view removes that range from the backing list in place.
            mWeatherData.subList(0, firstIndex).clear();
            return true;        // exists recently measured data
        }
    }

    /**
     * Static airport description. Elevation is in metres, and distance is in metres from the last
     * known location, with -1 meaning unknown. The no-argument constructor leaves latitude and
     * longitude at 0 and elevation NaN and is used before readFrom fills the fields.
     */
    static public class AirportData implements Serializable
	{
        AirportData (String icao, String fullName, float lat, float lon, float elev)
		{
			mICAO = icao;
			mFullname = fullName;
			mLatitude = lat;
			mLongitude = lon;
			mElevation = elev;
			mDistance = -1;
		}
		AirportData () {
            mICAO = "";
            mFullname = "";
            mElevation = Float.NaN;
            mDistance = -1;
        }
        private static final long serialVersionUID = 0L;
        public String mICAO;
        public String mFullname;
        public float mElevation;
        public float mDistance;
        public float mLatitude;
		public float mLongitude;

		/**
		 * Location.distanceBetween puts the metre distance in element 0. The fix's accuracy radius
		 * is added, making the value an upper estimate, e.g. 2000 m with 50 m accuracy gives 2050.
		 * A null location resets the distance to -1, which sorts ahead of every real distance.
		 */
		void updateDistance(Location curLoc)
		{
			if (curLoc != null) {
				float[] distArray = new float[1];
				Location.distanceBetween(mLatitude, mLongitude,
											curLoc.getLatitude(), curLoc.getLongitude(), distArray);
				mDistance = distArray[0];
				if (curLoc.hasAccuracy())
					mDistance += curLoc.getAccuracy();
			}
			else
				mDistance = -1;
		}

        /**
         * writeUTF rejects null, so both strings must be non-null here; the field order must match
         * readFrom.
         */
        public void writeTo(ObjectOutputStream out) throws IOException
        {
            out.writeUTF(mICAO);
            out.writeUTF(mFullname);
            out.writeFloat(mLatitude);
            out.writeFloat(mLongitude);
            out.writeFloat(mElevation);
            out.writeFloat(mDistance);
        }

        public void readFrom(ObjectInputStream in) throws IOException
        {
            mICAO = in.readUTF();
            mFullname = in.readUTF();
            mLatitude = in.readFloat();
            mLongitude = in.readFloat();
            mElevation = in.readFloat();
            mDistance = in.readFloat();
        }
    }

    private static String logTag = "AirportCollection";
    private static final long serialVersionUID = 0L;

    // indicates the last updating time of this data
    public long                 mReadingTime;

	// range hour of the read
	public int                  mRangeHours;

	// true if the reading covered multiple airports, false for a single one
	public boolean              mMultipleAirports;

	// list of all detected airports nearby
    public ArrayList<AirportWeatherData> mAirportsWeatherData = new ArrayList<AirportWeatherData>();

    // other airports in past reading, not just nearby
    public ArrayList<AirportWeatherData> mOtherAirportsWeatherData = new ArrayList<AirportWeatherData>();

    /**
     * Non-null while the current airport is a user pick; updateCurrentAirport clears it when
     * automatic choice takes over. The time is set only in selectAirport.
     */
    public String               mUserSelectedIcao = null;
    public long                 mWeatherUserSelectionTime = 0;

    /**
     * Must be an element of mAirportsWeatherData, by identity, for its position to survive saving;
     * otherwise it is written as -1 and restored as null.
     */
    public AirportWeatherData   mCurrentAirportData = null;

    /**
     * Packs the low 16 bits of the reading time into bits 0-15 and the low 16 bits of the
     * selection time into bits 16-31, so a change to either time usually changes the value.
     */
    public long getPackedTimestamp() { return (mReadingTime & 0x0000FFFF) | ((mWeatherUserSelectionTime & 0x0000FFFF) << 16); }
    public boolean hasAirports()     { return !mAirportsWeatherData.isEmpty(); }
    public long getReadingAgeMillis(){ return System.currentTimeMillis() - mReadingTime; }

    public WeatherData getCurrentWeatherData()
    {
        if (mCurrentAirportData != null)
            return mCurrentAirportData.getLatestWeather();
        return null;
    }

    // Compare distances
    final static Comparator<AirportWeatherData> distanceComparator =
                                        new Comparator<AirportWeatherData>()
    {
        public int compare(AirportWeatherData a, AirportWeatherData b) {
            return compareDistance(a, b);
        }

        public int compareDistance(AirportWeatherData a, AirportWeatherData b) {
            return Float.compare(a.mAirport.mDistance, b.mAirport.mDistance);
        }
    };

    private void sortAirportsByDistance()
	{
        Collections.sort(this.mAirportsWeatherData, distanceComparator);
	}

    /**
     * Returns null when the file is absent or was written by an incompatible class layout
     * (InvalidClassException). Other errors are logged, and whatever had been read is returned,
     * normally null.
     */
    public static AirportCollection load()
    {
        AirportCollection acol = null;
        try {
            Context ctx = ARLabsApp.getAppContext();
            if (!Arrays.asList(ctx.fileList()).contains("AirportCollection.bin"))
                return null;
            FileInputStream fis = ctx.openFileInput("AirportCollection.bin");
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                acol = (AirportCollection) ois.readObject();
            }
            finally {
                fis.close();
            }
        }
        catch(InvalidClassException ce) {
            // it happens when changing class implementation
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return acol;
        }

        return acol;
    }

    /**
     * Overwrites the whole file through the writeObject hook below; on any failure the file is
     * deleted so a partial file cannot be loaded later.
     */
    public void save()
    {
        try {
            FileOutputStream fos = ARLabsApp.getAppContext().openFileOutput("AirportCollection.bin",
                                                                                        Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            try {
                oos.writeObject(this);
            }
            finally {
                oos.close();
            }

            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(logTag, "Saved");
        }
        catch (Exception e) {
            e.printStackTrace();
            Context ctx = ARLabsApp.getAppContext();
            ctx.deleteFile("AirportCollection.bin");
        }
    }

    /**
     * Custom serialization hook that writes every field explicitly without defaultWriteObject. The
     * user ICAO is preceded by its length: -1 means null, and 0 means an empty string with no UTF
     * data following. The current airport is saved as its list index because the object reference
     * cannot be written separately.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeLong(mReadingTime);
        out.writeInt(mRangeHours);
        out.writeBoolean(mMultipleAirports);
        int airportCnt = mAirportsWeatherData.size();
        out.writeInt(airportCnt);
        for (int i=0; i < airportCnt; i++) {
            AirportWeatherData awd = mAirportsWeatherData.get(i);
            awd.writeTo(out);
        }
        airportCnt = mOtherAirportsWeatherData.size();
        out.writeInt(airportCnt);
        for (int i=0; i < airportCnt; i++) {
            AirportWeatherData awd = mOtherAirportsWeatherData.get(i);
            awd.writeTo(out);
        }
        out.writeInt(mUserSelectedIcao != null ? mUserSelectedIcao.length() : -1);
        if ((mUserSelectedIcao != null) && !mUserSelectedIcao.isEmpty())
            out.writeUTF(mUserSelectedIcao);
        out.writeLong(mWeatherUserSelectionTime);
        out.writeInt(getCurrentAirportIndex());    // -1 if there is none
    }

    /**
     * Mirrors writeObject step by step. A negative name length restores null and zero restores an
     * empty string. A saved index outside the restored nearby list leaves no current airport.
     */
    private void readObject(ObjectInputStream in)  throws IOException
    {
        int airportCnt = 0;
        mReadingTime = in.readLong();

        mRangeHours = in.readInt();
        mMultipleAirports = in.readBoolean();
        airportCnt = in.readInt();
        mAirportsWeatherData = new  ArrayList<AirportWeatherData>(airportCnt);
        for (int i=0; i < airportCnt; i++) {
            AirportWeatherData awd = new AirportWeatherData();
            awd.readFrom(in);
            mAirportsWeatherData.add(awd);
        }
        int otherAirportCnt = in.readInt();          // other weather list
        mOtherAirportsWeatherData = new ArrayList<AirportWeatherData>(otherAirportCnt);
        for (int i = 0; i < otherAirportCnt; i++) {
            AirportWeatherData awd = new AirportWeatherData();
            awd.readFrom(in);
            mOtherAirportsWeatherData.add(awd);
        }
        mUserSelectedIcao = null;
        int nameLen = in.readInt();
        if (nameLen == 0)
            mUserSelectedIcao = new String();
        else if (nameLen > 0)
            mUserSelectedIcao = in.readUTF();
        mWeatherUserSelectionTime = in.readLong();
        mCurrentAirportData = null;
        int currentAirportIndex = in.readInt();
        if ((currentAirportIndex >= 0) && (currentAirportIndex < airportCnt))
            mCurrentAirportData = mAirportsWeatherData.get(currentAirportIndex);
    }

    /**
     * Searches by reference rather than equals, so a copy with the same ICAO is not found; returns
     * -1 when there is no current airport or it is not in the nearby list.
     */
    public int getCurrentAirportIndex()
    {
        int currentAirportIndex = -1;
        if (mCurrentAirportData != null) {
            int airportCnt = mAirportsWeatherData.size();
            int cai = 0;
            while ((cai < airportCnt) && (mCurrentAirportData != mAirportsWeatherData.get(cai))) {
                cai++;
            }
            currentAirportIndex = (cai < airportCnt) ? cai : -1;
        }
        return currentAirportIndex;
    }

    /**
     * A selection not in the nearby list, compared by identity since equals is not overridden, is
     * looked up by ICAO instead. A found airport becomes the user pick with a fresh selection
     * time. Null or an unknown ICAO clears the user pick and runs automatic selection. Returns
     * whether the current airport object changed.
     */
    public boolean selectAirport(AirportWeatherData awd)
    {
        boolean changed = false;
        if (awd != null) {
            if (!mAirportsWeatherData.contains(awd))
                awd = findAirport(awd.mAirport.mICAO);
        }

        if (awd != null) {
            mWeatherUserSelectionTime = System.currentTimeMillis();
            mUserSelectedIcao = awd.mAirport.mICAO;
            if (mCurrentAirportData != awd) {
                mCurrentAirportData = awd;
                changed = true;
            }
        }
        else {
            mUserSelectedIcao = null;
            changed = updateCurrentAirport(true);
        }
        return changed;
    }

    /**
     * Recomputes every distance, then checks adjacent pairs for any out-of-order pair, e.g. 3, 5,
     * 4 km triggers on 5 > 4. Only then does it sort and reselect automatically, so an already
     * ordered list leaves the current airport untouched and returns false.
     */
    public boolean updateLocation(Location l)
    {
        boolean needDistanceUpdate = false;

        // updates the distance of all airport with current location
        ListIterator<AirportWeatherData> li = mAirportsWeatherData.listIterator();
        while (li.hasNext()) {
            AirportWeatherData awd = li.next();
            awd.mAirport.updateDistance(l);
        }

        // tests if newly computed airport distances need to be resorted
        li = mAirportsWeatherData.listIterator();
        AirportWeatherData awdRunning = null;
        if (li.hasNext())
            awdRunning = li.next();
        while (!needDistanceUpdate && li.hasNext()) {
            AirportWeatherData awdNext = li.next();
            int compR = distanceComparator.compare(awdRunning, awdNext);
            needDistanceUpdate = compR > 0;
            awdRunning = awdNext;
        }

        boolean changed = false;
        if (needDistanceUpdate) {
            sortAirportsByDistance();
            changed = updateCurrentAirport(true);
        }
        return changed;
    }

    /**
     * A user pick survives unless canChange is set, the pick is older than two hours (7,200,000
     * ms) and the best automatic airport's latest measure is more than two hours newer; or unless
     * the picked airport has left the nearby list. Example: picked 3h ago, current latest measure
     * 10:00, best 12:30, 2.5h newer, so the pick is dropped. The best airport already computed is
     * reused to avoid a second scan. Returns whether the current object changed.
     */
    public boolean updateCurrentAirport(boolean canChange)
    {
        AirportWeatherData previousAirport = mCurrentAirportData;
        boolean bestAirportComputed = false;
        boolean bestAirportIsNewer = false;
        long wud = 0;
        AirportWeatherData bestAirport = null;
        if ((mUserSelectedIcao != null) && (mCurrentAirportData != null)) {
            wud = System.currentTimeMillis() - mWeatherUserSelectionTime;
            if (canChange && (wud > (1000*3600*2))) {
                bestAirportComputed = true;
                bestAirport = getBestAirport();
                bestAirportIsNewer =    (bestAirport != null)
                                        && (  (bestAirport.getLatestMeasureTime()
                                                    - mCurrentAirportData.getLatestMeasureTime()
                                                            > 1000*3600*2));
            }
            if (bestAirportIsNewer || !mAirportsWeatherData.contains(mCurrentAirportData)) {
                mUserSelectedIcao = null;
                mCurrentAirportData = null;
            }
        }

        if (mUserSelectedIcao == null)
            mCurrentAirportData = bestAirportComputed ? bestAirport : getBestAirport();

        return (mCurrentAirportData != previousAirport);
    }

    /**
     * Rates readings under two hours old Accurate and others Approximated, and keeps the airport
     * whose rating compares highest in Status.Goodness declaration order, breaking ties by smaller
     * distance. The first airport is taken unconditionally, and an empty list yields null.
     */
    private AirportWeatherData getBestAirport()
    {
        AirportWeatherData bestAirport = null;
        Status.Goodness bestAirportGoodness = Status.Goodness.Invalid;
        ListIterator<AirportWeatherData> li = mAirportsWeatherData.listIterator();
        while (li.hasNext()) {
            AirportWeatherData ch = li.next();

            Status.Goodness wg;
            long measureAge =  ch.getLatestReadingAgeMillis();
            if (measureAge < (1000*3600*2))
                wg = Status.Goodness.Accurate;
            else
                wg = Status.Goodness.Approximated;

            int res = (bestAirport != null) ? wg.compareTo(bestAirportGoodness) : 1;
            if (res > 0 || ((res == 0) && (ch.mAirport.mDistance < bestAirport.mAirport.mDistance))) {
                bestAirportGoodness = wg;
                bestAirport = ch;
            }
        }
        return bestAirport;
    }

    /**
     * Works on a copy of the incoming list so matches can be removed without touching the other
     * collection's list. Matching ICAOs merge readings. Unmatched existing airports move to the
     * secondary list unless the selection should be kept. Remaining new airports are appended,
     * reviving and merging any stored history from the secondary list. Sorting and canChange
     * happen only when the selection is not kept, and the secondary list is pruned to airports
     * with readings from the last week.
     */
    public boolean mergeFrom(AirportCollection other, boolean tryToKeepSelectedAirport)
    {
        ListIterator<AirportWeatherData> li;
        ArrayList<AirportWeatherData> newAirportList = new ArrayList<>(other.mAirportsWeatherData);
        li = mAirportsWeatherData.listIterator();
        while (li.hasNext()) {
            AirportWeatherData air = li.next();
            String  airportICAO = air.mAirport.mICAO;

            AirportWeatherData disjuncResult = null;
            ListIterator<AirportWeatherData> disjuncIt = newAirportList.listIterator();
            while ((disjuncResult == null) && disjuncIt.hasNext()) {
                AirportWeatherData airDis = disjuncIt.next();
                if (airDis.mAirport.mICAO.compareTo(airportICAO) == 0) {
                    disjuncIt.remove();
                    disjuncResult = airDis;
                }
            }
            if (disjuncResult != null)
                air.mergeFrom(disjuncResult);
            else if (!tryToKeepSelectedAirport) {
                storeOtherAirport(air);
                li.remove();
            }
        }

        if (!newAirportList.isEmpty()) {
            for (AirportWeatherData disjuncResult : newAirportList) {
                String airportICAO = disjuncResult.mAirport.mICAO;

                AirportWeatherData alreadyPresent = findOtherAirport(airportICAO);
                if (alreadyPresent == null)
                    mAirportsWeatherData.add(disjuncResult);
                else {
                    alreadyPresent.mergeFrom(disjuncResult);
                    mOtherAirportsWeatherData.remove(alreadyPresent);
                    mAirportsWeatherData.add(alreadyPresent);
                }
            }
        }
        if (!tryToKeepSelectedAirport)
        {
            sortAirportsByDistance();
        }
        li = mOtherAirportsWeatherData.listIterator();
        while (li.hasNext()) {
            AirportWeatherData air = li.next();
            if (!air.pruneOldWeather())
                li.remove();    // this airport is too old
        }
        mRangeHours = other.mRangeHours;
        mReadingTime = other.mReadingTime;
        mMultipleAirports = other.mMultipleAirports;
        return updateCurrentAirport(!tryToKeepSelectedAirport);
    }

    /**
     * Merges into an existing secondary entry with the same ICAO, or appends when there is none,
     * so each ICAO appears once in that list.
     */
    private void storeOtherAirport(AirportWeatherData awd)
    {
        AirportWeatherData old = findOtherAirport(awd.mAirport.mICAO);
        if (old != null)
            old.mergeFrom(awd);
        else
            mOtherAirportsWeatherData.add(awd);
    }

    /**
     * Linear search by exact ICAO, skipping entries with a null airport or ICAO; returns the first
     * match or null.
     */
    private AirportWeatherData findOtherAirport(String icao)
    {
        int airpCnt = mOtherAirportsWeatherData.size();
        for (int a=0; a < airpCnt; a++) {
            AirportWeatherData air = mOtherAirportsWeatherData.get(a);
            if ((air != null) && (air.mAirport != null) && (air.mAirport.mICAO != null)) {
                if (air.mAirport.mICAO.compareTo(icao) == 0)
                    return air;
            }
        }
        return null;
    }

    /**
     * Same search over the nearby list; used by selectAirport to map a foreign object to the
     * stored one.
     */
    public AirportWeatherData findAirport(String icao)
    {
        int airpCnt = mAirportsWeatherData.size();
        for (int a=0; a < airpCnt; a++) {
            AirportWeatherData air = mAirportsWeatherData.get(a);
            if ((air != null) && (air.mAirport != null) && (air.mAirport.mICAO != null)) {
                if (air.mAirport.mICAO.compareTo(icao) == 0)
                    return air;
            }
        }
        return null;
    }

    public int getAirportCount()
    {   return mAirportsWeatherData.size();     }

    /**
     * Returns a new list holding the same objects, limited to airports with a non-null full name.
     */
    public ArrayList<AirportWeatherData> getNamedAirports()
    {
        ArrayList<AirportWeatherData> list = new ArrayList<AirportWeatherData>();

        int airpCnt = mAirportsWeatherData.size();
        for (int a=0; a < airpCnt; a++) {
            AirportWeatherData air = mAirportsWeatherData.get(a);
            if ((air != null) && (air.mAirport != null) && (air.mAirport.mFullname != null))
                list.add(air);
        }
        return list;
    }

    /**
     * Debug text listing every nearby airport in the current order, with "* " marking the current
     * airport; the time uses month-day hour:minute in the default time zone.
     */
    public String getSummary()
	{
        if (mAirportsWeatherData.isEmpty())
            return "NO AIRPORT MEASURE";

		SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

		String summary = String.format("AIRPORTS (reading %s at %s with range h=%d), UserSelection= %s",
				mMultipleAirports ? "multiple" : "single",
                timeFormat.format(mReadingTime),
                mRangeHours,
				mUserSelectedIcao != null ? mUserSelectedIcao : "NONE");

		for (int i=0; i < mAirportsWeatherData.size(); i++) {
			AirportWeatherData air = mAirportsWeatherData.get(i);

			summary += (air == mCurrentAirportData) ? "\n* " : "\n  ";
			summary += air.describe();
		}
		return summary;
	}
}
