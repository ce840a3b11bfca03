/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.model;

/** A series whose x values are times in milliseconds. */
public class TimeSeries extends XYSeries {
    /**
     * Has no add(Date, double), unlike AChartEngine's TimeSeries, so x values go in as plain
     * milliseconds.
     */
    public TimeSeries(String title) {
        super(title);
    }
}
