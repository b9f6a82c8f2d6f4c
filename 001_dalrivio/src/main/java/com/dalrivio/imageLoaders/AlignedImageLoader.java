/*
 * Turns one raw camera frame into a demosaiced and optionally aligned image record, and reports
 * progress from 1 to 100 as it goes. A RawFileReader loads the frame and writes its header values
 * into fixed slots of the shared results array. The pixel data then passes through black
 * subtraction, optional light-frame calibration, CFA normalization, demosaicing, channel
 * extraction and cloning, optional CFA image creation, background normalization or neutralization,
 * output writing and optional alignment. Each heavy step runs as a task on
 * AstroPixelProcessor.primaryExecutor while this thread polls for completion and for its own
 * cancellation. Several tasks return a replacement results array, so later steps read this.results
 * again instead of keeping an old reference. Any failure cancels the loader, and the method then
 * returns null instead of the array.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.BlackSubtractWorker;
import com.dalrivio.demosaic.CFANormalizer;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.RawFileReader;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Loader variant that demosaics the frame (debayer on) and can align the result to a target; it
 * reads all of its configuration from inherited fields.
 */
final class AlignedImageLoader extends BaseImageLoader {

	@Override
	public Object doInBackground() {
		return processImage();
	}

	@Override
	public Object[] processImage() {
		Object runInfo = null;
		Object normalResult = null;
		Object demosaicResult = null;
		Object channelCloneResult = null;
		Object processedImage = null;
		Object alignedData = null;
		// Each stage is bracketed by an isCancelled check, so a cancellation requested between
		// stages stops the work before the next stage starts and yields null.
		if (isCancelled()) {
			return null;
		}
		// Slot 16 holds the source path; it is written again just before returning because later
		// steps may swap in a new results array.
		results[16] = this.rawPath;
		// Slot 2 gets a placeholder here and is overwritten with the CFA pattern at the 15% step.
		results[2] = 1;
		setProgress(1);
		RawFileReader cameraRaw = new RawFileReader();
		try {
			cameraRaw.load(this.rawPath);
		} catch (IOException e) {
			// A load failure is shown under the step label and turned into a cancellation, which
			// the isCancelled check that follows converts into a null return.
			ModuleErrorDialog.showModuleError(new ExecutionException(e),
					new String("RawFileReader"));
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(5);
		try {
			results[0] = cameraRaw.readHeader();
		} catch (IOException e) {
			ModuleErrorDialog.showModuleError(new ExecutionException(e),
					new String("ReadHeader"));
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(10);
		// prepare is called before the metadata getters; slots 17 to 22 receive exposure,
		// temperature, ISO, aperture, filter name and date, and slots 17 and 18 are later cast to
		// Double for the calibrator.
		cameraRaw.prepare();
		results[17] = cameraRaw.getExposure();
		results[18] = cameraRaw.getTemperature();
		results[19] = cameraRaw.getIso();
		results[20] = cameraRaw.getAperture();
		results[21] = cameraRaw.getFilterName();
		results[22] = cameraRaw.getDate();
		if (isCancelled()) {
			return null;
		}
		setProgress(13);
		results[3] = cameraRaw.getFrameType();
		if (isCancelled()) {
			return null;
		}
		setProgress(15);
		results[2] = cameraRaw.getCfaPattern();
		if (isCancelled()) {
			return null;
		}
		setProgress(17);
		cameraRaw.applyCfaCorrection();
		if (isCancelled()) {
			return null;
		}
		setProgress(20);

		// The bias, dark and flat paths and the calibration option go to the reader before
		// debayering is switched on.
		cameraRaw.applyCalibration(this.biasPath, this.darkPath, this.flatPath, this.calibrationOption);

		if (isCancelled()) {
			return null;
		}
		setProgress(23);
		cameraRaw.setDebayer(true);
		// blackLevel is the same array object that is stored in slot 4, so later writes to its
		// elements are visible through results[4] as well.
		double[] blackLevel = cameraRaw.getBlackLevels();
		results[4] = blackLevel;

		if (isCancelled()) {
			return null;
		}
		setProgress(25);
		try {
			// headerPath is loaded into the same reader after the raw file, and the black count
			// and raw data below are read after this second load.
			cameraRaw.load(this.headerPath);
		} catch (IOException e) {
			ModuleErrorDialog.showModuleError(new ExecutionException(e),
					new String("LoadHeaderFile"));
			cancel(true);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(43);

		// A non-zero black count triggers a BlackSubtractWorker on the raw raster; with zero the
		// raster is left as it is.
		int offset = cameraRaw.getBlackCount();
		if (offset != 0) {
			BlackSubtractWorker blackSubtractTask = new BlackSubtractWorker(cameraRaw.getRawData(), offset);

			// Polling pattern used for most tasks here: submit the task, sleep 1 ms while it is
			// not done, and if this loader is cancelled in the meantime, cancel the task with
			// interruption and return null. In this loop an interrupt of the sleep is ignored.
			AstroPixelProcessor.primaryExecutor.submit(blackSubtractTask);
			while (!blackSubtractTask.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					blackSubtractTask.cancel(true);
					return null;
				}
			}
			WritableRaster subztractedPixelsRaster = null;
			try {
				// On get(), an interrupt or a cancelled task only cancels the loader, while an
				// ExecutionException is also shown to the user under the step label; in every case
				// the check that follows returns null.
				subztractedPixelsRaster = (WritableRaster) blackSubtractTask.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e,
						new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			runInfo = null;
			if (isCancelled()) {
				return null;
			}
			cameraRaw.setRawData(subztractedPixelsRaster);
			runInfo = null;
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(45);

		// 2^16 - 1 = 65535.0, the largest 16-bit sample value, is stored in slot 23 as the white
		// point.
		Double whitePoint = Double.valueOf(PowerUtil.power(2.0D, 16.0D) - 1.0D);
		results[23] = whitePoint;
		// Light-frame calibration runs if any one of these seven flags is set.
		if ((this.useBias | this.useFlat | this.useDark | this.useColorMatrix | this.useScaling | this.useSmoothing
				| this.useDeconvolution)) {

			// The channel data and the image are published into slots 15 and 1 before the
			// calibrator starts, because the calibrator takes the results array itself as its
			// input.
			results[15] = cameraRaw.extractChannel(this.demosaicMethod, false);
			cameraRaw.release();
			results[1] = cameraRaw.getImage();
			// The calibrator gets the Double-cast temperature (slot 18) and exposure (slot 17) and
			// blackLevel[0]; the casts throw ClassCastException if those getters stored values
			// that are not Double.
			LightFrameCalibrator calibrationTask = new LightFrameCalibrator(this.results, this.masterFrameCount,
					this.biasLevel, this.darkExposure, this.flatExposure, this.cosmeticCorrection, this.ratioA,
					this.scaleFactor, this.offsetValue, this.keepCalibrated, this.calibrationData,
					this.demosaicMethod, (Double) this.results[18], (Double) this.results[17], this.tempDark,
					this.useScaling, this.flatLevel, this.useSmoothing, this.tempFlat,
					this.useDeconvolution, this.calibrationGain, blackLevel[0]);

			AstroPixelProcessor.primaryExecutor.submit(calibrationTask);
			while (!calibrationTask.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					calibrationTask.cancel(true);
					return null;
				}
			}
			try {
				calibrationTask.get();
				// With keepCalibrated set, the calibrator's calibrated data is kept in slot 42.
				if (this.keepCalibrated) {
					this.results[42] = calibrationTask.getCalibratedData();
				}
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e,
						new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			runInfo = null;
			if (isCancelled()) {
				return null;
			}
			// Whatever image the calibrator left in slot 1 becomes the reader's image for the CFA
			// steps that follow.
			cameraRaw.setImage((BufferedImage) this.results[1]);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(52);

		// Only bias or flat count as calibration for the CFA normalizer; a dark frame alone leaves
		// this false.
		boolean usingCalibration = false;
		if ((this.useBias) || (this.useFlat)) {
			usingCalibration = true;
		}
		// The normalizer takes the reader's CFA mode, white point and black point; slot 49 is cast
		// to Double, so it must hold a Double or null.
		CFANormalizer calcCFAImgPixelsTask = new CFANormalizer(
				cameraRaw.getRawData(), cameraRaw.getCfaMode(), false, cameraRaw.getWhitePoint(),
				this.calibrationOption, usingCalibration, cameraRaw.getBlackPoint(),
				(Double) this.results[49], blackLevel[0]);

		AstroPixelProcessor.primaryExecutor.submit(calcCFAImgPixelsTask);
		while (!calcCFAImgPixelsTask.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				calcCFAImgPixelsTask.cancel(true);
				return null;
			}
		}
		WritableRaster normalizedRaster = null;
		try {
			normalizedRaster = (WritableRaster) calcCFAImgPixelsTask.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e,
					new String("NormalizeCFAPixels"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		runInfo = null;
		if (isCancelled()) {
			return null;
		}
		cameraRaw.setRawData(normalizedRaster);
		normalResult = null;
		// After normalization element 0 of the black levels is set to 1.0 in the shared array, so
		// readers of slot 4 see 1.0 from here on.
		blackLevel[0] = 1.0D;
		results[4] = blackLevel;

		if (isCancelled()) {
			return null;
		}
		setProgress(56);
		// Demosaics the normalized raster with the chosen method and the reader's CFA mode.
		DemosaicWorker demosaicTask = new DemosaicWorker(cameraRaw.getRawData(), this.demosaicMethod,
				cameraRaw.getCfaMode(), false, false, false);
		AstroPixelProcessor.primaryExecutor.submit(demosaicTask);
		while (!demosaicTask.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				demosaicTask.cancel(true);
				return null;
			}
		}
		WritableRaster demosaicRaster = null;
		try {
			demosaicRaster = (WritableRaster) demosaicTask.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e,
					new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		runInfo = null;
		if (isCancelled()) {
			return null;
		}
		cameraRaw.setRawData(demosaicRaster);
		demosaicResult = null;
		setProgress(61);
		// finishDemosaic and release run before the second extraction, which passes true where the
		// earlier one passed false and overwrites slot 15.
		cameraRaw.finishDemosaic();
		if (isCancelled()) {
			return null;
		}
		setProgress(63);
		cameraRaw.release();
		if (isCancelled()) {
			return null;
		}
		setProgress(65);
		results[15] = cameraRaw.extractChannel(this.demosaicMethod, true);

		if (isCancelled()) {
			return null;
		}
		setProgress(67);
		results[1] = cameraRaw.getImage();
		if (isCancelled()) {
			return null;
		}
		setProgress(68);
		// ChannelCloneWorker returns a whole results array, which replaces this.results.
		ChannelCloneWorker createExtractedChannelImageTask = new ChannelCloneWorker(this.results,
				this.demosaicMethod);
		AstroPixelProcessor.primaryExecutor.submit(createExtractedChannelImageTask);
		while (!createExtractedChannelImageTask.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				createExtractedChannelImageTask.cancel(true);
				return null;
			}
		}
		try {
			channelCloneResult = createExtractedChannelImageTask.get();
			this.results = ((Object[]) channelCloneResult);
		} catch (InterruptedException normalizeChannelsTask) {
			cancel(true);
		} catch (CancellationException normalizeChannelsTask) {
			cancel(true);
		} catch (ExecutionException normalizeChannelsTask) {
			ModuleErrorDialog.showModuleError(normalizeChannelsTask,
					new String("NarrowbandExtractedHeaderAndImageObject"));
			cancel(true);
		}
		channelCloneResult = null;
		if (isCancelled()) {
			return null;
		}
		setProgress(70);
		// A CFA image is built only for the first listed demosaic method, and only when
		// demosaicing is not skipped.
		if ((this.demosaicMethod.equals(DemosaicWorker.demosaicMethods[0])) && (!this.skipDemosaic)) {
			CfaImageCreator cfaImageTask = new CfaImageCreator((BufferedImage) this.results[1]);
			AstroPixelProcessor.primaryExecutor.submit(cfaImageTask);
			// Unlike the earlier loops, an interrupted sleep cancels the task and returns at once,
			// and the loader's cancelled flag is checked only after get(). Progress is mapped from
			// 70 upward: a task progress of 50 reports 70 + 1 = 71.
			while (!cfaImageTask.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					cfaImageTask.cancel(true);
					return null;
				}
				setProgress((int) (70.0D + cfaImageTask.getProgress() * 0.02D));
			}
			try {
				processedImage = cfaImageTask.get();
				this.results[1] = processedImage;
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e,
						new String("CFAImageCreator"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			channelCloneResult = null;

			// Once the CFA image exists, slot 15 is replaced by four zeros.
			int[] defaultPixels = new int[4];
			defaultPixels[0] = 0;
			defaultPixels[1] = 0;
			defaultPixels[2] = 0;
			defaultPixels[3] = 0;
			results[15] = defaultPixels;
			processedImage = null;
			if (isCancelled()) {
				return null;
			}
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(72);
		// With background data present, ImageNormalizer gets element 3 of it as a Boolean and
		// element 0 as an Object[][]; its result replaces this.results.
		if (this.backgroundData != null) {
			ImageNormalizer normalizeTask = new ImageNormalizer(this.results,
					(Boolean) this.backgroundData[3], (Object[][]) this.backgroundData[0],
					this.alignmentParams, this.normalizeOption, this.neutralizeBackground,
					false, null, null, 0, 0, 0.0D);
			AstroPixelProcessor.primaryExecutor.submit(normalizeTask);
			while (!normalizeTask.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					normalizeTask.cancel(true);
					return null;
				}
				setProgress((int) (72.0D + normalizeTask.getProgress() * 0.02D));
			}
			try {
				normalResult = normalizeTask.get();
				this.results = ((Object[]) normalResult);
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e,
						new String("ImageNormalizer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			normalResult = null;
			if (isCancelled()) {
				return null;
			}
		} else {
			// This branch is reached only when backgroundData is null, so the test comes down to
			// neutralizeBackground; with neither, the image passes on unchanged.
			if ((this.backgroundData == null ? true : false)
					& (this.neutralizeBackground ? true : false)) {
				BackgroundNeutralizerWorker neutralizerTask = new BackgroundNeutralizerWorker(
						this.results);
				AstroPixelProcessor.primaryExecutor.submit(neutralizerTask);
				while (!neutralizerTask.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						neutralizerTask.cancel(true);
						return null;
					}
					// A neutralizer progress of 100 reports 72 + 2 = 74, which matches the next
					// fixed step.
					setProgress((int) (72.0D + neutralizerTask.getProgress() * 0.02D));
				}
				try {
					normalResult = neutralizerTask.get();
					this.results = ((Object[]) normalResult);
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					ModuleErrorDialog.showModuleError(e,
							new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				normalResult = null;
				if (isCancelled()) {
					return null;
				}
			}
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(74);
		try {
			// A write failure is reported and the method returns null at once, without the usual
			// isCancelled check.
			cameraRaw.writeOutput();
		} catch (IOException cifaImageTask) {
			ModuleErrorDialog.showModuleError(new ExecutionException(cifaImageTask),
					new String("WriteOutput"));
			cancel(true);
			return null;
		}
		channelCloneResult = null;
		// Alignment runs only when doAlign is set and a target is present. Unlike the other steps
		// it blocks in Future.get() without polling, so a cancellation is noticed only through an
		// interrupt of this thread or after the task ends.
		if ((this.doAlign) && (this.alignmentTarget != null)) {
			AlignmentTask alignTask = new AlignmentTask(this.results,
					this.alignmentTarget, this.alignmentParams, this.shiftX,
					this.shiftY, this.interpolationMethod, this.clipLimit,
					this.cropBox, this.skipDemosaic, this.rotation, this.sigmaLimit,
					this.iterations, this.filterType, this.threshold,
					this.useFitsHeader, false,
					-1, this.alignmentOptions, this.calibrationNote);

			Future alignFuture = AstroPixelProcessor.primaryExecutor.submit(alignTask);
			try {
				alignedData = alignFuture.get();
				this.results = ((Object[]) alignedData);
			} catch (InterruptedException e) {
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e,
						"AlignAndResampler");
				cancel(true);
			}
			channelCloneResult = null;
			if (isCancelled()) {
				return null;
			}
		}
		// Written again because by now the array may be the one returned by the channel-clone,
		// normalization or alignment tasks.
		this.results[16] = this.rawPath;

		setProgress(100);
		return this.results;
	}

	/**
	 * Forwards every argument unchanged and in the same order to BaseImageLoader; this class adds
	 * no state of its own.
	 */
	public AlignedImageLoader(
			File rawFile,
			double binOfFrame,
			double tileSize,
			double whitePoint,
			boolean demosaicArray,
			String demosaicMethod,
			String headerPath,
			boolean baseImage,
			boolean superPixel,
			boolean calibrationKeepCalibrationData,
			File biasFn,
			String biasPath,
			boolean useBias,
			File darkFn,
			String darkPath,
			boolean useDark,
			File flatFn,
			String flatPath,
			boolean useFlat,
			File calibrationFITS,
			String trimFn,
			boolean keepCalibrated,
			Object[][][] alignmentParams,
			int bgMethod,
			Object[] shiftX,
			String shiftY,
			String clipLimit,
			boolean sigmaLimit,
			boolean interpolationMethod,
			boolean minimumBackgroundLevel,
			double threshold,
			double rotation,
			String filterNumber,
			boolean usePeakLevel,
			String R_matrix,
			String B_matrix,
			String peakLevelNormalizeOption,
			String usePCABSplineRemoval,
			String iterations,
			boolean normalizeOption,
			double filterType,
			String threshold2,
			boolean neutralizeBackground,
			double[] sigmaLimits,
			boolean neutralizeBackground2,
			double[][] primaryMatrix,
			double[][] secondaryMatrix,
			boolean galaxyScaling,
			double galaxyScalingFactor,
			boolean PSFScaling,
			double PSFScalingFactor,
			boolean PSFBlackLevelScaling,
			double PSFBlackLevelScalingFactor,
			boolean clippingThreshold) {

		super(rawFile, binOfFrame, tileSize, whitePoint, demosaicArray, demosaicMethod, headerPath,
				baseImage, superPixel, calibrationKeepCalibrationData, biasFn,
				biasPath, useBias, darkFn, darkPath, useDark, flatFn, flatPath, useFlat, calibrationFITS,
				trimFn, keepCalibrated, alignmentParams, bgMethod, shiftX, shiftY, clipLimit, sigmaLimit,
				interpolationMethod, minimumBackgroundLevel, threshold, rotation, filterNumber, usePeakLevel,
				R_matrix, B_matrix, peakLevelNormalizeOption, usePCABSplineRemoval, iterations, normalizeOption,
				filterType, threshold2, neutralizeBackground, sigmaLimits, neutralizeBackground2, primaryMatrix,
				secondaryMatrix, galaxyScaling, galaxyScalingFactor, PSFScaling, PSFScalingFactor,
				PSFBlackLevelScaling, PSFBlackLevelScalingFactor,
				clippingThreshold);
	}
}
