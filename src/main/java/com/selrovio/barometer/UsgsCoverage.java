/*
 * Loads the area map once as a process-wide singleton. It answers whether a location is covered or
 * is land by reading one colour channel of the pixel for that location's cell. A location off the
 * map, or a map that failed to decode, gives pixel 0, which reads as neither covered nor land.
 */
package com.selrovio.barometer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.selrovio.utils.ARLabsApp;

/**
 * Reads the world-area map that HgtRepo reads (R.drawable.usgs_worldarea_tiles): one pixel per
 * 1x1 degree cell, at x = lon + 180, y = 89 - lat of the cell's south-west corner. The red
 * channel holds the area code (50 ocean, 100 and above land); the green channel is 255 where the
 * cell holds land of the United States and its territories, which the USGS point service covers.
 */
public class UsgsCoverage
{
    private static UsgsCoverage instance;
    public static UsgsCoverage getInstance()
    {
        if(instance==null)
        {
            synchronized (UsgsCoverage.class)
            {
                if(instance==null)
                {
                    instance = new UsgsCoverage();
                }
            }
        }
        return instance;
    }

    private Bitmap worldAreas;

    private UsgsCoverage()
    {
        // If decoding fails this is null, and cellPixel then returns 0.
        worldAreas = BitmapFactory.decodeResource(ARLabsApp.getAppContext().getResources(), R.drawable.usgs_worldarea_tiles);
    }

    private int cellPixel(Location location)
    {
        if (worldAreas == null)
        {
            return 0;
        }
        // floor places negative coordinates in the cell below them: longitude -0.5 floors to -1,
        // giving x 179; latitude -0.5 floors to -1, giving y 90.
        int x = (int)Math.floor(location.getLongitude()) + 180;
        int y = 89 - (int)Math.floor(location.getLatitude());
        // Checked against the bitmap's own size. Latitude 90 floors to 90, which gives y -1 and
        // returns 0.
        if (x<0 || x>=worldAreas.getWidth() || y<0 || y>=worldAreas.getHeight())
        {
            return 0;
        }
        return worldAreas.getPixel(x, y);
    }

    public boolean isCovered(Location location)
    {
        // The green channel is split at 128.
        return Color.green(cellPixel(location)) >= 128;
    }

    public boolean isLand(Location location)
    {
        // The ocean code, 50, fails this test; land codes pass it.
        return Color.red(cellPixel(location)) >= 100;
    }
}
