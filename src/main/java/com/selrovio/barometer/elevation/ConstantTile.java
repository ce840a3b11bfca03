/*
 * A tile that reports one fixed elevation for every point: zero unless a value is given when it is
 * built.
 */
package com.selrovio.barometer.elevation;

public class ConstantTile extends DemTile
{
    double elevation = 0;

    ConstantTile(TileLatLng origin)
    {
        super(origin);
    }

    ConstantTile(TileLatLng origin, double elevation)
    {
        super(origin);
        this.elevation = elevation;
    }

    @Override
    double elevationAt(double latitude, double longitude) {
        return elevation;
    }
}
