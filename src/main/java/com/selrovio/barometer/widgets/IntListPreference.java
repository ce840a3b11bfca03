/*
 * ListPreference that stores its selected value as an int in shared preferences and hands it back
 * as a decimal string.
 */
package com.selrovio.barometer.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        // A null value is not stored and false is returned.
        if (value == null)
            return false;
        // A value that is not a decimal int, such as "1.5", makes Integer.valueOf throw
        // NumberFormatException.
        int v = Integer.valueOf(value);
        return persistInt(v);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Returns the value from getPersistedInt(0) as a string when getSharedPreferences() contains
        // getKey(); otherwise returns the given default.
        if (getSharedPreferences().contains(getKey()))
            return String.valueOf(getPersistedInt(0));
        else
            return defaultReturnValue;
    }
}
