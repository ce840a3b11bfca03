/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /** The time axis here shows only the renderer's text labels, so the format is not used. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        // No parameter check here; AChartEngine throws IllegalArgumentException when the dataset
        // and renderer differ in series count.
        return new GraphicalView(context, new TimeChart(dataset, renderer), renderer);
    }
}
