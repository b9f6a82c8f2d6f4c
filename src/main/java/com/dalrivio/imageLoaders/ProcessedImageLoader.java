/*
 * Decodes a raw camera file into an image, may calibrate and normalize it, and then turns it into
 * a CFA image, filling the inherited settings array along the way. compute runs every step in
 * order on the calling thread and submits the heavy steps to the shared executor. It polls those
 * steps so that progress and the failure flag can be checked between them. After each step the
 * inherited failed flag is tested, and null is returned as soon as it is set. On success, settings
 * is handed to prepareTask, whose return value becomes the task's result.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.RawConverter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class ProcessedImageLoader extends ImageLoadTask2 {

	/**
	 * Passes every argument unchanged to ImageLoadTask2; this loader keeps no state of its own.
	 */
	public ProcessedImageLoader(File file, double darkExposureTime, double hotPixel, double coldPixel, boolean removeHotPixels, String filterName, String bayerPattern, boolean autoBackground, boolean autoStretch, boolean convertToGrayScale, File saveBias, String biasName, boolean removeColdPixels, File saveCosmetic, String cosmeticName, boolean binningChecked, File outputFile, String formatName, boolean outputEnabled, File maskFile, String maskName, boolean maskEnabled, Object[][][] parameterBuffer, int alignmentReference, Object[] previousImageData, String weightingMode, String rejectionMode, boolean maskingToggleOn, boolean enableTall2, boolean enableTall3, double resizePercentage, double gamma, String imageLabel, boolean crop, String hElement, String colorSpace, String slopeRejectionMode, String align_alignmentReference, String referenceName, boolean referenceEnabled, double referenceWeight, String outputFormat, boolean statisticsEnabled, double[] statistics, boolean matrixEnabled, double[][] colorMatrix, double[][] backgroundModel, boolean rejectEnabled, double rejectFactor, boolean checkBoxMenuItemFront, double black, boolean checkBoxMenuItemRear, double white, boolean whiteEnabled) {
		super(file, darkExposureTime, hotPixel, coldPixel, removeHotPixels, filterName, bayerPattern, autoBackground, autoStretch, convertToGrayScale, saveBias, biasName, removeColdPixels, saveCosmetic, cosmeticName, binningChecked, outputFile, formatName, outputEnabled, maskFile, maskName, maskEnabled, parameterBuffer, alignmentReference, previousImageData, weightingMode, rejectionMode, maskingToggleOn, enableTall2, enableTall3, resizePercentage, gamma, imageLabel, crop, hElement, colorSpace, slopeRejectionMode, align_alignmentReference, referenceName, referenceEnabled, referenceWeight, outputFormat, statisticsEnabled, statistics, matrixEnabled, colorMatrix, backgroundModel, rejectEnabled, rejectFactor, checkBoxMenuItemFront, black, checkBoxMenuItemRear, white, whiteEnabled);
	}

	@Override
	public Object[] compute() {
		// A task already marked as failed does no work.
		if (isFailed()) {
			return null;
		}
		// Progress starts at 1 and rises only at fixed checkpoints; previousCompletionPercentage
		// keeps the last value actually posted, so each checkpoint posts at most once and only
		// when the throttle allows it.
		int completionPercentage = 1;
		int previousCompletionPercentage = completionPercentage;
		progress.setProgress(completionPercentage);
		settings[16] = inputFile;
		RawConverter rawConverter = new RawConverter();
		// The null returns inside this block still close the converter, but they skip the final
		// settings write, the 100 percent progress and prepareTask.
		try {
		try {
			// An IOException here is reported and fails the load.
			rawConverter.open(inputFile);
		} catch (IOException ex) {
			ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
			setFailed(true);
		}
		if (isFailed()) {
			return null;
		}

		completionPercentage = 5;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		try {
			// The header goes to settings[0]; an IOException is reported and fails the load.
			settings[0] = rawConverter.readHeader();
		} catch (IOException ex) {
			ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
			setFailed(true);
		}
		if (isFailed()) {
			return null;
		}

		// Same value as the checkpoint above, so it posts only if that earlier 5 was held back by
		// the throttle: with previous still at 1 it may post, and with previous already at 5
		// nothing happens.
		completionPercentage = 5;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// The metadata getters are called only after identify; settings[17] and settings[18] are
		// later cast to Double for the calibrator, so any other type there throws
		// ClassCastException.
		rawConverter.identify();
		settings[17] = rawConverter.getExposureTime();
		settings[18] = rawConverter.getIsoSpeed();
		settings[19] = rawConverter.getAperture();
		settings[20] = rawConverter.getFocalLength();
		settings[21] = rawConverter.getTimestamp();
		settings[22] = rawConverter.getCameraModel();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 13;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		settings[3] = rawConverter.getCameraMake();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 15;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		settings[2] = rawConverter.getChannelCount();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 17;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		rawConverter.prepareDecoding();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 18;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// Raw mode is switched on before the pixel scales are read into settings[4]; the local is
		// then nulled, leaving settings as the holder of the array.
		rawConverter.setRawMode(true);
		double[] imageStatistics = rawConverter.getPixelScales();
		settings[4] = imageStatistics;
		imageStatistics = null;
		if (isFailed()) {
			return null;
		}

		completionPercentage = 20;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		try {
			// Progress jumps from 20 to 50 across the decode.
			rawConverter.decode(targetName);
		} catch (IOException ex) {
			ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
			setFailed(true);
		}
		if (isFailed()) {
			return null;
		}

		completionPercentage = 50;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// Subtract the denoiseAmount level from the CFA pixels when there is one
		int metadata = rawConverter.getBlackLevel();
		// A black level of zero leaves the raster untouched and skips the subtraction.
		if (metadata != 0) {
			WritableRaster ras = rawConverter.getRaster();
			NormalizeShortCFAWorker2 blackSubtractor = new NormalizeShortCFAWorker2(ras, metadata);
			AstroPixelProcessor.primaryExecutor.submit(blackSubtractor);
			// Polled every millisecond so that a failure flagged elsewhere can cancel the
			// subtraction. An interrupt during the sleep fails the load.
			while (!blackSubtractor.isDone()) {

				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					setFailed(true);
				}
				if (isFailed()) {
					blackSubtractor.cancel(true);
					blackSubtractor = null;
					return null;
				}
			}
			try {
				// The subtracted raster goes back to the converter only after a clean result; an
				// interrupt, an execution error or a cancellation each fail the load.
				ras = (WritableRaster) blackSubtractor.get();
			} catch (InterruptedException ex) {
				setFailed(true);
				ras = null;
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, new String("SubtractBlackFromCFAPixels"));
				setFailed(true);
				ras = null;
			} catch (CancellationException ex) {
				setFailed(true);
				ras = null;
			}
			blackSubtractor = null;
			if (isFailed()) {
				ras = null;
				return null;
			}

			rawConverter.setRaster(ras);
			ras = null;
		}
		if (isFailed()) {
			return null;
		}

		completionPercentage = 60;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// Full-scale value for 16-bit data: 2^16 − 1 = 65535.
		settings[23] = PowerUtil.power(2.0, 16.0) - 1.0;

		// The non-short-circuit OR evaluates every flag, and calibration runs if any one of them
		// is set.
		if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
			// Band offsets and the built image are put into settings before the calibrator is
			// created; afterwards the converter takes its image back from settings[1].
			settings[15] = rawConverter.getBandOffsets(filterName, false);
			rawConverter.buildImage();

			settings[1] = rawConverter.getImage();
			LightFrameCalibrator lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, debayer, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, 1.0);
			Future calibrationFuture = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
			try {
				// get blocks this thread until calibration ends; scale factors are copied to
				// settings[42] only when debayer is set.
				calibrationFuture.get();

				if (debayer) {
					settings[42] = lightFrameCalibrator.getScaleFactors();
				}
			} catch (InterruptedException ex) {
				setFailed(true);
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
				setFailed(true);
			} catch (CancellationException ex) {
				setFailed(true);
			}
			lightFrameCalibrator = null;
			calibrationFuture = null;

			if (isFailed()) {
				return null;
			}

			rawConverter.setImage((BufferedImage) settings[1]);
		}

		if (isFailed()) {
			return null;
		}

		completionPercentage = 75;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// The image is built again whether or not calibration ran, so settings[15] and settings[1]
		// are refreshed from the converter after any change.
		rawConverter.buildImage();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 77;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		settings[15] = rawConverter.getBandOffsets(filterName, false);
		if (isFailed()) {
			return null;
		}

		completionPercentage = 79;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		settings[1] = rawConverter.getImage();
		if (isFailed()) {
			return null;
		}

		completionPercentage = 80;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// A non-null extraSettings selects normalization; otherwise the background neutralizer
		// runs only when active is true, and with neither the image passes on unchanged.
		if (extraSettings != null) {
			// extraSettings must hold a Boolean at index 3 and an Object[][] at index 0.
			ImageNormalizer normalizer = new ImageNormalizer(settings, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, stretchMode, active, false, null, null, 0, 0, 0.0);
			AstroPixelProcessor.primaryExecutor.submit(normalizer);
			while (!normalizer.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					normalizer.cancel(true);
					normalizer = null;
					return null;
				}
				// Maps the normalizer's 0 to 100 progress onto 80 to 85: at 50 it gives 82.5,
				// truncated to 82.
				int actual = (int) (80 + 0.05 * normalizer.getProgress());
				if (actual != previousCompletionPercentage
						&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
					previousCompletionPercentage = actual;
					progress.setProgress(actual);
				}
			}
			try {
				// The normalizer's result replaces the whole settings array, so every later step
				// reads that array.
				settings = (Object[]) normalizer.get();
			} catch (InterruptedException ex) {
				setFailed(true);
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
				setFailed(true);
			} catch (CancellationException ex) {
				setFailed(true);
			}
			normalizer = null;
			if (isFailed()) {
				return null;
			}
		} else if (extraSettings == null & active) {
			BackgroundNeutralizer background = new BackgroundNeutralizer(settings);
			Future backgroundFuture = AstroPixelProcessor.primaryExecutor.submit(background);
			while (!backgroundFuture.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					setFailed(true);
				}
				if (isFailed()) {
					backgroundFuture.cancel(true);
					background = null;
					backgroundFuture = null;
					return null;
				}
				// Background progress maps onto 80 to 88: at 100 percent it gives 80 + 8 = 88.
				int actual = (int) (80 + 0.08 * background.progress.getProgress());
				if (actual != previousCompletionPercentage
						&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
					previousCompletionPercentage = actual;
					progress.setProgress(actual);
				}
			}
			try {
				backgroundFuture.get();
			} catch (InterruptedException | CancellationException ex) {
				setFailed(true);
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, "BackgroundNeutralizerWorker");
				setFailed(true);
			}
			background = null;
			backgroundFuture = null;
			if (isFailed()) {
				return null;
			}
		}

		if (isFailed()) {
			return null;
		}

		completionPercentage = 88;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		// settings[1] is cast to BufferedImage, so whichever step last wrote it must have left an
		// image there.
		CfaImageCreator creator = new CfaImageCreator((BufferedImage) settings[1]);
		AstroPixelProcessor.primaryExecutor.submit(creator);
		while (!creator.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
				creator.cancel(true);
				creator = null;
				return null;
			}
			// Creator progress maps onto 88 to 95: at 40 it gives 88 + 2.8, truncated to 90.
			int actual = (int) (88 + 0.07 * creator.getProgress());
			if (actual != previousCompletionPercentage
					&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
				previousCompletionPercentage = actual;
				progress.setProgress(actual);
			}
		}
		try {
			settings[1] = creator.get();
		} catch (InterruptedException ex) {
			setFailed(true);
		} catch (ExecutionException ex) {
			ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
			setFailed(true);
		} catch (CancellationException ex) {
			setFailed(true);
		}
		creator = null;

		// Band offsets are reset to all zeros for the CFA image; this write comes before the
		// failure check, so it happens even when creation failed.
		settings[15] = new int[]{0, 0, 0, 0};

		if (isFailed()) {
			return null;
		}

		completionPercentage = 95;
		if (completionPercentage != previousCompletionPercentage
				&& AstroPixelProcessor.progressThrottle.allowUpdate()) {
			previousCompletionPercentage = completionPercentage;
			progress.setProgress(completionPercentage);
		}

		} finally {
		try {
			// The converter is closed on every way out, a failed close is ignored.
			rawConverter.close();
		} catch (IOException ex) {
		}
		}
		rawConverter = null;

		// Reached only after the finally block has closed the converter; settings[16] is written
		// again because the normalizer may have replaced the settings array.
		settings[16] = inputFile;
		progress.setProgress(100);
		// prepareTask receives useFlatFrame and the finished settings, and its return value is the
		// loader's result.
		return prepareTask(useFlatFrame, settings);
	}

	@Override
	public Object call() {
		return compute();

	}

}
