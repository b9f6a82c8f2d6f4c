/*
 * Loads a TIFF frame and runs it through the preprocessing chain, returning the shared Object[]
 * data array that later stages consume. Frame metadata fills fixed slots first, then ImageIO
 * decodes the file, with a direct TIFFImageReader as fallback and a warning plus cancellation if
 * both fail. Single-band data with debayering requested is expanded to three bands, calibrated,
 * channel-scaled, demosaiced, cropped and channel-cloned, while every other image is calibrated
 * and channel-scaled directly. Both paths then normalize or neutralize backgrounds and optionally
 * align. Each stage is a worker submitted to AstroPixelProcessor.primaryExecutor and awaited
 * before the next, and cancellation at any point makes loadImage return null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.NormalizerWorker;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.colorConversion.ChannelMultiplierWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.CFAToThreeBandRasterWorker;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameDetails;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageTools;

import it.geosolutions.imageio.plugins.tiff.TIFFImageReadParam;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

/**
 * TIFF-specific loader: all settings live in BaseImageLoader, and this class only supplies the
 * decoding step and the order in which the shared processing workers are run on the data array.
 */
final class TiffImageLoadTask extends BaseImageLoader {

    /**
     * Adds no state of its own; every argument is handed unchanged, in the same order, to the
     * BaseImageLoader constructor, so a new setting has to be added to both signatures.
     */
    public TiffImageLoadTask(File sourceFile,
                             double redMultiplier, double greenMultiplier, double blueMultiplier,
                             boolean stretch, String stretchMode, String bits,
                             boolean flipH, boolean flipV, boolean rotate180,
                             File masterBias, String masterBiasName, boolean svB,
                             File masterDark, String masterDarkName, boolean svD,
                             File masterFlat, String masterFlatName, boolean svF,
                             File masterDefects, String masterDefectsName, boolean svDef,
                             Object[][][] astroAlignmentData, int numBracketedImages,
                             Object[] allHeaderData,
                             String medianMipsHeader, String medianMipsValue,
                             boolean date, boolean time, boolean exposureTime, double exposure, double temperature,
                             String observer, boolean obsInfo, String telescopname, String instrumentname,
                             String filtername, String targetname, String descripname, boolean descripInfo, double focallength,
                             String cameraname, boolean camerInfo, double[] colorsOffset, boolean dataisWithOffet, double[][] modelA,
                             double[][] modelB, boolean saveCC, double minFilterRadius, boolean customRadiusFilter,
                             double maxFilterRadius, boolean maxCustomFilter, double filterThreshold, boolean filterTheColors) {


        super(sourceFile,
                redMultiplier, greenMultiplier, blueMultiplier,
                stretch, stretchMode, bits,
                flipH, flipV, rotate180,
                masterBias, masterBiasName, svB,
                masterDark, masterDarkName, svD,
                masterFlat, masterFlatName, svF,
                masterDefects, masterDefectsName, svDef,
                astroAlignmentData, numBracketedImages,
                allHeaderData,
                medianMipsHeader, medianMipsValue,
                date, time, exposureTime, exposure, temperature,
                observer, obsInfo, telescopname, instrumentname,
                filtername, targetname, descripname, descripInfo, focallength,
                cameraname, camerInfo, colorsOffset, dataisWithOffet,
                modelA, modelB, saveCC, minFilterRadius, customRadiusFilter,
                maxFilterRadius, maxCustomFilter, filterThreshold, filterTheColors);

    }

    /**
     * Runs the whole pipeline on the calling thread, blocking on each worker in turn; it returns
     * the filled data array, or null as soon as this task is found cancelled after a failed read,
     * a worker error or an outside cancel.
     */
    @Override
    public Object[] loadImage() {
        if (isCancelled())
            return null;

        if (isCancelled())
            return null;

        int progress = 5;

		/*
        Init
		 */
        data[16] = m_imageFile;
        FrameDetails tiffframeDetails = new FrameDetails();
        // The metadata reader is pointed at the file with a fixed source label, and its getters
        // are read before finish() is called, so any new getter must be called above that call.
        tiffframeDetails.setSource(m_imageFile, "TIFF image");

        // Slot layout used throughout: 0 title, 2 observer, 17 exposure, 18 temperature, 19 focal
        // length, 20 telescope, 21 instrument, 22 target; slots 21 and 22 are overwritten later on
        // the debayer path.
        data[0] = tiffframeDetails.getTitle();
        data[2] = tiffframeDetails.getObserver();
        data[17] = tiffframeDetails.getExposureTime();
        data[18] = tiffframeDetails.getTemperature();
        data[19] = tiffframeDetails.getFocalLength();
        data[20] = tiffframeDetails.getTelescope();
        data[21] = tiffframeDetails.getInstrument();
        data[22] = tiffframeDetails.getTarget();

        // Ends the metadata reader's work once all fields have been copied into data.
        tiffframeDetails.finish();

        TIFFImageReader tiffImageReader = null;
        ImageInputStream imageInputStream = null;

        // Stays false until one of the two decoders below produces an image, and decides whether
        // the unsupported-file warning is shown.
        boolean readWithDefault = false;
        try {
            // The fallback reader below is tried when ImageIO.read throws an IOException or
            // returns no image.
            data[1] = ImageIO.read(m_imageFile);
            // ImageIO.read returns null when no registered reader accepts the file, so only a
            // non-null image counts as a successful read.
            readWithDefault = data[1] != null;

        } catch (IOException e) {
            //do nothing
        }

        // Fallback path: opens a raw stream on the file and drives a TIFF reader directly with its
        // default TIFF read parameters.
        if (!readWithDefault) {
            try {
                imageInputStream = ImageIO.createImageInputStream(m_imageFile);
                // Walks the registered TIFF readers and stops at the first one that is a
                // TIFFImageReader, so the cast and the TIFFImageReadParam below match that plugin.
                Iterator<ImageReader> imageReaderIterator = ImageIO.getImageReadersByFormatName("TIFF");
                ImageReader imageReader = null;
                while (imageReaderIterator.hasNext()) {
                    imageReader = imageReaderIterator.next();
                    if (imageReader instanceof TIFFImageReader)
                        break;
                }
                tiffImageReader = (TIFFImageReader) imageReader;
                TIFFImageReadParam param = (TIFFImageReadParam) tiffImageReader.getDefaultReadParam();
                tiffImageReader.setInput(imageInputStream);
                // Reads only image index 0, the first image in the file; any further pages are not
                // loaded.
                data[1] = tiffImageReader.read(0, param);
                // Reader and stream are released right after the decode succeeds, and the locals
                // are nulled so the error path below does not release them a second time.
                tiffImageReader.dispose();
                tiffImageReader = null;
                param = null;
                imageInputStream.close();
                imageInputStream = null;
                readWithDefault = true;

            } catch (IOException e) {
                // do nothing for now, handle below
                if (tiffImageReader != null)
                    tiffImageReader.dispose();
                // On a failed read the stream is closed here as well; a failure while closing is
                // ignored because the read has already failed.
                if (imageInputStream != null) {
                    try {
                        imageInputStream.close();
                    } catch (IOException closeFailed) {
                        // nothing more to release
                    }
                }
            }
        }


        // Both decoders failed: the user is shown a warning naming the file, then this task
        // cancels itself and returns null, so nothing after this block sees an empty data[1].
        if (!readWithDefault) {
            JTextArea tiff_unsupported_message = new JTextArea();
            String tiffCorruptMessage =
                    "This Tiff file is not yet supported in APP." + System.lineSeparator() + System.lineSeparator() +
                            "Please send it to support@photo-lab.example so we can investigate";
            tiff_unsupported_message.append(tiffCorruptMessage);
            WarningDialog warningDialog = new WarningDialog();
            warningDialog.showFileWarning(tiff_unsupported_message, m_imageFile);
            tiff_unsupported_message = null;
            tiffImageReader = null;
            imageInputStream = null;
            cancel(true);
            if (isCancelled())
                return null;

            m_imageFile = null;
        }

        // The band count of the decoded raster selects the path below: a single band with
        // debayering requested goes to the CFA path, anything else to the direct path.
        final int numBands = ((BufferedImage) data[1]).getRaster().getNumBands();

		/*
		compute maxPixelValue
		 */
        double maxPixValue = Statistics.maxImageValue(data);
        // Slot 23 holds the maximum pixel value, computed from the data array as it stands right
        // after decoding and before any calibration or scaling.
        data[23] = maxPixValue;

        /*
        Images that are not to be debayered or that already have more than one band.
         */
        if ((!m_doDebayer) | (numBands > 1)) {
            // Zero insets on all four sides, since no demosaic border needs trimming on this path.
            int[] stampsConfig = {0, 0, 0, 0};
            data[15] = stampsConfig;
            // Calibration runs when any one of the seven correction flags is set; with all seven
            // off the frame goes straight to the channel multipliers.
            if ((m_calibrateBias) | (m_calibrateDark) | (m_calibrateFlat) | (this.m_calibrateDefects) | (m_doBanding) | (this.m_doCosmetic) | (m_doBlackCorrection)) {
                // The casts of data[18] and data[17] require the temperature and exposure slots to
                // hold Double values (or null) as stored during init.
                LightFrameCalibrator calibrator = new LightFrameCalibrator(
                        data,
                        m_stampsMode,
                        m_outputCorrectedImages,
                        m_masterDark,
                        m_masterFlat,
                        m_masterBias,
                        m_flatCoefficient,
                        m_darkCoefficient,
                        m_outputMode,
                        m_saveCalibratedData,
                        m_logicalPixMapForDefects,
                        m_demosaicMode,
                        (Double) data[18],
                        (Double) data[17],
                        m_bandingCorrectionThreshold,
                        m_doBanding,
                        m_bandingNoiseMultiple,
                        m_doCosmetic,
                        m_hsigmas,
                        m_doBlackCorrection,
                        m_blackCorrection,
                        1.0);

                // Submit-then-poll pattern used for each worker: the loop sleeps 1 ms between
                // isDone checks so this task's own cancellation can be seen and passed on to the
                // worker; interrupts of the sleep are ignored and polling continues.
                AstroPixelProcessor.primaryExecutor.submit(calibrator);

                while (!calibrator.isDone()) {
                    try {
                        Thread.sleep(1);

                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    if (isCancelled()) {
                        calibrator.cancel(true);
                        calibrator = null;
                        return null;
                    }
                }
                try {
                    // get() rethrows any failure inside the calibrator as an ExecutionException,
                    // which is reported under the module name and turned into cancellation of this
                    // task, so the isCancelled check below returns null.
                    calibrator.get();
                    if (m_saveCalibratedData) {
                        // The calibration result is kept in slot 42 only when saving calibrated
                        // data is enabled.
                        data[42] = calibrator.getCalibrationData();
                    }
                } catch (InterruptedException wasInterrupted) {
                    cancel(true);
                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException cancelled) {
                    cancel(true);
                }
                calibrator = null;
                if (isCancelled())
                    return null;
            }
            // Scales the red, green and blue channels by the configured multipliers, working on
            // the data array after calibration.
            ChannelMultiplierWorker rgbAdjuster = new ChannelMultiplierWorker(data,
                    m_redMultiplier,
                    m_greenMultiplier,
                    m_greenMultiplier,
                    m_blueMultiplier);

            AstroPixelProcessor.primaryExecutor.submit(rgbAdjuster);

            while (!rgbAdjuster.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing for now
                }
                if (isCancelled()) {
                    rgbAdjuster.cancel(true);
                    rgbAdjuster = null;
                    return null;
                }
            }
            try {
                rgbAdjuster.get();
            } catch (InterruptedException wasInterrupted) {
                cancel(true);
            } catch (ExecutionException exceptional) {
                ModuleErrorDialog.showModuleError(exceptional, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException cancelled) {
                cancel(true);
            }
            rgbAdjuster = null;

            if (isCancelled())
                return null;

            progress = 65;

            // Progress jumps to 65 once calibration and channel scaling are done; the background
            // stage then moves it within 65 to 72.
            setProgress(progress);
            data[15] = stampsConfig;
            stampsConfig = null;
            // With attribute data present the normalizer runs, otherwise background neutralization
            // runs only when background subtraction is enabled; when neither applies the image
            // goes on to alignment unchanged.
            if (data_attributes != null) {
                NormalizerWorker tiffMipsNormalizer = new NormalizerWorker(data,
                        (Boolean) data_attributes[3],
                        (Object[][]) data_attributes[0],
                        m_calibratedBkgdMode,
                        m_rgbMode,
                        this.m_doSubtractBackgrounds,
                        false,
                        null,
                        null,
                        0,
                        0,
                        0.0);

                AstroPixelProcessor.primaryExecutor.submit(tiffMipsNormalizer);

                // Unlike the other waits, an interrupt during the sleep cancels the normalizer and
                // returns null at once, and this task's cancellation is checked only after the
                // wait ends.
                while (!tiffMipsNormalizer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        tiffMipsNormalizer.cancel(true);
                        tiffMipsNormalizer = null;
                        return null;
                    }
                    // Maps worker progress into the 65–72 window: for example worker progress 50
                    // gives 50 * 0.07 + 65 = 68.5, reported as 68.
                    progress = (int) (tiffMipsNormalizer.getProgress() * 0.07 + 65.0);
                    setProgress(progress);
                }

                try {
                    // The normalizer returns a data array that replaces the current one, so later
                    // stages work on its result.
                    data = (Object[]) tiffMipsNormalizer.get();

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("ImageNormalizer"));
                    cancel(true);

                } catch (CancellationException cancelled) {
                    cancel(true);
                }
                tiffMipsNormalizer = null;
                if (isCancelled())
                    return null;

            } else if ((data_attributes == null) & (this.m_doSubtractBackgrounds)) {
                BackgroundNeutralizerWorker backgroundNeutralizerWorker = new BackgroundNeutralizerWorker(
                        data);

                AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizerWorker);

                while (!backgroundNeutralizerWorker.isDone()) {
                    try {
                        Thread.sleep(1);

                    } catch (InterruptedException e) {
                        // do nothing for now
                    }
                    if (isCancelled()) {
                        backgroundNeutralizerWorker.cancel(true);
                        backgroundNeutralizerWorker = null;
                        return null;
                    }
                    progress = (int) (backgroundNeutralizerWorker.getProgress() * 0.07 + 65.0);
                    setProgress(progress);
                }

                try {
                    // Same handoff as the normalizer: the neutralized array returned by the worker
                    // becomes data.
                    data = (Object[]) backgroundNeutralizerWorker.get();

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("BackgroundNeutralizerWorker"));
                    cancel(true);

                } catch (CancellationException cancelled) {
                    cancel(true);
                }
                backgroundNeutralizerWorker = null;
                if (isCancelled())
                    return null;
            }

            if (isCancelled())
                return null;

            /*
             * Align the image when alignment is enabled and alignment data is present.
             */
            progress = 73;
            setProgress(progress);

            // Alignment runs only when it is enabled and master alignment data exists; otherwise
            // the frame is returned unaligned.
            if ((m_align) & (this.m_masterAlignmentData != null)) {
                Future alignSubmission = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(data,
                        m_masterAlignmentData,
                        m_calibratedBkgdMode,
                        m_alignISO_RArcsecsperMM,
                        m_alignMaxAttempts,
                        m_alignMaxScaleVariance,
                        m_alignOptimizationTolerance,
                        this.m_alignRefineWithGM,
                        m_imgdlg_cfaMode,
                        m_alignGoodPercent,
                        m_alignGM_Iterations,
                        m_alignThresholdSigmas,
                        m_alignResampleA,
                        m_alignResampleB,
                        m_alignResampleC,
                        false,
                        -1,
                        m_alignFrameBytes,
                        m_alignRackBytes));

                try {
                    // Blocks on the Future directly with no polling loop, so cancelling this task
                    // is only seen after the alignment returns or fails.
                    data = (Object[]) alignSubmission.get();

                } catch (InterruptedException | CancellationException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, "AlignAndResampler");
                    cancel(true);
                }
                alignSubmission = null;

                if (isCancelled())
                    return null;
            }

        } else if ((m_doDebayer) & (numBands == 1)) {
            // monochrome CFA data that has to be debayered
            String bayerPatternString = "RGGB";

            // This branch runs only with debayering on, so slot 22 is set to "yes"; the pattern is
            // then taken from m_cfa when it names one of the listed patterns, and RGGB is kept
            // otherwise.
            if (m_doDebayer)
                data[22] = "yes";

            // True for the sixteen-character 4x4 patterns and false for the four-character 2x2
            // ones; it changes both the stamp bounds and the demosaic call below.
            boolean fourByFour = false;
            String tiffBayer = (String) data[22];
            // Matches slot 22 against the known names by exact, case-sensitive string equality,
            // setting the pattern and, for the 4x4 names, fourByFour.
            if (tiffBayer.equals("yes")) {
                this.m_doDebayer = true;

            } else if (tiffBayer.equals("RGGB")) {
                this.m_doDebayer = true;
                bayerPatternString = "RGGB";

            } else if (tiffBayer.equals("GBRG")) {
                this.m_doDebayer = true;
                bayerPatternString = "GBRG";

            } else if (tiffBayer.equals("BGGR")) {
                this.m_doDebayer = true;
                bayerPatternString = "BGGR";

            } else if (tiffBayer.equals("GRBG")) {
                this.m_doDebayer = true;
                bayerPatternString = "GRBG";
            } else if (tiffBayer.equals("RBGGGGBRGGGGRBGG")) {
                this.m_doDebayer = true;
                bayerPatternString = "RBGGGGBRGGGGRBGG";
                fourByFour = true;

            } else if (tiffBayer.equals("GBRGGBGRBGGRGBRG")) {
                this.m_doDebayer = true;
                bayerPatternString = "GBRGGBGRBGGRGBRG";
                fourByFour = true;

            } else if (tiffBayer.equals("GGGGBRGGGGRBGGGG")) {
                this.m_doDebayer = true;
                bayerPatternString = "GGGGBRGGGGRBGGGG";
                fourByFour = true;
            }

            // Checked after slot 22, so a pattern named in m_cfa wins; a value matching none of
            // the names leaves the earlier choice in place.
            if (m_cfa.equals("RGGB")) {
                bayerPatternString = "RGGB";
            } else if (m_cfa.equals("GBRG")) {
                bayerPatternString = "GBRG";
            } else if (m_cfa.equals("BGGR")) {
                bayerPatternString = "BGGR";
            } else if (m_cfa.equals("GRBG")) {
                bayerPatternString = "GRBG";
            } else if (m_cfa.equals("RBGGGGBRGGGGRBGG")) {
                bayerPatternString = "RBGGGGBRGGGGRBGG";
                fourByFour = true;
            } else if (m_cfa.equals("GBRGGBGRBGGRGBRG")) {
                bayerPatternString = "GBRGGBGRBGGRGBRG";
                fourByFour = true;
            } else if (m_cfa.equals("GGGGBRGGGGRBGGGG")) {
                bayerPatternString = "GGGGBRGGGGRBGGGG";
                fourByFour = true;
            }


            /*
            Grab image dimensions
             */
            int width = ((BufferedImage) data[1]).getWidth();
            int height = ((BufferedImage) data[1]).getHeight();

            // Odd sizes are rounded down to even with a low-bit test, for example a width of 4017
            // becomes 4016.
            if ((width & 0x1) != 0) width--;
            if ((height & 0x1) != 0) height--;

            int[] writableBands = {0, 1, 2};

			/*
			Get the raster from the image
			 */
            WritableRaster wraster = ((BufferedImage) data[1]).getRaster();

			/*
			Launch the monochrome CFA Pattern to three-banked conversion:
			 */
            CFAToThreeBandRasterWorker monochromeCFAToWritableRaster = new CFAToThreeBandRasterWorker(
                    wraster,
                    bayerPatternString);

            // Same polling wait as above, with this task's cancellation passed on to the
            // converter.
            AstroPixelProcessor.primaryExecutor.submit(monochromeCFAToWritableRaster);

            while (!monochromeCFAToWritableRaster.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing for now
                }
                if (isCancelled()) {
                    monochromeCFAToWritableRaster.cancel(true);
                    monochromeCFAToWritableRaster = null;
                    return null;
                }
                // Maps converter progress into the 25–65 window: for example worker progress 50
                // gives 25 + 0.4 * 50 = 45.
                progress = (int) (25.0 + 0.4 * monochromeCFAToWritableRaster.getProgress());
                setProgress(progress);

            }

            WritableRaster threeBandRGBRaster = null;
            try {
                // The converter's result is a new three-band raster; if the worker fails it stays
                // null and the task is cancelled before the raster is used.
                threeBandRGBRaster = (WritableRaster) monochromeCFAToWritableRaster.get();

            } catch (InterruptedException wasInterrupted) {
                cancel(true);

            } catch (ExecutionException exceptional) {
                ModuleErrorDialog.showModuleError(exceptional, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                cancel(true);

            } catch (CancellationException cancelled) {
                cancel(true);
            }
            monochromeCFAToWritableRaster = null;

            if (isCancelled())
                return null;

            // The single-band image is dropped and replaced by an image built on the three-band
            // raster, and slot 3 records the colour mode as RGB.
            data[1] = null;
            data[1] = ImageTools.rasterToImage(threeBandRGBRaster);
            data[3] = "RGB";

            if (isCancelled())
                return null;

            progress = 45;
            setProgress(progress);

			/*
			initialize subset dimensions : make the stamps reflect the contents of this image
			 */
            int[] stampsConfig = StampBounds.computeBounds(
                    fourByFour,
                    m_demosaicMode,
                    true);

            /*
             * Check for calibration frames, otherwise skip it
             */
            data[15] = stampsConfig;

            // Same seven-flag calibration as on the direct path, but it now runs on the three-band
            // image with the bounds just set in slot 15.
            if ((m_calibrateBias) | (m_calibrateDark) | (m_calibrateFlat) | (this.m_calibrateDefects) | (m_doBanding) | (this.m_doCosmetic) | (m_doBlackCorrection)) {
                LightFrameCalibrator calibrator = new LightFrameCalibrator(
                        data,
                        m_stampsMode,
                        m_outputCorrectedImages,
                        m_masterDark,
                        m_masterFlat,
                        m_masterBias,
                        m_flatCoefficient,
                        m_darkCoefficient,
                        m_outputMode,
                        m_saveCalibratedData,
                        m_logicalPixMapForDefects,
                        m_demosaicMode,
                        (Double) data[18],
                        (Double) data[17],
                        m_bandingCorrectionThreshold,
                        m_doBanding,
                        m_bandingNoiseMultiple,
                        m_doCosmetic,
                        m_hsigmas,
                        m_doBlackCorrection,
                        m_blackCorrection,
                        1.0);

                AstroPixelProcessor.primaryExecutor.submit(calibrator);

                while (!calibrator.isDone()) {
                    try {
                        Thread.sleep(1);

                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    if (isCancelled()) {
                        calibrator.cancel(true);
                        calibrator = null;
                        return null;
                    }
                }

                try {
                    calibrator.get();

                    // As on the direct path, slot 42 keeps the calibration result only when saving
                    // is enabled.
                    if (m_saveCalibratedData) {
                        data[42] = calibrator.getCalibrationData();
                    }

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("LightFrameCalibration"));
                    cancel(true);

                } catch (CancellationException cancelled) {
                    cancel(true);
                }

                calibrator = null;

                if (isCancelled())
                    return null;

            }


            // A second bounds set, computed with the last argument false, gives the insets used to
            // crop the demosaiced image; its four entries are read as left, right, top, bottom.
            int[] modifiedStampsConfig = StampBounds.computeBounds(fourByFour, m_demosaicMode, false);

            int stampsLeft = modifiedStampsConfig[0];
            int stampsRight = modifiedStampsConfig[1];
            int stampsTop = modifiedStampsConfig[2];
            int stampsBottom = modifiedStampsConfig[3];

            data[15] = modifiedStampsConfig;

			/*
			Do the channel multipliers now that the image is 3-banked.
			 */
            ChannelMultiplierWorker rgbAdjuster = new ChannelMultiplierWorker(data,
                    m_redMultiplier,
                    m_greenMultiplier,
                    m_greenMultiplier,
                    m_blueMultiplier);

            AstroPixelProcessor.primaryExecutor.submit(rgbAdjuster);

            while (!rgbAdjuster.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing for now
                }
                if (isCancelled()) {
                    rgbAdjuster.cancel(true);
                    rgbAdjuster = null;
                    return null;
                }
            }
            try {
                rgbAdjuster.get();
            } catch (InterruptedException wasInterrupted) {
                cancel(true);
            } catch (ExecutionException exceptional) {
                ModuleErrorDialog.showModuleError(exceptional, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException cancelled) {
                cancel(true);
            }
            rgbAdjuster = null;

            if (isCancelled())
                return null;

            progress = 65;

            setProgress(progress);

			/*
			Demosaic the three-banked CFA raster.
             */


            DemosaicWorker debayerImageWorker =
                    new DemosaicWorker(threeBandRGBRaster,
                            m_demosaicMode,
                            bayerPatternString,
                            false,
                            fourByFour,
                            false);

            AstroPixelProcessor.primaryExecutor.submit(debayerImageWorker);

            // Same polling wait; cancelling this task cancels the demosaic worker and returns
            // null.
            while (!debayerImageWorker.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing for now
                }

                if (isCancelled()) {
                    debayerImageWorker.cancel(true);
                    debayerImageWorker = null;
                    return null;
                }
            }

            try {
                WritableRaster workingRaster = (WritableRaster) debayerImageWorker.get();
            } catch (InterruptedException wasInterrupted) {
                cancel(true);
            } catch (ExecutionException exceptional) {
                ModuleErrorDialog.showModuleError(exceptional, new String("DemosaicRaster"));
                cancel(true);
            } catch (CancellationException cancelled) {
                cancel(true);
            }
            debayerImageWorker = null;

			/*
			check for cancellation before doing anything to the three-banked image:
			 */
            if (isCancelled())
                return null;



			/*
			Inset the image boundaries.
			 */
            // replace the image
            int subsetWidth = ((BufferedImage) data[1]).getWidth() - stampsLeft - stampsRight;
            int subsetHeight = ((BufferedImage) data[1]).getHeight() - stampsTop - stampsBottom;
            // getSubimage shares the pixel data of the parent image rather than copying it, so the
            // crop costs no extra image memory.
            data[1] = (((BufferedImage) data[1]).getSubimage(stampsLeft,
                    stampsTop,
                    subsetWidth,
                    subsetHeight));

            data[15] = modifiedStampsConfig;
            modifiedStampsConfig = null;

            int[] modifiedDemosaicDimensions = new int[2];
            modifiedDemosaicDimensions[0] = subsetWidth;
            modifiedDemosaicDimensions[1] = subsetHeight;
            // Slot 21 now holds {subsetWidth, subsetHeight}, replacing the instrument value stored
            // during init.
            data[21] = modifiedDemosaicDimensions;

            modifiedDemosaicDimensions = null;

            if (isCancelled())
                return null;
            progress = 70;
            setProgress(progress);

			/*
			Launch Channel Cloning:
			 */
            ChannelCloneWorker duplicateChannelsWorker = new ChannelCloneWorker(
                    data,
                    m_demosaicMode);


            AstroPixelProcessor.primaryExecutor.submit(duplicateChannelsWorker);

            while (!duplicateChannelsWorker.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing for now
                }

                if (isCancelled()) {
                    duplicateChannelsWorker.cancel(true);
                    duplicateChannelsWorker = null;
                    return null;
                }
            }

            try {
                this.data = (Object[]) duplicateChannelsWorker.get();
            } catch (InterruptedException | CancellationException wasInterrupted) {
                cancel(true);
            } catch (ExecutionException exceptional) {
                ModuleErrorDialog.showModuleError(exceptional, new String("NarrowbandExtractedHeaderAndImageObject"));
                cancel(true);
            }
            if (isCancelled())
                return null;

            progress = 75;
            setProgress(progress);

            // Only for the first demosaic mode, and only when CFA mode is off, the demosaiced
            // image is passed to CfaImageCreator, whose result replaces the image.
            if (m_demosaicMode.equals(DemosaicWorker.MODES[0])) {
                if (!this.m_imgdlg_cfaMode) {
                    CfaImageCreator monochromeManifestCFAWorker = new CfaImageCreator((BufferedImage) data[1]);
                    AstroPixelProcessor.primaryExecutor.submit(monochromeManifestCFAWorker);
                    // An interrupt during this wait cancels the creator and returns null, and
                    // progress moves within 75 to 80 (75 + 0.05 * worker progress).
                    while (!monochromeManifestCFAWorker.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            monochromeManifestCFAWorker.cancel(true);
                            monochromeManifestCFAWorker = null;
                            return null;
                        }
                        progress = (int) (monochromeManifestCFAWorker.getProgress() * 0.05 + 75.0);
                        setProgress(progress);
                    }

                    try {
                        data[1] = monochromeManifestCFAWorker.get();

                    } catch (InterruptedException wasInterrupted) {
                        cancel(true);
                    } catch (ExecutionException exceptional) {
                        ModuleErrorDialog.showModuleError(exceptional, new String("CFAImageCreator"));
                        cancel(true);
                    } catch (CancellationException cancelled) {
                        cancel(true);
                    }
                    monochromeManifestCFAWorker = null;
                    // After the image is rebuilt, slot 15 is reset to zero insets on all four
                    // sides.
                    stampsConfig = new int[4];
                    stampsConfig[0] = 0;
                    stampsConfig[1] = 0;
                    stampsConfig[2] = 0;
                    stampsConfig[3] = 0;
                    data[15] = stampsConfig;
                    stampsConfig = null;

                    if (isCancelled())
                        return null;
                }
            }

            if (isCancelled())
                return null;

            progress = 80;
            setProgress(progress);

            // Same background choice as on the direct path, but progress now moves within 80 to
            // 85, for example worker progress 40 gives 80 + 0.05 * 40 = 82.
            if (data_attributes != null) {
                NormalizerWorker tiffMipsNormalizer = new NormalizerWorker(data,
                        (Boolean) data_attributes[3],
                        (Object[][]) data_attributes[0],
                        m_calibratedBkgdMode,
                        m_rgbMode,
                        this.m_doSubtractBackgrounds,
                        false,
                        null,
                        null,
                        0,
                        0,
                        0.0);

                AstroPixelProcessor.primaryExecutor.submit(tiffMipsNormalizer);

                while (!tiffMipsNormalizer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        tiffMipsNormalizer.cancel(true);
                        tiffMipsNormalizer = null;
                        return null;
                    }
                    progress = (int) (tiffMipsNormalizer.getProgress() * 0.05 + 80.0);
                    setProgress(progress);
                }

                try {
                    data = (Object[]) tiffMipsNormalizer.get();

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("ImageNormalizer"));
                    cancel(true);

                } catch (CancellationException cancelled) {
                    cancel(true);
                }
                tiffMipsNormalizer = null;
                if (isCancelled())
                    return null;


            } else if ((data_attributes == null) & (this.m_doSubtractBackgrounds)) {
                BackgroundNeutralizerWorker backgroundNeutralizerWorker = new BackgroundNeutralizerWorker(
                        data);

                AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizerWorker);

                while (!backgroundNeutralizerWorker.isDone()) {
                    try {
                        Thread.sleep(1);

                    } catch (InterruptedException e) {
                        // do nothing for now
                    }
                    if (isCancelled()) {
                        backgroundNeutralizerWorker.cancel(true);
                        backgroundNeutralizerWorker = null;
                        return null;
                    }
                    progress = (int) (backgroundNeutralizerWorker.getProgress() * 0.05 + 80.0);
                    setProgress(progress);
                }

                try {
                    data = (Object[]) backgroundNeutralizerWorker.get();

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, new String("BackgroundNeutralizerWorker"));
                    cancel(true);

                } catch (CancellationException cancelled) {
                    cancel(true);
                }
                backgroundNeutralizerWorker = null;
                if (isCancelled())
                    return null;
            }

            if (isCancelled())
                return null;

            /*
			 * Align the image when alignment is enabled and alignment data is present.
			 */
            progress = 85;
            setProgress(progress);

            // Alignment on the debayered, cropped image under the same two conditions as the
            // direct path, waited on with a blocking get().
            if ((m_align) & (this.m_masterAlignmentData != null)) {
                Future alignSubmission = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(data,
                        m_masterAlignmentData,
                        m_calibratedBkgdMode,
                        m_alignISO_RArcsecsperMM,
                        m_alignMaxAttempts,
                        m_alignMaxScaleVariance,
                        m_alignOptimizationTolerance,
                        this.m_alignRefineWithGM,
                        m_imgdlg_cfaMode,
                        m_alignGoodPercent,
                        m_alignGM_Iterations,
                        m_alignThresholdSigmas,
                        m_alignResampleA,
                        m_alignResampleB,
                        m_alignResampleC,
                        false,
                        -1,
                        m_alignFrameBytes,
                        m_alignRackBytes));

                try {
                    data = (Object[]) alignSubmission.get();

                } catch (InterruptedException wasInterrupted) {
                    cancel(true);

                } catch (ExecutionException exceptional) {
                    ModuleErrorDialog.showModuleError(exceptional, "AlignAndResampler");
                    cancel(true);
                }
                alignSubmission = null;

                if (isCancelled())
                    return null;
            }

        }
        // Restores the source file in slot 16 of whichever array data now refers to, before
        // progress is set to 100 and the array is returned.
        data[16] = m_imageFile;

        setProgress(100);

        return data;
    }

    /**
     * Background entry point; all the work is in loadImage, and its array, or null after
     * cancellation, is the result.
     */
    @Override
    public Object doInBackground() {
        return loadImage();
    }
}
