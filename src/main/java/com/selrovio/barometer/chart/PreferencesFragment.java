/*
 * Settings screen that loads pref_main into a named SharedPreferences file and keeps several
 * summaries in step with the stored values. The change listeners for airport choice and GPS
 * coordinate mode post their summary refresh to a Handler, so it runs after the new value has been
 * stored. onResume disables the sensor entries on devices without a barometer, refreshes all three
 * summaries and watches calibration_time. onPause undoes that registration and reloads Settings.
 * Taps on the calibration entry are forwarded to a host activity that implements
 * CalibrationListener.
 */
package com.selrovio.barometer.chart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.selrovio.barometer.R;
import com.selrovio.barometer.Settings;
import com.selrovio.barometer.Status;
import com.selrovio.barometer.BarometerUnits.UnitFormatter;
import com.selrovio.barometer.widgets.CalibratePreference;
import com.selrovio.utils.TimeUtils;

import java.text.DateFormat;

/**
 * Settings screen, backed by the app's settings file.
 * Summaries of airport, calibration and coordinate mode are refreshed here.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    public interface CalibrationListener {
        void onCalibrationRequested();
    }

    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly; it also
     * gives onPause the same instance to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private CalibrationListener listener = null;
    private Handler handler = null;

    public PreferencesFragment() {
        // Created in the constructor, so posted runnables run on the looper of the thread that
        // built the fragment.
        handler = new Handler();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Settings.getInstance();
        // Preferences on this screen are read from and written to this named file, not the default
        // one.
        getPreferenceManager().setSharedPreferencesName("com.arlabs-mobile.barometer.settings");
        /*
         * Load the preferences from an XML resource
         */
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        findPreference("airport_choice").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // onPreferenceChange fires before the new value is persisted, and the summary
                // reads getValue(), so the refresh is deferred until after the store.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAirportSummary();
                    }
                });
                return true;
            }
        });
        findPreference("calibration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (listener != null)
                    listener.onCalibrationRequested();
                // Returning false leaves the preference's normal click handling in place after the
                // listener is notified.
                return false;
            }
        });

        Preference gpsCoordMode = findPreference("gps_coord_mode");
        // The coordinate-mode entry is optional in the XML, so it is wired only when present.
        if (gpsCoordMode != null) {
            gpsCoordMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateGpsSummary();
                        }
                    });
                    return true;
                }
            });
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null)
            root.setBackgroundResource(R.color.paper_backcolor);
        return root;
    }


    @Override
    public void onResume() {


        super.onResume();
        // no pressure sensor on this device
        if (!Status.get().mBarometerPresent) {
            // With no pressure sensor, the switch is forced off and made unselectable, and the
            // entries that depend on the sensor are disabled.
            TwoStatePreference sensorSettings = (TwoStatePreference)findPreference("sensor_enabled");
            sensorSettings.setChecked(false);
            sensorSettings.setSelectable(false);
            sensorSettings.setSummary(R.string.no_pressure);
            findPreference("sensor_corrected").setEnabled(false);
            findPreference("offline_sampling_period").setEnabled(false);
            findPreference("calibration").setEnabled(false);
        }
        ((CalibratePreference)findPreference("calibration")).updateLabelState();
        updateAirportSummary();
        updateCalibrationSummary();
        updateGpsSummary();

        // A fresh listener is built on each resume and paired with the unregister call in onPause;
        // it reacts only to calibration_time.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("calibration_time")) {
                    updateCalibrationSummary();
                }
            }
        };

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
    };

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
        prefListener = null;
        // Reloading after the screen leaves the foreground lets Settings pick up whatever was
        // edited here.
        Settings.getInstance().reloadSettings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CalibrationListener)
            listener = (CalibrationListener)activity;
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener instanceof Activity)
            listener = null;
    };

    /**
     * Maps the stored value's position among the entry values to the same position in
     * pref_airport_search_summary. Example: a value at index 2 shows entryList[2], while a value
     * that is not found gives -1 and an empty summary.
     */
    private void updateAirportSummary() {
        ListPreference listPreference = (ListPreference)findPreference("airport_choice");
        if (listPreference != null) {
            int entryIndex = listPreference.findIndexOfValue(listPreference.getValue());
            String[] entryList = getResources().getStringArray(R.array.pref_airport_search_summary);
            String value = entryIndex < 0 || entryIndex >= entryList.length ? "" : entryList[entryIndex];
            listPreference.setSummary(value);
        }

    }

    private void updateCalibrationSummary() {
        Preference calibrationPref = findPreference("calibration");
        if (calibrationPref != null) {
            Settings settings = Settings.getInstance();
            if (settings.hasCalibration()) {
                long calibrationTime = settings.getCalibrationTime();
                TimeUtils.DayDate dayDate = new TimeUtils.DayDate(calibrationTime);
                // Calibrations made today show only the time; older ones show a long-form date.
                String timeText = dayDate.isToday() ? UnitFormatter.formatTime(calibrationTime) :
                        DateFormat.getDateInstance(DateFormat.LONG).format(calibrationTime);
                calibrationPref.setSummary(String.format(getResources().getString(R.string.pref_calibration_summary), timeText));
            } else {
                calibrationPref.setSummary(R.string.pref_calibration_summary_uncalibrated);
            }
        }
    }

    /**
     * The summary shows the mode label plus the last known location, or the sample coordinates, in
     * that mode's format. Index 0 uses decimal formatting for both coordinates, and any other
     * index uses the latitude and longitude formatters. An unknown value gives an empty label but
     * still shows the coordinates in the non-decimal format.
     */
    private void updateGpsSummary() {
        ListPreference listPreference = (ListPreference)findPreference("gps_coord_mode");
        if (listPreference != null) {
            int entryIndex = listPreference.findIndexOfValue(listPreference.getValue());
            String[] entryList = getResources().getStringArray(R.array.pref_gpscoord_list);
            String modeLabel = entryIndex < 0 || entryIndex >= entryList.length ? "" : entryList[entryIndex];
            Location loc = Status.get().lastLocation;
            // sample coordinates when no location is known yet
            double latitude = loc != null ? loc.getLatitude() : 10.0;
            double longitude = loc != null ? loc.getLongitude() : 45.0;
            String latitudeText = entryIndex == 0 ?
                    UnitFormatter.formatCoordDecimal(latitude) :
                    UnitFormatter.formatLatitude(latitude);
            String longitudeText = entryIndex == 0 ?
                    UnitFormatter.formatCoordDecimal(longitude) :
                    UnitFormatter.formatLongitude(longitude);
            listPreference.setSummary(String.format("%s (%s, %s)", modeLabel, latitudeText, longitudeText));
        }
    }


}
