/*
 * Estimates a projective transformation for each source/target point-set pair in turn, scores it
 * by the RMS distance between projected source points and targets, and reports a running combined
 * RMS to the console as it goes. sourceFrames, targetFrames, widths and heights are read with the
 * same index k. The result is the worst per-frame RMS plus a flag for whether every transformation
 * passed the validity check. Cancellation, or any frame whose transformation cannot be estimated,
 * makes the run return null.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.transformations.HomographyEstimator;
import com.dalrivio.transformations.TransformationUtils;

import javax.swing.SwingWorker;

public class RegistrationRmsWorker extends SwingWorker{

	private static final String consoleStartString = "4) REGISTER: normal registration: projective normal DDC:      no model: ";
	
	private String logMessage;
	
	private double[][][] sourceFrames;
	private double[][][] targetFrames;
	private int[] widths;
	private int[] heights;
	
	public RegistrationRmsWorker(double[][][] sourceFrames1, double[][][] targetFrames1, 
			int[] widths1, int[] heights1) {
		
		sourceFrames = sourceFrames1;
		targetFrames = targetFrames1;
		widths = widths1;
		heights = heights1;
		
	}//end constructor(double[][][] , double[][][] , int[], int[])
	
	/**
	 * Returns Object[]{Double maxFrameRms, Boolean allTransformationsValid} after autoboxing, or
	 * null when cancelled.
	 */
	protected Object[] computeRms() {
		
		if(isCancelled()) {return null;}
		
		boolean console = false;
		double allObservationsRMS = 0;
		double allObservationsMaxRMS = 0;
		double residual;
		// These buffers are reused for every frame; each estimateHomography call overwrites them.
		double[][] H = new double[3][3];
		double[] H1d = new double[8];
		boolean validAspectRatio = true;
		
		//run registration
		for (int k = 0; k < sourceFrames.length; k++) {
			
			if(isCancelled()) {return null;}
			
			//estimate the projective transformation
			boolean solved = HomographyEstimator.estimateHomography(sourceFrames[k], targetFrames[k], 
					H, null, null, null, H1d);
			
			// A failed estimate cancels this worker, so the following isCancelled check returns
			// null and one unsolvable frame aborts the whole run.
			if(!solved) {this.cancel(true);}
			if(isCancelled()) {return null;}
			
			if(!TransformationUtils.isValidTransformation(H, widths[k], heights[k])) {
				
				// Once any frame fails the check, the flag stays false for the rest of the run.
				validAspectRatio = false;
				
			}//end if(aspect ratio is bad)
			
			//project the source points with the transformation
			double[][] transformedSourcePoints = new double[sourceFrames[k].length][2];
			HomographyEstimator.projectPointsMatrix(H, sourceFrames[k], 
					transformedSourcePoints);
			
			if(isCancelled()) {return null;}
			
			//RMS error between the projected source points and the target points
			residual = TransformationUtils.computeRmsErrorPairs(transformedSourcePoints, targetFrames[k]);
			
			transformedSourcePoints = null;
			
			if (residual > allObservationsMaxRMS) { allObservationsMaxRMS = residual; }

			// Squares are summed so that sqrt(sum / frames) is the RMS of the per-frame RMS
			// values; for example, frames with RMS 1 and 3 give sqrt((1 + 9) / 2) ≈ 2.24.
			allObservationsRMS += residual * residual;

			logMessage = consoleStartString + "RMS " + AstroPixelProcessor.numberFormat.format(Math.sqrt(allObservationsRMS / (k + 1))) + " after frame: " + 
			(k + 1);

			// The first frame starts a new console line and later frames replace it, so progress
			// shows as one updating line.
			if (!console) {
				
				ConsolePanel.writeLineAndMarkStart(logMessage);
				if(RegistrationPanel.progressMonitor != null){RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, logMessage, null, 0, 0);}
				
			} else {
				
				ConsolePanel.replaceLastLine(logMessage);
				if(RegistrationPanel.progressMonitor != null){RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, logMessage, null, 0, 0);}
				
			}//end if(print as new console line)

			if (!console) { console = true; }

		}//end loop through fitted images
		
		H = null;
		H1d = null;
		
		// With zero frames this is 0.0 / 0, which gives NaN.
		allObservationsRMS = Math.sqrt(allObservationsRMS / sourceFrames.length);
		logMessage = consoleStartString + "all frames combined RMS: " + AstroPixelProcessor.numberFormat.format(allObservationsRMS) + 
		System.lineSeparator() + consoleStartString + "maximum RMS of a frame ; " + AstroPixelProcessor.numberFormat.format(allObservationsMaxRMS);
		ConsolePanel.writeLine(logMessage);
		if(RegistrationPanel.progressMonitor != null){RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, logMessage, null, 0, 0);}
		
		return new Object[]{allObservationsMaxRMS, validAspectRatio};
		
	}//end computeRms()
	
	@Override
	public void done() {
		
		// Drops the input arrays once the worker has finished.
		sourceFrames = null;
		targetFrames = null;
		widths = null;
		heights = null;
		
	}//end done()

	@Override
	protected Object doInBackground() {
		
		return computeRms();
		
	}//end doInBackground()

}//end class RegistrationRmsWorker
