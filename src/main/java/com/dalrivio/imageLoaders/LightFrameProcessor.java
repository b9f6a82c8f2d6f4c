/*
 * Turns one image file into the processed frame array that prepareTask returns, or into null on
 * failure. compute runs every stage on AstroPixelProcessor.primaryExecutor. It either blocks on
 * the stage's get or polls its isDone about once a millisecond, so that a failed flag set while
 * the stage runs can cancel it. Every stage reads and writes the same settings array by fixed slot
 * numbers, and several stages return a new array that replaces it. Progress climbs through fixed
 * percentages, and the values in between go through AstroPixelProcessor.progressThrottle. Worker
 * exceptions show a module error dialog named after the stage and then mark the task failed.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.alignment.AlignmentTask;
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

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

/**
 * Loads one light frame and fills the shared settings array slot by slot. The frame then passes
 * through calibration, channel weighting, normalization or background neutralization, and optional
 * alignment, each on its own executor from AstroPixelProcessor. Single-band CFA frames are also
 * converted to three bands, demosaiced and cropped. Any failure ends the task with null instead of
 * a result.
 */
public class LightFrameProcessor extends ImageLoadTask2 {

    /**
     * Every argument goes to the superclass constructor unchanged and in the same order. compute
     * never reads these parameter names. It reads inherited fields such as active, autoStretch,
     * extraSettings and frameData instead.
     */
    public LightFrameProcessor(File file,
                               double exposure,
                               double gain,
                               double cfaRFactor,
                               boolean longExposure,
                               String demosaicMode,
                               String bayerPattern,
                               boolean overscanCorrect,
                               boolean biasCorrect,
                               boolean debayerToBW,
                               File masterBias,
                               String pixelPattern,
                               boolean biasFrameAvailable,
                               File masterDark,
                               String flatWeighted,
                               boolean darkAvailable,
                               File masterFlat,
                               String calibrated,
                               boolean drop,
                               File masterDarkFlat,
                               String flatGamma,
                               boolean exportFits,
                               Object[][][] registrationReferenceData,
                               int index,
                               Object[] additionalData,
                               String stretchMode,
                               String outputFormat,
                               boolean overwriteOriginal,
                               boolean enableDrizzle,
                               boolean drizzleRaw,
                               double pixelScale,
                               double alignmentSearchRadius,
                               String demosaicInterpolation,
                               boolean outputDirectory,
                               String outputName,
                               String drizzleOutputSuffix,
                               String blackPointMode,
                               String imageScale,
                               String interpolationMethod,
                               boolean cosmeticCorrection,
                               double cosmeticMethod,
                               String cosmeticThreshold,
                               boolean colorCalibration,
                               double[] alignmentMatrix,
                               boolean selectedRed,
                               double[][] pixelBuffer,
                               double[][] colorWeights,
                               boolean flatFrameEnabled,
                               double filterParameter,
                               boolean enableRotation,
                               double rotationAngle,
                               boolean trimmingThreshold,
                               double useFilterBasedScaling,
                               boolean contrastFactor) {
        super(file, exposure, gain, cfaRFactor, longExposure, demosaicMode, bayerPattern, overscanCorrect, biasCorrect, debayerToBW, masterBias, pixelPattern,
                biasFrameAvailable, masterDark, flatWeighted, darkAvailable, masterFlat, calibrated, drop, masterDarkFlat, flatGamma, exportFits,
                registrationReferenceData, index, additionalData, stretchMode, outputFormat, overwriteOriginal, enableDrizzle, drizzleRaw, pixelScale, alignmentSearchRadius,
                demosaicInterpolation,  outputDirectory, outputName, drizzleOutputSuffix, blackPointMode, imageScale, interpolationMethod, cosmeticCorrection, cosmeticMethod, cosmeticThreshold,
                colorCalibration, alignmentMatrix, selectedRed, pixelBuffer, colorWeights, flatFrameEnabled, filterParameter, enableRotation, rotationAngle, trimmingThreshold, useFilterBasedScaling,
                contrastFactor) ;

    }

    /**
     * compute does all the work for one frame on the calling thread and only waits on the executor
     * stages. It returns prepareTask's result built from the final settings array. It returns null
     * when the task was already failed, the image can't be read, any stage throws, is cancelled or
     * is interrupted, or the clone stage yields no array.
     */
    @Override
    public Object[] compute() {
        // The run starts at 5 percent. oldDisplayPercent holds the last value actually shown, so
        // later steps push only a value that differs from it.
        int percentProgress = 5;
        int oldDisplayPercent = percentProgress;
        this.progress.setProgress(percentProgress);
        // A task already marked failed does no work and reports nothing beyond the 5 percent set
        // above.
        if (this.isFailed()) {
            return null;
        }
        // fill the frame details
        settings[16] = this.inputFile;  // inputFile
        // The loader is given the "PNG image" type label. Its values are copied into fixed slots:
        // 0 preview, 2 channel count, 17 exposure, 18 gain, 19 and 20 camera, 21 dimensions, 22
        // compressed. Later stages read these slot numbers, so they must not move.
        FrameDetailsLoader frameDetailsLoader = new FrameDetailsLoader();
        frameDetailsLoader.loadFrameDetails(this.inputFile, "PNG image");
        settings[0] = frameDetailsLoader.getPreviewInfo();
        settings[2] = frameDetailsLoader.getChannelCount();
        settings[17] = frameDetailsLoader.getExposure();
        settings[18] = frameDetailsLoader.getGain();
        settings[19] = frameDetailsLoader.getCameraMake();
        settings[20] = frameDetailsLoader.getCameraModel();
        settings[21] = frameDetailsLoader.getDimensions();
        settings[22] = frameDetailsLoader.getCompressed();
        // The loader is reset and its reference dropped once its values are copied, so nothing
        // keeps it alive through the long stages below.
        frameDetailsLoader.reset();
        frameDetailsLoader = null;
        // A read IOException, or no reader that fits, leaves no image: the user is warned and the
        // load fails.
        try {
            settings[1] = ImageIO.read(this.inputFile);
        }
        catch (IOException e) {
        }
        if (settings[1] == null) {
            new WarningDialog().showFileWarning(new JTextArea("This file can't be read as an image."), this.inputFile);
            this.setFailed(true);
            return null;
        }
        // The band count is read before the alpha channel is removed. A four-band image therefore
        // still counts as multi-band in the branch test below, and it takes the first path even
        // when active is set.
        int numBands = ((BufferedImage)settings[1]).getRaster().getNumBands();
        if (numBands == 4) {
            // The helper returns the array that replaces settings, so every slot read after this
            // line comes from that returned array.
            settings = ImageLoadTask2.removeAlphaChannel(settings);
        }
        // The maximum is taken after the alpha step, from whichever array settings now holds, and
        // is stored in slot 23 before either branch runs.
        double max = Statistics.maxImageValue(settings);
        settings[23] = max;
        // The non-short-circuit | still gives a plain OR here. A frame with active false always
        // takes this path, whatever its band count. An active three-band frame takes it too. Only
        // an active single-band frame reaches the CFA branch below. Example: active false with one
        // band gives true | false, so this path runs.
        if (!this.active | numBands > 1) {
            // Zero margins on all four sides. No CFA edge needs trimming on this path, so slot 15
            // tells later stages to crop nothing.
            int[] noCrop = new int[]{0, 0, 0, 0};
            settings[15] = noCrop;
            // Calibration runs when any one of the seven flags is set. If all are false, the frame
            // goes straight to channel weighting uncalibrated.
            if (this.autoStretch | this.useCosmeticCorrection | this.saveOutput | this.debayer | this.sharpen | this.denoise | this.flip) {
                // Slots 18 and 17, filled from the frame details, are cast to Double and passed in
                // that order. A slot holding another type would throw ClassCastException here
                // before the worker is submitted.
                LightFrameCalibrator worker = new LightFrameCalibrator(settings, this.biasFile, this.colorSpace, this.darkFile, this.sensorType, this.outputFile, this.formatName, this.flatFile, this.binning, this.smoothing, this.weights, this.filterName, (Double)settings[18], (Double)settings[17], this.clipping, this.sharpen, this.sharpenAmount, this.denoise, this.denoiseAmount, this.flip, this.gamma, 1.0);
                Future<?> resultx = AstroPixelProcessor.primaryExecutor.submit(worker);
                try {
                    // get blocks with no progress updates until calibration finishes. The scale
                    // factors are read only after a successful run and only when debayer is set,
                    // and they land in slot 42.
                    resultx.get();
                    if (this.debayer) {
                        settings[42] = worker.getScaleFactors();
                    }
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("LightFrameCalibration"));
                    this.setFailed(true);
                }
                resultx = null;
                if (this.isFailed()) {
                    return null;
                }
            }
            // gainFactor is passed for two consecutive parameters.
            ChannelMultiplyWorker channelMultiplyWorker = new ChannelMultiplyWorker(settings, this.exposureSeconds, this.gainFactor, this.gainFactor, this.biasLevel);
            // The Future returned by submit is not kept. The loop below polls the worker's own
            // isDone, and later calls its own cancel and get.
            AstroPixelProcessor.primaryExecutor.submit(channelMultiplyWorker);
            // Each pass sleeps about 1 ms and ignores an interrupt during the sleep. If the failed
            // flag has been set meanwhile, the worker is cancelled with interruption and the task
            // returns null at once. This is the only way a failure raised outside this thread can
            // stop this stage.
            while (!channelMultiplyWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException exceptionInstance) {}
                if (!this.isFailed()) continue;
                channelMultiplyWorker.cancel(true);
                channelMultiplyWorker = null;
                return null;
            }
            try {
                // The loop has already seen the worker finish, so get returns at once. It is
                // called to turn a worker exception or a cancellation into the failed state.
                channelMultiplyWorker.get();
            }
            catch (InterruptedException exceptionInstance) {
                this.setFailed(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                this.setFailed(true);
            }
            catch (CancellationException e) {
                this.setFailed(true);
            }
            channelMultiplyWorker = null;
            if (this.isFailed()) {
                return null;
            }
            if (this.isFailed()) {
                return null;
            }
            // The jump to 65 is shown only if the throttle allows it. When refused,
            // oldDisplayPercent keeps its old value, so the next different percentage can still be
            // shown.
            int displayPercent = 65;
            if (displayPercent != oldDisplayPercent) {
                if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
            }
            // Slot 15 is set to zero margins again so that the normalizer sees no crop.
            settings[15] = noCrop;
            // When extraSettings is present, normalization replaces background neutralization.
            // Element 3 must hold a Boolean and element 0 an Object[][], or the casts throw before
            // submission.
            if (this.extraSettings != null) {
                ImageNormalizer imageNormalizer = new ImageNormalizer(settings, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.stretchMode, this.linear, false, null, null, 0, 0, 0.0);
                AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException exceptionInstance) {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // Worker progress maps onto 65 to 72. For example, a progress of 50 gives
                    // (int)(3.5 + 65.0) = 68, which is shown only if it differs from the last
                    // value and the throttle allows it.
                    displayPercent = (int)(imageNormalizer.getProgress() * 0.07 + 65.0);
                    if (displayPercent == oldDisplayPercent) continue;
                    if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
                try {
                    // The normalizer's result becomes the new settings array. If get throws,
                    // settings keeps the array it held, and the failed check returns null anyway.
                    settings = (Object[])imageNormalizer.get();
                }
                catch (InterruptedException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
                    this.setFailed(true);
                }
                catch (CancellationException e) {
                    this.setFailed(true);
                }
                imageNormalizer = null;
                if (this.isFailed()) {
                    return null;
                }
            } else if (this.extraSettings == null & this.linear) {
                BackgroundNeutralizer neutralizerWorker = new BackgroundNeutralizer(settings);
                Future<?> neutralizerResult = AstroPixelProcessor.primaryExecutor.submit(neutralizerWorker);
                while (!neutralizerResult.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    if (this.isFailed()) {
                        neutralizerResult.cancel(true);
                        neutralizerResult = null;
                        neutralizerWorker = null;
                        return null;
                    }
                    // Progress is read from the worker's own progress field, using the same
                    // 65-to-72 mapping as the normalizer.
                    displayPercent = (int)(neutralizerWorker.progress.getProgress() * 0.07 + 65.0);
                    if (displayPercent == oldDisplayPercent) continue;
                    if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
                try {
                    // The value get returns is not kept. The call waits for completion and
                    // rethrows a worker exception as ExecutionException.
                    neutralizerResult.get();
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizer");
                    this.setFailed(true);
                }
                neutralizerResult = null;
                if (this.isFailed()) {
                    return null;
                }
            }
            if (this.isFailed()) {
                return null;
            }
            // 73 marks the end of weighting and normalization. Alignment below updates no progress
            // between here and 100.
            displayPercent = 73;
            if (displayPercent != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = displayPercent;
                this.progress.setProgress(displayPercent);
            }
            // Alignment runs only when registration is on and reference data exists. It is waited
            // on without progress updates, and its returned array replaces settings.
            if (this.overwrite && this.frameData != null) {
                // The two fixed arguments, false and -1, are passed in the same positions in both
                // branches. get blocks without polling the failed flag, so a failure elsewhere
                // can't stop alignment early.
                Future<?> alignmentResult = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, this.frameData, this.frameIndex, this.pathPrefix, this.pathSuffix, this.enabled, this.scaleFactor, this.label, this.invert, this.biasLevel, this.clipping, this.headerText, this.comment, this.calibrated, this.threshold, false, -1, this.kernel, this.matrix));
                try {
                    settings = (Object[])alignmentResult.get();
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("AlignAndResampler"));
                    this.setFailed(true);
                }
                alignmentResult = null;
                if (this.isFailed()) {
                    return null;
                }
            }
        } else if (this.active && numBands == 1) {
            // monochrome CFA data: convert to three bands, calibrate, demosaic and crop
            int imageIndex = 0;
            // RGGB is the fallback pattern whenever targetName matches none of the names checked
            // below.
            String pattern = "RGGB";
            if (this.active) {
                settings[22] = "yes";
            }
            boolean largeCfaPattern = false;
            String cfaPattern = (String)settings[22];
            if (cfaPattern.equals("yes")) {
                this.active = true;
            } else if (cfaPattern.equals("RGGB")) {
                this.active = true;
                pattern = "RGGB";
            } else if (cfaPattern.equals("GBRG")) {
                this.active = true;
                pattern = "GBRG";
            } else if (cfaPattern.equals("BGGR")) {
                this.active = true;
                pattern = "BGGR";
            } else if (cfaPattern.equals("GRBG")) {
                this.active = true;
                pattern = "GRBG";
            } else if (cfaPattern.equals("RBGGGGBRGGGGRBGG")) {
                this.active = true;
                pattern = "RBGGGGBRGGGGRBGG";
                largeCfaPattern = true;
            } else if (cfaPattern.equals("GBRGGBGRBGGRGBRG")) {
                this.active = true;
                pattern = "GBRGGBGRBGGRGBRG";
                largeCfaPattern = true;
            } else if (cfaPattern.equals("GGGGBRGGGGRBGGGG")) {
                this.active = true;
                pattern = "GGGGBRGGGGRBGGGG";
                largeCfaPattern = true;
            }
            // This branch runs only when active is true, so slot 22 was just set to "yes" and
            // the chain above leaves pattern at RGGB. The configured targetName decides the
            // pattern when it matches one of these seven, and any other value keeps RGGB. The
            // three 16-letter patterns also set largeCfaPattern, which changes both the crop
            // margins and the demosaic call.
            if (this.targetName.equals("RGGB")) {
                pattern = "RGGB";
            } else if (this.targetName.equals("GBRG")) {
                pattern = "GBRG";
            } else if (this.targetName.equals("BGGR")) {
                pattern = "BGGR";
            } else if (this.targetName.equals("GRBG")) {
                pattern = "GRBG";
            } else if (this.targetName.equals("RBGGGGBRGGGGRBGG")) {
                pattern = "RBGGGGBRGGGGRBGG";
                largeCfaPattern = true;
            } else if (this.targetName.equals("GBRGGBGRBGGRGBRG")) {
                pattern = "GBRGGBGRBGGRGBRG";
                largeCfaPattern = true;
            } else if (this.targetName.equals("GGGGBRGGGGRBGGGG")) {
                pattern = "GGGGBRGGGGRBGGGG";
                largeCfaPattern = true;
            }
            // newCropValue holds the image height here. It is reused later for the cropped height.
            int newWidth = ((BufferedImage)settings[1]).getWidth();
            int newCropValue = ((BufferedImage)settings[1]).getHeight();
            int sourceWidth = newWidth;
            int sourceHeight = newCropValue;
            // Odd sizes are trimmed to even ones, so that whole 2x2 cells fit. For example, a 4001
            // x 3001 frame gives sourceWidth 4000 and sourceHeight 3001 - 1 = 3000.
            if ((newWidth & 1) != 0) {
                sourceWidth -= 1;
            }
            if ((newCropValue & 1) != 0) {
                sourceHeight -= 1;
            }
            WritableRaster sourceRaster = ((BufferedImage)settings[1]).getRaster();
            // The converter is given the single-band raster and the chosen pattern. Its get below
            // returns the three-band raster that all later steps in this branch build on.
            MonochromeCfaToThreeBandedRasterWorker converter = new MonochromeCfaToThreeBandedRasterWorker(sourceRaster, pattern);
            AstroPixelProcessor.primaryExecutor.submit(converter);
            while (!converter.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException interruptedException) {
                }
                if (this.isFailed()) {
                    converter.cancel(true);
                    converter = null;
                    return null;
                }
                // Conversion progress maps onto 25 to 65. For example, a progress of 50 gives 25 +
                // 20 = 45, and 100 gives 65.
                int displayPercent = (int)(25.0 + 0.4 * converter.getProgress());
                if (displayPercent == oldDisplayPercent) continue;
                if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                oldDisplayPercent = displayPercent;
                this.progress.setProgress(displayPercent);
            }
            WritableRaster threeBandedRaster = null;
            try {
                // threeBandedRaster stays null if get throws, but the failed check below returns
                // before it is used.
                threeBandedRaster = (WritableRaster)converter.get();
            }
            catch (InterruptedException exceptionInstance) {
                this.setFailed(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                this.setFailed(true);
            }
            catch (CancellationException e) {
                this.setFailed(true);
            }
            converter = null;
            if (this.isFailed()) {
                return null;
            }
            // Slot 1 is cleared before the new image is built, so the old single-band image is no
            // longer held. The replacement is an sRGB image over the three-band raster, and slot 3
            // records "RGB" as its color label.
            settings[1] = null;
            settings[1] = RasterImageFactory.createSRGBImage(threeBandedRaster);
            settings[3] = "RGB";
            if (this.isFailed()) {
                return null;
            }
            // 65 marks the end of conversion. Calibration below blocks without updating progress.
            int percentProgress2 = 65;
            if (percentProgress2 != oldDisplayPercent) {
                if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    oldDisplayPercent = percentProgress2;
                    this.progress.setProgress(percentProgress2);
                }
            }
            // The crop array built with true is in slot 15 while calibration runs. The array built
            // with false replaces it right after, before channel weighting.
            int[] outputSize = DrizzleHelper.getCropSize(largeCfaPattern, this.demosaicMode, true);
            settings[15] = outputSize;
            // These are the same seven flags as in the other branch. Here the calibrator works on
            // the three-band image built above instead of the file's own image.
            if (this.autoStretch | this.useCosmeticCorrection | this.saveOutput | this.debayer | this.sharpen | this.denoise | this.flip) {
                LightFrameCalibrator worker = new LightFrameCalibrator(settings, this.biasFile, this.colorSpace, this.darkFile, this.sensorType, this.outputFile, this.formatName, this.flatFile, this.binning, this.smoothing, this.weights, this.filterName, (Double)settings[18], (Double)settings[17], this.clipping, this.sharpen, this.sharpenAmount, this.denoise, this.denoiseAmount, this.flip, this.gamma, 1.0);
                Future<?> result = AstroPixelProcessor.primaryExecutor.submit(worker);
                try {
                    result.get();
                    if (this.debayer) {
                        settings[42] = worker.getScaleFactors();
                    }
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("LightFrameCalibration"));
                    this.setFailed(true);
                }
                result = null;
                if (this.isFailed()) {
                    return null;
                }
            }
            outputSize = DrizzleHelper.getCropSize(largeCfaPattern, this.demosaicMode, false);
            // The four margins are read in the order left, right, top, bottom. The crop below
            // depends on this order.
            int cropLeft = outputSize[0];
            int cropRight = outputSize[1];
            int cropTop = outputSize[2];
            int cropBottom = outputSize[3];
            settings[15] = outputSize;
            // Channel weighting sees the crop array built with false in slot 15. Its polling and
            // cancel rules match the other branch.
            ChannelMultiplyWorker channelMultiplyWorker = new ChannelMultiplyWorker(settings, this.exposureSeconds, this.gainFactor, this.gainFactor, this.biasLevel);
            AstroPixelProcessor.primaryExecutor.submit(channelMultiplyWorker);
            while (!channelMultiplyWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException exceptionInstance) {
                }
                if (!this.isFailed()) continue;
                channelMultiplyWorker.cancel(true);
                channelMultiplyWorker = null;
                return null;
            }
            try {
                channelMultiplyWorker.get();
            }
            catch (InterruptedException exceptionInstance) {
                this.setFailed(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                this.setFailed(true);
            }
            catch (CancellationException e) {
                this.setFailed(true);
            }
            channelMultiplyWorker = null;
            if (this.isFailed()) {
                return null;
            }
            // 65 is pushed again after weighting. It is shown only when it differs from the last
            // value shown.
            int displayPercent = 65;
            if (displayPercent != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = displayPercent;
                this.progress.setProgress(displayPercent);
            }
            if (this.isFailed()) {
                return null;
            }
            // The demosaic is given the converted three-band raster, the chosen pattern and
            // largeCfaPattern, which selects the handling for the 16-letter patterns. Its two
            // false flags are fixed.
            DemosaicWorker demosaicWorker = new DemosaicWorker(threeBandedRaster, this.demosaicMode, pattern, false, largeCfaPattern, false);
            AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);
            while (!demosaicWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException exceptionInstance) {
                }
                // This loop updates no progress. It only watches the failed flag so the demosaic
                // can be cancelled.
                if (this.isFailed()) {
                    demosaicWorker.cancel(true);
                    demosaicWorker = null;
                    return null;
                }
            }
            try {
                WritableRaster demosaicedRaster = (WritableRaster)demosaicWorker.get();
            }
            catch (InterruptedException exceptionInstance) {
                this.setFailed(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("DemosaicRaster"));
                this.setFailed(true);
            }
            catch (CancellationException e) {
                this.setFailed(true);
            }
            demosaicWorker = null;
            if (this.isFailed()) {
                return null;
            }
            // The margins are taken off the current image in slot 1. For example, a 6000 x 4000
            // image with margins 2, 2, 2, 2 yields a 5996 x 3996 subimage at offset (2, 2).
            // BufferedImage.getSubimage shares pixel data with its source. Slot 21 then holds the
            // cropped size instead of the loader's dimensions.
            newWidth = ((BufferedImage)settings[1]).getWidth() - cropLeft - cropRight;
            newCropValue = ((BufferedImage)settings[1]).getHeight() - cropTop - cropBottom;
            settings[1] = ((BufferedImage)settings[1]).getSubimage(cropLeft, cropTop, newWidth, newCropValue);
            settings[15] = outputSize;
            settings[21] = new int[]{newWidth, newCropValue};
            if (this.isFailed()) {
                return null;
            }
            // 70 marks the end of demosaic and crop.
            displayPercent = 70;
            if (displayPercent != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = displayPercent;
                this.progress.setProgress(displayPercent);
            }
            // The clone worker returns the array that replaces settings from here on.
            DrizzleCloneWorker cloneWorker = new DrizzleCloneWorker(settings, this.demosaicMode);
            AstroPixelProcessor.primaryExecutor.submit(cloneWorker);
            while (!cloneWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException exceptionInstance) {
                }
                if (this.isFailed()) {
                    cloneWorker.cancel(true);
                    cloneWorker = null;
                    return null;
                }
            }
            try {
                settings = (Object[])cloneWorker.get();
            }
            catch (InterruptedException | CancellationException exceptionInstance) {
                this.setFailed(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("NarrowbandExtractedHeaderAndImageObject"));
                this.setFailed(true);
            }
            cloneWorker = null;
            // A null array from the clone worker also ends the task, since every later stage
            // indexes into settings.
            if (this.isFailed() || settings == null) {
                return null;
            }
            displayPercent = 75;
            if (displayPercent != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = displayPercent;
                this.progress.setProgress(displayPercent);
            }
            // The CFA image is built only for the first mode in DemosaicWorker.demosaicModes and
            // only when invert is false. Otherwise slot 1 keeps the cropped image from the clone
            // step.
            if (this.demosaicMode.equals(DemosaicWorker.demosaicModes[0]) && !this.invert) {
                CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)settings[1]);
                AstroPixelProcessor.primaryExecutor.submit(cfaImageCreator);
                while (!cfaImageCreator.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                        // An interrupt here cancels the worker and returns null without setting
                        // the failed flag, as the normalizer loops also do.
                        cfaImageCreator.cancel(true);
                        cfaImageCreator = null;
                        return null;
                    }
                    // CFA progress maps onto 75 to 80. For example, a progress of 100 gives
                    // (int)(5.0 + 75.0) = 80.
                    displayPercent = (int)(cfaImageCreator.getProgress() * 0.05 + 75.0);
                    if (displayPercent == oldDisplayPercent) continue;
                    if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
                try {
                    settings[1] = cfaImageCreator.get();
                }
                catch (InterruptedException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
                    this.setFailed(true);
                }
                catch (CancellationException e) {
                    this.setFailed(true);
                }
                cfaImageCreator = null;
                // Slot 15 is set to zero margins before the failed check, so it changes even when
                // the task is about to return null.
                settings[15] = new int[]{0, 0, 0, 0};
                if (this.isFailed()) {
                    return null;
                }
            }
            if (this.isFailed()) {
                return null;
            }
            // 80 marks the start of normalization or neutralization for the CFA path.
            percentProgress2 = 80;
            if (percentProgress2 != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = percentProgress2;
                this.progress.setProgress(percentProgress2);
            }
            if (this.extraSettings != null) {
                ImageNormalizer imageNormalizer = new ImageNormalizer(settings, (Boolean)this.extraSettings[3], (Object[][])this.extraSettings[0], this.frameIndex, this.stretchMode, this.linear, false, null, null, 0, 0, 0.0);
                AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
                while (!imageNormalizer.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException exceptionInstance) {
                        imageNormalizer.cancel(true);
                        imageNormalizer = null;
                        return null;
                    }
                    // This branch uses a narrower mapping onto 80 to 85. For example, a progress
                    // of 60 gives (int)(3.0 + 80.0) = 83.
                    displayPercent = (int)(imageNormalizer.getProgress() * 0.05 + 80.0);
                    if (displayPercent == oldDisplayPercent) continue;
                    if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
                try {
                    settings = (Object[])imageNormalizer.get();
                }
                catch (InterruptedException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
                    this.setFailed(true);
                }
                catch (CancellationException e) {
                    this.setFailed(true);
                }
                imageNormalizer = null;
                if (this.isFailed()) {
                    return null;
                }
            } else if (this.extraSettings == null & this.linear) {
                BackgroundNeutralizer neutralizerWorker = new BackgroundNeutralizer(settings);
                Future<?> neutralizerResult = AstroPixelProcessor.primaryExecutor.submit(neutralizerWorker);
                while (!neutralizerResult.isDone()) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    if (this.isFailed()) {
                        neutralizerResult.cancel(true);
                        neutralizerResult = null;
                        neutralizerWorker = null;
                        return null;
                    }
                    // Neutralizer progress uses the same 80-to-85 mapping as the normalizer above.
                    displayPercent = (int)(neutralizerWorker.progress.getProgress() * 0.05 + 80.0);
                    if (displayPercent == oldDisplayPercent) continue;
                    if (!AstroPixelProcessor.progressThrottle.allowUpdate()) continue;
                    oldDisplayPercent = displayPercent;
                    this.progress.setProgress(displayPercent);
                }
                try {
                    neutralizerResult.get();
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizer");
                    this.setFailed(true);
                }
                neutralizerResult = null;
                // Here the worker reference is also cleared, along with the Future.
                neutralizerWorker = null;
                if (this.isFailed()) {
                    return null;
                }
            }
            if (this.isFailed()) {
                return null;
            }
            // 85 is the last intermediate value on this path. Alignment below blocks without
            // further updates.
            percentProgress2 = 85;
            if (percentProgress2 != oldDisplayPercent && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                oldDisplayPercent = percentProgress2;
                this.progress.setProgress(percentProgress2);
            }
            // As in the other branch, alignment needs both the register flag and reference data,
            // and its returned array replaces settings.
            if (this.overwrite && this.frameData != null) {
                // This is the same alignment call and fixed arguments as in the first branch. It
                // uses the array current after CFA creation and normalization.
                Future<?> alignmentResult = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, this.frameData, this.frameIndex, this.pathPrefix, this.pathSuffix, this.enabled, this.scaleFactor, this.label, this.invert, this.biasLevel, this.clipping, this.headerText, this.comment, this.calibrated, this.threshold, false, -1, this.kernel, this.matrix));
                try {
                    settings = (Object[])alignmentResult.get();
                }
                catch (InterruptedException | CancellationException exceptionInstance) {
                    this.setFailed(true);
                }
                catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "AlignAndResampler");
                    this.setFailed(true);
                }
                alignmentResult = null;
                if (this.isFailed()) {
                    return null;
                }
            }
        }
        // Several stages replace settings with the array they return, so the inputFile is stored in
        // slot 16 again before the result is built.
        settings[16] = this.inputFile;
        // 100 is set directly, without the throttle check, so the final state is always shown.
        this.progress.setProgress(100);
        // prepareTask receives useFlatFrame and the final settings array, and its result is what
        // compute returns.
        return this.prepareTask(this.useFlatFrame, settings);
    }

    /**
     * call runs the same pipeline as compute and returns its array or null. No other work happens
     * here.
     */
    @Override
    public Object call() {
        return this.compute();
    }

}
