/*
 * Runs one raw frame through a fixed sequence of stages and returns what prepareTask makes of the
 * final settings array. A RawConverter opens, reads and decodes the file. Its raster then passes
 * through black-level subtraction, optional LightFrameCalibrator work, CFA normalization,
 * demosaicing, colour conversion, DrizzleCloneWorker, an optional CfaImageCreator step,
 * normalization or background neutralization, and optional alignment; each worker runs on
 * AstroPixelProcessor.primaryExecutor and is waited for before the next starts. All stages read
 * and write slots of the shared settings array, and several replace the array with a worker's
 * result. A failure shows a module error dialog, sets the failed flag and makes compute return
 * null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.demosaic.NormalizeCFAWorker;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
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

/**
 * Declares no fields of its own; settings, progress and the flags read in compute all come from
 * the superclass.
 */
final class FrameProcessingTask extends ImageLoadTask2 {

    
    /**
     * Forwards every argument unchanged and in order to the superclass; each numbered marker gives
     * the position of the argument that follows it.
     */
    public FrameProcessingTask(File inputFile, double exposureSeconds, double gainFactor, double biasLevel,
            /* 5 */ boolean useDarkFrame, String targetName, String sensorType,
            boolean useFlatFrame, boolean useCosmeticCorrection, boolean lightFrameCalibration,
            /* 11 */ File biasFrame, String biasFrameFileName, boolean useBiasFrame,
            /* 14 */ File darkFrame, String darkFrameFileName, boolean useDarkFrames,
            /* 17 */ File flatFrame, String flatFrameFileName, boolean useFlatFrames,
            /* 20 */ File cosmeticsFrame, String cosmeticsFrameFileName, boolean useCosmeticsFrames,
            Object[][][] frameData, int row, Object[] extraSettings, String demosaicMode, String bayerPattern,
            /* 28 */ boolean lightFrameDetection, boolean sixChannelImage, boolean scaleData,
            double rotationDegrees, double threshold, String outputDirectory,
            /* 34 */ boolean generateFilenameFromHeader, String autoStretchMethod,
            String targetDir, String subDir, String subfolder, String extraContent,
            boolean showInfo, double maxGray, String equipment, boolean skipMarker,
            /* 44 */ double[] outputRange, boolean debayerWithoutSaving, double[][] colorMatrix,
            double[][] maskKernel, boolean applyNormalization, double darkLevel,
            boolean applyBlur, double blurSigma, boolean enableScaling,
            /* 53 */ double sharpenThreshold, boolean sharpenMask) {
        super(
                inputFile, exposureSeconds, gainFactor, biasLevel,
                /* 5 */ useDarkFrame, targetName, sensorType,
                useFlatFrame, useCosmeticCorrection, lightFrameCalibration,
                /* 11 */ biasFrame, biasFrameFileName, useBiasFrame,
                /* 14 */ darkFrame, darkFrameFileName, useDarkFrames,
                /* 17 */ flatFrame, flatFrameFileName, useFlatFrames,
                /* 20 */ cosmeticsFrame, cosmeticsFrameFileName, useCosmeticsFrames,
                frameData, row, extraSettings, demosaicMode, bayerPattern,
                /* 28 */ lightFrameDetection, sixChannelImage, scaleData,
                rotationDegrees, threshold, outputDirectory,
                /* 34 */ generateFilenameFromHeader, autoStretchMethod,
                targetDir, subDir, subfolder, extraContent,
                showInfo, maxGray, equipment, skipMarker,
                /* 44 */ outputRange, debayerWithoutSaving, colorMatrix,
                maskKernel, applyNormalization, darkLevel,
                applyBlur, blurSigma, enableScaling,
                /* 53 */ sharpenThreshold, sharpenMask);
    }
    
    
    @Override
    public Object[] compute() {
        // every stage below aborts as soon as the task has been flagged as failed
        if (isFailed()) 
            return null;
        // Slot 2 starts at 1 and is later overwritten with the converter's channel count.
        settings[16] = inputFile;
        settings[2] = 1;
        // prevProgress records the last value sent. Each checkpoint pushes an update only when the
        // value moved and progressThrottle.allowUpdate() agrees; a throttled checkpoint is
        // skipped, not queued.
        int progress = 1;
        int prevProgress = progress;
        this.progress.setProgress(progress);
        RawConverter rawConverter = new RawConverter();
        // The outer try exists for its finally, which closes the converter on every return from
        // here down to the stage that reports 74.
        try {
        try {
            // An IOException from open, the header read or decode is wrapped in an
            // ExecutionException for the dialog and turned into the failed flag, so the isFailed
            // check that follows returns null.
            rawConverter.open(inputFile);
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
            setFailed(true);
        }
        if (isFailed()) 
            return null;
        progress = 5;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        try {
            settings[0] = rawConverter.readHeader();
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
            setFailed(true);
        }
        if (isFailed()) 
            return null;
        progress = 10;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // identify() declares no checked exception here, so its metadata goes into slots 17 to 22
        // without a failure path of its own; slots 17 and 18 are later read back with Double casts
        // for the calibrator.
        rawConverter.identify();      
        settings[17] = rawConverter.getExposureTime();
        settings[18] = rawConverter.getIsoSpeed();
        settings[19] = rawConverter.getAperture();
        settings[20] = rawConverter.getFocalLength();
        settings[21] = rawConverter.getTimestamp();
        settings[22] = rawConverter.getCameraModel();
        if (isFailed()) 
            return null;
        progress = 13;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        settings[3] = rawConverter.getCameraMake();
        if (isFailed()) 
            return null;
        progress = 15;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        settings[2] = rawConverter.getChannelCount();
        if (isFailed()) 
            return null;
        progress = 17;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        rawConverter.prepareDecoding();      
        if (isFailed()) 
            return null;
        progress = 20;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        rawConverter.setConversionParameters(exposureSeconds, gainFactor, biasLevel, useDarkFrame);
        if (isFailed()) 
            return null;
        progress = 23;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        rawConverter.setRawMode(true);
        // The same array object is stored in slot 4, so writing invert[0] later also changes
        // what slot 4 holds.
        double invert[] = rawConverter.getPixelScales();
        settings[4] = invert;
        if (isFailed()) 
            return null;
        progress = 25;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        try {
            rawConverter.decode(targetName);
        } catch (IOException ex) {
            ModuleErrorDialog.showModuleError(new ExecutionException(ex), new String("RawConverter"));
            setFailed(true);
        }
        if (isFailed()) 
            return null;
        progress = 43;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // A black level of 0 skips subtraction entirely. Any other value runs
        // NormalizeShortCFAWorker2 on the decoded raster, and its output raster is put back into
        // the converter.
        int bias = rawConverter.getBlackLevel();
        if (bias != 0) {
            NormalizeShortCFAWorker2 nw = 
                    new NormalizeShortCFAWorker2(rawConverter.getRaster(), bias);
            AstroPixelProcessor.primaryExecutor.submit(nw);
            // Polls in 1 ms sleeps so the failed flag is seen while the worker runs. An interrupt
            // during the sleep is ignored here, and a set failed flag cancels the worker with
            // interruption and returns null.
            while (!nw.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {}
                if (isFailed()) {
                    nw.cancel(true);
                    nw = null;
                    return null;
                }
            }
            WritableRaster img = null;
            try {
                // All three catch branches set the failed flag. Only an ExecutionException, which
                // carries the worker's own exception, also shows a dialog naming the stage.
                img = (WritableRaster) nw.get();
            } catch (InterruptedException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, 
                            new String("SubtractBlackFromCFAPixels"));
                setFailed(true);
            } catch (CancellationException e) {
                setFailed(true);
            }
            nw = null;
            if (isFailed()) 
                return null;
            rawConverter.setRaster(img);
            img = null;
        }
        if (isFailed()) 
            return null;
        progress = 45;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        settings[23] = PowerUtil.power(2d, 16d) - 1d;
        // The single | operators evaluate every flag. The calibration block runs if any of the
        // seven is true, and otherwise the raster stays as the black-level stage left it.
        if (autoStretch | useCosmeticCorrection | saveOutput | 
                debayer | sharpen | denoise | flip) {
            // Band offsets are fetched with false here and with true after demosaicing. The image
            // in slot 1 is built from the current raster, so the calibrator sees the
            // black-subtracted data.
            settings[15] = rawConverter.getBandOffsets(filterName, false);
            rawConverter.buildImage();
            settings[1] = rawConverter.getImage();
            // invert[0] still holds the converter's own scale at this point; it is overwritten
            // only after CFA normalization.
            LightFrameCalibrator lfc = new LightFrameCalibrator(settings, 
                    biasFile, demosaicMode, darkFile, sensorType, 
                    outputFile, colorSpace, flatFile, 
                    binning, debayer, 
                    weights, filterName, (Double) settings[18], (Double) settings[17], 
                    clipping, sharpen, threshold, 
                    denoise, sharpenAmount, flip, gamma, invert[0]); 
            Future fu = 
                    AstroPixelProcessor.primaryExecutor.submit(lfc);
            try {
                // Unlike the polling stages, this waits on the Future directly, so the failed flag
                // is not checked until the calibrator finishes. Scale factors go to slot 42 only
                // when debayer is set.
                fu.get();
                if (debayer) {
                    double[] tmpD = lfc.getScaleFactors();
                    settings[42] = tmpD;
                }
            } catch (InterruptedException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, 
                            new String("LightFrameCalibration"));
                setFailed(true);
            } catch (CancellationException e) {
                setFailed(true);
            }
            lfc = null;
            fu = null;
            if (isFailed()) 
                return null;
            // Whatever the calibrator left in slot 1 is cast to BufferedImage and becomes the
            // converter's image; any other type there would throw ClassCastException.
            rawConverter.setImage((BufferedImage) settings[1]);
        }
        if (isFailed()) 
            return null;
        progress = 52;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        boolean sixChannel = false;
        // sixChannel is true only when autoStretch or useCosmeticCorrection is set; with debayer
        // alone, for example, it stays false.
        if (autoStretch == true || useCosmeticCorrection == true)
            sixChannel = true;
        // The normalizer takes the CFA pattern, the converter's multipliers and black level, slot
        // 49 cast to Double, and the current invert[0].
        NormalizeCFAWorker nw = new NormalizeCFAWorker(rawConverter.getRaster(), 
                rawConverter.getCfaPattern(), false, rawConverter.getMultipliers(), useDarkFrame, sixChannel, 
                rawConverter.getBlackLevel(), (Double) settings[49], invert[0]);
        AstroPixelProcessor.primaryExecutor.submit(nw);
        while (!nw.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
            if (isFailed()) {
                nw.cancel(true);
                nw = null;
                return null;
            }
        }
        WritableRaster img = null;
        try {
            img = (WritableRaster) nw.get();
        } catch (InterruptedException e) {
            setFailed(true);
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, 
                        new String("NormalizeCFAPixels"));
            setFailed(true);
        } catch (CancellationException e) {
            setFailed(true);
        }
        nw = null;
        if (isFailed()) 
            return null;
        rawConverter.setRaster(img);
        img = null;
        // Resetting invert[0] to 1 changes what later readers of slot 4 see; the next line stores
        // that same array again.
        invert[0] = 1d;
        settings[4] = invert;
        invert = null;
        if (isFailed()) 
            return null;
        progress = 56;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // Demosaicing runs on the normalized raster with filterName and the CFA pattern, and its
        // output raster replaces the converter's before colour conversion.
        DemosaicWorker dw = new DemosaicWorker(rawConverter.getRaster(),
                filterName, rawConverter.getCfaPattern(), false, false, false);
        AstroPixelProcessor.primaryExecutor.submit(dw);
        while (!dw.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
            if (isFailed()) {
                dw.cancel(true);
                dw = null;
                return null;
            }
        }
        img = null;
        try {
            img = (WritableRaster) dw.get();
        } catch (InterruptedException e) {
            setFailed(true);
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, 
                        new String("DemosaicRaster"));
            setFailed(true);
        } catch (CancellationException e) {
            setFailed(true);
        }
        dw = null;
        if (isFailed()) 
            return null;
        rawConverter.setRaster(img);
        img = null;
        progress = 61;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // Order matters from here: colour conversion works on the demosaiced raster, buildImage
        // then rebuilds the image that getImage puts in slot 1, and band offsets are now fetched
        // with true.
        rawConverter.applyColorConversion();
        if (isFailed()) 
            return null;
        progress = 63;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        rawConverter.buildImage();
        if (isFailed()) 
            return null;
        progress = 65;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        settings[15] = rawConverter.getBandOffsets(filterName, true);
        if (isFailed()) 
            return null;
        progress = 67;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        settings[1] = rawConverter.getImage();
        if (isFailed()) 
            return null;
        progress = 68;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // The worker's result replaces the whole settings array; a null result ends the task with
        // null even when the failed flag is not set.
        DrizzleCloneWorker drizzleCloneWorker = 
                new DrizzleCloneWorker(settings, filterName);
        AstroPixelProcessor.primaryExecutor.submit(drizzleCloneWorker);
        while (!drizzleCloneWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
            if (isFailed()) {
                drizzleCloneWorker.cancel(true);
                drizzleCloneWorker = null;
                return null;
            }
        }
        try {
            settings = (Object[]) drizzleCloneWorker.get();
        } catch (InterruptedException e) {
            setFailed(true);
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("NarrowbandExtractedHeaderAndImageObject"));
            setFailed(true);
        } catch (CancellationException e) {
            setFailed(true);
        }
        drizzleCloneWorker = null;
        if (isFailed() || settings == null) 
            return null;
        progress = 70;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // For the first demosaic mode, unless smoothing is set, slot 1 is replaced by a CFA image
        // and the band offsets become four zeros.
        if (filterName.equals(DemosaicWorker.demosaicModes[0]) && !smoothing) {
            CfaImageCreator cfa = new CfaImageCreator(
                (BufferedImage) settings[1]);
            AstroPixelProcessor.primaryExecutor.submit(cfa);
            while (!cfa.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    cfa.cancel(true);
                    cfa = null;
                    return null;
                }
                // Maps the creator's progress into the 70 to 72 band: a progress of 50 gives 70 +
                // 50 × 0.02 = 71. Unlike the earlier loops, an interrupt here cancels the worker
                // and returns null without setting the failed flag.
                int tmpProgress = (int) (70d + cfa.getProgress() * 0.02d);
                if (tmpProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    prevProgress = tmpProgress;
                    this.progress.setProgress(tmpProgress);
                }
            }
            try {
                settings[1] = cfa.get();
            } catch (InterruptedException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
                setFailed(true);
            } catch (CancellationException e) {
                setFailed(true);
            }
            cfa = null;
            // The zero offsets are stored even when cfa.get() failed, but the isFailed check right
            // after returns null in that case.
            int zedBands[] = { 0, 0, 0, 0 };
            settings[15] = zedBands;
            zedBands = null;
            if (isFailed()) 
                return null;
        }
        if (isFailed()) 
            return null;
        progress = 72;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // With extraSettings, the normalizer uses extraSettings[3] as a Boolean and extraSettings[0] as an Object[][],
        // and its result replaces settings. Without extraSettings, background neutralization runs only
        // for light frame detection.
        if (extraSettings != null) {
            ImageNormalizer in = new ImageNormalizer(settings, 
                    (Boolean) extraSettings[3], (Object[][]) extraSettings[0], 
                    frameIndex, stretchMode, linear, false, 
                    null, null, 0, 0, 0d);
            AstroPixelProcessor.primaryExecutor.submit(in);
            // As in the CFA loop, an interrupt cancels the normalizer and returns null, and its
            // progress maps into 72 to 74; a progress of 100 gives 72 + 100 × 0.02 = 74.
            while (!in.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    in.cancel(true);
                    in = null;
                    return null;
                }
                int tmpProgress = (int) (72d + in.getProgress() * 0.02d);
                if (tmpProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    prevProgress = tmpProgress;
                    this.progress.setProgress(tmpProgress);
                }
            }
            try {
                settings = (Object[]) in.get();
            } catch (InterruptedException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
                setFailed(true);
            } catch (CancellationException e) {
                setFailed(true);
            }
            in = null;
            if (isFailed()) 
                return null;
        } else if (extraSettings == null & linear) {
            BackgroundNeutralizer bn = new BackgroundNeutralizer(settings);
            Future fu = AstroPixelProcessor.primaryExecutor.submit(bn);
            while (!fu.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {}
                if (isFailed()) {
                    fu.cancel(true);
                    bn = null;
                    fu = null;
                    return null;
                }
                // Progress here is read from the neutralizer's progress field rather than from a
                // method on the task.
                int tmpProgress = (int) (72d + bn.progress.getProgress() * 0.02d);
                if (tmpProgress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    prevProgress = tmpProgress;
                    this.progress.setProgress(tmpProgress);
                }
            }
            try {
                fu.get();
            } catch (InterruptedException | CancellationException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
                setFailed(true);
            }
            fu = null;
            bn = null;
            if (isFailed()) 
                return null;
        }
        if (isFailed()) 
            return null;
        progress = 74;
        if (progress != prevProgress && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            prevProgress = progress;
            this.progress.setProgress(progress);
        }
        // The converter is closed here, and on every earlier way out, because nothing after this
        // point reads from it.
        } finally {
        try {
            rawConverter.close();
        } catch (IOException ex) {}
        }
        // The reference is cleared only after the finally block has closed the converter.
        rawConverter = null;
        // Alignment runs only when overwrite is true and frameData is not null. It waits on the
        // Future without polling the failed flag, and its result replaces settings.
        if (overwrite == true && frameData != null) { 
            Future fu = AstroPixelProcessor.primaryExecutor.submit(
                    new AlignmentTask(
                            settings,
                            frameData,
                            frameIndex,
                            pathPrefix,
                            pathSuffix,
                            enabled,
                            scaleFactor,
                            label,
                            smoothing,
                            rotationAngle,
                            hasMask,
                            headerText,
                            comment,
                            calibrated,
                            threshold,
                            false,
                            -1,
                            kernel,
                            matrix));
            try {
                settings = (Object[]) fu.get();
            } catch (InterruptedException | CancellationException e) {
                setFailed(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "AlignAndResampler");
                setFailed(true);
            }
            fu = null;
            if (isFailed()) 
                return null;
        }
        // Slot 16 is set again because settings may now be an array returned by the clone worker,
        // the normalizer or the alignment.
        settings[16] = inputFile;
        // Sent without the throttle check, so the final value of 100 always reaches the progress
        // object.
        this.progress.setProgress(100);
        // prepareTask receives useFlatFrame and the final settings, and its return value becomes
        // the task's result.
        return prepareTask(useFlatFrame, settings);
    }
    
            
    /**
     * Just runs compute(), so submitting this task to an executor runs the same pipeline and
     * yields the same array or null.
     */
    @Override
    public Object call() {
        return compute();
    }
    
}
