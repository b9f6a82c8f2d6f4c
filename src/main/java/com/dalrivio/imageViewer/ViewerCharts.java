package com.dalrivio.imageViewer;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartPanel;

/**
 * The two charts that ChartLayoutTask stacks in the chart container beside the viewer, and the
 * layout that holds them.
 */
public class ViewerCharts {
    public static ChartPanel upperChart;
    public static ChartPanel lowerChart;
    public static GroupLayout layout;
}
