/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves here. Written from its one
 * caller (ChartFragment): only the classes and members it calls, as a plain renderer.
 */
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
