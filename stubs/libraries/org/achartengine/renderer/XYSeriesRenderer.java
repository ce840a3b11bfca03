/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: its line, its points and its annotations. */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private BasicStroke stroke = BasicStroke.SOLID;
    private boolean fillPoints;
    private PointStyle pointStyle = PointStyle.POINT;
    private float pointStrokeWidth = 1;
    private int annotationsColor = Color.BLACK;
    private float annotationsTextSize = 10;
    private Paint.Align annotationsTextAlign = Paint.Align.CENTER;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setPointStrokeWidth(float width) {
        this.pointStrokeWidth = width;
    }

    public int getAnnotationsColor() {
        return annotationsColor;
    }

    public void setAnnotationsColor(int color) {
        this.annotationsColor = color;
    }

    public float getAnnotationsTextSize() {
        return annotationsTextSize;
    }

    public void setAnnotationsTextSize(float size) {
        this.annotationsTextSize = size;
    }

    public Paint.Align getAnnotationsTextAlign() {
        return annotationsTextAlign;
    }

    public void setAnnotationsTextAlign(Paint.Align align) {
        this.annotationsTextAlign = align;
    }
}
