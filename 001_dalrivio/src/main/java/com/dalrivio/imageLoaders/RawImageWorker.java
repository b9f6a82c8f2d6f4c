/*
 * Turns one raw camera file into this loader's result array. A LibRawConverter opens and unpacks
 * the file, and its metadata goes into fixed slots of outputObjects. The CFA raster then passes
 * through optional black subtraction, optional light-frame calibration, CFA normalization,
 * demosaicing, optional binning, image building, channel cloning, optional hole fixing or CFA
 * image creation, normalization or background neutralization, and optional alignment. Most heavy
 * steps are submitted to AstroPixelProcessor.primaryExecutor and polled while this worker watches
 * for cancellation. Several stages return a whole array that replaces outputObjects, so what each
 * slot holds depends on the order of steps.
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
import com.dalrivio.demosaic.SoftwareBinner;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.LibRawErrorReporter;
import com.dalrivio.rawConversion.CfaHoleFixer;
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
 * Raw-file variant of BaseImageLoader; it keeps no fields of its own and reads all of its
 * configuration from the base class.
 */
public class RawImageWorker extends BaseImageLoader {
    /**
     * Passes every argument to the base constructor unchanged and in the same order, so adding a
     * parameter means changing both signatures together.
     */
    public RawImageWorker(File imgFile, double focalLength, double iso, double apertureF,
                         boolean imgNoiseReduction, String mosaicPattern,
                         String calibrationName, boolean previewCalibration,
                         boolean applyDark, boolean applyBias,
                         File darkFrameFile, String autoDarkName, boolean autoDarkApplied,
                         File biasFrameFile, String calibrationFlatsName,
                         boolean calibrationFlatsApplied, File flatDarkFrameFile,
                         String calibrationFlatDarksName, boolean calibrationFlatDarksApplied,
                         File flatFrameFile, String name, boolean autoFlatDarkFrame,
                         Object[][][] darkFrameData, int channels, Object[] masterBias,
                         String cfaNormalizeName, String cfaNormalizationPreference,
                         boolean enableCalibrationInWorker, boolean redoCfaNormalization,
                         boolean cfaNormalize, double redGain, double greenGain1,
                         String autoName, boolean autoSplit, String compression,
                         String compressionAlgorithm, String colorSpace,
                         String channelSplitRequired, String calibrationObjectName,
                         boolean lightFrameCalibrationEnabled, double floatingPointTolerance,
                         String lightFrameCalibrationName, boolean redoLightFrameCalibration,
                         double[] channelScales, boolean renormalize,
                         double[][] normalizationMatrix, double[][] normalizationOffsets,
                         boolean mode, double kappa, boolean useKappa,
                         double percentileThreshold, boolean usePercentile,
                         double trimFraction, boolean central) {
        super(imgFile, focalLength, iso, apertureF, imgNoiseReduction, mosaicPattern,
            calibrationName, previewCalibration, applyDark, applyBias,
            darkFrameFile, autoDarkName, autoDarkApplied, biasFrameFile,
            calibrationFlatsName, calibrationFlatsApplied, flatDarkFrameFile,
            calibrationFlatDarksName, calibrationFlatDarksApplied, flatFrameFile,
            name, autoFlatDarkFrame, darkFrameData, channels, masterBias,
            cfaNormalizeName, cfaNormalizationPreference, enableCalibrationInWorker,
            redoCfaNormalization, cfaNormalize, redGain, greenGain1, autoName,
            autoSplit, compression, compressionAlgorithm, colorSpace, channelSplitRequired,
            calibrationObjectName, lightFrameCalibrationEnabled, floatingPointTolerance,
            lightFrameCalibrationName, redoLightFrameCalibration, channelScales, renormalize,
            normalizationMatrix, normalizationOffsets, mode, kappa, useKappa,
            percentileThreshold, usePercentile, trimFraction, central);
    }

    /**
     * Returns null when this worker is cancelled or a stage reports a failure, and otherwise
     * returns outputObjects with progress at 100; progress only rises along the way, from 1
     * through 75 to 100.
     */
    @Override
    public Object[] processImage() {
        if (isCancelled()) return null;
        // Slot 2 starts at 1 so it holds a channel count even before the converter reports the
        // real value further down.
        outputObjects[16] = inputFile;
        outputObjects[2] = 1;
        setProgress(1);
        LibRawConverter libRawConverter = new LibRawConverter();
        libRawConverter.setInputFile(inputFile);
        if (isCancelled()) return null;
        setProgress(5);
        outputObjects[0] = libRawConverter.getHeader();
        if (isCancelled()) return null;
        setProgress(10);
        // A non-zero result from openFile is treated as a read failure; the code is passed to the
        // error builder, and the worker cancels itself and returns null before any metadata is
        // read.
        int allocatorResult = libRawConverter.openFile();
        if (allocatorResult != 0) {
            LibRawErrorReporter.buildReadErrorArea(inputFile, allocatorResult, false);
            cancel(true);
            if (isCancelled()) return null;
            return null;
        }
        try {
        // Metadata must be read before the EXIF and exposure getters below, which fill slots 17 to
        // 22 from the converter.
        libRawConverter.readMetadata();
        try {
            outputObjects[21] = libRawConverter.readExifData();
        } catch (IOException e) {
            // An IOException from EXIF reading is reported through the same read-error builder
            // with a fixed code, and the load is abandoned.
            LibRawErrorReporter.buildReadErrorArea(inputFile, 50, false);
            cancel(true);
            if (isCancelled()) return null;
            return null;
        }
        outputObjects[17] = libRawConverter.getExposureTime();
        outputObjects[18] = libRawConverter.getIso();
        outputObjects[19] = libRawConverter.getAperture();
        outputObjects[20] = libRawConverter.getFocalLength();
        outputObjects[22] = libRawConverter.getTimestamp();
        if (isCancelled()) return null;
        setProgress(13);
        outputObjects[3] = libRawConverter.getCameraName();
        if (isCancelled()) return null;
        setProgress(15);
        outputObjects[2] = libRawConverter.getChannelCount();
        if (isCancelled()) return null;
        // The raw buffer is released right after unpacking and before the result is checked, so it
        // is freed on both the success and the failure path.
        int unpackResult = libRawConverter.unpack(loadOptions, false, true);
        libRawConverter.releaseRawBuffer();
        if (unpackResult != 0) {
            LibRawErrorReporter.reportError(unpackResult, inputFile);
            cancel(true);
            if (isCancelled()) return null;
            return null;
        }
        if (isCancelled()) return null;
        setProgress(30);
        // Configuration has to come before computeScaleFactors, and the scale factors are read
        // only after that call has filled them.
        libRawConverter.configure(cfaMatrix, colorCorrection, outputOptions, cfaPattern);
        if (isCancelled()) return null;
        setProgress(35);
        libRawConverter.computeScaleFactors();
        double[] cfaProcessingScales = libRawConverter.getScaleFactors();
        // Slot 4 holds a reference to this same array, so later writes into cfaProcessingScales
        // show up in slot 4 as well.
        outputObjects[4] = cfaProcessingScales;
        if (isCancelled()) return null;
        setProgress(40);
        // A black offset of zero skips the subtraction task entirely; any other value is
        // subtracted from the CFA raster off-thread.
        int blackAmount = libRawConverter.getBlackOffset();
        if (blackAmount != 0) {
            BlackSubtractWorker blackSubtractWorker = new BlackSubtractWorker(libRawConverter.getCfaRaster(), blackAmount);
            // Sub-task pattern used throughout: submit to the shared executor, poll isDone with a
            // 1 ms sleep that ignores interrupts, and if this worker is cancelled meanwhile,
            // cancel the sub-task and return null at once.
            AstroPixelProcessor.primaryExecutor.submit(blackSubtractWorker);
            WritableRaster cfaRasterResult = null;
            while (true) {
                if (blackSubtractWorker.isDone()) break;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException ignored) {}
                }
                if (isCancelled()) {
                    blackSubtractWorker.cancel(true);
                    cfaRasterResult = null;
                    return null;
                }
            }
            // Any failure from get cancels this worker and leaves cfaRasterResult null; the
            // isCancelled check after it then returns before that null could be set as the raster.
            try {cfaRasterResult = (WritableRaster) blackSubtractWorker.get();}
            catch(InterruptedException e) {
                cancel(true);
            }
            catch (ExecutionException e) {
                // The dialog label passed here identifies which pipeline stage failed, and each
                // stage below passes its own label.
                ModuleErrorDialog.showModuleError(e, new String("SubtractBlackFromCFAPixels"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            if (isCancelled()) return null;
            libRawConverter.setCfaRaster(cfaRasterResult);
            cfaRasterResult = null;
        }
        if (isCancelled()) return null;
        setProgress(45);
        // largest 16-bit sample value
        outputObjects[23] = PowerUtil.power(2.0, 16.0) - 1d;
        // Any calibration flag or frame type switches on calibration; the image is built first
        // because the calibrator works on outputObjects, whose slot 1 now holds that image.
        if (needsCalibration || hasDarkFrames || hasBiasFrames || hasFlatFrames || hasFlatDarkFrames || hasSkyFlatFrames || hasOffsetFrames) {
            outputObjects[15] = libRawConverter.getCfaOffsets(demosaicAlgorithm, false, true);
            libRawConverter.buildImage();
            outputObjects[1] = libRawConverter.getImage();
            // ISO and exposure time are read back from slots 18 and 17 as Double values, and the
            // first scale factor is passed as the last argument.
            LightFrameCalibrator lightFrameCalibrator = new LightFrameCalibrator(outputObjects, darkFrameData, exposureF, biasFrameData,
                    flatFrameData, flatDarkFrameData, skyFlatFrameData, darkPedestalCorrection, bayerPedestalCorrectionEnabled,
                    exportCalibratedFrameEnabled, cfaMatrixValue, demosaicAlgorithm, (Double) outputObjects[18], (Double) outputObjects[17],
                    halticSoftRewriteProtectionEnabled, hasFlatDarkFrames, flatDarkFrameCalibrationEnabled, hasSkyFlatFrames,
                    skyFlatFrameCalibrationEnabled, hasOffsetFrames, limpiarCalculationJava,
                    cfaProcessingScales[0]);
            AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
            while (true) {
                if (lightFrameCalibrator.isDone()) break;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException ignored) {}
                }
                if (isCancelled()) {
                    lightFrameCalibrator.cancel(true);
                    return null;
                }
            }
            try {
                lightFrameCalibrator.get();
                // The calibrated frame is copied into slot 42 only when export is enabled;
                // otherwise that slot is left as it was.
                if (exportCalibratedFrameEnabled) outputObjects[42] = lightFrameCalibrator.getCalibratedFrame();
            }catch(InterruptedException e) {
                cancel(true);
            }
            catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("LightFrameCalibration"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            if (isCancelled()) return null;
            // The converter takes back whatever image the calibrator left in slot 1, and the CFA
            // offsets are then recomputed with the last flag false.
            libRawConverter.setImage((BufferedImage) outputObjects[1]);
            outputObjects[15] = libRawConverter.getCfaOffsets(demosaicAlgorithm, false, false);
        }
        if (isCancelled()) return null;
        setProgress(55);
        boolean shouldRenormalize = false;
        // Renormalization is requested only when general calibration or dark frames apply; the
        // other frame types leave it false.
        if (needsCalibration || hasDarkFrames) shouldRenormalize = true;
        // The black level is passed as a fraction of the maximum value; for example, a black level
        // of 512 with a maximum of 16383 gives about 0.0313.
        double blackLevel = libRawConverter.getBlackLevel(), singleChannelRange = libRawConverter.getMaximum();
        // Slot 49 is read as a Double, so it has to hold a Double or null at this point.
        CFANormalizer cfaNormalizer = new CFANormalizer(libRawConverter.getCfaRaster(), libRawConverter.getFilters(),
                libRawConverter.getCfaLayout(), libRawConverter.getChannelBlackLevels(), cfaPattern, shouldRenormalize,
                blackLevel / singleChannelRange, (Double) outputObjects[49], cfaProcessingScales[0]);
        AstroPixelProcessor.primaryExecutor.submit(cfaNormalizer);
        WritableRaster cfaRasterResult = null;
        while (true) {
            if (cfaNormalizer.isDone()) break;
            else {
                try {Thread.sleep(1);} catch (InterruptedException ignored) {}
            }
            if (isCancelled()) {
                cfaNormalizer.cancel(true);
                cfaRasterResult = null;
                return null;
            }
        }
        try {cfaRasterResult = (WritableRaster) cfaNormalizer.get();}
        catch(InterruptedException e) {
            cancel(true);
        }
        catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("NormalizeCFAPixels"));
            cancel(true);
        }catch (CancellationException e) {cancel(true);}
        if (isCancelled()) return null;
        libRawConverter.setCfaRaster(cfaRasterResult);
        cfaRasterResult = null;
        // The first scale factor was handed to the normalizer above, so it is set to 1 afterwards;
        // slot 4, which shares this array, shows the same change.
        cfaProcessingScales[0] = 1;
        outputObjects[4] = cfaProcessingScales;
        if (isCancelled()) return null;
        setProgress(60);
        String primaryDemosaicAlgorithm = demosaicAlgorithm;
        // When normalization is bypassed, algorithm 0 is chosen and the fast path is on,
        // demosaicing runs with algorithm 3 instead; the same three conditions later decide
        // whether CfaHoleFixer runs.
        if (bypassCfaNormalization && demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[0]) && useFastPath)
            primaryDemosaicAlgorithm = DemosaicWorker.ALGORITHMS[3];
        DemosaicWorker demosaicWorker = new DemosaicWorker(libRawConverter
                .getCfaRaster(), primaryDemosaicAlgorithm, libRawConverter.getFilters(),
                false, libRawConverter.getCfaLayout(), libRawConverter.isFourColor());
        AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);
        WritableRaster rasterFuture = null;
        while (true) {
            if (demosaicWorker.isDone()) break;
            else {
                try {Thread.sleep(1);} catch (InterruptedException ignored) {}
            }
            if (isCancelled()) {
                demosaicWorker.cancel(true);
            rasterFuture = null;
                return null;
            }
        }
        try {rasterFuture = (WritableRaster) demosaicWorker.get();}
        catch (InterruptedException e) {
            cancel(true);
        }
        catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DemosaicRaster"));
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        // The CFA layout is stored in slot 50 before the cancellation check, so it is written even
        // on the path that then returns null.
        outputObjects[50] = libRawConverter.getCfaLayout();
        if (isCancelled()) return null;
        libRawConverter.setCfaRaster(rasterFuture);
        rasterFuture = null;
        if (isCancelled()) return null;
        // Dimensions are updated only after the demosaiced raster has replaced the CFA raster, and
        // before any binning or output preparation.
        libRawConverter.updateDimensions();
        // Only four-color sensors demosaiced with algorithm 4 go through SoftwareBinner, and its
        // raster then replaces the current one.
        if (libRawConverter.isFourColor() && demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[4])) {
            SoftwareBinner softwareBinner = new SoftwareBinner(libRawConverter.getCfaRaster());
            AstroPixelProcessor.primaryExecutor.submit(softwareBinner);
            WritableRaster rasterFuture2 = null;
            while (true) {
                if (softwareBinner.isDone()) break;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException ignored) {}
                }
            if (isCancelled()) {
                softwareBinner.cancel(true);
                rasterFuture2 = null;
                return null;
            }
        }
        try {rasterFuture2 = (WritableRaster) softwareBinner.get();} catch (InterruptedException e) {
            cancel(true);
        }
        catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("softwareBinning2x2"));
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
            if (isCancelled()) return null;
            libRawConverter.setCfaRaster(rasterFuture2);
            rasterFuture2 = null;
        }
        if (isCancelled()) return null;
        setProgress(65);
        libRawConverter.prepareOutput();
        // With normalization bypassed, algorithms 0 to 4 and 10 are normalized here by the
        // converter itself using freshly read scale factors, and every other algorithm just builds
        // the image; without the bypass, the image is always built.
        if (bypassCfaNormalization) {
            if (!demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[0]) &&
                    !demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[1]) &&
                    !demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[2]) &&
                    !demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[3]) &&
                    !demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[4]) &&
                    !demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[10])) {
                libRawConverter.buildImage();
                if (isCancelled()) return null;
                setProgress(68);
            } else {
                cfaProcessingScales = libRawConverter.getScaleFactors();
                libRawConverter.normalizeCfa(shouldRenormalize, libRawConverter
                                .getBlackLevel() / libRawConverter.getMaximum(), (Double) outputObjects[49], cfaProcessingScales[0]);
                if (isCancelled()) return null;
                setProgress(67);
                libRawConverter.finishNormalization();
                if (isCancelled()) return null;
                setProgress(68);
            }
        } else {
            libRawConverter.buildImage();
            if (isCancelled()) return null;
            setProgress(68);
        }
        // The offsets are recomputed with the first flag true now that the final image exists;
        // they replace the ones stored in slot 15 before calibration.
        outputObjects[15] = libRawConverter.getCfaOffsets(demosaicAlgorithm, true, false);
        if (isCancelled()) return null;
        setProgress(69);
        outputObjects[1] = libRawConverter.getImage();
        // The channel clone task takes the whole result array and returns one that replaces
        // outputObjects, so slots written earlier reach later stages only through what it returns.
        ChannelCloneWorker channelCloneWorker = new ChannelCloneWorker(outputObjects, demosaicAlgorithm);
        AstroPixelProcessor.primaryExecutor.submit(channelCloneWorker);
        Future<Object[]> rasterFuture2 = null;
        while (true) {
            if (channelCloneWorker.isDone()) break;
            else {
                try {Thread.sleep(1);} catch (InterruptedException ignored) {}
            }
            if (isCancelled()) {
                channelCloneWorker.cancel(true);
                rasterFuture2 = null;
                return null;
            }
        }
        try {outputObjects = (Object[]) channelCloneWorker.get();}
        catch (InterruptedException | CancellationException e) {
            cancel(true);
        }
        catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("NarrowbandExtractedHeaderAndImageObject"));
            cancel(true);
        }
        rasterFuture2 = null;
        if (isCancelled()) return null;
        setProgress(70);
        // Fast-path counterpart of the algorithm switch made before demosaicing: CfaHoleFixer is
        // started with execute rather than the shared executor and works on the image in slot 1.
        if (bypassCfaNormalization && demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[0]) && useFastPath) {
            CfaHoleFixer cfaHoleFixer = new CfaHoleFixer(libRawConverter, (BufferedImage) outputObjects[1]);
            cfaHoleFixer.execute();
            hole_fixxer_loop:
            while (true) {
                if (cfaHoleFixer.isDone()) break hole_fixxer_loop;
                else {
                    // Unlike the earlier polling loops, this one does not check isCancelled; an
                    // interrupted sleep cancels the sub-task and returns null.
                    try {Thread.sleep(1);} catch (InterruptedException e) {
                        cfaHoleFixer.cancel(true);
                        return null;
                    }
                }
                // Sub-task progress is scaled into this worker's range; for example, a reported 50
                // gives 70 + (int) 0.5 = 70, and 100 gives 71.
                setProgress(70 + (int) (cfaHoleFixer.getProgress() * .01));
            }
            try {outputObjects[1] = cfaHoleFixer.get();}
            catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("CFAHoleFixxerStarter"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            if (isCancelled()) return  null;
            setProgress(72);
        }
        // Algorithm 0 without the fast path goes through CfaImageCreator, whose result replaces
        // the image in slot 1.
        if (demosaicAlgorithm.equals(DemosaicWorker.ALGORITHMS[0]) &&
                !useFastPath) {
            CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage) outputObjects[1]);
            AstroPixelProcessor.primaryExecutor.submit(cfaImageCreator);
            cfaimagecreatorloop:
            while (true) {
                if (cfaImageCreator.isDone()) break cfaimagecreatorloop;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException e) {
                        cfaImageCreator.cancel(true);
                        return null;
                    }
                }
                setProgress(70 + (int) (cfaImageCreator.getProgress() * .01));
            }
            try {outputObjects[1] = cfaImageCreator.get();}
            catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            // After CFA image creation the offsets in slot 15 are replaced by a new int[4], whose
            // four entries are all zero.
            outputObjects[15] = new int[4];
            if (isCancelled()) return null;
        }
        if (isCancelled()) return null;
        setProgress(71);
        // At most one of the two branches runs: ImageNormalizer when normalization parameters
        // exist, reading index 3 as a boolean and index 0 as Object[][], and otherwise
        // BackgroundNeutralizerWorker if background neutralization is enabled.
        if (normalizationParams != null) {
            ImageNormalizer imageNormalizer = new ImageNormalizer(outputObjects, (boolean) normalizationParams[3], (Object[][]) normalizationParams[0],
                    refImageStar, normalizerConfig, useBackgroundNeutralization, false, null, null, 0, 0, 0.0);
            AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
            normalizerloop:
            while (true) {
                if (imageNormalizer.isDone()) break normalizerloop;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException e) {
                        imageNormalizer.cancel(true);
                        return null;
                    }
                }
                // Progress here spans 71 to 73; for example, a reported 50 gives 71 + (int) 1.0 =
                // 72.
                setProgress(71 + (int) (imageNormalizer.getProgress() * .02));
            }
            try {outputObjects = (Object[]) imageNormalizer.get();}
            catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            if (isCancelled()) return null;
        } else if (normalizationParams == null & useBackgroundNeutralization) {
            // The neutralizer receives the whole result array, and the array it returns replaces
            // outputObjects.
            BackgroundNeutralizerWorker backgroundNeutralizerWorker = new BackgroundNeutralizerWorker(outputObjects);
            AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizerWorker);
            while (true) {
                if (backgroundNeutralizerWorker.isDone()) break;
                else {
                    try {Thread.sleep(1);} catch (InterruptedException ignored) {}
                }
                if (isCancelled()) {
                    backgroundNeutralizerWorker.cancel(true);
                    return null;
                }
                setProgress(71 + (int) (backgroundNeutralizerWorker.getProgress() * .02));
            }
            try {outputObjects = (Object[]) backgroundNeutralizerWorker.get();}
            catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("BackgroundNeutralizerWorker"));
                cancel(true);
            }catch (CancellationException e) {cancel(true);}
            if (isCancelled()) return null;
        }
        if (isCancelled()) return null;
        setProgress(73);
        } finally {
        // Recycle and close run on every exit from the try block, including each early return of
        // null and any exception, and never on the open-failure path, which returns before the
        // try.
        libRawConverter.recycle();
        libRawConverter.close();
        }
        if (isCancelled()) return null;
        setProgress(75);
        // Alignment runs only when it is enabled and align objects exist; it happens after the
        // converter is closed, because it works on outputObjects alone.
        if (enableAlignment && alignObjects != null) {
            AlignmentTask alignAndResampler = new AlignmentTask(outputObjects,
                    alignObjects, refImageStar, align, saveAlignTransformMatrices,
                    precise, saveAlignedObjects, useAlignMask, useFastPath,
                    maxScaleForPatternMatching, useSecondPassForPatternMatching,
                    limpiarFactorPatternMatching, useQuartileWeightingPatternMatching,
                    tolerance, useWeightedModel, false, -1, alignToFileName,
                    substackExport);
            Future<?> alignFuture = AstroPixelProcessor.primaryExecutor.submit(alignAndResampler);
            try {
                // This get blocks until alignment ends, with no polling loop, so cancelling this
                // worker does not interrupt the wait; an interrupt or a cancelled task cancels the
                // worker afterwards.
                outputObjects = (Object[]) alignFuture.get();
            } catch (InterruptedException | CancellationException e) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "AlignAndResampler");
                cancel(true);
            }
            alignFuture = null;
            if (isCancelled()) return null;
        }
        // Stages that return a whole array can replace outputObjects, so slot 16 is set to the
        // input file again just before the array is returned.
        outputObjects[16] = inputFile;
        setProgress(100);
        return outputObjects;
    }

    @Override
    public Object doInBackground() {
        // The background result is exactly what processImage returns: the result array, or null
        // after cancellation or a reported failure.
        return processImage();
    }
}
