/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves.
 * Not the real crash reporter: it keeps the keys it is given in memory (readable through the
 * public map below) and writes them, the log lines and the exceptions to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        // Only writes the throwable to the log; Crashlytics itself records it as a non-fatal issue
        // in its reports.
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        set(key, value);
    }

    public static void setBool(String key, boolean value) {
        set(key, value);
    }

    public static void setLong(String key, long value) {
        set(key, value);
    }

    private static void set(String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }
}
