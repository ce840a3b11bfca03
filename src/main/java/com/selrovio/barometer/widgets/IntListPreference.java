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
    protected boolean e(String value) {
        if (value == null)
            return false;
        // A null value is rejected before parsing; a non-numeric string throws
        // NumberFormatException.
        int v = Integer.valueOf(value);
        return f(v);
    }

    @Override
    protected String f(String defaultReturnValue) {
        // Returns the value from g(0) as a string when I() contains C(); otherwise returns the
        // given default.
        if (I().contains(C()))
            return String.valueOf(g(0));
        else
            return defaultReturnValue;
    }
}
