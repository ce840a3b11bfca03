/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that shows a chart. One finger pans it, two fingers pinch-zoom it, each axis as the
 * renderer enables, within the renderer's pan and zoom limits; the listeners hear each change.
 */
public class GraphicalView extends View {
    private static final float MIN_PINCH_SPAN = 20;

    private final TimeChart chart;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<>();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private float lastX, lastY, lastSpanX, lastSpanY;

    public GraphicalView(Context context, TimeChart chart, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.chart = chart;
        this.renderer = renderer;
    }

    public AbstractChart getChart() {
        return chart;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** Only pinch zooming exists here, so a listener for zoom buttons alone hears nothing. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch)
            zoomListeners.add(listener);
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        chart.setScreen(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpanX = Math.abs(event.getX(0) - event.getX(1));
                lastSpanY = Math.abs(event.getY(0) - event.getY(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int kept = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(kept);
                lastY = event.getY(kept);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1)
                    pan(event.getX(), event.getY());
                else
                    zoom(event);
                break;
        }
        // Always consumes the event, even when panning and zooming are both off; AChartEngine's
        // view then passes the event on to View.onTouchEvent.
        return true;
    }

    private void pan(float x, float y) {
        Rect screen = chart.getScreen();
        double[] limits = renderer.getPanLimits();
        if (renderer.isPanXEnabled() && screen.width() > 0) {
            double dx = (lastX - x) * (renderer.getXAxisMax() - renderer.getXAxisMin()) / screen.width();
            double[] r = shift(renderer.getXAxisMin() + dx, renderer.getXAxisMax() + dx, limits, 0);
            renderer.setXAxisMin(r[0]);
            renderer.setXAxisMax(r[1]);
        }
        if (renderer.isPanYEnabled() && screen.height() > 0) {
            double dy = (y - lastY) * (renderer.getYAxisMax() - renderer.getYAxisMin()) / screen.height();
            double[] r = shift(renderer.getYAxisMin() + dy, renderer.getYAxisMax() + dy, limits, 2);
            renderer.setYAxisMin(r[0]);
            renderer.setYAxisMax(r[1]);
        }
        lastX = x;
        lastY = y;
        for (PanListener listener : panListeners)
            listener.panApplied();
        repaint();
    }

    private void zoom(MotionEvent event) {
        float spanX = Math.abs(event.getX(0) - event.getX(1));
        float spanY = Math.abs(event.getY(0) - event.getY(1));
        double[] centre = chart.toRealPoint((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
        double[] limits = renderer.getZoomLimits();
        boolean zoomed = false;
        if (renderer.isZoomXEnabled() && spanX > MIN_PINCH_SPAN && lastSpanX > MIN_PINCH_SPAN) {
            double[] r = scale(renderer.getXAxisMin(), renderer.getXAxisMax(), centre[0], lastSpanX / spanX,
                    renderer.getZoomInLimitX(), limits, 0);
            renderer.setXAxisMin(r[0]);
            renderer.setXAxisMax(r[1]);
            zoomed = true;
        }
        if (renderer.isZoomYEnabled() && spanY > MIN_PINCH_SPAN && lastSpanY > MIN_PINCH_SPAN) {
            double[] r = scale(renderer.getYAxisMin(), renderer.getYAxisMax(), centre[1], lastSpanY / spanY,
                    renderer.getZoomInLimitY(), limits, 2);
            renderer.setYAxisMin(r[0]);
            renderer.setYAxisMax(r[1]);
            zoomed = true;
        }
        lastSpanX = spanX;
        lastSpanY = spanY;
        if (zoomed) {
            for (ZoomListener listener : zoomListeners)
                listener.zoomApplied(new ZoomEvent());
            repaint();
        }
    }

    /** The range scaled about the centre, no narrower than minRange, and kept inside the limits. */
    private static double[] scale(double min, double max, double centre, double factor, double minRange,
            double[] limits, int axis) {
        double range = Math.max((max - min) * factor, minRange);
        if (limits != null)
            range = Math.min(range, limits[axis + 1] - limits[axis]);
        double newMin = centre - (centre - min) * range / (max - min);
        return shift(newMin, newMin + range, limits, axis);
    }

    /** The range moved, keeping its width, so that it lies inside the limits of the axis. */
    private static double[] shift(double min, double max, double[] limits, int axis) {
        if (limits != null) {
            if (min < limits[axis]) {
                max += limits[axis] - min;
                min = limits[axis];
            }
            if (max > limits[axis + 1]) {
                min = Math.max(limits[axis], min - (max - limits[axis + 1]));
                max = limits[axis + 1];
            }
        }
        return new double[] { min, max };
    }
}
