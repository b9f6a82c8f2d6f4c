/*
 * Turns one raw frame file into a calibrated, demosaiced and, when enabled, aligned image, filling
 * the inherited results array slot by slot. A RawConverter reads the header and metadata and
 * applies the master frames. Each heavy stage, from black subtraction through CFA normalization,
 * demosaicing, channel cloning and background work, runs on AstroPixelProcessor.primaryExecutor
 * while this thread polls every millisecond. Some stages return a replacement results array, so
 * later stages read what earlier ones wrote. Failures show a module error and cancel the task,
 * cancelled exits return null, and the converter is closed before alignment runs last.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrationWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.CfaNormalizerWorker;
import com.dalrivio.demosaic.DemosaicRasterWorker;
import com.dalrivio.exceptionHandlers.ExceptionReporter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class AlignedImageLoader2 extends BaseImageLoader{
	@Override
	public Object doInBackground(){
		// Delegates so the background task and a direct synchronous call run the same pipeline and
		// return the same array or null.
		return runPipeline();
	}
	

	public AlignedImageLoader2(File imageFile, double exposure, double iso, double temperature, boolean isRawFile, String filter, String frameType, boolean applyBias, boolean applyDark, boolean applyFlat, File biasFile, String biasName, boolean biasLoaded, File darkFile, String darkName, boolean darkLoaded, File flatFile, String flatName, boolean flatLoaded, File darkFlatFile, String darkFlatName, boolean darkFlatLoaded, Object frameSettings[][][], int frameIndex, Object normalizationSettings[], String demosaic, String cfaPattern, boolean alignFrame, boolean neutralizeBackground, boolean forceCfa, double scaleFactor, double rotationAngle, String registrationMode, boolean sameCamera, String integrationMode, String outputFormat, 
								String colorSpaceName, String bayerPatternName, String filterType, boolean rotateFrame, double lowClipValue, String interpolation, boolean removeBackgroundGradient, double referenceLevels[], boolean computeWeights, double referenceStatistics[][], double backgroundStatistics[][], boolean useMatrix, double matrixValue, boolean useDefects, double defectValue, boolean useHotPixelFilter, double hotPixelValue, boolean useNoiseFilter){
		super(imageFile, exposure, iso, temperature, isRawFile, filter, frameType, applyBias, applyDark, applyFlat, biasFile, biasName, biasLoaded, darkFile, darkName, darkLoaded, flatFile, flatName, flatLoaded, darkFlatFile, darkFlatName, darkFlatLoaded, frameSettings, frameIndex, normalizationSettings, demosaic, cfaPattern, alignFrame, neutralizeBackground, forceCfa, scaleFactor, rotationAngle, registrationMode, sameCamera, integrationMode, outputFormat, colorSpaceName, bayerPatternName, filterType, rotateFrame, lowClipValue, interpolation, removeBackgroundGradient, referenceLevels, computeWeights, referenceStatistics, backgroundStatistics, useMatrix, matrixValue, useDefects, defectValue, useHotPixelFilter, hotPixelValue, useNoiseFilter);
	}
	
	
	/** Helper method that runs the image loading process synchronously. */
	@Override
	public Object[] runPipeline(){
		// Every cancelled exit returns null instead of a partial results array, so a null result
		// means the load stopped early.
		if (isCancelled())
			return null;
		// The file is stamped now and again just before returning, because ChannelCloneWorker, the
		// background stages and alignment replace the whole results array, and the returned array
		// must still hold the file in this slot.
		results[16] = imageFile;
		results[2] = 1;
		setProgress(1);
		
		com.dalrivio.rawConversion.RawConverter  converter = new  com.dalrivio.rawConversion.RawConverter();
		// This outer try pairs with the finally that closes the converter, so the file is released
		// on every early null return in the raw stages as well as on normal completion.
		try {
		try {
			converter.open(imageFile);
		} catch (IOException e) {
			// The IOException is wrapped in an ExecutionException so the dialog used for worker
			// failures can show it, and cancel(true) makes the next isCancelled check return null.
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverterOpen"));
			cancel(true);
		}

		if (isCancelled())
			return null;
		setProgress(5);
		try {
			results[0] = converter.readHeader();
		} catch (IOException e) {
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverterReadHeader"));
			cancel(true);
		}
		if (isCancelled())
			return null;
		setProgress(10);
		converter.prepare();
		results[17] = converter.getCameraInfo();
		results[18] = converter.getWhiteBalance();
		results[19] = converter.getColorMatrix();
		results[20] = converter.getExposure();
		results[21] = converter.getTimestamp();
		results[22] = converter.getFilterInfo();

		if (isCancelled())
			return null;
		setProgress(13);
		results[3] = converter.getSensorInfo();
		if (isCancelled())
			return null;
		setProgress(15);
		results[2] = converter.getChannelCount();
		if (isCancelled())
			return null;

		try {
			// The master dark is loaded with the flag set to true, and a failure cancels the load
			// before any calibration is applied.
			converter.loadCalibration(masterDark, true);
		} catch (IOException e) {
			ModuleErrorDialog.showModuleError(new ExecutionException(e), new String("RawConverterLoadCalibration"));
			cancel(true);
		}

		if (isCancelled())
			return null;
		setProgress(30);
		converter.applyCalibration(masterBias, masterFlat, masterDefect, flatScale);

		if (isCancelled())
			return null;
		setProgress(35);
		converter.applyBias(false);
		// The levels array is stored by reference in results[4], so the later write to levels[0]
		// changes the stored slot too.
		double[] levels = converter.getLevels();
		results[4] = levels;

		if (isCancelled())
			return null;
		setProgress(40);
		int cfaBlackLevel = converter.getBlackLevel();
		// A black level of zero skips subtraction entirely. Any other value runs the worker and
		// swaps in its raster.
		if (cfaBlackLevel != 0) {

			com.dalrivio.demosaic.BlackSubtractWorker blackSubtractWorker = new  com.dalrivio.demosaic.BlackSubtractWorker(converter
					.getRawPixels(), cfaBlackLevel);
			AstroPixelProcessor.primaryExecutor.submit(blackSubtractWorker);

			// Polls the worker every millisecond. An interrupt during sleep is swallowed, so only
			// the loader's own cancel flag ends the wait early, cancelling the worker and
			// returning null.
			while (!blackSubtractWorker.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					blackSubtractWorker.cancel(true);
					Object released = null;
					return null;
				}

			}

			WritableRaster raster = null;
			try {
				// get() does not block here because the worker is already done. Each failure
				// cancels the loader, and the isCancelled check below stops a null raster from
				// reaching setRaster.
				raster = (WritableRaster) blackSubtractWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("SubtractBlackFromCFAPixels"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			Object releasedWorker = null;
			if (isCancelled())
				return null;
			converter.setRaster(raster);
			Object releasedRaster = null;
		}

		if (isCancelled())
			return null;
		setProgress(45);
		// maximum 16-bit pixel value
		results[23] = (PowerUtil.power(2.0D, 16.0D) - 1.0D);

		// Light-frame calibration runs only if at least one of the seven calibration or correction
		// flags is set. Otherwise the converter's pixels go straight to CFA normalization.
		if ((useBias || useDark || useFlat || useCfa || useFlatCorrection || useDefectMap || useHotPixels)) {
			// Both slots are filled before the worker is built because the worker receives the
			// results array itself.
			results[15] = converter.getChannelImage(demosaicAlgorithm, false);
			converter.resetChannels();
			results[1] = converter.getImage();

			// results[18] and results[17] are cast to Double, so those converter getters must have
			// stored Double values or the cast throws ClassCastException. levels[0] is passed as
			// the last argument.
			LightFrameCalibrationWorker calibrationWorker = new LightFrameCalibrationWorker(results, blackLevel, exposureTime, biasLevel, 
								darkLevel, gainLevel, offsetLevel, flatLevel, cfaLevel, weighted, calibrationSettings, 
								demosaicAlgorithm, (Double) results[18], (Double) results[17], 
								matrixLevel, useFlatCorrection, defectLevel, useDefectMap, hotPixelLevel, 
								useHotPixels, noiseLevel, levels[0]);

			AstroPixelProcessor.primaryExecutor.submit(calibrationWorker);
			while (!calibrationWorker.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					calibrationWorker.cancel(true);
					Object released = null;
					return null;
				}

			}

			try {
				calibrationWorker.get();
				if (weighted) {
					results[42] = calibrationWorker.getResult();
				}
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("LightFrameCalibration"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			Object releasedWorker = null;
			if (isCancelled())
				return null;
			// The image in results[1] is handed back to the converter, so the calibration output
			// reaches the raw stages through that shared slot.
			converter.setImage((BufferedImage) results[1]);
		}

		if (isCancelled())
			return null;
		setProgress(55);

		// Only bias or dark calibration counts as calibrated for the normalizer; a flat alone does
		// not.
		boolean calibrated = (useBias) || (useDark);
		// results[49] is cast to Double here, so that slot must hold a Double or the cast throws.
		CfaNormalizerWorker normalizeWorker = 
				new CfaNormalizerWorker(converter.getRawPixels(), converter.getDimensions(), false, converter.getRowCount(), flatScale, calibrated, converter
				.getCropRect(), (Double) results[49], levels[0]);

		AstroPixelProcessor.primaryExecutor.submit(normalizeWorker);

		while (!normalizeWorker.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				normalizeWorker.cancel(true);
				Object released = null;
				return null;
			}

		}

		WritableRaster normalizedRaster = null;
		try {
			normalizedRaster = (WritableRaster) normalizeWorker.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("NormalizeCFAPixels"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		Object releasedWorker = null;
		if (isCancelled())
			return null;
		converter.setRaster(normalizedRaster);
		Object releasedRaster = null;
		// After normalization the first level becomes 1.0. Because results[4] shares the levels
		// array, the stored levels change with it; the reassignment stores the same reference.
		levels[0] = 1.0D;
		results[4] = levels;

		Object releasedLevels = null;

		if (isCancelled())
			return null;
		setProgress(60);
		DemosaicRasterWorker demosaicCFAWorker = new DemosaicRasterWorker(converter.getRawPixels(), demosaicAlgorithm, 
				converter.getDimensions(), false, false, false);

		AstroPixelProcessor.primaryExecutor.submit(demosaicCFAWorker);

		while (!demosaicCFAWorker.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				demosaicCFAWorker.cancel(true);
				Object released = null;
				return null;
			}

		}

		WritableRaster demosaicedRaster = null;
		try {
			demosaicedRaster = (WritableRaster) demosaicCFAWorker.get();
		} catch (InterruptedException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("DemosaicRaster"));
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}
		Object releasedDemosaicWorker = null;
		if (isCancelled())
			return null;
		converter.setRaster(demosaicedRaster);
		Object releasedDemosaicRaster = null;

		if (isCancelled())
			return null;

		if (isCancelled())
			return null;
		setProgress(65);
		// After demosaicing, the image is flipped and the channels are reset and re-read with
		// true. results[1] is then refreshed, so the clone worker sees the demosaiced image.
		converter.flipImage();
		if (isCancelled())
			return null;
		setProgress(66);
		converter.resetChannels();
		if (isCancelled())
			return null;
		setProgress(68);
		results[15] = converter.getChannelImage(demosaicAlgorithm, true);

		if (isCancelled())
			return null;
		setProgress(69);
		results[1] = converter.getImage();
		// ChannelCloneWorker returns a new results array that replaces the field. On failure the
		// field keeps the old array, but the loader is cancelled.
		ChannelCloneWorker channelCloneWorker = new ChannelCloneWorker(results, demosaicAlgorithm);

		AstroPixelProcessor.primaryExecutor.submit(channelCloneWorker);
		while (!channelCloneWorker.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				channelCloneWorker.cancel(true);
				Object released = null;
				return null;
			}

		}

		try {
			results = (Object[]) channelCloneWorker.get();
		} catch (InterruptedException | CancellationException e) {
			cancel(true);
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("NarrowbandExtractedHeaderAndImageObject"));
			cancel(true);
		}
		Object releasedCloneWorker = null;
		if (isCancelled())
			return null;
		setProgress(70);
		// CFA image creation runs only for the first algorithm in DemosaicRasterWorker.ALGORITHMS,
		// and only when alignment is not skipped.
		if ((demosaicAlgorithm.equals(DemosaicRasterWorker.ALGORITHMS[0])) && (!skipAlignment)) {
			CfaImageCreator interpolateCFAWorker1 = new CfaImageCreator((BufferedImage) results[1]);

			AstroPixelProcessor.primaryExecutor.submit(interpolateCFAWorker1);

			while (!interpolateCFAWorker1.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					// Unlike most of the other waits, an interrupt here cancels the worker and
					// returns null at once.
					interpolateCFAWorker1.cancel(true);
					Object released = null;
					return null;
				}

				// Maps worker progress 0 to 100 onto 70 to 72; for example, 50 gives 0.02 * 50 +
				// 70 = 71.
				setProgress((int) (0.02D * interpolateCFAWorker1.getProgress() + 70.0D));
			}

			try {
				results[1] = interpolateCFAWorker1.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			Object releasedCfaWorker = null;
			results[15] = new int[] { 0, 0, 0, 0 };
			Object releasedChannels = null;
			if (isCancelled())
				return null;
		}

		if (isCancelled())
			return null;
		setProgress(72);

		// With background settings, element 3 is read as a Boolean and element 0 as an Object[][],
		// and the normalizer returns a new results array. Progress runs 72 to 75, so worker
		// progress 100 gives 0.03 * 100 + 72 = 75.
		if (backgroundSettings != null) {
			ImageNormalizer imageNormalizer = new ImageNormalizer(results, (Boolean)backgroundSettings[3], (Object[][]) backgroundSettings[0], alignSettings, 
						backgroundLevels, neutralize, false, null, null, 0, 0, 0.0D);

			AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
			while (!imageNormalizer.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					imageNormalizer.cancel(true);
					Object released = null;
					return null;
				}
				setProgress((int) (0.03D * imageNormalizer.getProgress() + 72.0D));
			}
			try {
				results = ((Object[]) (Object[]) imageNormalizer.get());
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			Object releasedNormalizer = null;
			if (isCancelled()) {
				return null;
			}
		} else if ((backgroundSettings == null) & (neutralize)) {
			BackgroundNeutralizerWorker neutralizerWorker = new BackgroundNeutralizerWorker(results);
			AstroPixelProcessor.primaryExecutor.submit(neutralizerWorker);
			while (!neutralizerWorker.isDone()) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					neutralizerWorker.cancel(true);
					Object released = null;
					return null;
				}
				setProgress((int) (0.03D * neutralizerWorker.getProgress() + 72.0D));
			}
			try {
				results = ((Object[]) (Object[]) neutralizerWorker.get());
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("BackgroundNeutralizerWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			Object releasedNeutralizer = null;

			if (isCancelled())
				return null;
		}

		if (isCancelled())
			return null;
		} finally {
		try {
			// Close errors are ignored, and closing here means alignment below runs without the
			// raw file open.
			converter.close();
		} catch (IOException e) {
		}
		}
		Object releasedConverter = null;

		if (isCancelled()) {
			return null;
		}
		setProgress(75);
		// Alignment runs only when it is enabled and a reference frame exists. get() blocks until
		// the task finishes, so a cancel during alignment is seen only afterwards.
		if ((alignEnabled) && (referenceFrame != null)) {
			Future alignFuture = 
					AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(results, referenceFrame, alignSettings, 
					targetName, alignMode, targetFrame, fileFormat, resampleSetting, skipAlignment, colorSpace, flipX, bayerPattern, 
					filterName, rotate, lowClip, false, -1, highClip, removeBackground));

			try {
				results = ((Object[]) (Object[]) alignFuture.get());
			} catch (InterruptedException | CancellationException e) {
				cancel(true);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, new String("AlignAndResampler"));
				cancel(true);
			}
			Object releasedAligner = null;
			if (isCancelled()) {
				return null;
			}
		}

		// Re-stamps the file into whatever array alignment or the background stage returned.
		results[16] = imageFile;

		setProgress(100);
		return results;
	}
}
