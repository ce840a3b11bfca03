/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;
import java.util.Map;

/**
 * A chart of series over time: the renderer's X range (milliseconds) across, its Y range up. It
 * draws the grid, the Y labels in the left margin, the text labels of the time axis, each series'
 * line and points, and the annotations.
 */
public class TimeChart extends AbstractChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Rect screen = new Rect();

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    /** Sets the rectangle the chart is drawn in, inside a view of this size. */
    public void setScreen(int x, int y, int width, int height) {
        int[] m = renderer.getMargins();
        screen.set(x + m[1], y + m[0], x + width - m[3], y + height - m[2]);
    }

    /** The chart coordinates {time, value} of a point of the view. */
    public double[] toRealPoint(float screenX, float screenY) {
        double x = renderer.getXAxisMin() + (screenX - screen.left)
                * (renderer.getXAxisMax() - renderer.getXAxisMin()) / Math.max(1, screen.width());
        double y = renderer.getYAxisMax() - (screenY - screen.top)
                * (renderer.getYAxisMax() - renderer.getYAxisMin()) / Math.max(1, screen.height());
        return new double[] { x, y };
    }

    public Rect getScreen() {
        return screen;
    }

    private float toScreenX(double x) {
        return (float) (screen.left + (x - renderer.getXAxisMin()) * screen.width()
                / (renderer.getXAxisMax() - renderer.getXAxisMin()));
    }

    private float toScreenY(double y) {
        return (float) (screen.bottom - (y - renderer.getYAxisMin()) * screen.height()
                / (renderer.getYAxisMax() - renderer.getYAxisMin()));
    }

    /**
     * Draws no chart title, legend, axis titles or background; AChartEngine's XYChart draws these
     * whenever the renderer asks for them.
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        setScreen(x, y, width, height);
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setPathEffect(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(x, y, x + width, screen.top, paint);
        canvas.drawRect(x, screen.bottom, x + width, y + height, paint);
        canvas.drawRect(x, screen.top, screen.left, screen.bottom, paint);
        canvas.drawRect(screen.right, screen.top, x + width, screen.bottom, paint);

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);
        drawYLabels(canvas, paint);
        drawXLabels(canvas, paint, y + height);

        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(screen.left, screen.top, screen.left, screen.bottom, paint);
            canvas.drawLine(screen.left, screen.bottom, screen.right, screen.bottom, paint);
        }

        canvas.save();
        canvas.clipRect(screen);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < count; ++i)
            drawSeries(canvas, paint, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i));
        canvas.restore();
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Labels at round values of the Y range, with a grid line each. */
    private void drawYLabels(Canvas canvas, Paint paint) {
        double min = renderer.getYAxisMin(), max = renderer.getYAxisMax();
        int labels = renderer.getYLabels();
        if (labels <= 0 || !(max > min))
            return;
        double raw = (max - min) / labels;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = mag;
        for (double f : new double[] { 1, 2, 5, 10 }) {
            step = f * mag;
            if (step >= raw)
                break;
        }
        int decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-6; v += step) {
            float sy = toScreenY(v);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(screen.left, sy, screen.right, sy, paint);
            }
            if (renderer.isShowLabels()) {
                paint.setColor(renderer.getYLabelsColor());
                canvas.drawText(String.format(Locale.getDefault(), "%." + decimals + "f", v),
                        screen.left - renderer.getYLabelsPadding(), sy - renderer.getYLabelsVerticalPadding(), paint);
            }
        }
    }

    /**
     * The text labels of the time axis that fall in the visible range, with a grid line each; the
     * labels go under the axis, inside the view.
     */
    private void drawXLabels(Canvas canvas, Paint paint, int viewBottom) {
        paint.setTextAlign(Paint.Align.CENTER);
        float labelY = Math.min(screen.bottom + renderer.getXLabelsPadding() - paint.ascent(), viewBottom - paint.descent());
        // Only the text labels are drawn; AChartEngine's TimeChart also draws date labels across
        // the range whenever the renderer asks for X labels.
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            double time = label.getKey();
            if (time < renderer.getXAxisMin() || time > renderer.getXAxisMax())
                continue;
            float sx = toScreenX(time);
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(sx, screen.top, sx, screen.bottom, paint);
            }
            if (renderer.isShowLabels()) {
                paint.setColor(renderer.getXLabelsColor());
                canvas.drawText(label.getValue(), sx, labelY, paint);
            }
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer r) {
        int n = series.getItemCount();
        paint.setColor(r.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        float[] intervals = r.getStroke().getIntervals();
        paint.setPathEffect(intervals != null ? new DashPathEffect(intervals, 0) : null);
        Path path = new Path();
        for (int i = 0; i < n; ++i) {
            float sx = toScreenX(series.getX(i)), sy = toScreenY(series.getY(i));
            if (i == 0)
                path.moveTo(sx, sy);
            else
                path.lineTo(sx, sy);
        }
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);

        if (r.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            paint.setStrokeWidth(r.getPointStrokeWidth());
            float radius = Math.max(renderer.getPointSize(), r.getPointStrokeWidth());
            for (int i = 0; i < n; ++i)
                canvas.drawCircle(toScreenX(series.getX(i)), toScreenY(series.getY(i)), radius, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getAnnotationsColor());
        paint.setTextSize(r.getAnnotationsTextSize());
        paint.setTextAlign(r.getAnnotationsTextAlign());
        for (int i = 0; i < series.getAnnotationCount(); ++i) {
            double[] p = series.getAnnotationPoint(i);
            canvas.drawText(series.getAnnotationAt(i), toScreenX(p[0]), toScreenY(p[1]), paint);
        }
    }
}
