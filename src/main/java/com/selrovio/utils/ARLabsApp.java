/*
 * Holds app-wide static state that onCreate fills in after setting up Crashlytics: the context,
 * version code and name, and the installing store, so the static getters are only meaningful after
 * onCreate. onCreate also installs an uncaught-exception handler that calls flush and then
 * forwards to the previous default handler. The store helpers format a store-specific URL resource
 * with a package name into a VIEW Intent, trying the web page when no app can open the market
 * link. EventBuilder gathers Firebase event params and folds some values into the event name
 * before logging.
 */
package com.selrovio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility Application class for keeping common methods, mainly entry point for showing toast from
 * different threads.
 */
public class ARLabsApp extends Application {

    /**
     * Set in onCreate; getInstance, the uncaught handler and the helpers that read the package
     * name depend on it.
     */
    private static ARLabsApp instance;
    private static Context appContext;
    private static int versionCode;
    private static String versionName;
    private static Store store;
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Installed by onCreate in place of the previous default handler; any exception from flush is
     * swallowed so the saved handler still receives the original crash.
     */
    private static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            try {
                instance.flush();
            } catch (Exception e) {
            }
            defaultHandler.uncaughtException(thread, exception);
        }
    };
    /**
     * onCreate picks a value from the installer name and never picks Unknown; Unknown only arrives
     * when passed in, and is handled like GooglePlay except that the market Intent is not tied to
     * a package.
     */
    public enum Store {
        Unknown,
        GooglePlay,
        AmazonStore,
        SamsungStore,
        HuaweiAppGallery
    }

    public enum AnalyticsType {
        GoogleAnalytics,
        FirebaseAnalytics
    }

    /**
     * Read by initAnalytics during onCreate; only FirebaseAnalytics creates the Firebase instance
     * that EventBuilder.send needs.
     */
    public AnalyticsType analyticsType = AnalyticsType.GoogleAnalytics;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is set up before the Crashlytics.log call below can run.
        Fabric.with(this, new Crashlytics());

        instance = this;
        appContext = getApplicationContext();
        if (appContext == null) {
            Crashlytics.log("ARLabs.onCreate: getApplicationContext null");
            logEvent("Log", "APPLICATION_CONTEXT_NULL");
            // Falls back to the Application object itself, which is also a Context.
            appContext = instance;
        }

        String installer = getPackageManager().getInstallerPackageName(this.getPackageName());
        // Checks run in order on substrings of the installer name, so a name containing both
        // "amazon" and "samsung" gives AmazonStore; a null or unmatched installer gives
        // GooglePlay.
        if (installer != null && installer.contains("amazon"))
            store = Store.AmazonStore;
        else if (installer != null && installer.contains("samsung"))
            store = Store.SamsungStore;
        else if (installer != null && installer.contains("huawei"))
            store = Store.HuaweiAppGallery;
        else
            store = Store.GooglePlay;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            ARLabsApp.versionCode = pi.versionCode;
            ARLabsApp.versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        initAnalytics();
        // The previous default must be captured before it is replaced, or uncaughtHandler would
        // have nothing to forward to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    public static Context getAppContext() {
        return ARLabsApp.appContext;
    }

    public static String getAppPackageName() {
        return ARLabsApp.appContext.getPackageName();
    }

    public static String getVersionName() {
        return ARLabsApp.versionName;
    }


    public static int getVersionCode() {
        return ARLabsApp.versionCode;
    }

    public static ARLabsApp getInstance() {
        return instance;
    }

    public static boolean isGooglePlay() {
        // Unknown also counts as Google Play; before onCreate store is null and this returns
        // false.
        return store == Store.GooglePlay || store == Store.Unknown;
    }

    public File getTempDir() {
        File directory = new File(getCacheDir(), "Temp");
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case; null means it could not be created.
        boolean success = directory.mkdirs();
        if (!success && !directory.isDirectory()) {
            return null;
        } else {
            return directory;
        }
    }

    public void clearTempDir() {
        File directory = new File(getCacheDir(), "Temp");
        // Removes the Temp directory itself; the next getTempDir call recreates it.
        IoUtils.deleteRecursively(directory);
    }

    public static void showToast(final String text, final int duration) {
        ARLabsApp.runOnMainThread(new ToastRunnable(text, duration));
    }

    public static void showToastRes(int resId, int duration) {
        ARLabsApp.runOnMainThread(new ToastRunnable(resId, duration));

    }

    /**
     * Runs the runnable on the UI thread, directly if already there
     */
    private static void runOnMainThread(ToastRunnable runnable) {
        // On the main thread the toast is shown synchronously; from any other thread it is posted
        // and shows later.
        Looper mainLooper = ARLabsApp.appContext.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            new Handler(ARLabsApp.appContext.getMainLooper()).post(runnable);
        }
    }

    /**
     * Help starting the app listing from Market based on its Store
     */
    public static void openStoreListing(Activity activity) {
        ARLabsApp.openMarketPageInStore(activity, instance.getPackageName(), store);
    }

    public static void openMarketPage(Activity activity, String packageName) {
        ARLabsApp.openMarketPageInStore(activity, packageName, store);
    }

    public static void openMarketPageInStore(Activity activity, String packageName, Store store) {
        Context context = activity;
        int id_uri, id_package;
        // Each store maps to a URL format resource and a package resource; -1 leaves the Intent
        // open to any app that handles the URL.
        switch(store) {
            case GooglePlay:
            {
                id_package = R.string.android_market_package;
                id_uri = R.string.android_market_url;
                break;
            }
            case Unknown:
            {
                id_package = -1;
                id_uri = R.string.android_market_url;
                break;
            }
            case AmazonStore:
            {
                id_uri = R.string.amazon_market_url;
                id_package = R.string.amazon_market_package;
                break;
            }
            case SamsungStore:
            {
                id_uri =  R.string.samsung_market_url;
                id_package = R.string.samsung_market_package;
                break;
            }
            case HuaweiAppGallery:
            {
                id_uri =  R.string.huawei_market_url;
                id_package = R.string.huawei_market_package;
                break;
            }
            default:
                return;
        }
        // The URL resource is used as a format string with packageName as its argument.
        String url = String.format(appContext.getResources().getString(id_uri), packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse(url));
        if (id_package != -1) {
            String packageStr = appContext.getResources().getString(id_package);
            goToMarket.setPackage(packageStr);
        }
        // A null activity falls back to the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is then needed to start from it.
        if (activity == null)
            context = appContext;
        if (!(context instanceof Activity)) // Check we got an activity
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no installed app can handle the market Intent, the web page for the same store is
        // tried instead.
        if (goToMarket.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(goToMarket);
        else
            ARLabsApp.openWebMarketPage(context, packageName, store);
    }

    public static void openWebMarketPage(Context context, String packageName, Store store) {
        int id_uri;
        switch(store) {
            case GooglePlay:
            case Unknown:
            {
                id_uri = R.string.android_webmarket_url;
                break;
            }
            case AmazonStore:
            {
                id_uri = R.string.amazon_webmarket_url;
                break;
            }
            case SamsungStore:
            {
                id_uri =  R.string.samsung_webmarket_url;
                break;
            }
            case HuaweiAppGallery:
            {
                id_uri =  R.string.huawei_webmarket_url;
                return;
            }
            default:
                return;
        }
        String url = String.format(appContext.getResources().getString(id_uri), packageName);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When nothing resolves the web URL, no activity is started and nothing is reported.
        if(i.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(i);
        }
    }

    // Only from GooglePlay;
    public static void openBetaPage(Activity activity) {
        ARLabsApp.openBetaPageFor(activity, instance.getPackageName());
    }

    public static void openBetaPageFor(Activity activity, String packageName) {
        Context context = activity;
        // Only GooglePlay and Unknown have a beta page; every other store returns without doing
        // anything.
        switch(store) {
            case GooglePlay:
            case Unknown:
            {
                int id_uri = R.string.android_beta_url;
                String url = String.format(appContext.getResources().getString(id_uri), packageName);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                if (activity == null)
                    context = appContext;
                if (!(context instanceof Activity)) // Check we got an activity
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (i.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(i);
                break;
            }
            default:
                return;
        }
    }

    private void initAnalytics() {
        try {
            // Any exception is swallowed and leaves firebaseAnalytics null, which makes send skip
            // logging.
            switch(analyticsType) {
                case FirebaseAnalytics:
                    firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    break;
            }
        } catch(Exception e) {
        }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
    public EventBuilder createEvent(String eventName) {
        return new EventBuilder(eventName);
    }

    public EventBuilder createEventWithType(String eventName, String eventType) {
        // event_type goes through addParam, so a type of 25 characters or fewer becomes part of
        // the event name.
        return (new EventBuilder(eventName)).addParam("event_type", eventType);
    }

    public void logEventWithValue(String eventName, String fail_type, long value) {
        (new EventBuilder(eventName)).setFailType(fail_type).setValue(value).send();
    }

    public void logEventWithType(String eventName, String eventType) {
        (new EventBuilder(eventName)).addParam("event_type", eventType).send();
    }
    public void logEvent(String eventName, String fail_type) {
        (new EventBuilder(eventName)).setFailType(fail_type).send();
    }

    public void flush()
    {
    }

    /**
     * Collects string and long params in a Bundle, plus an ordered list of keys whose string
     * values send appends to the event name.
     */
    public class EventBuilder {
        final private String eventName;
        private Bundle params = new Bundle();
        private List<String> keys = new ArrayList<>();

        public EventBuilder(String eventName) {
            this.eventName = eventName;
        }
        /**
         * Adds its two keys each time it is called: calling it with "a" then "b" lists both keys
         * twice, and send appends _fail_b_fail_b because the Bundle holds only the latest value.
         */
        public EventBuilder setFailType(String fail_type) {
            params.putString("event_type", "fail");
            params.putString("fail_type", fail_type);
            keys.add("event_type");
            keys.add("fail_type");
            return this;
        }

        public EventBuilder addParam(String key, String value) {
            params.putString(key, value);
            // Values longer than 25 characters are still sent as params but left out of the name;
            // putParam never adds to the name.
            if (value.length() <= 25)
                keys.add(key);
            return this;
        }

        public EventBuilder putParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /**
         * Long params are never appended to the event name.
         */
        public EventBuilder addLongParam(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.putLong("value", value);
            return this;
        }

        public void send() {
            String eventName = this.eventName;
            // Example: name "Log" with setFailType("APPLICATION_CONTEXT_NULL") becomes
            // "Log_fail_APPLICATION_CONTEXT_NULL", 33 characters, so neither cleanup below changes
            // it.
            for(String k : keys) {
                String value = params.getString(k);
                eventName += "_" + value;
            }
            // Drops every character other than ASCII letters, digits and underscore, e.g.
            // "temp-high" becomes "temphigh".
            if (!eventName.matches("^[a-zA-Z0-9_]*$")) {
                eventName = eventName.replaceAll("[^a-zA-Z0-9_]", "");
            }
            // A name of 41 or more characters keeps only its first 40.
            if (eventName.length() > 40) {
                eventName = eventName.substring(0, 40);
            }
            // Analytics is only set up for the Firebase analytics type
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(eventName, params);
            }
        }
    }

    static class ToastRunnable implements Runnable {
        int resId;
        String text;
        int duration;

        ToastRunnable(int resId, int duration) {
            this.resId = resId;
            this.duration = duration;
        }

        ToastRunnable(String text, int duration) {
            this.text = text;
            this.duration = duration;
        }

        public void run() {
            // A resource-based toast looks up its text on its first run, on the main thread, and
            // keeps it.
            if (this.text == null)
                this.text = appContext.getResources().getString(this.resId);
            Toast.makeText(appContext, this.text, this.duration).show();
        }
    }
}
