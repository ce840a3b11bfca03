/*
 * Runs barometric pressure sampling along with the location, GPS altitude, web elevation, airport
 * and place-name lookups it relies on, and writes every result into the shared Status object. It
 * also keeps its own Mode and LocationMode in private preferences. Start commands, handler
 * messages and listener callbacks all end in tick(), called directly or posted as
 * MSG_PERFORM_TICK. Each tick runs the watchdog and the unbind check, works out needs from
 * Settings and Status, starts or schedules lookups, picks the working Mode and location mode, and
 * rebuilds warnings and the notification. A bound client keeps the service in Continuous mode.
 * When unbound, it samples in the foreground or waits for a delayed "intent_timer" start set up
 * through BridgeJobService.
 */
package com.selrovio.barometer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.FetchPolicy;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.barometer.receivers.ConnectivityReceiver;
import com.selrovio.barometer.receivers.LocaleChangeReceiver;
import com.selrovio.barometer.receivers.LocationReceiver;
import com.selrovio.barometer.receivers.TimeChangeReceiver;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.NetworkUtils;
import com.selrovio.utils.SerializableLocation;
import com.selrovio.utils.WeakCallbackHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Service that schedules pressure, location, elevation, airport and location name updates
 * and stores the results in Status.
 */

public class BarometerService extends Service implements Handler.Callback, GpsAltimeter.AltitudeListener, Settings.SettingsListener,
        AirportWebService.AirportListener, LocationLocalityResolver.GeocodeListener, PressureSensorReader.PressureListener,
        ElevationWebService.ResultListener {

    /** Category used for analytics events */
    public static String logTag = "Log_Service";

    /** The local tag for logging */
    private static String tag = "BarometerService";

    /** The internal working modes */
    public enum Mode {
        Idle,               // Nothing is running
        Continuous,         // Continuously updating
        Sampling_Waiting,   // Sampling enabled, waiting for the next sample
        Sampling_Active,    // Sampling enabled, actively recording a sample

        ;

        /** True in Continuous or Sampling_Active mode */
        public boolean isRunning() {
            // setMode compares isRunning on the old and new mode to decide when to acquire and
            // release the wake lock. isCollecting decides when the service is started or stopped.
            // Both accept exactly Continuous and Sampling_Active.
            return this == Continuous || this == Sampling_Active;
        }

        /** True in Continuous or Sampling_Active mode */
        public boolean isCollecting() {
            return this == Continuous || this == Sampling_Active;
        }

        /** True if sampling is enabled (during or between data acquisitions) */
        boolean isSampling() {
            // Sampling_Waiting counts here, so updateWarnings can add the sensor-failure
            // acknowledgement between samples as well as during one.
            return this == Sampling_Waiting || this == Sampling_Active;
        }

        /**
         * valueOf throws for a null or unknown name, and any exception maps to Idle. A missing or
         * unmatched stored value therefore restores an idle service.
         */
        public static Mode fromString(String str) {
            try {
                return Mode.valueOf(str);
            } catch(Exception e) {
                return Idle;
            }
        }
    }

    /** The internal service current state. Saved to persistent storage */
    public static class ServiceState {
        private static String TAG = "ServiceStatus";

        /** Which mode (see modes of BarometerService) */
        public Mode mode = Mode.Idle;

        /** Location Mode (see LocationMode of BarometerService) */
        public LocationMode locationMode = LocationMode.Off;

        /** Loads all service state from persistent storage */
        private final void loadState() {
            // loadState and saveState must use the same preference file name and keys, or a
            // restart reads defaults instead of the saved mode.
            SharedPreferences pref = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.service", Context.MODE_PRIVATE);

            // With no stored keys the defaults are Idle and Off, the same values a new
            // ServiceState starts with.
            mode = Mode.fromString(pref.getString("mode", Mode.Idle.toString()));
            locationMode = LocationMode.fromString(pref.getString("location_mode", LocationMode.Off.toString()));
        }

        /** Saves all service state to persistent storage */
        private final void saveState() {
            SharedPreferences pref = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.service", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("mode", mode.toString());
            editor.putString("location_mode", locationMode.toString());

            // apply updates the in-memory preferences at once and writes to disk in the
            // background. A getState call that reads preferences right after sees the new values.
            editor.apply();
        }

        /** Logs current state */
        public final void logState() {
            Log.d(TAG, String.format("CurrentMode: %s\nLocationMode: %s",
                    mode.toString(), locationMode.toString()));
        }

        /** Reports current state to Crashlytics */
        public final void reportState() {
            // These keys are overwritten on each call, so a crash report carries the last state
            // reported, not a history.
            Crashlytics.setString("SERVICESTATUS_CurrentMode", mode.toString());
            Crashlytics.setString("SERVICESTATUS_LocationMode", locationMode.toString());
        }
    }

    enum LocationMode {
        Off,
        NoPower,
        NoPower_Offline, // delivered through a PendingIntent while the service is not running
        LowPower,
        GpsActive;

        /**
         * Only LowPower and GpsActive count as active. setLocationMode uses changes across this
         * boundary to start or cancel the GPS warning and give-up timers, and it mirrors the
         * result into Status.mActiveLocationSearch.
         */
        boolean isActiveLocation() {
            return this == LowPower || this == GpsActive;
        }

        /**
         * Same fallback as Mode.fromString: an unreadable stored value restores location updates
         * as Off.
         */
        public static LocationMode fromString(String str) {
            try {
                return LocationMode.valueOf(str);
            } catch(Exception e) {
                return Off;
            }
        }
    }

    /** Interface for Service Listeners */
    public interface Listener {
        /**
         * Called from notifyListeners when a queued MSG_UPDATE_UI is handled, so many updates
         * posted close together reach each listener as one call.
         */
        void onServiceUpdated();
    }

    /**
     * Binder giving bound clients access to this service
     */
    public class LocalBinder extends Binder {
        /**
         * Clients that bind get the live service through this, and can call forceUpdate,
         * selectAirport and the other public methods directly.
         */
        BarometerService getService() {
            return BarometerService.this;
        }
    }

    /**
     * Unlike reportStateStatic, this writes the foreground flags as a log line, so they show in
     * the breadcrumb trail before the exception sent by reportException.
     */
    public final void reportState() {
        state.reportState();
        Crashlytics.log(String.format("ServiceForeground: %s\nServiceForegroundFail: %s",
                Boolean.toString(foreground), Boolean.toString(foregroundFailed)));
    }

    /**
     * Errors while reporting are swallowed. The callers rethrow the original exception right
     * after, and a failure here must not replace it.
     */
    private final void reportException(Exception ex) {
        try {
            reportState();
            Crashlytics.logException(ex);
        } catch(Exception e) {

        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener strongly or it is pruned
     * at the next notify. Adding the same listener twice makes two entries. The delayed
     * MSG_UPDATE_UI gives a new listener a prompt first update.
     */
    public void addListener(Listener listener) {
        listeners.add(new WeakReference<>(listener));
        noListeners = false;

        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
    }

    public void removeListener(Listener listener) {
        // changed is taken before removal, so noListeners is set only when the list held entries
        // and is now empty. If more than one entry points to the same listener, only the first is
        // removed.
        boolean changed = !listeners.isEmpty();
        Iterator<WeakReference<Listener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<Listener> listenerReference = it.next();
            if (listenerReference.get() == listener) {
                it.remove();
                break;
            }
        }

        // noListeners lets checkUnbindTimeout drop the bound state on the next tick even if no
        // unbind arrives.
        if (listeners.isEmpty() && changed) {
            noListeners = true;
        }
    }

    /**
     * Entries whose listener was garbage collected are removed while iterating. If that empties
     * the list, the service is treated as having no listeners, the same as an explicit removal.
     */
    private final void notifyListeners() {
        boolean changed = false;
        Iterator<WeakReference<Listener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<Listener> listenerReference = it.next();
            Listener listener = listenerReference.get();
            if (listener == null) {
                it.remove();
                changed = true;
            } else {
                listener.onServiceUpdated();
            }
        }
        if (changed && listeners.isEmpty()) {
            noListeners = true;
        }
    }

    @Override
    public void onSettingsReloaded() {
        Settings settings = Settings.getInstance();
        // Debug logging in IntentUtils is switched on only when the level rises to medium or more.
        // Lowering the level does not switch it off here.
        if (settings.getCurrentLogLevel().isAtLeastMedium() && !debugLogging) {
            IntentUtils.enableDebugLog();
        }
        debugLogging = settings.getCurrentLogLevel().isAtLeastMedium();
        verboseLogging = settings.getCurrentLogLevel().isHigh();
        if (debugLogging) {
            Log.d(tag, String.format("OnSettingsReloaded LogLevel: %s", settings.getCurrentLogLevel().toString()));
        }

        // A tick re-evaluates every need with the reloaded settings, for example recording being
        // switched on or off.
        scheduleTick();
    }


    @Override
    public void onSettingsChanged(Settings.KeySettings which) {
    }

    /** Returns true if the running service is collecting data */
    public static boolean isContinuous() {
        // Returns true in both Continuous and Sampling_Active, because it tests isCollecting. It
        // returns false when no service instance is alive.
        BarometerService instance_ = instance == null ? null : instance.get();
        return instance_ != null && instance_.state.mode.isCollecting();
    }

    /** Returns true if clients are bound and no unbind is pending */
    public static boolean isWebElevationBound() {
        BarometerService instance_ = instance == null ? null : instance.get();
        // A pending MSG_NO_UNBOUND means onUnbind has started its grace period, so the service
        // already reports itself as unbound while bound is still true.
        boolean waitingForUnbind = instance_ != null && instance_.handler.hasMessages(MSG_NO_UNBOUND);
        return instance_ != null && instance_.bound && !waitingForUnbind;
    }

    /** Returns the BarometerService state */
    public static ServiceState getState() {
        // With a live instance the service's own state object is returned, so a caller's changes
        // reach it directly. Otherwise a new object is filled from preferences and nothing written
        // to it is saved.
        BarometerService instance_ = instance == null ? null : instance.get();

        if (instance_ != null)
            return instance_.state;

        ServiceState state = new ServiceState();
        state.loadState();
        return state;
    }

    /**
     * Reports the state to Crashlytics
     */
    public static void reportStateStatic() {
        BarometerService instance_ = instance == null ? null : instance.get();
        if (instance_ != null) {
            instance_.state.reportState();
            Crashlytics.setBool("SERVICE_Foreground", instance_.foreground);
            Crashlytics.setBool("SERVICE_ForegroundFail", instance_.foregroundFailed);
        }
    }

    /** Increments the defensive initialization errors counter */
    private void incrementFailCount() {
        // commit writes synchronously, so the count is on disk before onCreate returns after a
        // failed start.
        try {
            SharedPreferences pref = getSharedPreferences("ARLabsApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            int count = pref.getInt("AppFail_Count", 0);
            ++count;
            editor.putInt("AppFail_Count", count);
            editor.commit();
        } catch(Exception e) {
            // counting failures must never break the launch
        }
    }

    /** Reports to analytics the defensive initialization errors counter */
    private void reportFailCount() {
        try {
            SharedPreferences pref = getSharedPreferences("ARLabsApp", Context.MODE_PRIVATE);

            // The counter is sent and zeroed on the next start that gets past the BarometerApp
            // check. Counts from several failed starts are reported as one value.
            int count = pref.getInt("AppFail_Count", 0);
            if (count > 0) {
                ARLabsApp.getInstance().logEventWithValue(logTag, "AppFail", count);
                SharedPreferences.Editor editor = pref.edit();

                editor.putInt("AppFail_Count", 0);
                editor.apply();
            }
        } catch(Exception e) {
            // counting failures must never break the launch
        }
    }

    @Override
    public void onCreate() {
        try {
            startTime = SystemClock.elapsedRealtime();

            BarometerApp app = BarometerApp.getInstance();
            // Without the application object nothing else is set up. initFailed makes
            // onStartCommand return at once and onDestroy skip teardown of objects that were never
            // created.
            if (app == null) {
                Log.d(tag, "onCreate with BarometerApp null");
                initFailed = true;
                stopSelf();
                incrementFailCount();
                return;
            }
            Crashlytics.log("BarometerService:onCreate()");

            initFailed = false;

            reportFailCount();

            if (debugLogging)
                Log.d(tag, "onCreate");

            // Both receivers stay enabled for the life of the service and are disabled again in
            // onDestroy.
            setLocaleReceiverEnabled(true);
            setTimeReceiverEnabled(true);

            // Intermediate timings are only recorded. They are logged later, and only when the
            // whole of onCreate takes more than 3000 ms.
            long step1Time = SystemClock.elapsedRealtime() - startTime;

            BarometerUnits.init();

            binder = new LocalBinder();
            // The handler must exist before loadSettings registers the settings listener, because
            // onSettingsReloaded posts a tick through it.
            handler = new WeakCallbackHandler(this);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU on while the mode is running. acquireWakeLock and
            // onSleep manage it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

            foreground = false;
            foregroundFailed = false;
            lastTickTime = 0;
            tickCount = 0;
            tickWatchdogTripped = false;
            tickWatchdogReported = false;
            reportingEnabled = false;

            // The mode from the previous process is restored here and later adjusted by initMode.
            // The restored location mode is used again by initLocationRequests.
            loadServiceState();
            long step2Time = SystemClock.elapsedRealtime() - startTime;
            Status mStatus = Status.get();
            // Every need starts as Off, so nothing counts as active until the first tick works it
            // out from current settings.
            mStatus.mPressureNeed = Status.MeasureNeed.Off;
            mStatus.mLocationNeed = Status.MeasureNeed.Off;
            mStatus.mWebElevationNeed = Status.MeasureNeed.Off;
            mStatus.mAirportUpdateNeed = Status.MeasureNeed.Off;
            mStatus.mGpsElevationNeed = Status.MeasureNeed.Off;
            mStatus.mLocationNameNeed = Status.MeasureNeed.Off;
            // Safe to pass the service here because state.mode was just loaded, and
            // updateLocationStatus reads it through a cast.
            updateLocationStatus(this);
            long step3Time = SystemClock.elapsedRealtime() - startTime;

            loadSettings();

            notificationCenter = new NotificationCenter();

            // Without location permission the method returns with created false and no sensors,
            // location client or instance reference. onStartCommand then stops the service, and
            // handleMessage ignores any queued message.
            if (mStatus.mLocalizationPermission == Status.LocalizationPermission.None) {
                notificationCenter.refresh(state.mode);

                Log.d(tag, "onCreate() with NO Localization Permission");
                Crashlytics.log("onCreate() with NO Localization Permission");
                reportingEnabled = true;

                noLocationPermission = true;
                created = false;
                return;
            }

            noLocationPermission = false;
            long step4Time = SystemClock.elapsedRealtime() - startTime;

            gpsAltimeter = new GpsAltimeter();
            gpsAltimeter.setCallback(this);

            pressureSensor = new PressureSensorReader();
            pressureSensor.setListener(this);

            alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            elevationService = new ElevationWebService();
            // The same 10 m radius is used in updateElevation to decide whether a cached elevation
            // still matches the current fix.
            elevationService.setMinDistance(10); // m
            elevationService.setListener(this);

            airportSearch = new AirportWebService();
            airportSearch.setMinMoveDistance(500);
            airportSearch.setListener(this);

            long step5Time = SystemClock.elapsedRealtime() - startTime;

            PressureStats.getInstance();

            locationNameResolver = new LocationLocalityResolver();
            locationNameResolver.setMinDistance(500);
            locationNameResolver.setListener(this);

            // get the current state of the connectivity receiver
            ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
            PackageManager pm1 = getPackageManager();
            // Reading the real component state keeps the cached flag in step with the package
            // manager. The default state counts as disabled, so the first enable always writes the
            // setting.
            int state = pm1.getComponentEnabledSetting(receiver);
            connectivityReceiverEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

            long step6Time = SystemClock.elapsedRealtime() - startTime;

            // initMode needs notificationCenter, the wake lock and the handler, all created above.
            initMode();

            long step7Time = SystemClock.elapsedRealtime() - startTime;

            // Location updates are requested again for the restored location mode, so an Offline
            // PendingIntent registration carries on across restarts.
            initLocationRequests();

            // The static accessors see the service only after setup has fully finished. Until then
            // they fall back to preferences or report false.
            instance = new WeakReference<>(this);
            created = true;

            if (step7Time > 3000) {
                Crashlytics.log(String.format("BarometerService:onCreate() took %d ms [intermediate are %d, %d, %d, %d, %d, %d ]",
                        step7Time, step1Time, step2Time, step3Time, step4Time, step5Time, step6Time));
                reportingEnabled = true;
            }
        } catch(Exception ex) {
            reportException(ex);
            ex.printStackTrace();
            // Rethrown after reporting, so the start still fails visibly.
            throw ex;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        HgtRepo.keepCurrentTileInCache();

        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        HgtRepo.clearMemoryCache();

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (debugLogging)
            Log.d(tag, "onTaskRemoved");

        // Persisting here and clearing instance makes the static accessors read preferences from
        // now on, even if the service keeps running.
        binder = null;
        persistState();
        instance = null;
        super.onTaskRemoved(rootIntent);
    }

    private final void initLocationRequests() {
        // Used for NoPower, LowPower and GpsActive. The interval and batching are fixed here, and
        // requestLocationUpdates sets the priority each time to match the current mode.
        activeLocationRequest = LocationRequest.create();
        activeLocationRequest.setInterval(10000);
        activeLocationRequest.setMaxWaitTime(10000);
        activeLocationRequest.setFastestInterval(5000);

        // Used only for NoPower_Offline. Fixes are delivered passively to LocationReceiver no more
        // often than every 20 minutes, and only after moving at least 10 m.
        lowPowerLocationRequest = LocationRequest.create();
        lowPowerLocationRequest.setInterval(40*60*1000);
        lowPowerLocationRequest.setMaxWaitTime(40*60*1000);
        lowPowerLocationRequest.setFastestInterval(20*60*1000);
        lowPowerLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        lowPowerLocationRequest.setSmallestDisplacement(10);

        Intent intentService = new Intent(this, LocationReceiver.class);
        intentService.setAction("intent_location");
        // The same PendingIntent object is later passed to removeLocationUpdates, so offline
        // registrations can be removed while the service is alive.
        locationPendingIntent = PendingIntent.getBroadcast(this, 0, intentService, PendingIntent.FLAG_UPDATE_CURRENT);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        requestLocationUpdates();
    }


    /** Force immediate update of all outdated data */
    public void forceUpdate() {
        // Sets every refresh flag for the next tick. The airport request is set only if airports
        // are enabled in settings.
        if (debugLogging)
            Log.d(tag, "forceUpdate");

        locationNameRefreshNeeded = true;
        locationRefreshNeeded = true;
        webElevationRequested = true;
        airportUpdateRequested = Settings.getInstance().isAirportEnabled();

        scheduleTick();
    }

    /**
     * The flag is cleared in updateNeeds when pressure is disabled, and in updateElevation once a
     * request is made.
     */
    public void requestWebElevation() {
        webElevationRequested = true;

        scheduleTick();
    }

    /** Requests a location update */
    public void requestLocationUpdate() {
        // updateNeeds turns this into a Needed location even while localization failures are
        // blocked. updateLocation clears it when the next fix arrives.
        locationRefreshNeeded = true;

        scheduleTick();
    }

    public void requestAirportUpdate() {
        airportUpdateRequested = true;

        scheduleTick();
    }

    /** Called when user wants to select some airport */
    public void selectAirport(AirportCollection.AirportWeatherData data) {
        if (debugLogging) {
            Log.d(tag, String.format("userSelectAirport: %s", data.mAirport.mICAO));
        }

        // The UI is refreshed only when the collection reports that the selection changed.
        AirportCollection airportCollection = Status.get().getAirportCollection();
        if (airportCollection.selectAirport(data)) {
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 200);
        }
    }

    /** Removes specified warnings */
    public void dismissWarning(Status.Warning item) {
        Status mStatus = Status.get();
        // Only the stored set is changed. A non-permanent warning whose conditions still hold is
        // added again by updateWarnings on the next tick.
        mStatus.mWarnings.remove(item);
        notificationCenter.refresh(state.mode);

        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 200);
    }

    @Override
    public void onDestroy() {
        Crashlytics.log("BarometerService:onDestroy()");
        // created is cleared first so any message still queued is ignored by handleMessage before
        // the queue is emptied.
        created = false;
        if (initFailed) {
            return;
        }

        // Pending ticks, timers and delayed lookups are dropped so none run after teardown.
        handler.removeCallbacksAndMessages(null);

        if (debugLogging)
            Log.d(tag, "onDestroy");

        binder = null;
        // not created when location permission is missing
        if (gpsAltimeter != null) {
            gpsAltimeter.close();
        }
        Settings.getInstance().removeSettingsListener(this);
        // Saves pressure statistics, Status and the service mode, in that order, so the next
        // onCreate can restore them.
        persistState();
        ARLabsApp.getInstance().clearTempDir();
        setLocaleReceiverEnabled(false);
        setTimeReceiverEnabled(false);
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (initFailed) {
            return START_NOT_STICKY;
        }

        boolean restartMode = false;
        // A null intent is mapped to "intent_null" so it is handled like a plain tick.
        String action = intent != null ? intent.getAction() : "intent_null";
        // When started through startForegroundService, the service must call startForeground soon.
        // Doing it before the permission check and the action dispatch meets that rule even if the
        // service then stops.
        boolean forceForeground = intent != null && BridgeJobService.isForeground(intent);

        String logMsg = "onStartCommand Action " + action;
        if (forceForeground) {
            logMsg += " (forceForeground)";
        }

        Log.d(tag, logMsg);
        Crashlytics.log(logMsg);

        if (forceForeground) {
            enterForeground(state.mode);
        }

        // stopSelf does not end this call, so the code below still runs, but with created false it
        // only logs.
        if (noLocationPermission) {
            if (debugLogging)
                Log.d(tag, "onStartCommand calls stopSelf due to lack of permissions");
            if (reportingEnabled)
                Crashlytics.logException(new Exception("onStartCommand calls stopSelf due to lack of permissions"));
            stopSelf();
        }

        // Without a finished setup, tick would reach objects that were never created, so the
        // request is only logged.
        if (!created) {
            ARLabsApp.getInstance().logEventWithType(logTag, "StartCommand_onNotCreated");
            Log.e(tag, "onStartCommand with not created Service");
            Crashlytics.log("onStartCommand with not created Service: action " + action);
            Crashlytics.logException(new Exception("StartCommand_onNotCreated"));
        } else if (action.equals("intent_null")) {
            tick();
        } else if (action.equals("intent_location")) {
            // A rejected or missing fix leads to stopIfNotNeeded, so a service woken only for this
            // delivery can stop again.
            Location location = LocationReceiver.getLocationFromIntent(intent);
            boolean wasAccepted = location != null && updateLocation(location);
            if (wasAccepted) {
                tick();
            } else {
                stopIfNotNeeded();
            }
        } else if (action.equals("intent_timer")) {
            // The last known location arrives later through updateLocation, which does not tick by
            // itself, so this tick and later ones use it.
            requestLastLocation();
            tick();
        } else if (action.equals("intent_start")) {
            // Returning START_REDELIVER_INTENT makes the system deliver "intent_start" again if
            // the process is killed after this start.
            restartMode = true;
            tick();
        } else if (action.equals("intent_stopSampling")) {
            // Recording is turned off first, so the tick sees the new setting and moves the mode
            // to Idle unless something still needs work.
            Settings.getInstance().setRecordingEnabled(false);

            tick();
        } else if (action.equals("intent_widgetrequest")) {
            // Sets widgetRequested. setMode then posts MSG_WIDGET_TIMEOUT early when running
            // stops, and the 5 s message posted here covers the other case.
            widgetRequested = true;
            requestLastLocation();
            tick();
            handler.sendEmptyMessageDelayed(MSG_WIDGET_TIMEOUT, 5000);
        } else if (action.equals("intent_locmodechanged")) {
            updateLocationStatus(this);
            tick();
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
        } else if (action.equals("intent_boot")) {
            tick();
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // A tick runs only if some lookup failed while offline. Otherwise the service stops if
            // nothing else needs it.
            if (Status.get().mFails.hasOfflineFailure()) {
                tick();
            } else {
                stopIfNotNeeded();
            }
            // disable the connectivity receiver
            setConnectivityReceiverEnabled(false);
            // The UI refresh shows any warning that changes now that the network is back.
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
        }
        return restartMode ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    /**
     * Registers for settings callbacks and sets the logging flags. onDestroy removes the same
     * listener.
     */
    private final void loadSettings() {
        Settings settings = Settings.getInstance();
        settings.addSettingsListener(this);

        debugLogging = settings.getCurrentLogLevel().isAtLeastMedium();
        verboseLogging = settings.getCurrentLogLevel().isHigh();
        if (debugLogging) {
            IntentUtils.enableDebugLog();
        }
    }

    private final void loadServiceState() {
        Status.get();

        state.loadState();
    }

    private final void persistState() {
        // Statistics are flushed before Status and the mode are saved, so all three are written
        // together at teardown.
        PressureStats.getInstance().flushSave();

        Status.get().save();
        state.saveState();
    }

    /**
     * Without fine location the result is None. From Android 10, fine location without background
     * location gives OnlyActive. Below Android 10, fine location alone gives Ok.
     */
    public static void updateLocationPermission(Context ctx) {
        Status mStatus = Status.get();
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mStatus.mLocalizationPermission = Status.LocalizationPermission.None;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               mStatus.mLocalizationPermission = Status.LocalizationPermission.OnlyActive;
            } else {
               mStatus.mLocalizationPermission = Status.LocalizationPermission.Ok;
            }
        }

        if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
            Log.d(tag, "LocationPermission = " + mStatus.mLocalizationPermission.toString());
        }
    }

    public static void updateLocationStatus(Context ctx) {
        Status mStatus = Status.get();

        updateLocationPermission(ctx);

        // Background use is assumed only when the context is not an Activity, the service is not
        // Continuous and no activity is resumed. A non-Activity context must be the service
        // itself, because of the cast. Example: OnlyActive permission while sampling with no
        // visible activity gives NoPermission, but in Continuous mode it gives a real status.
        boolean isForegroundMode = !(ctx instanceof Activity);
        isForegroundMode = isForegroundMode && !(((BarometerService)ctx).state.mode == Mode.Continuous);
        isForegroundMode = isForegroundMode && !(BarometerApp.getInstance().isActivityResumed());

        boolean hasBackgroundAccess = !isForegroundMode;

        if (mStatus.mLocalizationPermission == Status.LocalizationPermission.None ||
                mStatus.mLocalizationPermission == Status.LocalizationPermission.OnlyActive && !hasBackgroundAccess) {
            mStatus.mLocalizationStatus = Status.LocalizationStatus.NoPermission;
        } else {
            // If the secure setting cannot be read, the high-accuracy default applies and location
            // counts as Enabled.
            int mode = android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            try {
                mode = android.provider.Settings.Secure.getInt(ctx.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Only battery-saving mode maps to Enabled_NoGPS, which blocks GPS altitude requests.
            // Sensors-only, high-accuracy and unknown modes all map to Enabled.
            switch (mode) {
                case android.provider.Settings.Secure.LOCATION_MODE_OFF:
                    mStatus.mLocalizationStatus = Status.LocalizationStatus.Disabled;
                    break;
                case android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    mStatus.mLocalizationStatus = Status.LocalizationStatus.Enabled;
                    break;
                case android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    mStatus.mLocalizationStatus = Status.LocalizationStatus.Enabled_NoGPS;
                    break;
                case android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    mStatus.mLocalizationStatus = Status.LocalizationStatus.Enabled;
                    break;
                default:
                    mStatus.mLocalizationStatus = Status.LocalizationStatus.Enabled;
                    break;
            }
        }

        if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium()) {
            Log.d(tag, "LocationStatus = " + mStatus.mLocalizationStatus.toString());
        }

        // While the tick watchdog is tripped, the status is also written to the crash log to help
        // trace the repeated ticks.
        if (ctx instanceof BarometerService && ((BarometerService)ctx).tickWatchdogTripped) {
            Crashlytics.log("LocationStatus = " + mStatus.mLocalizationStatus.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBoundAgain runs before the binder is returned, so the first tick already sees bound as
        // true.
        onBoundAgain();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // onRebind is called only because onUnbind returns true. It cancels any pending unbind
        // timeout just like a first bind.
        super.onRebind(intent);
        onBoundAgain();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Status mStatus = Status.get();

        // The grace period is 2 s unless an active search still waits for a result. Example: a web
        // elevation search with a 45 s old fix, or a GPS altitude search with no good altitude
        // from the last 30 s, extends it to 60 s.
        int timeout = 2000;
        if (mStatus.mActiveLocationSearch) {
            boolean hasFreshLocation = mStatus.getLocationAge() < 30*1000 &&
                    mStatus.lastLocation.getAccuracy() < 30;
            boolean hasAltitude = mStatus.mGpsAltitude != null &&
                    mStatus.mGpsAltitude.getAgeMillis() < 30*1000 &&
                    mStatus.mGpsAltitude.mGoodness.compareTo(Status.Goodness.Inaccurate) > 0;
            // keep the bound state longer while a search still waits for a result
            boolean usePressureElevation = (mStatus.mWebElevationSearch && !hasFreshLocation) ||
                    (mStatus.mGpsAltitudeSearch && !hasAltitude);

            if (usePressureElevation) {
                timeout = 60*1000;
            }
        }

        // The deadline is one second past the message delay. Handler delays stop counting during
        // deep sleep, while currentTimeMillis does not, so checkUnbindTimeout can still end a
        // grace period whose message has not run.
        unbindDeadline = System.currentTimeMillis() + timeout + 1000;
        handler.sendEmptyMessageDelayed(MSG_NO_UNBOUND, timeout);
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Messages after onDestroy, or after setup stopped at the permission check, are
            // dropped and still count as handled.
            if (!created) {
                Log.d(tag, "handleMessage on destroyed Service");
                return true;
            }
            switch (msg.what) {
                case MSG_GPS_WARNING:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_GPS_WARNING");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_GPS_WARNING");
                    }
                    Status mStatus = Status.get();
                    mStatus.mGpsWarning = true;
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
                    // Removing further copies after handling turns several queued warnings into
                    // one.
                    handler.removeMessages(MSG_GPS_WARNING);
                    break;
                case MSG_GIVEUP_LOCALIZATION:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_GIVEUP_LOCALIZATION");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_GIVEUP_LOCALIZATION");
                    }
                    mStatus = Status.get();
                    // A fix without a usable altitude in time counts as a GPS elevation failure.
                    // An altitude younger than 30 s is still used for the sea-level pressure.
                    if (gpsAltimeter.hasValidFix()) {
                        mStatus.mFails.mGpsElevationFail.recordFailure();
                        if (mStatus.mGpsAltitude.getAgeMillis() < 30 * 1000) {
                            updateSeaLevelPressure();
                        }
                    }
                    // The forced location request ends here. Otherwise updateNeeds would keep
                    // asking for location after giving up.
                    locationRefreshNeeded = false;
                    // Only a location older than 10 minutes counts as a localization failure. A
                    // recent fix from an earlier search is enough.
                    if (mStatus.getLocationAge() > 10*60*1000) {
                        mStatus.mFails.mLocalizationFail.recordFailure();
                    }
                    // Lowering the need lets this round stop waiting for a web elevation. The next
                    // updateNeeds works it out again.
                    if (mStatus.mWebElevationNeed.isActive()) {
                        mStatus.mWebElevationNeed = Status.MeasureNeed.Ok;
                    }
                    handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
                    scheduleTick();
                    break;
                case MSG_TIMER:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_TIMER");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_TIMER");
                    }
                    // Any other pending timer is dropped, since updateTimer posts a new one during
                    // the tick.
                    handler.removeMessages(MSG_TIMER);
                    tick();
                    break;
                case MSG_NO_UNBOUND:
                    Log.d(tag, "handleMessage MSG_UNBOUND");
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_UNBOUND");
                    }
                    handler.removeMessages(MSG_NO_UNBOUND);
                    // onUnbindTimeout clears bound and ticks, usually moving the service out of
                    // Continuous mode.
                    onUnbindTimeout();
                    break;
                case MSG_NO_STOP:
                    Log.d(tag, "handleMessage MSG_STOP");
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_STOP");
                    }
                    handler.removeMessages(MSG_NO_STOP);
                    // Whether to stop is decided when the message is handled, not when posted. A
                    // mode that went back to collecting in between keeps the service alive.
                    stopIfIdle();
                    break;
                case MSG_NO_SLEEP:
                    Log.d(tag, "handleMessage MSG_SLEEP");
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_SLEEP");
                    }
                    handler.removeMessages(MSG_NO_SLEEP);
                    // onSleep checks isRunning again, so a return to running before this message
                    // keeps the wake lock.
                    onSleep();
                    break;
                case MSG_UPDATE_UI:
                    // Removing queued copies first means many posts in a row notify listeners only
                    // once.
                    handler.removeMessages(MSG_UPDATE_UI);
                    notifyListeners();
                    break;
                case MSG_WIDGET_TIMEOUT:
                    handler.removeMessages(MSG_WIDGET_TIMEOUT);
                    widgetTimeout();
                    break;
                case MSG_PERFORM_TICK:
                    handler.removeMessages(MSG_PERFORM_TICK);
                    tick();
                    break;
                case MSG_UPDATE_AIRPORT:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_UPDATE_AIRPORT");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_UPDATE_AIRPORT");
                    }
                    handler.removeMessages(MSG_UPDATE_AIRPORT);
                    updateAirport();
                    break;
                case MSG_UPDATE_LOCATIONNAME:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_UPDATE_LOCATIONNAME");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_UPDATE_LOCATIONNAME");
                    }
                    handler.removeMessages(MSG_UPDATE_LOCATIONNAME);
                    updateLocationName();
                    break;
                case MSG_REFRESH_LOCATION:
                    // The location status is worked out again before a slightly delayed tick, so
                    // the tick sees the permission state that fits the new mode.
                    updateLocationStatus(this);
                    handler.removeMessages(MSG_REFRESH_LOCATION);
                    handler.sendEmptyMessageDelayed(MSG_PERFORM_TICK, 100);
                    break;
                case MSG_UPDATE_ELEVATION:
                    if (debugLogging) {
                        Log.d(tag, "handleMessage MSG_UPDATE_ELEVATION");
                    }
                    if (reportingEnabled) {
                        Crashlytics.log("handleMessage MSG_UPDATE_ELEVATION");
                    }
                    handler.removeMessages(MSG_UPDATE_ELEVATION);
                    updateElevation();
                    break;
                default:
                    // Returning false lets other handling see message codes not listed here.
                    return false;
            }
            return true;
        } catch(Exception e) {
            reportException(e);
            // Reported with the service state attached, then rethrown so the failure is not
            // hidden.
            throw e;
        }
    }

    /**
     * A rebind within the grace period cancels the pending unbind, so Continuous mode carries on
     * without a break.
     */
    private final void onBoundAgain() {
        handler.removeMessages(MSG_NO_UNBOUND);
        unbindDeadline = 0;
        bound = true;
        noListeners = false;

        scheduleTick();
    }

    /**
     * Clearing noListeners stops checkUnbindTimeout from acting again on a listener list that was
     * already empty.
     */
    private final void onUnbindTimeout() {
        bound = false;
        noListeners = false;
        unbindDeadline = 0;

        scheduleTick();
    }

    /**
     * Sends "intent_start", so onStartCommand ticks and asks for redelivery. On Android 8 and
     * later a foreground start also obliges startForeground, which setMode and initMode call right
     * after.
     */
    private final void startServiceWithFlag(boolean useForeground) {
        Intent serviceIntent = new Intent(this, BarometerService.class);
        serviceIntent.setAction("intent_start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useForeground) {
            startForegroundService(serviceIntent);
            if (verboseLogging)
                Log.d(tag, "startForegroundService()");
            if (reportingEnabled)
                Crashlytics.log("startForegroundService()");
        } else {
            startService(serviceIntent);
            if (verboseLogging)
                Log.d(tag, "startService()");
            if (reportingEnabled)
                Crashlytics.log("startService()");
        }
    }

    /**
     * Checked when MSG_NO_STOP is handled, so it stops the service only if the mode is still not
     * collecting.
     */
    private final void stopIfIdle() {
        if (!state.mode.isCollecting()) {
            stopSelf();
        }
    }

    private final void enterForeground(Mode workingMode) {
        // From Android 9 the FOREGROUND_SERVICE permission is needed to call startForeground.
        // Earlier versions always allow it.
        boolean finalAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
        if (finalAccess) {
            Notification notification = notificationCenter.showNotification(workingMode);
            startForeground(1, notification);
            if (verboseLogging)
                Log.d(tag, "startForeground()");
            foreground = true;
            foregroundFailed = false;
        } else {
            // foregroundFailed stops setMode from trying again and makes updateWarnings add
            // NO_FOREGROUNDPERMISSION. stopForegroundService clears it.
            foregroundFailed = true;
            Log.d(tag, "Lack of permission to call startForeground");
            BarometerApp.getInstance().logEventWithType(logTag, "LackForegroundPermission");
        }
    }

    private final void stopForegroundService() {
        if (foreground) {
            if (verboseLogging)
                Log.d(tag, "stopForeground()");
            // STOP_FOREGROUND_REMOVE on Android 7 and later and stopForeground(true) before both
            // remove the notification along with the foreground state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            foreground = false;
        }
        // Cleared even when not in foreground, so the next sampling session may try
        // startForeground again.
        foregroundFailed = false;
    }

    private final void acquireWakeLock() {
        // Wake locks count acquisitions by default. The isHeld guard keeps the count at one so
        // that the single release in onSleep frees it.
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    private final void onSleep() {
        // Returns early if the mode became running again after MSG_NO_SLEEP was posted.
        if (state.mode.isRunning())
            return;

        if (verboseLogging)
            IntentUtils.logPendingMessages(handler, 3, tag, "Handler pending message:");

        // Statistics are saved before the wake lock goes, since the device may sleep right after.
        PressureStats.getInstance().flushSave();
        notificationCenter.refresh(state.mode);
        notificationCenter.onModeChanged(state.mode, false, foreground);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private final boolean isSamplingActive(Mode mode) {
        return mode == Mode.Sampling_Active;
    }

    private final boolean isSamplingNow() {
        return isSamplingActive(state.mode);
    }

    /**
     * Every transition flag compares the new mode with the old state.mode, which is replaced only
     * near the end. Example: Continuous to Sampling_Waiting posts MSG_NO_STOP and MSG_NO_SLEEP and
     * leaves the foreground. Idle to Sampling_Active starts the service and enters the foreground.
     */
    private final void setMode(Mode mode) {
        boolean startCollect = !state.mode.isCollecting() && mode.isCollecting();
        boolean stopCollect = state.mode.isCollecting() && !mode.isCollecting();
        // Foreground is wanted only for Sampling_Active, and not again after a failed attempt.
        boolean needForeground = isSamplingActive(mode) && !foreground && !foregroundFailed;

        if (stopCollect) { // stop updates (whenever they were active)
            handler.sendEmptyMessage(MSG_NO_STOP);
        } else if (startCollect ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && needForeground)) {
            // On Android 8 and later a move from Continuous to Sampling_Active also restarts the
            // service with the foreground flag, because startForeground follows. On older versions
            // startForeground alone is enough.
            startServiceWithFlag(isSamplingActive(mode));
        }

        if (needForeground) {
            enterForeground(mode);
        } else if (!isSamplingActive(mode)) {
            stopForegroundService();
        }

        // Entering or leaving Continuous changes what updateLocationStatus returns for OnlyActive
        // permission. The refresh is posted only when the stored status no longer fits the new
        // mode.
        boolean startContinuousLoc = mode == Mode.Continuous && state.mode != Mode.Continuous;
        boolean stopContinuousLoc = mode != Mode.Continuous && state.mode == Mode.Continuous;

        Status mStatus = Status.get();
        // with foreground-only permission the location status depends on the mode
        if (startContinuousLoc && mStatus.mLocalizationPermission == Status.LocalizationPermission.OnlyActive &&
                mStatus.mLocalizationStatus == Status.LocalizationStatus.NoPermission) {
            handler.sendEmptyMessage(MSG_REFRESH_LOCATION);
        } else if (stopContinuousLoc && mStatus.mLocalizationPermission == Status.LocalizationPermission.OnlyActive &&
                mStatus.mLocalizationStatus != Status.LocalizationStatus.NoPermission) {
            handler.sendEmptyMessage(MSG_REFRESH_LOCATION);
        }

        // Wake lock changes follow isRunning. Entering a running mode also cancels the scheduled
        // job, since the handler's MSG_TIMER takes over timing.
        boolean needWakeLock = mode.isRunning();
        boolean hadWakeLock = state.mode.isRunning();
        boolean startContinuous = needWakeLock && !hadWakeLock;
        boolean stopContinuous = hadWakeLock && !needWakeLock;
        if (startContinuous) {
            cancelJob();
            acquireWakeLock();
        } else if (stopContinuous) {
            // When running stops, a pending widget request is timed out at once instead of after
            // its 5 s delay.
            if (widgetRequested) {
                handler.sendEmptyMessage(MSG_WIDGET_TIMEOUT);
            }
            handler.sendEmptyMessage(MSG_NO_SLEEP);
        }

        // The mode is saved only when it actually changes, avoiding a preference write on every
        // tick.
        if (state.mode != mode) {
            state.mode = mode;

            Log.d(tag, "setMode: " + mode.toString());
            if (reportingEnabled)
                Crashlytics.log("setMode: " + mode.toString());
            state.saveState();
        }
        // Runs on every call so the notification reflects the wake lock and foreground flags even
        // when the mode stays the same.
        notificationCenter.onModeChanged(state.mode, wakeLock.isHeld(), foreground);
    }

    /**
     * A saved Continuous mode is not kept, because no client is bound in a new process. It becomes
     * Sampling_Waiting when recording and Idle otherwise. A saved Sampling_Active stays and
     * restarts the foreground service.
     */
    private final void initMode() {
        Settings settings = Settings.getInstance();
        boolean isRecording = settings.isRecording();

        if (state.mode == Mode.Continuous) {
            state.mode = isRecording ? Mode.Sampling_Waiting : Mode.Idle;
        }

        boolean needService = state.mode.isCollecting();
        boolean isSampling = isSamplingNow();
        // Same start rule as setMode: start when collecting, and on Android 8 and later also when
        // active sampling needs a foreground start.
        if (needService || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSampling)) {
            Crashlytics.log(String.format("InitMode: call startService(%s)", Boolean.toString(isSampling)));
            startServiceWithFlag(isSampling);
        }

        if (isSampling) {
            Crashlytics.log("InitMode: call goForeground");
            enterForeground(state.mode);
        }

        // The wake lock is taken for a restored running mode, because setMode would see no
        // transition and skip it.
        if (state.mode.isRunning()) {
            acquireWakeLock();
        }

        notificationCenter.onModeChanged(state.mode, wakeLock.isHeld(), foreground);
    }

    /**
     * Posts the stop and sleep messages without changing the mode. Each message checks the mode
     * again when handled.
     */
    private final void stopIfNotNeeded() {
        if (!isSamplingNow()){
            stopForegroundService();
        }
        if (!state.mode.isCollecting()) { // stop updates (whenever they were active)
            handler.sendEmptyMessage(MSG_NO_STOP);
        }
        if (!state.mode.isRunning()) {
            handler.sendEmptyMessage(MSG_NO_SLEEP);
        }
        notificationCenter.refresh(state.mode);
    }

    private final void setConnectivityReceiverEnabled(boolean enable) {
        // The cached flag avoids repeated package manager writes, since the caller requests the
        // same state on every tick.
        if (enable && !connectivityReceiverEnabled) {
            // enable the receiver
            connectivityReceiverEnabled = true;
            ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else if (!enable && connectivityReceiverEnabled) {
            // disable the receiver
            connectivityReceiverEnabled = false;
            ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Written on every call, without the caching used for the connectivity receiver.
     */
    private final void setLocaleReceiverEnabled(boolean enable) {
        ComponentName receiver = new ComponentName(this, LocaleChangeReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private final void setTimeReceiverEnabled(boolean enable) {
        ComponentName receiver = new ComponentName(this, TimeChangeReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Example: recording with a 15 minute offline period and pressure 4 minutes old gives 660000
     * ms. A pressure older than the period gives a negative value and falls to the 5 s floor. A
     * barometer block can push the interval later. Without recording the interval is one day,
     * which cancels the job.
     */
    private void updateTimer() {
        Status mStatus = Status.get();
        Settings settings = Settings.getInstance();
        final long DAY_MILLIS = 1000*60*60*24;
        long repeatInterval = DAY_MILLIS;
        if (settings.isRecording()) {
            int offlinePeriodMins = settings.getOfflineSamplingPeriod();
            long minShedulingDay = 1000*5;
            long period = offlinePeriodMins * 60000L - mStatus.getPressureAge();
            repeatInterval = Math.max(minShedulingDay, Math.max(period, mStatus.mFails.mBarometerFail.getRemainingBlockTime()));
        }

        // Outside collecting modes the wake-up goes through a scheduled job. While collecting, a
        // handler message is used, and a one-day interval schedules nothing.
        if (!state.mode.isCollecting()) {
            scheduleJob(repeatInterval);
        } else {
            handler.removeMessages(MSG_TIMER);

            if (repeatInterval < DAY_MILLIS) {
                handler.sendEmptyMessageDelayed(MSG_TIMER, repeatInterval);
                if (verboseLogging) {
                    if (repeatInterval < 60000) {
                        Log.d(tag, String.format("updateTimer in %d sec", repeatInterval / 1000));
                    } else {
                        Log.d(tag, "updateTimer at " + BarometerUnits.UnitFormatter.formatTime(System.currentTimeMillis() + repeatInterval));
                    }
                }
            }
        }
    }

    private final void cancelJob() {
        BridgeJobService.cancelIntent("intent_timer");
        if (verboseLogging)
            Log.d(tag, "cancel pending Job");
    }

    /**
     * Delays under a minute are recorded and then raised to 60000 ms. Example: 5000 ms is logged,
     * and the job fires after one minute.
     */
    @TargetApi(21)
    private final void scheduleJob(long repeatInterval) {
        final long DAY_MILLIS = 1000*60*60*24;
        if (repeatInterval >= DAY_MILLIS) {
            cancelJob();
        } else {
            if (repeatInterval < 60000) {
                Crashlytics.setLong("SERVICE_LastTimerDelay", repeatInterval);
            }
            repeatInterval = Math.max(repeatInterval, 60000);
            BridgeJobService.scheduleIntentDelayed("intent_timer", repeatInterval);
            if (verboseLogging) {
                Log.d(tag, String.format("scheduleJob in %d mins (millis delay: %d)", repeatInterval / (1000 * 60), repeatInterval));
            }
        }
    }

    /**
     * Only sets the need fields in Status and clears the request flags. startMeasurements acts on
     * the results, so tick must call this first.
     */
    private final void updateNeeds() {
        Settings settings = Settings.getInstance();
        Status mStatus = Status.get();

        mStatus.validateGoodness();
        long pressureAge = mStatus.getPressureAge();
        boolean enablePressure = settings.isSensorEnabled() && mStatus.mBarometerPresent;
        boolean needRecording = mStatus.mBarometerPresent && settings.isRecording();
        long offlineThreshold = settings.getOfflineSamplingPeriod() * 60000L;

        // The UI-driven refresh requests are dropped while unbound. webElevationRequested is kept
        // and handled below.
        if (!bound) {
            locationNameRefreshNeeded = false;
            locationRefreshNeeded = false;
            airportUpdateRequested = false;
        }

        long locationAge = mStatus.getLocationAge();
        long goalOnlineLocationAge = 30*1000; // should be fresh
        long maxOnlineLocationAge = 10*60*1000; // should be not too old
        boolean hasFreshLocation = locationAge < goalOnlineLocationAge;
        boolean hasOldLocation = locationAge >= maxOnlineLocationAge;
        // A missing location gets a very large accuracy value, so every accuracy check below
        // fails.
        float dist = mStatus.lastLocation != null ? mStatus.lastLocation.getAccuracy() : 1000000;
        float expectedGpsAccuracy = 30.0f;
        boolean hasAccurateLocation = hasFreshLocation && dist <= expectedGpsAccuracy;
        // Inaccuracy ignores age: any fix worse than 100 m counts, however fresh.
        boolean hasInaccurateLocation = dist > 100;

        boolean hasGoodElevation = mStatus.mAltitudeGoodness == Status.Goodness.Approximated || mStatus.mAltitudeGoodness == Status.Goodness.Accurate;
        boolean hasSeaLevel = !Float.isNaN(mStatus.mSeaLevelPressure);

        boolean hasFreshPressure = pressureAge < 30*1000;
        // Example: with a 20 minute offline period, a new pressure is due after 5 minutes. The
        // pre-expiry window opens after 15 minutes. With a period of 5 minutes or less the window
        // covers any non-fresh pressure.
        boolean needPressureUpdate = !hasFreshPressure && pressureAge > offlineThreshold / 4;

        // the sampling period is about to expire
        boolean delayForegroundStopSampling = !hasFreshPressure && needPressureUpdate &&
                pressureAge > offlineThreshold - 1000*60*5;

        if (enablePressure && mStatus.mBarometerPresent) {
            // A bound client always wants the sensor. Otherwise it is wanted only while recording,
            // and only near period expiry or when elevation is good and a quarter period has
            // passed.
            boolean needSensor = bound || (needRecording && (delayForegroundStopSampling || (hasGoodElevation && needPressureUpdate)));

            // This flag holds the barometer failure block, not a location failure. While it is set
            // the sensor is not requested.
            boolean failedLocation = mStatus.mFails.mBarometerFail.isBlocked();
            if (needSensor && !failedLocation) {
                mStatus.mPressureNeed = Status.MeasureNeed.Needed;
            } else if (mStatus.mPressureNeed.isActive() && hasFreshPressure && !hasSeaLevel) {
                mStatus.mPressureNeed = Status.MeasureNeed.Improvable;
            } else {
                mStatus.mPressureNeed = Status.MeasureNeed.Ok;
            }
        } else {
            mStatus.mPressureNeed = Status.MeasureNeed.Off;
        }

        // Altitude is sought only when sensor correction is on, pressure is active and the current
        // elevation is not Approximated or Accurate.
        boolean needsAltitude = settings.isSensorCorrected() && mStatus.mPressureNeed.isActive() && !hasGoodElevation;

        // An explicit web elevation request survives only while pressure is enabled, and then
        // overrides the location and block checks below.
        webElevationRequested = webElevationRequested && enablePressure;
        mStatus.mWebElevationNeed = ((needsAltitude && hasFreshLocation && !hasInaccurateLocation && !mStatus.mFails.mWebElevationFail.isBlocked()) || webElevationRequested) ?
                Status.MeasureNeed.Needed : Status.MeasureNeed.Ok;
        mStatus.mGpsElevationNeed = (needsAltitude && !mStatus.mFails.mGpsElevationFail.isBlocked()) ? Status.MeasureNeed.Needed : Status.MeasureNeed.Ok;

        final boolean enableAirport = settings.isAirportEnabled();
        if (enableAirport) {
            // Unbound or blocked airport lookups are Ok. Otherwise Status decides from its own
            // data.
            mStatus.mAirportUpdateNeed = !bound || mStatus.mFails.mWebAirportFail.isBlocked() ? Status.MeasureNeed.Ok : mStatus.getAirportNeed();
        } else {
            mStatus.mAirportUpdateNeed = Status.MeasureNeed.Off;
        }

        // Because unbound already cleared the request flag, this override only bypasses the
        // airport failure block.
        if (airportUpdateRequested && enableAirport) {
            mStatus.mAirportUpdateNeed = Status.MeasureNeed.Needed;
        }

        // Place names are refreshed only for a bound client. The refresh flag forces Needed, and
        // otherwise Status decides.
        mStatus.mLocationNameNeed = bound ? (locationNameRefreshNeeded ? Status.MeasureNeed.Needed : mStatus.getLocationNeed()) : Status.MeasureNeed.Off;

        boolean hasGoodLocation = hasFreshLocation && !hasInaccurateLocation;
        // Example: altitude needed with a 50 m accurate fix that is 40 s old asks for location. An
        // airport need with a 60 m fix that is 20 s old does not.
        boolean needLongLocation = (needsAltitude && !hasAccurateLocation) || (mStatus.mAirportUpdateNeed.isUsefulOrMore() && !hasGoodLocation);
        // A forced refresh asks for location even while localization failures are blocked.
        needLongLocation = (needLongLocation && !mStatus.mFails.mLocalizationFail.isBlocked()) || locationRefreshNeeded;
        mStatus.mLocationNeed = (needLongLocation) ? Status.MeasureNeed.Needed : Status.MeasureNeed.Ok;
    }

    private final void startMeasurements() {
        Status mStatus = Status.get();
        long locationAge = mStatus.getLocationAge();
        boolean hasFreshLocation = locationAge < 30*1000;
        boolean hasOldLocation = locationAge >= 10*60*1000;
        float locationAccuracy = mStatus.lastLocation != null ? mStatus.lastLocation.getAccuracy() : 1000000;
        boolean hasAccurateLocation = hasFreshLocation && locationAccuracy <= 30;
        boolean hasGoodLocation = hasFreshLocation && locationAccuracy <= 100;

        boolean inProgress = false;
        // An accurate fix starts the lookup now. Otherwise one retry is queued for 5 s, and the
        // hasMessages check keeps retries from stacking. The retry runs updateElevation with
        // whatever location is current then.
        if (mStatus.mWebElevationNeed.isUsefulOrMore()) {
            if (hasAccurateLocation) {
                handler.sendEmptyMessage(MSG_UPDATE_ELEVATION);
                inProgress = true;
            } else if (!handler.hasMessages(MSG_UPDATE_ELEVATION)) {
                // retry once the location is accurate enough
                handler.sendEmptyMessageDelayed(MSG_UPDATE_ELEVATION, 5000);
            }
        }
        // Same pattern with a looser 100 m accuracy bound, which matches hasInaccurateLocation in
        // updateNeeds.
        if (mStatus.mAirportUpdateNeed.isUsefulOrMore()) {
            if (hasGoodLocation) {
                handler.sendEmptyMessage(MSG_UPDATE_AIRPORT);
                inProgress = true;
            } else if (!handler.hasMessages(MSG_UPDATE_AIRPORT)) {
                // wait until we have fresh location for airport search
                handler.sendEmptyMessageDelayed(MSG_UPDATE_AIRPORT, 5000);
            }
        }
        if (mStatus.mLocationNameNeed.isUsefulOrMore()) {
            if (hasGoodLocation) {
                handler.sendEmptyMessage(MSG_UPDATE_LOCATIONNAME);
                inProgress = true;
            } else if (!handler.hasMessages(MSG_UPDATE_LOCATIONNAME)) {
                // wait until we have fresh location for the location name
                handler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATIONNAME, 5000);
            }
        }

        // Location needs any enabled provider, but GPS altitude needs a status that isEnabled,
        // which rules out Enabled_NoGPS.
        boolean hasLocalization = mStatus.mLocalizationStatus.isEnabledAtAll();
        boolean hasGPS = mStatus.mLocalizationStatus.isEnabled();
        boolean requestGPS = (mStatus.mLocationNeed.isNeeded() && hasLocalization) ||
                             (mStatus.mGpsElevationNeed.isNeeded() && hasGPS);

        // The service stays active while bound, while a lookup is starting or an airport or
        // elevation request is pending, while pressure is Needed, or while GPS is wanted.
        boolean keepActive = bound || inProgress || mStatus.mPressureNeed.isNeeded() || requestGPS ||
                mStatus.mAirportSearch || elevationService.isBusy();
        if (bound) {
            setMode(Mode.Continuous);
        } else if (keepActive) {
            setMode(Mode.Sampling_Active);
        } else {
            setMode(Settings.getInstance().isRecording() ? Mode.Sampling_Waiting : Mode.Idle);
        }

        // The sensor listens only while active and pressure is at least useful, so Improvable
        // keeps it on but Ok turns it off.
        if ((keepActive && mStatus.mPressureNeed.isUsefulOrMore())) {
            pressureSensor.startListening();
        } else {
            pressureSensor.stopListening();
        }

        // The connectivity receiver is enabled only outside Idle, after an offline failure, while
        // there is no network. onStartCommand disables it again after the first broadcast.
        setConnectivityReceiverEnabled(state.mode != Mode.Idle && mStatus.mFails.hasOfflineFailure() &&
                !NetworkUtils.isNetworkConnected());

        // updateTimer reads the mode chosen by setMode above to pick between a job and a handler
        // timer, so it must run after it.
        updateTimer();

        // Must also follow setMode, since NoPower becomes NoPower_Offline when the mode is not
        // running.
        updateLocationMode(requestGPS);
    }

    /**
     * Transient warnings are rebuilt on each tick. Each else-if chain adds at most one warning per
     * group, with earlier causes taking priority.
     */
    private void updateWarnings() {
        Settings settings = Settings.getInstance();
        Status mStatus = Status.get();
        Status.Warning.retainPermanentWarnings(mStatus.mWarnings);
        // The acknowledgement is added beside the sensor failure whenever sampling is enabled,
        // whether or not a sample is being taken.
        if (state.mode.isSampling() && mStatus.mWarnings.contains(Status.Warning.BAROM_SENSORFAIL)) {
            mStatus.mWarnings.add(Status.Warning.BAROM_SENSORFAIL_ACK);
        }

        if (foregroundFailed) {
            mStatus.mWarnings.add(Status.Warning.NO_FOREGROUNDPERMISSION);
        }

        boolean requestGPS = mStatus.mLocationNeed.isNeeded();
        // Background location is needed for corrected recording, since samples are taken without a
        // visible activity.
        boolean needGPSPermission = settings.isRecording() && settings.isSensorCorrected();

        if (requestGPS && mStatus.mLocalizationPermission == Status.LocalizationPermission.None) {
            mStatus.mWarnings.add(Status.Warning.NO_LOCATIONPERMISSION);
        }

        if (needGPSPermission && mStatus.mLocalizationPermission == Status.LocalizationPermission.OnlyActive) {
            mStatus.mWarnings.add(Status.Warning.BAROM_BACKGROUNDLOCATIONPERMISSION);
        }

        // A past airport failure keeps the diagnosis running even when no update is needed, so a
        // failure stays explained.
        boolean requestAirports = mStatus.mAirportUpdateNeed.isUsefulOrMore() || mStatus.mFails.mWebAirportFail.hasFailed();
        if (requestAirports && !mStatus.mAirportSearch) {
            // Freshness here allows 10 minutes, much looser than the 30 s used for elevation.
            boolean hasFreshLocation = mStatus.getLocationAge() < 10*60*1000;
            // no location for some time... probably can't find the fix
            boolean timedOutLocation = mStatus.mActiveLocationSearch && !hasFreshLocation;

            if (!mStatus.mLocalizationStatus.isEnabledAtAll()) {
                mStatus.mWarnings.add(Status.Warning.AIRPORT_LOCATIONDISABLED);
            } else if (timedOutLocation && mStatus.mGpsWarning) {
                mStatus.mWarnings.add(Status.Warning.AIRPORT_CANNOTLOCATE);
            } else if (!mStatus.mActiveLocationSearch && mStatus.mFails.mLocalizationFail.hasFailed()) {
                mStatus.mWarnings.add(Status.Warning.AIRPORT_FAILLOCATE);
            } else if (!NetworkUtils.isNetworkConnected()) {
                mStatus.mWarnings.add(Status.Warning.AIRPORT_NO_NETWORK);
            } else if (mStatus.mFails.mWebAirportFail.hasFailed()) {
                mStatus.mWarnings.add(Status.Warning.AIRPORT_NETWORK_FAIL);
            }
        }

        if (mStatus.mPressureNeed.isActive() && settings.isSensorCorrected()) {
            if (mStatus.mAltitudeGoodness == Status.Goodness.Invalid) {
                boolean networkConnected = NetworkUtils.isNetworkConnected();
                // The network counts as usable when connected and either an elevation search is
                // running or the last elevation failure was not an offline one.
                boolean hasNetwork = networkConnected && (mStatus.mWebElevationSearch || !mStatus.mFails.mWebElevationFail.mOfflineFailure);

                boolean hasFreshLocation = mStatus.getLocationAge() < 30*1000 &&
                        mStatus.lastLocation.getAccuracy() < 30;
                // The location counts as timed out once the GPS warning fired or no active search
                // is running.
                boolean timedOutLocation = mStatus.mGpsWarning || !mStatus.mActiveLocationSearch;

                if (mStatus.mLocalizationStatus == Status.LocalizationStatus.Disabled) {
                    mStatus.mWarnings.add(Status.Warning.BAROM_LOCATIONDISABLED);
                } else if (!mStatus.mLocalizationStatus.isEnabled() && !hasNetwork) {
                    mStatus.mWarnings.add(Status.Warning.BAROM_GPSDISABLED);
                } else if (!mStatus.mLocalizationStatus.isEnabled()) {
                    // nothing more to report without GPS
                } else if (timedOutLocation && hasFreshLocation && !hasNetwork) {
                    // The warning tells a missing connection apart from a failing one.
                    mStatus.mWarnings.add(networkConnected ? Status.Warning.BAROM_NETWORK_FAIL : Status.Warning.BAROM_NO_NETWORK);
                } else if (mStatus.mGpsWarning) {
                    mStatus.mWarnings.add(Status.Warning.BAROM_CANNOTLOCATE);
                } else if (!mStatus.mActiveLocationSearch && (mStatus.mFails.mLocalizationFail.hasFailed() || mStatus.mFails.mGpsElevationFail.hasFailed())) {
                    mStatus.mWarnings.add(Status.Warning.BAROM_FAILLOCATE);
                }
            }
        }
    }

    /**
     * Posting instead of calling lets a burst of callbacks share one tick, since handling
     * MSG_PERFORM_TICK removes queued copies.
     */
    private final void scheduleTick() { handler.sendEmptyMessage(MSG_PERFORM_TICK); }

    /**
     * Ticks under 200 ms apart count as a burst. The 50th rapid tick trips the watchdog and turns
     * on crash logging. The next rapid tick sends one exception with the state and turns logging
     * off again. A gap of 200 ms or more resets all counters.
     */
    private final void checkTickWatchdog() {
        long newTime = System.currentTimeMillis();

        if ((lastTickTime != 0) && ((newTime - lastTickTime) < 200)) {
            ++tickCount;

            if (tickCount >= 50) {
                if (!tickWatchdogTripped) {
                    tickWatchdogTripped = true;
                    Log.w(tag, "WARNING:                           REPEATED TICKS!!!!!");
                    ARLabsApp.getInstance().logEventWithType(logTag, "Ticks_watchdog");
                    reportingEnabled = true;
                } else {
                    if (!tickWatchdogReported) {
                        state.reportState();
                        Crashlytics.logException(new Exception("Ticks_watchdog"));
                        tickWatchdogReported = true;
                        reportingEnabled = false;
                    }

                    // While the burst continues after reporting, a debug line is logged only on
                    // each hundredth tick.
                    if ((tickCount % 100) == 0) {
                        if (debugLogging) {
                            Log.d(tag, "100 more TICKS");
                        }
                    }
                }
            }
        } else {
            if (tickWatchdogTripped) {
                reportingEnabled = false;
            }
            tickCount = 0;
            tickWatchdogTripped = false;
            tickWatchdogReported = false;
        }

        lastTickTime = newTime;
    }

    /**
     * A passed deadline, or an empty listener list after listeners went away, ends the bound state
     * even if no unbind timeout message ran.
     */
    private final void checkUnbindTimeout() {
        if (!bound)
            return;

        if (unbindDeadline != 0) {
            if (unbindDeadline < System.currentTimeMillis()) {
                BarometerApp.getInstance().logEventWithType("Log_WebEl", "UnbindTimedOut");
                bound = false;
                unbindDeadline = 0;
            }
        } else if (noListeners && listeners.isEmpty()) {
            BarometerApp.getInstance().logEventWithType("Log_WebEl", "UnbindNoListeners");
            bound = false;
            noListeners = false;
        }
    }

    /**
     * The steps run in order: the watchdog and unbind check set bound, updateNeeds reads bound,
     * startMeasurements acts on the needs, and updateWarnings reads the mode and needs chosen
     * before it.
     */
    private final void tick() {
        Log.d(tag, "TICK");
        if (reportingEnabled)
            Crashlytics.log("BarometerService: TICK");

        checkTickWatchdog();
        checkUnbindTimeout();
        updateNeeds();
        startMeasurements();
        updateWarnings();
        notificationCenter.refresh(state.mode);
    }

    /**
     * The request flag is cleared even without a location, so a forced airport update is dropped
     * rather than repeated.
     */
    private final void updateAirport() {
        Status mStatus = Status.get();
        if (mStatus.lastLocation != null) {
            airportSearch.onLocationChanged(mStatus.lastLocation);
            mStatus.mAirportSearch = airportSearch.isLoading();
        }
        airportUpdateRequested = false;
    }

    private final void updateLocationName() {
        Status mStatus = Status.get();
        if (mStatus.lastLocation == null)
            return;
        // The distance is measured from the location of the last resolved name. Without one, the
        // very large value forces a resolve.
        float dist = mStatus.lastAcceptedLocation != null ? mStatus.lastAcceptedLocation.distanceTo(mStatus.lastLocation) : 1000000;
        // The refresh flag is cleared even when offline, so the request ends there. Later ticks
        // may ask again through the need that Status works out.
        if (bound && (locationNameRefreshNeeded || dist >= 500)) {
            if (NetworkUtils.isNetworkConnected()) {
                mStatus.mLocationNameSearch = locationNameResolver.resolve(mStatus.lastLocation);
            }
            locationNameRefreshNeeded = false;
        }
    }

    /**
     * Exits without clearing webElevationRequested when there is no location, so the request waits
     * for one.
     */
    private final void updateElevation() {
        Status mStatus = Status.get();
        if (mStatus.lastLocation == null)
            return;
        webElevationRequested = false;

        Location lastExisting = elevationService.getLastLocation();
        if (lastExisting == null && mStatus.mWebElevation != null) {
            lastExisting = mStatus.mWebElevation.location;
        }
        // A previous request within 10 m counts as still matching. Then the cheaper cached policy
        // is used even with a network.
        boolean existingActual = lastExisting != null && lastExisting.distanceTo(mStatus.lastLocation) < 10;
        boolean existingSameLocation = lastExisting != null && mStatus.lastLocation.getTime() == lastExisting.getTime();

        if (!existingSameLocation) { // skip when the last request used this very fix
            boolean needFineAccuracy = NetworkUtils.isNetworkConnected() && mStatus.mWebElevationNeed.isActive();
            // Example: moved 50 m, online, need active gives PRECISE_PRIORITY. Moved 5 m, or
            // offline, gives CACHED.
            FetchPolicy fetchPolicy = !existingActual && needFineAccuracy ? FetchPolicy.PRECISE_PRIORITY : FetchPolicy.CACHED;


            if (verboseLogging) {
                Log.d(tag, "startElevationSearch() for " + mStatus.lastLocation.toString());
            }
            if (reportingEnabled)
                Crashlytics.log("startElevationSearch() for " + mStatus.lastLocation.toString());
            elevationService.requestElevation(mStatus.lastLocation, fetchPolicy);
            mStatus.mWebElevationSearch = elevationService.isBusy();
            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 200);
        }
    }

    /** Updates only SeaLevelPressure, from other data */
    private void updateSeaLevelPressure() {
        Status mStatus = Status.get();

        mStatus.updateAltitude();
        if (mStatus.mAltitudeGoodness != Status.Goodness.Invalid) {
            mStatus.mSeaLevelPressure = PressureSensorReader
                    .seaLevelPressure(mStatus.mCorrectedPressure, mStatus.mCurrentAltitude);
        } else {
            mStatus.mSeaLevelPressure = Float.NaN;
        }
    }

    /**
     * The result arrives later, and a null result, meaning no known location, is ignored. A
     * SecurityException means permission was lost, so the status is checked again and the service
     * stops if permission is gone.
     */
    private final void requestLastLocation() {
        try {
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            onLocation(location);
                        }

                        public void onLocation(Location location) {
                            if (location != null) {
                                updateLocation(location);
                            }
                        }
                    });
        } catch (SecurityException e) {
            Crashlytics.logException(e);
            e.printStackTrace();

            updateLocationStatus(this);
            Status mStatus = Status.get();
            if (mStatus.mLocalizationStatus == Status.LocalizationStatus.NoPermission) {
                notificationCenter.refresh(state.mode);
                stopSelf();
            }
        }
    }
    /** Returns true if location was accepted, else false */
    private final boolean updateLocation(Location location) {
        Status mStatus = Status.get();

        locationRefreshNeeded = false;
        boolean accepted = mStatus.shouldUpdateLocation(location, true);
        if (accepted) {

            if (verboseLogging)
                Log.d(tag, "updateLocation: " + location.toString());
            if (reportingEnabled)
                Crashlytics.log("updateLocation: " + location.toString());
            mStatus.updateLocation(location);

            // Sea-level pressure is worked out again only when the refreshed web elevation is not
            // Inaccurate.
            boolean webMeasure = mStatus.refreshWebElevation() && mStatus.mWebElevationGoodness != Status.Goodness.Inaccurate;
            if (webMeasure) {
                updateSeaLevelPressure();
            }
        }

        return accepted;
    }

    /**
     * Wanted GPS gives GpsActive. Otherwise corrected recording gives NoPower, or NoPower_Offline
     * when not running, and anything else gives Off. Without any location provider the mode is
     * Off.
     */
    private final void updateLocationMode(boolean hasGPSFix) {
        Status mStatus = Status.get();
        boolean hasLocalization = mStatus.mLocalizationStatus.isEnabledAtAll();
        boolean hasGPS = mStatus.mLocalizationStatus.isEnabled();

        LocationMode nextMode = LocationMode.Off;
        if (hasLocalization) {
            if (hasGPSFix) {
                nextMode = LocationMode.GpsActive;
            } else {
                Settings settings = Settings.getInstance();
                boolean allowPower = settings.isRecording() && settings.isSensorCorrected();

                nextMode = allowPower ? LocationMode.NoPower : LocationMode.Off;
                if (nextMode == LocationMode.NoPower && !state.mode.isRunning()) {
                    nextMode = LocationMode.NoPower_Offline;
                }
            }
        }
        setLocationMode(nextMode);
    }

    /**
     * The old registration must be removed before state.locationMode changes, because
     * removeLocationUpdates picks the PendingIntent or the callback from the current mode.
     */
    private final void setLocationMode(LocationMode newMode) {
        if (newMode == state.locationMode)
            return;

        Log.d(tag, String.format("Setting LocationMode to: %s", newMode.toString()));
        if (reportingEnabled)
            Crashlytics.log(String.format("Setting LocationMode to: %s", newMode.toString()));
        Status mStatus = Status.get();

        boolean startGPS = !state.locationMode.isActiveLocation() && newMode.isActiveLocation();
        boolean stopGPS = state.locationMode.isActiveLocation() && !newMode.isActiveLocation();

        removeLocationUpdates();
        state.locationMode = newMode;
        mStatus.mActiveLocationSearch = state.locationMode.isActiveLocation();

        if (startGPS) {
            mStatus.mGpsWarning = false;
            // The start time is set only when entering an active mode, so moving between LowPower
            // and GpsActive keeps the original time base for the timers.
            gpsSearchStartTime = SystemClock.elapsedRealtime();
            handler.removeMessages(MSG_NO_LOWPOWER_REQUEST);
            handler.removeMessages(MSG_GPS_WARNING);
            handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
        } else if (stopGPS) {
            mStatus.mGpsWarning = false;
            handler.removeMessages(MSG_NO_LOWPOWER_REQUEST);
            handler.removeMessages(MSG_GPS_WARNING);
            handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
        }

        if (state.locationMode == LocationMode.LowPower) {
            // Any LowPower request is scheduled to fire 12 s after the search started, or at once
            // if that time has passed.
            long delay = Math.max(0, 12*1000 - (SystemClock.elapsedRealtime() - gpsSearchStartTime));
            handler.removeMessages(MSG_NO_LOWPOWER_REQUEST);
            handler.sendEmptyMessageDelayed(MSG_NO_LOWPOWER_REQUEST, delay);
        } else if (state.locationMode == LocationMode.GpsActive) {
            // give user a way to know if failed to get location
            long delay = Math.max(0, (bound ? 4*60*1000L : 1*60*1000) - (SystemClock.elapsedRealtime() - gpsSearchStartTime));
            handler.removeMessages(MSG_GIVEUP_LOCALIZATION);
            handler.sendEmptyMessageDelayed(MSG_GIVEUP_LOCALIZATION, delay);

            // give user a warning that GPS is not working
            long delay2 = Math.max(0, 40*1000 - (SystemClock.elapsedRealtime() - gpsSearchStartTime));
            handler.removeMessages(MSG_GPS_WARNING);
            handler.sendEmptyMessageDelayed(MSG_GPS_WARNING, delay2);
        }

        // The GPS altimeter runs only in GpsActive, and Status mirrors whether start succeeded.
        boolean hasAltimeterSearch = this.gpsAltimeter.isRunning();
        boolean wantsAltimeterSearch = state.locationMode == LocationMode.GpsActive;
        if (!hasAltimeterSearch && wantsAltimeterSearch) {
            mStatus.mGpsAltitudeSearch = this.gpsAltimeter.start();
        } else if (hasAltimeterSearch && !wantsAltimeterSearch) {
            this.gpsAltimeter.stopUpdates();
            mStatus.mGpsAltitudeSearch = false;
        }

        // Registers the request for the new mode, which was already set above, so the correct
        // priority or PendingIntent is used.
        requestLocationUpdates();

        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 200);
    }

    private final void removeLocationUpdates() {
        if (locationClient != null) {
            // NoPower_Offline was registered with the PendingIntent and every other non-Off mode
            // with the callback, so the removal must match.
            if (state.locationMode == LocationMode.NoPower_Offline) {
                locationClient.removeLocationUpdates(locationPendingIntent);
            } else if (state.locationMode != LocationMode.Off) {
                locationClient.removeLocationUpdates(this.locationCallback);
            }
        }
    }

    private final void requestLocationUpdates() {
        try {
            if (state.locationMode == LocationMode.Off || locationClient == null)
                return;

            if (state.locationMode != LocationMode.NoPower_Offline) {
                // The same request object is changed each time, so only the priority chosen last
                // applies to a new registration.
                switch (state.locationMode) {
                    case NoPower:
                        activeLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                        break;
                    case LowPower:
                        activeLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        break;
                    case GpsActive:
                        activeLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        break;
                }
                this.locationClient
                        .requestLocationUpdates(activeLocationRequest, locationCallback, Looper.getMainLooper());
            } else { // deliver locations to LocationReceiver
                // Fixes go to LocationReceiver even after the service stops, and come back as
                // "intent_location" starts.
                this.locationClient.requestLocationUpdates(lowPowerLocationRequest, locationPendingIntent);
            }
        } catch (SecurityException e) {
            Crashlytics.logException(e);
            e.printStackTrace();

            updateLocationStatus(this);
            Status mStatus = Status.get();
            if (mStatus.mLocalizationStatus == Status.LocalizationStatus.NoPermission) {
                notificationCenter.refresh(state.mode);
                stopSelf();
            }
        }
    }

    /**
     * One instance is registered on the main looper. An accepted fix posts a tick, and a rejected
     * one does nothing more.
     */
    private final class LocationUpdateCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (updateLocation(locationResult.getLastLocation())) {
                scheduleTick();
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {

        }
    }

    @Override
    public void onSensorLost() {
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
        Status.get().mWarnings.add(Status.Warning.BAROM_SENSORFAIL);
        Status.get().mFails.mBarometerFail.recordFailure();

        scheduleTick();
    }

    @Override
    public void onPressureUpdate(boolean fromSensor) {
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
        Status mStatus = Status.get();
        mStatus.mFails.mBarometerFail.reset();
        mStatus.mWarnings.remove(Status.Warning.BAROM_SENSORFAIL);

        PressureStats.getInstance().recordSample();

        if (fromSensor || bound) {
            scheduleTick();
        }
    }

    /** Called with a new GPS altitude */
    @Override
    public void onAltitudeUpdated(GpsAltimeter.GpsAltitude altitude) {
        Status mStatus = Status.get();
        mStatus.mGpsAltitude.copyFrom(altitude);
        if (altitude.mGoodness != Status.Goodness.Invalid) {
            handler.removeMessages(MSG_GPS_WARNING);
            mStatus.mGpsWarning = false;
        }

        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);
    }

    @Override
    public void onAltitudeUnavailable() {
        Status.get().mFails.mGpsElevationFail.reset();
        scheduleTick();
        updateSeaLevelPressure();
    }

    @Override
    public void onElevation(ElevationWebService.ElevationData data) {
        Status mStatus = Status.get();
        if (data != null && data.mAltitudeValid) {
            mStatus.mWebElevation = data;
            mStatus.mWebElevationDistance = 0;
            mStatus.updateWebElevationGoodness();
            mStatus.mFails.mWebElevationFail.reset();

            if (mStatus.mWebElevationGoodness != Status.Goodness.Inaccurate) {
                updateSeaLevelPressure();
            }
        }
        mStatus.mWebElevationSearch = elevationService.isBusy();
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);

        scheduleTick();
    }

    @Override
    public void onNoElevation(boolean connectionError) {
        Status mStatus = Status.get();

        // A connection error is recorded differently from other failures, which later affects
        // whether the failure counts as offline for retry.
        if (connectionError)
            mStatus.mFails.mWebElevationFail.recordClosedNetworkFailure(true);
        else
            mStatus.mFails.mWebElevationFail.recordFailureOffline(false);
        mStatus.mWebElevationSearch = elevationService.isBusy();
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);

        scheduleTick();
    }

    @Override
    public void onAirportsUpdated(AirportWebService.AirportsUpdate update) {
        Status mStatus = Status.get();
        mStatus.mAirportSearch = airportSearch.isLoading();
        mStatus.mFails.mWebAirportFail.reset();
        mStatus.mAirportSearchLocation = new SerializableLocation(update.location);

        AirportCollection airportCollection = mStatus.getAirportCollection();
        if (airportCollection == null) {
            mStatus.setAirportCollection(update.collection);
            update.collection.updateCurrentAirport(true);
        } else {
            airportCollection.mergeFrom(update.collection, false);
        }

        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);

        scheduleTick();
    }

    @Override
    public void onNoAirports() {
        Status mStatus = Status.get();
        mStatus.mAirportSearch = airportSearch.isLoading();
        mStatus.mFails.mWebAirportFail.recordFailure();
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);

        scheduleTick();
    }

    @Override
    public void onResult(LocationLocalityResolver.GeocodeResult result) {
        Status mStatus = Status.get();
        if (result != null) {
            mStatus.mLocationName = result.locality;
            mStatus.lastAcceptedLocation = result.location;
            locationNameRefreshNeeded = false;
            mStatus.mFails.mLocationNameFail.reset();
        } else {
            // keep the previous name unless the location moved more than 500 m
            if ((mStatus.lastAcceptedLocation == null) || (mStatus.lastLocation == null) ||
                    (mStatus.lastAcceptedLocation.distanceTo(mStatus.lastLocation) > 500)) {
                mStatus.mLocationName = "";
                mStatus.lastAcceptedLocation = null;
            }

            mStatus.mFails.mLocationNameFail.recordFailure();
        }
        mStatus.mLocationNameSearch = locationNameResolver.isResolving();
        handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 100);

        scheduleTick();
    }

    private final void widgetTimeout() {

    }

    /**
     * Set to null in onDestroy and onTaskRemoved, after which onBind returns null.
     */
    private IBinder binder;
    /**
     * Starts as Idle and Off, and loadServiceState replaces the values in onCreate.
     */
    private ServiceState state = new ServiceState();

    /**
     * Set when onCreate stopped early for lack of location permission. onStartCommand then stops
     * the service.
     */
    private boolean noLocationPermission;

    private WeakCallbackHandler handler;
    private AlarmManager alarmManager;
    private PowerManager.WakeLock wakeLock;
    private FusedLocationProviderClient locationClient;
    private LocationRequest activeLocationRequest;
    private LocationRequest lowPowerLocationRequest;
    private PendingIntent locationPendingIntent;
    private NotificationCenter notificationCenter = null;

    private GpsAltimeter gpsAltimeter = null;
    private PressureSensorReader pressureSensor = null;
    private ElevationWebService elevationService = null;
    private LocationLocalityResolver locationNameResolver = null;
    private AirportWebService airportSearch = null;

    /**
     * Weak, so the static accessors never keep a destroyed service alive. It is cleared in
     * onDestroy and onTaskRemoved.
     */
    private static WeakReference<BarometerService> instance;
    private boolean restartRequested = false;

    private long startTime = 0;
    /**
     * True only after onCreate finished all setup. handleMessage and onStartCommand check it
     * before touching sensors or clients.
     */
    private boolean created = false;
    /**
     * Set when the application object was missing. Later lifecycle calls then skip all work.
     */
    private boolean initFailed = false;

    /**
     * True from onBind or onRebind until an unbind timeout, a passed deadline or an emptied
     * listener list clears it. It drives Continuous mode and most refresh rules.
     */
    private boolean bound;
    private boolean widgetRequested = false;
    /**
     * Measured with elapsedRealtime, the same clock used to work out the remaining GPS timer
     * delays.
     */
    private long gpsSearchStartTime = 0;

    private boolean debugLogging = false;
    private boolean verboseLogging = false;
    // if set, the location name is resolved again on the next update
    private boolean locationNameRefreshNeeded = false;
    /**
     * Forces a location request in updateNeeds. It is cleared when a fix arrives, on give-up, or
     * while unbound.
     */
    private boolean locationRefreshNeeded = false;
    // if set, an airport update is needed
    private boolean airportUpdateRequested = false;
    /**
     * Forces a web elevation lookup until updateElevation runs, or until pressure is disabled.
     */
    private boolean webElevationRequested = false;
    // deadline for the unbind timeout, in millis (0 if none)
    private long unbindDeadline = 0;

    /**
     * Set when the last listener is removed or collected, and read by checkUnbindTimeout to drop
     * the bound state.
     */
    private boolean noListeners = false;

    // last actual tick time for watchdog
    private long lastTickTime;
    // number of ticks without pause
    private int tickCount;
    /**
     * Tripped after 50 rapid ticks in a row, and reset after a gap of 200 ms or more.
     */
    private boolean tickWatchdogTripped;
    private boolean tickWatchdogReported;
    // if true, will report events to Crashlytics
    private boolean reportingEnabled;

    // cached enabled state of the ConnectivityReceiver component
    private boolean connectivityReceiverEnabled;

    /**
     * True between a successful startForeground and stopForegroundService.
     */
    private boolean foreground = false;
    /**
     * Blocks further startForeground attempts and keeps the permission warning until
     * stopForegroundService clears it.
     */
    private boolean foregroundFailed = false;

    /**
     * Message codes for the service handler. They must stay distinct, because each case removes
     * all queued messages of its own code.
     */
    private final static int MSG_NO_LOWPOWER_REQUEST = 102;
    private final static int MSG_GPS_WARNING = 103;
    private final static int MSG_GIVEUP_LOCALIZATION = 104;
    private final static int MSG_PERFORM_TICK = 105;
    private final static int MSG_UPDATE_AIRPORT = 106;
    private final static int MSG_UPDATE_LOCATIONNAME = 107;
    private final static int MSG_UPDATE_ELEVATION = 108;
    private final static int MSG_REFRESH_LOCATION = 109;
    private final static int MSG_UPDATE_UI = 110;
    private final static int MSG_WIDGET_TIMEOUT = 111;
    private final static int MSG_NO_UNBOUND = 112; // sent when the unbind timeout expires
    private final static int MSG_NO_SLEEP = 113; // releases the wake lock when no longer running
    private final static int MSG_NO_STOP = 114; // stops the service when not collecting
    private final static int MSG_TIMER = 115; // timer for the next sample

    /**
     * Weak references, so a listener that is not removed does not keep its owner alive.
     * notifyListeners prunes cleared entries.
     */
    private ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();
    /**
     * A single instance is kept so removeLocationUpdates can remove the exact callback that was
     * registered.
     */
    private LocationUpdateCallback locationCallback = new LocationUpdateCallback();

}
