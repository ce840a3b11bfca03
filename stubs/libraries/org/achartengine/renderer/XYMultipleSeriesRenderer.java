/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * How a chart is drawn: the series renderers (paired with the dataset's series by index), the
 * visible axis ranges, margins, labels, grid, and the limits within which the user may pan and
 * zoom. Axis titles and the legend are not drawn.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private int axesColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int marginsColor = Color.TRANSPARENT;
    private float labelsTextSize = 10;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private float yLabelsVerticalPadding;
    private float pointSize = 3;
    private int yLabels = 5;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private boolean showGrid, showCustomTextGrid, antialiasing = true, showLabels = true, showAxes = true;
    private int[] margins = new int[] { 20, 30, 10, 20 };
    private boolean panXEnabled = true, panYEnabled = true, zoomXEnabled = true, zoomYEnabled = true;
    private double[] panLimits;
    private double[] zoomLimits;
    private double zoomInLimitX, zoomInLimitY;
    /**
     * An axis range that is never set stays 0 to 1 here, whereas AChartEngine fits an axis given
     * no range to the series' data.
     */
    private double xMin, xMax = 1, yMin, yMax = 1;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        renderers.add(index, renderer);
    }

    public void removeSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    public TreeMap<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public double getXAxisMin() { return xMin; }
    public void setXAxisMin(double min) { xMin = min; }
    public double getXAxisMax() { return xMax; }
    public void setXAxisMax(double max) { xMax = max; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMin(double min) { yMin = min; }
    public double getYAxisMax() { return yMax; }
    public void setYAxisMax(double max) { yMax = max; }

    /** {minX, maxX, minY, maxY}: how far the view may be panned. */
    public double[] getPanLimits() { return panLimits; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    /** {minX, maxX, minY, maxY}: how far the view may be zoomed out. */
    public double[] getZoomLimits() { return zoomLimits; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits; }
    /** The narrowest span the view may be zoomed in to. */
    public double getZoomInLimitX() { return zoomInLimitX; }
    public void setZoomInLimitX(double limit) { zoomInLimitX = limit; }
    public double getZoomInLimitY() { return zoomInLimitY; }
    public void setZoomInLimitY(double limit) { zoomInLimitY = limit; }

    public boolean isPanXEnabled() { return panXEnabled; }
    public boolean isPanYEnabled() { return panYEnabled; }
    public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
    public boolean isZoomXEnabled() { return zoomXEnabled; }
    public boolean isZoomYEnabled() { return zoomYEnabled; }
    public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }

    /** {top, left, bottom, right} in pixels. */
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { marginsColor = color; }

    public int getAxesColor() { return axesColor; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }
    /** Only the one Y scale is drawn. */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getXLabelsPadding() { return xLabelsPadding; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsVerticalPadding() { return yLabelsVerticalPadding; }
    public void setYLabelsVerticalPadding(float padding) { yLabelsVerticalPadding = padding; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    /** How many numeric labels the Y axis gets. */
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public float getPointSize() { return pointSize; }
    public void setPointSize(float size) { pointSize = size; }

    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public boolean isAntialiasing() { return antialiasing; }
    public void setAntialiasing(boolean on) { antialiasing = on; }
    public boolean isShowLabels() { return showLabels; }
    public void setShowLabels(boolean show) { showLabels = show; }
    public boolean isShowAxes() { return showAxes; }
    public void setShowAxes(boolean show) { showAxes = show; }

    /** Axis titles, the legend and numeric time labels are not drawn here, so these keep nothing. */
    public void setAxisTitleTextSize(float size) { }
    public void setLabelsColor(int color) { }
    public void setXLabels(int count) { }
    public void setShowLegend(boolean show) { }
}
