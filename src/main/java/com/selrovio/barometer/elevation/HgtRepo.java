/*
 * Keeps elevation tiles, HGT grids stored as zip files, available to the app: it serves them from
 * a small memory cache or from disk, and schedules WorkManager jobs that download missing ones. A
 * private HandlerThread does file I/O, initialization and enqueueing, while the main-thread
 * handler publishes the user tile list and attaches LiveData observers. onChanged receives every
 * state change of an observed work, updates the persisted user tile map, clears pending markers
 * and, for cache downloads, tells TileListener objects about the result. USER tiles are kept in a
 * serialized map and in the internal directory; CACHE and CACHE_PRIORITY tiles go to a cache
 * directory and are tracked in pendingTiles. The download worker tries each configured source in
 * order, claims the tile in loadingTiles, and reports its outcome as output data.
 */
package com.selrovio.barometer.elevation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.DiffUtil;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrovio.barometer.BarometerApp;
import com.selrovio.barometer.R;
import com.selrovio.barometer.SecretKeyStore;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.IoUtils;
import com.selrovio.utils.NetworkUtils;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The single instance is itself the Observer attached to each tracked work's LiveData, and a
 * SettingsListener so verbosity, source names and the user tile limit follow settings changes.
 */
public class HgtRepo implements Observer<WorkInfo>, Settings.SettingsListener
{
    //region HgtRepo
    private boolean started = false;
    private static String logTag = "HgtRepo";
    /**
     * Prefix of the per-mode work tag; findMode strips it to recover the Mode, so
     * "HtgDownload_CACHE" gives CACHE.
     */
    private static String downloadPrefix = "HtgDownload_";
    /**
     * Prefix of the tag that carries the work creation time in epoch milliseconds, read back by
     * parseTimestamp for the timeout checks.
     */
    private static String timePrefix = "HgtTIME_";
    /**
     * Process-wide singleton created by lazyInstance; only getInstance also starts settings
     * observation.
     */
    private static HgtRepo instance;
    /**
     * Built on the first HTTPS connection to the matching host and reused by every later
     * connection.
     */
    private static SSLContext sslContext;
    /**
     * Refreshed at construction and on every settings change or reload; it gates debug logging
     * here and in the download worker.
     */
    private boolean verbose = false;

    /**
     * At most four decoded tiles keyed by origin, evicted by oldest access in cacheTile; every
     * read and write synchronizes on this map.
     */
    private final HashMap<DemTile.TileLatLng, HgtTile> memoryTiles = new HashMap<>();
    /**
     * Tiles with unfinished CACHE or CACHE_PRIORITY work; requestTile uses add() to detect a
     * duplicate request and onChanged removes the tile once its work finishes.
     */
    private HashSet<DemTile.TileLatLng> pendingTiles = new HashSet<>();
    /**
     * Decoded on demand; the red channel of each pixel encodes the UsgsWorldAreas value of one
     * one-degree tile.
     */
    private Bitmap worldAreasImage = null;

    /**
     * Runs initialization, user tile load, save and pruning, and enqueueWork on the private
     * thread.
     */
    private Handler workerHandler;
    /**
     * Main-looper handler, needed because LiveData.observeForever must be called on the main
     * thread, and used for coalesced UI notifications.
     */
    private Handler mainHandler;

    /**
     * Handled on workerHandler; the constructor queues it before OP_LOAD_USERTILES, so the looper
     * finishes initialization before reading the user map.
     */
    private final static int OP_INIT_MAIN = 501;
    private final static int OP_LOAD_USERTILES = 502;
    private final static int OP_SAVE_USERTILES = 503;
    private final static int OP_ERASE_EXCESSUSER_TILES = 504;
    /**
     * OP_NOTIFY_USERTILES and OP_INIT_WORK are handled on mainHandler, the other codes on
     * workerHandler.
     */
    private final static int OP_NOTIFY_USERTILES = 512;
    private final static int OP_INIT_WORK = 511;

    // Indica l'intenzione a caricare o scaricare un tile.
    // Per eliminare problemi di concorrenza tra il recupero del file da internet e il suo caricamento in memoria.
    private HashSet<DemTile.TileLatLng> loadingTiles = new HashSet<>();
    //endregion

    //region user tiles
    private HashMap<DemTile.TileLatLng, UserTile> userTiles = null;
    /**
     * Display names of the configured sources, index-aligned with the URLs from allSourceUrls
     * because both come from getHgtRepoSources in the same order; passed to the worker for
     * logging.
     */
    private String[] sourceNames = null;
    //endregion

    //region life-cycle
    private HgtRepo()
    {
        // Uses the static log level accessor because the settings listener is only registered
        // later, in startObserving.
        verbose = Settings.getLogLevel().isAtLeastMedium();
        if (verbose)
            Log.d(logTag, "INIT");

        HandlerThread worker = new HandlerThread("HgtRepoThread");
        worker.start();
        workerHandler = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // The load, save and erase cases first remove any copies of their message still
                // queued, so a burst of requests collapses into one run.
                switch (msg.what) {
                    case OP_INIT_MAIN:
                        initWork();
                        break;
                    case OP_LOAD_USERTILES:
                        workerHandler.removeMessages(OP_LOAD_USERTILES);
                        loadUserTiles();
                        break;
                    case OP_SAVE_USERTILES:
                        // Example: three scheduleSave calls within 100 ms queue three messages;
                        // the first to fire removes the other two and writes the file once.
                        workerHandler.removeMessages(OP_SAVE_USERTILES);
                        saveUserTiles();
                        break;
                    case OP_ERASE_EXCESSUSER_TILES:
                        workerHandler.removeMessages(OP_ERASE_EXCESSUSER_TILES);
                        eraseExcessUserTiles();
                        break;
                }
            }
        };
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case OP_INIT_WORK:
                        startFakeWork();
                        break;
                    case OP_NOTIFY_USERTILES:
                        mainHandler.removeMessages(OP_NOTIFY_USERTILES);
                        notifyUserTiles();
                        break;
                }
            }
        };

        // Both messages go to the same looper, so the world area image and WorkManager setup are
        // done before the user tile map is read.
        workerHandler.sendEmptyMessage(OP_INIT_MAIN);
        workerHandler.sendEmptyMessage(OP_LOAD_USERTILES);
    }

    /**
     * Returns the singleton and, the first time, registers it for settings changes and applies the
     * user tile limit; download workers use lazyInstance instead and so leave started false.
     */
    public static HgtRepo getInstance()
    {
        lazyInstance();
        if (!instance.started)
            instance.startObserving();

        return instance;
    }

    /**
     * Double-checked creation under the class lock; the constructor starts the worker thread and
     * queues initialization.
     */
    private static HgtRepo lazyInstance()
    {
        if (instance == null)
        {
            synchronized (HgtRepo.class)
            {
                if (instance == null)
                    instance = new HgtRepo();
            }
        }
        return instance;
    }

    /**
     * Synchronized together with the started check so concurrent getInstance callers register the
     * settings listener only once.
     */
    private synchronized void startObserving()
    {
        if (!started)
        {
            started = true;
            Settings.getInstance().addSettingsListener(this);
            checkUserTileLimit();
        }
    }
    //endregion

    //region init and polling
    private void initWork()
    {
        // Runs on the worker thread: loads the area image, initializes WorkManager when it reports
        // no instance, drops finished work records, then re-attaches observers to unfinished
        // downloads left from before a restart.
        loadWorldAreasImage();

        if (WorkManager.getInstance() == null)
            WorkManager.initialize(ARLabsApp.getAppContext(), new Configuration.Builder().build());
        WorkManager workManager = WorkManager.getInstance();
        try {
            // Waiting for pruneWork means reattachPendingWork below only sees records of work that
            // can still run; a failure is only logged.
            workManager.pruneWork().getResult().get();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The cache modes also refill pendingTiles, so requests made after a restart do not
        // enqueue the same tile twice.
        boolean cachePending = reattachPendingWork(Mode.CACHE_PRIORITY);
        cachePending |= reattachPendingWork(Mode.CACHE);

        boolean userPending = reattachPendingWork(Mode.USER);
        // When anything is still pending, the dummy work is started from the main thread as
        // described on startFakeWork.
        if (cachePending || userPending)
            // per far ripartire i lavori interrotti eventuali che marchino il tile in loading
            mainHandler.sendEmptyMessage(OP_INIT_WORK);
    }

    /** Avvia un job dummy, per ripristinare il service dopo un riavvio. Quando sara' in esecuzione, lui
     *  riaccodera' i lavori mancanti, andando cosi' ad attivare onChanged()
     */
    private void startFakeWork()
    {
        // REPLACE under the NONE tag keeps at most one dummy work queued however often
        // initialization runs.
        OneTimeWorkRequest fakeWork = buildFakeWorkRequest();
        WorkManager.getInstance().beginUniqueWork(
                Mode.NONE.getWorkTag(),
                ExistingWorkPolicy.REPLACE,
                fakeWork
        ).enqueue();

        if (verbose)
            Log.d(logTag, "Started Fake Work");
    }
    //endregion

    //region tile listener
    private ArrayList<WeakReference<TileListener>> tileListeners = new ArrayList<>();

    /**
     * Receives tiles requested in a cache mode, on the main thread from onChanged: the loaded
     * tile, or an EmptyTile when loading failed.
     */
    public interface TileListener {
        void onTileLoaded(DemTile tile);
    }

    /**
     * Listeners are held weakly, so the owner must keep its own reference; cleared entries are
     * dropped during notifyListeners.
     */
    public void addTileListener(TileListener listener)
    {
        synchronized (tileListeners) {
            tileListeners.add(new WeakReference<>(listener));
        }
    }
    //endregion

    //region UserTiles

    private void loadUserTiles() {
        // Double-checked under the instance lock so the map is read from disk once, by whichever
        // thread needs it first.
        if (userTiles == null)
            synchronized (this) {
                if (userTiles == null) {
                    try {
                        Context context = BarometerApp.getAppContext();
                        // Checking fileList first avoids an exception on first run, when nothing
                        // has been saved yet.
                        if (Arrays.asList(context.fileList()).contains("UserTiles.bin")) {
                            try (FileInputStream fis = context.openFileInput("UserTiles.bin");
                                 ObjectInputStream is = new ObjectInputStream(fis)) {
                                // InvalidClassException, thrown when stored classes no longer
                                // match, is ignored and other errors are logged; in every failing
                                // case the map starts empty below, so the method returns with
                                // userTiles non-null.
                                userTiles = (HashMap<DemTile.TileLatLng, UserTile>) is.readObject();
                            }
                        }
                    } catch (InvalidClassException ignore) {
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    if (userTiles == null)
                        userTiles = new HashMap<>();
                }
            }
    }

    /**
     * Serializes the whole map under its lock into app-private storage; if writing fails the file
     * is deleted, so the next load starts from an empty map instead of a partial stream.
     */
    private void saveUserTiles() {
        try (final FileOutputStream fileStream = BarometerApp.getAppContext().openFileOutput("UserTiles.bin", Context.MODE_PRIVATE)) {
            try (final ObjectOutputStream stream = new ObjectOutputStream(fileStream)) {
                synchronized (userTiles) {
                    stream.writeObject(userTiles);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BarometerApp.getAppContext().deleteFile("UserTiles.bin");
        }
    }

    /**
     * Delayed by 100 ms so several changes in a row coalesce into one write; does nothing while
     * the map has not been loaded.
     */
    private void scheduleSave() {
        if (userTiles != null)
            workerHandler.sendEmptyMessageDelayed(OP_SAVE_USERTILES, 100);
    }

    /**
     * Runs on the main thread; posts a sorted list of copies, and does nothing when no view model
     * is alive.
     */
    private void notifyUserTiles() {
        UserTilesViewModel notify = viewModelRef != null ? viewModelRef.get() : null;
        if (notify != null) {
            ArrayList<UserTile> user = new ArrayList<>();
            if (userTiles == null)
                loadUserTiles();

            synchronized (userTiles) {
                user.ensureCapacity(userTiles.size());
                for (Map.Entry<DemTile.TileLatLng, UserTile> entry : userTiles.entrySet()) {
                    // Copies keep the UI list independent of the entries that workers and tasks
                    // keep mutating; later changes appear only in the next posted list.
                    UserTile tile = new UserTile(entry.getValue());
                    user.add(tile);
                }
            }
            // Sorted by tile coordinates through UserTile.compareTo, giving the same order on
            // every refresh.
            Collections.sort(user);
            notify.userTileList.postValue(user);
        }
    }

    /**
     * Starts TileSizeTask for the one newly listed tile.
     */
    private void fetchTileSize(final DemTile.TileLatLng tile) {
        TileSizeTask task = new TileSizeTask();
        IntentUtils.executeTask(task, new DemTile.TileLatLng[]{tile});
    }

    /**
     * Fetches the remote size of a newly requested user tile with a HEAD request, stores it on the
     * entry, then asks the main thread to republish the list.
     */
    private class TileSizeTask extends AsyncTask<DemTile.TileLatLng, DemTile.TileLatLng, Void> {
        Context appContext;

        @Override
        protected Void doInBackground(DemTile.TileLatLng... tiles)
        {
            return fetchSize(tiles);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            appContext = ARLabsApp.getAppContext();
        }

        /**
         * Stores the size only while the tile is still listed, not yet acquired and without a
         * known size; a probe result of 0 or -1 is stored as -1.
         */
        protected Void fetchSize(DemTile.TileLatLng... tiles)
        {
            DemTile.TileLatLng tile = tiles[0];
            long size = remoteFileSize(tile);
            synchronized (userTiles) {
                UserTile userTile = userTiles.get(tile);
                if ((userTile != null) && (userTile.mState != UserTile.STATE_ACQUIRED) && (userTile.mFileSize <= 0)) {
                    if (size > 0)
                        userTile.mFileSize = size;
                    else
                        userTile.mFileSize = -1;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Delivered on the main thread; the OP_NOTIFY_USERTILES handler drops other queued
            // copies first.
            mainHandler.sendEmptyMessage(OP_NOTIFY_USERTILES);
        }
    }

    /**
     * Runs on the main thread from onChanged; cleared weak references are removed through the
     * iterator, which allows removal during traversal.
     */
    private void notifyListeners(DemTile tile)
    {
        synchronized (tileListeners)
        {
            Iterator<WeakReference<TileListener>> it = tileListeners.iterator();
            while (it.hasNext()) {
                TileListener listener = it.next().get();
                if (listener == null) {
                    it.remove();
                    continue;
                }
                listener.onTileLoaded(tile);
            }
        }
    }
    //endregion

    //region SettingReloaded
    private void loadSources() {
        // Rebuilt on every settings reload; buildWorkRequest fills it on demand if no reload has
        // happened yet.
        Sources[] sources = Settings.getInstance().getHgtRepoSources();
        sourceNames = new String[sources.length];
        for (int i = 0; i < sources.length; i++)
            sourceNames[i] = sources[i].toString();
    }

    @Override
    public void onSettingsReloaded() {
        verbose = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
        loadSources();
    }

    @Override
    public void onSettingsChanged(Settings.KeySettings key) {
        verbose = Settings.getInstance().getCurrentLogLevel().isAtLeastMedium();
        // Only a user level change can lift or impose the tile limit.
        if (key == Settings.KeySettings.UserLevel) {
            checkUserTileLimit();
        }
    }

    /**
     * Applies only to levels that are neither paid nor timer-or-paid. While the map is still
     * unloaded the count is unknown, so tooMany stays true and the worker thread loads the map and
     * checks again in eraseExcessUserTiles.
     */
    private void checkUserTileLimit() {
        Settings settings = Settings.getInstance();
        boolean unlimited = settings.getUserLevel().isPaid() || settings.getUserLevel().isTimerOrPaid();
        if (!unlimited) {
            boolean tooMany = true;
            if (userTiles != null) {
                synchronized (userTiles) {
                    tooMany = userTiles.size() > settings.getOfflineTilesMaxCount();
                }
            }
            if (tooMany)
                workerHandler.sendEmptyMessage(OP_ERASE_EXCESSUSER_TILES);
        }
    }

    /**
     * Runs on the worker thread; keeps the max most recently used user tiles and removes the rest
     * through removeUserTiles.
     */
    private void eraseExcessUserTiles() {
        Settings settings = Settings.getInstance();
        int max = settings.getOfflineTilesMaxCount();
        loadUserTiles();
        int size = 0;
        synchronized (userTiles) {
            size = userTiles.size();
        }
        if (size > max) {
            if (verbose)
                Log.d(logTag, "Erase exceding User Tiles");
            ArrayList<Pair<Long, DemTile.TileLatLng>> lastUsed = new ArrayList<>();
            synchronized (userTiles) {
                for (Map.Entry<DemTile.TileLatLng, UserTile> entry : userTiles.entrySet()) {
                    UserTile tile = entry.getValue();
                    // Tiles not yet acquired, or whose file is missing, get 0 and sort first, so
                    // they are removed before any acquired tile; acquired tiles rank by file
                    // modification time, which readZippedHgt refreshes on each read.
                    long lastModified = 0;
                    if (tile.mState == UserTile.STATE_ACQUIRED) {
                        File tfile = existingTileFile(tile.mTile);
                        if ((tfile != null) && tfile.exists())
                            lastModified = tfile.lastModified();
                    }
                    lastUsed.add(Pair.create(lastModified, entry.getKey()));
                }
            }
            Collections.sort(lastUsed, new Comparator<Pair<Long, DemTile.TileLatLng>>() {
                @Override
                public int compare(Pair<Long, DemTile.TileLatLng> l, Pair<Long, DemTile.TileLatLng> r) {
                    return Long.compare(l.first, r.first);
                }
            });
            // e' ordinata, toglie quelli di troppo
            if (lastUsed.size() > max) {
                // After the ascending sort the newest max entries sit at the end; clearing them
                // leaves only the excess. Example: 7 tiles with max 5 clear indices 2 to 6,
                // leaving the two oldest to remove.
                lastUsed.subList(lastUsed.size() - max, lastUsed.size()).clear();
                ArrayList<DemTile.TileLatLng> rem = new ArrayList<>();
                rem.ensureCapacity(lastUsed.size());
                for (int i = 0; i < lastUsed.size(); i++)
                    rem.add(lastUsed.get(i).second);
                removeUserTiles(rem);
            }
        }
    }

    //endregion

    //region keepCurrentTileInCache
    public static synchronized void keepCurrentTileInCache()
    {
        // Clears the memory cache except for the tile containing the last known location, which is
        // put back so the current position needs no new disk read.
        if (instance != null)
        {
            DemTile.TileLatLng toKeep = null;
            if (Status.get().lastLocation != null)
                toKeep = new DemTile.TileLatLng(Status.get().lastLocation);

            synchronized (instance.memoryTiles)
            {
                HgtTile keepTile = null;
                if (toKeep != null)
                    keepTile = instance.memoryTiles.get(toKeep);
                instance.memoryTiles.clear();
                if (keepTile != null)
                    instance.memoryTiles.put(toKeep, keepTile);
            }
        }
    }

    public static synchronized void clearMemoryCache() {
        if (instance != null) {
            synchronized (instance.memoryTiles) {
                instance.memoryTiles.clear();
            }
        }
    }
    //endregion

    //region USGS - WorldArea

    private enum UsgsWorldAreas {
        /**
         * Each value is a red-channel level of the world area bitmap; getWorldArea maps a pixel
         * back through fromNumVal.
         */
        NoData(0),
        Ocean(50),
        Africa(100),
        North_America(130),
        South_America(160),
        Australia(190),
        Eurasia(220),
        Islands(250);
        /**
         * Cached because values() allocates a new array on every call and fromNumVal runs on each
         * area lookup.
         */
        public static final UsgsWorldAreas[] values = values();

        private int numVal;

        UsgsWorldAreas(int val) {
            numVal = val;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Africa through Islands count as land; NoData and Ocean do not, so usgsUrl gives an empty
         * URL for them.
         */
        public boolean isLand() {
            return numVal >= Africa.numVal;
        }

        /**
         * A level matching no constant, for example 75, yields NoData.
         */
        public static UsgsWorldAreas fromNumVal(int val) {
            for (UsgsWorldAreas area : values) {
                if (area.getNumVal() == val)
                    return area;
            }
            return NoData;
        }
    }

    /**
     * Synchronized so concurrent callers decode the bitmap once; a decoding failure leaves it null
     * and the next getWorldArea call tries again.
     */
    private void loadWorldAreasImage()
    {
        try {
            synchronized (this) {
                if (worldAreasImage == null) {
                    Context context = ARLabsApp.getAppContext();
                    Resources resources = context.getResources();
                    worldAreasImage = BitmapFactory.decodeResource(resources, R.drawable.usgs_worldarea_tiles);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one pixel per one-degree tile; returns NoData when the image is unavailable or the
     * coordinates fall outside it.
     */
    private UsgsWorldAreas getWorldArea(final DemTile.TileLatLng tile) {
        if (worldAreasImage == null)
            loadWorldAreasImage();

        if (worldAreasImage == null) {
            Log.d(logTag, "UsgsWorldArea invalid image");
            return UsgsWorldAreas.NoData;
        }

        final int lonShift = 180;
        final int latShift = 89;
        // Column counts from longitude -180 and row from latitude 89 downwards. Example: a tile at
        // latitude 45, longitude 7 reads pixel x = 187, y = 44; latitude -90 maps to row 179.
        int x = (int) tile.mLon + lonShift;
        int y = latShift - (int) tile.mLat;
        UsgsWorldAreas result = UsgsWorldAreas.NoData;
        if ((x >= 0) && (x < worldAreasImage.getWidth()) && (y >= 0) && (y < worldAreasImage.getHeight()))
            result = UsgsWorldAreas.fromNumVal(Color.red(worldAreasImage.getPixel(x, y)));
        else
            Log.d(logTag, "UsgsWorldArea out of range parameter: " + tile.toString());
        return result;
    }
    //endregion

    //region HGT File
    private static ShortBuffer readHgtBuffer(InputStream is, int size) throws Exception
    {
        // Reads exactly size bytes and exposes them as big-endian 16-bit samples; a non-positive
        // size, such as -1 from a zip entry with unknown size, is rejected at once.
        if (size <= 0)
            throw new Exception(String.format("Hgt file size not valid (%d)", size));

        ByteBuffer data = ByteBuffer.allocate(size);
        ReadableByteChannel reader = Channels.newChannel(is);
        long past = 0;
        do {
            int count = reader.read(data);
            if (count == -1)
                break;

            // A read returning zero bytes opens a 500 ms window; a later zero read after more than
            // 500 ms ends the loop, while any read with data resets the window.
            if (count == 0) {
                long present = SystemClock.elapsedRealtime();
                if ((past != 0) && (present - past > 500)) {
                    Log.d(logTag, "Unzipping timed out");
                    Crashlytics.log("Unzipping timed out");
                    break;
                }
                past = present;
            }
            else
                past = 0;
        } while (data.hasRemaining());
        // Both a timeout and an early end of stream leave bytes missing and end up here.
        if (data.hasRemaining())
            throw new Exception(String.format("Hgt file incomplete (expected sixe: %d)", size));

        // flip limits the buffer to the bytes read, so the short view holds size / 2 samples, for
        // example 5 values from 10 bytes.
        data.flip();
        return data.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
    }

    /**
     * Decodes the first entry of the tile's zip from whichever directory holds it, then touches
     * the file's modification time, which eraseExcessUserTiles uses as the last-use time.
     */
    private static HgtTile readZippedHgt(final DemTile.TileLatLng tile) throws Exception
    {
        File file = existingTileFile(tile);
        if (file == null)
            throw new Exception("ZippedHgtReadFail: No file found");

        ZipInputStream zip = null;
        ShortBuffer data = null;
        try {
            zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            ZipEntry entry = zip.getNextEntry();
            if (entry != null)
                data = readHgtBuffer(zip, (int) entry.getSize());

            // Closed and nulled inside the try so the finally block closes the stream only when an
            // exception skipped this point.
            zip.close();
            zip = null;
            file.setLastModified(System.currentTimeMillis());
        } finally {
            if (zip != null)
                zip.close();
        }

        if (data == null)
            throw new Exception("ZippedHgtReadFail: No data extracted");

        return new HgtTile(tile, data);
    }

    // La cache puo' gestire fino a 4 HGT tiles.
    private void cacheTile(HgtTile hgt)
    {
        // Inserts first and then, if the map holds five tiles, evicts the one with the smallest
        // lastAccessMs among all five.
        synchronized (memoryTiles)
        {
            memoryTiles.put(hgt.origin, hgt);
            if (memoryTiles.size() > 4)
            {
                HgtTile oldest = null;
                for (Map.Entry<DemTile.TileLatLng, HgtTile> entry : memoryTiles.entrySet())
                {
                    if ((oldest == null) || (entry.getValue().lastAccessMs < oldest.lastAccessMs))
                        oldest = entry.getValue();
                }
                memoryTiles.remove(oldest.origin);
            }
        }
    }
    //endregion

    //region HTTP/HTTPS Connection Handling
    private static HttpURLConnection openSecureConnection(final URL url) throws IOException
    {
        // For HTTPS to a host containing the fixed domain, installs a socket factory from an
        // SSLContext built by NetworkUtils.createSslContext from a named certificate; if no
        // context can be built the platform default stays. Other connections are returned
        // unchanged.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if ((connection instanceof HttpsURLConnection) && url.getHost().contains("amazonaws.com"))
        {
            if (sslContext == null)
            {
                // Double-checked under the class lock so concurrent downloads build the context
                // once.
                synchronized (HgtRepo.class)
                {
                    if (sslContext == null)
                        sslContext = NetworkUtils.createSslContext("aws_cert.crt");
                }
            }
            if (sslContext != null)
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }
    //endregion

    //region File Deletion
    private void discardTile(final DemTile.TileLatLng tile)
    {
        // Ricomincia da capo il download
        File file = existingTileFile(tile);
        // Only when a file exists: deletes it so a later request downloads it again, marks a
        // listed user tile as failed, and counts a soft failure in the blacklist, which from the
        // third failure blocks cache requests for five days.
        if (file != null)
        {
            file.delete();
            synchronized (userTiles) {
                UserTile userTile = userTiles.get(tile);
                if (userTile != null) {
                    userTile.mState = UserTile.STATE_FAILURE;
                    scheduleSave();
                }
            }
            Status.get().mHgtTilesBlackList.recordFailure(tile);
        }
    }
    //endregion

    //region File Naming
    /// Costruisce il nome del file a partire dal nome del tile, seguito da .hgt.zip
    public static String zipFileName(DemTile.TileLatLng tile) {
        return tile.toTileName() + ".hgt.zip";
    }

    /**
     * Same name without the dot before hgt.zip; used only by usgsUrl.
     */
    public static String alternateFileName(final DemTile.TileLatLng tile) {
        return tile.toTileName() + "hgt.zip";
    }
    //endregion

    //region Tile Loading
    /// Fornisce un tile a quota costante per le aree oceaniche
    private DemTile createFallbackTile(DemTile.TileLatLng tile)
    {
        // Two areas get fixed elevations: the box of latitude 36 to 48 and longitude 46 to 55 gets
        // -29.0, and the single tile at 47, -87 gets 179.0; every other ocean tile uses
        // ConstantTile's default.
        if ((tile.mLat >= 36.0) && (tile.mLat < 48.0) && (tile.mLon >= 46.0) && (tile.mLon < 55.0))
            return new ConstantTile(tile, -29.0);
        if ((tile.mLat == 47.0) && (tile.mLon == -87.0))
            return new ConstantTile(tile, 179.0);
        // altrimenti aree oceaniche
        return new ConstantTile(tile);
    }

    // Carica da disco
    private HgtTile loadFromDisk(DemTile.TileLatLng tile) {
        // On success caches the tile and clears its blacklist entry; on any read error discards
        // the file so a later request downloads it again, and returns null.
        HgtTile tileImage = null;
        try {
            tileImage = readZippedHgt(tile);
            if (tileImage != null) {
                cacheTile(tileImage);
                Status.get().mHgtTilesBlackList.removeTile(tile);
            }
        } catch (Exception e) {
            if (verbose)
                Log.d(logTag, "Failed to readHgtFile");

            BarometerApp.getInstance().logEvent("Log_HgtRepo", "ReadHgt");
            e.printStackTrace();
            Crashlytics.log(String.format("Reading elevation file: %s", zipFileName(tile)));
            Crashlytics.logException(e);
            // Riprovera' dopo averlo rimosso
            discardTile(tile);
        }

        return tileImage;
    }

    /**
     * Never starts a download: null means the caller must use requestTile. Memory hits return at
     * once; ocean tiles get a constant tile that is not cached; land tiles are read only when a
     * file exists; NoData tiles return null.
     */
    public DemTile getTile(final DemTile.TileLatLng tile) {
        DemTile destTile = null;
        synchronized (memoryTiles)
        {
            destTile = memoryTiles.get(tile);
        }
        if (destTile == null)
        {
            // Individua se e' un tile di terra od oceano prima di provare a caricarlo dal disco
            UsgsWorldAreas location = getWorldArea(tile);
            if (location == UsgsWorldAreas.Ocean)
                destTile = createFallbackTile(tile);
            else if (location != UsgsWorldAreas.NoData)
            {
                File currentFile = existingTileFile(tile);
                if (currentFile != null)
                {
                    if (verbose)
                        Log.d(logTag, "Loading from disk Tile: " + tile.toTileName());
                    destTile = loadFromDisk(tile);
                }
                else if (verbose)
                    Log.d(logTag, "Requested not present Tile: " + tile.toTileName());
            }
            else
                Log.w(logTag, "Requested Tile " + tile.toTileName() + " with NO DATA");
        }
        return destTile;
    }
    //endregion

    //region PENDING WORK
    private static String findTileName(Set<String> tags) {
        // Falls back to "NOTILE" for logging when no tag parses as a tile.
        DemTile.TileLatLng tile = findTile(tags);
        return (tile != null) ? tile.toTileName() : "NOTILE";
    }

    /**
     * Returns the first tag that parses as a tile; download requests carry the tile name tag added
     * in buildWorkRequest, while the dummy work has none and gives null.
     */
    private static DemTile.TileLatLng findTile(Set<String> tags) {
        for (String tag : tags) {
            DemTile.TileLatLng tile = DemTile.TileLatLng.parse(tag);
            if (tile != null)
                return tile;
        }
        return null;
    }

    /**
     * Work without a mode tag, or with an unknown suffix, gives NONE, which uses no cache.
     */
    private static Mode findMode(Set<String> tags) {
        for (String tag : tags)
        {
            if (tag.startsWith(downloadPrefix))
            {
                return Mode.parse(tag.substring(downloadPrefix.length()));
            }
        }
        return Mode.NONE;
    }

    private static String newTimeTag() {
        return timePrefix + Long.toString(System.currentTimeMillis());
    }

    // Ritorna l'orario di creazione del work in millisecondi
    private static long parseTimestamp(Set<String> tags) {
        // Reads the first time tag; a malformed number or a missing tag yields 0, which isExpired
        // treats as never expiring.
        for (String tag : tags)
        {
            if (tag.startsWith(timePrefix))
            {
                try {
                    return Long.parseLong(tag.substring(timePrefix.length()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
    //endregion

    //region Work Requests
    private OneTimeWorkRequest buildFakeWorkRequest() {
        // Carries only the NONE tag and needs a connected network, the same constraint as the real
        // downloads.
        Data.Builder dataBuilder = new Data.Builder();
        Data data = dataBuilder.build();

        Constraints.Builder constraintBuilder = new Constraints.Builder();
        Constraints constraints = constraintBuilder
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HtgFakeWorker.class).addTag(Mode.NONE.getWorkTag());
        OneTimeWorkRequest request = builder
                .setConstraints(constraints)
                .keepResultsForAtLeast(1, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        return request;
    }

    private OneTimeWorkRequest buildWorkRequest(final DemTile.TileLatLng tile, Mode mode) {
        // Fills source names on demand when no settings reload has done so yet.
        if (sourceNames == null)
            loadSources();
        String tileName = tile.toTileName();
        String[] urls = allSourceUrls(tile);
        File destFile = tileFileFor(tile, mode);
        // The download target depends on mode: the internal directory for USER, the cache
        // directory otherwise.
        Data data = HtgDownloadWorker.buildInputData(urls, sourceNames, destFile.getPath(), tile);

        Constraints.Builder constraintBuilder = new Constraints.Builder();
        Constraints constraints = constraintBuilder
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Three tags: the tile name for findTile, the mode tag for reattachPendingWork and
        // findMode, and the creation time for isTimedOut.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HtgDownloadWorker.class).addTag(tileName);
        OneTimeWorkRequest request = builder
                .addTag(mode.getWorkTag())
                .addTag(newTimeTag())
                .setConstraints(constraints)
                .keepResultsForAtLeast(1, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        return request;
    }
    //endregion

    //region Public Interface
    public boolean requestTile(final DemTile.TileLatLng tile, Mode mode) {
        // Returns true when the tile is already being fetched or its download is being enqueued,
        // and false only for a blacklisted cache request. A USER request needs the user map to be
        // loaded already.
        boolean isDownloading = false;
        boolean blacklisted;
        if (mode == Mode.USER) {
            synchronized (userTiles) {
                UserTile userTile = userTiles.get(tile);
                // A failed user tile does not count as downloading, so requesting it again
                // enqueues a new download; an existing entry keeps its state until the work
                // reports.
                isDownloading = (userTile != null) && (userTile.mState != UserTile.STATE_FAILURE);
                if (userTile == null) {
                    userTile = new UserTile(tile);
                    userTile.mState = UserTile.STATE_ENQUEUED;
                    userTiles.put(tile, userTile);

                    // The size probe runs only for entries added here.
                    fetchTileSize(tile);
                }
            }
            // User requests bypass the blacklist.
            blacklisted = false;
        } else {
            blacklisted = Status.get().mHgtTilesBlackList.isBlacklisted(tile);
            if (blacklisted && verbose)
                Log.d(logTag, "Requested download of BLACKLISTED Tile: " + tile.toTileName());

            // controlla se c'e' gia' un download pendente
            if (!blacklisted)
                synchronized (pendingTiles)
                {
                    // add returns false when the tile is already pending, which marks a duplicate
                    // request.
                    isDownloading = !pendingTiles.add(tile);
                }
        }

        if (isDownloading) {
            if (verbose)
                Log.d(logTag, "Requested already downloading Tile: " + tile.toTileName());

            return true;
        }

        if (!blacklisted) {
            if (verbose)
                Log.d(logTag, "Requested download of Tile: " + tile.toTileName() + " Mode: " + mode.getWorkTag());

            // Accoda il lavoro nel thread di lavoro
            workerHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    enqueueWork(tile, mode);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Drops the entries first, schedules a save and republishes the list, then handles files; with
     * the entries gone, currentTileFile resolves these tiles to the cache directory.
     */
    public void removeUserTiles(final List<DemTile.TileLatLng> toRemove) {
        DemTile.TileLatLng currentTile;
        if (Status.get().lastLocation != null)
            currentTile = new DemTile.TileLatLng(Status.get().lastLocation);
        else
            currentTile = null;

        synchronized (userTiles) {
            String removeNames = new String();
            for (DemTile.TileLatLng tile : toRemove) {
                UserTile user = userTiles.get(tile);
                if (user != null) {
                    userTiles.remove(tile);
                    if (verbose)
                        removeNames += " " + tile.toTileName();
                }
            }
            if (verbose)
                Log.d(logTag, "Removed User Tiles:" + removeNames);
            scheduleSave();
            mainHandler.sendEmptyMessage(OP_NOTIFY_USERTILES);
        }

        for (final DemTile.TileLatLng tile : toRemove) {
            final File tfile = internalTileFile(tile);
            // The tile under the last known location is moved to the cache directory so it stays
            // usable; any file still in the internal directory, including one whose move failed,
            // is then deleted.
            if (tfile.exists()) {
                // sposta il file nella cache se e' il tile corrente
                if (currentTile != null && currentTile.equals(tile))
                    IoUtils.moveFile(tfile, cacheTileFile(tile));
                if (tfile.exists())
                    tfile.delete();
            }
        }
    }
    //endregion

    //region Work Scheduling
    private static boolean isExpired(Set<String> tags, long timeout) {
        // A timestamp of 0, from a missing or bad tag, or a non-positive timeout never expires.
        if (timeout > 0) {
            long timestamp = parseTimestamp(tags);
            long current = System.currentTimeMillis();
            if ((timestamp > 0) && ((current - timestamp) > timeout))
                return true;
        }
        return false;
    }

    /**
     * Example: CACHE work tagged at time T is expired when it runs after T plus 5 minutes;
     * CACHE_PRIORITY allows 12 hours, and USER and NONE never expire.
     */
    private static boolean isTimedOut(Mode mode, Set<String> tags)
    {
        switch (mode) {
            case CACHE_PRIORITY:
                return isExpired(tags, 12 * 60 * 60 * 1000L);
            case CACHE:
                return isExpired(tags, 5 * 60 * 1000L);
            default:
                break;
        }
        return false;
    }

    private boolean reattachPendingWork(Mode mode) {
        List<WorkInfo> workInfos;
        // Blocks on the WorkManager query, which is why it runs on the worker thread; returns true
        // when at least one unfinished work with a tile tag was found.
        String strmode = mode.getWorkTag();

        WorkManager workManager = WorkManager.getInstance();
        boolean found = false;
        try {
            // Otteniamo WorkInfo dei job da eseguire
            workInfos = workManager.getWorkInfosByTag(strmode).get();
            if (workInfos == null)
                return false;

            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                DemTile.TileLatLng workTile = findTile(workInfo.getTags());
                if (workTile != null) {
                    if (verbose)
                        Log.d(logTag, String.format("Pending work of Tile: %s (%s) [%s]", workTile.toTileName(), state.toString(), mode.toString()));
                    // i job da eseguire e in esecuzione non devono essere riaccodati
                    if (!state.isFinished())
                    {
                        // Se abbiamo ritrovato un work pendente dalla ripartenza dell'app, lo riagganciamo.
                        observeWorkSafely(workInfo.getId());

                        // aggiorna pending tile con lo stato iniziale
                        if (mode.usesCache())
                            synchronized (pendingTiles)
                            {
                                pendingTiles.add(workTile);
                            }
                        if (verbose)
                            Log.d(logTag, "Initial register to pending downloading of Tile: " + workTile.toTileName());

                        found = true;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return found;
    }

    /**
     * LiveData of each observed work by id; an entry is removed in onChanged when its work
     * finishes.
     */
    HashMap<UUID, LiveData<WorkInfo>> workLiveData = new HashMap<>();

    private void observeWork(UUID uuid)
    {
        LiveData<WorkInfo> liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(uuid);
        if (liveData != null)
        {
            workLiveData.put(uuid, liveData);
            liveData.observeForever(this);
        }
    }

    private void observeWorkSafely(UUID uuid)
    {
        // observeForever must run on the main thread, so calls from the worker thread are posted
        // to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper())
            observeWork(uuid);
        else
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observeWork(uuid);
                }
            });
    }

    private void enqueueWork(final DemTile.TileLatLng workTile, final Mode mode) {
        String tileName = workTile.toTileName();

        // Creiamo il WorkRequest
        OneTimeWorkRequest request = buildWorkRequest(workTile, mode);

        // CACHE_PRIORITY work is unique per tile name, so KEEP ignores a request while one for the
        // same tile is unfinished; CACHE and USER each form one chain under their mode tag, and
        // APPEND runs their works one after another.
        switch (mode)
        {
            case CACHE_PRIORITY:
                WorkManager.getInstance().enqueueUniqueWork(tileName, ExistingWorkPolicy.KEEP, request);
                break;
            case CACHE:
                WorkManager.getInstance().enqueueUniqueWork(mode.getWorkTag(), ExistingWorkPolicy.APPEND, request);
                break;
            case USER:
                WorkManager.getInstance().enqueueUniqueWork(mode.getWorkTag(), ExistingWorkPolicy.APPEND, request);
                // Persists the ENQUEUED entry that requestTile added.
                scheduleSave();
                break;
        }

        // Observing right after enqueueing lets onChanged follow the work from ENQUEUED to its
        // final state.
        observeWorkSafely(request.getId());
        if (verbose)
            Log.d(logTag, "Register to pending downloading of Tile: " + tileName);
    }
    //endregion

    //region Destination File
    public static File internalDemDir() {
        return new File(ARLabsApp.getAppContext().getFilesDir(), "dem");
    }

    /**
     * Uses the external cache only when external storage is mounted or not removable; otherwise
     * returns null and demDir falls back to the internal cache.
     */
    public static File externalDemDir() {
        File externalDemDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            externalDemDir = new File(ARLabsApp.getAppContext().getExternalCacheDir(), "dem");
        return externalDemDir;
    }

    public static File cacheDemDir() {
        return new File(ARLabsApp.getAppContext().getCacheDir(), "dem");
    }

    public static File demDir() {
        File externalDemDir = externalDemDir();
        if (externalDemDir == null)
            externalDemDir = cacheDemDir();

        return externalDemDir;
    }

    private static File internalTileFile(DemTile.TileLatLng tile) {
        return new File(internalDemDir(), zipFileName(tile));
    }

    private static File cacheTileFile(DemTile.TileLatLng tile) {
        return new File(demDir(), zipFileName(tile));
    }

    private File currentTileFile(DemTile.TileLatLng tile) {
        // Final location of a tile: the internal directory when it is in the user list at the time
        // of the call, the cache directory otherwise; the worker moves finished downloads here.
        boolean atInternal;
        synchronized (userTiles) {
            atInternal = userTiles.get(tile) != null;
        }

        return atInternal ? new File(internalDemDir(), zipFileName(tile)) : new File(demDir(), zipFileName(tile));
    }

    private static File tileFileFor(DemTile.TileLatLng tile, Mode mode) {
        // Initial download target taken from the request's mode; it can differ from
        // currentTileFile when the user list changes while the work waits.
        return (mode == Mode.USER) ? new File(internalDemDir(), zipFileName(tile)) : new File(demDir(), zipFileName(tile));
    }

    //endregion

    //region Public Types
    public enum Mode {
        NONE,
        CACHE_PRIORITY,
        CACHE,
        USER;

        /**
         * Cache modes feed pendingTiles, tile listeners and the memory cache preload; USER and
         * NONE do not.
         */
        public boolean usesCache() {
            return (this == CACHE) || (this == CACHE_PRIORITY);
        }

        /**
         * Example: USER gives "HtgDownload_USER", the tag under which all user downloads are
         * chained.
         */
        public String getWorkTag() {
            return downloadPrefix + toString();
        }

        /**
         * Unknown text falls back to NONE instead of throwing.
         */
        public static Mode parse(String str) {
            try {
                return valueOf(str);
            } catch (Exception e) {
                return Mode.NONE;
            }
        }
    }

    public enum Sources {
        USGS,
        OwnServer,
        OwnS3Server
    }
    //endregion

    //region SRTM3 URLs
    private String sourceUrl(final DemTile.TileLatLng tile, Sources source)
    {
        return urlForSource(null, tile, source);
    }

    private String urlForSource(UsgsWorldAreas area, final DemTile.TileLatLng tile, Sources source)
    {
        // A passed area avoids a second bitmap lookup, while null triggers getWorldArea; sources
        // without a URL builder give null.
        switch (source) {
            case USGS:
                return usgsUrl(area != null ? area : getWorldArea(tile), tile);
            case OwnServer:
                return ownServerUrl(area != null ? area : getWorldArea(tile), tile);
            case OwnS3Server:
                return s3Url(tile);
            default:
                break;
        }
        return null;
    }

    private String[] allSourceUrls(final DemTile.TileLatLng tile) {
        // Entries follow the configured source order, matching sourceNames; the area is looked up
        // once for all sources.
        Sources[] sources = Settings.getInstance().getHgtRepoSources();
        String results[] = new String[sources.length];

        UsgsWorldAreas area = getWorldArea(tile);

        for (int i = 0; i < sources.length; ++i)
            results[i] = urlForSource(area, tile, sources[i]);

        return results;
    }

    private String primarySourceUrl(final DemTile.TileLatLng tile) {
        // The HEAD size probe uses only the first configured source.
        Sources source = Settings.getInstance().getHgtRepoSources()[0];
        return sourceUrl(tile, source);
    }

    private static String usgsUrl(UsgsWorldAreas area, final DemTile.TileLatLng tile)
    {
        // Non-land areas give an empty URL; otherwise the area name fills the resource prefix and
        // the tile file name is appended.
        if (!area.isLand())
            return "";

        final double usgsAlternateLat = 55;
        String pref = String.format(ARLabsApp.getAppContext().getResources().getString(R.string.elevation_usgs_srtm3), area.toString());
        // In Nord America sopra i 55 gradi il nome del file non ha il punto prima di hgt.zip
        String name = (area == UsgsWorldAreas.North_America) && (tile.mLat >= usgsAlternateLat) ? alternateFileName(tile) : zipFileName(tile);
        return pref + name;
    }

    private static String ownServerUrl(UsgsWorldAreas area, final DemTile.TileLatLng tile) {
        Settings settings = Settings.getInstance();
        // Formats latitude, longitude, area name and a SecretKeyStore key into the configured
        // server path, with a null locale so no localization is applied to the numbers; null when
        // no server URL is set.
        String serverUrl = settings.getHgtOwnServerUrl();
        if (serverUrl != null) {
            Resources resources = ARLabsApp.getAppContext().getResources();
            String format = resources.getString(R.string.elevation_ownserver_srtm3_format);
            SecretKeyStore keystore = SecretKeyStore.getInstance();
            String key = keystore.getKey(2);
            return serverUrl + String.format((Locale) null, format, tile.mLat, tile.mLon, area.toString(), key);
        } else
            return null;
    }

    private static String s3Url(final DemTile.TileLatLng tile) {
        Settings settings = Settings.getInstance();
        // Joins the server URL, a SecretKeyStore key and the tile file name with a slash; null
        // when no server URL is set.
        String serverUrl = settings.getHgtOwnS3ServerUrl();
        if (serverUrl != null) {
            SecretKeyStore keystore = SecretKeyStore.getInstance();
            String key = keystore.getKey(3);
            return serverUrl + key + "/" + zipFileName(tile);
        } else
            return null;
    }

    private static File existingTileFile(final DemTile.TileLatLng tile) {
        // Searches internal, then external, then cache, so a user copy wins over a cached one;
        // null when no copy exists.
        final String nameTile = zipFileName(tile);
        File toRead = new File(internalDemDir(), nameTile);
        if (toRead.exists())
            return toRead;
        toRead = new File(externalDemDir(), nameTile);
        if (toRead.exists())
            return toRead;
        toRead = new File(cacheDemDir(), nameTile);
        if (toRead.exists())
            return toRead;

        return null;
    }

    private long remoteFileSize(final DemTile.TileLatLng tile)
    {
        String serviceUrl = primarySourceUrl(tile);
        return probeContentLength(serviceUrl);
    }

    private static long probeContentLength(String serviceUrl) {
        HttpURLConnection urlConnection = null;
        // HEAD request with 3 s timeouts; returns -1 on a host mismatch, a non-zip type, a status
        // other than 200 or an I/O error, 0 when the server sends no length, otherwise the length.
        try {
            URL url = new URL(serviceUrl);
            urlConnection = openSecureConnection(url);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(3_000);
            urlConnection.setReadTimeout(3_000);
            if (!url.getHost().equals(urlConnection.getURL().getHost()) || !isZipContentType(urlConnection.getContentType()))
                return -1;
            long fileSize = urlConnection.getContentLength();
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                if (fileSize <= 0)
                    fileSize = 0;
            } else
                fileSize = -1;

            return fileSize;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return -1;
    }
    //endregion

    //region Download
    private static File createTempTile() throws IOException {
        ARLabsApp app = ARLabsApp.getInstance();
        // Costruisce il tile con un nome temporaneo
        File newFile = File.createTempFile("DownloadingTile", ".hgt.zip", app.getTempDir());
        newFile.deleteOnExit();
        return newFile;
    }

    private static boolean isZipContentType(String contentType) {
        // Only these two types count as tile data; anything else is treated as an error body in
        // downloadTile.
        return (contentType != null)
                && (contentType.equals("application/octet-stream") || contentType.equals("application/zip"));
    }

    /**
     * Downloads into a temp file and moves it to destFile. AlreadyPresent when destFile exists,
     * LocalDisk_Fail when the directory or the move fails, Redirected on a host change,
     * Download_Fail on a non-zip answer or exception, Download_Interrupted when the listener stops
     * it, Downloaded otherwise.
     */
    private static HgtResult downloadTile(String serviceUrl, File destFile, String srcName, ProgressListener listener) {
        HttpURLConnection urlConnection = null;
        FileOutputStream fileStream = null;
        ReadableByteChannel channel = null;
        File tempFile = null;
        try {
            // Created before any check so the finally block can always remove it.
            tempFile = createTempTile();

            if (destFile.exists() && !destFile.isDirectory())
                return HgtResult.AlreadyPresent;

            File destDir = destFile.getParentFile();
            // mkdirs returns false for an existing directory, so isDirectory decides whether that
            // is a failure.
            if (!destDir.mkdirs() && !destDir.isDirectory())
                return HgtResult.LocalDisk_Fail;

            // Apre gli stream per il download
            URL url = new URL(serviceUrl);
            urlConnection = openSecureConnection(url);
            if (!url.getHost().equals(urlConnection.getURL().getHost()))
                return HgtResult.Redirected;

            String contentType = urlConnection.getContentType();
            if (!isZipContentType(contentType)) {
                // The body of a non-zip answer is read as text only to log it.
                String answer = NetworkUtils.readStreamToString(urlConnection.getInputStream());
                urlConnection.disconnect();
                urlConnection = null;
                BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "Download").putParam("Source", srcName).addParam("File", destFile.getName()).send();
                Crashlytics.log("QUERY: " + srcName + " " + destFile.getName());
                Crashlytics.log("ANSWER: "+answer);
                Crashlytics.logException(new Exception("HgtRepo_DownloadFail"));
                Log.w(logTag, "Query error (" + srcName + " " + destFile.getName() + ") : " + answer);
                return HgtResult.Download_Fail;
            }

            long contentSize = urlConnection.getContentLength();
            channel = Channels.newChannel(urlConnection.getInputStream());
            fileStream = new FileOutputStream(tempFile);

            boolean listenerAbort = false;
            long position = 0, transferred = 0;

            do {
                // Copies up to 64 KiB per step at the current file position; a step of 0 bytes
                // ends the loop as end of stream.
                transferred = fileStream.getChannel().transferFrom(channel, position, 64 * 1024);
                position += transferred;
                // Example: with contentSize 2,000,000 and 655,360 bytes written the listener gets
                // 32.768; the value is capped at 100 and is NaN when the length is unknown.
                if (listener != null)
                    listenerAbort = !listener.onProgress((contentSize > 0) ? Math.min(100, 100.f * position / contentSize) : Float.NaN);

            } while ((transferred > 0) && !listenerAbort);

            // Streams are closed and nulled before the move so the file is complete on disk and
            // the finally block does not close them again.
            urlConnection.disconnect();
            urlConnection = null;
            channel.close();
            channel = null;
            fileStream.close();
            fileStream = null;

            // Ora che abbiamo il file, lo spostiamo nella sua locazione definitiva.
            if (transferred <= 0) {
                // A last step of 0 means the stream ended rather than the listener aborting.
                return IoUtils.moveFile(tempFile, destFile) ? HgtResult.Downloaded : HgtResult.LocalDisk_Fail;
            }

            // Se abbiamo abortito allora il file va eliminato
            tempFile.delete();
            return HgtResult.Download_Interrupted;
        } catch (Exception e) {
            e.printStackTrace();
            BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "Download").putParam("Source", srcName).addParam("File", destFile.getName()).send();
            BarometerApp.getInstance().logEvent("Log_HgtRepo", "Download");
            Crashlytics.log("QUERY: " + srcName + " " + destFile.getName());
            Crashlytics.log("EXCEPTION: "+e.getMessage());
            Crashlytics.logException(e);
            return HgtResult.Download_Fail;
        } finally {
            try {
                if ((channel != null) && channel.isOpen())
                    channel.close();
                if (fileStream != null)
                    fileStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
                // Whatever did not reach destFile is removed; deleteOnExit does not run on Android.
                if (tempFile != null)
                    tempFile.delete();
            } catch (Exception ignored) {}
        }
    }
    //endregion

    //region Worker
    private WeakReference<UserTilesViewModel> viewModelRef;

    /**
     * Held weakly by the repo through viewModelRef, so notifyUserTiles does nothing once the view
     * model is gone; each value it exposes is a fresh sorted copy.
     */
    public static class UserTilesViewModel extends ViewModel {
        private MutableLiveData<ArrayList<UserTile>> userTileList = new MutableLiveData<>();

        /**
         * The repo publishes the user tile list to the newest view model, starting at once.
         */
        public UserTilesViewModel() {
            HgtRepo repo = getInstance();
            repo.viewModelRef = new WeakReference<>(this);
            repo.mainHandler.sendEmptyMessage(OP_NOTIFY_USERTILES);
        }

        public LiveData<ArrayList<UserTile>> getUserTileList() {
            return userTileList;
        }
    }

    /**
     * Maps the work state to a UserTile state for listed tiles and returns whether the tile was
     * listed. A SUCCEEDED work carries its outcome in Out_Result: SUCCESS gives ACQUIRED, FAILURE
     * gives FAILURE, and RETRY or SKIPPED leave the state unchanged.
     */
    private boolean updateUserTileState(DemTile.TileLatLng tile, WorkInfo workInfo) {
        int userState = UserTile.STATE_NONE;
        loadUserTiles();
        synchronized (userTiles) {
            UserTile userTile = userTiles.get(tile);
            if (userTile != null) {
                switch (workInfo.getState()) {
                    case BLOCKED:
                    case ENQUEUED:
                        userState = UserTile.STATE_ENQUEUED;
                        break;
                    case RUNNING:
                        userState = UserTile.STATE_DOWNLOADING;
                        break;
                    case SUCCEEDED: {
                        HtgDownloadWorker.DownloadResult result = HtgDownloadWorker.readResult(workInfo.getOutputData());
                        userState = (result == HtgDownloadWorker.DownloadResult.SUCCESS) ? UserTile.STATE_ACQUIRED : ((result == HtgDownloadWorker.DownloadResult.FAILURE) ? UserTile.STATE_FAILURE : userState);
                        break;
                    }
                    case CANCELLED:
                    case FAILED:
                    default:
                        userState = UserTile.STATE_FAILURE;
                        break;
                }
                // Only a real change updates the entry; the size is read from the file the worker
                // reports, and the UI refresh is delayed 100 ms so bursts collapse.
                if ((userState != UserTile.STATE_NONE) && (userState != userTile.mState)) {
                    userTile.mState = userState;
                    if (userTile.mState == UserTile.STATE_ACQUIRED) {
                        String pathStr = HtgDownloadWorker.outputPath(workInfo.getOutputData());
                        userTile.updateFileSize(pathStr);
                    }
                    mainHandler.sendEmptyMessageDelayed(OP_NOTIFY_USERTILES, 100);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Called on the main thread for every state change of an observed work.
     */
    @Override
    public void onChanged(WorkInfo workInfo) {
        if (workInfo != null) {
            if (verbose)
                Log.d(logTag, String.format("onChanged for Work (%s) of DEM tile %s", workInfo.getState().toString(), findTileName(workInfo.getTags())));

            WorkInfo.State workState = workInfo.getState();
            DemTile.TileLatLng workTile = findTile(workInfo.getTags());

            // aggiorna User Tile
            updateUserTileState(workTile, workInfo);

            // A finished cache work frees the tile in pendingTiles so it can be requested again
            // and, once the repo is started, listeners get the loaded tile or an EmptyTile when
            // the work failed or the file could not be read.
            if (workState.isFinished()) {
                Mode mode = findMode(workInfo.getTags());
                if (mode.usesCache()) {
                    // Abbiamo finito di processare
                    synchronized (pendingTiles) {
                        pendingTiles.remove(workTile);
                    }
                }

                if (started && mode.usesCache()) {
                    DemTile tile = null;
                    if (workState == WorkInfo.State.SUCCEEDED) tile = getTile(workTile);
                    if (tile == null) tile = new EmptyTile(workTile);
                    notifyListeners(tile);
                    if (verbose)
                        Log.d(logTag, "Notified DEM tile " + workTile.toTileName());
                }

                // Releases the LiveData reference of the finished work.
                workLiveData.remove(workInfo.getId());
            }
        } else {
            Log.d(logTag, "onChanged for NULL Work");
        }
    }

    /**
     * Returns false when another worker holds the tile, for example a CACHE_PRIORITY and a CACHE
     * work for the same tile running at once; the one that loses returns SKIPPED.
     */
    private boolean markLoading(DemTile.TileLatLng tile)
    {
        synchronized (loadingTiles)
        {
            return loadingTiles.add(tile);
        }
    }

    private void unmarkLoading(DemTile.TileLatLng tile)
    {
        synchronized (loadingTiles)
        {
            loadingTiles.remove(tile);
        }
    }

    /**
     * isFailure results make the worker try the next source; AlreadyPresent and Downloaded stop
     * with success; Download_Interrupted and LocalDisk_Fail stop without success and without
     * trying further sources.
     */
    private enum HgtResult {
        AlreadyPresent, Downloaded, Redirected, Download_Interrupted, Download_Fail, LocalDisk_Fail;

        public boolean isSuccess() {
            return (this == AlreadyPresent) || (this == Downloaded);
        }

        public boolean isFailure() {
            return (this == Redirected) || (this == Download_Fail);
        }
    }

    /**
     * Returning false aborts the transfer in downloadTile.
     */
    private interface ProgressListener {
        // percentuale download
        boolean onProgress(float percentage);
    }

    public void onTileSkipped(final DemTile.TileLatLng tile)
    {
    }
    //endregion

    //region DUMMY WORKERS
    public static class HtgFakeWorker extends Worker {

        public HtgFakeWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // Succeeds at once; only its scheduling matters.
            return ListenableWorker.Result.success();
        }
    }

    /**
     * Runs one tile request: validates the input, checks that a user tile is still wanted and that
     * cache work has not expired, claims the tile, tries each source, moves the file to its final
     * directory and reports the outcome as output data.
     */
    public static class HtgDownloadWorker extends Worker implements ProgressListener {

        private HgtRepo repo;
        private UserTile userTile;

        public HtgDownloadWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
            // lazyInstance rather than getInstance, so the worker never sets started; unless
            // something else called getInstance, repo.started stays false and the memory cache
            // preload after a download is skipped.
            repo = HgtRepo.lazyInstance();
        }

        public enum DownloadResult {
            SUCCESS, FAILURE, RETRY, SKIPPED
        }

        /**
         * Every outcome except RETRY completes as success with data, so WorkManager retries
         * nothing else; readers check Out_Result instead of the work state.
         */
        public static ListenableWorker.Result toWorkResult(DownloadResult result, Data data) {
            switch (result) {
                default:
                case SUCCESS:
                case FAILURE:
                case SKIPPED:
                    return ListenableWorker.Result.success(data);
                case RETRY:
                    return ListenableWorker.Result.retry();
            }
        }

        /**
         * These keys must match the ones read in doWork().
         */
        public static Data buildInputData(String[] urls, String[] remoteSources, String path, final DemTile.TileLatLng tile)
        {
            // The URL and source name arrays are index-aligned.
            return new Data.Builder()
                    .putStringArray("In_RemoteFileSrc", urls)
                    .putStringArray("In_RemoteSrc", remoteSources)
                    .putString("In_LocalFileDst", path)
                    .putDouble("In_DemTile_Lat", tile.mLat)
                    .putDouble("In_DemTile_Lng", tile.mLon)
                    .build();
        }

        public static String outputPath(Data data)
        {
            return data.getString("Out_LocalFileDst");
        }

        /**
         * Missing or unknown text reads as FAILURE.
         */
        public static DownloadResult readResult(Data data) {
            String result = data.getString("Out_Result");
            if (result != null) {
                try {
                    return DownloadResult.valueOf(result);
                } catch (Exception ignore) {
                }
            }
            return DownloadResult.FAILURE;
        }

        @Override
        public boolean onProgress(float percentDownload) {
            // Only user downloads track progress, with a UI refresh delayed 300 ms; returning
            // !isStopped() makes downloadTile abort when WorkManager stops the work.
            if (userTile != null) {
                userTile.mPercentDownload = percentDownload;
                repo.mainHandler.sendEmptyMessageDelayed(OP_NOTIFY_USERTILES, 300);
            }
            return !isStopped();
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // FAILURE stays when inputs are missing or the request is cancelled or timed out.
            DownloadResult downloadResult = DownloadResult.FAILURE;
            Data inputData = getInputData();
            String serviceUrls[] = inputData.getStringArray("In_RemoteFileSrc");
            String remoteSources[] = inputData.getStringArray("In_RemoteSrc");
            String strDstFile = inputData.getString("In_LocalFileDst");
            double lat = inputData.getDouble("In_DemTile_Lat", Double.NaN);
            double lon = inputData.getDouble("In_DemTile_Lng", Double.NaN);
            DemTile.TileLatLng tile = new DemTile.TileLatLng(lat, lon);
            Mode mode = findMode(getTags());
            // Missing URLs or destination cancel at once.
            boolean cancelDownload = (serviceUrls == null) || (serviceUrls.length == 0) || (strDstFile == null);
            File toCache = null;

            // Controlla che sia ancora presente nella lista utente, altrimenti cancella.
            repo.loadUserTiles();
            // A USER download proceeds only while its tile is still in the user list; its progress
            // resets to NaN until bytes arrive.
            if (!cancelDownload && (mode == Mode.USER)) {
                synchronized (repo.userTiles) {
                    userTile = repo.userTiles.get(tile);
                    if (userTile != null)
                        userTile.mPercentDownload = Float.NaN;
                }
                cancelDownload = userTile == null;
                if (cancelDownload && repo.verbose)
                    Log.d(logTag, "DEM User tile " + tile.toTileName() + " not in list, download aborted");
            }

            // Cache downloads that waited beyond their timeout are dropped.
            if (!cancelDownload && isTimedOut(mode, getTags())) {
                BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "DownloadTimeout").addParam("Tile", tile.toTileName()).send();
                cancelDownload = true;
                if (repo.verbose)
                    Log.d(logTag, "DEM tile " + tile.toTileName() + " has timed out");
            }

            if (!cancelDownload) {
                File dstFile = new File(strDstFile);
                if (repo.verbose)
                    Log.d(logTag, "Start loading DEM tile " + tile.toTileName());

                // per cancellare il flag in caso di eccezioni
                boolean marked = false;

                try {
                    marked = repo.markLoading(tile);

                    if (marked) {
                        File hgtFile = existingTileFile(tile);
                        // A file already present in any directory counts as success without using
                        // the network.
                        if (hgtFile == null) {
                            long ts = SystemClock.elapsedRealtime();

                            String remoteSrc = "";
                            if (remoteSources.length > 0)
                                remoteSrc = remoteSources[0];
                            HgtResult result = null;
                            for (int i = 0; i < serviceUrls.length; ++i) {
                                if (i < remoteSources.length)
                                    remoteSrc = remoteSources[i];
                                else
                                    remoteSrc = "";

                                result = downloadTile(serviceUrls[i], dstFile, remoteSrc, this);
                                // Example: if the first source answers with a non-zip body,
                                // Download_Fail, the second is tried; an interrupted download or a
                                // disk failure ends the loop.
                                if (!result.isFailure())
                                    break;
                            }
                            if (result.isSuccess()) {
                                ts = SystemClock.elapsedRealtime() - ts;
                                BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "Downloaded").putParam("Source", remoteSrc).addParam("Tile", tile.toTileName()).addLongParam("Size", dstFile.length()).addLongParam("TimeMs", ts).send();
                                downloadResult = DownloadResult.SUCCESS;
                                if (userTile != null)
                                    userTile.mPercentDownload = 100;
                                if (repo.verbose)
                                    Log.d(logTag, String.format("Loaded DEM tile %s in %.1f sec from %s", tile.toTileName(), ts / 1000.f, remoteSrc));
                            } else {
                                // Any non-success is logged; it becomes RETRY only when no network
                                // is connected, otherwise FAILURE stays so WorkManager does not
                                // retry it.
                                BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "NotDownloaded").putParam("HgtResult", result.toString()).addParam("Tile", tile.toTileName()).send();
                                // Senza rete riprova piu' tardi
                                if (!NetworkUtils.isNetworkConnected())
                                    downloadResult = DownloadResult.RETRY;
                                if (repo.verbose)
                                    Log.d(logTag, "Failed loading DEM tile " + tile.toTileName());
                            }
                        } else {
                            // gia' presente sul disco
                            downloadResult = DownloadResult.SUCCESS;
                            dstFile = hgtFile;
                        }

                        // Taken after the download, so a tile added to or removed from the user
                        // list meanwhile lands in the matching directory.
                        toCache = repo.currentTileFile(tile);

                        // Ora che abbiamo il file, lo spostiamo nella sua locazione definitiva.
                        if (!IoUtils.isSameFile(dstFile, toCache) && !IoUtils.moveFile(dstFile, toCache)) {
                            downloadResult = DownloadResult.FAILURE;
                            if (repo.verbose)
                                Log.d(logTag, "Failed moving DEM tile " + tile.toTileName() + " from " + dstFile.getAbsolutePath() + " to " + toCache.getAbsolutePath());
                        }
                    } else
                        downloadResult = DownloadResult.SKIPPED;
                } finally {
                    // The claim is released even if the download or the move throws.
                    if (marked)
                        repo.unmarkLoading(tile);
                }
            }

            // assicura che sia presente in cache
            if ((downloadResult == DownloadResult.SUCCESS) && repo.started && mode.usesCache())
                repo.loadFromDisk(tile);
            if (repo.verbose)
                Log.d(logTag, String.format("Worker returning %s", downloadResult.toString()));

            // Out_LocalFileDst is empty when the work never reached the move step;
            // updateUserTileState reads it for the file size.
            Data outputData = new Data.Builder()
                    .putString("Out_Result", downloadResult.toString())
                    .putString("Out_LocalFileDst", (toCache != null) ? toCache.getPath() : "")
                    .putDouble("Out_DemTile_Lat", lat)
                    .putDouble("Out_DemTile_Lng", lon)
                    .build();
            return toWorkResult(downloadResult, outputData);
        }
    }
    //endregion

    //region Observer Cache Tiles
    public static class EmptyTile extends DemTile {

        /**
         * Placeholder given to listeners when a tile could not be loaded; every elevation query
         * returns NO_VALUE.
         */
        EmptyTile(DemTile.TileLatLng tile) {
            super(tile);
        }

        @Override
        double elevationAt(final double lat, final double lon) {
            return NO_VALUE;
        }
    }
    //endregion

    //region Blacklist
    public static class BlackListEntry implements Serializable {
        /**
         * mSoftCount counts failures; mTimeout is the epoch millisecond until which the tile is
         * blocked, 0 meaning never.
         */
        public long mSoftCount = 0;
        public long mTimeout = 0;
        public DemTile.TileLatLng mTile = null;

        private static final long serialVersionUID = 0L;

        BlackListEntry(final DemTile.TileLatLng tile) {
            mTile = tile;
            mSoftCount = 0;
            mTimeout = 0;
        }

        /**
         * From the third failure on, each failure sets the timeout five days past now; the
         * analytics event fires only on the third.
         */
        void recordSoftFailure() {
            ++mSoftCount;
            if (mSoftCount >= 3) {
                final long blacklistTimeout = 5 * 24 * 60 * 60 * 1000L;
                mTimeout = System.currentTimeMillis() + blacklistTimeout;
                if (mSoftCount == 3)
                    BarometerApp.getInstance().createEventWithType("Log_HgtRepo", "Blacklisted").addParam("Tile", mTile.toTileName()).send();
            }
        }

        boolean isActive() {
            long current = System.currentTimeMillis();
            return (mTimeout > current);
        }

        /**
         * Example: 7,200,000 ms left prints "Timeout: 2.00 hours."; an expired entry shows 0.00.
         */
        String describeEntry() {
            long current = System.currentTimeMillis();
            long deltaT = Math.max(mTimeout - current, 0);
            return "BLACKLISTED " + mTile.toString() + String.format(" (SoftCount: %d)", mSoftCount) + String.format(" Timeout: %.2f hours.", deltaT / (3600 * 1000.f));
        }
    }

    /**
     * Map from tile to entry whose own methods synchronize on the map.
     */
    public static class BlackList extends HashMap<DemTile.TileLatLng, BlackListEntry> implements Serializable {
        private static final long serialVersionUID = 0L;

        synchronized void recordFailure(final DemTile.TileLatLng tile) {
            BlackListEntry entry = get(tile);
            if (entry == null) {
                entry = new BlackListEntry(tile);
                put(tile, entry);
            }

            entry.recordSoftFailure();
        }

        synchronized void removeTile(final DemTile.TileLatLng tile) {
            remove(tile);
        }

        /**
         * Unknown tiles and entries whose timeout has passed are not blacklisted; expired entries
         * keep their count, so the next failure blocks the tile again at once.
         */
        synchronized boolean isBlacklisted(final DemTile.TileLatLng tile) {
            BlackListEntry entry = get(tile);
            return (entry != null) ? (entry.isActive()) : false;
        }

        /**
         * Returns "NONE" when there are no entries.
         */
        public synchronized String describe() {
            String str = "";
            Iterator<Entry<DemTile.TileLatLng, BlackListEntry>> iter = entrySet().iterator();
            while (iter.hasNext()) {
                Entry<DemTile.TileLatLng, BlackListEntry> entry = iter.next();
                str += "\n    " + entry.getValue().describeEntry();
            }
            return str.isEmpty() ? "NONE" : str;
        }
    }
    //endregion

    //region UserTile
    public static class UserTile implements Serializable, Comparable {
        // Stato del DemTile ai fini della visualizzazione
        public final static int STATE_NONE = 0;
        /**
         * NONE is the state of a fresh entry and, in updateUserTileState, the result meaning no
         * change; the others follow the work state.
         */
        public final static int STATE_ENQUEUED = 1;
        public final static int STATE_DOWNLOADING = 2;
        public final static int STATE_ACQUIRED = 3;
        public final static int STATE_FAILURE = 4;

        private static final long serialVersionUID = 0L;

        public DemTile.TileLatLng mTile;
        public int mState;
        /**
         * 0 means unknown, -1 that the size probe failed, otherwise the size in bytes.
         */
        public long mFileSize = 0;
        /**
         * NaN until a download reports progress, 100 after a successful download.
         */
        public float mPercentDownload = Float.NaN;

        public UserTile(DemTile.TileLatLng tile) {
            mTile = tile;
            mState = STATE_NONE;
        }

        public UserTile(UserTile other) {
            mTile = other.mTile;
            mState = other.mState;
            mFileSize = other.mFileSize;
            mPercentDownload = other.mPercentDownload;
        }

        /**
         * Ordered by tile coordinates only.
         */
        @Override
        public int compareTo(Object other) {
            return compareByTile((UserTile) other);
        }

        /**
         * File.length gives 0 for a missing file, for example when the worker reported an empty
         * path.
         */
        public void updateFileSize(String path) {
            File file = new File(path);
            mFileSize = file.length();
        }

        public int compareByTile(UserTile other) {
            return mTile.compareLatLng(other.mTile);
        }

        /**
         * Items are the same tile when equals matches coordinates; contents compare state, size
         * and progress so a progress change redraws the row.
         */
        public static final DiffUtil.ItemCallback<UserTile> DIFF_CALLBACK = new DiffUtil.ItemCallback<UserTile>() {
            @Override
            public boolean areItemsTheSame(@NonNull UserTile oldUser, @NonNull UserTile newUser) {
                return oldUser.equals(newUser);
            }

            @Override
            public boolean areContentsTheSame(@NonNull UserTile oldUser, @NonNull UserTile newUser) {
                return oldUser.mState == newUser.mState
                        && oldUser.mFileSize == newUser.mFileSize
                        && oldUser.mPercentDownload == newUser.mPercentDownload;
            }
        };

        /**
         * Equality depends on the tile only, so snapshots of one tile in different states are the
         * same item.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UserTile)) {
                return false;
            }
            if (o == this) {
                return true;
            }
            UserTile rhs = (UserTile) o;
            return mTile.equals(rhs.mTile);
        }
    }
    //endregion

}
