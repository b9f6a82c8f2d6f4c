/*
 * Registers a set of frames into a projective mosaic on a background worker, choosing between
 * registration without distortion correction (DDC) and two DDC variants by comparing their RMS.
 * computeMosaic builds transformation pairs from the selected registration pairs and runs
 * MosaicRegistrationTask on the shared executor. Unless that RMS is already below 0.25 or no
 * checked homography fails the validity test, it runs SimpleModelRegistrationWorker and possibly
 * ComplexModelRegistrationWorker, keeping the output with the lowest RMS. It then derives
 * per-frame resampling parameters through DistortionModelTask and returns them with the registered
 * homographies, the RMS and the used-frame count. Each stage checks isCancelled, and a failure or
 * cancellation ends with a null result.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModelling.DistortionModelTask;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.TransformationUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * SwingWorker whose whole background job is computeMosaic; the constructor keeps the caller's
 * arrays by reference and reads them while the job runs.
 */
public class ProjectiveMosaicDdcTask extends SwingWorker {
	
	//frame info per frame:
	//index 4 = image width
	//index 5 = image height
	//index 6 = whether image can be used for registration
	private Object[][] frameInfo;
	/**
	 * Only its length is read here, to size the per-frame output arrays.
	 */
	private Object[][] frames;
	/**
	 * Handed to FrameRegistrar.selectFramePairs, then set to null once the transformation pairs
	 * exist.
	 */
	private int[][] registrationPairs;
	/**
	 * Starting homographies indexed by frame; passed unchanged to every registration subtask and
	 * tested by the identity check.
	 */
	private double[][][] homographies;
	/**
	 * Passed to the pair builder and the subtasks; its width and height also size the identity
	 * model when no DDC model is chosen.
	 */
	private int referenceIndex;
	/**
	 * Read only by FrameRegistrar.buildTransformPairs.
	 */
	private Object[][][][] registrationParams;
	/**
	 * Reused text buffer; each value goes both to ConsolePanel and, when one exists, to the
	 * progress monitor.
	 */
	private String message;
	
	/**
	 * Prefix put on every console line this task writes.
	 */
	private static final String consoleStartString = "4) REGISTER: projective mosaic DDC: ";

	public ProjectiveMosaicDdcTask(int[][] registrationPairs, Object[][] frames, Object[][] frameInfo, Object[][][][] registrationParams,
			int referenceIndex, double[][][] homographies) {
		this.registrationPairs = registrationPairs;
		this.frames = frames;
		this.frameInfo = frameInfo;
		this.registrationParams = registrationParams;
		this.referenceIndex = referenceIndex;
		this.homographies = homographies;
	}
	
	/**
	 * Returns a six-element array on success, or null whenever the worker is cancelled or a stage
	 * fails.
	 */
	protected Object[] computeMosaic() {
		if (isCancelled()) {
			return null;
		}
		//outputs
		double[][] undistortionModelParams = new double[frames.length][];
		double[][][] registeredHomographies = new double[frames.length][][];
		double rms = -1;
		int numUsed = -1;
		
		//inputs
		int referenceWidth = (int) frameInfo[referenceIndex][4];
		int referenceHeight = (int) frameInfo[referenceIndex][5];
		
		// A null selection cancels the worker, so the isCancelled check below returns before
		// selectedPairs.length is read.
		Object[][] selectedPairs = FrameRegistrar.selectFramePairs(registrationPairs, 8);
		if (selectedPairs == null) {
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		
		message = consoleStartString + "frames to register = " + selectedPairs.length;
		ConsolePanel.writeLine(message);
		if (RegistrationPanel.progressMonitor != null)
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

		int numIdentical = 0;
		// Each row holds two frame indices in columns 0 and 1, two integers at 4 and 5 that go to
		// isValidTransformation, and point arrays at 6 and 7.
		Object[][] transformationPair = FrameRegistrar.buildTransformPairs(selectedPairs, registrationParams,
				frameInfo, referenceIndex);
		double[][][] destinationPoints = new double[selectedPairs.length][][];
		double[][][] startPoints = new double[selectedPairs.length][][];
		double[][] point, destinationPoint;
		// Copies columns 6 and 7 of each row into startPoints and destinationPoints at the same
		// index.
		for (int i=0; i<transformationPair.length; ++i) {
			point = (double[][]) transformationPair[i][6];
			destinationPoint = (double[][]) transformationPair[i][7];
			startPoints[i] = point;
			destinationPoints[i] = destinationPoint;
			point = null;
			destinationPoint = null;
		}
		if (isCancelled()) {
			return null;
		}
		// The raw pairs are not needed past this point, so the reference is dropped.
		registrationPairs = null;
		
		// Set in every branch of the decision below and read in phase 2 to pick identity or fitted
		// resampling parameters.
		int modelToUse; //0 = no DDC model, 1 = DDC model
		
		// Model name given to DistortionModelTask for frames that have fitted parameters.
		String simplerModel = "radialUndistortion";
		
		// Stays true only if no checked homography fails isValidTransformation; a homography is
		// checked once, against the first pair naming its frame, and homographies whose frame
		// appears in no pair are not checked. Example: with three homographies, if the first pair
		// naming frame 1 fails, both loops end and allIdentical is false.
		boolean allIdentical = true;
		for (int i=0; i<homographies.length; ++i) {
			for (int j=0; j<transformationPair.length; ++j) {
				int indexA = (int) transformationPair[j][0];
				int indexB = (int) transformationPair[j][1];
				if (indexB == i || indexA == i) {
					if (!TransformationUtils.isValidTransformation(homographies[i], (int) transformationPair[j][4],
						(int) transformationPair[j][5])) {
						allIdentical = false;
						// Setting i past the end together with the break below ends the outer loop
						// too.
						i = homographies.length;
						break;
					} //transformation is not identity
					break; //only the first transformation using this homography is checked
				} //transformation is used
			} //loop to find the transformation of this homography
		} //loop to check whether all homographies are close to identity
		Object[] output = null;
		Object[] simpleOutput = null;
		Object[] complexOutput = null;
		double rms1 = -1;
		double rms2 = -1;
		
		
		if (isCancelled()) {
			return null;
		}
		//phase (1) register without DDC to final path RMS in full mosaic mode
		MosaicRegistrationTask registrationTask = new MosaicRegistrationTask (transformationPair, referenceIndex, homographies);
		AstroPixelProcessor.primaryExecutor.submit(registrationTask);
		// Polls every millisecond; an interrupt cancels the subtask and returns null at once,
		// without calling this worker's cancel.
		while (!registrationTask.isDone()) {
			try {
				Thread.sleep(1);
			}
			catch(InterruptedException e){
				registrationTask.cancel(true);
				return null;
			}
		}
		// Any failure of get cancels this worker, and an ExecutionException also opens an error
		// dialog tagged with the module name.
		try {
			output = (Object[]) registrationTask.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("MultipleViewUncalibratedNoDistortionCorrection"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}	
		registrationTask = null;
		if (isCancelled()) {
			return null;
		}
		// Column 1 of a subtask output holds its RMS; a value of exactly 99999 cancels the whole
		// task.
		rms2 = (double) output[1];
		if (rms2 == 99999) cancel(true);
		if (isCancelled()) {
			return null;
		}
		//if no DDC in full mosaic mode has very low RMS or the homographies are all identical, there is no point in simple DDC registration
		if (rms2<0.25 || allIdentical) {
			if (allIdentical) message = consoleStartString + "disabling DDC because all the homographies are close to identity matrices.";
			else message = consoleStartString + "no DDC mosaic mode has very low RMS, not starting simple model DDC mosaic mode";
			ConsolePanel.writeLine(message);
			if (RegistrationPanel.progressMonitor != null)
				RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

			// Unpacks an output: row k names its frame in the column after the model parameters,
			// gets its first twelve columns copied into a fresh array for that frame, and its
			// homography at index k goes to the same frame; the other branches repeat this.
			double[][] result = (double[][]) output[0];
			double[][][] resultHomographies = (double[][][]) output[3];
			int frameIndex;
			for (int k = 0; k < result.length; ++k) {
				//the column after the model parameters holds the frame index
				frameIndex = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
				undistortionModelParams[frameIndex] = new double[RadialDistortionMath.identityCoeffsShort.length];
				undistortionModelParams[frameIndex][0] = result[k][0];
				undistortionModelParams[frameIndex][1] = result[k][1];
				undistortionModelParams[frameIndex][2] = result[k][2];
				undistortionModelParams[frameIndex][3] = result[k][3];
				undistortionModelParams[frameIndex][4] = result[k][4];
				undistortionModelParams[frameIndex][5] = result[k][5];
				undistortionModelParams[frameIndex][6] = result[k][6];
				undistortionModelParams[frameIndex][7] = result[k][7];
				undistortionModelParams[frameIndex][8] = result[k][8];
				undistortionModelParams[frameIndex][9] = result[k][9];
				undistortionModelParams[frameIndex][10] = result[k][10];
				undistortionModelParams[frameIndex][11] = result[k][11];
				registeredHomographies[frameIndex] = resultHomographies[k];
			}
			result = null;
			resultHomographies = null;
			// RMS and used-frame count come from the same output as the copied parameters, so all
			// returned values agree.
			rms = (double) output[1];
			numUsed = (int) output[2];
			modelToUse = 0;
		}
		else {
			//now take 2nd action: register with DDC in simple DDC mosaic mode to simple DDC final path RMS
			SimpleModelRegistrationWorker simpleTask = new SimpleModelRegistrationWorker (transformationPair, referenceIndex, homographies);
			AstroPixelProcessor.primaryExecutor.submit(simpleTask);
			while (!simpleTask.isDone()) {
				try {
					Thread.sleep(1);
				}
				catch(InterruptedException e){
					simpleTask.cancel(true);
					return null;
				}
			}
			try {
				simpleOutput = (Object[]) simpleTask.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("MultipleViewProjectiveMosaicSimpleDDC"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			simpleTask = null;
			if (isCancelled()) {
				return null;
			}
			// Column 1 of the simple output is its RMS, compared below against the no-DDC RMS.
			rms1 = (double) simpleOutput[1];					
			// Example: rms2 = 0.6, rms1 = 0.3 keeps the simple output; rms1 = 0.5 goes on to the
			// complex run; rms1 = 0.7 keeps the no-DDC output.
			if (rms1<rms2) {
				// Below 0.35 the simple result is kept without running the complex model;
				// modelToUse becomes 1.
				if (rms1<0.35) { //simple DDC model has very low RMS
					message = consoleStartString + "simple model DDC mosaic mode has very low RMS, not starting complex model DDC mosaic mode";
					ConsolePanel.writeLine(message);
					if (RegistrationPanel.progressMonitor != null)
						RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

					double[][] result = (double[][]) simpleOutput[0];
					double[][][] resultHomographies = (double[][][]) simpleOutput[3];
					int frameIndex;
					for (int k = 0; k < result.length; ++k) {
						frameIndex = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
						undistortionModelParams[frameIndex] = new double[RadialDistortionMath.identityCoeffsShort.length];
						undistortionModelParams[frameIndex][0] = result[k][0];
						undistortionModelParams[frameIndex][1] = result[k][1];
						undistortionModelParams[frameIndex][2] = result[k][2];
						undistortionModelParams[frameIndex][3] = result[k][3];
						undistortionModelParams[frameIndex][4] = result[k][4];
						undistortionModelParams[frameIndex][5] = result[k][5];
						undistortionModelParams[frameIndex][6] = result[k][6];
						undistortionModelParams[frameIndex][7] = result[k][7];
						undistortionModelParams[frameIndex][8] = result[k][8];
						undistortionModelParams[frameIndex][9] = result[k][9];
						undistortionModelParams[frameIndex][10] = result[k][10];
						undistortionModelParams[frameIndex][11] = result[k][11];
						registeredHomographies[frameIndex] = resultHomographies[k];
					}
					result = null;
					resultHomographies = null;
					rms = (double) simpleOutput[1];
					numUsed = (int) simpleOutput[2];
					modelToUse = 1;
				}
				else {	
					//now 3rd action if neither simple DDC nor no DDC already has low RMS:
					//register with DDC in complex DDC mosaic mode to final path RMS
					ComplexModelRegistrationWorker complexTask = new ComplexModelRegistrationWorker (transformationPair, referenceIndex, homographies);
					AstroPixelProcessor.primaryExecutor.submit(complexTask);
					while (!complexTask.isDone()) {
						try {
							Thread.sleep(1);
						}
						catch(InterruptedException e){
							complexTask.cancel(true);
							return null;
						}
					}
					try {
						complexOutput = (Object[]) complexTask.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						ModuleErrorDialog.showModuleError(e, new String("MultipleViewProjectiveMosaicComplexDDC"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}	
					complexTask = null;
					if (isCancelled()) {
						return null;
					}
					// Strict comparison: if the complex RMS equals rms1, the simple output is
					// kept.
					if ((double) complexOutput[1]<rms1) {
						message = consoleStartString + "complex DDC full mosaic has lower RMS then simple DDC full mosaic, using complex DDC"
								+ System.lineSeparator() + consoleStartString + "saving complex DDC full mosaic";
						ConsolePanel.writeLine(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

						double[][] result = (double[][]) complexOutput[0];
						double[][][] resultHomographies = (double[][][]) complexOutput[3];
						int frameIndex;
						for (int k = 0; k < result.length; ++k) {
							frameIndex = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
							undistortionModelParams[frameIndex] = new double[RadialDistortionMath.identityCoeffsShort.length];
							undistortionModelParams[frameIndex][0] = result[k][0];
							undistortionModelParams[frameIndex][1] = result[k][1];
							undistortionModelParams[frameIndex][2] = result[k][2];
							undistortionModelParams[frameIndex][3] = result[k][3];
							undistortionModelParams[frameIndex][4] = result[k][4];
							undistortionModelParams[frameIndex][5] = result[k][5];
							undistortionModelParams[frameIndex][6] = result[k][6];
							undistortionModelParams[frameIndex][7] = result[k][7];
							undistortionModelParams[frameIndex][8] = result[k][8];
							undistortionModelParams[frameIndex][9] = result[k][9];
							undistortionModelParams[frameIndex][10] = result[k][10];
							undistortionModelParams[frameIndex][11] = result[k][11];
							registeredHomographies[frameIndex] = resultHomographies[k];
						}
						result = null;
						resultHomographies = null;
						// The complex model's own RMS and count replace rms1 in the returned
						// result.
						rms = (double) complexOutput[1];
						numUsed = (int) complexOutput[2];
						modelToUse = 1;
					}
					else {
						// Both DDC runs finished and the simple one was not beaten, so its stored
						// output is unpacked here.
						message = consoleStartString + "simple DDC full mosaic has lower RMS then complex DDC full mosaic, using simple DDC"
								+ System.lineSeparator() + consoleStartString + "saving simple DDC full mosaic";
						ConsolePanel.writeLine(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

						double[][] result = (double[][]) simpleOutput[0];
						double[][][] resultHomographies = (double[][][]) simpleOutput[3];
						int frameIndex;
						for (int k = 0; k < result.length; ++k) {
							frameIndex = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
							undistortionModelParams[frameIndex] = new double[RadialDistortionMath.identityCoeffsShort.length];
							undistortionModelParams[frameIndex][0] = result[k][0];
							undistortionModelParams[frameIndex][1] = result[k][1];
							undistortionModelParams[frameIndex][2] = result[k][2];
							undistortionModelParams[frameIndex][3] = result[k][3];
							undistortionModelParams[frameIndex][4] = result[k][4];
							undistortionModelParams[frameIndex][5] = result[k][5];
							undistortionModelParams[frameIndex][6] = result[k][6];
							undistortionModelParams[frameIndex][7] = result[k][7];
							undistortionModelParams[frameIndex][8] = result[k][8];
							undistortionModelParams[frameIndex][9] = result[k][9];
							undistortionModelParams[frameIndex][10] = result[k][10];
							undistortionModelParams[frameIndex][11] = result[k][11];
							registeredHomographies[frameIndex] = resultHomographies[k];
						}
						result = null;
						resultHomographies = null;
						rms = (double) simpleOutput[1];
						numUsed = (int) simpleOutput[2];
						modelToUse = 1;
					}
				}
			}
			else {
				// rms1 is not below rms2, so the no-DDC output wins and phase 2 uses identity
				// parameters.
				message = consoleStartString + "no DDC full mosaic has lowest RMS"
						+ System.lineSeparator() + consoleStartString + "saving no DDC full mosaic";
				ConsolePanel.writeLine(message);
				if (RegistrationPanel.progressMonitor != null)
					RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

				double[][] result = (double[][]) output[0];
				double[][][] resultHomographies = (double[][][]) output[3];
				int frameIndex;
				for (int k = 0; k < result.length; ++k) {
					frameIndex = (int) Math.round(result[k][RadialDistortionMath.identityCoeffsShort.length]);
					undistortionModelParams[frameIndex] = new double[RadialDistortionMath.identityCoeffsShort.length];
					undistortionModelParams[frameIndex][0] = result[k][0];
					undistortionModelParams[frameIndex][1] = result[k][1];
					undistortionModelParams[frameIndex][2] = result[k][2];
					undistortionModelParams[frameIndex][3] = result[k][3];
					undistortionModelParams[frameIndex][4] = result[k][4];
					undistortionModelParams[frameIndex][5] = result[k][5];
					undistortionModelParams[frameIndex][6] = result[k][6];
					undistortionModelParams[frameIndex][7] = result[k][7];
					undistortionModelParams[frameIndex][8] = result[k][8];
					undistortionModelParams[frameIndex][9] = result[k][9];
					undistortionModelParams[frameIndex][10] = result[k][10];
					undistortionModelParams[frameIndex][11] = result[k][11];
					registeredHomographies[frameIndex] = resultHomographies[k];
				}
				result = null;
				resultHomographies = null;
				rms = (double) output[1];
				numUsed = (int) output[2];
				modelToUse = 0;
			}
		}
		// Subtask outputs are not read past this point.
		simpleOutput = null;
		complexOutput = null;
		//phase (2): calculate the inverse DDC for image resampling
		
		double[][] mosaicUndistortionModelParams = new double[frames.length][];
		
		// Without a DDC model, one identity parameter set is computed for the reference size, and
		// the same array is assigned to every frame, including frames flagged as unusable.
		if (modelToUse == 0) {
			message = consoleStartString + "calculating inverse DDC for image resampling";
			ConsolePanel.writeLine(message);
			if (RegistrationPanel.progressMonitor != null)
				RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
			if (isCancelled()) return null;
			
			double[] identityParams = null;
			// get blocks until the model task ends; on failure identityParams stays null, and the
			// isCancelled check after the finished message returns null.
			Future future = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask (null, referenceWidth,  referenceHeight, "noUndistortionModel"));
			try {
				identityParams = (double[]) future.get();
			} catch (InterruptedException | CancellationException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
				cancel(true);
			}
			future = null;
			
			for (int i = 0; i < frames.length; ++i)
				mosaicUndistortionModelParams[i] = identityParams;
		}
		else {
			int width;
			int height;
			int numToRegister = 0;
			int index;
			// Counts frames whose flag at index 6 is true; both inner branches add one, so
			// totalRegistered equals that count and is used only for the progress text.
			for (int i=0; i<frames.length; ++i) {
				index = i;
				if ((boolean) frameInfo[index][6]) {
					if (undistortionModelParams[index] != null) ++numToRegister;
					else ++numToRegister;
				}
			}
			int totalRegistered = numToRegister;
			message = consoleStartString + "calculating forward & inverse DDC for image resampling";
			// Marks the start of this line so replaceLastLine below can overwrite it with
			// per-frame progress.
			ConsolePanel.writeLineAndMarkStart(message);
			if (RegistrationPanel.progressMonitor != null)
				RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message,
						null, 0, 0);
			numToRegister = 0;
			int index2;
			// Frames one at a time: unusable frames stay null, a frame with fitted parameters gets
			// them from DistortionModelTask under simplerModel, and a frame without gets identity
			// parameters for its own width and height. Example: four frames with frame 2 unusable
			// give progress "1 of 3", "2 of 3", "3 of 3".
			for (int i=0; i<frames.length; ++i) {
				index2 = i;
				mosaicUndistortionModelParams[index2] = null;
				if ((boolean) frameInfo[index2][6]) {
					if (undistortionModelParams[index2] != null) {
						++numToRegister;	
						message = consoleStartString + "calculating forward & inverse DDC for registration of frame "
								+ numToRegister + " of " + totalRegistered + " with reference frame";
						ConsolePanel.replaceLastLine(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message,
									null, 0, 0);

						if (isCancelled()) return null;
						double[] params = null;
						width = (int) frameInfo[index2][4];
						height = (int) frameInfo[index2][5];
						// Each frame's model task is submitted and then awaited by get before the
						// next frame starts.
						Future future = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask (undistortionModelParams[index2],
								width, height, simplerModel));
						try {
							params = (double[]) future.get();
						} catch (InterruptedException | CancellationException e) {
							message = consoleStartString + "inverse DDC for image resampling was cancelled";
							ConsolePanel.writeLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
										0);
							cancel(true);
						} catch (ExecutionException e) {
							message = consoleStartString + "inverse DDC for image resampling encountered an execution exception";
							ConsolePanel.writeLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
										0);
							ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
							cancel(true);
						}
						future = null;
						if (isCancelled()) return null;
						mosaicUndistortionModelParams[index2] = params;
					} //we have a DDC model for this frame
					else {
						++numToRegister;	
						message = consoleStartString + "calculating forward & inverse DDC for registration of frame "
								+ numToRegister + " of " + totalRegistered + " with reference frame";
						ConsolePanel.replaceLastLine(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, message,
									null, 0, 0);

						if (isCancelled()) return null;
						double[] params = null;
						width = (int) frameInfo[index2][4];
						height = (int) frameInfo[index2][5];
						// Uses the frame's own size, unlike the no-DDC branch, which uses the
						// reference size for every frame.
						Future future = AstroPixelProcessor.primaryExecutor.submit(new DistortionModelTask (null, width, height, "noUndistortionModel"));
						try {
							params = (double[]) future.get();
						} catch (InterruptedException | CancellationException e) {
							message = consoleStartString + "inverse DDC for image resampling was cancelled";
							ConsolePanel.writeLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
										0);
							cancel(true);
						} catch (ExecutionException e) {
							message = consoleStartString + "inverse DDC for image resampling encountered an execution exception";
							ConsolePanel.writeLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
										0);
							ModuleErrorDialog.showModuleError(e, "ForwardAndInverseUndistortionParameterWorker");
							cancel(true);
						}
						future = null;
						if (isCancelled()) return null;
						mosaicUndistortionModelParams[index2] = params;
					} //no DDC model for this frame
				} //frame is used
			} //loop to register frames one-by-one
		} //DDC model being used
		message = consoleStartString + "finished";
		ConsolePanel.writeLine(message);
		if (RegistrationPanel.progressMonitor != null)
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
		// Checked once more because a failed identity computation above cancels without returning.
		if (isCancelled()) return null;
		
		output = null;

		// Layout: index 1 per-frame resampling parameters, 2 registered homographies, 3 RMS, 4
		// used-frame count; indexes 0 and 5 stay null.
		Object[] results = new Object[6];
		
		results[0] = null;
		results[1] = mosaicUndistortionModelParams;
		results[2] = registeredHomographies;
		results[3] = rms;
		results[4] = numUsed;
		results[5] = null;

		return results;
	}

	/**
	 * Runs on the SwingWorker's background thread; a null result means the work was cancelled or
	 * failed.
	 */
	@Override
	protected Object doInBackground() {
		return computeMosaic();
	}

}
