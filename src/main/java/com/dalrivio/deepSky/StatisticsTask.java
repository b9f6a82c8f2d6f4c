/*
 * Computes a single location value and a single scale value for the input data by running a
 * location-and-scale calculation on the tertiary executor, waiting for it, and summarising each of
 * its two result arrays. call() only delegates to computeScales, so the task can be run on an
 * executor or called directly.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.LocationAndScaleCalculator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StatisticsTask implements Callable {
	private final Object[] inputData;
	
	public StatisticsTask(final Object[] inputData) {
		this.inputData = inputData;
	}
	
	public double[] computeScales() {
		
		final String computeString = AstroPixelProcessor.locationEstimators[1];
	
		final LocationAndScaleCalculator LL_instance = new LocationAndScaleCalculator(inputData, computeString,
				"scaleNegativeSideForBlackPointCalculation",false);
		
		final Future future = AstroPixelProcessor.tertiaryExecutor.submit(LL_instance);
		
		double[][] results = null;
		try {
			// Blocks until the calculation ends. Interruption, cancellation and execution failure
			// all set the current thread's interrupt flag, so the check below returns null; it
			// also returns null when the flag was already set by a caller.
			results = (double[][]) future.get();
		}
		catch(InterruptedException | CancellationException e) {
			Thread.currentThread().interrupt();
		}
		catch(ExecutionException ex) {
			ModuleErrorDialog.showModuleError(ex,"LokationAndScaleCalculator");
			Thread.currentThread().interrupt();
		}
		
		if(Thread.currentThread().isInterrupted()) {
			return(null);
		}
		
		final double[] locations = results[0];
		final double[] scales = results[1];
		
		results = null;
		
		// median, falling back to the maximum when the median is zero
		double scale;
		scale = Statistics.median(locations,false);
		// If the median of the locations is 0 and their maximum is 4, then 4 is used; the scales
		// get the same rule.
		if(scale == 0d) {
			scale = Statistics.max(locations);
		}
		
		final double locationScale = scale;
		
		scale = Statistics.median(scales,false);
		if(scale == 0d) {
			scale = Statistics.max(scales);
		}
		
		final double scaleValue = scale;
		
		// Index 0 holds the location summary and index 1 the scale summary.
		final double[] scaleAndLocation = new double[2];
		
		scaleAndLocation[0] = locationScale;
		scaleAndLocation[1] = scaleValue;
		
		return(scaleAndLocation);
	}

	@Override
	public Object call() {
	
		return(computeScales());
	}
	
	
}
