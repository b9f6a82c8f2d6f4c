/*
 * Loads one PNG light frame and runs it through the processing chain, building up the shared
 * frameData array that BaseImageLoader declares. FrameDetails fills the header slots, ImageIO
 * decodes the pixels, and a fourth (alpha) band is removed. The frame then takes one of two paths.
 * Multi-band frames, and frames without Bayer handling, go through calibration, channel
 * multipliers, normalization or background neutralization, and alignment. Single-band Bayer frames
 * are first converted from CFA to three bands, then calibrated, multiplied, demosaiced, cropped,
 * channel-cloned, optionally rebuilt as a CFA image, normalized and aligned. Every stage except
 * alignment is submitted to AstroPixelProcessor.primaryExecutor and polled every millisecond for
 * cancellation. A cancel or any stage failure ends loadImage with null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.colorConversion.ChannelMultiplierWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CFAToThreeBandRasterWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameDetails;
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

public class FrameProcessingWorker extends BaseImageLoader
{
    /**
     * Passes every argument, unchanged and in the same order, to BaseImageLoader. Everything
     * loadImage reads, such as frameData, bayerEnabled, processingMode, cfaPattern,
     * greenMultiplier and normalizationData, is an inherited field.
     */
    public FrameProcessingWorker(File PNGImage,
            double currentCalvFrameType,
            double currentCalvFrameEvent,
            double currentCalvFrameID,
            boolean currentCalvExists,
            String currentCalvTemperature,
            String currentCalvExposureTime,
            boolean currentCalvOffsetEnabled,
            boolean currentCalvOffsetNull,
            boolean currentCalvOffsetMasterEnabled,
            File currentCalvOffsetMasterFile,
            String currentCalvOffsetMasterFileName,
            boolean currentCalvOffsetMasterRGB,
            File currentCalvDarkFlatFile,
            String currentCalvDarkFlatFileName,
            boolean currentCalvDarkFlatExists,
            File currentCalvDarkFile,
            String currentCalvDarkFileName,
            boolean currentCalvDarksValid,
            File currentCalvFlatFile,
            String currentCalvFlatFileName,
            boolean currentCalvFlatsExists,
            Object[][][] calibrationTrialAndError,
            int calibrationRank,
            Object[] currentCalibrationFrame,
            String currentCalvHeaderDate,
            String currentCalvHeaderExpTime,
            boolean doDark,
            boolean doDarkFlat,
            boolean doFlat,
            double redMultiplier,
            double blueMultiplier,
            String alignmentReference,
            boolean doCalibrationTemperatureAndExpTime,
            String useTemperature,
            String useExpTime,
            String useMasterBiasCalibrationName,
            String useMasterFlatCalibrationName,
            String useMasterDarkFlatCalibrationName,
            boolean doCalibrationName,
            double useCalibrationInMemory,
            String useCalibrationInMemoryFile,
            boolean doInitialStacking,
            double[] registrationValues,
            boolean doRegistration,
            double[][] spddReferenceArray,
            double[][] spddReferenceAverage,
            boolean hydrogenFrame,
            double slopeValue,
            boolean offsetREnable,
            double offsetRValue,
            boolean offsetPEnable,
            double offsetPValue,
            boolean offsetNEnable) {
    super(
            PNGImage,
            currentCalvFrameType,
            currentCalvFrameEvent,
            currentCalvFrameID,
            currentCalvExists,
            currentCalvTemperature,
            currentCalvExposureTime,
            currentCalvOffsetEnabled,
            currentCalvOffsetNull,
            currentCalvOffsetMasterEnabled,
            currentCalvOffsetMasterFile,
            currentCalvOffsetMasterFileName,
            currentCalvOffsetMasterRGB,
            currentCalvDarkFlatFile,
            currentCalvDarkFlatFileName,
            currentCalvDarkFlatExists,
            currentCalvDarkFile,
            currentCalvDarkFileName,
            currentCalvDarksValid,
            currentCalvFlatFile,
            currentCalvFlatFileName,
            currentCalvFlatsExists,
            calibrationTrialAndError,
            calibrationRank,
            currentCalibrationFrame,
            currentCalvHeaderDate,
            currentCalvHeaderExpTime,
            doDark,
            doDarkFlat,
            doFlat,
            redMultiplier,
            blueMultiplier,
            alignmentReference,
            doCalibrationTemperatureAndExpTime,
            useTemperature,
            useExpTime,
            useMasterBiasCalibrationName,
            useMasterFlatCalibrationName,
            useMasterDarkFlatCalibrationName,
            doCalibrationName,
            useCalibrationInMemory,
            useCalibrationInMemoryFile,
            doInitialStacking,
            registrationValues,
            doRegistration,
            spddReferenceArray,
            spddReferenceAverage,
            hydrogenFrame,
            slopeValue,
            offsetREnable,
            offsetRValue,
            offsetPEnable,
            offsetPValue,
            offsetNEnable);
    }
    
    /**
     * Executed in background thread
     */
    @Override
    public Object[] loadImage()
    {
        // SwingWorker progress runs from 0 to 100; each stage below sets a fixed checkpoint or
        // maps its sub-worker's progress into a range.
        setProgress (5);
        
        if (isCancelled())
            return null;
        
        // The source file goes into slot 16 at once; it is stored again just before returning
        // because later stages replace frameData with the arrays they return.
        frameData[16] = imageFile;
        
        // Header values are copied into fixed slots before the pixels are read: 0 exposure, 2
        // frame info, 17 max inflation, 18 brightness, 19 sensor, 20 capture, 21 dimensions, 22
        // Bayer pattern. Calibration later reads slots 17 and 18 back as Double.
        FrameDetails IMG = new FrameDetails();
        IMG.readFrame(imageFile, "PNG image");
        frameData[0] = IMG.getExposure();
        frameData[2] = IMG.getFrameInfo();
        frameData[17] = IMG.getMaxInflation();
        frameData[18] = IMG.getBrightness();
        frameData[19] = IMG.getSensorInfo();
        frameData[20] = IMG.getCaptureInfo();
        frameData[21] = IMG.getDimensions();
        frameData[22] = IMG.getBayerPattern();
        // The reader is reset only after every needed value has been copied out.
        IMG.reset();
        // Stays null on the non-Bayer path; only the CFA path fills it, from slot 22.
        String BayerFromHeader = null;
        try {
            // An IOException ends the load with null, and slot 1 is left without an image.
            frameData[1] = ImageIO.read(imageFile);
        } catch (IOException ex) {
            // the image stays unset when the file cannot be read
            return null;
        }
        // ImageIO.read returns null when no installed reader can decode the file, so that case
        // also ends the load.
        if (frameData[1] == null)
            return null;
        
        // The band count is taken before the alpha band is removed and is not updated afterwards.
        // A four-band image therefore still counts as 4 and takes the multi-band path below.
        int images = ((BufferedImage) frameData[1]).getRaster().getNumBands();
        if (images == 4) {
            frameData = BaseImageLoader.removeAlphaBand(frameData);
        }
        double maxInflationFactor;
            // Slot 23 gets the largest pixel value, measured after the alpha band is gone so that
            // alpha samples do not count.
            maxInflationFactor = Statistics.maxImageValue(frameData);
        frameData[23] = maxInflationFactor;
        
        // Taken for any frame with more than one band, and for any frame when Bayer handling is
        // off. The non-short-circuit | evaluates both sides, but neither has side effects.
        if(!bayerEnabled | images > 1)
        {
            //skip debayer because image is monochromatic or there is no bayer pattern
            int[] alteredCropBounds = new int[4];
            alteredCropBounds[0] = 0;
            alteredCropBounds[1] = 0;
            alteredCropBounds[2] = 0;
            alteredCropBounds[3] = 0;
            frameData[15] = alteredCropBounds;
            // The calibrator is built only when at least one calibration step or bias option is
            // enabled; otherwise the frame goes straight to the channel multipliers.
            if (doOffsetCalibration | doDarkCalibration | doFlatCalibration | doDarkFlatCalibration | useBiasCompensation | useBiasMasterMultiplier | useBiasScaling) { //skip calibration when no calibration is enabled
                // Passes the masters and their names, the bias options and slots 18 and 17 as
                // Double, so those slots must hold Double values or this cast fails. The final
                // argument is the fixed value 1.0.
                LightFrameCalibrator calibrator = new LightFrameCalibrator(
                        frameData,
                            offsetMaster,
                            darkMaster,
                            flatMaster,
                            darkFlatMaster,
                            offsetMasterName,
                            darkMasterName,
                            flatMasterName,
                            darkFlatMasterName,
                            storeCalibrationResult,
                            calibrationFrameType,
                            processingMode,
                            (Double) frameData[18],
                            (Double) frameData[17],
                            colorizeCalibrationFrames,
                            useBiasCompensation,
                            biasCompensationValue,
                            useBiasMasterMultiplier,
                            biasMasterMultiplier,
                            useBiasScaling,
                            biasCompensationScaleFactor,
                            1.0
                    );
                AstroPixelProcessor.primaryExecutor.submit(calibrator);
                // Interrupts during the one-millisecond sleep are ignored here. Only isCancelled()
                // stops the wait, and then the calibrator is cancelled as well.
                while (!calibrator.isDone()) {
                try {
                    Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        calibrator.cancel(true);
                        return null;
                    }
                }
                // The value returned by get() is not used; the call only shows whether the
                // calibrator finished or failed. When storeCalibrationResult is set, its result
                // object is kept in slot 42.
                try {
                    calibrator.get();
                    if(storeCalibrationResult){
                        frameData[42] = calibrator.getCalibrationResult();
                    }
                } catch (InterruptedException ex) {
                    // Each failure cancels this worker, and an ExecutionException also shows the
                    // error dialog under the calibration module name. The isCancelled() check that
                    // follows turns every one of these failures into a null return.
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            }
            // The green multiplier is passed twice, once for each green argument the worker takes.
            // Only completion matters here, because the result of get() is discarded.
            ChannelMultiplierWorker multiplier = new ChannelMultiplierWorker(frameData, redMultiplier, greenMultiplier, greenMultiplier, blueMultiplier);
            AstroPixelProcessor.primaryExecutor.submit(multiplier);
            while (!multiplier.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    multiplier.cancel(true);
                    return null;
                }
            }
            try {
                multiplier.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled())
                return null;
            
            if (isCancelled())
                return null;
            
            // Crop bounds go back into slot 15 before normalization, which reads them.
            setProgress (65);            
            frameData[15] = alteredCropBounds;
            //normalize when normalization data is present
            if(normalizationData != null) {
                ImageNormalizer normalizer = new ImageNormalizer(frameData, 
                        (Boolean) normalizationData[3],
                        (Object[][]) normalizationData[0],
                        selectedBandIndex,
                        normalizationReference,
                        neutralizeBackground,
                        false,
                        null, null,
                        0,0,0.0);
                AstroPixelProcessor.primaryExecutor.submit(normalizer);
                // In this loop an interrupt cancels the normalizer and returns null. The
                // normalizer's 0–100 progress is mapped to 65–72: for example 50 gives 50 × 0.07 +
                // 65 = 68.5, which is cast to 68.
                while (!normalizer.isDone()) {
                    try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    normalizer.cancel(true);
                    return null;
                }
                    setProgress((int) (normalizer.getProgress() * 0.07 + 65));
                }
                try {
                    // The normalizer returns a whole new frame array, and that array replaces
                    // frameData.
                    frameData = (Object[]) normalizer.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            } else if(normalizationData == null & neutralizeBackground) { //apply background neutralization
                BackgroundNeutralizerWorker neutralizer = new BackgroundNeutralizerWorker(frameData);
                AstroPixelProcessor.primaryExecutor.submit(neutralizer);
                while (!neutralizer.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                    if (isCancelled()) {
                        neutralizer.cancel(true);
                        return null;
                    }
                    setProgress((int) (neutralizer.getProgress() * 0.07 + 65));
                }
                try {
                    frameData = (Object[]) neutralizer.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex,new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            }
            if (isCancelled())
                return null;
            
            setProgress (73);
            //Align and Resample
            if (doAlignment & alignmentReferenceArray != null) {
                AlignmentTask aligner = new AlignmentTask(
                            frameData,
                            alignmentReferenceArray,
                            selectedBandIndex,
                            registrationValues, doRegistration,
                            sourceFrameName,
                            globalAlignmentReferenceName,
                            this.useCurrentPlotAsAlignmentReference,
                            useGlobalReference,
                            staticReferenceSelected,
                            dynamicReferenceSelected,
                            globalReferenceFileName,
                            currentAlignmentReferenceFile,
                            alignmentReferenceData,
                            needsAlignment,
                            false,
                            -1,
                            transformationFile,
                            resampleSettings);
                // There is no poll loop here. get() blocks until the aligned array is returned, or
                // until this thread is interrupted, which a cancel(true) of this worker does.
                Future alignment = AstroPixelProcessor.primaryExecutor.submit(aligner);
                try {
                    frameData = (Object[]) alignment.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("AlignAndResampler"));
                    cancel(true);
                }
                
                if (isCancelled())
                    return null;
            }
        }
        else if(bayerEnabled & images == 1) {
            boolean useDrizzlePrefix = false;
            // Default pattern, used when neither the header nor cfaPattern names a known pattern.
            String bayerHeader = "RGGB";

            //check if enabled
            if(bayerEnabled){
                BayerFromHeader = String.valueOf(frameData[22]);
                frameData[22] = "yes";
            }
            boolean outputEvenCFA = false;
            // BayerFromHeader is non-null at this point, so the header text saved above is what
            // gets matched, not the "yes" marker.
            String BayerImageHeaderString = BayerFromHeader != null ? BayerFromHeader : (String) frameData[22];
            // Four-letter 2×2 patterns keep outputEvenCFA false. The three 16-letter patterns set
            // it true, which changes the crop bounds and the demosaic mode below. Any other header
            // text keeps RGGB.
            if(BayerImageHeaderString.equals("yes")){
                bayerEnabled = true;
            } else if(BayerImageHeaderString.equals("RGGB")){
                bayerEnabled = true;
                bayerHeader = "RGGB";
            } else if(BayerImageHeaderString.equals("GBRG")){
                bayerEnabled = true;
                bayerHeader = "GBRG";
            } else if(BayerImageHeaderString.equals("BGGR")){
                bayerEnabled = true;
                bayerHeader = "BGGR";
            } else if(BayerImageHeaderString.equals("GRBG")){
                bayerEnabled = true;
                bayerHeader = "GRBG";
            } //16-color even CFA 
            else if(BayerImageHeaderString.equals("RBGGGGBRGGGGRBGG")){
                bayerEnabled = true;
                bayerHeader = "RBGGGGBRGGGGRBGG";
                outputEvenCFA = true;
            }  else if(BayerImageHeaderString.equals("GBRGGBGRBGGRGBRG")){
                bayerEnabled = true;
                bayerHeader = "GBRGGBGRBGGRGBRG";
                outputEvenCFA = true;
            } else if(BayerImageHeaderString.equals("GGGGBRGGGGRBGGGG")){
                bayerEnabled = true;
                bayerHeader = "GGGGBRGGGGRBGGGG";
                outputEvenCFA = true;
            }
            //override header with the selected CFA pattern
            if (cfaPattern.equals("RGGB")) {
                bayerHeader = "RGGB";
            } else if (cfaPattern.equals("GBRG")) {
                bayerHeader = "GBRG";
            } else if (cfaPattern.equals("BGGR")) {
                bayerHeader = "BGGR";
            } else if (cfaPattern.equals("GRBG")) {
                bayerHeader = "GRBG";
            } else if (cfaPattern.equals("RBGGGGBRGGGGRBGG")) {
                bayerHeader = "RBGGGGBRGGGGRBGG";
                outputEvenCFA = true;
            } else if (cfaPattern.equals("GBRGGBGRBGGRGBRG")) {
                bayerHeader = "GBRGGBGRBGGRGBRG";
                outputEvenCFA = true;
            } else if (cfaPattern.equals("GGGGBRGGGGRBGGGG")) {
                bayerHeader = "GGGGBRGGGGRBGGGG";
                outputEvenCFA = true;
            }
            
            int bfWidth = ((BufferedImage) frameData[1]).getWidth();
            int bfHeight = ((BufferedImage) frameData[1]).getHeight();
            
            int totalDepth = 3;
            
            // Even CFA Demosaic requires even width and even height
            bfWidth = (bfWidth & 1) == 0 ? bfWidth:bfWidth-1;
            bfHeight = (bfHeight & 1) == 0 ? bfHeight:bfHeight-1;
            
            int[] bands = null;
            int individualBandWidth = bfWidth;
            int individualBandHeight = bfHeight;
            int[] bandArray = new int[totalDepth];
            for (int i=0; i<bandArray.length; i++) {
                    bandArray[i] = i;
            }
            bands=bandArray;
            
            //ConvertMonochromeCFAToThreeBandedRaster
            WritableRaster xa = ((BufferedImage) frameData[1]).getRaster();
            CFAToThreeBandRasterWorker converter = new CFAToThreeBandRasterWorker(xa, bayerHeader);
            AstroPixelProcessor.primaryExecutor.submit(converter);
            while (!converter.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    converter.cancel(true);
                    return null;
                }
                double setProgressValue = 25 + converter.getProgress() * 0.4;
                setProgress ((int) setProgressValue);
            }
            WritableRaster xb = null;
            try {
                xb = (WritableRaster) converter.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex,new String("ConvertMonochromeCFAToThreeBandedRaster"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled())
                return null;
            // If get() failed, this worker was cancelled and has already returned, so xb is
            // non-null here. Slot 1 becomes an sRGB image built from it, and slot 3 records that
            // the frame is now RGB.
            frameData[1] = null;
            frameData[1] = RasterImageFactory.createSRGBImage(xb);
            frameData[3] = "RGB"; //assign data[3] channel to a value of "RGB"
            if (isCancelled())
                return null;
            
            setProgress (45);
            int[] ImageQualityCrop = null;
            // The bounds computed with the last argument true sit in slot 15 while calibration
            // runs.
            ImageQualityCrop = BayerCropBounds.getCropBounds(outputEvenCFA, processingMode, true);
            
            frameData[15] = ImageQualityCrop;

            // Same calibration gate and calibrator arguments as on the non-Bayer path, now applied
            // to the three-band frame.
            if (doOffsetCalibration | doDarkCalibration | doFlatCalibration | doDarkFlatCalibration | useBiasCompensation | useBiasMasterMultiplier | useBiasScaling) { //skip calibration when no calibration is enabled
                LightFrameCalibrator calibrator = new LightFrameCalibrator(
                        frameData,
                            offsetMaster,
                            darkMaster,
                            flatMaster,
                            darkFlatMaster,
                            offsetMasterName,
                            darkMasterName,
                            flatMasterName,
                            darkFlatMasterName,
                            storeCalibrationResult,
                            calibrationFrameType,
                            processingMode,
                            (Double) frameData[18],
                            (Double) frameData[17],
                            colorizeCalibrationFrames,
                            useBiasCompensation,
                            biasCompensationValue,
                            useBiasMasterMultiplier,
                            biasMasterMultiplier,
                            useBiasScaling,
                            biasCompensationScaleFactor,
                            1.0
                    );
                AstroPixelProcessor.primaryExecutor.submit(calibrator);
                while (!calibrator.isDone()) {
                try {
                    Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                    if (isCancelled()) {
                        calibrator.cancel(true);
                        return null;
                    }
                }
                try {
                    calibrator.get();
                    if(storeCalibrationResult){
                        frameData[42] = calibrator.getCalibrationResult();
                    }
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            }
            
            // After calibration the bounds are recomputed with the last argument false. The array
            // is read in the order left, right, top, bottom, which the crop below depends on.
            ImageQualityCrop = BayerCropBounds.getCropBounds(outputEvenCFA, processingMode, false);
            int ImageQualityCropLeftWidth = ImageQualityCrop[0];
            int ImageQualityCropRightWidth = ImageQualityCrop[1];
            int ImageQualityCropTopHeight = ImageQualityCrop[2];
            int ImageQualityCropBottomHeight = ImageQualityCrop[3];
            
            frameData[15] = ImageQualityCrop;
            // The multipliers are applied after calibration and before demosaicing, using the same
            // green value for both green arguments.
            ChannelMultiplierWorker multiplier = new ChannelMultiplierWorker(frameData, redMultiplier, greenMultiplier, greenMultiplier, blueMultiplier);
            AstroPixelProcessor.primaryExecutor.submit(multiplier);
            while (!multiplier.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                if (isCancelled()) {
                    multiplier.cancel(true);
                    return null;
                }
            }
            try {
                multiplier.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled())
                return null;
            
            if (isCancelled())
                return null;
            
            setProgress(65);
            if (isCancelled())
                return null;
                    
            //Demosaic  
            DemosaicWorker demosaicer = new DemosaicWorker(xb, processingMode, bayerHeader, false, outputEvenCFA, false);
            AstroPixelProcessor.primaryExecutor.submit(demosaicer);
            while (!demosaicer.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    demosaicer.cancel(true);
                    return null;
                }
            }
            WritableRaster c = null;
            try {
                c = (WritableRaster) demosaicer.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("DemosaicRaster"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled())
                return null;
            
            if (isCancelled())
                return null;

            // The cropped size is the full size minus both side trims. For example, a width of
            // 4000 with left and right trims of 8 gives 3984; the same is done for height with the
            // top and bottom trims.
            int totalCroppedImageWidth = ((BufferedImage) frameData[1]).getWidth() - ImageQualityCropLeftWidth - ImageQualityCropRightWidth;
            int totalCroppedImageHeight = ((BufferedImage) frameData[1]).getHeight() - ImageQualityCropTopHeight - ImageQualityCropBottomHeight;
            // getSubimage shares the parent image's pixel data rather than copying it; slot 21 is
            // then updated with the cropped dimensions.
            frameData[1] = ((BufferedImage) frameData[1]).getSubimage(ImageQualityCropLeftWidth, ImageQualityCropTopHeight, totalCroppedImageWidth, totalCroppedImageHeight);

            frameData[15] = ImageQualityCrop;
            
            //update Width and Height in frameData[21]
            frameData[21] = new int[] {totalCroppedImageWidth, totalCroppedImageHeight};
                    
            if (isCancelled())
                return null;
            
            if (isCancelled())
                return null;
            
            setProgress (70);
            // Clone channels
            ChannelCloneWorker cloner = new ChannelCloneWorker(frameData, processingMode);
            AstroPixelProcessor.primaryExecutor.submit(cloner);
            while (!cloner.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                if (isCancelled()) {
                    cloner.cancel(true);
                    return null;
                }
            }
            try {
                frameData = (Object[]) cloner.get();
            } catch (InterruptedException | CancellationException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("NarrowbandExtractedHeaderAndImageObject"));
                cancel(true);
            }
            if (isCancelled() || frameData == null)
                return null;
            
            setProgress (75);
            // Only for mode 0, and only without a global reference, the image is rebuilt as a CFA
            // image. Its progress is mapped to 75–80, and the crop bounds are reset to zero
            // because the image is replaced.
            if(processingMode.equals(DemosaicWorker.modes[0])){
                if(!useGlobalReference){
                    //create CFA image
                    CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) frameData[1]);
                    AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
                    while (!cfaCreator.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            cfaCreator.cancel(true);
                            return null;
                        }
                        setProgress((int) (75 + cfaCreator.getProgress() * 0.05));
                    }
                    try {
                        frameData[1] = cfaCreator.get();
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    int[] ImageQualityCropINIT = new int[4];
                    ImageQualityCropINIT[0] = 0;
                    ImageQualityCropINIT[1] = 0;
                    ImageQualityCropINIT[2] = 0;
                    ImageQualityCropINIT[3] = 0;
            
                    frameData[15] = ImageQualityCropINIT;
                }
                if (isCancelled())
                    return null;
            }
            if (isCancelled())
                return null;
            
            if (isCancelled())
                return null;
            
            setProgress (80);
            //normalize when normalization data is present
            if(normalizationData != null) {
                ImageNormalizer normalizer = new ImageNormalizer(frameData, 
                        (Boolean) normalizationData[3],
                        (Object[][]) normalizationData[0],
                        selectedBandIndex,
                        normalizationReference,
                        neutralizeBackground,
                        false,
                        null, null,
                        0,0,0.0);
                AstroPixelProcessor.primaryExecutor.submit(normalizer);
                while (!normalizer.isDone()) {
                    try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    normalizer.cancel(true);
                    return null;
                }
                    setProgress((int) (80 + normalizer.getProgress() * 0.05));
                }
                try {
                    frameData = (Object[]) normalizer.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            } else if(normalizationData == null & neutralizeBackground) { //apply background neutralization
                BackgroundNeutralizerWorker neutralizer = new BackgroundNeutralizerWorker(frameData);
                AstroPixelProcessor.primaryExecutor.submit(neutralizer);
                while (!neutralizer.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                        }
                    if (isCancelled()) {
                        neutralizer.cancel(true);
                        return null;
                    }
                    setProgress((int) (80 + neutralizer.getProgress() * 0.05));
                }
                try {
                    frameData = (Object[]) neutralizer.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex,new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            }
            if (isCancelled())
                return null;
            
            setProgress (85);
            //Align and Resample
            if (doAlignment & alignmentReferenceArray != null) {
                Future alignment = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(
                            frameData,
                            alignmentReferenceArray,
                            selectedBandIndex,
                            registrationValues, doRegistration,
                            sourceFrameName,
                            globalAlignmentReferenceName,
                            this.useCurrentPlotAsAlignmentReference,
                            useGlobalReference,
                            staticReferenceSelected,
                            dynamicReferenceSelected,
                            globalReferenceFileName,
                            currentAlignmentReferenceFile,
                            alignmentReferenceData,
                            needsAlignment,
                            false,
                            -1,
                            transformationFile,
                            resampleSettings));
                try {
                    frameData = (Object[]) alignment.get();
                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
                    cancel(true);
                }
                if (isCancelled())
                    return null;
            }
            //end Monochrome still image with a CFA mask section
        }
        
        // Stored again because normalization, cloning or alignment may have replaced frameData
        // with arrays that lack the source file.
        frameData[16] = imageFile;
        
        setProgress (100);
        
        return frameData;
    }
    
    /**
     * Runs on the worker's background thread; its return value, either the finished frame array or
     * null, becomes the value of get().
     */
    @Override
    public Object doInBackground() {
        return loadImage();
    }
}
