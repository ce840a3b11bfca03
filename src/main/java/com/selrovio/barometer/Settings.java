/*
 * Holds the app's preferences as a lazily created singleton backed by one SharedPreferences file.
 * getInstance runs loadPreferences, which reads stored values, falls back to country or locale
 * defaults, rewrites the file when its stored version differs from the app version, then applies
 * built-in defaults for ad timing and elevation sources. Most setters only mark settingsDirty,
 * leaving persistence to saveSettings or updateUserProperties, while user-level and consent
 * changes are written at once. Changes reach weakly held listeners, and onDataChanged swaps in
 * remotely configured values.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.selrovio.barometer.elevation.ElevationWebService;
import com.selrovio.barometer.elevation.HgtRepo;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.PromoConfigCache;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Settings implements PromoConfigCache.CacheListener {

    // build flavor compared against "free"
    public static final boolean isFreeBuild = "paid".equals("free");
    private static Settings instance = null;
    /**
     * Used by readPreferences only when the matching key is absent: a device in a listed country
     * gets the alternate unit code instead of 0.
     */
    private static final String[] pressureUnitDefaultCountries = { "US"  };
    private static final String[] lengthUnitDefaultCountries = { "US", "GB", "LR", "MM", "BU" };
    private static final String[] temperatureUnitDefaultCountries = { "US", "BZ" };
    private static final String[] twelveHourTimeCountries = { "US", "UK", "PH", "CA", "AU", "NZ", "IN", "EG", "SA", "CO", "PK", "MY" };

    /**
     * Set by loadPreferences and reloadSettings. loadPreferences returns early once it is true.
     */
    private boolean preferencesLoaded = false;

    public enum LogLevel {
        Low,
        Medium,
        High;

        /**
         * Compares ordinals, so the declaration order Low < Medium < High is part of the contract.
         */
        public boolean isAtLeastMedium() {
            return this.ordinal() >= Medium.ordinal();
        }

        public boolean isHigh() { return this == High; }

        /**
         * Any string that names no constant, including null, falls back to Low instead of
         * throwing.
         */
        public static LogLevel fromString(String str) {
            try {
                return LogLevel.valueOf(str);
            } catch(Exception ex) {
                return Low;
            }
        }
    }

    public enum UserLevel {

        Unknown,
        Free,
        Free_TimerPro,
        Free_BuyedPro_NoAds,
        Pro,
        Pro_NoLicense;

        /**
         * Unrecognised or null strings map to Unknown, which setUserLevel then normalises.
         */
        public static UserLevel fromString(String str) {
            try {
                return UserLevel.valueOf(str);
            } catch(Exception ex) {
                return Unknown;
            }
        }

        /**
         * The groups overlap. Free_TimerPro is both free and timer-or-paid, and Pro_NoLicense is
         * paid but not timer-or-paid.
         */
        public boolean isFree() {
            return (this == Unknown) || (this == Free) || (this == Free_TimerPro);
        }

        public boolean isTimerOrPaid() {
            return (this == Free_TimerPro) || (this == Free_BuyedPro_NoAds) || (this == Pro);
        }

        public boolean isPaid() {
            return (this == Free_BuyedPro_NoAds) || (this == Pro) || (this == Pro_NoLicense);
        }
    }

    public interface UserLevelListener {
        public void onUserLevelChanged(UserLevel level);
    }
    /**
     * Weak references let a listener be collected without being removed. Cleared entries are
     * pruned during the next notification.
     */
    private ArrayList<WeakReference<UserLevelListener>> userLevelListeners = new ArrayList<>();
    public void addUserLevelListener(UserLevelListener listener) {
        synchronized (userLevelListeners) {
            userLevelListeners.add(new WeakReference<UserLevelListener>(listener));
        }
    }

    /**
     * Matches by identity and removes only the first match, so a listener added twice needs two
     * removals.
     */
    public void removeUserLevelListener(UserLevelListener listener) {
        synchronized (userLevelListeners) {
            Iterator<WeakReference<UserLevelListener>> it = userLevelListeners.iterator();
            while (it.hasNext()) {
                WeakReference<UserLevelListener> curListener = it.next();
                if (curListener.get() == listener) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held. A callback that adds or
     * removes a listener on the same thread re-enters the lock and alters the list mid-iteration,
     * which the ArrayList iterator rejects with ConcurrentModificationException.
     */
    private void notifyUserLevelListeners() {
        synchronized (userLevelListeners) {
            Iterator<WeakReference<UserLevelListener>> it = userLevelListeners.iterator();
            while (it.hasNext()) {
                WeakReference<UserLevelListener> curListener = it.next();
                UserLevelListener ll = curListener.get();
                if (ll == null) {
                    it.remove();
                } else {
                    ll.onUserLevelChanged(userLevel);
                }
            }
        }
    }

    /**
     * onSettingsChanged reports one changed key, and onSettingsReloaded reports a full reread
     * through reloadSettings.
     */
    public interface SettingsListener {
        public void onSettingsChanged(KeySettings key);
        public void onSettingsReloaded();
    }

    public enum KeySettings {
        UserLevel,
        Offline
    }

    private ArrayList<WeakReference<SettingsListener>> settingsListeners = new ArrayList<>();

    public void addSettingsListener(SettingsListener listener) {
        synchronized (settingsListeners) {
            settingsListeners.add(new WeakReference<SettingsListener>(listener));
        }
    }

    public void removeSettingsListener(SettingsListener listener) {
        synchronized (settingsListeners) {
            Iterator<WeakReference<SettingsListener>> it = settingsListeners.iterator();
            while (it.hasNext()) {
                WeakReference<SettingsListener> curListener = it.next();
                if (curListener.get() == listener) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private void notifySettingsListenersReloaded() {
        synchronized (settingsListeners) {
            Iterator<WeakReference<SettingsListener>> it = settingsListeners.iterator();
            while (it.hasNext()) {
                WeakReference<SettingsListener> curListener = it.next();
                SettingsListener cl = curListener.get();
                if (cl == null) {
                    it.remove();
                } else {
                    cl.onSettingsReloaded();
                }
            }
        }
    }

    private void notifySettingsListeners(KeySettings key) {
        synchronized (settingsListeners) {
            Iterator<WeakReference<SettingsListener>> it = settingsListeners.iterator();
            while (it.hasNext()) {
                WeakReference<SettingsListener> curListener = it.next();
                SettingsListener cl = curListener.get();
                if (cl == null) {
                    it.remove();
                } else {
                    cl.onSettingsChanged(key);
                }
            }
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the object and preferences are always
     * loaded before use.
     */
    private Settings() {
        BarometerApp.getAppContext();
    }

    /**
     * The first call creates and loads the instance and logs how long loading took when the log
     * level is Medium or higher. Later calls return the same object.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            long ticks = SystemClock.elapsedRealtime();
            instance.loadPreferences();
            long delta = SystemClock.elapsedRealtime() - ticks;
            if (instance.logLevel.isAtLeastMedium())
                Log.d("Settings", String.format("Settings.loadPreferences() took %d ms", delta));
        }
        return instance;
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    /**
     * When the level is still Unknown, it picks the build's base level and notifies listeners
     * without writing it to preferences. Otherwise it runs the current level through setUserLevel
     * so that a stored level invalid for this build is corrected and persisted.
     */
    public void refreshUserLevel() {
        if (userLevel == UserLevel.Unknown) {
            userLevel = isFreeBuild ? UserLevel.Free : UserLevel.Pro_NoLicense;
            BarometerApp.getInstance().getFirebaseAnalytics().setUserProperty("user_level", userLevel.toString());
            notifyUserLevelListeners();
            notifySettingsListeners(KeySettings.UserLevel);
        } else {
            setUserLevel(userLevel);
        }
    }

    /**
     * Normalises the requested level for the build type. In a free build, Free_BuyedPro_NoAds is
     * kept and everything else becomes Free. Otherwise only Pro or Pro_NoLicense is kept and
     * anything else becomes Unknown. Preferences are committed synchronously and listeners
     * notified only when the resulting level differs from the previous one.
     */
    public void setUserLevel(UserLevel level) {
        UserLevel oldLevel = userLevel;
        if (isFreeBuild) {
            switch (level) {
                case Free:
                case Free_TimerPro:
                    long curTime = System.currentTimeMillis();
                    userLevel = UserLevel.Free;
                    break;
                case Free_BuyedPro_NoAds:
                    userLevel = level;
                    break;
                default:
                    userLevel = UserLevel.Free;
                    break;
            }
        } else {
            if ((level == UserLevel.Pro) || (level == UserLevel.Pro_NoLicense)) {
                userLevel = level;
            } else {
                userLevel = UserLevel.Unknown;
            }
        }
        if (userLevel != oldLevel) {
            SharedPreferences settings = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("user_level", userLevel.toString());
            editor.commit();
            BarometerApp.getInstance().getFirebaseAnalytics().setUserProperty("user_level", userLevel.toString());
            notifyUserLevelListeners();
            notifySettingsListeners(KeySettings.UserLevel);
        }
    }

    private boolean privacyConsent = false;
    public boolean needsPrivacyConsent() {
        return !privacyConsent;
    }

    /**
     * Written straight away with commit, unlike most fields, which wait for saveSettings.
     * saveSettings does not write this key.
     */
    public void setPrivacyConsent(boolean value) {
        privacyConsent = value;
        SharedPreferences settings = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("privacy_consent", privacyConsent);
        editor.commit();
    }

    private int settingsVersion;

    private LogLevel logLevel = LogLevel.Low;

    /**
     * Works before the singleton exists by reading the stored level directly, so callers can check
     * logging without triggering a full preference load.
     */
    public static LogLevel getLogLevel() {
        if(Settings.instance != null) {
            return Settings.instance.logLevel;
        } else {
            SharedPreferences settings = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE);
            String logLevel = settings.getString("log_level", LogLevel.Low.toString());
            return LogLevel.fromString(logLevel);
        }
    }

    public LogLevel getCurrentLogLevel() {
        return logLevel;
    }

    private long lastInterstitialTime;

    /**
     * Unit codes are plain ints stored as is. Their meaning lives with BarometerUnits, and
     * readPreferences picks 0 unless a country default applies.
     */
    private int pressureUnit;
    private int lengthUnit;
    private int temperatureUnit;
    // 1 = 24h, 0 = 12h
    private int timeFormat;

    private boolean airportEnabled;
    private boolean sensorEnabled;
    private boolean sensorCorrected;

    private long calibrationTime;
    private float calibrationOffset;

    private int offlineSamplingPeriod;
    private boolean recordingEnabled;

    private int gpsCoordMode;

    public int getLengthUnit() {
        return lengthUnit;
    }
    public int getPressureUnit() { return pressureUnit; }
    public int getTemperatureUnit() { return temperatureUnit; }
    public boolean is24HourTimeFormat() { return (timeFormat == 1); }

    public boolean isAirportEnabled() {
        return airportEnabled;
    }
    public boolean isSensorEnabled() { return sensorEnabled; }
    public boolean isSensorCorrected() { return sensorCorrected; }

    public long getCalibrationTime() { return calibrationTime; }
    /**
     * A calibration time of 0 means no calibration; resetCalibration sets it back to 0.
     */
    public boolean hasCalibration() { return calibrationTime != 0; }
    public float getCalibrationOffset() {
        return calibrationOffset;
    }
    /**
     * Stamps the current time and marks the settings dirty. Nothing is written until saveSettings
     * runs.
     */
    public void setCalibrationOffset(float calibrationOffset) {
        this.calibrationOffset = calibrationOffset;
        calibrationTime = System.currentTimeMillis();
        settingsDirty = true;
    }
    public void resetCalibration() {
        calibrationOffset = 0;
        calibrationTime = 0;
        settingsDirty = true;
    }

    /**
     * Recording is effective only while the sensor is also enabled.
     */
    public boolean isRecording() { return sensorEnabled && recordingEnabled; }
    /**
     * Recording has no key of its own; it is stored as offlineSamplingPeriod. Enabling sets the
     * period to 180 and disabling sets it to 0, matching how readPreferences derives
     * recordingEnabled from the stored period. Offline listeners are notified only when the flag
     * actually changes.
     */
    public void setRecordingEnabled(boolean value) {
        boolean se = recordingEnabled;
        if (recordingEnabled && !value) {
            settingsDirty = true;
            recordingEnabled = value;
            offlineSamplingPeriod = 0;
        } else if (!recordingEnabled && value) {
            settingsDirty = true;
            recordingEnabled = value;
            offlineSamplingPeriod = 3*60;
        }
        settingsDirty |= (recordingEnabled != value);
        if (recordingEnabled != se) {
            notifySettingsListeners(KeySettings.Offline);
        }
    }

    public int getOfflineSamplingPeriod() { return offlineSamplingPeriod; }

    /**
     * Any non-zero value means multiple airports are used. The settings report prints 0 as Single.
     */
    private int airportChoice = 1;
    public boolean isAirportChoiceMultiple() {
        return (airportChoice != 0);
    }

    private boolean chartShowPoints;
    private boolean chartShowHintTime;
    public boolean isChartShowPoints() {
        return chartShowPoints;
    }
    public boolean isChartShowHintTime() { return chartShowHintTime; }

    public boolean isSupported() {
        return true;
    }

    /**
     * These initial values are overwritten by setDefaults during loading and by loadRemoteConfig
     * when remote data changes.
     */
    private long interstitialTimeoutMs = 2000;
    private long interstitialPeriodMs = 600000;
    private boolean interstitialEnabled = false;
    public long getInterstitialTimeoutMs() {
        return interstitialTimeoutMs;
    }

    /**
     * Null until setDefaults or loadRemoteConfig builds it, so it is only safe to read after
     * getInstance has loaded preferences.
     */
    private ElevationWebService.Sources[] elevationSources = null;
    public ElevationWebService.Sources[] getElevationSources() { return elevationSources; }

    private boolean airportBackupGeonames = true;
    public boolean isAirportBackupGeonames() { return airportBackupGeonames; }

    private HgtRepo.Sources[] hgtRepoSources = null;
    private String hgtOwnServerUrl;
    private String hgtOwnS3ServerUrl;
    private int offlineTilesMaxCount = 2;

    public String getHgtOwnServerUrl() { return hgtOwnServerUrl; }
    public String getHgtOwnS3ServerUrl() { return hgtOwnS3ServerUrl; }
    public HgtRepo.Sources[] getHgtRepoSources() { return hgtRepoSources; }
    public int getOfflineTilesMaxCount() { return offlineTilesMaxCount; }

    private UserLevel userLevel = UserLevel.Unknown;

    /**
     * Order matters. Values are read first, then written back with the current version when the
     * stored version differs, so computed defaults such as country units become stored values.
     * Only after that are the defaults for fields that are never persisted applied.
     */
    private synchronized void loadPreferences() {
        if(preferencesLoaded)
            return;
        readPreferences();
        if(settingsVersion != BarometerApp.getVersionCode()) {
            saveSettings();
        }
        setDefaults();
        settingsDirty = false;
        preferencesLoaded = true;

        BarometerUnits.init();
    }

    /**
     * Rereads stored values without the version check or setDefaults, so remotely configured
     * fields keep their current values. Reload listeners are told afterwards.
     */
    public synchronized void reloadSettings() {
        readPreferences();
        settingsDirty = false;
        preferencesLoaded = true;
        BarometerUnits.init();
        notifySettingsListenersReloaded();
    }

    /**
     * This also calls refreshUserLevel, which may commit a corrected level and notify listeners
     * while the read is still in progress.
     */
    public synchronized void readPreferences() {
        final Context context = BarometerApp.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE);
        settingsVersion = settings.getInt("settings_version", 0);

        privacyConsent = settings.getBoolean("privacy_consent", false);
        privacyConsent = true;
        String logLevel = settings.getString("log_level", LogLevel.Low.toString());
        this.logLevel = LogLevel.fromString(logLevel);
        String userLevel = settings.getString("user_level", UserLevel.Unknown.toString());
        this.userLevel = UserLevel.fromString(userLevel);
        refreshUserLevel();
        lastInterstitialTime = settings.getLong("last_interstitial_time", 0);

        // Uses contains rather than a getInt default so that an absent key can take a
        // country-based value. For example, a US device with no stored pressure_unit gets 3.
        if (settings.contains("pressure_unit")) {
            pressureUnit = settings.getInt("pressure_unit", 0);
        } else {
            pressureUnit = IntentUtils.isCurrentCountryIn(pressureUnitDefaultCountries) ? 3 : 0;
        }
        if (settings.contains("length_unit")) {
            lengthUnit = settings.getInt("length_unit", 0);
        } else {
            lengthUnit = IntentUtils.isCurrentCountryIn(lengthUnitDefaultCountries) ? 1 : 0;
        }
        if (settings.contains("temperature_unit")) {
            temperatureUnit = settings.getInt("temperature_unit", 0);
        } else {
            temperatureUnit = IntentUtils.isCurrentCountryIn(temperatureUnitDefaultCountries) ? 1 : 0;
        }
        if (settings.contains("time_format")) {
            timeFormat = settings.getInt("time_format", 1);
        } else {
            timeFormat = DateFormat.is24HourFormat(context) ? 1 : 0;
        }
        gpsCoordMode = settings.getInt("gps_coord_mode", 1);


        airportEnabled = settings.getBoolean("airport_enabled", true);
        sensorEnabled = settings.getBoolean("sensor_enabled", true);
        sensorCorrected = settings.getBoolean("sensor_corrected", true);
        calibrationOffset = settings.getFloat("calibration_offset", 0.0f);
        calibrationTime = settings.getLong("calibration_time", 0);

        // The default period of 180 makes recording on for new installs. A stored period of 0, or
        // of 1440 or more, reads as recording off.
        offlineSamplingPeriod = settings.getInt("offline_sampling_period", 3*60);
        recordingEnabled = (offlineSamplingPeriod > 0) && (offlineSamplingPeriod < 24*60);
        airportChoice = settings.getInt("airport_choice", 1);
        chartShowPoints = settings.getBoolean("chart_show_points", true);
        chartShowHintTime = settings.getBoolean("chart_show_hinttime", false);

        // A stored non-finite offset is replaced with 0 so calibration arithmetic never propagates
        // NaN or infinity.
        if(Float.isInfinite(calibrationOffset) || Float.isNaN(calibrationOffset)) {
            calibrationOffset = 0.0f;
        }
    }

    /**
     * A priority of -1 leaves a source out. Keys 0, 10, 30, 50, 60 and 70 give the order OFFLINE,
     * USGS, GEONAMES_SRTM1, GEONAMES_ASTER, GOOGLE, EARTHTOOLS.
     */
    private void setDefaultElevationSources() {
        TreeMap<Integer, ElevationWebService.Sources> sourcesByPriority = new TreeMap();
        putElevationSourcesByPriority(sourcesByPriority, 0, ElevationWebService.Sources.OFFLINE);
        putElevationSourcesByPriority(sourcesByPriority, 6, ElevationWebService.Sources.GOOGLE);
        putElevationSourcesByPriority(sourcesByPriority, -1, ElevationWebService.Sources.GOOGLE_ANONYM);
        putElevationSourcesByPriority(sourcesByPriority, 1, ElevationWebService.Sources.USGS);
        putElevationSourcesByPriority(sourcesByPriority, 3, ElevationWebService.Sources.GEONAMES_SRTM1);
        putElevationSourcesByPriority(sourcesByPriority, -1, ElevationWebService.Sources.GEONAMES_SRTM3);
        putElevationSourcesByPriority(sourcesByPriority, 5, ElevationWebService.Sources.GEONAMES_ASTER);
        putElevationSourcesByPriority(sourcesByPriority, 7, ElevationWebService.Sources.EARTHTOOLS);
        buildElevationSourcesArray(sourcesByPriority);
    }

    /**
     * Keys 0, 10 and 20 give the order OwnS3Server, OwnServer, USGS.
     */
    private void setDefaultHgtSources() {
        TreeMap<Integer, HgtRepo.Sources> sourcesByPriority = new TreeMap();
        putHgtSourcesByPriority(sourcesByPriority, 1, HgtRepo.Sources.OwnServer);
        putHgtSourcesByPriority(sourcesByPriority, 0, HgtRepo.Sources.OwnS3Server);
        putHgtSourcesByPriority(sourcesByPriority, 2, HgtRepo.Sources.USGS);
        buildHgtSourcesArray(sourcesByPriority);
    }

    /**
     * Fills only fields that saveSettings never writes, which is why it can run after the
     * version-triggered save.
     */
    private void setDefaults() {
        interstitialTimeoutMs = 2000;
        interstitialEnabled = true;
        interstitialPeriodMs = 600000;
        setDefaultElevationSources();
        setDefaultHgtSources();
        airportBackupGeonames = true;
        hgtOwnServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.elevation_ownserver_srtm3_url);
        hgtOwnS3ServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.elevation_owns3server_srtm3_url);
        offlineTilesMaxCount = 2;
    }

    /**
     * Each key falls back to the same value setDefaults uses, with one difference in the elevation
     * list. MAPQUEST defaults to priority 4, so an empty remote config yields OFFLINE, USGS,
     * GEONAMES_SRTM1, MAPQUEST, GEONAMES_ASTER, GOOGLE, EARTHTOOLS. The interstitial period
     * arrives in minutes, so 10 becomes 600000 ms.
     */
    private void loadRemoteConfig() {
        PromoConfigCache promoCache = PromoConfigCache.getInstance();
        interstitialTimeoutMs = promoCache.getConfigInt("interstitial_timeout_ms", 2000);
        interstitialEnabled = (promoCache.getConfigInt("interstitial_enabled", 1) != 0);
        interstitialPeriodMs = promoCache.getConfigInt("interstitial_period_minutes", 10) * 60000L;

        int priorityOffline = promoCache.getConfigInt("elevation_webservice_proprity_offline", 0);
        int priorityGoogle = promoCache.getConfigInt("elevation_webservice_proprity_google", 6);
        int priorityGoogleAnonym = promoCache.getConfigInt("elevation_webservice_proprity_googleanonym", -1);
        int priorityUsgs = promoCache.getConfigInt("elevation_webservice_proprity_usgs", 1);
        int priorityGeoNamesSrtm1 = promoCache.getConfigInt("elevation_webservice_proprity_geonames_srtm1", 3);
        int priorityGeoNamesSrtm3 = promoCache.getConfigInt("elevation_webservice_proprity_geonames_srtm3", -1);
        int priorityGeoNamesAster = promoCache.getConfigInt("elevation_webservice_proprity_geonames_aster", 5);
        int priorityEarthtools = promoCache.getConfigInt("elevation_webservice_proprity_earthtools", 7);
        int priorityMapQuest = promoCache.getConfigInt("elevation_webservice_proprity_mapquest", 4);
        TreeMap<Integer, ElevationWebService.Sources> sourcesByPriority = new TreeMap();
        putElevationSourcesByPriority(sourcesByPriority, priorityOffline, ElevationWebService.Sources.OFFLINE);
        putElevationSourcesByPriority(sourcesByPriority, priorityGoogleAnonym, ElevationWebService.Sources.GOOGLE_ANONYM);
        putElevationSourcesByPriority(sourcesByPriority, priorityGoogle, ElevationWebService.Sources.GOOGLE);
        putElevationSourcesByPriority(sourcesByPriority, priorityUsgs, ElevationWebService.Sources.USGS);
        putElevationSourcesByPriority(sourcesByPriority, priorityGeoNamesSrtm1, ElevationWebService.Sources.GEONAMES_SRTM1);
        putElevationSourcesByPriority(sourcesByPriority, priorityGeoNamesSrtm3, ElevationWebService.Sources.GEONAMES_SRTM3);
        putElevationSourcesByPriority(sourcesByPriority, priorityGeoNamesAster, ElevationWebService.Sources.GEONAMES_ASTER);
        putElevationSourcesByPriority(sourcesByPriority, priorityEarthtools, ElevationWebService.Sources.EARTHTOOLS);
        putElevationSourcesByPriority(sourcesByPriority, priorityMapQuest, ElevationWebService.Sources.MAPQUEST);
        buildElevationSourcesArray(sourcesByPriority);

        int priorityOwnServer = promoCache.getConfigInt("hgtrepo_priority_ownserver", 1);
        int priorityOwnS3Server = promoCache.getConfigInt("hgtrepo_priority_owns3server", 0);
        int priorityHgtUsgs = promoCache.getConfigInt("hgtrepo_priority_usgs", 2);
        TreeMap<Integer, HgtRepo.Sources> hgtRepoSourcesByPriority = new TreeMap();
        putHgtSourcesByPriority(hgtRepoSourcesByPriority, priorityOwnServer, HgtRepo.Sources.OwnServer);
        putHgtSourcesByPriority(hgtRepoSourcesByPriority, priorityOwnS3Server, HgtRepo.Sources.OwnS3Server);
        putHgtSourcesByPriority(hgtRepoSourcesByPriority, priorityHgtUsgs, HgtRepo.Sources.USGS);
        buildHgtSourcesArray(hgtRepoSourcesByPriority);

        airportBackupGeonames = (promoCache.getConfigInt("airport_webservice_backup_geonames", 1) != 0);

        // A missing remote string leaves null, which is replaced by the bundled resource URL.
        hgtOwnServerUrl = promoCache.getConfigString("hgtrepo_ownserver", null);
        if(hgtOwnServerUrl == null) {
            hgtOwnServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.elevation_ownserver_srtm3_url);
        }

        hgtOwnS3ServerUrl = promoCache.getConfigString("hgtrepo_owns3server", null);
        if(hgtOwnS3ServerUrl == null) {
            hgtOwnS3ServerUrl = ARLabsApp.getAppContext().getResources().getString(R.string.elevation_owns3server_srtm3_url);
        }

        offlineTilesMaxCount = promoCache.getConfigInt("offline_tiles_maxcount", 2);
    }

    /**
     * Each priority owns ten slots starting at priority*10. When a slot is taken, put returns the
     * previous occupant, which is pushed into the next slot. For example, if A and then B both get
     * priority 2, B ends at key 20 and A at key 21. Negative priorities are skipped.
     */
    private void putElevationSourcesByPriority(TreeMap<Integer, ElevationWebService.Sources> sourcesByPriority, int priority, ElevationWebService.Sources source) {
        if(priority >= 0) {
            int idx = priority * 10;
            while(source != null) {
                source = sourcesByPriority.put(idx++, source);
            }
        }
    }

    /**
     * TreeMap iterates in ascending key order, so index 0 holds the lowest-priority-number source.
     * The array holds one entry per source that was not skipped.
     */
    private void buildElevationSourcesArray(TreeMap<Integer, ElevationWebService.Sources> sourcesByPriority) {
        elevationSources = new ElevationWebService.Sources[sourcesByPriority.size()];
        int i = 0;
        for(Map.Entry<Integer, ElevationWebService.Sources> entry : sourcesByPriority.entrySet()) {
            elevationSources[i++] = entry.getValue();
        }
    }

    /**
     * Same slot scheme as putElevationSourcesByPriority: a displaced source moves to the next key
     * within its block of ten.
     */
    private void putHgtSourcesByPriority(TreeMap<Integer, HgtRepo.Sources> sourcesByPriority, int priority, HgtRepo.Sources source) {
        if(priority >= 0) {
            int idx = priority * 10;
            while(source != null) {
                source = sourcesByPriority.put(idx++, source);
            }
        }
    }

    private void buildHgtSourcesArray(TreeMap<Integer, HgtRepo.Sources> sourcesByPriority) {
        hgtRepoSources = new HgtRepo.Sources[sourcesByPriority.size()];
        int i = 0;
        for(Map.Entry<Integer, HgtRepo.Sources> entry : sourcesByPriority.entrySet()) {
            hgtRepoSources[i++] = entry.getValue();
        }
    }

    /**
     * Each notification from PromoConfigCache rebuilds every remotely configurable field from the
     * current cache.
     */
    @Override
    public void onDataChanged() {
        loadRemoteConfig();
    }

    private boolean settingsDirty = false;

    /**
     * Uses apply, so the write finishes in the background. Storing the current version code stops
     * loadPreferences from rewriting the file on the next start.
     */
    public synchronized void saveSettings() {
        SharedPreferences settings = BarometerApp.getAppContext().getSharedPreferences("com.arlabs-mobile.barometer.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        int version = BarometerApp.getVersionCode();
        editor.putInt("settings_version", version);

        editor.putLong("last_interstitial_time", lastInterstitialTime);
        editor.putString("user_level", userLevel.toString());

        editor.putString("log_level", logLevel.toString());
        editor.putInt("length_unit", lengthUnit);
        editor.putBoolean("airport_enabled", airportEnabled);
        editor.putBoolean("sensor_enabled", sensorEnabled);
        editor.putBoolean("sensor_corrected", sensorCorrected);
        editor.putFloat("calibration_offset", calibrationOffset);
        editor.putLong("calibration_time", calibrationTime);
        editor.putInt("offline_sampling_period", offlineSamplingPeriod);
        editor.putInt("airport_choice", airportChoice);
        editor.putInt("gps_coord_mode", gpsCoordMode);
        editor.putInt("pressure_unit", pressureUnit);
        editor.putInt("temperature_unit", temperatureUnit);
        editor.putInt("time_format", timeFormat);

        editor.putBoolean("chart_show_points", chartShowPoints);
        editor.putBoolean("chart_show_hinttime", chartShowHintTime);
        editor.apply();

        settingsVersion = version;
        settingsDirty = false;
    }

    /**
     * Persists pending changes before updating analytics properties. A length unit of 0 is
     * reported as meters and any other value as feet.
     */
    public void updateUserProperties() {
        if(settingsDirty) {
            saveSettings();
        }

        BarometerApp.getInstance().getFirebaseAnalytics().setUserProperty("length_unit", (lengthUnit == 0) ? "meters" : "feet");
        BarometerApp.getInstance().getFirebaseAnalytics().setUserProperty("pressure_unit", BarometerUnits.getPressureUnit());
    }

    /**
     * Joins source codes with "-" in priority order, or returns NONE for an empty list.
     */
    private final String describeElevationSources() {
        if(elevationSources.length == 0) {
            return "NONE";
        } else {
            String ret = elevationSources[0].getCode();
            for(int i = 1; i < elevationSources.length; ++i) {
                ret += "-" + elevationSources[i].getCode();
            }
            return ret;
        }
    }

    public void reportToCrashlytics() {
        Crashlytics.setString("Settings", buildSettingsReport());
    }

    /**
     * A human-readable snapshot shared by reportToCrashlytics and logSettings. The calibration
     * time is formatted as month-day and time in the default time zone.
     */
    private final String buildSettingsReport() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        String ret = String.format("Setting version: %s\nLogLevel: %s\nCurrentUnit: %s\n" +
                        "AirportEnabled: %s [%s], SensorEnabled: %s [%s]\n" +
                        "Calibration: %s [Offset], %s [Time]\n" +
                        "Recording enabled: %s [Period: %s min]\n" +
                        "Elevation Sources: %s\n" +
                        "UserLevel: %s",

                Integer.toString(settingsVersion),
                logLevel.toString(),
                Integer.toString(lengthUnit),
                Boolean.toString(airportEnabled), (airportChoice == 0) ? "Single" : "Multiple", Boolean.toString(sensorEnabled), (sensorCorrected ? "MSL corrected" : "RAW"),
                String.format("%.1f hPA", calibrationOffset), sdf.format(calibrationTime),
                Boolean.toString(recordingEnabled), Integer.toString(offlineSamplingPeriod),
                describeElevationSources(),

                userLevel.toString());
        return ret;
    }
    public final void logSettings() {
        String ret = buildSettingsReport();
        Log.d("Settings", ret);
    }
}
