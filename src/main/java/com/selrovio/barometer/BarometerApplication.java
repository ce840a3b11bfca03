/*
 * Application object that starts the app's shared services at launch, tracks which activity is in
 * the foreground, and writes diagnostic keys to Crashlytics when flush() runs. onCreate() sets the
 * analytics type and runs the base startup. It then registers itself for activity lifecycle events
 * and creates the status singleton, the notification channels and the link from the promo config
 * to Settings. The lifecycle callbacks maintain currentActivity, which getCurrentActivity() and
 * isActivityResumed() read.
 */
package com.selrovio.barometer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;

import com.selrovio.barometer.receivers.BridgeJobService;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.PromoConfigCache;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BarometerApplication extends ARLabsApp implements Application.ActivityLifecycleCallbacks
{
    public static final boolean IS_PAID_BUILD = "paid".equals("free");

    static{
        // Runs once when the class loads, so the setting is in place before any activity inflates
        // its resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate()
    {
        // Assigned before super.onCreate(), so the value is already set while the base class's
        // startup runs.
        analyticsType = AnalyticsType.FirebaseAnalytics;
        super.onCreate();
        // Registering here makes the callbacks below fire for every activity of this process from
        // the first one on.
        registerActivityLifecycleCallbacks(this);

        Status.get(); // Create singleton instance of status
        FirebaseAnalytics.getInstance(this).setMinimumSessionDuration(2000); //2 seconds
        BridgeJobService.noOp();
        new NotificationCenter(); // creates the notification channels

        // Settings takes the config stored by earlier updates now, and the served one when it comes.
        PromoConfigCache promoCache = PromoConfigCache.getInstance();
        promoCache.update(getPackageName());
        promoCache.addConfigListener(Settings.getInstance());
        Settings.getInstance().onDataChanged();
    }

    /**
     *  Activity Lifecycle Callbacks, used to track the current activity
     **/
    private Activity currentActivity;
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        currentActivity = activity;
    }
    @Override
    public void onActivityStarted(Activity activity)
    {
        currentActivity = activity;
    }
    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = activity;
    }
    @Override
    public void onActivityPaused(Activity activity)
    {
        // Cleared on pause, so getCurrentActivity() returns null while no activity is in front;
        // when switching from A to B, A's pause clears it and B's create, start and resume set it
        // again.
        currentActivity = null;
    }
    @Override
    public void onActivityDestroyed(Activity activity){}
    @Override
    public void onActivityStopped(Activity activity){}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState){}

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }
    public boolean isActivityResumed()
    {
        // Only AppCompatActivity exposes the lifecycle checked here, so a plain Activity, or no
        // activity, yields false even if it is in front.
        if(currentActivity!=null && currentActivity instanceof AppCompatActivity)
        {
            return ((AppCompatActivity)currentActivity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }
        return false;
    }

    /**
     * Copies current state into Crashlytics custom keys: the service, status and settings report
     * their own state first, then time, locale, token and battery keys are added; a null token or
     * order ID is stored as the text NULL.
     */
    @Override
    public void flush()
    {
        BarometerService.reportStateStatic();
        Status.get().reportState();
        Settings.getInstance().reportToCrashlytics();
        Crashlytics.setString("CrashTime", new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()));
        Crashlytics.setString("Locale", Locale.getDefault().toString());
        String firebaseToken = FcmService.getToken();
        Crashlytics.setString("FirebaseTokenId", firebaseToken!=null?firebaseToken:"NULL");
        // The order ID is recorded only for users at the Free_BuyedPro_NoAds level.
        if(Settings.getInstance().getUserLevel()== Settings.UserLevel.Free_BuyedPro_NoAds)
        {
            String orderId = BarometerApp.getInstance().getTrackingId();
            Crashlytics.setString("OrderId",orderId!=null?orderId:"NULL");
        }
        // isIgnoringBatteryOptimizations exists only from API 23 (M), so older devices get no
        // BatteryWhitelist key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager)ARLabsApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            Crashlytics.setBool("BatteryWhitelist", pm.isIgnoringBatteryOptimizations(ARLabsApp.getAppPackageName()));
        }
    }
}
