/*
 * Runs on a background thread to decide whether, and with which radial model, the registered
 * frames get DDC, and to build each frame's resampling parameters. runRegistration first gathers
 * the selected matched stars of every pair and measures the RMS with no DDC. Unless that RMS is
 * below 0.25 or all homographies are near identity, it fits a simple and then a complex model for
 * the reference frame, keeping each only if it lowers the RMS. A saved model then drives a
 * DistortionModelTask for the reference frame and a per-frame homography check, fit and task for
 * each eligible frame.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionModelTask;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;
import com.dalrivio.transformations.TransformationUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Its SwingWorker result is the Object[] built by runRegistration, or null once any step has
 * cancelled the worker.
 */
public class ProjectiveNormalDdcWorker extends SwingWorker {
	
	/**
	 * Prefix put in front of every console and progress monitor line this worker writes.
	 */
	private static final String consoleStartString = "4) REGISTER: normal registration: projective normal DDC: ";
	private String statusMessage;
	/**
	 * Rows are turned into registration entries by FrameRegistrar.selectRegistrationFrames, and
	 * the field is set to null once their star coordinates are gathered.
	 */
	private int[][] registrationPairs;
	private Object[][] frameData;
	/**
	 * Columns 4 and 5 are read as a frame's width and height, and column 6 as a boolean that must
	 * be true for the frame to get its own DDC.
	 */
	private Object[][] frameInfo;
	/**
	 * For a pair of frame indices, entry [0][0] and [0][1] hold matching star coordinate arrays in
	 * the two frames, and [0][4] is a boolean that must be true for the frame to get its own DDC.
	 */
	private Object[][][][] distortionData;
	/**
	 * Used only for the reference width and height; the reference model itself is stored under
	 * refIndex, taken from the first selected pair.
	 */
	private int referenceFrame;
	
	public ProjectiveNormalDdcWorker (int[][] registrationPairs, Object[][] frameData, Object[][] frameInfo,
			Object[][][][] distortionData, int referenceFrame) {
		this.registrationPairs = registrationPairs;
		this.frameData = frameData;
		this.frameInfo = frameInfo;
		this.distortionData = distortionData;
		this.referenceFrame = referenceFrame;
	}

	@Override
	protected Object doInBackground() {
		return runRegistration();
	}
	
	protected Object[] runRegistration () {
		// Returning null is the cancelled result; every later exit on cancellation does the same.
		if (isCancelled()) return null;
		// One entry per frame, by frame index, filled with the resampling parameters that form
		// slot 1 of the result.
		double[][] distortionParams = new double[frameData.length][];
		double[][][] distortionModels = new double[frameData.length][][];
		double resultRms = -1;
		int resultIndex = -1;
		int refWidth = (int) frameInfo[referenceFrame][4];
		int refHeight = (int) frameInfo[referenceFrame][5];
		// Each returned row holds a frame index, a generic frame id and an int[] of star indices,
		// as the loop below reads them.
		Object[][] pairs = FrameRegistrar.selectRegistrationFrames (registrationPairs);
		// cancel(true) on a running worker makes isCancelled() true, so the next line returns
		// before pairs.length is read on null.
		if (pairs == null) this.cancel(true);
		if (isCancelled()) return null;
		statusMessage = consoleStartString +
				"frames to register = " + pairs.length;
		ConsolePanel.writeLine(statusMessage);
		if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
				"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
		//collect the selected star coordinates of each pair, the first pair gives the reference frame
		int totalFramesToRegister = 0;
		int refIndex = -1;
		double[][][] firstCoords = new double[pairs.length][][];
		double[][][] secondCoords = new double[pairs.length][][];
		//dimensions of frames
		int[] widths = new int[pairs.length];
		int[] heights = new int[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			//pair entries: 0 = frame index, 1 = generic frame id, 2 = star indices
			int currentFrameIndex = (int) pairs[i][0];
			// The first selected pair fixes refIndex, the frame whose saved model is later applied
			// to the other frames' stars.
			if (i == 0) refIndex = currentFrameIndex;
			int currentGenericFrameId = (int) pairs[i][1];
			//stars, int array of star indexes used for this registration
			int[] indeces = (int[]) pairs [i][2];
			double[][] firstStars = (double[][]) distortionData [currentFrameIndex][currentGenericFrameId][0][0];
			double[][] secondStars = (double[][]) distortionData [currentFrameIndex][currentGenericFrameId][0][1];
			// Width and height come from the generic frame id, not the frame index, so they
			// describe the second frame of the pair.
			widths[i] = (int) frameInfo[currentGenericFrameId][4];
			heights[i] = (int) frameInfo[currentGenericFrameId][5];
			double[][] firstSelected = new double[indeces.length][];
			double[][] secondSelected = new double[indeces.length][];
			// Picks only the listed star rows; for example indices {3, 7} put rows 3 and 7 at
			// positions 0 and 1. The row arrays are shared by reference, not copied.
			for (int i1 = 0; i1 < indeces.length; i1++) {
				int index = indeces [i1];
				firstSelected [i1] = firstStars[index];
				secondSelected [i1] = secondStars[index];
			}
			firstStars = null;
			secondStars = null;
			firstCoords[i] = firstSelected;
			secondCoords[i] = secondSelected;
			firstSelected = null;
			secondSelected = null;
		}
		//big data:
		registrationPairs = null;
		double[][] radialParamsArray = new double[frameData.length][];
		// Model name passed to DistortionModelTask whenever a fitted radial model is applied.
		String reducedDataDistortionName = "radialUndistortion";
		statusMessage = consoleStartString +
				"calculating RMS error without DDC";
		ConsolePanel.writeLine(statusMessage);
		if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
				"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
		if (isCancelled()) return null;
		Object[] noDdcData = null;
		RegistrationRmsWorker distortionTraversalRmsWorker =
				new RegistrationRmsWorker (firstCoords, secondCoords, widths, heights);
		// The worker is submitted to the shared executor and then polled here instead of being
		// blocked on.
		AstroPixelProcessor.primaryExecutor.submit(distortionTraversalRmsWorker);
		// Polls every millisecond; an interrupt of this thread, as cancel(true) on this worker
		// causes, cancels the child worker and ends the run with null.
		while (!distortionTraversalRmsWorker.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				distortionTraversalRmsWorker.cancel(true);
				return null;
			}
		}
		try {
			// After the loop the worker is done, so get() returns at once; any failure cancels
			// this worker, and an ExecutionException also shows a module error dialog.
			noDdcData = (Object[]) distortionTraversalRmsWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String ("MultipleViewUncalibratedNoDDCCorrection"));
			this.cancel(true);
		} catch (CancellationException e) {
			this.cancel(true);
		}
		distortionTraversalRmsWorker = null;
		if (isCancelled()) return null;
		// Slot 0 is the RMS without DDC and slot 1 is true when all homographies are close to
		// identity matrices.
		double noDdcRms = (double) noDdcData[0];
		boolean identityMatrices = (boolean) noDdcData[1];
		statusMessage = consoleStartString +
				"no model DDC RMS " +
				AstroPixelProcessor.decimalFormat.format(noDdcRms);
		ConsolePanel.writeLine(statusMessage);
		if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
				"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
		noDdcData = null;
		//skip DDC when the RMS without DDC is already low or all homographies are close to identity matrices,
		//otherwise try the simple model DDC and, if still needed, the complex model DDC
		boolean ddcDone = false;
		if (isCancelled()) return null;
		// For example an RMS of 0.20, or an identity flag, skips every model fit; an RMS of 0.60
		// without the flag starts the simple model fit.
		if ((noDdcRms < 0.25) || (identityMatrices)) {
			ddcDone = false;
			statusMessage = consoleStartString + "saving no DDC parameters";
			if (identityMatrices) {
				statusMessage = statusMessage + System.lineSeparator() + consoleStartString +
						"disabling DDC because all the homographies are close to identity matrices.";
			}
			else {
				statusMessage = statusMessage + System.lineSeparator() + consoleStartString +
				"no DDC normal mode has very low RMS, not starting simple model DDC normal mode";
			}
			ConsolePanel.writeLine(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
		}
		else {
			statusMessage = consoleStartString + "calculating simple model DDC";
			ConsolePanel.writeLine(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
			if (isCancelled()) return null;
			Object[] simpleModelDdcData = null;
			// Gets all pairs' coordinates and sizes plus the reference size; slot 0 of its result
			// is the model parameters and slot 1 its RMS.
			ProjectiveDistortionRegistrationWorker uncalibratedWorker =
					new ProjectiveDistortionRegistrationWorker (firstCoords, secondCoords, widths, heights, refWidth, refHeight);
			AstroPixelProcessor.primaryExecutor.submit(uncalibratedWorker);
			while (!uncalibratedWorker.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					uncalibratedWorker.cancel(true);
					return null;
				}
			}
			try {
				simpleModelDdcData = (Object[]) uncalibratedWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String ("MultipleViewProjectiveNormalSimpleReference"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			uncalibratedWorker = null;
			// A null result would fail on the next indexing, so it is turned into a cancellation.
			if (simpleModelDdcData == null) this.cancel(true);
			if (isCancelled()) return null;
			double simpleModelDdcRms = (double) simpleModelDdcData[1];
			statusMessage = consoleStartString + "simple model DDC RMS " +
					AstroPixelProcessor.decimalFormat.format(simpleModelDdcRms);
			ConsolePanel.writeLine(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
			// The simple model is kept only if it beats the no DDC RMS. With no DDC RMS 0.60, a
			// simple RMS of 0.50 is saved and, being above 0.45, starts the complex fit; 0.30 is
			// saved with no complex fit; 0.70 is not saved, so ddcDone stays false.
			if (simpleModelDdcRms < noDdcRms) {
				statusMessage = consoleStartString +
						"saving simple model DDC parameters";
				ConsolePanel.writeLine(statusMessage);
				if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
						"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
				//the simple model improved the RMS, save its parameters for the reference frame
				radialParamsArray[refIndex] = (double[]) simpleModelDdcData[0];
				ddcDone = true;
				simpleModelDdcData = null;
				// Only a kept simple model with RMS above 0.45 gets the costlier complex fit.
				if (simpleModelDdcRms > 0.45) {
					statusMessage = consoleStartString + "calculating complex model DDC";
					ConsolePanel.writeLine(statusMessage);
					if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
							"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
					if (isCancelled()) return null;
					Object[] complexDistortionModelData = null;
					ProjectiveRegistrationWorker nonlinearRadialDistortionDataWorker =
							new ProjectiveRegistrationWorker (firstCoords, secondCoords, widths, heights, refWidth, refHeight);
					AstroPixelProcessor.primaryExecutor.submit(nonlinearRadialDistortionDataWorker);
					while (!nonlinearRadialDistortionDataWorker.isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							nonlinearRadialDistortionDataWorker.cancel(true);
							return null;
						}
					}
					try {
						complexDistortionModelData = (Object[]) nonlinearRadialDistortionDataWorker.get();
					} catch (InterruptedException e) {
						this.cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(e, new String ("MultipleViewProjectiveNormalComplexReference"));
						this.cancel(true);
					} catch (CancellationException e) {
						this.cancel(true);
					}
					nonlinearRadialDistortionDataWorker = null;
					if (complexDistortionModelData == null) this.cancel(true);
					if (isCancelled()) return null;
					double complexModelDdcRms = (double) complexDistortionModelData[1];
					statusMessage = consoleStartString + "complex model DDC RMS " +
							AstroPixelProcessor.decimalFormat.format(complexModelDdcRms);
					ConsolePanel.writeLine(statusMessage);
					if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
							"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
					// With a simple RMS of 0.50, a complex RMS of 0.40 replaces the saved
					// parameters, while 0.55 leaves the simple model in place.
					if (complexModelDdcRms < simpleModelDdcRms) {
						statusMessage = consoleStartString +
								"saving complex model DDC";
						ConsolePanel.writeLine(statusMessage);
						if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
								"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
						//the complex model improved the RMS further, save its parameters instead
						radialParamsArray[refIndex] = (double[]) complexDistortionModelData[0];
						ddcDone = true;
						complexDistortionModelData = null;
					}
				}
			}
			simpleModelDdcData = null;
		}
		//compute the resampling DDC parameters of the reference frame and, when a model was saved,
		//of every registered frame
		if (!ddcDone) {
			statusMessage = consoleStartString +
					"calculating inverse DDC of reference frame for image resampling";
			ConsolePanel.writeLine(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
			if (isCancelled()) return null;
			double[] result = null;
			// A null model with the name "noUndistortionModel" gives the parameters used when no
			// DDC is applied.
			Future distortionTraversalUnwarpDDC =
					AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(null,
	    					refWidth, refHeight, "noUndistortionModel"));
			try {
				result = (double[]) distortionTraversalUnwarpDDC.get();
			} catch (InterruptedException | CancellationException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
				this.cancel(true);
			}
			distortionTraversalUnwarpDDC = null;
			if (isCancelled()) return null;
			// Every entry, including frames outside the selected pairs, points to the same result
			// array, so changing its contents changes them for all frames.
			for (int i = 0; i < frameData.length; i++) {
				//every frame gets the no DDC model
				distortionParams [i] = result;
			}
		}
		else {
			statusMessage = consoleStartString + 
					"calculating inverse DDC of reference frame for image resampling";
			ConsolePanel.writeLine(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
			double[] result = null;
			Future distortionTraversalUnwarpDDC =
					AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(radialParamsArray[refIndex],
	    					refWidth, refHeight, reducedDataDistortionName));
			try {
				result = (double[]) distortionTraversalUnwarpDDC.get();
				statusMessage = consoleStartString + 
						"received inverse DDC of reference frame for image resampling";
				ConsolePanel.writeLine(statusMessage);
				if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
						"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
			} catch (InterruptedException | CancellationException e) {
				statusMessage = consoleStartString +
						"inverse DDC of reference frame for image resampling was cancelled";
				ConsolePanel.writeLine(statusMessage);
				if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
						"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
				this.cancel(true);
			} catch (ExecutionException e) {
				statusMessage = consoleStartString + "inverse DDC of reference frame for " +
						"image resampling encountered an execution exception";
				ConsolePanel.writeLine(statusMessage);
				if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
						"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
				ModuleErrorDialog.showModuleError(e, new String ("ForwardAndInverseUndistortionParameterWorker"));
				this.cancel(true);
			}
			distortionTraversalUnwarpDDC = null;
			// Stored before the cancellation check, so on failure the entry is null, but the
			// method then returns null anyway.
			distortionParams[refIndex] = result;
			result = null;
			if (isCancelled()) return null;
			int framesToRegister = 0;
			// A first pass counts the eligible frames so the progress line can read "frame k of
			// N".
			for (int i = 0; i < frameData.length; i++) {
				//selected frames with a usable projective distortion model
				if ((i != refIndex) && ((boolean) frameInfo [i][6]) &&
						((boolean) distortionData [refIndex][i][0][4])) {
					framesToRegister++;
				}
			}
			totalFramesToRegister = framesToRegister;
			int count = 0;
			statusMessage = consoleStartString + 
					"calculating forward & inverse DDC for registration with reference frame";
			// Marks the start of this line so the replaceLastLine calls below overwrite it in
			// place with each frame's count.
			ConsolePanel.writeLineAndMarkStart(statusMessage);
			if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
					"writeLineToConsoleAndGetStartOfLastLineString", 0, 0, statusMessage, null, 0, 0);
			for (int i = 0; i < frameData.length; i++) {
				if (i != refIndex) {
					//frames that are not registered keep no parameters
					distortionParams[i] = null;
					if (((boolean) frameInfo [i][6]) && ((boolean) distortionData [refIndex][i][0][4])) {
						count++;
						statusMessage = consoleStartString + 
								"calculating forward & inverse DDC for registration of frame " +
								count + " of " + totalFramesToRegister + " with reference frame";
						ConsolePanel.replaceLastLine(statusMessage);
						if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
								"replaceLastLineOfConsoleString", 0, 0, statusMessage, null, 0, 0);
						if (isCancelled()) return null;
						//apply the reference frame DDC to the distorted stars, fit the homography and measure
						//the RMS; a large RMS starts the simple and then the complex distortion model fit
						double[][] referenceStars = ((double[][]) distortionData [refIndex][i][0][0]);
						double[][] distortedStars = ((double[][]) distortionData [refIndex][i][0][1]);
						int imageWidth = (int) frameInfo[i][4];
						int imageHeight = (int) frameInfo[i][5];
						double[][] projectedStars = new double[distortedStars.length][2];
						// Applies the reference frame's saved model to this frame's distorted
						// stars, writing into projectedStars, which has the same number of rows.
						RadialDistortionMath.distortPointGrid(radialParamsArray [refIndex], distortedStars, projectedStars);
						double[][] matrix = new double[3][3];
						// Fits a 3x3 homography from the reference stars to the projected stars; a
						// failed fit cancels the whole run, not just this frame.
						boolean uncalibratedSuccess = HomographyEstimator.estimateHomography(referenceStars, 
								projectedStars, matrix, null, null, null, new double [8]);
						if (!uncalibratedSuccess) this.cancel(true);
						if (isCancelled()) return null;
						double[][] modelDistorted = new double [referenceStars.length][2];
						HomographyEstimator.projectPointsMatrix(matrix, referenceStars, modelDistorted);
						if (isCancelled()) return null;
						// RMS of the distance between the reference stars mapped by the homography
						// and the projected stars.
						double rms = TransformationUtils.computeRmsErrorPairs(modelDistorted, projectedStars);
						double[][] radialParams = new double [3] [];
						// Default result when no fit runs or none is kept: identity coefficients
						// in slots 0 and 1, and in slot 2 the run-wide no DDC RMS rather than this
						// frame's RMS.
						radialParams [0] = RadialDistortionMath.identityCoeffsShort;
						radialParams [1] = RadialDistortionMath.identityCoeffsShort;
						radialParams [2] = new double[1];
						radialParams [2][0] = noDdcRms;
						// Written as a negation, so a NaN RMS also leads to fitting, since any
						// comparison with NaN is false.
						if (!(rms < 0.25)) {
							distortedStars = null;
							double[][] simpleModelParams = null;
							DistortionFitWorker nonlinearRadialDistortionModelFitterWorker =
									new DistortionFitWorker (referenceStars, projectedStars,
							    		imageWidth, imageHeight, refWidth,
							    		refHeight, count);
							AstroPixelProcessor.primaryExecutor.submit (nonlinearRadialDistortionModelFitterWorker);
							while (!nonlinearRadialDistortionModelFitterWorker.isDone()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									nonlinearRadialDistortionModelFitterWorker.cancel(true);
									return null;
								}
							}
							try {
								simpleModelParams = (double[][]) nonlinearRadialDistortionModelFitterWorker.get();
							} catch (InterruptedException | CancellationException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								ModuleErrorDialog.showModuleError(e,
										new String ("MultipleViewProjectiveNormalSimpleAlignment"));
								this.cancel(true);
							}
							nonlinearRadialDistortionModelFitterWorker = null;
							if (isCancelled()) return null;
							// Fitter results use the same layout as the default: slot 0 is the
							// model used below and slot 2 holds the fit's RMS.
							double rmsRadial = simpleModelParams [2][0];
							// Compared with the run-wide no DDC RMS, not this frame's homography
							// RMS; for example with noDdcRms 0.60, a fit RMS of 0.50 is kept and,
							// being above 0.45, starts the complex fit.
							if (rmsRadial < noDdcRms) {
								radialParams = simpleModelParams;
								simpleModelParams = null;
								if (rmsRadial > 0.45) {
									double[][] complexModelParams = null;
									DistortionModelFitter complexModelFitterWorker =
									new DistortionModelFitter (referenceStars, projectedStars,
											imageWidth, imageHeight, refWidth, refHeight, count);
									AstroPixelProcessor.primaryExecutor.submit(complexModelFitterWorker);
									while (!complexModelFitterWorker.isDone()) {
										try {
											Thread.sleep(1);
										} catch (InterruptedException e) {
											complexModelFitterWorker.cancel(true);
											return null;
										}
									}
									try {
										complexModelParams = (double[][]) complexModelFitterWorker.get();
									} catch (InterruptedException | CancellationException e) {
										this.cancel(true);
									} catch (ExecutionException e) {
										ModuleErrorDialog.showModuleError(e,
												new String ("MultipleViewProjectiveNormalComplexAlignment"));
										this.cancel(true);
									}
									complexModelFitterWorker = null;
									if (isCancelled()) return null;
									double complexModelRms = complexModelParams [2][0];
									// The complex fit replaces the simple one only if it lowers
									// the RMS; otherwise the simple parameters stay.
									if (complexModelRms < rmsRadial) {
										radialParams = complexModelParams;
										complexModelParams = null;
									}
								}
							}
							modelDistorted = null;
							matrix = null;
							simpleModelParams = null;
							referenceStars = null;
						}
						if (isCancelled()) return null;
						double[] inverseInterpolationParameters = null;
						Future distortionTraversalDistortDDC =
								AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask(radialParams [0],
			    					imageWidth, imageHeight, reducedDataDistortionName));
						try {
							inverseInterpolationParameters = (double[]) distortionTraversalDistortDDC.get();
						} catch (InterruptedException | CancellationException e) {
							this.cancel(true);
						} catch (ExecutionException e) {
							ModuleErrorDialog.showModuleError(e,
							"ForwardAndInverseUndistortionParameterWorker");
							this.cancel(true);
						}
						distortionTraversalDistortDDC = null;
						// Stored before any cancellation check; a cancelled task leaves null here
						// and the next loop pass or the final check returns null.
						distortionParams[i] = inverseInterpolationParameters;
						inverseInterpolationParameters = null;
						radialParams = null;
						modelDistorted = null;
						matrix = null;
						projectedStars = null;
						referenceStars = null;
						distortedStars = null;
					}
				}
			}
			//done processing
		}
		statusMessage = consoleStartString + "finished";
		ConsolePanel.writeLine(statusMessage);
		if (RegistrationPanel.progressMonitor != null) RegistrationPanel.progressMonitor.updateConsole(
				"writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
		if (isCancelled()) return null;
		// Slot 1 holds the per-frame resampling parameters, slots 2 to 4 hold the values set at
		// the top of the method, and slots 0 and 5 stay null.
		Object[] returnParams = new Object[6];
		returnParams [0] = null;
		returnParams [1] = distortionParams;
		returnParams [2] = distortionModels;
		returnParams [3] = resultRms;
		returnParams [4] = resultIndex;
		returnParams [5] = null;
		return returnParams;
	}
	
}
