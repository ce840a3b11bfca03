/*
 * Keeps a rolling week of pressure samples, derives a tide-corrected pressure trend from them and
 * persists them to a private file. recordSample appends a sample from the shared Status at most
 * every five minutes, or upgrades the latest one when a better-quality reading arrives, then trims
 * samples older than seven days and recomputes the trend. The singleton starts an asynchronous
 * load on creation and puts the loaded samples ahead of any recorded in the meantime. Saves run as
 * AsyncTasks on a copied list, and a request made during a save queues one more; flushSave waits
 * for that save and then writes synchronously. The samples list, seaLevelIndex and the dirty flag
 * are shared by all these paths.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.selrovio.utils.ARLabsApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PressureStats {

    private static String TAG = "PressureStats";

    // ===========================================================
    // Singleton members
    // ===========================================================

    private static PressureStats instance = null;

    /**
     * Lazy creation; the null check is repeated inside the synchronized createInstance, so
     * concurrent first calls build only one instance.
     */
    public static PressureStats getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    private PressureStats() {
        // A load starts only when the file exists; otherwise the singleton begins with no samples.
        seaLevelIndex = -1;
        trend = new PressureTrend();
        if(ARLabsApp.getAppContext().getFileStreamPath("PressureStats.bin").exists()) {
            LoadTask loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    private static synchronized void createInstance() {
        // Check if the instance was already created while waiting for this static method
        if (instance == null) {
            instance = new PressureStats();
        }
    }

    // ===========================================================
    // Fields
    // ===========================================================

    private ArrayList<Sample> samples = new ArrayList<>();
    /**
     * Index in samples of the newest sample that has a sea-level pressure, or -1; trimBefore
     * shifts it down and onLoaded shifts it up when loaded samples are prepended.
     */
    private int seaLevelIndex = -1;
    /**
     * Result of updateTrend: rate is the change per hour over a span of hours, and valid is false
     * when no window qualified.
     */
    public static class PressureTrend {
        public boolean valid;
        public float rate;
        public float hours;

        PressureTrend() {
            valid = false;
            rate = 0;
            hours = 0;
        }

        void set(float rate, float hours) {
            this.valid = true;
            this.rate = rate;
            this.hours = hours;
        }

        void reset() {
            valid = false;
            rate = 0;
            hours = 0;
        }
    };

    private PressureTrend trend = null;
    /**
     * True when samples changed since the last successful write; requestSave and flushSave write
     * nothing while it is false.
     */
    private boolean dirty = false;
    private SaveTask saveTask = null;
    /**
     * Set when a save is requested while one is running, so one more save starts after it
     * finishes.
     */
    private boolean saveRequested = false;

    // ===========================================================
    // Public methods
    // ===========================================================

    public void recordSample() {
        // Five minutes between new samples; readings inside that window can only upgrade the
        // latest sample.
        final int samplingPeriodSec = 300;

        Status status = Status.get();
        if(status.mPressureGoodness == Status.Goodness.Invalid) {
            // no valid pressure, nothing to record
            return;
        }

        Sample lastRecorded = null;
        int index = samples.size()-1;

        long currentTime = System.currentTimeMillis();
        Sample newSample = null;
        if( index >= 0) {
            lastRecorded = samples.get(index);
        }
        // With no previous sample, Invalid is the baseline, but a sample is appended anyway
        // because lastRecordedTime is then 0.
        Status.Goodness bestQuality = lastRecorded!=null ? lastRecorded.getGoodness() : Status.Goodness.Invalid;

        long lastRecordedTime = lastRecorded!=null ? lastRecorded.getTime() : 0;
        // Example: last sample at 10:00:00 and a reading at 10:04:00, under 300 s, so it only
        // replaces the last sample if its goodness ranks higher; at 10:05:00 a new sample is
        // appended.
        if((currentTime-lastRecordedTime) >= samplingPeriodSec*1000 ) {
            newSample = new Sample();
            samples.add(newSample);
            index = samples.size()-1;
            if(Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
                Log.d(TAG, String.format("Adding pressure sample: %f (%f)", status.mSeaLevelPressure, status.mCorrectedPressure));
            }
        } else if(status.mPressureGoodness.compareTo(bestQuality)>0) {
            // update last sample
            newSample = lastRecorded;
            if(Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
                Log.d(TAG, String.format("Updating last pressure sample: %f (%f)", status.mSeaLevelPressure, status.mCorrectedPressure));
            }
        }

        if(newSample!=null) {
            // The stored time is the reading's time from Status, not currentTime used in the
            // spacing check.
            newSample.setTime(status.mPressureTime);
            newSample.setGoodness(status.mPressureGoodness);
            newSample.setLatitude(status.lastLocation!=null ? (float)status.lastLocation.getLatitude() : Float.NaN);
            newSample.setLongitude(status.lastLocation!=null ? (float)status.lastLocation.getLongitude() : Float.NaN);
            newSample.setPressure(status.mCorrectedPressure);
            newSample.setSeaLevelPressure(status.mSeaLevelPressure);
            // Only samples with a known sea-level pressure move seaLevelIndex, so
            // getSeaLevelSample returns the newest such sample.
            if(!Float.isNaN(status.mSeaLevelPressure)) {
                seaLevelIndex = index;
            }
            // Altitude is stored as NaN when its goodness is Invalid; applyOffset then gives this
            // sample a NaN sea-level pressure.
            newSample.setAltitude(status.mAltitudeGoodness!= Status.Goodness.Invalid ? status.mCurrentAltitude : Float.NaN);

            // 7*24*3600*1000 is 604,800,000 ms, which fits in an int, so samples more than one
            // week old are dropped.
            trimBefore(currentTime - 7*24*3600*1000);

            dirty = true;
            updateTrend();
        }
    }

    public void applyOffset(float offset) {
        for(int i=0; i<samples.size(); i++) {
            Sample s = samples.get(i);
            float press = s.getPressure() + offset;
            s.setPressure(press);
            // Sea-level pressure is recomputed from the shifted pressure and the sample's own
            // altitude; samples without altitude get NaN.
            s.setSeaLevelPressure(Float.isNaN(s.getAltitude()) ? Float.NaN : PressureSensorReader.seaLevelPressure(press, s.getAltitude()));
        }
        // The trend is not recomputed here, so it keeps using the old values until the next
        // updateTrend.
        dirty = true;
    }

    public PressureTrend getTrend() {
        return trend;
    }

    // model used to prune tide effect
    private Location lastLocation = null;
    private AtmosphericTideModel tideModel = null;

    /**
     * The tide model is built for the first known location and rebuilt only after a move of more
     * than 10 km; smaller moves keep both the old location and the old model.
     */
    private void updateLocation() {
        Location loc = Status.get().lastLocation;
        // check if we have a new location stored on status
        if(lastLocation!=loc && loc!=null) {
            // rebuild the model only when the new location is more than 10 km from the previous one
            if(lastLocation == null || lastLocation.distanceTo(loc) > 10000) {
                lastLocation = loc;
                tideModel = new AtmosphericTideModel(lastLocation);
            }
        }
    }

    /**
     * Tries windows of 1, 2, 3, 6, 12 and 24 h and keeps the first one spanning at least 1 h that
     * either covers all samples, or changes by 2 or more, or by 0.5 or more per hour, up or down.
     * E.g. 1.8 over 3 h gives 0.6 per hour and is accepted.
     */
    public void updateTrend() {
        // Window lengths in hours, tried from shortest to longest.
        long timeSlots[] = { 1,2,3,6,12,24 };

        trend.reset();

        Sample firstSample = null;
        Sample lastSample = null;

        boolean done = false;
        boolean mostOfSamples = false;

        // With fewer than two samples, or a newest sample more than an hour old, no window is
        // tried and the trend stays invalid.
        if(samples.size()<2)
            done = true;
        else {
            // get last sample
            lastSample = samples.get(samples.size() - 1);
            // check if the last sample is too old to be used
            if(System.currentTimeMillis() - lastSample.getTime() > 60*60*1000)
                done = true;
        }

        for(int i=0; !done && !mostOfSamples && i<timeSlots.length; i++) {
            long timeDiff = timeSlots[i] * 60 * 60 * 1000;
            List<PressureStats.Sample> goodSamples = getSamplesSince(timeDiff);
            // When the window already holds every sample, longer windows cannot add any, so this
            // is the last window tried and it is accepted once it spans at least an hour.
            mostOfSamples = goodSamples.size() == samples.size();
            // The oldest sample inside the window is the base that the newest sample is compared
            // with.
            firstSample = goodSamples.get(0);

            float pressureDiff = lastSample.getSeaLevelPressure() - firstSample.getSeaLevelPressure();
            // if there is no sea_level pressure, take the local pressure
            if(Float.isNaN(pressureDiff))
                pressureDiff = lastSample.getPressure() - firstSample.getPressure();
            // Span in hours between the base and the newest sample, e.g. 5,400,000 ms gives 1.5.
            float hoursDiff = (lastSample.getTime()-(firstSample.getTime()))/3600000.f;

            // Example: a change of 0.6 over 2 h is below 2 and gives 0.3 per hour, so the next
            // window is tried unless this one already covers all samples.
            if(hoursDiff>=1 && (mostOfSamples || Math.abs(pressureDiff) >= 2 || Math.abs(pressureDiff)/Math.max(hoursDiff,1) >= 0.5f)) {
                done = true;

                // update model with an eventual location change
                updateLocation();
                // change given by the tide model between the first and the last sample
                double tideChange = tideModel != null ? (tideModel.tideAt(lastSample.getTime()) - tideModel.tideAt(firstSample.getTime())) : 0;

                // subtract the tide effect
                pressureDiff = pressureDiff - (float)tideChange;

                // The rate is the tide-corrected change divided by the actual span, which can be
                // shorter than the window length.
                trend.set(pressureDiff / hoursDiff, hoursDiff);
            }
        }
    }

    /**
     * Scans from the oldest sample and stops at the first one no older than since ms, so it relies
     * on time order; it returns a view backed by samples that is empty when every sample is older.
     */
    public List<Sample> getSamplesSince(float since) {
        long time = System.currentTimeMillis();
        int startIdx;
        for(startIdx=0; startIdx<samples.size(); startIdx++) {
            Sample sample = samples.get(startIdx);
            if(time - sample.getTime() <= since) {
                break;
            }
        }
        return samples.subList(startIdx, samples.size());
    }

    /**
     * Returns the live list itself, so changes made by the caller affect the stored samples.
     */
    public ArrayList<Sample> getSamples() {
        return  samples;
    }

    public Sample getLatestSample() {
        return samples.isEmpty() ? null : samples.get(samples.size()-1);
    }

    public Sample getSeaLevelSample() {
        return seaLevelIndex >= 0 && seaLevelIndex < samples.size() ? samples.get(seaLevelIndex) : null;
    }

    /**
     * Starts a background save only if none is running; requests made during a save only set
     * saveRequested, so at most one follow-up save is queued.
     */
    public void requestSave() {
        if(dirty) {
            if(saveTask==null) {
                saveRequested = false;
                saveTask = new SaveTask();
                saveTask.execute();
            } else
                saveRequested = true;
        }
    }

    /**
     * Waits for a running save and discards any exception from that wait, then writes
     * synchronously if anything is still unsaved.
     */
    public void flushSave() {
        if(saveTask!=null) {
            try {
                saveTask.get();
            } catch (Exception e) {

            }
            saveTask = null;
        }

        if(dirty) {
            saveToFile();
        }
    }

    /**
     * Writes the list and then seaLevelIndex, the layout LoadTask reads back. On any failure the
     * file is deleted, so the next construction finds no file and skips loading.
     */
    private void saveToFile() {
        FileOutputStream fos = null;
        try {
            fos = ARLabsApp.getAppContext().openFileOutput("PressureStats.bin", Context.MODE_PRIVATE);
            ObjectOutputStream ostream = new ObjectOutputStream(fos);
            ostream.writeObject(samples);
            ostream.writeInt(seaLevelIndex);
            ostream.close();
            if(Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
                Log.d(TAG, "Saved");
            }
            dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
            if(fos!=null) {
                try {
                    fos.close();
                } catch (Exception ex2) {

                }
            }
            ARLabsApp.getAppContext().deleteFile("PressureStats.bin");
        }
    }

    /**
     * Remove samples before the given time.
     *
     * @param time unix time before which we must remove samples
     */
    private void trimBefore(long time) {
        // Samples are in time order, so counting the leading ones older than time finds all that
        // must go. Example: times 1, 2, 5 with time 3 give max 2, which removes two samples and
        // lowers seaLevelIndex by 2.
        if(!samples.isEmpty()) {
            int max;
            for (max=0; max<samples.size() && samples.get(max).getTime() < time; max++) {
            }
            if(max!=0) {
                samples.subList(0, max).clear();
                seaLevelIndex-=max;
            }
        }
    }

    // ===========================================================
    // Subclasses
    // ===========================================================

    /**
     * Async task used for saving the samples.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the background thread and writes only the copies taken in onPreExecute, never
         * the live list.
         */
        private void writeFile() {
            FileOutputStream fout = null;
            try {
                fout = ARLabsApp.getAppContext().openFileOutput("PressureStats.bin", Context.MODE_PRIVATE);
                ObjectOutputStream ostream = new ObjectOutputStream(fout);
                ostream.writeObject(samplesCopy);
                ostream.writeInt(seaLevelIndexCopy);
                ostream.close();
            } catch (Exception e) {
                e.printStackTrace();
                if(fout!=null) {
                    try {
                        fout.close();
                    } catch (Exception ex2) {

                    }
                }
                ARLabsApp.getAppContext().deleteFile("PressureStats.bin");
                // The samples are no longer stored, so the next save writes them again.
                dirty = true;
            }

            return;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Make a deep copy of the samples to be saved.
            samplesCopy = new ArrayList<Sample>();
            samplesCopy.ensureCapacity(samples.size());
            for (int i = 0; i < samples.size(); i++) {
                samplesCopy.add((Sample) samples.get(i).clone());
            }
            seaLevelIndexCopy = seaLevelIndex;
            // Cleared before the write starts, so any change made during the write sets it again
            // and is picked up by a later save.
            dirty = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            writeFile();
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute; a queued save takes a fresh copy of the
         * current samples.
         */
        protected void onSaved(Void result) {
            saveTask = null;
            if(Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
                Log.d(TAG, "Asynch Saved");
            }
            if(saveRequested) {
                saveRequested = false;
                saveTask = new SaveTask();
                saveTask.execute();
            }

            super.onPostExecute(result);
        }

        protected void onPostExecute(Void result) {
            onSaved(result);
        }

        private ArrayList<Sample> samplesCopy;
        private int seaLevelIndexCopy = -1;
    }

    /**
     * Async task used for loading the samples.
     */
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Sample>> {

        /**
         * Returns null when the file could not be opened or read; loadedIndex then stays -1.
         */
        private ArrayList<Sample> readFile() {
            ArrayList<Sample> res = null;
            ObjectInputStream istream = null;
            try {
                if(input != null) {
                    istream = new ObjectInputStream(input);
                    res = (ArrayList<Sample>) istream.readObject();
                    loadedIndex = istream.readInt();
                    istream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(input!=null) {
                    try {
                        input.close();
                    } catch(Exception exInternal) {
                    }
                }
            }

            return res;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // The state is reset and the file opened on the calling thread; the read itself
            // happens in doInBackground.
            samples.clear();
            seaLevelIndex = -1;
            trend.reset();
            dirty = false;

            try {
                input = ARLabsApp.getAppContext().openFileInput("PressureStats.bin");
            } catch (Exception e) {
                input = null;
                e.printStackTrace();
            }
        }

        @Override
        protected ArrayList<Sample> doInBackground(Void... params) {
            return readFile();
        }

        /**
         * Loaded samples go before any recorded during the load. An index set by recording is
         * shifted by the number loaded, e.g. 10 loaded with index 2 gives 12; otherwise the stored
         * index is used. The result is then trimmed and the trend recomputed.
         */
        protected void onLoaded(ArrayList<Sample> samples) {
            super.onPostExecute(samples);
            if(samples != null) {
                int added = samples.size();
                PressureStats.this.samples.addAll(0, samples);
                if(seaLevelIndex >= 0) {
                    seaLevelIndex += added;
                } else {
                    seaLevelIndex = loadedIndex;
                }

                trimBefore(System.currentTimeMillis()-7*24*3600*1000);
                updateTrend();
            }
        }

        protected void onPostExecute(ArrayList<Sample> samples) {
            onLoaded(samples);
        }

        FileInputStream input;
        int loadedIndex = -1;
    }

    public static class Sample implements Serializable, Cloneable {
        private static final long serialVersionUID = 10003L;

        private long mTime;
        private Status.Goodness mGoodness;
        private float mLatitude;
        private float mLongitude;
        private float mAltitude;
        private float mPressure_hPa;
        private float mSlmPressure_hPa;

        public Sample() {
            mGoodness = Status.Goodness.Invalid;
        }

        public void setLatitude(float mLatitude) {
            this.mLatitude = mLatitude;
        }

        public long getTime() {
            return mTime;
        }

        public void setTime(long mTime) {
            this.mTime = mTime;
        }

        public Status.Goodness getGoodness() {
            return mGoodness;
        }

        public void setGoodness(Status.Goodness mGoodness) {
            this.mGoodness = mGoodness;
        }

        public void setLongitude(float mLongitude) {
            this.mLongitude = mLongitude;
        }

        public float getPressure() {
            return mPressure_hPa;
        }

        public void setPressure(float mPressure_hPa) {
            this.mPressure_hPa = mPressure_hPa;
        }

        public float getAltitude() {
            return mAltitude;
        }

        public void setAltitude(float mAltitude) {
            this.mAltitude = mAltitude;
        }

        public float getSeaLevelPressure() {
            return mSlmPressure_hPa;
        }

        public void setSeaLevelPressure(float mSlmPressure_hPa) {
            this.mSlmPressure_hPa = mSlmPressure_hPa;
        }

        /**
         * Copies every field into a new Sample, so the background save works on values that later
         * edits cannot change.
         */
        protected Object clone() {
            Sample copy = new Sample();
            copy.mTime = mTime;
            copy.mGoodness = mGoodness;
            copy.mLatitude = mLatitude;
            copy.mLongitude = mLongitude;
            copy.mAltitude = mAltitude;
            copy.mPressure_hPa = mPressure_hPa;
            copy.mSlmPressure_hPa = mSlmPressure_hPa;
            return copy;
        }

        /**
         * Custom serial layout: the time, the goodness ordinal, then five floats; readObject must
         * read them in this same order.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            // store long
            stream.writeLong(mTime);

            // store int
            stream.writeInt(mGoodness.ordinal());

            // store the floats
            stream.writeFloat(mLatitude);
            stream.writeFloat(mLongitude);
            stream.writeFloat(mAltitude);
            stream.writeFloat(mPressure_hPa);
            stream.writeFloat(mSlmPressure_hPa);
        }

        private void readObject(ObjectInputStream stream) throws IOException {
            // read long
            mTime = stream.readLong();

            // read int
            mGoodness = Status.Goodness.values[stream.readInt()];

            // read all floats
            mLatitude = stream.readFloat();
            mLongitude = stream.readFloat();
            mAltitude = stream.readFloat();
            mPressure_hPa = stream.readFloat();
            mSlmPressure_hPa = stream.readFloat();
        }

    }
}
