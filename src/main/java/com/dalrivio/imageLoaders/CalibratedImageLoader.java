/*
 * Loads one image file, gathers its frame details, and runs it through calibration and either
 * normalization or background neutralization before handing the shared settings array to
 * prepareTask. compute reads the file with ImageIO, records metadata from FrameDetailsLoader in
 * fixed settings slots, and then picks one of two paths by band count and the active flag.
 * Multi-banded frames, or any frame when active is off, go straight to the calibration and
 * normalization workers. Single-band frames with active on are first split into three colour
 * bands, processed the same way, and then converted back to a CFA image. Every worker is submitted
 * to AstroPixelProcessor.primaryExecutor, and progress is reported on a 5 to 100 scale through a
 * throttle.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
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
 * Loader task whose whole job is compute; the constructor only forwards its configuration, and
 * call lets an executor run the same path.
 */
public class CalibratedImageLoader extends ImageLoadTask2 {

    /**
     * Passes every argument unchanged and in the same order to ImageLoadTask2; the class adds no
     * fields of its own.
     */
    public CalibratedImageLoader(File inputFile,
                                 double requestedExposure,
                                 double requestedGain,
                                 double requestedOffset,
                                 boolean inputFileIsMaster,
                                 String inputFileName,
                                 String inputFileMimeType,
                                 boolean useCosmeticCorrection,
                                 boolean saveOutput,
                                 boolean debayer,
                                 File biasFile,
                                 String sensorType,
                                 boolean sharpen,
                                 File darkFile,
                                 String colorSpace,
                                 boolean normalize,
                                 File flatFile,
                                 String imageName,
                                 boolean autoStretch,
                                 File outputFile,
                                 String channelName,
                                 boolean linear,
                                 Object[][][] processedData,
                                 int exposureWeight,
                                 Object[] settings,
                                 String binningName,
                                 String stretchMode,
                                 boolean smoothing,
                                 boolean clipping,
                                 boolean gamma,
                                 double sharpenStrength,
                                 double noiseThreshold,
                                 String binning,
                                 boolean denoise,
                                 String noiseModel,
                                 String smoothingMode,
                                 String rejectionMode,
                                 String gammaValue,
                                 String imageSelectionMode,
                                 boolean flip,
                                 double gainWeight,
                                 String clippingMode,
                                 boolean verbose,
                                 double[] scaleValues,
                                 boolean useScaleValues,
                                 double[][] imageMetadata,
                                 double[][] weightTable,
                                 boolean saveFilteredOutput,
                                 double trimPercentage,
                                 boolean autoTrim,
                                 double flatGain,
                                 boolean keepFlatParts,
                                 double blendCoefficient,
                                 boolean saveFlatCorrectedOutput) {
        super(inputFile,

                requestedExposure,
                requestedGain,
                requestedOffset,

                inputFileIsMaster,
                inputFileName,
                inputFileMimeType,
                useCosmeticCorrection,
                saveOutput,
                debayer,
                biasFile,
                sensorType,
                sharpen,
                darkFile,
                colorSpace,
                normalize,
                flatFile,
                imageName,
                autoStretch,
                outputFile,
                channelName,
                linear,
                processedData,
                exposureWeight,
                settings,
                binningName,
                stretchMode,
                smoothing,
                clipping,
                gamma,
                sharpenStrength,
                noiseThreshold,
                binning,
                denoise,
                noiseModel,
                smoothingMode,
                rejectionMode,
                gammaValue,
                imageSelectionMode,
                flip,
                gainWeight,
                clippingMode,
                verbose,
                scaleValues,
                useScaleValues,
                imageMetadata,
                weightTable,

                saveFilteredOutput,

                trimPercentage,
                autoTrim,
                flatGain,

                keepFlatParts,
                blendCoefficient,

                saveFlatCorrectedOutput
        );
    }

    @Override
    public Object[] compute() {
        // Holds the last progress value actually pushed to the progress model, so each later step
        // reports only when its computed value differs from this one.
        int previousValue = 5;
        super.progress.setProgress(previousValue);

        // A task already marked failed returns null before touching the file or the settings
        // array.
        if (super.isFailed()) {
            return null;
        } else {
            super.settings[16] = super.inputFile;

            // Frame details are read before the pixel data, so slots 0, 2 and 17 to 22 are filled
            // even if the image itself later fails to load.
            final FrameDetailsLoader fdLoader = new FrameDetailsLoader();
            fdLoader.loadFrameDetails(super.inputFile, "JPEG image");
            super.settings[0] = fdLoader.getPreviewInfo();
            super.settings[2] = fdLoader.getChannelCount();
            super.settings[17] = fdLoader.getExposure();
            super.settings[18] = fdLoader.getGain();
            super.settings[19] = fdLoader.getCameraMake();
            super.settings[20] = fdLoader.getCameraModel();
            super.settings[21] = fdLoader.getDimensions();
            super.settings[22] = fdLoader.getCompressed();
            // Reset is called only after every getter has been copied into settings, because the
            // values come from the loader's own state.
            fdLoader.reset();

            //Load the image data.
            try {
                // ImageIO.read returns null when no installed reader accepts the file, and read
                // errors are swallowed here, so both cases reach the null check below as an empty
                // slot 1.
                super.settings[1] = ImageIO.read(super.inputFile);
            } catch (final IOException ignored) {
            }
            // An unreadable file leaves no image: the user is warned and the load fails.
            if (super.settings[1] == null) {
                // The warning shows the file alongside the message, and the task flags itself
                // failed so callers see a null result.
                new WarningDialog().showFileWarning(new JTextArea("This file can't be read as an image."), super.inputFile);
                this.setFailed(true);
                return null;
            }
            // The band count of the decoded raster decides the branch below: one band means raw
            // mosaic data, and more than one means the colours are already separated.
            final int numberOfBands = ((BufferedImage) super.settings[1]).getRaster().getNumBands();
            // This runs only after the null check, so the settings array passed in already holds a
            // decoded image in slot 1.
            super.settings[23] = Statistics.maxImageValue(settings);

            //The frame is already multi-banded or no CFA handling is requested.
            if (!super.active | numberOfBands > 1) {
                int currentValue;
                // Four zeroed channel values are stored in slot 15 before any worker runs, and the
                // same array is stored again before normalization.
                final int[] channelValues = new int[]{0, 0, 0, 0};
                super.settings[15] = channelValues;

                // The non-short-circuit ORs evaluate every flag; calibration runs if any one is
                // set and is skipped entirely otherwise. Exposure and gain are taken from slots 17
                // and 18 as filled by the frame details loader.
                if (super.autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
                    var lftCalibration = new LightFrameCalibrator(super.settings,
                            biasFile,
                            targetName,
                            darkFile,
                            filterName,
                            outputFile,
                            formatName,
                            flatFile,
                            binning,
                            debayer,
                            weights,
                            profileName,
                            (Double) super.settings[18],
                            (Double) super.settings[17],
                            clipping,
                            sharpen,
                            rotationAngle,
                            denoise,
                            scaleFactor,
                            flip,
                            gamma,
                            1.0);
                    // The calibrator is awaited with a blocking get, so progress stays at its
                    // previous value until calibration finishes.
                    final Future<?> lftcTask = AstroPixelProcessor.primaryExecutor.submit(lftCalibration);
                    try {
                        lftcTask.get();

                        //We submitted all work.
                        if (debayer) {
                            // Scale factors are copied into slot 42 only for debayered runs;
                            // otherwise that slot keeps whatever it held before.
                            super.settings[42] = lftCalibration.getScaleFactors();
                        }
                    } catch (final InterruptedException | CancellationException e) {
                        // Interruption or cancellation only marks the task failed, while an
                        // execution error also shows the module error dialog before failing.
                        super.setFailed(true);
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
                        super.setFailed(true);
                    }
                    lftCalibration = null;
                    if (super.isFailed()) {
                        return null;
                    }
                }

                if (super.isFailed()) {
                    return null;
                }
                // Fixed checkpoint after calibration; it is reported only if it differs from
                // previousValue and the throttle allows it.
                currentValue = 70;
                if (currentValue != previousValue) {
                    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        previousValue = currentValue;
                        super.progress.setProgress(currentValue);
                    }
                }

                super.settings[15] = channelValues;
                // Exactly one of two post-processing steps runs: the normalizer when frameData is
                // set, the background neutralizer when frameData is null and linear is true, and
                // neither when frameData is null and linear is false.
                Object[] normalizedData = null;
                if (frameData != null) {
                    final ImageNormalizer n_iNormalizer = new ImageNormalizer(super.settings,
                            (Boolean) extraSettings[3],
                            (Object[][]) extraSettings[0],
                            frameIndex,
                            stretchMode,
                            linear,
                            false,
                            null,
                            null,
                            0,
                            0,
                            0.0);
                    // The normalizer is polled every millisecond rather than awaited, so its
                    // progress can be mapped onto the 70 to 87 band of the overall bar.
                    AstroPixelProcessor.primaryExecutor.submit(n_iNormalizer);
                    while (!n_iNormalizer.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            // An interrupt here cancels the normalizer and returns null directly,
                            // without setting the failed flag.
                            n_iNormalizer.cancel(true);
                            return null;
                        }
                        // Worked example: a normalizer progress of 50 gives (int)(70 + 8.5) = 78,
                        // and 100 gives 87, just below the fixed 89 checkpoint that follows.
                        currentValue = (int) (70.0 + (n_iNormalizer.getProgress() * 0.17));

                        if (currentValue != previousValue) {
                            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                previousValue = currentValue;
                                super.progress.setProgress(currentValue);
                            }
                        }
                    }
                    try {
                        normalizedData = (Object[]) n_iNormalizer.get();
                        // The normalizer's result replaces the whole settings array, so every
                        // later read and write, including slot 16 and the final prepareTask call,
                        // uses the returned array.
                        super.settings = normalizedData;
                    } catch (InterruptedException e) {
                        setFailed(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
                        setFailed(true);
                    } catch (CancellationException e) {
                        setFailed(true);
                    }
                    normalizedData = null;
                    if (isFailed()) {
                        return null;
                    }
                } else if (frameData == null & linear) {
                    final BackgroundNeutralizer nWorker = new BackgroundNeutralizer(super.settings);
                    // Unlike the normalizer, this worker is tracked through its Future, and its
                    // progress is read from its own progress model.
                    final Future<?> nTask = AstroPixelProcessor.primaryExecutor.submit(nWorker);
                    while (!nTask.isDone()) {
                        try {
                            // Interrupts during the wait are ignored here; the loop exits early
                            // only when the task's failed flag has been set, and then it cancels
                            // the worker.
                            Thread.sleep(1L);
                        } catch (final InterruptedException ignored) {
                        }
                        if (super.isFailed()) {
                            nTask.cancel(true);
                            return null;
                        }

                        // Same 70 to 87 mapping as the normalizer path: a worker progress of 40
                        // gives (int)(70 + 6.8) = 76.
                        currentValue = (int) (70.0 + (nWorker.progress.getProgress() * 0.17));

                        if (currentValue != previousValue) {
                            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                previousValue = currentValue;
                                super.progress.setProgress(currentValue);
                            }
                        }
                    }

                    //Get the result.
                    try {
                        // The returned value is discarded; get is called to wait and to surface an
                        // exception, so any result has to arrive through the shared settings
                        // array.
                        nTask.get();
                    } catch (final InterruptedException | CancellationException e) {
                        super.setFailed(true);
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
                        super.setFailed(true);
                    }

                    if (super.isFailed()) {
                        return null;
                    }
                }

                if (super.isFailed()) {
                    return null;
                }
                // Fixed checkpoint at the end of the multi-banded path; the bar is then forced to
                // 100 just before prepareTask.
                currentValue = 89;
                if (currentValue != previousValue) {
                    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        previousValue = currentValue;
                        super.progress.setProgress(currentValue);
                    }
                }
            } else if (super.active && numberOfBands == 1) {
                //This is a single monochrome CFA frame; its color channels are separated first.
                int currentValue;
                // RGGB is the default pattern, and it stays in effect when targetName matches none
                // of the four names below; for example "GBRG" selects GBRG, while any unmatched
                // name keeps RGGB.
                var pattern = "RGGB";
                if (super.active) {
                    super.settings[22] = "yes";
                }

                // targetName is compared with equals, so a null targetName would throw here before
                // any conversion starts.
                if (targetName.equals("RGGB")) {
                    pattern = "RGGB";
                } else if (targetName.equals("GBRG")) {
                    pattern = "GBRG";
                } else if (targetName.equals("BGGR")) {
                    pattern = "BGGR";
                } else if (targetName.equals("GRBG")) {
                    pattern = "GRBG";
                }

                //Calculate the best and minimum size for the 3-dimensional raster data.
                int calculatedFrameWidth = ((BufferedImage) super.settings[1]).getWidth();
                int calculatedFrameHeight = ((BufferedImage) super.settings[1]).getHeight();
                final int originalSizeCalculatedFrameWidth = calculatedFrameWidth;
                final int originalSizeCalculatedFrameHeight = calculatedFrameHeight;

                if ((calculatedFrameWidth & 1) != 0) {
                    --calculatedFrameWidth;
                }
                if ((calculatedFrameHeight & 1) != 0) {
                    --calculatedFrameHeight;
                }

                //Define the bands we will use for the 3-dimensional sRGB image...
                final int[] targetBands = {0, 1, 2};

                //Convert the monochrome CFA raster to a three-banded raster.
                final WritableRaster rgbRaster = ((BufferedImage) super.settings[1]).getRaster();
                // The worker receives the raster of the decoded one-band image and the chosen
                // pattern, and returns a new three-banded raster from get.
                final var conversionTask = new MonochromeCfaToThreeBandedRasterWorker(
                        rgbRaster,
                        pattern
                );

                //Submit the task and wait for it to complete.
                AstroPixelProcessor.primaryExecutor.submit(conversionTask);
                // Same polling pattern as the normalizer loop: a 1 ms sleep, a failed-flag check
                // that cancels the worker, and then a throttled progress update.
                while (!conversionTask.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (final InterruptedException ignored) {
                    }
                    if (super.isFailed()) {
                        conversionTask.cancel(true);
                        return null;
                    }

                    // Conversion fills the 25 to 65 band: a worker progress of 50 gives (int)(25 +
                    // 20) = 45, and 100 gives exactly 65, which matches the checkpoint set after
                    // the image is rebuilt.
                    currentValue = (int) (25.0 + 0.4 * conversionTask.getProgress());
                    if (currentValue != previousValue) {
                        if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            previousValue = currentValue;
                            super.progress.setProgress(currentValue);
                        }
                    }
                }
                //Get the 3-banded raster result.
                WritableRaster rasterRead = null;
                try {
                    // The Future's value is cast to WritableRaster; on any caught exception
                    // rasterRead stays null, and the failed check below returns before it is used.
                    rasterRead = (WritableRaster) conversionTask.get();
                } catch (final InterruptedException e) {
                    super.setFailed(true);
                } catch (final ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "ConvertMonochromeCFAToThreeBandedRaster");
                    super.setFailed(true);
                } catch (final CancellationException e) {
                    super.setFailed(true);
                }

                //We can now proceed with processing the frame!
                if (super.isFailed()) {
                    return null;
                }

                //We can now proceed with calibrating the frame!
                super.settings[1] = null;
                // The three-banded raster is wrapped as an sRGB image in slot 1, and slot 3 is set
                // to "RGB" so the later steps receive colour data rather than the original mosaic.
                super.settings[1] = RasterImageFactory.createSRGBImage(rasterRead);
                super.settings[3] = "RGB";
                if (super.isFailed()) {
                    return null;
                }

                currentValue = 65;
                if (currentValue != previousValue) {
                    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        previousValue = currentValue;
                        super.progress.setProgress(currentValue);
                    }
                }


                final int[] channelValues = new int[]{0, 0, 0, 0};
                super.settings[15] = channelValues;

                // Same calibration step as the multi-banded path, but it runs on the rebuilt RGB
                // image, so its input has three bands here.
                if (super.autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
                    var lftCalibration = new LightFrameCalibrator(super.settings,
                            biasFile,
                            targetName,
                            darkFile,
                            filterName,
                            outputFile,
                            formatName,
                            flatFile,
                            binning,
                            debayer,
                            weights,
                            profileName,
                            (Double) super.settings[18],
                            (Double) super.settings[17],
                            clipping,
                            sharpen,
                            rotationAngle,
                            denoise,
                            scaleFactor,
                            flip,
                            gamma,
                            1.0);
                    final Future<?> lftcTask = AstroPixelProcessor.primaryExecutor.submit(lftCalibration);
                    try {
                        lftcTask.get();

                        //We submitted all work.
                        if (debayer) {
                            super.settings[42] = lftCalibration.getScaleFactors();
                        }
                    } catch (final InterruptedException e) {
                        super.setFailed(true);
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");
                        super.setFailed(true);
                    }
                    lftCalibration = null;
                    if (super.isFailed()) {
                        return null;
                    }
                }

                if (super.isFailed()) {
                    return null;
                }
                // After calibration the monochrome path resumes at 74, and normalization or
                // neutralization then fills 74 to 88 instead of the 70 to 87 used above.
                currentValue = 74;
                if (currentValue != previousValue) {
                    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        previousValue = currentValue;
                        super.progress.setProgress(currentValue);
                    }
                }

                //Reset the band values and store the new frame dimensions.
                super.settings[15] = channelValues;
                // Slot 21 is overwritten with the width and height of the current image in slot 1,
                // replacing the dimensions reported earlier by the frame details loader.
                super.settings[21] = new int[]{((BufferedImage) super.settings[1]).getWidth(), ((BufferedImage) super.settings[1]).getHeight()};
                Object[] normalizedData = null;
                if (frameData != null) {
                    final ImageNormalizer n_iNormalizer = new ImageNormalizer(super.settings,
                            (Boolean) extraSettings[3],
                            (Object[][]) extraSettings[0],
                            frameIndex,
                            stretchMode,
                            linear,
                            false,
                            null,
                            null,
                            0,
                            0,
                            0.0);
                    AstroPixelProcessor.primaryExecutor.submit(n_iNormalizer);
                    while (!n_iNormalizer.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            n_iNormalizer.cancel(true);
                            return null;
                        }
                        // Worked example: a normalizer progress of 50 gives (int)(74 + 7) = 81,
                        // and 100 gives exactly 88, the checkpoint reported once this step is
                        // done.
                        currentValue = (int) (74.0 + (n_iNormalizer.getProgress() * 0.14));

                        if (currentValue != previousValue) {
                            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                previousValue = currentValue;
                                super.progress.setProgress(currentValue);
                            }
                        }
                    }
                    try {
                        normalizedData = (Object[]) n_iNormalizer.get();
                        // As in the other path, the normalizer's returned array becomes the
                        // settings array for every remaining step, including the CFA conversion
                        // below.
                        super.settings = normalizedData;
                    } catch (InterruptedException e) {
                        setFailed(true);
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "ImageNormalizer");
                        setFailed(true);
                    } catch (CancellationException e) {
                        setFailed(true);
                    }
                    normalizedData = null;
                    if (isFailed()) {
                        return null;
                    }
                } else if (frameData == null & linear) {
                    final BackgroundNeutralizer nWorker = new BackgroundNeutralizer(super.settings);
                    final Future<?> nTask = AstroPixelProcessor.primaryExecutor.submit(nWorker);
                    while (!nTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (final InterruptedException ignored) {
                        }
                        if (super.isFailed()) {
                            nTask.cancel(true);
                            return null;
                        }

                        // Neutralizer progress uses the same 74 to 88 mapping; for example, 25
                        // gives (int)(74 + 3.5) = 77.
                        currentValue = (int) (74.0 + (nWorker.progress.getProgress() * 0.14));

                        if (currentValue != previousValue) {
                            if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                previousValue = currentValue;
                                super.progress.setProgress(currentValue);
                            }
                        }
                    }

                    //Get the result.
                    try {
                        nTask.get();
                    } catch (final InterruptedException | CancellationException e) {
                        super.setFailed(true);
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerWorker");
                        super.setFailed(true);
                    }

                    if (super.isFailed()) {
                        return null;
                    }
                }

                if (super.isFailed()) {
                    return null;
                }
                currentValue = 88;
                if (currentValue != previousValue) {
                    if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                        previousValue = currentValue;
                        super.progress.setProgress(currentValue);
                    }
                }

                //Convert the image data to a CFA image.
                var cfaConverter = new CfaImageCreator(((BufferedImage) super.settings[1]));
                AstroPixelProcessor.primaryExecutor.submit(cfaConverter);
                while (!cfaConverter.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        // An interrupt cancels the converter and returns null without setting the
                        // failed flag, the same handling as in the normalizer loops.
                        cfaConverter.cancel(true);
                        return null;
                    }
                    // The CFA conversion fills 88 to 98: a converter progress of 100 gives 98, and
                    // the bar then jumps to 100 before prepareTask.
                    currentValue = (int) (88.0 + (cfaConverter.getProgress() * 0.1));

                    if (currentValue != previousValue) {
                        if (AstroPixelProcessor.progressThrottle.allowUpdate()) {
                            previousValue = currentValue;
                            super.progress.setProgress(currentValue);
                        }
                    }
                }
                try {
                    // The CFA image replaces the RGB image in slot 1, so prepareTask receives the
                    // mosaic form for this path.
                    super.settings[1] = cfaConverter.get();
                } catch (InterruptedException e) {
                    setFailed(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "CFAImageCreator");
                    setFailed(true);
                } catch (CancellationException e) {
                    setFailed(true);
                }
                cfaConverter = null;
                if (isFailed()) {
                    return null;
                }
                // Slot 15 receives a fresh zeroed array instead of the channelValues array stored
                // earlier, which the workers may have received through settings.
                super.settings[15] = new int[]{0, 0, 0, 0};

            }

            // The input file is stored again because slot 16 was set on the original array, and
            // the normalizer may have swapped in a new settings array since then.
            super.settings[16] = super.inputFile;
            super.progress.setProgress(100);
            // Both successful paths end here with the bar at 100, and whatever prepareTask builds
            // from useFlatFrame and the final settings array becomes the task's result.
            return super.prepareTask(useFlatFrame, super.settings);
        }
    }

    @Override
    public Object call() {
        // Lets the task be submitted as a Callable; it runs the same compute path and returns its
        // result, null on any failure.
        return this.compute();
    }

}
