/*
 * Holds a latitude and longitude pair that Java serialization can store and measures the distance
 * from it to an Android Location. It also converts Location objects to and from a Bundle of named
 * values, and fromBundle reads the keys that toBundle writes.
 */
package com.selrovio.utils;

import android.location.Location;
import android.os.Bundle;

import java.util.Locale;

public class SerializableLocation implements java.io.Serializable
{
    private static final long serialVersionUID = 0L;

    public double mLatitude;
	public double mLongitude;
	
	public SerializableLocation()
    {
        mLatitude = 0.0;
        mLongitude = 0.0;
    }
	
	public SerializableLocation(Location loc)
	{
		mLatitude = loc.getLatitude();
		mLongitude = loc.getLongitude();
	}
	
	public SerializableLocation(SerializableLocation loc)
	{
		mLatitude = loc.mLatitude;
		mLongitude = loc.mLongitude;
	}
	
	public void copyFrom(SerializableLocation loc) 
	{
		mLatitude = loc.mLatitude;
		mLongitude = loc.mLongitude;
	}
	
	/**
	 * One static buffer shared by every instance; distanceTo writes the distance in metres into
	 * its single slot and returns it.
	 */
	static final float results[] = new float[1];
	public float distanceTo(Location location)
	{
		Location.distanceBetween(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), results);
		return results[0];
	}
	
	@Override
	public String toString() {
		// A null Locale applies no localization, so the decimal mark is always '.', e.g. 52.520008
		// prints as 52.52001°.
		return String.format((Locale)null, "%.5f\u00B0,%.5f\u00B0", mLatitude, mLongitude);
	}

    public static Bundle toBundle(Location loc) {
        Bundle bundle = new Bundle();
        // A null location yields an empty bundle, which fromBundle turns back into null because
        // the bundle has no Provider.
        if (loc != null) {
            bundle.putString("Provider", loc.getProvider());
            bundle.putDouble("Latitude", loc.getLatitude());
            bundle.putDouble("Longitude", loc.getLongitude());
            bundle.putLong("Time", loc.getTime());
            if (loc.hasAccuracy())
                bundle.putFloat("Accuracy", loc.getAccuracy());
            if (loc.hasAltitude())
                bundle.putDouble("Altitude", loc.getAltitude());
        }
        return bundle;
    }

    public static Location fromBundle(Bundle bundle) {
        if (bundle == null)
            return null;

        Location loc = null;
        String provider = bundle.getString("Provider");
        if (provider != null) {
            loc = new Location(provider);

            // Missing coordinates become NaN and a missing time becomes 0. NaN also marks absent
            // accuracy and altitude, which are then left unset.
            loc.setLatitude(bundle.getDouble("Latitude", Double.NaN));
            loc.setLongitude(bundle.getDouble("Longitude", Double.NaN));
            loc.setTime(bundle.getLong("Time"));

            float acc = bundle.getFloat("Accuracy", Float.NaN);
            if (!Float.isNaN(acc))
                loc.setAccuracy(acc);

            double alt = bundle.getDouble("Altitude", Double.NaN);
            if (!Double.isNaN(alt))
                loc.setAltitude(alt);
        }

        return loc;
    }

}
