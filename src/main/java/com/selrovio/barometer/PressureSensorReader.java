/*
 * Reads the device pressure sensor, smooths its samples, and writes raw, calibrated and sea-level
 * pressure with a goodness rating into the shared Status at most once per publish interval (2 s).
 * Each publish posts a handler message: 4002 when the time or goodness changed notably, 4001
 * otherwise. The message reaches the weakly held listener as onPressureUpdate. A watchdog message,
 * 4003, is re-armed on every publish; after 10 s without one it marks pressure Invalid and calls
 * onSensorLost. The constructor records sensor presence in Status and turns recording off when
 * there is no barometer.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.utils.ARLabsApp;
import com.selrovio.utils.SmoothingUtils;
import com.selrovio.utils.WeakCallbackHandler;

import java.lang.ref.WeakReference;

public class PressureSensorReader implements SensorEventListener, Handler.Callback
{
    private static String LOG_TAG = "PressureMeasure";
    private static String BARO_TAG = "PressureMeasure";

    public interface PressureListener
    {
        void onPressureUpdate(boolean isNewSample);
        void onSensorLost();
    }

    private SensorManager sensorManager;
    private WeakReference<PressureListener> listenerRef = new WeakReference<>(null);
    private Sensor sensor;
    private long lastEventTimestamp;
    private long lastPublishTime;
    private float pressure;
    private long publishIntervalMs;
    private float smoothingFactor;
    private boolean listening;

    private WeakCallbackHandler watchdogHandler = new WeakCallbackHandler(this);

    public PressureSensorReader()
    {
        Context context = ARLabsApp.getAppContext();
        Status status = Status.get();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        pressure = 0.0f;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        listening = false;
        lastPublishTime = 0;
        lastEventTimestamp = 0;
        publishIntervalMs = 2 * DateUtils.SECOND_IN_MILLIS;
        smoothingFactor = 1;

        status.mBarometerPresent = (sensor!=null);
        if (!status.mBarometerPresent)
        {
            Settings.getInstance().setRecordingEnabled(false);
        }
        ARLabsApp.getInstance().getFirebaseAnalytics().setUserProperty("pressure_sensor", sensor!=null?"YES":"NO");
    }

    public void setListener(PressureListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Event handler for Handler
     **/
    @Override
    public boolean handleMessage(Message msg)
    {
        // After stopListening(), every queued message is consumed without effect, which also ends
        // a running 4004 loop.
        if(!listening)
        {
            return true;
        }
        switch (msg.what)
        {
            case 4001:
                watchdogHandler.removeMessages(4001);
                notifyListener(false);
                return true;
            case 4002:
                // A status-changing update supersedes a plain one still queued, so the listener
                // gets a single call with true.
                watchdogHandler.removeMessages(4002);
                watchdogHandler.removeMessages(4001);
                notifyListener(true);
                return true;
            case 4003:
            {
                if (BarometerApp.getInstance().getCurrentActivity() != null)
                {
                    BarometerApp.showToast("Receiving no measure from Pressure Sensor", Toast.LENGTH_LONG);
                }
                BarometerApp.getInstance().logEventWithType(BARO_TAG, "Watchdog_NoMeasure");
                Log.w(LOG_TAG, "Watchdog_NoMeasure");
                onNoMeasure();
                return true;
            }
            case 4004:
                // Re-posts itself every publish interval and publishes the standard 1013.25 hPa,
                // so updates keep coming without sensor events while listening.
                watchdogHandler.sendEmptyMessageDelayed(4004, publishIntervalMs);
                publishDefault();
                return true;
        }
        return false;
    }

    /**
     * Listening interface
     **/
    public boolean startListening()
    {
        if(sensor != null)
        {
            if(!listening)
            {
                // Set half an interval back so the first publish comes after about 1 s: with a
                // 2000 ms interval, now − (start − 1000) reaches 2000 at start + 1000.
                lastPublishTime = SystemClock.elapsedRealtime() - publishIntervalMs / 2;
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                listening = true;
                // Arms the watchdog, which fires if nothing is published within 10 s.
                watchdogHandler.sendEmptyMessageDelayed(4003, 10000);
            }
        }
        return listening;
    }

    public void stopListening()
    {
        // The watchdog is cleared first, so no lost-sensor report follows a stop.
        watchdogHandler.removeMessages(4003);
        if(sensor != null)
        {
            if (listening)
            {
                sensorManager.unregisterListener(this);
                listening = false;
            }
        }
    }

    public void publishDefault()
    {
        long now = SystemClock.elapsedRealtime();
        pressure = 1013.25f;
        lastEventTimestamp = now;
        boolean sensorHasChanged = publishPressure();
        scheduleSample(sensorHasChanged);
        lastPublishTime = now;
    }

    /**
     * SensorEventListener interface
     **/

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){}

    /**
     * Sensor timestamps are in nanoseconds, so timeFactor is the gap to the previous event in
     * seconds.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // exponential smoothing with "reset"
        double timeFactor = (event.timestamp - lastEventTimestamp)*1.0E-9;
        float newPressure = event.values[0];
        // Zero readings and events that arrive after stopListening() are dropped.
        if(newPressure == 0.0f || !listening)
        {
            return;
        }

        // No usable previous value, or a timestamp going backwards, restarts the filter from the
        // raw reading.
        if(pressure<=0 || Float.isNaN(pressure) || timeFactor < 0)
        {
            pressure = newPressure;
        }
        else
        {
            // A gap longer than 10 × smoothingFactor seconds (10 s by default) also resets, rather
            // than blending with a stale value.
            if(timeFactor> smoothingFactor * 10.0)
            {
                pressure = newPressure;
            }
            else
            {
                pressure = SmoothingUtils.blendWithDecay(newPressure, pressure, smoothingFactor, (float) timeFactor);
            }
        }

        lastEventTimestamp = event.timestamp;

        // check if it is time to publish
        long now = SystemClock.elapsedRealtime();
        // Publishing is throttled to one per interval; events in between only update the smoothed
        // value.
        if(now - lastPublishTime >= publishIntervalMs && pressure!=0)
        {
            boolean sensorHasChanged = publishPressure();
            scheduleSample(sensorHasChanged);
            lastPublishTime = now;
        }
    }

    private boolean publishPressure()
    {
        if(pressure == 0) return true;
        boolean notifyStatus = false;
        Status status = Status.get();
        Status.Goodness prevGoodness = status.mPressureGoodness;
        long prevTime = status.mPressureTime;
        status.mRawMeasuredPressure = pressure;
        // The calibration offset is added to the raw value: 1000.0 hPa with an offset of 1.5
        // becomes 1001.5.
        status.mCorrectedPressure = status.mRawMeasuredPressure + Settings.getInstance().getCalibrationOffset();
        status.mPressureTime = System.currentTimeMillis();
        // Without sensor correction, no sea-level value is computed and the reading counts as
        // Accurate. With correction, the sea-level value takes the altitude's goodness, or becomes
        // NaN and Inaccurate when altitude is Invalid.
        if(!Settings.getInstance().isSensorCorrected())
        {
            status.mSeaLevelPressure = Float.NaN;
            status.mPressureGoodness = Status.Goodness.Accurate;
        }
        else
        {
            if(status.mAltitudeGoodness != Status.Goodness.Invalid)
            {
                status.mSeaLevelPressure = seaLevelPressure(status.mCorrectedPressure, status.mCurrentAltitude);
                status.mPressureGoodness = status.mAltitudeGoodness;
            }
            else{
                status.mSeaLevelPressure = Float.NaN;
                status.mPressureGoodness = Status.Goodness.Inaccurate;
            }
        }

        // A publish counts as a change, and so selects message 4002, when more than a minute
        // separates it from the previous publish or the goodness differs.
        if(Math.abs(status.mPressureTime - prevTime)>DateUtils.MINUTE_IN_MILLIS || prevGoodness!=status.mPressureGoodness)
        {
            notifyStatus = true;
        }
        return notifyStatus;
    }

    private void scheduleSample(boolean sensorStateHasChanged)
    {
        // Every publish pushes the watchdog deadline 10 s ahead.
        watchdogHandler.removeMessages(4003);
        watchdogHandler.sendEmptyMessageDelayed(4003, 10000);
        watchdogHandler.sendEmptyMessage(sensorStateHasChanged?4002:4001);
    }

    private void notifyListener(boolean isNewSample)
    {
        PressureListener listener = listenerRef.get();
        if(listener!=null)
        {
            listener.onPressureUpdate(isNewSample);
        }
    }

    private void onNoMeasure()
    {
        Status.get().mPressureGoodness = Status.Goodness.Invalid;
        PressureListener listener = listenerRef.get();
        if(listener!=null)
        {
            listener.onSensorLost();
        }
    }

    // should not be used if correction is disable. in that case it should be NaN
    public static float seaLevelPressure(float internalPressure, float altitude)
    {
        // Standard-atmosphere barometric formula: temperature falls 0.0065 K per metre of
        // geopotential height from 288.15 K, and the exponent g × 0.028964 / 0.05404308 is about
        // 5.256 at standard gravity. Example: 900 hPa at 1000 m gives T ≈ 281.65 K and 900 ×
        // (288.15 / 281.65)^5.256 ≈ 1014.7 hPa; at 0 m the pressure is unchanged.
        double T = 288.15F -0.0065*BarometerUnits.GravityModel.geopotentialAltitude(altitude);
        double g = BarometerUnits.GravityModel.getGravity();
        // -0.05404308 = gas constant (8.31432) * lapse rate (-0.0065)
        return internalPressure*(float) Math.pow(288.15F/T, -(g*0.028964/-0.05404308));
    }

}
