/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.renderer;

/** A line's dash pattern (none for a solid line). */
public class BasicStroke {
    /**
     * AChartEngine's strokes also carry cap, join and phase, and include a DOTTED one; these keep
     * only dash intervals.
     */
    public static final BasicStroke SOLID = new BasicStroke(null);
    public static final BasicStroke DASHED = new BasicStroke(new float[] { 10, 10 });

    private final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    public float[] getIntervals() {
        return intervals;
    }
}
