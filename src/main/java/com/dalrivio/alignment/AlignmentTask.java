/*
 * Processes one frame of a multi-frame table. It derives the frame's composition (shift, output
 * size and zoom) through AlignmentBounds, then resamples or drizzles the frame's image on
 * AstroPixelProcessor.secondaryExecutor. When multi-band blending is on, it also builds the
 * frame's blend mask. Results are written back into the frameData array, which is also returned.
 * Composition work is serialised through the shared AlignmentBounds.busy flag, and stack
 * compositions are cached in a static field that later tasks reuse. Interruptions, worker failures
 * and an invalid composition make process return null.
 */
package com.dalrivio.alignment;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageDrizzling.ImageDrizzler;
import com.dalrivio.imageResampling.ImageResamplingTask;
import com.dalrivio.multiBandBlending.BlendMaskBuilder;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.transformations.TransformationUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;

public class AlignmentTask implements Callable {
	/**
	 * The (int) cast saturates 2^31 to 2147483647 before the integer division, so this is
	 * 536870911.
	 */
	public static final int maxMem = (int) Math.pow(2, 31) / 4;

	private double zoomFactor;
	private final Object[] frameData;
	private final Object[][][] frameTable;
	private final int frameIndex;
	private final String mode;
	private final String outputName;
	private final boolean useDrizzle;
	private final boolean forceDrizzle;
	private final double dropSize;
	private final String drizzleKernel;
	private final double threshold;
	private final boolean multiBand;
	private final String projectionType;

	/**
	 * process compares task with these two strings to choose the composition branch; any other
	 * value skips composition.
	 */
	@SuppressWarnings("SameParameterValue")
	public static final String getCompositionString = "getComposition";
	@SuppressWarnings("SameParameterValue")
	public static final String getStackCompositionString = "getStackCompositionString";
	public static final int drizzlePrecision = 4;
	/**
	 * Static and shared by every task: the first stack-composition task fills it with the
	 * five-value composition, and later ones copy it.
	 */
	public static double[] cachedComposition; 
	private int outputWidth;
	private int outputHeight;
	private double shiftX;
	private double shiftY;
	private final String task;
	private final boolean blend;
	private final double blendSigma; //blend mask parameter
	private final boolean filterOutliers;
	private final int iterations;
	private final double[][] alignmentMatrixA;
	private final double[][] alignmentMatrixB;

	/**
	 * Stores the given arrays without copying; process may write into frameData slots 1, 10, 15
	 * and 21.
	 */
	public AlignmentTask(Object[] frameData, Object[][][] frameTable, int frameIndex, String mode, String outputName, boolean useDrizzle, double dropSize, String drizzleKernel, boolean forceDrizzle, double threshold, boolean multiBand, String projectionType, String task, boolean blend, double blendSigma, boolean filterOutliers, int iterations, double[][] alignmentMatrixA, double[][] alignmentMatrixB) {
		this.frameData = frameData;
		this.frameIndex = frameIndex;
		this.mode = mode;
		this.outputName = outputName;
		this.useDrizzle = useDrizzle;
		this.dropSize = dropSize;
		this.drizzleKernel = drizzleKernel;
		this.forceDrizzle = forceDrizzle;
		this.threshold = threshold;
		this.multiBand = multiBand;
		this.frameTable = frameTable;
		this.projectionType = projectionType;
		this.task = task;
		this.blend = blend;
		this.blendSigma = blendSigma;
		this.filterOutliers = filterOutliers;
		this.iterations = iterations;
		this.alignmentMatrixA = alignmentMatrixA;
		this.alignmentMatrixB = alignmentMatrixB;
	}
	
	//computes the composition, then resamples or drizzles the frame and builds its blend mask
	public Object[] process() {
		// Outside overlap mode, a frame whose slot 5 reads "N/A" skips composition and resampling
		// and, at most, gets a blend mask.
		if(frameTable[frameIndex][0][5] != null) {
			if(!mode.equals("overlap")) {			
				if(((String) frameTable[frameIndex][0][5]).equals("N/A")) {
					if(multiBand) { //no composition for this frame, only the blend mask
						if(blend) {
							Future<short[]> blendMask = AstroPixelProcessor.secondaryExecutor.submit(new BlendMaskBuilder(frameData, blendSigma)); //returns short[] blend mask
							short[] result = null;
							try {
								result = blendMask.get();
							} catch (InterruptedException | CancellationException exception) {
								// The interrupt flag is the single failure signal; the check below
								// turns it into a null result.
								Thread.currentThread().interrupt();
							} catch (ExecutionException exception) {
								ModuleErrorDialog.showModuleError(exception, "MultiBandBlender");
								Thread.currentThread().interrupt();
							}
							blendMask = null;
							if(Thread.currentThread().isInterrupted()) {
								return null;
							}
							frameData[10] = result; //short[] blend mask
							result = null;
						}
					}
					return frameData;
				}
			}	
		}
		
		//Gather some info for processing
		final double maxImageValue = Statistics.maxImageValue(frameData);
		
		//frameWidths & frameHeights
		int[] frameWidths = new int[frameTable.length];
		int[] frameHeights = new int[frameTable.length];
		for(int frames = 0; frames < frameTable.length; frames++) {
			frameWidths[frames] = (int) frameTable[frames][0][6];
			frameHeights[frames] = (int) frameTable[frames][0][7];
		}
		final int frameWidth = frameWidths[frameIndex];
		final int frameHeight = frameHeights[frameIndex];
		
		//xRef & yRef
		Object[] frameInfo = (Object[]) frameTable[frameIndex][0][8];
		int xRef = (int) frameInfo[1];
		int yRef = (int) frameInfo[2];
		frameInfo = null;
		
		//refframe index
		int referenceFrameIndex = Integer.MAX_VALUE;
		for(int frames = 0; frames < frameTable.length; frames++) {
			for(int filters = 0; filters < frameTable[frames].length; filters++) {
				if((boolean) frameTable[frames][filters][4]) {
					if(((String) frameTable[frames][filters][2]).equals("referenceFrameString")) {
						referenceFrameIndex = frames;
						break;
					}
				}
			}
		}
		
		//filter quantity
		int filterCount = frameTable[0].length;
		
		//input bands
		int inputBands = ((BufferedImage) frameData[1]).getRaster().getNumBands();
		
		//data type for bit depth
		int dataType = ((BufferedImage) frameData[1]).getRaster().getDataBuffer().getDataType();
		
		//overlap pair
		int[] pair = null;
		// The partner is the first frame whose slot 3 file equals this frame's slot 15 file;
		// pair[1] stays 0 if none matches.
		if(mode.equals("overlap")) {
			File filter1ID = (File) frameTable[frameIndex][0][15];
			pair = new int[2];
			pair[0] = frameIndex;
			out:
			for(int pairs = 0; pairs < frameTable.length; pairs++) {
				if(((File) frameTable[pairs][0][3]).equals(filter1ID)) {
					pair[1] = pairs;
					break out;
				}
			}
		}
		
		// Zero-filled here and handed to computeComposition, then to computeOutputBounds, so
		// whatever the first call leaves in it reaches the second.
		double[] composition = new double[3];
		
		//get the composition
		if(task.equals(getCompositionString)) {
			// The lock covers only the wait and the claim of busy, and computeComposition runs
			// outside it. One waiting task polls every millisecond while holding the monitor, and
			// the others block on it. An interrupt while waiting returns null without claiming
			// busy.
			synchronized(AlignmentTask.class) {
				while(AlignmentBounds.busy) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return null;
					}
				}
				AlignmentBounds.busy = true;
			}
			double[] offsets = AlignmentBounds.computeComposition(referenceFrameIndex, frameIndex, pair, frameWidths, frameHeights, xRef, yRef, threshold, mode, inputBands, dataType, frameTable, projectionType, filterOutliers, iterations, alignmentMatrixA, composition);
			AlignmentBounds.busy = false;
			// Result layout: shift x, shift y, output width, output height, scale (the zoom factor).
			shiftX = offsets[0];
			shiftY = offsets[1];
			outputWidth = (int) offsets[2];
			outputHeight = (int) offsets[3];
			zoomFactor = offsets[4];
			offsets = null;
		} else if(task.equals(getStackCompositionString)) {
			// The null check and the claim share one synchronized block, so only one task computes
			// while the cache is empty. The others wait on busy, and because the cache is assigned
			// before busy is cleared, they then find it filled.
			boolean computeStack;
			synchronized(AlignmentTask.class) {
				while(AlignmentBounds.busy) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return null;
					}
				}
				computeStack = cachedComposition == null;
				if(computeStack) AlignmentBounds.busy = true;
			}
			if(!computeStack) {
				shiftX = cachedComposition[0];
				shiftY = cachedComposition[1];
				outputWidth = (int) cachedComposition[2];
				outputHeight = (int) cachedComposition[3];
				zoomFactor = cachedComposition[4];
			} else {
				cachedComposition = AlignmentBounds.computeComposition(referenceFrameIndex, frameIndex, pair, frameWidths, frameHeights, xRef, yRef, threshold, mode, inputBands, dataType, frameTable, projectionType, filterOutliers, iterations, alignmentMatrixA, composition);
				AlignmentBounds.busy = false;
				shiftX = cachedComposition[0];
				shiftY = cachedComposition[1];
				outputWidth = (int) cachedComposition[2];
				outputHeight = (int) cachedComposition[3];
				zoomFactor = cachedComposition[4];
			}
		}
		frameWidths = null;
		frameHeights = null;
		pair = null;
		
		// A task string that matches neither branch leaves these fields at 0 and lands here.
		if(outputWidth <= 0 | outputHeight <= 0) {
				JTextArea textArea = new JTextArea();
				textArea.append(System.lineSeparator());
				textArea.append("No valid composition parameters were found" + System.lineSeparator() + System.lineSeparator());
				textArea.append("Something must have gone wrong in the registration engine." + System.lineSeparator() + System.lineSeparator());
				new WarningDialog().showWarningArea(textArea);
				textArea = null;
				composition = null;
				// Setting the flag makes the next check always pass, so the warning always ends in
				// a null return.
				Thread.currentThread().interrupt();
				if(Thread.currentThread().isInterrupted()) { // failed check for valid composition parameters
					return null;
				}
		}
		
		//Get frame dimensions, coefficients, and centers for drizzling/resampling
		Object[] refInfo = (Object[]) frameTable[frameIndex][0][8];
		// Without slot-8 info the image is neither resampled nor drizzled, and the blend mask
		// below sees the original image.
		if(refInfo != null) {
			Object[][] frameCoeff = new Object[filterCount][];
			Object[][] frameDim = new Object[filterCount][];
			// filterCount comes from frame 0's rows, so this frame is expected to have at least as
			// many.
			for(int filters = 0; filters < filterCount; filters++) {
				frameDim[filters] = (Object[]) frameTable[frameIndex][filters][8];
				frameCoeff[filters] = (Object[]) frameTable[frameIndex][filters][9];
			}
			double[] outputBounds = TransformationUtils.computeOutputBounds(frameDim,projectionType, frameWidth, frameHeight, alignmentMatrixA, composition);
			double scaleFactor = TransformationUtils.computePixelScale(frameDim, zoomFactor, frameWidth, frameHeight);
			// Clamped so the pixel scale never falls below 1.0.
			if(scaleFactor < 1.0) {
				scaleFactor = 1.0;
			}
			// Uses the non-short-circuit &; the resampler runs only when neither drizzle flag is
			// set.
			if(!useDrizzle & !forceDrizzle) { //general resampler
				BufferedImage inputImage = (BufferedImage) frameData[1];
				int[] p = new int[4]; //placeholder
				// Slot 15 holds four pad offsets; a frame without them uses zeros.
				if(frameData[15] != null) {
					p = (int[]) frameData[15];
				}
				Future<BufferedImage> resampleImage = AstroPixelProcessor.secondaryExecutor.submit(new ImageResamplingTask(outputName, inputImage, p, frameWidth, frameHeight, outputWidth, outputHeight, shiftX, shiftY, zoomFactor, frameDim, frameCoeff, projectionType, maxImageValue, outputBounds, scaleFactor, alignmentMatrixA, alignmentMatrixB));
				inputImage = null;
				p = null;
				try {
					// On success frameData[1] becomes the resampled image; on failure it keeps the
					// input image.
					frameData[1] = resampleImage.get();
				} catch (InterruptedException | CancellationException exception) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException exception) {
					ModuleErrorDialog.showModuleError(exception, "GeneralImageResampler");
					Thread.currentThread().interrupt();
				}
				if(Thread.currentThread().isInterrupted()) {
					// Asks the worker to stop, since it may still be running after an interrupted
					// wait.
					resampleImage.cancel(true);
					return null;
				}
				resampleImage = null;
			} else { //drizzle
				// The Future's value is ignored; frameData is the only thing passed to and from
				// the drizzler.
				Future<?> dropImage = AstroPixelProcessor.secondaryExecutor.submit(new ImageDrizzler(dropSize, drizzleKernel, frameData, frameWidth, frameHeight, outputWidth, outputHeight, shiftX, shiftY, zoomFactor, frameDim, projectionType, alignmentMatrixA));
				try {
					dropImage.get();
				} catch (InterruptedException | CancellationException exception) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException exception) {
					// Like the resampler, a drizzle failure sets the interrupt flag and returns
					// null below.
					Thread.currentThread().interrupt();
					ModuleErrorDialog.showModuleError(exception, "GeneralDrizzler");
				}
				if(Thread.currentThread().isInterrupted()) {
					dropImage.cancel(true);
					return null;
				}
				dropImage = null;
			}
			frameDim = null;
			frameCoeff = null;
		}	
		refInfo = null;
	
		
		// Built from frameData after the image swap, so the mask follows the output frame when
		// resampling ran.
		if(multiBand) {
			if(blend) {
				Future<short[]> blendMask = AstroPixelProcessor.secondaryExecutor.submit(new BlendMaskBuilder(frameData, blendSigma)); //returns short[] blend mask
				short[] result = null;
				try {
					result = blendMask.get();
				} catch (InterruptedException | CancellationException exception) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException exception) {
					ModuleErrorDialog.showModuleError(exception, "MultiBandBlender");
					Thread.currentThread().interrupt();
				}
				blendMask = null;
				if(Thread.currentThread().isInterrupted()) {
					return null;
				}
				frameData[10] = result; //shorts blend mask map
				result = null;
			}
		}
		// Slot 15 is zeroed after its use as pad offsets, and slot 21 records the final image size
		// as {width, height}.
		frameData[15] = new int[4]; //padOffsets
		frameData[21] = new int[] {((BufferedImage)frameData[1]).getWidth(), ((BufferedImage)frameData[1]).getHeight()};
		
		return frameData;
	}
	
	/**
	 * A null result means the task stopped on an interrupt, a worker failure or an invalid
	 * composition.
	 */
	@Override
	public Object call() {
		return process();
	}
}
