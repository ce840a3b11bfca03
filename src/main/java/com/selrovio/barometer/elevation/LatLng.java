/*
 * An immutable latitude and longitude pair in degrees. Pairs are ordered by latitude then by
 * longitude, and distances come from Android's Location.distanceBetween.
 */
package com.selrovio.barometer.elevation;

import android.location.Location;

import java.io.Serializable;
import java.util.Locale;

public class LatLng implements Serializable, Comparable
{
    private static final long serialVersionUID = 0;

    public final double mLat;
    public final double mLon;

    public LatLng(double lat, double lon) {
        this.mLat = lat;
        this.mLon = lon;
    }

    public LatLng(Location location) {
        this.mLat = location.getLatitude();
        this.mLon = location.getLongitude();
    }

    public int hashCode() {
        // Both values are rounded to float before hashing, so equal pairs always hash equal, and
        // nearby distinct pairs may collide.
        return Float.floatToIntBits((float)this.mLat) ^ Float.floatToIntBits((float)this.mLon);
    }

    public int compareLatLng(LatLng other) {
        int result = Double.compare(this.mLat, other.mLat);
        return result == 0?Double.compare(this.mLon, other.mLon):result;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a LatLng throws ClassCastException.
        return compareLatLng((LatLng)o);
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof LatLng)) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        else {
            LatLng other = (LatLng)obj;
            // Exact double equality; because the check is instanceof, a TileLatLng equals a plain
            // LatLng with the same values.
            return other.mLat == this.mLat && other.mLon == this.mLon;
        }
    }

    public String toString() {
        return String.format(Locale.US, "%.5f,%.5f", mLat, mLon);
    }

    public float distanceTo(double lat, double lon) {
        float[] distance = new float[]{0};
        // distanceBetween writes the distance in meters, measured on the WGS84 ellipsoid, into the
        // first array element.
        Location.distanceBetween(this.mLat, this.mLon, lat, lon, distance);
        return distance[0];
    }
}
