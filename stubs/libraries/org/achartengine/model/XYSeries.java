/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points kept in x order, and text annotations placed at chart coordinates. */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();
    private final List<String> annotationTexts = new ArrayList<>();
    private final List<double[]> annotationPoints = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    /** A point with an x already present goes after it. */
    public synchronized void add(double x, double y) {
        // AChartEngine keys a series' points by x in a sorted map, so it never holds two points at
        // one x, while this list keeps both.
        int lo = 0, hi = points.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (points.get(mid)[0] <= x)
                lo = mid + 1;
            else
                hi = mid;
        }
        points.add(lo, new double[] { x, y });
    }

    /** Removes the points and the annotations. */
    public synchronized void clear() {
        points.clear();
        annotationTexts.clear();
        annotationPoints.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    /** The index of a point with this x, or -(insertion point) - 1 when there is none. */
    public synchronized int getIndexForKey(double x) {
        int lo = 0, hi = points.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            double midX = points.get(mid)[0];
            if (midX < x)
                lo = mid + 1;
            else if (midX > x)
                hi = mid - 1;
            else
                return mid;
        }
        return -(lo + 1);
    }

    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] p : points)
            min = Math.min(min, p[1]);
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] p : points)
            max = Math.max(max, p[1]);
        return max;
    }

    public synchronized void addAnnotation(String text, double x, double y) {
        annotationTexts.add(text);
        annotationPoints.add(new double[] { x, y });
    }

    public synchronized int getAnnotationCount() {
        return annotationTexts.size();
    }

    public synchronized String getAnnotationAt(int index) {
        return annotationTexts.get(index);
    }

    public synchronized double[] getAnnotationPoint(int index) {
        return annotationPoints.get(index);
    }
}
