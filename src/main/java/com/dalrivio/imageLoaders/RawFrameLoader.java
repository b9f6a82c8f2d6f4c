/*
 * Decodes a RAW/DNG frame with LibRawConverter and fills the inherited settings array slot by slot
 * before handing it to prepareTask. compute runs a fixed chain of steps: open the file, read its
 * header and check status, then unpack with dimensions, exposure, gain and camera details. Next
 * come CFA pattern, channel count, pixel processing and white balance, then an optional
 * black-level pass and an optional LightFrameCalibrator pass. It finishes with metadata, the image
 * array, ImageNormalizer or BackgroundNeutralizer, and CfaImageCreator. isFailed is checked
 * between steps, and a set failure flag makes it return null. Progress rises through fixed
 * checkpoints gated by AstroPixelProcessor.progressThrottle, and each helper task runs on the
 * primary executor while this thread waits.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.exceptionHandlers.LibRawErrorReporter;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.LibRawConverter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Declares no state of its own; settings, progress and the flags read in compute all come from
 * ImageLoadTask2.
 */
public class RawFrameLoader extends ImageLoadTask2 {

    /**
     * Forwards every argument to ImageLoadTask2 unchanged and in the same order.
     */
    public RawFrameLoader(File inputFile, double rValue, double gValue, double bValue,
                          boolean biasEnabled, String biasFilterName, String biasQuality,
                          boolean darkEnabled, boolean flatEnabled,
                          boolean cosmeticEnabled, File flatFile, String flatFilterName,
                          boolean matchedCalEnabled, File biasSubtractFile,
                          String biasSubtractFilterName, boolean bayered, File darkSubtractFile,
                          String darkSubtractFilterName, boolean demosaic, File cosmeticFile,
                          String cosmeticFilterName, boolean stretch,
                          Object[][][] frameToMatch, int indexToMatch, Object[] matchedParams,
                          String astroMode, String modeType, boolean savePreviewFile, boolean debayer,
                          boolean calibrateImages, double sharpen, double denoise,
                          String rejectionMask, boolean maskLoaded, String stackMode,
                          String alignMode, String blurName, String blurMode, String compositionMode,
                          boolean blurEnabled, double blurX, String settingsKey,
                          boolean correctionEnabled, double[] correctionMultipliers,
                          boolean neutralizeMode, double[][] referenceMatrix, double[][] frameMatrix,
                          boolean gammaEnabled, double gammaValue, boolean sharpenEnabled,
                          double sharpenValue, boolean denoiseEnabled, double denoiseValue,
                          boolean lightEnabled) {
        super(inputFile, rValue, gValue, bValue, biasEnabled, biasFilterName,
                biasQuality, darkEnabled, flatEnabled,
                cosmeticEnabled, flatFile, flatFilterName,
                matchedCalEnabled, biasSubtractFile,
                biasSubtractFilterName, bayered, darkSubtractFile,
                darkSubtractFilterName, demosaic, cosmeticFile,
                cosmeticFilterName, stretch,
                frameToMatch, indexToMatch, matchedParams,
                astroMode, modeType, savePreviewFile, debayer,
                calibrateImages, sharpen, denoise,
                rejectionMask, maskLoaded, stackMode,
                alignMode, blurName, blurMode, compositionMode,
                blurEnabled, blurX, settingsKey,
                correctionEnabled, correctionMultipliers,
                neutralizeMode, referenceMatrix, frameMatrix,
                gammaEnabled, gammaValue, sharpenEnabled,
                sharpenValue, denoiseEnabled, denoiseValue,
                lightEnabled);
    }
    /**
     * The main background task of this loader.
     * @return  the prepared frame bundle, or null when loading failed or was cancelled.
     */
    @Override
    public Object[] compute() {
        Object[] frameBundle;
        // A loader already marked failed returns null before any converter is created.
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        // Slot 16 is written here and again after the converter is released, because settings may
        // by then be a different array.
        settings[16] = inputFile;
        // Slot 2 starts at 1 and is replaced by the converter's channel count once that is known.
        settings[2] = 1;
        int currentRatio = 1;
        // nextRatio is the last value actually published; later checkpoints are compared against
        // it.
        int nextRatio = currentRatio;
        progress.setProgress(currentRatio);
        // Loads the RAW/DNG file
        LibRawConverter converter = new LibRawConverter();
        // This try has only a finally, so every return inside it and any exception it lets through
        // still finish and close the converter.
        try {
        converter.load(inputFile);
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        // A checkpoint is published only if it differs from nextRatio and the throttle allows an
        // update. When the throttle refuses, nextRatio stays at 1, so the next checkpoint of 10 is
        // still compared with 1 and can be published.
        int nextProgress = 5;
        int elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        settings[0] = converter.getHeader();
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 10;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // Check opened status
        int openStatus = converter.getStatus();
        // A nonzero open status is reported with the file and the status, the loader is marked
        // failed, and both return paths give null.
        if (openStatus != 0)
        {
            LibRawErrorReporter.buildReadErrorArea(inputFile, openStatus, false);
            setFailed(true);
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
            frameBundle = null;
            return frameBundle;
        }
        // Unpack the RAW/DNG file data
        converter.unpack();
        try  {
            // getDimensions may throw IOException; it is reported with the fixed code 50 in place
            // of a converter status.
            settings[21] = converter.getDimensions();
        }
        catch (IOException ioException) {
            LibRawErrorReporter.buildReadErrorArea(inputFile, 50, false);
            setFailed(true);
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
            frameBundle = null;
            return frameBundle;
        }
        // Exposure in slot 17 and gain in slot 18 are later cast to Double for
        // LightFrameCalibrator, so they must be Double-compatible.
        settings[17] = converter.getExposure();
        settings[18] = converter.getGain();
        settings[19] = converter.getCameraMake();
        settings[20] = converter.getCameraModel();
        settings[22] = converter.getCameraInfo();
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 13;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        settings[3] = converter.getCfaPattern();
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 15;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        settings[2] = converter.getChannelCount();
        if (isFailed())
        {
            frameBundle = null;
            return frameBundle;
        }
        int returnCode;
        // processes the image pixel data
        boolean partialDebayer = false;
        boolean cropEnabled = false;
        // The pixel data is processed with the inherited targetName, without partial debayering or
        // cropping.
        returnCode = converter.processImage(targetName, partialDebayer, cropEnabled);
        // finishLoad runs before the return code is checked, so it is called whether processing
        // succeeded or not.
        converter.finishLoad();
        if (returnCode != 0)
        {
            LibRawErrorReporter.reportError(returnCode, inputFile);
            setFailed(true);
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
            frameBundle = null;
            return frameBundle;
        }
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 45;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // White balance is applied before the multipliers are read, so slot 4 holds the
        // multipliers in use after balancing.
        converter.applyWhiteBalance();
        double[] rgbMultipliers = converter.getMultipliers();
        settings[4] = rgbMultipliers;
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 52;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // Subtract Black Level values from CFA image
        int blackOffset = converter.getBlackOffset();
        // A zero black offset skips the worker and keeps the converter's current raster.
        if (blackOffset != 0) {
            NormalizeShortCFAWorker2 cfaWorker = new NormalizeShortCFAWorker2(converter.getCfaRaster(), blackOffset);
            AstroPixelProcessor.primaryExecutor.submit(cfaWorker);
            // The worker object itself is polled and queried, so the Future returned by submit is
            // not needed.
            while (!cfaWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException interruptedException) {
                    // keep polling, cancellation is checked below
                }
                // A set failure flag is the only early exit from this wait; the worker is
                // cancelled, null is returned and the finally still closes the converter.
                if (isFailed()) {
                    cfaWorker.cancel(true);
                    frameBundle = null;
                    return frameBundle;
                }
            }
            WritableRaster cfaRaster = null;
            try {
                // If this get throws, cfaRaster stays null, but the failure check after it returns
                // before the raster could be set on the converter.
                cfaRaster = (WritableRaster) cfaWorker.get();
            } catch (InterruptedException interruptedException) {
                setFailed(true);
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, new String("SubtractBlackFromCFAPixels"));
                setFailed(true);
            } catch (CancellationException cancellationException) {
                setFailed(true);
            }
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
            converter.setRaster(cfaRaster);
        }
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 58;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // Maximum 16 bit value (65535)
        settings[23] = PowerUtil.power(2.0d, 16.0d) - 1.0d;
        // The single | evaluates all seven inherited flags; if any is set, the image goes through
        // LightFrameCalibrator before the common steps.
        if (this.autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | invert) {
            // The image array is built here with its third argument true, and rebuilt with false
            // once calibration has finished.
            settings[15] = converter.buildImageArray(filterName, false, true);
            converter.prepareCfa();
            settings[1] = converter.getImage();
            // The calibrator receives the shared settings array itself; gain from slot 18 and
            // exposure from slot 17 are passed in that order, with a final factor of 1.0.
            LightFrameCalibrator calibrationTask = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, smoothing, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, denoise, denoiseAmount, invert, gamma, 1.0d);
            Future<?> calibrationFuture = AstroPixelProcessor.primaryExecutor.submit(calibrationTask);
            try {
                // Blocks until calibration ends; this stage is not polled, so isFailed is not
                // checked while it runs.
                calibrationFuture.get();
                if (smoothing) {
                    // Scale factors are stored in slot 42 only when smoothing is set; otherwise
                    // slot 42 keeps whatever it held.
                    settings[42] = calibrationTask.getScaleFactors();
                }
            } catch (InterruptedException | CancellationException ignoredException) {
                setFailed(true);
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, "LightFrameCalibration");
                setFailed(true);
            }
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
            // The calibrated image is read back from slot 1, so the calibrator must leave a
            // BufferedImage there.
            converter.setImage((BufferedImage) settings[1]);
            settings[15] = converter.buildImageArray(filterName, false, false);
        }
        settings[50] = converter.getMetadata();
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 75;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // From here the steps run whether or not calibration ran, so prepareCfa and the slot 15
        // array are redone on the converter's current image.
        converter.prepareCfa();
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 77;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        settings[15] = converter.buildImageArray(filterName, false, false);
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 80;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        settings[1] = converter.getImage();
        // A non-null extraSettings selects normalization, using its slot 3 as a Boolean and its
        // slot 0 as the frame table. Otherwise a linear load is neutralized, and a non-linear one
        // gets neither step.
        if (extraSettings != null) {
            ImageNormalizer normalizeTask = new ImageNormalizer(settings, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, profileName, linear, false, null, null, 0, 0, 0.0d);
            AstroPixelProcessor.primaryExecutor.submit(normalizeTask);
            while (!normalizeTask.isDone()) {
                try {
                    // Sleep for 1 millisecond to reduce CPU usage while polling the task.
                    Thread.sleep(1L);
                } catch (InterruptedException interruptedException) {
                    // Cancels the task immediately if the thread is interrupted
                    normalizeTask.cancel(true);
                    frameBundle = null;
                    return frameBundle;
                }
                // Normalizer progress 0 to 100 maps to 80 to 86; a reported 50 gives (int) 83.0,
                // which is 83.
                nextProgress = (int) (normalizeTask.getProgress() * 0.06d + 80.0d);
                elapsed = nextProgress - nextRatio;
                if (elapsed != 0) {
                    boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
                    if (readyStatus) {
                        nextRatio = nextProgress;
                        progress.setProgress(nextRatio);
                    }
                }
            }
            try {
                // The array returned by the normalizer replaces settings as a whole, and every
                // later step reads and writes that array.
                settings = (Object[]) normalizeTask.get();
            } catch (InterruptedException interruptedException) {
                setFailed(true);
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, new String("ImageNormalizer"));
                setFailed(true);
            } catch (CancellationException cancellationException) {
                setFailed(true);
            }
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
        } else if ((extraSettings == null) & linear) {
            // The Future's result is discarded, so the neutralizer's only effect here is whatever
            // it does to the settings array it was given.
            BackgroundNeutralizer neutralizerTask = new BackgroundNeutralizer(settings);
            Future<?> neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(neutralizerTask);
            while (!neutralizerFuture.isDone()) {
                try {
                    // Sleep for 1 millisecond to reduce CPU usage while polling the task.
                    Thread.sleep(1L);
                } catch (InterruptedException interruptedException) {
                    // keep polling, cancellation is checked below
                }
                if (isFailed()) {
                    neutralizerFuture.cancel(true);
                    frameBundle = null;
                    return frameBundle;
                }
                // Neutralizer progress 0 to 100 maps to 80 to 90; a reported 50 gives 85.
                nextProgress = (int) (neutralizerTask.progress.getProgress() * 0.1d + 80.0d);
                elapsed = nextProgress - nextRatio;
                if (elapsed != 0) {
                    boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
                    if (readyStatus) {
                        nextRatio = nextProgress;
                        progress.setProgress(nextRatio);
                    }
                }
            }
            try {
                neutralizerFuture.get();
            } catch (InterruptedException | CancellationException ignoredException) {
                setFailed(true);
            } catch (ExecutionException executionException) {
                ModuleErrorDialog.showModuleError(executionException, "BackgroundNeutralizerWorker");
                setFailed(true);
            }
            if (isFailed()) {
                frameBundle = null;
                return frameBundle;
            }
        }

        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        nextProgress = 90;
        elapsed = nextProgress - nextRatio;
        if (elapsed != 0)
        {
            boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
            if (readyStatus)
            {
                nextRatio = nextProgress;
                progress.setProgress(nextRatio);
            }
        }
        // The CFA image is built from whatever BufferedImage slot 1 holds after normalization or
        // neutralization.
        CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) settings[1]);
        AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
        while (!cfaCreator.isDone()) {
            try {
                // Sleep for 1 millisecond to reduce CPU usage while polling the task.
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                // Cancels the task immediately if the thread is interrupted
                cfaCreator.cancel(true);
                frameBundle = null;
                return frameBundle;
            }
            // Creator progress 0 to 100 maps to 90 to 98; 100 gives 98, leaving the jump to 100
            // for the end.
            nextProgress = (int) (cfaCreator.getProgress() * 0.08d + 90.0d);
            elapsed = nextProgress - nextRatio;
            if (elapsed != 0) {
                boolean readyStatus = AstroPixelProcessor.progressThrottle.allowUpdate();
                if (readyStatus) {
                    nextRatio = nextProgress;
                    progress.setProgress(nextRatio);
                }
            }
        }
        try {
            // The created image replaces slot 1; if get throws, slot 1 keeps the previous image
            // and the failure check after this block returns null.
            settings[1] = cfaCreator.get();
        } catch (InterruptedException interruptedException) {
            setFailed(true);
        } catch (ExecutionException executionException) {
            ModuleErrorDialog.showModuleError(executionException, new String("CFAImageCreator"));
            setFailed(true);
        } catch (CancellationException cancellationException) {
            setFailed(true);
        }
        // Empty preview array
        int[] previewData = new int[4];
        // This replaces the image array built earlier, so slot 15 of the bundle holds four zeros.
        settings[15] = previewData;
        if (isFailed()) {
            frameBundle = null;
            return frameBundle;
        }
        // Release converter resources, on every way out
        } finally {
        converter.finish();
        converter.close();
        }
        settings[16] = inputFile;
        // 100 is set directly, without the throttle, so completion is always shown.
        progress.setProgress(100);
        // The bundle is whatever prepareTask builds from the finished settings and the inherited
        // useFlatFrame flag.
        frameBundle = prepareTask(useFlatFrame, settings);
        return frameBundle;
    }
    @Override
    public Object call() {
        return compute();
    }
}
