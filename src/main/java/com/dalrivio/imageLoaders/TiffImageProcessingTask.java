/*
 * Loads one TIFF frame and runs it through a chain of processing workers, keeping all intermediate
 * data in the shared `settings` slot array inherited from the superclass. Header details go into
 * `settings` first. The pixels are read with `ImageIO`, or with a TIFF-specific reader if that
 * fails. Multi-band or inactive frames take a direct path: calibration, channel multiply,
 * normalization or neutralization, then alignment. Single-band active frames take a
 * colour-filter-array path that converts, calibrates, demosaics, crops and clones before the same
 * later steps. Each worker is submitted to `AstroPixelProcessor.primaryExecutor` and awaited
 * before the next starts, and any failure returns null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.colorConversion.ChannelMultiplyWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterImageFactory;

import javax.imageio.plugins.tiff.TIFFImageReadParam;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

final class TiffImageProcessingTask extends ImageLoadTask2 {

	/**
	 * Every argument is forwarded unchanged, in the same order, to the superclass constructor,
	 * which holds them as the fields used by `compute`.
	 */
	public TiffImageProcessingTask(File inputFile, double exposureSeconds,
			double gainFactor, double biasLevel, boolean useDarkFrame,
			String filterName, String targetName, boolean active,
			boolean useFlatFrame, boolean useCosmeticCorrection, File darkFile,
			String sensorType, boolean debayer, File flatFile,
			String binning, boolean autoStretch, File biasFile,
			String colorSpace, boolean saveOutput, File outputFile,
			String formatName, boolean overwrite, Object[][][] frameData,
			int frameIndex, Object[] extraSettings, String stretchMode,
			String demosaicMode, boolean linear, boolean enabled,
			boolean invert, double rotationAngle, double scaleFactor,
			String label, boolean hasMask,
			String profileName, String pathPrefix, String pathSuffix,
			String headerText, String comment, boolean calibrated,
			double threshold, String note, boolean smoothing,
			double[] weights, boolean clipping,
			double[][] kernel, double[][] matrix,
			boolean sharpen, double sharpenAmount, boolean denoise,
			double denoiseAmount, boolean flip, double gamma,
			boolean reverse) {
		super(inputFile, exposureSeconds, gainFactor, biasLevel, useDarkFrame, filterName, targetName, active, useFlatFrame, useCosmeticCorrection,
				darkFile, sensorType, debayer, flatFile, binning, autoStretch, biasFile, colorSpace, saveOutput, outputFile, formatName,
				overwrite, frameData, frameIndex, extraSettings, stretchMode, demosaicMode, linear, enabled, invert,
				rotationAngle, scaleFactor, label, hasMask, profileName, pathPrefix, pathSuffix, headerText, comment,
				calibrated, threshold, note, smoothing, weights, clipping, kernel, matrix,
				sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, reverse);
	}

	@Override
	public Object call() {
		// `call` runs the whole pipeline on the calling thread by delegating to `compute`.
		return compute();
	}

	@Override
	public Object[] compute() {
		// The failed flag is shared with the superclass through `isFailed` and `setFailed`; a task
		// already marked failed does no work and yields null.
		if (isFailed()) {
			return null;
		}
		// `lastProgress` holds the last value actually shown, so a value that `progressThrottle`
		// refuses is tried again at the next progress point.
		int progressValue = 5;
		int lastProgress = progressValue;
		progress.setProgress(progressValue);
		// Slot 16 holds the source inputFile, and slots 0 to 22 below are filled from the inputFile's header
		// details.
		settings[16] = inputFile;
		int imageRead = 1;
		// The header loader's values are copied into fixed slots, and `reset` is called only after
		// every getter has been read.
		FrameDetailsLoader frameDetails = new FrameDetailsLoader();
		frameDetails.loadFrameDetails(inputFile, "TIFF image");
		settings[0] = frameDetails.getPreviewInfo();
		settings[2] = frameDetails.getChannelCount();
		settings[17] = frameDetails.getExposure();
		settings[18] = frameDetails.getGain();
		settings[19] = frameDetails.getCameraMake();
		settings[20] = frameDetails.getCameraModel();
		settings[21] = frameDetails.getDimensions();
		settings[22] = frameDetails.getCompressed();
		frameDetails.reset();
		frameDetails = null;
		try {
			// An IOException or no image sends control to the fallback reader below.
			settings[1] = ImageIO.read(inputFile);
			// `ImageIO.read` returns null when no installed reader accepts the file, which is
			// treated the same as an I/O error.
			if (settings[1] == null) imageRead = 0;
		} catch (final IOException e) {
			imageRead = 0;
		}
		if (imageRead == 0) {
			// fall back to the GeoSolutions TIFF reader
			ImageInputStream imageInputStream = null;
			ImageReader tiffReader = null;
			try {
				imageInputStream = ImageIO.createImageInputStream(inputFile);

				ImageReader reader = null;

				// The loop stops at the first TIFF reader whose default parameters are a
				// `TIFFImageReadParam`, the parameter type of the standard `javax.imageio` TIFF
				// plugin.
				final Iterator<ImageReader> imageReaders = ImageIO.getImageReadersByFormatName("TIFF");

				while (imageReaders.hasNext()) {
					reader = imageReaders.next();
					if (reader.getDefaultReadParam() instanceof TIFFImageReadParam) {
						break;
					}
				}
				tiffReader = reader;
				reader = null;

				TIFFImageReadParam readParam = (TIFFImageReadParam) tiffReader.getDefaultReadParam();

				// The input stream must be attached before `read` is called.
				tiffReader.setInput(imageInputStream);

				// Only image frameIndex 0 is read, with default parameters, so later pages of a
				// multi-page inputFile are not loaded.
				settings[1] = tiffReader.read(0, readParam);

				// On success the reader and stream are released here; on an `IOException` the
				// catch block releases whichever is still set and ignores a failed close.
				tiffReader.dispose();
				tiffReader = null;

				readParam = null;

				imageInputStream.close();

				imageInputStream = null;

				imageRead = 1;
			} catch (final IOException e) {
				imageRead = 0;
				if (tiffReader != null) tiffReader.dispose();
				if (imageInputStream != null) {
					try {
						imageInputStream.close();
					} catch (final IOException closeFailed) {
					}
				}
			}
		}
		if (imageRead == 0) {
			// Reached only when both readers failed: a warning naming the file is shown, the task
			// is flagged failed, and null is returned.
			JTextArea messageArea = new JTextArea();
			messageArea.append("This Tiff inputFile is not yet supported in APP." + System.lineSeparator() + System.lineSeparator() + "Please send it to support@helpdesk.example so we can investigate");
			new WarningDialog().showFileWarning(messageArea, inputFile);
			messageArea = null;
			setFailed(true);
			if (isFailed()) {
				return null;
			}
		}
		// The band count of the loaded raster decides which of the two pipelines runs, and the
		// cast requires slot 1 to hold a `BufferedImage`.
		final int numBands = ((BufferedImage) settings[1]).getRaster().getNumBands();
		// The maximum pixel value is computed from the image as loaded, before any calibration,
		// and kept in slot 23.
		settings[23] = Statistics.maxImageValue(settings);
		// The non-short-circuit `|` evaluates both sides: a three-band RGB TIFF, or any frame with
		// `active` false, comes here, while an active single-band frame goes to the CFA branch.
		if (!active | numBands > 1) {
			// A zero crop on all four sides tells later workers that no border is trimmed from an
			// already-colour image.
			final int[] noCrop = new int[] { 0, 0, 0, 0 };
			settings[15] = noCrop;
			// Calibration runs when any one of these seven flags is set, and is skipped entirely
			// otherwise.
			if ((this.autoStretch) || (useCosmeticCorrection) || (debayer) || (saveOutput) || (sharpen) || (this.denoise) || (flip)) {
				// Slot 18, filled from getGain, is passed before slot 17, filled from getExposure.
				// Both slots must hold Double weights for these casts.
				LightFrameCalibrator calibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, smoothing, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, this.denoise, denoiseAmount, flip, gamma, 1.0D);

				// This wait blocks in `get` rather than polling, so the failed flag is not checked
				// while calibration runs.
				Future<?> calibrationFuture = AstroPixelProcessor.primaryExecutor.submit(calibrator);
				try {
					calibrationFuture.get();
					if (smoothing) {
						// Calibration scale factors are kept in slot 42 only when `smoothing` is
						// on.
						settings[42] = calibrator.getScaleFactors();
					}
				} catch (InterruptedException | CancellationException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
					setFailed(true);
				}

				calibrationFuture = null;
				calibrator = null;
				if (isFailed()) {
					return null;
				}
			}
			// The channel multiplier works on `settings` in place with the exposure, the gain
			// passed twice and the bias level; its return value is not used.
			ChannelMultiplyWorker channelMultiplier = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);

			AstroPixelProcessor.primaryExecutor.submit(channelMultiplier);
			// Polling every millisecond lets a failure raised elsewhere cancel the worker; an
			// interrupt during the sleep is ignored and the loop continues.
			while (!channelMultiplier.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (final InterruptedException e) {
				}
				if (isFailed()) {
					channelMultiplier.cancel(true);
					channelMultiplier = null;
					return null;
				}
			}

			try {
				// After `isDone`, `get` returns at once and only serves to surface an exception
				// thrown inside the worker.
				channelMultiplier.get();
			} catch (final InterruptedException e) {
				setFailed(true);
			} catch (final ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));

				setFailed(true);
			} catch (final CancellationException e) {
				setFailed(true);
			}
			channelMultiplier = null;
			if (isFailed()) {
				return null;
			}
			progressValue = 65;
			if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
				lastProgress = progressValue;
				progress.setProgress(progressValue);
			}
			// The zero crop is written to slot 15 again before normalization reads `settings`.
			settings[15] = noCrop;
			if (extraSettings != null) {
				// extraSettings[3] must be a Boolean and extraSettings[0] an Object[][]. The
				// normalizer's result replaces settings.
				ImageNormalizer imageNormalizer = new ImageNormalizer(settings, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0D);

				AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
				while (!imageNormalizer.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (final InterruptedException e) {
						// An interrupt here cancels the normalizer and returns null at once
						// without setting the failed flag.
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					// The normalizer's progress is scaled into the band from 65 to 72: 0 gives 65,
					// 50 gives 68 after truncation, and 100 gives 72, staying under the fixed 73
					// that follows.
					progressValue = (int) (imageNormalizer.getProgress() * 0.07D + 65.0D);
					if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
						lastProgress = progressValue;
						progress.setProgress(progressValue);
					}
				}
				try {
					settings = (Object[]) imageNormalizer.get();
				} catch (final InterruptedException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
					setFailed(true);
				} catch (final CancellationException e) {
					setFailed(true);
				}
				imageNormalizer = null;
				if (isFailed()) {
					return null;
				}
			}
			else if ((extraSettings == null) & (linear)) {
				// Without extra settings, linear data gets background neutralization instead; it
				// changes `settings` in place and its future yields no value.
				BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(settings);

				Future<?> neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);

				while (!neutralizerFuture.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (final InterruptedException e) {
					}
					if (isFailed()) {
						neutralizerFuture.cancel(true);
						neutralizerFuture = null;
						return null;
					}
					// This uses the same 65 to 72 scaling as the normalizer, read from the
					// neutralizer's own progress field.
					progressValue = (int) (backgroundNeutralizer.progress.getProgress() * 0.07D + 65.0D);
					if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {

						lastProgress = progressValue;
						progress.setProgress(progressValue);
					}
				}
				try {
					neutralizerFuture.get();
				} catch (InterruptedException | CancellationException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
					setFailed(true);
				}

				neutralizerFuture = null;

				backgroundNeutralizer = null;

				if (isFailed()) {
					return null;
				}

			}
			if (isFailed()) {
				return null;
			}
			progressValue = 73;
			if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
				lastProgress = progressValue;
				progress.setProgress(progressValue);
			}
			// Alignment runs only when registering is on and frame data exists. Its result
			// replaces settings.
			if (overwrite && frameData != null) {
				// Alignment receives the current `settings` and the frame data, and the wait
				// blocks in `get` without polling the failed flag.
				Future<?> alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled, scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1, kernel, matrix));
				try {
					settings = (Object[]) alignmentFuture.get();
				} catch (InterruptedException | CancellationException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "AlignAndResampler");
					setFailed(true);
				}
				alignmentFuture = null;
				if (isFailed()) {
					return null;
				}
			}
		} else if ((active) && (numBands == 1)) {
			// The pattern defaults to the four-letter RGGB layout; `extendedPattern` becomes true
			// only for the 16-letter layouts, and it later selects both the crop sizes and the
			// demosaic handling.
			boolean extendedPattern = false;
			String bayerPattern = "RGGB";
			if (active) {
				settings[22] = "yes";
			}
			// The tag in slot 22 must be a `String`, and a value matching none of the listed
			// layouts leaves the defaults unchanged.
			final String cfaTag = (String) settings[22];
			if (cfaTag.equals("yes")) {
				active = true;
			} else if (cfaTag.equals("RGGB")) {
				active = true;
				bayerPattern = "RGGB";
			} else if (cfaTag.equals("GBRG")) {
				active = true;
				bayerPattern = "GBRG";
			} else if (cfaTag.equals("BGGR")) {
				active = true;
				bayerPattern = "BGGR";
			} else if (cfaTag.equals("GRBG")) {
				active = true;
				bayerPattern = "GRBG";
			} else if (cfaTag.equals("RBGGGGBRGGGGRBGG")) {
				active = true;
				bayerPattern = "RBGGGGBRGGGGRBGG";
				extendedPattern = true;
			} else if (cfaTag.equals("GBRGGBGRBGGRGBRG")) {
				active = true;
				bayerPattern = "GBRGGBGRBGGRGBRG";
				extendedPattern = true;
			} else if (cfaTag.equals("GGGGBRGGGGRBGGGG")) {
				active = true;
				bayerPattern = "GGGGBRGGGGRBGGGG";
				extendedPattern = true;
			}
			// a pattern chosen in the settings overrides the one from the inputFile
			if (targetName.equals("RGGB")) {
				bayerPattern = "RGGB";
			} else if (targetName.equals("GBRG")) {
				bayerPattern = "GBRG";
			} else if (targetName.equals("BGGR")) {
				bayerPattern = "BGGR";
			} else if (targetName.equals("GRBG")) {
				bayerPattern = "GRBG";
			} else if (targetName.equals("RBGGGGBRGGGGRBGG")) {
				bayerPattern = "RBGGGGBRGGGGRBGG";
				extendedPattern = true;
			} else if (targetName.equals("GBRGGBGRBGGRGBRG")) {
				bayerPattern = "GBRGGBGRBGGRGBRG";
				extendedPattern = true;
			} else if (targetName.equals("GGGGBRGGGGRBGGGG")) {
				bayerPattern = "GGGGBRGGGGRBGGGG";
				extendedPattern = true;
			}
			// Width and height are read from the single-band image before it is replaced by the
			// three-band version.
			final int width = ((BufferedImage) settings[1]).getWidth();
			final int height = ((BufferedImage) settings[1]).getHeight();
			int evenHeight = height;

			int evenWidth = width;
			if ((evenWidth & 0x1) != 0) {
				evenWidth--;
			}
			if ((evenHeight & 0x1) != 0) {
				evenHeight--;
			}
			final int[] channelIndices = { 0, 1, 2 };
			final int channelCount = channelIndices.length;
			final WritableRaster sourceRaster = ((BufferedImage) settings[1]).getRaster();
			// The converter receives the single-band raster and the chosen pattern, and returns
			// the three-band raster that the later demosaic step works on.
			MonochromeCfaToThreeBandedRasterWorker cfaConverter = new MonochromeCfaToThreeBandedRasterWorker(sourceRaster, bayerPattern);

			AstroPixelProcessor.primaryExecutor.submit(cfaConverter);
			while (!cfaConverter.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (final InterruptedException e) {
				}
				if (isFailed()) {
					cfaConverter.cancel(true);
					cfaConverter = null;
					return null;
				}
				// Conversion progress is mapped to the band from 25 to 65: 0 gives 25, 50 gives
				// 45, and 100 gives 65.
				progressValue = (int) (25.0D + 0.4D * cfaConverter.getProgress());
				if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			WritableRaster threeBandRaster = null;
			try {
				threeBandRaster = (WritableRaster) cfaConverter.get();
			} catch (final InterruptedException e) {
				setFailed(true);
			} catch (final ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
				setFailed(true);
			} catch (final CancellationException e) {
				setFailed(true);
			}
			cfaConverter = null;
			if (isFailed()) {
				return null;
			}
			// Slot 1 is replaced by an sRGB image built from the converted raster, and slot 3
			// records that the frame is now RGB.
			settings[1] = null;
			settings[1] = RasterImageFactory.createSRGBImage(threeBandRaster);
			settings[3] = "RGB";
			if (isFailed()) {
				return null;
			}
			// The assignment inside the condition sets the progress to 45 before it is compared.
			if ((progressValue = 45) != lastProgress) {
				if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			// The crop used during calibration is requested with `true`; the crop requested with
			// `false` below replaces it for the later steps.
			final int[] calibrationCrop = DrizzleHelper.getCropSize(extendedPattern, filterName, true);
			settings[15] = calibrationCrop;
			if ((this.autoStretch) || (useCosmeticCorrection) || (debayer) || (saveOutput) || (sharpen) || (this.denoise) || (flip)) {
				// This is the same calibration as in the other branch, now run on the three-band
				// image with the calibration crop in slot 15.
				LightFrameCalibrator calibrator = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, smoothing, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, this.denoise, denoiseAmount, flip, gamma, 1.0D);

				Future<?> calibrationFuture = AstroPixelProcessor.primaryExecutor.submit(calibrator);
				try {
					calibrationFuture.get();
					if (smoothing) {
						settings[42] = calibrator.getScaleFactors();
					}
				} catch (final InterruptedException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
					setFailed(true);
				}
				calibrator = null;
				calibrationFuture = null;
				if (isFailed()) {
					return null;
				}
			}
			// The returned array holds the left, right, top and bottom trims in that order.
			final int[] cropSize = DrizzleHelper.getCropSize(extendedPattern, filterName, false);
			final int cropLeft = cropSize[0];
			final int cropRight = cropSize[1];
			final int cropTop = cropSize[2];
			final int cropBottom = cropSize[3];
			settings[15] = cropSize;
			ChannelMultiplyWorker channelMultiplier = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);

			AstroPixelProcessor.primaryExecutor.submit(channelMultiplier);
			while (!channelMultiplier.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (final InterruptedException e) {
				}
				if (isFailed()) {
					channelMultiplier.cancel(true);
					channelMultiplier = null;
					return null;
				}
			}
			try {
				channelMultiplier.get();
			} catch (final InterruptedException e) {
				setFailed(true);
			} catch (final ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
				setFailed(true);
			} catch (final CancellationException e) {
				setFailed(true);
			}
			channelMultiplier = null;
			if (isFailed()) {
				return null;
			}
			if ((progressValue = 65) != lastProgress) {
				if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			// Demosaicing works on the three-band raster produced by the converter, using
			// `filterName` as the mode together with the pattern and `extendedPattern`.
			DemosaicWorker demosaicWorker = new DemosaicWorker(threeBandRaster, filterName, bayerPattern, false, extendedPattern, false);
			AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);
			while (!demosaicWorker.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (final InterruptedException e) {
				}
				if (isFailed()) {
					demosaicWorker.cancel(true);
					demosaicWorker = null;
					return null;
				}
			}
			// Waiting on `get` here only surfaces a demosaic error as a module error dialog and
			// marks the task failed.
			try {
				final WritableRaster demosaicedRaster = (WritableRaster) demosaicWorker.get();
			} catch (final InterruptedException e) {
				setFailed(true);
			} catch (final ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("DemosaicRaster"));
				setFailed(true);
			} catch (final CancellationException e) {
				setFailed(true);
			}
			demosaicWorker = null;
			if (isFailed()) {
				return null;
			}
			// The crop removes both side trims from each dimension: a 6000 by 4000 image with
			// trims of 2 on every side becomes 5996 by 3996, taken from offset (2, 2).
			final int croppedWidth = ((BufferedImage) settings[1]).getWidth() - cropLeft - cropRight;
			final int croppedHeight = ((BufferedImage) settings[1]).getHeight() - cropTop - cropBottom;
			// `getSubimage` returns a view that shares pixel data with the larger image rather
			// than copying it.
			settings[1] = ((BufferedImage) settings[1]).getSubimage(cropLeft, cropTop, croppedWidth, croppedHeight);
			settings[15] = cropSize;
			// Slot 21, first filled from the header, is replaced with the cropped size so later
			// steps see the trimmed dimensions.
			settings[21] = new int[] { croppedWidth, croppedHeight };
			if (isFailed()) {
				return null;
			}
			if ((progressValue = 70) != lastProgress) {
				if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			// The clone worker runs on the demosaic executor, and its returned array replaces
			// settings.
			DrizzleCloneWorker drizzleCloneWorker = new DrizzleCloneWorker(settings, filterName);
			AstroPixelProcessor.primaryExecutor.submit(drizzleCloneWorker);
			while (!drizzleCloneWorker.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (final InterruptedException e) {
				}
				if (isFailed()) {
					drizzleCloneWorker.cancel(true);
					drizzleCloneWorker = null;
					return null;
				}
			}
			try {
				settings = (Object[]) drizzleCloneWorker.get();
			} catch (InterruptedException | CancellationException e) {
				setFailed(true);
			} catch (final ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("NarrowbandExtractedHeaderAndImageObject"));
				setFailed(true);
			}
			drizzleCloneWorker = null;
			// A null array from the clone worker is treated like a failure and stops the pipeline.
			if (isFailed() || settings == null) {
				return null;
			}
			if ((progressValue = 75) != lastProgress) {
				if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			// The CFA image creator runs only when `filterName` equals the first entry of
			// `DemosaicWorker.demosaicModes` and `invert` is false; its image replaces slot 1.
			if ((filterName.equals(DemosaicWorker.demosaicModes[0])) && (!invert)) {
				CfaImageCreator currentCFAImage = new CfaImageCreator((BufferedImage) settings[1]);

				AstroPixelProcessor.primaryExecutor.submit(currentCFAImage);

				while (!currentCFAImage.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (final InterruptedException e) {
						currentCFAImage.cancel(true);
						currentCFAImage = null;
						return null;
					}

					// Progress here moves from 75 to 80 as the creator goes from 0 to 100.
					progressValue = (int) (currentCFAImage.getProgress() * 0.05D + 75.0D);
					if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
						lastProgress = progressValue;
						progress.setProgress(progressValue);
					}
				}
				try {
					settings[1] = currentCFAImage.get();
				} catch (final InterruptedException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));

					setFailed(true);
				} catch (final CancellationException e) {
					setFailed(true);
				}

				currentCFAImage = null;

				// The crop is reset to zero on all sides once the CFA image has replaced the
				// cropped one.
				settings[15] = new int[] { 0, 0, 0, 0 };

				if (isFailed()) {
					return null;
				}
			}
			if (isFailed()) {
				return null;
			}
			if ((progressValue = 80) != lastProgress) {
				if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
					lastProgress = progressValue;
					progress.setProgress(progressValue);
				}
			}
			if (extraSettings != null) {
				// Normalization and neutralization repeat the earlier logic, with progress now
				// scaled into the band from 80 to 85.
				ImageNormalizer imageNormalizer = new ImageNormalizer(settings, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0D);

				AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
				while (!imageNormalizer.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (final InterruptedException e) {
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}

					// For example, a normalizer progress of 60 gives 83 after truncation.
					progressValue = (int) (imageNormalizer.getProgress() * 0.05D + 80.0D);
					if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
						lastProgress = progressValue;
						progress.setProgress(progressValue);
					}
				}
				try {
					settings = (Object[]) imageNormalizer.get();
				} catch (final InterruptedException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));

					setFailed(true);
				} catch (final CancellationException e) {
					setFailed(true);
				}

				imageNormalizer = null;
				if (isFailed()) {
					return null;
				}
			} else if ((extraSettings == null) & (linear)) {
				BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(settings);

				Future<?> neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);
				while (!neutralizerFuture.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (final InterruptedException e) {
					}
					if (isFailed()) {
						neutralizerFuture.cancel(true);
						neutralizerFuture = null;

						backgroundNeutralizer = null;

						return null;
					}

					progressValue = (int) (backgroundNeutralizer.progress.getProgress() * 0.05D + 80.0D);
					if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
						lastProgress = progressValue;
						progress.setProgress(progressValue);
					}
				}
				try {
					neutralizerFuture.get();
				} catch (InterruptedException | CancellationException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");

					setFailed(true);
				}

				backgroundNeutralizer = null;

				neutralizerFuture = null;
				if (isFailed()) {
					return null;
				}
			}
			if (isFailed()) {
				return null;
			}
			progressValue = 85;
			if ((progressValue != lastProgress) && (AstroPixelProcessor.progressThrottle.allowUpdate())) {
				lastProgress = progressValue;
				progress.setProgress(progressValue);
			}
			if (overwrite && frameData != null) {
				// Alignment is the last step on this path and runs only under the same `overwrite`
				// and frame-data condition as in the other branch.
				Future<?> alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled, scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1, kernel, matrix));
				try {
					settings = (Object[]) alignmentFuture.get();
				} catch (final InterruptedException e) {
					setFailed(true);
				} catch (final ExecutionException e) {
					ModuleErrorDialog.showModuleError(e, "AlignAndResampler");

					setFailed(true);
				}

				alignmentFuture = null;
				if (isFailed()) {
					return null;
				}
			}
		}
		// Slot 16 is written again because the normalizer, the clone worker and the alignment each
		// return a new array that replaces settings.
		settings[16] = inputFile;
		progress.setProgress(100);

		// `prepareTask` receives the flat-frame flag and the final `settings` array, and its
		// result is the task's output.
		return prepareTask(useFlatFrame, settings);
	}

}
