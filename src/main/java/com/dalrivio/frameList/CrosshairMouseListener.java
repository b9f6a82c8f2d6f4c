/*
 * Hides the chart's crosshair readout once the mouse leaves the chart: both crosshairs reached
 * through the owner are set to NaN, and any label annotation is removed from the renderer of the
 * shared chart panel's plot.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import org.jfree.chart.plot.XYPlot;

//This mouse listener is responsible for hiding the crosshairs and the label annotation upon exiting the chart.
class CrosshairMouseListener extends MouseAdapter
{
	final ResultsChartWorker owner;
	
	CrosshairMouseListener(ResultsChartWorker owner)
	{
		super();
		Objects.requireNonNull(owner);
		this.owner = owner;
	}
	
	@Override
	public void mouseExited(MouseEvent e)
	{
		owner.analysis.xCrosshair.setValue(Double.NaN);
		owner.analysis.yCrosshair.setValue(Double.NaN);
		// The null check makes a repeated exit, or an exit before any label was shown, leave the
		// plot alone.
		if(owner.analysis.labelAnnotation != null)
		{
			XYPlot plot = AstroPixelProcessor.chartPanel.getChart().getXYPlot();
			plot.getRenderer().removeAnnotation(owner.analysis.labelAnnotation);
			owner.analysis.labelAnnotation = null;
		}
	}
}
