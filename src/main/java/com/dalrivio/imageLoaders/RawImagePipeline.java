/*
 * Turns one raw camera file into the settings array that later stages of the program read, using a
 * LibRawConverter that is loaded, unpacked and then reshaped step by step. Metadata goes into
 * fixed settings slots first. The raw data is then processed and white-balanced, has any black
 * level subtracted, is optionally calibrated, has its CFA normalized and is demosaiced, with
 * super-pixel binning in one mode. After that a cloned settings array is built, then a CFA hole
 * fix or CFA image, image normalization or background neutralization, and optional alignment. Most
 * stages run on AstroPixelProcessor.primaryExecutor and are polled against the shared isFailed
 * flag, which can stop the whole run at any checkpoint with a null result.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicSuperPixelWorker;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.demosaic.NormalizeCFAWorker;
import com.dalrivio.demosaic.NormalizeShortCFAWorker2;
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
 * A single pass of compute() converts one raw frame and has no other entry point than call().
 */
public class RawImagePipeline extends ImageLoadTask2 {

    /**
     * Keeps no state of its own: every parameter is handed unchanged to ImageLoadTask2, whose
     * fields such as settings, filterName, linear and invert drive compute().
     */
    public RawImagePipeline(File fileParam, double exposureTimeParam, double gainParam, double biasParam,
            boolean darkParam, String debayerInfoParam, String colorParam, boolean calibrateParam, boolean ccParam,
            boolean useWhiteBalance, File biasFileParam, String biasFileNameParam, boolean biasFileEnabledParam,
            File darkFileParam, String darkFileNameParam, boolean darkFileEnabledParam, File flatFileParam,
            String flatFileNameParam, boolean flatFileEnabledParam, File cosmeticFileParam,
            String cosmeticFileNameParam, boolean cosmeticFileEnabledParam, Object[][][] neuralNetworkSettingsParam,
            int imageNoParam, Object[] algorithmSettingsParam, String cameraMakeParam, String cameraModelParam,
            boolean debayerOnParam, boolean smallScaleSmoothingParam, boolean superPixelBinningParam,
            double sharpenRadiusParam, double smoothingAmountParam, String userLabelParam, boolean invertParam,
            String headerTitleParam, String objectNameParam, String inputFolderParam, String outputFolderParam,
            String outputFileNameParam, boolean saveOutputFileEnabledParam, double thresholdParam, String writeChoiceParam,
            boolean progressiveStretchParam, double[] histogramStretchParametersParam, boolean superResolutionOnParam,
            double[][] drizzleSettingsParam, double[][] superResolutionProgressiveStretchParam,
            boolean smallScaleSmoothingOffParam, double superResolutionPadLeftParam,
            boolean superResolutionPadRightEnabledParam, double superResolutionPadTopParam,
            boolean superResolutionPadBottomEnabledParam, double superResolutionHeightParam,
            boolean superResolutionHeightEnabledParam) {
        super(fileParam, exposureTimeParam, gainParam, biasParam, darkParam, debayerInfoParam, colorParam, calibrateParam, ccParam,
                useWhiteBalance, biasFileParam, biasFileNameParam, biasFileEnabledParam, darkFileParam, darkFileNameParam,
                darkFileEnabledParam, flatFileParam, flatFileNameParam, flatFileEnabledParam, cosmeticFileParam,
                cosmeticFileNameParam, cosmeticFileEnabledParam, neuralNetworkSettingsParam, imageNoParam, algorithmSettingsParam,
                cameraMakeParam, cameraModelParam, debayerOnParam, smallScaleSmoothingParam, superPixelBinningParam,
                sharpenRadiusParam, smoothingAmountParam, userLabelParam, invertParam, headerTitleParam, objectNameParam,
                inputFolderParam, outputFolderParam, outputFileNameParam, saveOutputFileEnabledParam, thresholdParam,
                writeChoiceParam, progressiveStretchParam, histogramStretchParametersParam, superResolutionOnParam,
                drizzleSettingsParam, superResolutionProgressiveStretchParam, smallScaleSmoothingOffParam,
                superResolutionPadLeftParam, superResolutionPadRightEnabledParam, superResolutionPadTopParam,
                superResolutionPadBottomEnabledParam, superResolutionHeightParam, superResolutionHeightEnabledParam);
    }

    /**
     * Returns null whenever the failed flag is set, either before the run or at any checkpoint,
     * and otherwise returns prepareTask's result. The converter is always finished and closed
     * through the finally block, whichever way the first part exits.
     */
    @Override
    public Object[] compute() {
        if(isFailed()) {
            return null;
        }
        
        // Slot 16 gets the source file and slot 2 a default channel count of 1; both are
        // overwritten later in the run.
        settings[16] = inputFile;
        settings[2] = 1;
        // progressTemp holds the last value actually published. A value refused by the throttle is
        // not recorded, so the next differing value can still be sent.
        int progressValue = 1;
        int progressTemp = progressValue;
        progress.setProgress(progressValue);

        // The converter holds the image state for all stages up to the finally block. Its load,
        // unpack, prepare and process calls must run in the order below.
        LibRawConverter lc = new LibRawConverter();
        Object[] objDrizzleWorkerOutput;
        try {
        
        //*********************************************************************
        //Load image
        lc.load(inputFile);
        if(isFailed()) {
            return null;
        }
        
        progressValue = 5;
        // Reports only a change of value, and only when the global throttle permits an update now.
        // This same gate guards every progress update below.
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // The header is read right after load and before unpack.
        settings[0] = lc.getHeader();
        if(isFailed()) {
            return null;
        }
        
        progressValue = 10;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        //**********************************************************************
        //Read image, a non-zero result is an error code
        lc.unpack();
        // Any non-zero status from unpack is handed to the reporter as a read error, and the run
        // stops.
        int i = lc.getStatus();
        if(i != 0) {
            LibRawErrorReporter.buildReadErrorArea(inputFile, i, false);
            setFailed(true);
            if(isFailed()) {
                return null;
            }
            return null;
        }
        
        //**********************************************************************
        //Orientation
        lc.prepare();
        
        try {
            // Dimensions are read only after prepare(). An IOException here ends the run with a
            // read error.
            settings[21] = lc.getDimensions();
        } catch(IOException exc) {
            // The fixed code passed here is the one this file reports for a failure to read the
            // dimensions.
            i = 44 + 6;
            LibRawErrorReporter.buildReadErrorArea(inputFile, i, false);
            setFailed(true);
            if(isFailed()) {
                return null;
            }
            return null;
        }
            
        //**********************************************************************
        //Retrieve image pixel statistics
        settings[17] = lc.getExposure();
        // Slots 17 and 18 are cast back to Double further on, for the light-frame calibrator.
        settings[18] = lc.getGain();
        settings[19] = lc.getCameraMake();
        settings[20] = lc.getCameraModel();

        settings[22] = lc.getCameraInfo();
        if(isFailed()) {
            return null;
        }
        
        progressValue = 13;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // Slot 3 holds the CFA pattern, and slot 2 then gets the real channel count in place of
        // the default of 1.
        settings[3] = lc.getCfaPattern();
        if(isFailed()) {
            return null;
        }
        
        progressValue = 15;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        settings[2] = lc.getChannelCount();
        if(isFailed()) {
            return null;
        }

        //**********************************************************************
        //Process the raw data, a non-zero result is an error code
        i = lc.processImage(targetName, false, true);
        // finishLoad runs before the status is tested, so it is called even when processing
        // failed.
        lc.finishLoad();
        if(i != 0) {
            LibRawErrorReporter.reportError(i, inputFile);
            setFailed(true);
            if(isFailed()) {
                return null;
            }
            return null;
        }                            
        
        if(isFailed()) {
            return null;
        }

        progressValue = 30;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // Slot 4 stores the same array object that later stages read as dMinimumPixelRatio; its
        // first element is also given to the calibrator and the CFA normalizer.
        lc.applyWhiteBalance();
        if(isFailed()) {
            return null;
        }
        
        progressValue = 35;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }

        double[] dMinimumPixelRatio = lc.getMultipliers();
        settings[4] = dMinimumPixelRatio;
        if(isFailed()) {
            return null;
        }
        
        progressValue = 40;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        //**********************************************************************
        //Subtract the CFA black level if there is one
        int blackLevel = lc.getBlackOffset();
        // A black offset of zero skips the subtraction and leaves the raster untouched.
        if(blackLevel != 0) {
            // Each worker stage follows one pattern: submit it, poll every millisecond, cancel it
            // if the run has failed, then get its raster and hand that raster back to the
            // converter.
            NormalizeShortCFAWorker2 blackSubtractWorker = new NormalizeShortCFAWorker2(lc.getCfaRaster(), blackLevel);
            AstroPixelProcessor.primaryExecutor.submit(blackSubtractWorker);
            // An interrupt during the sleep is ignored. Only the failed flag ends this wait early.
            while (!blackSubtractWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException noWorry) {
                }
                
                if(isFailed()) {
                    blackSubtractWorker.cancel(true);
                    blackSubtractWorker = null;
                    return null;
                }
            }
            
            WritableRaster blackSubtractedRaster = null;
            try {
                // Every get() failure marks the run failed. Only an ExecutionException also shows
                // a dialog, named after the stage.
                blackSubtractedRaster = (WritableRaster) blackSubtractWorker.get();
            } catch (InterruptedException ex) {
                setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("SubtractBlackFromCFAPixels"));
                setFailed(true);
            } catch(CancellationException nw) {
                setFailed(true);
            }
            blackSubtractWorker = null;
            
            if(isFailed()) {
                return null;
            }
            
            // Only reached on success, so the converter never receives a null raster from this
            // stage.
            lc.setRaster(blackSubtractedRaster);
            blackSubtractedRaster = null;
        }

        
        if(isFailed()) {
            return null;
        }
        
        progressValue = 45;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }

        //Maximum 16-bit value
        settings[23] = PowerUtil.power(2.0, 16.0) - 1.0;

        //******************************************************************
        //Calibrate the light frame when any processing is enabled
        if(autoStretch || useCosmeticCorrection || saveOutput || debayer || sharpen || denoise 
                || flip) {

            // The image array and image are built only when at least one processing option is on.
            // The calibrator then works on settings[1].
            settings[15] = lc.buildImageArray(filterName, false, true);
            lc.prepareCfa();
            settings[1] = lc.getImage();
            
            // The calibrator takes the whole settings array, together with gain (slot 18),
            // exposure (slot 17) and the first multiplier.
            LightFrameCalibrator lfc = new LightFrameCalibrator(settings, 
                    biasFile, colorSpace, darkFile, sensorType, outputFile, 
                    formatName, flatFile, binning, smoothing, weights,
                    filterName, (Double) settings[18], (Double) settings[17], clipping, 
                    sharpen, sharpenAmount, denoise, denoiseAmount, flip, 
                    gamma, dMinimumPixelRatio[0]);

            // Unlike the polled stages, this waits in get() and sees no change to the failed flag
            // until the calibrator finishes.
            Future ft = AstroPixelProcessor.primaryExecutor.submit(lfc);

            try {
                ft.get();
                if(debayer) {
                    // The calibrator's scale factors are stored in slot 42 only when debayering is
                    // enabled.
                    settings[42] = lfc.getScaleFactors();
                }
            } catch (InterruptedException | CancellationException exc) {
                setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "LightFrameCalibration");
                setFailed(true);
            }
            ft = null;
            lfc = null;
            
            if(isFailed()) {
                return null;
            }
            
            //Write the calibrated image back to the converter
            lc.setImage((BufferedImage) settings[1]);
            
            // After the converter takes the calibrated image, the array is rebuilt with its third
            // argument false rather than true.
            settings[15] = lc.buildImageArray(filterName, false, false);

        }
        
        if(isFailed()) {
            return null;
        }
        
        progressValue = 55;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // Normalization is applied only for autoStretch or useCosmeticCorrection. The flag is reused by the
        // linear linear path below.
        boolean bNormalize = false;
        // For example, with autoStretch false and useCosmeticCorrection true the flag is true;
        // when both are false, the normalizer is told not to normalize.
        if(autoStretch || useCosmeticCorrection) {
            bNormalize = true;
        }

        double dD_pre_mul0 = lc.getPreMultiplier();
        double dCamMul0 = lc.getCameraMultiplier();
        // Double division, so a pre-multiplier of 2.0 over a camera multiplier of 1.0 gives 2.0. A
        // zero camera multiplier yields infinity or NaN instead of an exception.
        double dBayerRatio = dD_pre_mul0 / dCamMul0;
        
        // The normalizer gets the current first multiplier ratio before it is reset to 1.0 below,
        // and slot 49 cast to Double.
        NormalizeCFAWorker normalize = new NormalizeCFAWorker(lc.getCfaRaster(), 
                lc.getCfaPattern(), lc.getMetadata(), lc.getMultipliers(), useDarkFrame, bNormalize, dBayerRatio, 
                (Double) settings[49], dMinimumPixelRatio[0]);
        
        AstroPixelProcessor.primaryExecutor.submit(normalize);
        while (!normalize.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException noCareIe) {
            }

            if(isFailed()) {
                normalize.cancel(true);
                normalize = null;
                return null;
            }
        }

        WritableRaster normalizedRaster = null;
        try {
            normalizedRaster = (WritableRaster) normalize.get();
        } catch (InterruptedException ex) {
            setFailed(true);
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("NormalizeCFAPixels"));
            setFailed(true);
        } catch(CancellationException nw) {
            setFailed(true);
        }
        normalize = null;
        
        if(isFailed()) {
            return null;
        }
        lc.setRaster(normalizedRaster);
        normalizedRaster = null;
        
        // The reset comes after the normalizer has taken the old value, so it affects only later
        // readers of slot 4.
        dMinimumPixelRatio[0] = 1.0;
        settings[4] = dMinimumPixelRatio;
        dMinimumPixelRatio = null;
        
        if(isFailed()) {
            return null;
        }

        progressValue = 60;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }

        String stringRaster = filterName;
        
        // In linear mode with demosaic mode 0 and invert set, the raster is demosaiced with mode
        // 3. The hole fix after the clone stage then runs on that result.
        if(linear && filterName.equals(DemosaicWorker.demosaicModes[0])) {
            if(invert) {
                stringRaster = DemosaicWorker.demosaicModes[3];
            }
        }
        
        // Super-pixel mode comes from the converter, and the CFA pattern and metadata are read
        // again from its current state.
        DemosaicWorker worker = new DemosaicWorker(lc.getCfaRaster(), 
                stringRaster, lc.getCfaPattern(), false, 
                lc.getMetadata(), lc.isSuperPixelMode());
        
        AstroPixelProcessor.primaryExecutor.submit(worker);
        while (!worker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException noCareIe) {
            }

            if(isFailed()) {
                worker.cancel(true);
                worker = null;
                return null;
            }
        }
        
        WritableRaster demosaicedRaster = null;
        try {
            demosaicedRaster = (WritableRaster) worker.get();
        } catch (InterruptedException ex) {
            setFailed(true);
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("DemosaicRaster"));
            setFailed(true);
        } catch(CancellationException nw) {
            setFailed(true);
        }
        worker = null;
        // Slot 50 gets the metadata whether or not the demosaic succeeded.
        settings[50] = lc.getMetadata();
            
        if(isFailed()) {
            return null;
        }
        
        lc.setRaster(demosaicedRaster);
        demosaicedRaster = null;
        
        if(isFailed()) {
            return null;
        }
            
        // finishDemosaic runs after the demosaiced raster is set and before any super-pixel
        // binning reads the CFA raster.
        lc.finishDemosaic();
        // Binning runs only in super-pixel mode with demosaic mode 4, and it uses the separate
        // binning executor.
        if(lc.isSuperPixelMode() && filterName.equals(DemosaicWorker.demosaicModes[4])) {
            // Takes the raster just demosaiced from the converter and puts the binned result back
            // in its place.
            DemosaicSuperPixelWorker worker0 = new DemosaicSuperPixelWorker(lc.getCfaRaster());
            AstroPixelProcessor.primaryExecutor.submit(worker0);
            while (!worker0.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException noCare) {
                }

                if(isFailed()) {
                    worker0.cancel(true);
                    worker0 = null;
                    return null;
                }

            }

            WritableRaster superPixelRaster = null;
            try {
                superPixelRaster = (WritableRaster) worker0.get();
            } catch (InterruptedException ex) {
                setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("softwareBinning2x2"));
                setFailed(true);
            } catch(CancellationException noCare) {
                setFailed(true);
            }
            worker0 = null;
            
            if(isFailed()) {
                return null;
            }
            
            lc.setRaster(superPixelRaster);
            
            superPixelRaster = null;
        }
        
        if(isFailed()) {
            return null;
        }
        progressValue = 65;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // Each branch below ends in prepareCfa; only linear runs in the listed modes normalize
        // channels first.
        lc.prepareOutput();
        // Under linear, modes 0 to 4 and mode 10 take the linear path with channel
        // normalization. All other modes just create the image.
        if(linear) {
            if(!filterName.equals(DemosaicWorker.demosaicModes[0])
                    && !filterName.equals(DemosaicWorker.demosaicModes[1])
                    && !filterName.equals(DemosaicWorker.demosaicModes[2])
                    && !filterName.equals(DemosaicWorker.demosaicModes[3])
                    && !filterName.equals(DemosaicWorker.demosaicModes[4])
                    && !filterName.equals(DemosaicWorker.demosaicModes[10])) {
                lc.prepareCfa();
                
                if(isFailed()) {
                    return null;
                }
                
                progressValue = 68;
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
            } else {
                // The ratio is computed again from the converter's current values instead of
                // reusing the ones worked out before CFA normalization.
                dMinimumPixelRatio = lc.getMultipliers();
                dD_pre_mul0 = lc.getPreMultiplier();
                dCamMul0 = lc.getCameraMultiplier();
                dBayerRatio = dD_pre_mul0 / dCamMul0;
                // Only the first element goes to normalizeChannels, as a plain double.
                double dMinimumPixelRatioClone = dMinimumPixelRatio[0];
                lc.normalizeChannels(bNormalize, dBayerRatio, (Double) settings[49], dMinimumPixelRatioClone);
                
                if(isFailed()) {
                    return null;
                }
                progressValue = 67;
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
                
                lc.prepareCfa();
                if(isFailed()) {
                    return null;
                }
                
                progressValue = 68;
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
            }
        } else {
            lc.prepareCfa();
            
            if(isFailed()) {
                return null;
            }
            
            progressValue = 68;
            if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                progressTemp = progressValue;
                progress.setProgress(progressValue);
            }
        }
        
        // This final build passes true and false, the reverse of the first build, for the output
        // image.
        settings[15] = lc.buildImageArray(filterName, true, false);
        
        if(isFailed()) {
            return null;
        }
        
        progressValue = 69;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        // The image comes from the converter after the last rebuild, so it matches slot 15.
        settings[1] = lc.getImage();
        //**********************************************************************
        //Build the header and image object
        DrizzleCloneWorker dcw = new DrizzleCloneWorker(settings, filterName);
        
        // The clone worker reads the settings array with the filter name, and its output replaces
        // settings below.
        AstroPixelProcessor.primaryExecutor.submit(dcw);
        while (!dcw.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException noCareIe) {
            }

            if(isFailed()) {
                dcw.cancel(true);
                dcw = null;
                return null;
            }
        }
        objDrizzleWorkerOutput = null;
        try {
            objDrizzleWorkerOutput = (Object[]) dcw.get();
        } catch (InterruptedException | CancellationException swInterrupt) {
            setFailed(true);
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("NarrowbandExtractedHeaderAndImageObject"));
            setFailed(true);
        }
        dcw = null;

        // The worker returns a new settings array, which replaces the old one. If get() failed or
        // the clone returned null, settings becomes null here, and only the check below keeps
        // later code from indexing into it.
        settings = objDrizzleWorkerOutput;
        objDrizzleWorkerOutput = null;    
        
        // This check is the last guard before the settings array is indexed again.
        if(isFailed() || settings == null) {
            return null;
        }

        progressValue = 70;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        //*********************************************************************
        //Fix the CFA holes of the image
        if(linear && filterName.equals(DemosaicWorker.demosaicModes[0])) {
            // Handles the same linear, mode 0 and invert case that earlier switched the demosaic
            // to mode 3. The hole-fix worker receives the converter itself, so it must finish
            // before the finally block closes lc.
            if(invert) {
                com.dalrivio.rawConversion.DemosaicWorker demosaicPool = new com.dalrivio.rawConversion.DemosaicWorker(lc, (BufferedImage) settings[1]);
                demosaicPool.execute();

                while (!demosaicPool.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException noCare) {
                        // Here an interrupt during the sleep cancels the worker and ends the run,
                        // where the other polling loops ignore it.
                        demosaicPool.cancel(true);
                        demosaicPool = null;
                        return null;
                    }

                    // The worker's progress is scaled by 0.01: a reading of 50 gives 70 + (int)
                    // 0.5, which is 70.
                    progressValue = 70 + (int) (demosaicPool.getProgress() * 0.01);
                    if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        progressTemp = progressValue;
                        progress.setProgress(progressValue);
                    }
                }

                BufferedImage naturalBiLinear = null;

                try {
                    naturalBiLinear = demosaicPool.get();
                } catch (InterruptedException ex) {
                    setFailed(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("CFAHoleFixxerStarter"));
                    setFailed(true);
                } catch(CancellationException nw) {
                    setFailed(true);
                }

                demosaicPool = null;
                // settings[1] is replaced even when get() failed, but the failed check right after
                // returns before that null is used.
                settings[1] = naturalBiLinear;
                if(isFailed()) {
                    return null;
                }

                progressValue = 72;
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
            }
        }
        //*********************************************************************
        //Create the CFA image
        if(filterName.equals(DemosaicWorker.demosaicModes[0])) {
            if(!invert) {
                // Mode 0 without invert turns the image into a CFA image instead of fixing holes.
                CfaImageCreator cfaPool = new CfaImageCreator((BufferedImage) settings[1]);
                AstroPixelProcessor.primaryExecutor.submit(cfaPool);

                while (!cfaPool.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException noCare) {
                        cfaPool.cancel(true);
                        cfaPool = null;
                        return null;
                    }

                    progressValue = 70 + (int) (cfaPool.getProgress() * 0.01);
                    if (progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        progressTemp = progressValue;
                        progress.setProgress(progressValue);
                    }
                }

                BufferedImage naturalBiLinear = null;

                try {
                    naturalBiLinear = cfaPool.get();
                } catch (InterruptedException ex) {
                    setFailed(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                    setFailed(true);
                } catch(CancellationException nw) {
                    setFailed(true);
                }

                cfaPool = null;
                settings[1] = naturalBiLinear;
                
                // The image array is replaced by four zeros for the CFA image.
                int[] R = new int[4];
                R[0] = 0;
                R[1] = 0;
                R[2] = 0;
                R[3] = 0;
                settings[15] = R;
                R = null;
                
                if(isFailed()) {
                    return null;
                }
            }
        }
        
        if(isFailed()) {
            return null;
        }
        progressValue = 71;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
        
        //**********************************************************************
        //Normalize the image, or neutralize its background when there are no
        //normalization settings
        if(extraSettings != null) {
            // Runs when extra settings exist, taking the Boolean at index 3 and the nested array
            // at index 0. Its returned array becomes the new settings.
            ImageNormalizer normalizer = new ImageNormalizer(settings, 
                    (Boolean) extraSettings[3], 
                    (Object[][]) extraSettings[0], 
                    frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0);

            AstroPixelProcessor.primaryExecutor.submit(normalizer);
            while (!normalizer.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException noCareIe) {
                    normalizer.cancel(true);
                    normalizer = null;
                    return null;
                }

                // Scaled by 0.02, so a normalizer progress of 75 gives 71 + (int) 1.5, which is
                // 72.
                progressValue = 71 + (int) (normalizer.getProgress() * 0.02);
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
            }

            try {
                objDrizzleWorkerOutput = (Object[]) normalizer.get();
            } catch (InterruptedException ex) {
                setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                setFailed(true);
            } catch(CancellationException nw) {
                setFailed(true);
            }
            normalizer = null;
            settings = objDrizzleWorkerOutput;
            objDrizzleWorkerOutput = null;
            dMinimumPixelRatio = null;
            
            if(isFailed()) {
                return null;
            }
        } else if(extraSettings == null & linear) {
            // Runs only when there are no extra settings and linear is set. Its Future result is
            // discarded, so it is linked to later steps only through the settings array it was
            // given.
            BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(settings);
            Future futureNeutralizer;
            
            futureNeutralizer = AstroPixelProcessor.primaryExecutor.submit(neutralizer);
            while(!futureNeutralizer.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException noCare) {
                }

                if(isFailed()) {
                    futureNeutralizer.cancel(true);
                    objDrizzleWorkerOutput = null;
                    futureNeutralizer = null;
                    return null;
                }

                // Progress is read from the neutralizer's own progress field, on the same 0.02
                // scale as the normalizer.
                progressValue = 71 + (int) (neutralizer.progress.getProgress() * 0.02);
                if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                    progressTemp = progressValue;
                    progress.setProgress(progressValue);
                }
            }
            
            try {
                futureNeutralizer.get();
            } catch (InterruptedException | CancellationException ex0) {
                setFailed(true);
            } catch (ExecutionException ex0) {
                ModuleErrorDialog.showModuleError(ex0, "BackgroundNeutralizerWorker");
                setFailed(true);
            }
            neutralizer = null;
            futureNeutralizer = null;
            if(isFailed()) {
                return null;
            }
        }

        if(isFailed()) {
            return null;
        }
        
        progressValue = 73;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }
     
        // The converter is released only after the last stage that uses it, which is the hole fix
        // that receives lc, or on any earlier way out.
        } finally {
        // Runs on every return inside the try, and on exceptions too, so the converter is finished
        // and then closed once per compute call.
        lc.finish();
        lc.close();
        }
        if(isFailed()) {
            return null;
        }
        
        progressValue = 75;
        if(progressValue != progressTemp && AstroPixelProcessor.progressThrottle.allowUpdate()) {
            progressTemp = progressValue;
            progress.setProgress(progressValue);
        }

        // Alignment runs only when overwrite is set and frame data exists. It waits in get()
        // without polling, and its result replaces settings.
        if(overwrite && frameData != null) {
            //Align and resample raster
            Future alignTask = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(
                    settings, frameData, frameIndex, pathPrefix, pathSuffix, 
                    enabled, scaleFactor, label, invert, rotationAngle, 
                    hasMask, headerText, comment, calibrated, threshold,
                    false, -1, kernel, matrix));

            try {
                objDrizzleWorkerOutput = (Object[]) alignTask.get();
            } catch (InterruptedException | CancellationException exc) {
                setFailed(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
                setFailed(true);
            }
            alignTask = null;
            
            settings = objDrizzleWorkerOutput;
            objDrizzleWorkerOutput = null;
            
            if(isFailed()) {
                return null;
            }
        }
        
        // The clone, normalizer and alignment stages may each swap in a new settings array, so the
        // source file is written again into the current one.
        settings[16] = inputFile;
        
        // 100 is set directly, without the throttle, so the final value is always sent.
        progress.setProgress(100);
        // The preview flag and the final settings array are passed to prepareTask, whose result
        // is the task's result.
        return prepareTask(useFlatFrame, settings);
    }
    
    /**
     * Lets the task run on an executor as a Callable, taking the same path as a direct compute()
     * call.
     */
    @Override
    public Object call() {
        return compute();
    }
    
}
