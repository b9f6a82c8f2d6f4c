/*
 * Turns one raw camera file into a processed image record held in a shared `settings` array. A
 * `CanonCr2Reader` opens and decodes the file, and its metadata is copied into fixed `settings`
 * slots. The pixels then pass through a chain of workers on `AstroPixelProcessor.primaryExecutor`:
 * black-level subtraction, optional light-frame calibration, CFA normalization, demosaicing,
 * colour-matrix RGB conversion, a drizzle clone step, optional CFA image creation, then either
 * image normalization or background neutralization, and optionally alignment. Each worker's result
 * is written back into the reader or replaces `settings`, and the failure flag is checked between
 * steps so any failure ends the run with null. Progress rises through fixed percentages to 100,
 * and the finished array goes through `prepareTask`.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.demosaic.NormalizeCFAWorker;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.CanonCr2Reader;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
 * Loads a raw frame, calibrates, normalizes and debayers it, and optionally
 * normalizes the background and aligns the result.
 */
final class CalibratedRawLoader extends ImageLoadTask2 {

    /**
     * Forwards every argument unchanged to `ImageLoadTask2`; this class keeps no state of its own,
     * and `compute` reads only fields and `settings` inherited from the base class.
     */
    public CalibratedRawLoader(final File file, final double exposureTime, final double gain, final double offset,
            final boolean storeDark, final String bayerPattern, final String cfa, final boolean storeFlat, 
			final boolean cosmeticCorrection, final boolean saveDebayeredOnly, final File biasFile, 
			final String sensorType, final boolean transposeImg, final File saveDirectory, final String filename, 
			final boolean rawHasAlpha, final File flatFile, final String exposureTagRaw, final boolean darkWasRotated, 
			final File darkFile, final String rawDateTag, final boolean invertLocal,
			final Object[][][] params, final int rawBitDepth, final Object[] weights, final String rawExposureTag, 
			final String rawTargetTag, final boolean rawIsLinear, final boolean storeFile, final boolean biasAvailable, final double linearUpper, 
			final double outputUpper, final String fitsDate, final boolean darkIsTrusted, final String rawTelescopeTag, final String rawFitsTag, 
			final String rawLensTag, final String rawDescription, final String folderPath, final boolean transposeData, final double gamma, 
			final String eol, final boolean rawFlatAlpha,
			final double[] flatScaleFactors, final boolean flatIsTrusted, final double[][] flatBrightness, final double[][] drizzleFrames,
			final boolean brightnessLocal, final double rotationLocal, final boolean saveDebayered, final double starDetectMode, 
			final boolean doRescale, final double rescaleLocal, final boolean biasRotate) {
        super(file, exposureTime, gain, offset, storeDark, bayerPattern, cfa, storeFlat, cosmeticCorrection, 
				saveDebayeredOnly, biasFile, sensorType, transposeImg, saveDirectory, filename, rawHasAlpha, flatFile, 
				exposureTagRaw, darkWasRotated, darkFile, rawDateTag, invertLocal, params,
				rawBitDepth, weights, rawExposureTag, rawTargetTag, rawIsLinear, storeFile, biasAvailable, linearUpper, outputUpper,
				fitsDate, darkIsTrusted, rawTelescopeTag, rawFitsTag, rawLensTag, rawDescription, folderPath, transposeData, gamma, 
				eol, rawFlatAlpha, flatScaleFactors,flatIsTrusted,flatBrightness,drizzleFrames,
				brightnessLocal, rotationLocal, saveDebayered, starDetectMode, doRescale, rescaleLocal, biasRotate);
    }

    @Override
    public Object[] compute() {
        // A task already marked failed does no work at all, not even opening the file.
        if (this.isFailed()) {
            return null;
        }

        // The input inputFile is stored before any worker runs. It is stored again at the end because
        // settings can be replaced.
        settings[16] = inputFile;
        // Slot 2 holds a placeholder of 1 until the reader's ISO value replaces it further down.
        settings[2] = 1;

        // `lastPercent` remembers the last value sent to the progress bar. Each milestone is sent
        // only if it differs from that value and the shared throttle allows an update. A milestone
        // refused by the throttle is simply skipped, and the bar stays at the older value until a
        // later step gets through.
        int lastPercent = 1;
        progress.setProgress(lastPercent);

        final CanonCr2Reader reader = new CanonCr2Reader();

        try {
            // An open failure is reported in a dialog and turns into the failure flag instead of
            // an exception; the check right below then returns before the `try` whose `finally`
            // releases the reader.
            reader.open(inputFile);
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("CanonCr2Reader"));
            this.setFailed(true);
        }

        if (this.isFailed()) {
            return null;
        }
        // Everything from here to the metadata and pixel steps runs inside this `try`, so each
        // `return null` below still passes through the `finally` that releases the reader.
        try {

        final int PERCENT5 = 5;
        if (PERCENT5 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT5;
            progress.setProgress(lastPercent);
        }


        try {
            // The reader's description goes into slot 0. An `IOException` here is handled like the
            // open failure: dialog, failure flag, then return.
            settings[0] = reader.getDescription();
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("CanonCr2Reader"));
            this.setFailed(true);
        }

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT10 = 10;
        if (PERCENT10 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT10;
            progress.setProgress(lastPercent);
        }
        // Metadata has to be loaded before the getters below, which copy exposure time, f-number,
        // camera model, lens, active area and the detected CFA pattern into slots 17 to 22.
        reader.loadMetadata();
        settings[17] = reader.getExposureTime();
        settings[18] = reader.getFNumber();
        settings[19] = reader.getCameraModel();
        settings[20] = reader.getLensName();
        settings[21] = reader.getActiveArea();
        settings[22] = reader.detectPattern();

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT13 = 13;
        if (PERCENT13 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT13;
            progress.setProgress(lastPercent);
        }

        settings[3] = reader.getColorSpaceName();

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT15 = 15;
        if (PERCENT15 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT15;
            progress.setProgress(lastPercent);
        }

        settings[2] = reader.getIso();

        if (this.isFailed()) {
            return null;
        }

        try {
            // Decoding fills the reader's raster, which every later pixel step reads through
            // `getRaster`; nothing below can run without it.
            reader.decodeRaw(targetName, true);
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("CanonCr2Reader"));
            this.setFailed(true);
        }

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT30 = 30;
        if (PERCENT30 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT30;
            progress.setProgress(lastPercent);
        }
        // White balance uses the exposure, gain, bias level and dark-frame flag held by the base
        // task.
        reader.applyWhiteBalance(exposureSeconds, gainFactor, biasLevel, useDarkFrame);

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT35 = 35;
        if (PERCENT35 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT35;
            progress.setProgress(lastPercent);
        }
        // After normalizing, the reader's scale array is stored in slot 4. The same array object
        // is changed again after CFA normalization, so slot 4 shows that later change too.
        reader.normalize(false);
        final double[] scalingFactorsRaw = reader.getNormalizationScales();
        settings[4] = scalingFactorsRaw;

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT40 = 40;
        if (PERCENT40 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT40;
            progress.setProgress(lastPercent);
        }

		// Subtract the black level from the CFA pixels
        final int blackLevelRaw = reader.getBlackLevel();
        // A black level of zero would subtract nothing, so the worker is skipped and the raster is
        // left as decoded.
        if (blackLevelRaw != 0) {
			NormalizeShortCFAWorker2 subtractWorker = new NormalizeShortCFAWorker2(
				reader.getRaster(), blackLevelRaw
			);
            AstroPixelProcessor.primaryExecutor.submit(subtractWorker);

            // Waits by polling every millisecond instead of blocking, so a failure flag set
            // elsewhere can cancel the worker and stop the task. An interrupt during the sleep is
            // swallowed and the loop keeps polling.
            while (!subtractWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException we) {
                }

                if (this.isFailed()) {
                    subtractWorker.cancel(true);
                    subtractWorker = null;
                    return null;
                }
            }

            WritableRaster temp = null;
            try {
                // The worker is done at this point, so `get` returns at once. Interruption,
                // cancellation and execution errors all become the failure flag, and only
                // execution errors show a dialog.
                temp = (WritableRaster) subtractWorker.get();
            } catch (InterruptedException ex) {
                this.setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("SubtractBlackFromCFAPixels"));
                this.setFailed(true);
            } catch (CancellationException ce) {
                this.setFailed(true);
            }
            subtractWorker = null;

            if (this.isFailed()) {
                return null;
            }
            // The subtracted raster replaces the reader's raster, so the steps that follow work on
            // black-subtracted data.
            reader.setRaster(temp);
            temp = null;
        }

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT45 = 45;
        if (PERCENT45 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT45;
            progress.setProgress(lastPercent);
        }
        // Slot 23 holds the largest 16-bit value: 2^16 - 1 = 65535.
        settings[23] = PowerUtil.power(2.0, 16.0) - 1.0;

        // The non-short-circuit `|` evaluates every flag, but because all operands are booleans
        // the result matches `||`: calibration runs when any one of them is true.
        if (autoStretch | useFlatFrame | useCosmeticCorrection | overwrite | flip | flip | denoise) {
            // An uncropped crop area (flag false) and an RGB image are prepared first, because the
            // calibrator reads its input image and crop from `settings`.
            settings[15] = reader.computeCropArea(filterName, false);
            reader.createRgbImage();
            settings[1] = reader.getImage();
            LightFrameCalibrator calibrator = new LightFrameCalibrator(settings, darkFile, targetName, flatFile,
							sensorType, flatFile, binning, biasFile, colorSpace, saveOutput, weights, 
							filterName, (Double) settings[18], (Double) settings[17], clipping, flip,
							rotationAngle, flip, sharpenAmount, denoise, gamma, scalingFactorsRaw[0]);
            // Unlike the other workers, calibration is awaited with a blocking `get`, so a failure
            // flag set during calibration is only seen once it has finished.
            final Future<?> future = AstroPixelProcessor.primaryExecutor.submit(calibrator);
            try {
                future.get();

                // Calibration scale factors are kept in slot 42 only when `saveOutput` is set;
                // otherwise that slot is left unchanged.
                if (saveOutput) {
                    settings[42] = calibrator.getScaleFactors();
                }
            } catch (final InterruptedException | CancellationException nt) {
                this.setFailed(true);
            } catch (final ExecutionException et) {
                ModuleErrorDialog.showModuleError(et, new String("LightFrameCalibration"));
                this.setFailed(true);
            }
            calibrator = null;

            if (this.isFailed()) {
                return null;
            }

            // The calibrator may have put a new image in slot 1, so the reader takes its image
            // back from there.
            reader.setImage((BufferedImage) settings[1]);
        }

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT55 = 55;
        if (PERCENT55 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT55;
            progress.setProgress(lastPercent);
        }
        boolean isLightFrame = false;
        // Light-frame handling in the normalization worker is tied to autoStretch or
        // useFlatFrame.
        if (this.autoStretch || useFlatFrame) {
            isLightFrame = true;
        }
		// Slot 49 must hold a `Double` here or the cast throws. The first raw scale factor is
		// passed to the worker before it is reset below.
		NormalizeCFAWorker normalizeWorker = new NormalizeCFAWorker(
			reader.getRaster(), reader.getPattern(), false, reader.getGains(), useDarkFrame, 
			isLightFrame, reader.getMeasuredBlackLevel(), (Double) settings[49], scalingFactorsRaw[0]
		);
        AstroPixelProcessor.primaryExecutor.submit(normalizeWorker);

        while (!normalizeWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException we) {
            }

            if (this.isFailed()) {
                normalizeWorker.cancel(true);
                normalizeWorker = null;
                return null;
            }
        }

        WritableRaster resultRaster = null;
        try {
            resultRaster = (WritableRaster) normalizeWorker.get();
        } catch (InterruptedException ex) {
            this.setFailed(true);
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("NormalizeCFAPixels"));
            this.setFailed(true);
        } catch (CancellationException ce) {
            this.setFailed(true);
        }
        normalizeWorker = null;

        if (this.isFailed()) {
            return null;
        }
        // The normalized raster becomes the reader's raster for demosaicing.
        reader.setRaster(resultRaster);
        resultRaster = null;
        // Once normalization has used the first scale factor, it is set to 1.0 in the shared
        // array. The array goes back into slot 4, so anything reading that slot later sees 1.0.
        scalingFactorsRaw[0] = 1.0;
        settings[4] = scalingFactorsRaw;

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT60 = 60;
        if (PERCENT60 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT60;
            progress.setProgress(lastPercent);
        }
        // The demosaic mode comes from `filterName` and the CFA pattern from the reader. The
        // result is a demosaiced raster that replaces the CFA raster.
        DemosaicWorker demosaicWorker = new DemosaicWorker(reader.getRaster(), filterName, reader.getPattern(),
			   false, false, false);
        AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);

        while (!demosaicWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException we) {
            }

            if (this.isFailed()) {
                demosaicWorker.cancel(true);
                demosaicWorker = null;

                return null;
            }
        }
        try {
            resultRaster = (WritableRaster) demosaicWorker.get();
        } catch (final InterruptedException ex) {
            this.setFailed(true);
        } catch (final ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("DemosaicRaster"));
            this.setFailed(true);
        } catch (final CancellationException ce) {
            this.setFailed(true);
        }
        demosaicWorker = null;

        if (this.isFailed()) {
            return null;
        }

        reader.setRaster(resultRaster);
        resultRaster = null;

        if (this.isFailed()) {
            return null;
        }


        if (this.isFailed()) {
            return null;
        }
        final int PERCENT65 = 65;
        if (PERCENT65 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT65;
            progress.setProgress(lastPercent);
        }
        // The colour matrix has to be chosen before `createRgbImage`, which builds the RGB image
        // from the demosaiced raster.
        reader.selectColorMatrix();
        if (this.isFailed()) {
            return null;
        }

        final int PERCENT66 = 66;
        if (PERCENT66 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT66;
            progress.setProgress(lastPercent);
        }
        reader.createRgbImage();
        if (this.isFailed()) {
            return null;
        }

        final int PERCENT68 = 68;
        if (PERCENT68 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT68;
            progress.setProgress(lastPercent);
        }
        // This time the crop area is computed with `true`, after demosaicing, and it overwrites
        // the value set in the calibration branch.
        settings[15] = reader.computeCropArea(filterName, true);
        if (this.isFailed()) {
            return null;
        }
        final int PERCENT69 = 69;
        if (PERCENT69 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT69;
            progress.setProgress(lastPercent);
        }
        settings[1] = reader.getImage();

        // The drizzle worker returns a whole new `settings` array, which replaces the local one. A
        // null result counts as failure in the check below.
        final DrizzleCloneWorker drizzleWorker = new DrizzleCloneWorker(settings, filterName);
        AstroPixelProcessor.primaryExecutor.submit(drizzleWorker);
        while (!drizzleWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException we) {
            }

            if (this.isFailed()) {
                drizzleWorker.cancel(true);

                return null;
            }
        }

        try {
            settings = (Object[]) drizzleWorker.get();
        } catch (InterruptedException | CancellationException ct) {
            this.setFailed(true);
        } catch (final ExecutionException et) {
            ModuleErrorDialog.showModuleError(et, new String("NarrowbandExtractedHeaderAndImageObject"));
            this.setFailed(true);
        }

        if (this.isFailed() || settings == null) {
            return null;
        }

        final int PERCENT70 = 70;
        if (PERCENT70 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT70;
            progress.setProgress(lastPercent);
        }
        // A CFA image is built only for the first demosaic mode, and only when hasMask is
        // false.
        if (filterName.equals(DemosaicWorker.demosaicModes[0]) && !hasMask) {
            final CfaImageCreator creator = new CfaImageCreator((BufferedImage) settings[1]);
            AstroPixelProcessor.primaryExecutor.submit(creator);
            while (!creator.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException ie) {
                    creator.cancel(true);

                    return null;
                }
                // The creator's 0 to 100 progress is mapped into the 70 to 72 band. For example,
                // 50 gives (int)(70 + 1.0) = 71.
                final int currentProgress = (int) (70.0 + creator.getProgress() * 0.02);
                if (currentProgress != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    lastPercent = currentProgress;
                    progress.setProgress(lastPercent);
                }
            }
            try {
                settings[1] = creator.get();
            } catch (final InterruptedException ex) {
                this.setFailed(true);
            } catch (final ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                this.setFailed(true);
            } catch (final CancellationException ce) {
                this.setFailed(true);
            }
            // The CFA image replaces the crop with all zeros in slot 15.
            settings[15] = new int[]{0, 0, 0, 0};

            if (this.isFailed()) {
                return null;
            }
        }

        if (this.isFailed()) {
            return null;
        }

        final int PERCENT72 = 72;
        if (PERCENT72 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT72;
            progress.setProgress(lastPercent);
        }

        // When frame data is present, the normalizer is given `settings` and returns a new array.
        // Its progress maps into 72 to 75, so 100 gives 72 + 3 = 75.
        if (frameData != null) {
            final ImageNormalizer normalizer = new ImageNormalizer(
                settings, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex,
				stretchMode, linear, false, null, null, 0, 0, 0.0
            );
            AstroPixelProcessor.primaryExecutor.submit(normalizer);

            while (!normalizer.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException we) {
                    normalizer.cancel(true);

                    return null;
                }
                final int currentProgress = (int) (72.0 + normalizer.getProgress() * 0.03);
                if (currentProgress != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    lastPercent = currentProgress;
                    progress.setProgress(lastPercent);
                }
            }
            try {
                settings = (Object[]) normalizer.get();
            } catch (final InterruptedException ex) {
                this.setFailed(true);
            } catch (final ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                this.setFailed(true);
            } catch (final CancellationException ce) {
                this.setFailed(true);
            }

            if (this.isFailed()) {
                return null;
            }
        } else if (((frameData == null ? 1 : 0) & (linear ? 1 : 0)) != 0) {
            final BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(settings);
            final Future<?> future = AstroPixelProcessor.primaryExecutor.submit(neutralizer);

            while (!future.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException nr) {
                }

                if (this.isFailed()) {
                    future.cancel(true);
                    return null;
                }
                // Progress is read from the neutralizer's own progress object. The neutralizer
                // works on `settings` in place, and its future yields no replacement array.
                final int currentProgress = (int) (72.0 + neutralizer.progress.getProgress() * 0.03);
                if (currentProgress != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    lastPercent = currentProgress;
                    progress.setProgress(lastPercent);
                }
            }

            try {
                future.get();
            } catch (final InterruptedException | CancellationException ct) {
                this.setFailed(true);
            } catch (final ExecutionException et) {
                ModuleErrorDialog.showModuleError(et, "BackgroundNeutralizerWorker");
                this.setFailed(true);
            }

            if (this.isFailed()) {
                return null;
            }
        }
        if (this.isFailed()) {
            return null;
        }
        // By now the image and metadata have been copied into settings, and no later step uses
        // the reader. It is released here, and on every earlier way out.
        } finally {
        try {
            // Releasing the reader frees its decoded data. A failure while releasing is ignored,
            // so it can neither hide an earlier result nor cause a failure of its own.
            reader.release();
        } catch (IOException ex) {
        }
        }

        // The failure flag is checked again here because the `finally` runs on every exit from the
        // `try`, including exits after a failure.
        if (this.isFailed()) {
            return null;
        }

        final int PERCENT75 = 75;
        if (PERCENT75 != lastPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            lastPercent = PERCENT75;
            progress.setProgress(lastPercent);
        }
        // Alignment runs only when `overwrite` is set and frame data exists. It is awaited with a
        // blocking `get`, and its result replaces `settings`.
        if (overwrite && frameData != null) {
            final Future<?> future
                = AstroPixelProcessor.primaryExecutor.submit(
                new AlignmentTask(
                    settings, frameData, frameIndex, pathPrefix, demosaicMode, enabled, rotationAngle,
                    label, hasMask, sharpenAmount, linear, headerText, comment, calibrated,
                    threshold, false, -1, kernel, matrix
                )
                );
            try {
                settings = (Object[]) future.get();
            } catch (final InterruptedException | CancellationException ct) {
                this.setFailed(true);
            } catch (final ExecutionException et) {
                ModuleErrorDialog.showModuleError(et, new String("AlignAndResampler"));
                this.setFailed(true);
            }

            if (this.isFailed()) {
                return null;
            }
        }

        // The settings array may have been replaced by the drizzle, normalizer or alignment
        // worker, so the input inputFile is stored again on the array that is actually returned.
        settings[16] = inputFile;

        // The final 100 percent is set directly, bypassing the throttle, so the bar always ends
        // full on success.
        progress.setProgress(100);

        // `useFlatFrame` and the final `settings` array decide what `prepareTask` returns to the
        // caller.
        return prepareTask(useFlatFrame, settings);
    }

    @Override
    public Object call() {
        return compute();
    }
}
