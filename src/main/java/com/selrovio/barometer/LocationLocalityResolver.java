/*
 * Turns a location into a locality name with the platform Geocoder on a background AsyncTask, one
 * lookup at a time. It hands a GeocodeResult, or null on failure, to a weakly held listener. Fixes
 * with accuracy worse than 500 m wait up to 10 seconds on a Handler message so that a better fix
 * can replace them. A location that arrives while a lookup runs is kept as pending. When the
 * lookup ends, that location is looked up only if it lies at least minDistanceMeters from the one
 * just resolved.
 */
package com.selrovio.barometer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.selrovio.utils.IntentUtils;
import com.selrovio.utils.NetworkUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class LocationLocalityResolver
{
    public static class GeocodeResult
    {
        public Location location = null;
        public String locality;
        public Status.Goodness goodness;
        GeocodeResult()
        {
            this.goodness = Status.Goodness.Invalid;
        }
        GeocodeResult(Location location, String locality, Status.Goodness goodness)
        {
            this.location = location;
            this.locality = locality;
            this.goodness = goodness;
        }
    }

    /**
     * Non-null while a started lookup has not finished; resolve() uses it to choose between
     * starting a lookup and queuing one.
     */
    private GeocodeTask geocodeTask = null;
    private boolean resolving = false;
    /**
     * Only the latest location received during a lookup is kept; earlier pending ones are
     * overwritten.
     */
    private Location pendingLocation = null;
    private float minDistanceMeters = 0;
    private GeocodeResult result = null;
    /**
     * Low-accuracy fix waiting for the 1001 timer message; cleared when it is started or replaced
     * by an accurate fix.
     */
    private Location deferredLocation = null;
    public interface GeocodeListener
    {
        void onResult(GeocodeResult result);
    }
    private boolean geocodeRunning = false;
    /**
     * Held weakly so the resolver does not keep its listener alive; results are dropped once the
     * listener is collected.
     */
    private WeakReference<GeocodeListener> listenerRef = new WeakReference<>(null);
    public void setListener(GeocodeListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }
    private void notifyListener(GeocodeResult result)
    {
        GeocodeListener listener = listenerRef.get();
        if(listener!=null)
        {
            listener.onResult(result);
        }
    }

    // starts the deferred geocoding when the delay expires
    private static class DeferredLocationHandler extends Handler
    {
        /**
         * A weak owner reference, so a delayed message still in the queue does not keep the
         * resolver alive; if the resolver was collected, the message does nothing.
         */
        WeakReference<LocationLocalityResolver> ownerRef;

        DeferredLocationHandler(LocationLocalityResolver owner)
        {
            this.ownerRef = new WeakReference<LocationLocalityResolver>(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            if(what==1001)
            {
                LocationLocalityResolver resolver = ownerRef.get();
                if(resolver!=null)
                {
                    resolver.flushDeferred();
                }
            }
        }
    };

    private Handler handler;
    public LocationLocalityResolver()
    {
        handler = new DeferredLocationHandler(this);
    }

    public void setMinDistance(float meters)
    {
        this.minDistanceMeters = meters;
    }

    /**
     * Returns false and notifies null only when no Geocoder is available; otherwise the location
     * is either queued behind the running lookup or scheduled now.
     */
    public boolean resolve(final Location loc)
    {
        if (!Geocoder.isPresent())
        {
            BarometerApp.getInstance().logEvent("Log_Geocoder", "NotPresent");
            notifyListener(null);
            return false;
        }

        if(geocodeTask != null)
        {
            resolving = true;
            pendingLocation = loc;
        }
        else
        {
            scheduleResolve(loc);
        }
        return true;
    }

    private void scheduleResolve(final Location loc)
    {
        // A fix without an accuracy value counts as good; e.g. accuracy 800 m is deferred, while
        // 300 m starts at once.
        boolean startNow = !loc.hasAccuracy() || loc.getAccuracy() <= 500;

        // Set even when deferring, so isResolving() also reports true while a fix waits for the
        // timer.
        geocodeRunning = true;
        if(startNow){
            geocodeTask = new GeocodeTask();
            IntentUtils.executeTask(geocodeTask, loc);
            if(deferredLocation!=null)
            {
                deferredLocation = null;
                handler.removeMessages(1001);
            }
        }
        else
        {
            deferredLocation = loc;
            // Later weak fixes replace deferredLocation but do not restart the timer, so the first
            // deadline holds.
            if (!handler.hasMessages(1001))
            {
                handler.sendEmptyMessageDelayed(1001, 10 * DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    private void flushDeferred()
    {
        // Runs the waiting fix, whatever its accuracy, once the 10 seconds have passed.
        if(deferredLocation!=null)
        {
            final Location loc = deferredLocation;
            deferredLocation = null;
            this.geocodeTask = new GeocodeTask();
            geocodeRunning = true;
            IntentUtils.executeTask(geocodeTask, loc);
        }
    }

    public boolean isResolving()
    {
        return geocodeRunning;
    }

    private class GeocodeTask extends AsyncTask<Location, Void, String>
    {
        Location location;
        Context context;
        boolean retryEnabled;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            geocodeRunning = true;
            context = BarometerApp.getAppContext();
            // Network state is sampled before the lookup; with no network, geocode() makes no
            // attempt and returns null, and onResolved does not log that as a failure.
            retryEnabled = NetworkUtils.isNetworkConnected();
        }

        @Override
        protected String doInBackground(Location ... input)
        {
            return geocode(input[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            onResolved(result);
        }

        protected String geocode(Location loc)
        {
            String city = null;
            location = loc;
            if(retryEnabled)
            {
                // Up to three attempts; an IOException or an empty locality counts as a failed
                // try, and cancellation or a non-empty locality ends the loop.
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0)
                        {
                            city = addresses.get(0).getLocality();
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    if (isCancelled())
                    {
                        break;
                    }

                    if (city != null && !city.isEmpty())
                    {
                        break;
                    }
                }
            }
            return city;
        }

        protected void onResolved(String city)
        {
            super.onPostExecute(city);

            if(city!=null && !city.isEmpty())
            {
                result = new GeocodeResult(location, city, com.selrovio.barometer.Status.Goodness.Accurate);
            }
            else
            {
                result = null;
            }

            geocodeRunning = false;
            // Cleared before the pending check so that scheduleResolve() below can start a new
            // task.
            geocodeTask = null;

            if(result==null && retryEnabled)
            {
                BarometerApp.getInstance().logEventWithType("Log_Geocoder","fail");
            }

            // check if location is pending
            if(resolving)
            {
                // With minDistanceMeters set to 1000, a pending fix 300 m from the resolved one is
                // dropped and the listener hears only this result; at the default of 0, every
                // pending fix is looked up.
                if(location.distanceTo(pendingLocation)>=minDistanceMeters)
                {
                    scheduleResolve(pendingLocation);
                }
                resolving = false;
                pendingLocation = null;
            }

            // Notified after any follow-up lookup is scheduled, so isResolving() may already be
            // true again inside the callback.
            notifyListener(result);
        }
    }
}
