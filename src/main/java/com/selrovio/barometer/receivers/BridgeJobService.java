/*
 * Relays named actions to BarometerService through JobScheduler. The static methods build a
 * JobInfo whose id is the action's hash and whose extras hold the action string and, for immediate
 * jobs, an optional Bundle. onStartJob starts BarometerService with that action only if web
 * elevation is bound or the mode is not Idle, then ends the job two seconds later through
 * JobHandler. Since the id depends only on the action, scheduling it again replaces the pending
 * job and cancelIntent removes it.
 */
package com.selrovio.barometer.receivers;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;

import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.Settings;
import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.IntentUtils;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BridgeJobService extends JobService {

    private static final String CALLER = "BridgeJobService";
    /**
     * Key names for the action and pre-O extras inside the job's PersistableBundle, and for the
     * foreground flag on the Intent sent to BarometerService.
     */
    private static final String INTENT_ACTION = "IntentAction";
    private static final String INTENT_EXTRAS = "IntentExtras";
    private static final String INTENT_FOREGROUND = "IntentForeground";

    /**
     * Message code JobHandler matches before calling jobFinished.
     */
    private static final int MESSAGE_FINISH_JOB = 6001;
    /**
     * Cached by getScheduler and shared by every caller of the static methods.
     */
    private static JobScheduler jobScheduler = null;
    /**
     * Created in the constructor; it holds the service only weakly, so a pending finish message
     * does not keep the service reachable.
     */
    private JobHandler handler = null;

    public BridgeJobService() {
        this.handler = new JobHandler(this);
    }

    /**
     * Fetched from ARLabsApp's context on first use, so ARLabsApp.onCreate must have run before
     * any schedule or cancel call.
     */
    private static JobScheduler getScheduler() {
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) ARLabsApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return jobScheduler;
    }

    /**
     * The same action string always gives the same id, which lets a later schedule or cancel
     * address the job of an earlier one.
     */
    private static int toJobId(String intentAction) {
        return intentAction.hashCode();
    }

    /**
     * Reads the flag createServiceIntent stores, false when absent; true means the service was
     * started with startForegroundService.
     */
    public static boolean isForeground(Intent i) {
        return i.getBooleanExtra(INTENT_FOREGROUND, false);
    }

    /**
     * Schedule an Intent to be delivered to BarometerService by this JobService
     */
    public static void scheduleIntent(String intentAction) {
       scheduleIntentWithExtras(intentAction, null);
    }

    public static void scheduleIntentWithExtras(String intentAction, Bundle intentExtras) {
        Context context = ARLabsApp.getAppContext();
        ComponentName serviceName = new ComponentName(context, BridgeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(toJobId(intentAction), serviceName);
        // Schedule job asap
        builder.setMinimumLatency(0);
        // The 100 ms override deadline forces the job to run by then even if the scheduler would
        // otherwise hold it.
        builder.setOverrideDeadline(100);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(INTENT_ACTION, intentAction);
        if (intentExtras != null) {
            // The app class loader lets values of app-defined classes in the bundle be read back.
            intentExtras.setClassLoader(ARLabsApp.getAppContext().getClassLoader());
            // From API 26 the Bundle travels as transient extras, kept in memory only; earlier
            // versions convert it through IntentUtils into a PersistableBundle under
            // INTENT_EXTRAS, which createServiceIntent converts back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setTransientExtras(intentExtras);
            } else {
                extras.putPersistableBundle(INTENT_EXTRAS, IntentUtils.toPersistableBundle(intentExtras));
            }
        }
        builder.setExtras(extras);
        // Scheduling an id that is already pending replaces that job, extras included.
        getScheduler().schedule(builder.build());
        if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            Log.d(CALLER, String.format("ScheduleIntent with Action %s immediatelly", intentAction));
    }

    public static void scheduleIntentDelayed(String intentAction, long millis) {
        Context context = ARLabsApp.getAppContext();
        ComponentName serviceName = new ComponentName(context, BridgeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(toJobId(intentAction), serviceName);
        // Example: millis 60000 gives a minimum latency of 60000 ms and an override deadline of
        // 75000 ms; multiplying by 5 as a long before dividing keeps the precision. No extras are
        // stored, so the service receives only the action.
        builder.setMinimumLatency(millis);
        // Give 25% slack on deadline
        builder.setOverrideDeadline(5L * millis / 4);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(INTENT_ACTION, intentAction);
        builder.setExtras(extras);
        getScheduler().schedule(builder.build());
        // The log shows whole seconds, so 1500 ms is logged as 1.
        if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            Log.d(CALLER, String.format("ScheduleIntent with Action %s delayed of %d sec", intentAction, millis / 1000));
    }

    public static void cancelIntent(String intentAction) {
        // Uses the same hash id as scheduling, so only the job for this exact action is removed.
        getScheduler().cancel(toJobId(intentAction));
        if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
            Log.d(CALLER, String.format("Cancel Intent with Action %s", intentAction));
    }

    // Intentionally empty
    public static void noOp() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // connected is true when web elevation is bound or the mode is anything but Idle;
        // otherwise the action is dropped and nothing starts.
        boolean isWebBound = BarometerService.isWebElevationBound();
        boolean isIdle = BarometerService.getState().mode == BarometerService.Mode.Idle;
        boolean connected = isWebBound || !isIdle;

        if (connected) {
            // Example: API 28, mode not Idle and web elevation not bound gives
            // startForegroundService; API 25 in the same state, or any API while bound, gives
            // startService.
            boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isWebBound;
            Intent serviceIntent = createServiceIntent(params, foreground);
            if (foreground) {
                startForegroundService(serviceIntent);
                Crashlytics.log(String.format("BridgeJobService call startForegroundService(%s)", serviceIntent.getAction()));
            } else {
                startService(serviceIntent);
            }
            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(CALLER, String.format("Started %sService with Action %s",
                        foreground ? "Foreground " : "", serviceIntent.getAction()));
            // Ends the job two seconds after the service start rather than at once.
            scheduleJobFinish(params);
        } else {
            if (Settings.getInstance().getCurrentLogLevel().isAtLeastMedium())
                Log.d(CALLER, String.format("Service with Action %s Not Started", params.getExtras().getString(INTENT_ACTION)));
        }
        // True keeps the job running until jobFinished is called, which only the branch that
        // started the service schedules; a dropped action ends the job at once.
        return connected;
    }

    /**
     * Builds an explicit Intent for BarometerService with the stored action and foreground flag,
     * then restores extras from wherever scheduleIntentWithExtras put them for this API level.
     */
    private Intent createServiceIntent(JobParameters params, boolean foreground) {
        Intent serviceIntent = new Intent(ARLabsApp.getAppContext(), BarometerService.class);
        PersistableBundle extras = params.getExtras();

        String intentAction = extras.getString(INTENT_ACTION);
        serviceIntent.setAction(intentAction);

        serviceIntent.putExtra(INTENT_FOREGROUND, foreground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle transientExtras = params.getTransientExtras();
            serviceIntent.putExtras(transientExtras);
        } else {
            PersistableBundle intentExtras = extras.getPersistableBundle(INTENT_EXTRAS);
            // Delayed jobs and jobs scheduled without extras have no INTENT_EXTRAS entry, so null
            // is skipped.
            if (intentExtras != null) {
                serviceIntent.putExtras(IntentUtils.toBundle(intentExtras));
            }
        }
        return serviceIntent;
    }

    private void scheduleJobFinish(JobParameters params) {
        // Message.obtain reuses a pooled message carrying params, which the handler later passes
        // to jobFinished.
        Message m = Message.obtain(handler, MESSAGE_FINISH_JOB, params);
        handler.sendMessageDelayed(m, 2000);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // don't reschedule
    }

    /**
     * Uses the looper of the thread that constructs the service and looks the service up only when
     * the message is delivered.
     */
    private static class JobHandler extends Handler {
        WeakReference<BridgeJobService> serviceRef;

        JobHandler(BridgeJobService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            JobParameters params = (JobParameters) msg.obj;
            if (msg.what == MESSAGE_FINISH_JOB) {
                BridgeJobService service = serviceRef.get();
                // If the service has already been collected, the message is dropped and
                // jobFinished is not called.
                if (service != null) {
                    service.jobFinished(params, false);
                }
            }
        }
    }
}
