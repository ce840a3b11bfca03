/*
 * An elevation tile backed by a square grid of 16-bit samples. It answers each query by bilinear
 * interpolation between the four surrounding samples and leaves out void ones. Each construction
 * and query stamps lastAccessMs with the monotonic elapsed-realtime clock.
 */
package com.selrovio.barometer.elevation;

import android.os.SystemClock;

import java.nio.ShortBuffer;

class HgtTile extends DemTile
{
    public ShortBuffer samples;
    public int size;
    public double step;             // actual sampling step

    public long lastAccessMs;       // elapsedRealTime() of last access

    HgtTile(TileLatLng origin, ShortBuffer samples)
    {
        super(origin);
        this.samples = samples;
        // The grid side comes from the sample count: 1201×1201 samples give a size of 1201 and a
        // step of 1/1200 degree, with the edges shared by neighbouring tiles.
        size = (int)Math.sqrt(this.samples.limit());
        step = 1.0 / (size - 1);

        lastAccessMs = SystemClock.elapsedRealtime();
    }

    double elevationAt(double latitude, double longitude)
    {
        lastAccessMs = SystemClock.elapsedRealtime();
        double x = longitude - origin.mLon;
        double y = latitude - origin.mLat;

        // Clamping to size-2 keeps a full cell on the north and east edges: x = 1.0 gives sx =
        // size-2 and cfx = 1, which puts all the weight on the edge samples.
        int sx = Math.min((int)Math.floor(x/step), size-2);
        int sy = Math.min((int)Math.floor(y/step), size-2);

        double cfx = (x - sx*step) / step;  // left-right 0.0...1.0
        double cfy = (y - sy*step) / step;  // bottom-top 0.0...1.0
        double cifx = 1.0 - cfx;
        double cify = 1.0 - cfy;

        // Rows are stored from north to south, so sy = 0 (the south edge) maps to the last row,
        // and the cell's top row is the one before it.
        int i0 = (size-1-sy)*size +sx;      // bottom-left
        int i1 = (size-1-sy)*size +sx+1;    // bottom-right
        int i2 = (size-2-sy)*size +sx;      // top-left
        int i3 = (size-2-sy)*size +sx+1;    // top-right

        // A point outside the tile gives an index past either end of the buffer and is reported as
        // NO_VALUE instead of being read.
        if (i2<0 || i1>=samples.limit())
        {
            return NO_VALUE;
        }

        double w0 = 0.0;
        double w1 = 0.0;
        double w2 = 0.0;
        double w3 = 0.0;

        // Short.MIN_VALUE (-32768) marks a void sample
        short alt0 = samples.get(i0);
        if (alt0 != Short.MIN_VALUE)
            w0 = cifx * cify;

        short alt1 = samples.get(i1);
        if (alt1 != Short.MIN_VALUE)
            w1 = cfx * cify;

        short alt2 = samples.get(i2);
        if (alt2 != Short.MIN_VALUE)
            w2 = cifx * cfy;

        short alt3 = samples.get(i3);
        if (alt3 != Short.MIN_VALUE)
            w3 = cfx * cfy;

        double wsum = w0 + w1 + w2 + w3;
        // Only non-void samples carry weight, and dividing by their sum renormalises; if all four
        // are void, or only voids carry weight, NO_VALUE is returned.
        if (wsum < 1e-5)
            return NO_VALUE;

        return (w0 * alt0 + w1 * alt1 + w2 * alt2 + w3 * alt3) / wsum;
    }
}
