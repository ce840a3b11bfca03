/*
 * Models the daily pressure wave of the atmospheric tide at one place as a sum of three sine
 * terms. setLocation must run first, and the constructor calls it. It turns the location's
 * latitude into three amplitudes and its longitude into a phase offset. tideAt then converts a
 * millisecond time into a phase within the day and evaluates the three terms at that phase.
 */
package com.selrovio.barometer;

import android.location.Location;

public class AtmosphericTideModel
{
    double latitude, longitude;

    double dailyAmplitude;
    double diurnalAmplitude;
    double tertiaryAmplitude;

    double phaseOffset;

    public AtmosphericTideModel(Location location) {
        setLocation(location);
    }

    public void setLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        final double scale = 0.085;

        // theta is the colatitude in radians. At the equator (latitude 0) sinTheta is 1, so the
        // first two amplitudes are 0.593 and 1.16. At a pole sinTheta is 0, so both amplitudes
        // vanish.
        double theta = (90.0 - latitude) * Math.PI / 180;
        double sinTheta = Math.sin(theta);
        dailyAmplitude = 0.593 * (sinTheta * sinTheta * sinTheta);
        diurnalAmplitude = 1.16 * (sinTheta * sinTheta * sinTheta);

        double cosTheta = Math.cos(theta);
        // This is the second Legendre polynomial of cos(theta). It is 0.5*(0-1)*0.085 = -0.0425 at
        // the equator and 0.5*(3-1)*0.085 = 0.085 at a pole, so this amplitude can be negative.
        tertiaryAmplitude = 0.5 * (3.0 * cosTheta * cosTheta - 1.0);
        tertiaryAmplitude *= scale;

        phaseOffset = longitude / 360; // Degrees to fraction of a day.
    }

    public double tideAt(long time) {
        return tideAt((double) time);
    }

    // time in milliseconds
    public double tideAt(double time) {
        double pDaily = 0.0;
        double pDiurnal = 0.0;
        double pTertiary = 0.0;

        // Phases.
        final double phi1 = 0.20943951023931953; // 12 degrees
        final double phi2 = 2.7576202181510405;  // 158 degrees
        final double phi3 = 2.0594885173533086;  // 118 degrees

        // Converts milliseconds to days. Only the fractional part is kept next, so all three terms
        // repeat every 24 hours.
        time = time / (24.0 * 60.0 * 60.0 * 1000.0);
        double phi0 = (time - Math.floor(time) + phaseOffset) * 2.0 * Math.PI;

        pDaily = dailyAmplitude * Math.sin(phi0 + phi1);
        // The second and third terms use 2*phi0, so they complete two cycles per day while the
        // first completes one.
        pDiurnal = diurnalAmplitude * Math.sin(2.0 * phi0 + phi2);
        pTertiary = tertiaryAmplitude * Math.sin(2.0 * phi0 + phi3);

        return pDaily + pDiurnal + pTertiary;
    }
}
