/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.chart;

/** CIRCLE draws a circle at each point; POINT draws no mark (the line alone). */
public enum PointStyle {
    CIRCLE, POINT
}
