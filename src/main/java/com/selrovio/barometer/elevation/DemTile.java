/*
 * Abstract base for one-degree elevation tiles, each keyed by its south-west corner. The nested
 * TileLatLng finds that corner by flooring coordinates, and it converts between a corner and a
 * tile name: a corner of (45, -7) becomes "N45W007". Subclasses supply elevationAt. The base works
 * out the tile's width and height in meters once and caches them, and callers use those sizes to
 * turn a radius in meters into steps in degrees.
 */
package com.selrovio.barometer.elevation;

import android.location.Location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class DemTile
{
    // Tile origin indicates the bottom left corner
    public static final class TileLatLng extends LatLng
    {
        /**
         * Flooring rounds toward negative infinity, so (45.7, -6.2) maps to the corner (45, -7),
         * the correct tile for points west or south of zero.
         */
        public TileLatLng(double lat, double lon)
        {
            super(Math.floor(lat), Math.floor(lon));
        }

        public TileLatLng(LatLng latLng)
        {
            super(Math.floor(latLng.mLat), Math.floor(latLng.mLon));
        }

        public TileLatLng(Location location)
        {
            super(Math.floor(location.getLatitude()), Math.floor(location.getLongitude()));
        }

        public boolean contains(LatLng latLng)
        {
            return contains(latLng.mLat, latLng.mLon);
        }

        /**
         * Both bounds are inclusive, so a point lying exactly on a whole-degree line is contained
         * by two adjacent tiles.
         */
        public boolean contains(double latitude, double longitude)
        {
            return latitude >= mLat && latitude <= mLat + 1.0 &&
                    longitude >= mLon && longitude <= mLon + 1.0;
        }

        private static Pattern PATTERN = null;
        public static TileLatLng parse(String str)
        {
            if (PATTERN == null)
                PATTERN = Pattern.compile("([NS])([0123456789]{2})([EW])([0123456789]{3})");

            Matcher matcher = PATTERN.matcher(str);
            // find() takes the first match anywhere in the string, so surrounding text is ignored;
            // a string with no match returns null.
            if (matcher.find() && matcher.groupCount() == 4)
            {
                double latitude = Double.parseDouble(matcher.group(2));
                double longitude = Double.parseDouble(matcher.group(4));

                // The hemisphere letters set the signs, so "S12W034" parses to (-12, -34).
                if (matcher.group(1).equals("S"))
                    latitude = -latitude;
                if (matcher.group(3).equals("W"))
                    longitude = -longitude;

                return new TileLatLng(latitude, longitude);
            }

            return null;
        }

        public String toTileName()
        {
            // A latitude or longitude of zero takes 'N' or 'E', and the numbers are zero-padded to
            // two and three digits, so (-13, 5) gives "S13E005".
            return String.format(Locale.US, "%c%02d%c%03d",
                    (mLat>=0? 'N':'S'),
                    (int)Math.abs(Math.floor(mLat)),
                    (mLon>=0? 'E':'W'),
                    (int)Math.abs(Math.floor(mLon)));
        }

        @Override
        public String toString() {
            return String.format("Tile: %.1f, %.1f", mLat, mLon);
        }
    }


    public TileLatLng origin;           // 1x1 tile origin
    public static double NO_VALUE = Double.NaN;


    DemTile(TileLatLng origin)
    {
        this.origin = origin;
    }

    abstract double elevationAt(double lat, double lon);

    double elevationAt(LatLng latLng)
    {
        return elevationAt(latLng.mLat, latLng.mLon);
    }

    double widthMeters = Double.NaN;
    /**
     * Width is measured along the tile's middle latitude because an east-west degree shrinks
     * toward the poles; NaN marks a value not yet computed.
     */
    double getWidthMeters()
    {
        if (Double.isNaN(widthMeters))
        {
            LatLng p1 = new LatLng(origin.mLat + 0.5, origin.mLon);
            double lon2 = origin.mLon + 1.0;
            widthMeters = p1.distanceTo(p1.mLat, lon2);
        }
        return widthMeters;
    }

    double heightMeters = Double.NaN;
    double getHeightMeters()
    {
        if (Double.isNaN(heightMeters))
        {
            // Height is measured one degree north along the west edge, starting from the origin.
            heightMeters = origin.distanceTo(origin.mLat + 1.0, origin.mLon);
        }
        return heightMeters;
    }
}
