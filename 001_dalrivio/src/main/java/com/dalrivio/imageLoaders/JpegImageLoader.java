/*
 * Loads a JPEG frame into the shared frameData slot array and runs it through the pipeline stages,
 * each on AstroPixelProcessor.primaryExecutor. Header values come from FrameDetails and the pixels
 * from ImageIO. Multi-band images, or loaders not in monochrome mode, take the colour path:
 * calibration, channel multipliers, background normalisation or neutralisation, then alignment. A
 * monochrome loader with a single-band image takes the CFA path: it expands the mosaic to three
 * bands, calibrates, applies multipliers, demosaics, crops, clones channels, may rebuild a CFA
 * image, then normalises and aligns. Any cancellation or worker failure makes processImage return
 * null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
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
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.alignment.AlignmentTask;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * JPEG-specific loader. It only supplies processImage; all settings and working fields (frameData,
 * the calibration frames, bayerMode, the align parameters) are inherited from BaseImageLoader.
 */
final class JpegImageLoader extends BaseImageLoader {

    /**
     * Hands every setting to BaseImageLoader unchanged, in the same order. Any change to the base
     * constructor signature must be mirrored here argument for argument.
     */
    public JpegImageLoader(File imageFile, double linearScale, double linearOffset, double gammaValue, boolean autoStretch, String stretchMode, String colorSpace, boolean calibrateDark, boolean calibrateFlat, boolean calibrateBias, File darkFile, String darkFileName, boolean darkSaveFlag, File flatFile, String flatFileName, boolean flatSaveFlag, File biasFile, String biasFileName, boolean biasSaveFlag, File darkFlatFile, String darkFlatFileName, boolean darkFlatSaveFlag, Object[][][] calibrationFrames, int frameIndex, Object[] headerValues, String objectName, String filterName, boolean cosmeticEnabled, boolean hotPixelEnabled, boolean badPixelEnabled, double hotThreshold, double coldThreshold, String pixelMode, boolean linearityEnabled, String referenceLabel, String telescopeLabel, String instrumentLabel, String observerLabel, String siteLabel, boolean alignEnabled, double alignScale, String alignLabel, boolean normalizeEnabled, double[] backgroundLevels, boolean neutralizeEnabled, double[][] referenceMatrixA, double[][] referenceMatrixB, boolean resampleEnabled, double resampleRatio, boolean interpolateEnabled, double interpolateWeight, boolean clipEnabled, double clipLevel, boolean clipMode) {
        super(imageFile, linearScale, linearOffset, gammaValue, autoStretch, stretchMode, colorSpace, calibrateDark, calibrateFlat, calibrateBias, darkFile, darkFileName, darkSaveFlag, flatFile, flatFileName, flatSaveFlag, biasFile, biasFileName, biasSaveFlag, darkFlatFile, darkFlatFileName, darkFlatSaveFlag, calibrationFrames, frameIndex, headerValues, objectName, filterName, cosmeticEnabled, hotPixelEnabled, badPixelEnabled, hotThreshold, coldThreshold, pixelMode, linearityEnabled, referenceLabel, telescopeLabel, instrumentLabel, observerLabel, siteLabel, alignEnabled, alignScale, alignLabel, normalizeEnabled, backgroundLevels, neutralizeEnabled, referenceMatrixA, referenceMatrixB, resampleEnabled, resampleRatio, interpolateEnabled, interpolateWeight, clipEnabled, clipLevel, clipMode);
    }

    @Override
    public Object[] processImage() {
        setProgress(5);
        if (this.isCancelled()) return null;

        // The source file is recorded before anything can fail, so even a cancelled run leaves it
        // in the array.
        frameData[16] = imageFile;
        FrameDetails frameDetails = new FrameDetails();
        // The header values are copied into frameData before release is called, so nothing after
        // this block depends on frameDetails.
        frameDetails.readDetails(imageFile, "JPEG image");
        frameData[0] = frameDetails.getImageSource();
        frameData[2] = frameDetails.getWhiteReference();
        frameData[17] = frameDetails.getEx0();
        frameData[18] = frameDetails.getEy0();
        frameData[19] = frameDetails.getGain();
        frameData[20] = frameDetails.getOffset();
        frameData[21] = frameDetails.getPixelSizeXY();
        frameData[22] = frameDetails.getBayerPattern();
        // No getter is called on frameDetails after this point; any new header value must be read
        // above this line.
        frameDetails.release();

        try {
            // ImageIO.read returns null when no installed reader accepts the file. An IOException
            // is swallowed and leaves the slot unassigned. Both cases are caught by the null check
            // below.
            frameData[1] = ImageIO.read(imageFile);
        }
        catch (IOException ioe) {

        }

        // A file that cannot be decoded cancels this task, so callers see the same null result as
        // a user cancel.
        if (frameData[1] == null) {
            cancel(true);
            return null;
        }
        // A greyscale JPEG decodes to one band and a colour JPEG to three. The band count,
        // together with the monochrome setting, picks which path runs below.
        int numBands = ((BufferedImage)frameData[1]).getRaster().getNumBands();
        // Runs after slot 1 holds the decoded image, and the result is kept in slot 23 for later
        // stages.
        double maxValue = Statistics.maxImageValue(frameData);
        frameData[23] = maxValue;

        // Non-short-circuit operators are used here and in the other conditions below, so both
        // operands are always evaluated. This branch runs when the loader is not monochrome or the
        // image has several bands. The else branch covers exactly the remaining case, because a
        // raster always has at least one band.
        if (!monochrome | (numBands > 1)) {
            // Colour images are never cropped, so zero bounds in left, right, top, bottom order
            // are published for the calibrator and later stages.
            int[] cropBounds = new int[]{0,0,0,0};
            frameData[15] = cropBounds;

            // Calibration runs only if at least one calibration or pixel-correction option is on.
            // Otherwise the frame goes straight to the channel multipliers.
            if (calibrateDark | calibrateFlat | calibrateBias | cosmeticEnabled | hotPixelEnabled | badPixelEnabled | linearityEnabled) {
                // The calibrator receives slot 18 before slot 17, which are the header's Ey0 and
                // Ex0. Swapping them would exchange the two header coordinates it uses.
                LightFrameCalibrator calibrator = new LightFrameCalibrator(frameData , this.darkFrame, this.darkMaster, this.flatFrame, this.flatMaster, this.biasFrame, this.biasMaster,  this.darkFlatFrame, this.darkFlatMaster, this.storeCalibrated, this.calibrationSettings, this.bayerMode, (Double)frameData[18], (Double)frameData[17], this.calibrationFlagA, this.hotPixelEnabled, this.calibrationFlagB, this.badPixelEnabled, this.calibrationFlagC, this.linearityEnabled, this.calibrationFlagD, 1.0);
                AstroPixelProcessor.primaryExecutor.submit(calibrator);
                // Each worker is polled every millisecond rather than joined, so a cancel of this
                // loader is noticed within about a millisecond and passed on to the worker. An
                // interrupt during the sleep is ignored, and the loop relies on isCancelled
                // instead.
                while (!calibrator.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {

                    }
                    if (this.isCancelled()) {
                        calibrator.cancel(true);
                        return null;
                    }
                }

                try {
                    // get is called after the worker is done only to surface its exception or
                    // cancellation. Its return value is not used here.
                    calibrator.get();
                    if (this.storeCalibrated) {
                        // The calibrated copy is kept in slot 42 only when storeCalibrated is set.
                        // Otherwise the slot is left as it was.
                        frameData[42] = calibrator.getCalibratedLightFrame();
                    }
                }
                catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    // A worker exception is shown to the user under the stage name, and then this
                    // loader cancels itself so the frame is dropped.
                    ModuleErrorDialog.showModuleError(ee, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }

            // The same channelMultipliers array is passed for two constructor parameters. The
            // worker changes frameData in place, since its result is discarded.
            ChannelMultiplierWorker channelMultiplierWorker = new ChannelMultiplierWorker(frameData, multiplierSettings, this.channelMultipliers, this.channelMultipliers,  this.channelCorrections);
            AstroPixelProcessor.primaryExecutor.submit(channelMultiplierWorker);
            while (!channelMultiplierWorker.isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {

                }
                if (this.isCancelled()) {
                    channelMultiplierWorker.cancel(true);
                    return null;
                }
            }

            try {
                channelMultiplierWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            // Second cancellation check with no work in between; it costs nothing and returns the
            // same null.
            if (isCancelled()) {
                return null;
            }
            setProgress(65);
            // Zero bounds are stored again so that normalisation sees them, whatever the
            // calibrator or the multiplier left in slot 15.
            frameData[15] = cropBounds;

            // When background settings exist, ImageNormalizer handles the frame and receives
            // neutralizeEnabled itself. Only when there are no settings does the standalone
            // neutraliser run instead.
            if (backgroundSettings != null) {
                // Index 3 of backgroundSettings must hold a Boolean and index 0 an Object[][];
                // otherwise these casts throw ClassCastException.
                ImageNormalizer inlb = new ImageNormalizer(frameData, (Boolean)backgroundSettings[3], (Object[][])backgroundSettings[0], this.alignParam, this.backgroundParam, this.neutralizeEnabled, false, null, null, 0, 0, 0.0);
                AstroPixelProcessor.primaryExecutor.submit(inlb);
                while (!inlb.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {
                        inlb.cancel(true);
                        return null;
                    }
                    // Maps the worker's 0–100 progress onto 65–72. For example, 50 gives 65 + 3.5
                    // = 68.5, which is truncated to 68.
                    int progress = (int)(65.0d + 0.07d * inlb.getProgress());
                    setProgress(progress);
                }
                try {
                    // The normaliser returns a frameData array that replaces the current one.
                    // Every later stage, and the final return, uses this returned array.
                    frameData = (Object[])inlb.get();
                }
                catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            else if (backgroundSettings == null & neutralizeEnabled) {
                BackgroundNeutralizerWorker backgroundNeutralizer = new BackgroundNeutralizerWorker(frameData);
                AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {

                    }
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        return null;
                    }
                    // Same 65–72 progress mapping as the normaliser branch. For example, worker
                    // progress 100 gives 72.
                    int progress = (int)(65.0d + 0.07d * backgroundNeutralizer.getProgress());
                    setProgress(progress);
                }
                try {
                    frameData = (Object[])backgroundNeutralizer.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(73);
            // Alignment runs only when enabled and a reference frame exists, so the first frame,
            // with no reference, is returned unaligned.
            if (this.alignEnabled & this.alignReference != null) {
                // Future.get blocks without polling, so a cancel of this loader is not seen until
                // alignment finishes.
                Future future = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(frameData, this.alignReference, this.alignParam, this.alignScaleX, this.alignScaleY, this.alignOffsetX, this.alignOffsetY, this.alignMode, this.cfaFlag, this.alignRadius, this.alignIterations, this.alignThreshold, this.alignWeight, this.alignMaxShift, this.alignSubPixel, false, -1, this.alignRotation, this.alignOutputMode));
                try {
                    frameData = (Object[])future.get();
                } catch (InterruptedException | CancellationException ce) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, "AlignAndResampler");
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
        }
        else if (monochrome & numBands == 1) {
            // RGGB is the default, so a missing or unrecognised pattern is processed as RGGB with
            // XTransFlag false.
            String demosaicMode = "RGGB";
            // A missing header pattern is replaced with "yes", which keeps the RGGB default. This
            // also keeps the equals calls below from dereferencing null.
            if (frameData[22] == null) frameData[22] = "yes";
            boolean XTransFlag = false;

            String bayerPattern = (String)frameData[22];
            if (bayerPattern.equals("yes")) {monochrome = true;}
            else if (bayerPattern.equals("RGGB")) {demosaicMode = "RGGB"; monochrome = true;}
            else if (bayerPattern.equals("GBRG")) {demosaicMode = "GBRG"; monochrome = true;}
            else if (bayerPattern.equals("BGGR")) {demosaicMode = "BGGR"; monochrome = true;}
            else if (bayerPattern.equals("GRBG")) {demosaicMode = "GRBG"; monochrome = true;}
            else if (bayerPattern.equals("RBGGGGBRGGGGRBGG")) {demosaicMode = "RBGGGGBRGGGGRBGG"; monochrome = true; XTransFlag = true;}
            else if (bayerPattern.equals("GBRGGBGRBGGRGBRG")) {demosaicMode = "GBRGGBGRBGGRGBRG"; monochrome = true; XTransFlag = true;}
            else if (bayerPattern.equals("GGGGBRGGGGRBGGGG")) {demosaicMode = "GGGGBRGGGGRBGGGG"; monochrome = true; XTransFlag = true;}

            // A recognised bayerOverride replaces the header's choice of demosaicMode. For
            // example, a header GBRG with override BGGR demosaics as BGGR. An unrecognised
            // override leaves the header's choice in place.
            if (this.bayerOverride.equals("RGGB")) {demosaicMode = "RGGB";}
            else if (this.bayerOverride.equals("GBRG")) {demosaicMode = "GBRG";}
            else if (this.bayerOverride.equals("BGGR")) {demosaicMode = "BGGR";}
            else if (this.bayerOverride.equals("GRBG")) {demosaicMode = "GRBG";}
            else if (this.bayerOverride.equals("RBGGGGBRGGGGRBGG")) {demosaicMode = "RBGGGGBRGGGGRBGG"; XTransFlag = true;}
            else if (this.bayerOverride.equals("GBRGGBGRBGGRGBRG")) {demosaicMode = "GBRGGBGRBGGRGBRG"; XTransFlag = true;}
            else if (this.bayerOverride.equals("GGGGBRGGGGRBGGGG")) {demosaicMode = "GGGGBRGGGGRBGGGG"; XTransFlag = true;}

            int width = ((BufferedImage)frameData[1]).getWidth();
            int height = ((BufferedImage)frameData[1]).getHeight();
            int evenHeight = height;
            int evenWidth = width;
            if ((width & 1) != 0) --evenWidth;
            if ((height & 1) != 0) --evenHeight;

            int[] colorBands = new int[]{0,1,2};
            int numberOfBands = colorBands.length;
            WritableRaster monochromeRaster = ((BufferedImage)frameData[1]).getRaster();
            // Converts the one-band mosaic into a three-band raster laid out according to
            // demosaicMode. The result becomes the working image for calibration and demosaicing.
            CFAToThreeBandRasterWorker threeBandedRasterWorker = new CFAToThreeBandRasterWorker(monochromeRaster, demosaicMode);
            AstroPixelProcessor.primaryExecutor.submit(threeBandedRasterWorker);
            while (!threeBandedRasterWorker.isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {
                }
                if (this.isCancelled()) {
                    threeBandedRasterWorker.cancel(true);
                    return null;
                }
                // Maps worker progress 0–100 onto 25–65. For example, 50 gives 25 + 20 = 45.
                int progress = (int)(25.0d + 0.4d * threeBandedRasterWorker.getProgress());
                setProgress(progress);
            }
            WritableRaster threeBandedRaster = null;
            try {
                threeBandedRaster = (WritableRaster)threeBandedRasterWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            frameData[1] = null;
            // The single-band image is replaced by an sRGB image over the three-band raster. From
            // here on slot 1 holds three bands, and slot 3 marks the frame as RGB.
            frameData[1] = RasterImageFactory.createSRGBImage(threeBandedRaster);

            frameData[3] = "RGB";
            if (isCancelled()) {
                return null;
            }
            setProgress(45);
            // These bounds are computed with the last argument true and published only while
            // calibration runs. The bounds actually used for cropping are recomputed with false
            // further below.
            int[] cropBounds = BayerCropBounds.computeCropBounds(XTransFlag, this.bayerMode, true);
            frameData[15] = cropBounds;

            if (calibrateDark | calibrateFlat | calibrateBias | this.cosmeticEnabled | hotPixelEnabled | badPixelEnabled | linearityEnabled) {
                // Same calibrator call as on the colour path, now applied to the three-band mosaic
                // image with the bounds just stored.
                LightFrameCalibrator calibrator = new LightFrameCalibrator(frameData, this.darkFrame, this.darkMaster, this.flatFrame, this.flatMaster, this.biasFrame, this.biasMaster,  this.darkFlatFrame, this.darkFlatMaster, this.storeCalibrated, this.calibrationSettings, this.bayerMode, (Double)frameData[18], (Double)frameData[17], this.calibrationFlagA, this.hotPixelEnabled, this.calibrationFlagB, this.badPixelEnabled, this.calibrationFlagC, this.linearityEnabled, this.calibrationFlagD, 1.0);
                AstroPixelProcessor.primaryExecutor.submit(calibrator);
                while (!calibrator.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {

                    }
                    if (this.isCancelled()) {
                        calibrator.cancel(true);
                        return null;
                    }
                }

                try {
                    calibrator.get();
                    if (this.storeCalibrated) {
                        frameData[42] = calibrator.getCalibratedLightFrame();
                    }
                }
                catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }

            // Crop bounds are ordered left, right, top, bottom.
            cropBounds = BayerCropBounds.computeCropBounds(XTransFlag, this.bayerMode, false);
            int cropLeft = cropBounds[0];
            int cropRight = cropBounds[1];
            int cropTop = cropBounds[2];
            int cropBottom = cropBounds[3];
            frameData[15] = cropBounds;

            // Multipliers run on the mosaic before demosaicing and alter frameData in place; the
            // worker's return value is ignored.
            ChannelMultiplierWorker channelMultiplierWorker = new ChannelMultiplierWorker(frameData, multiplierSettings, this.channelMultipliers, this.channelMultipliers, this.channelCorrections);
            AstroPixelProcessor.primaryExecutor.submit(channelMultiplierWorker);
            while (!channelMultiplierWorker.isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {

                }
                if (this.isCancelled()) {
                    channelMultiplierWorker.cancel(true);
                    return null;
                }
            }

            try {
                channelMultiplierWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(65);

            if (isCancelled()) {
                return null;
            }

            // The demosaic worker reads threeBandedRaster, the raster behind the sRGB image in
            // slot 1. Demosaic mode and XTransFlag must match the layout used when that raster was
            // built.
            DemosaicWorker demosaicWorker = new DemosaicWorker(threeBandedRaster, this.bayerMode, demosaicMode, false, XTransFlag, false);
            AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);

            while (!demosaicWorker.isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {
                }
                if (this.isCancelled()) {
                    demosaicWorker.cancel(true);
                    return null;
                }
            }

            WritableRaster demosaicRaster = null;
            try {
                // A failure here shows a DemosaicRaster error and cancels, so the crop below never
                // runs on a failed demosaic.
                demosaicRaster = (WritableRaster)demosaicWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, new String("DemosaicRaster"));
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // The size is read from the current slot-1 image, which may have been replaced by
            // earlier stages.
            int newWidth = ((BufferedImage)frameData[1]).getWidth();
            int newHeight = ((BufferedImage)frameData[1]).getHeight();

            // Each dimension is reduced by the sum of its two margins. For example, a 6000-wide
            // image with left 2 and right 2 becomes 5996 wide.
            newWidth -= cropLeft + cropRight;
            newHeight -= cropTop + cropBottom;

            // getSubimage shares pixel data with the parent image, so the cropped image still
            // refers to the full raster underneath.
            BufferedImage croppedImage = ((BufferedImage)frameData[1]).getSubimage(cropLeft, cropTop, newWidth, newHeight);

            frameData[1] = croppedImage;
            frameData[15] = cropBounds;

            int[] size = new int[2];
            size[0] = newWidth;
            size[1] = newHeight;
            // Slot 21, earlier filled with the header's pixel size, is overwritten with the
            // cropped width and height as an int pair.
            frameData[21] = size;

            size = null;
            if (isCancelled()) {
                return null;
            }
            setProgress(70);

            // The clone worker returns a new frameData array that replaces the current one, so
            // every slot written above must be in it for later stages.
            ChannelCloneWorker channelCloneWorker = new ChannelCloneWorker(frameData, this.bayerMode);
            AstroPixelProcessor.primaryExecutor.submit(channelCloneWorker);
            while (!channelCloneWorker.isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ie) {

                }
                if (this.isCancelled()) {
                    channelCloneWorker.cancel(true);
                    return null;
                }
            }
            try {
                frameData = (Object[])channelCloneWorker.get();
            } catch (InterruptedException | CancellationException ce) {
                cancel(true);
            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, new String("NarrowbandExtractedHeaderAndImageObject"));
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }
            setProgress(75);

            // A CFA image is rebuilt only when bayerMode equals the first entry of
            // DemosaicWorker.bayerModes and cfaFlag is false.
            if (bayerMode.equals(DemosaicWorker.bayerModes[0]) & cfaFlag == false) {
                CfaImageCreator cfaImageCreator = new CfaImageCreator((BufferedImage)frameData[1]);
                AstroPixelProcessor.primaryExecutor.submit(cfaImageCreator);
                while (!cfaImageCreator.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {
                        cfaImageCreator.cancel(true);
                        return null;
                    }
                    // Maps worker progress onto 75–80. For example, 60 gives 75 + 3 = 78.
                    int progress = (int)(75.0d + 0.05d * cfaImageCreator.getProgress());
                    setProgress(progress);
                }
                try {
                    frameData[1] = cfaImageCreator.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }

                // The rebuilt image replaces the cropped one, and slot 15 is reset to zero bounds
                // so that no margins are reported to later stages.
                frameData[15] = new int[] {0,0,0,0};

                if (isCancelled()) {
                    return null;
                }
            }

            if (isCancelled()) {
                return null;
            }

            setProgress(80);

            if (backgroundSettings != null) {
                ImageNormalizer inlb = new ImageNormalizer(frameData, (Boolean)backgroundSettings[3], (Object[][])backgroundSettings[0], this.alignParam, this.backgroundParam, this.neutralizeEnabled, false, null, null, 0, 0, 0.0);
                AstroPixelProcessor.primaryExecutor.submit(inlb);
                while (!inlb.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {
                        inlb.cancel(true);
                        return null;
                    }
                    // Same normaliser as the colour path, but mapped onto 80–85. For example,
                    // worker progress 40 gives 82.
                    int progress = (int)(80.0d + 0.05d * inlb.getProgress());
                    setProgress(progress);
                }
                try {
                    frameData = (Object[])inlb.get();
                }
                catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            else if (backgroundSettings == null & neutralizeEnabled) {
                // Runs only when there are no background settings and neutralisation is enabled.
                // Its returned array replaces frameData, as the normaliser's does.
                BackgroundNeutralizerWorker backgroundNeutralizer = new BackgroundNeutralizerWorker(frameData);
                AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);
                while (!backgroundNeutralizer.isDone()) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie) {

                    }
                    if (this.isCancelled()) {
                        backgroundNeutralizer.cancel(true);
                        return null;
                    }
                    int progress = (int)(80.0d + 0.05d * backgroundNeutralizer.getProgress());
                    setProgress(progress);
                }
                try {
                    frameData = (Object[])backgroundNeutralizer.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, new String("BackgroundNeutralizerWorker"));
                    cancel(true);
                } catch (CancellationException ce) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }

            if (isCancelled()) return null;
            setProgress(85);
            if (this.alignEnabled & this.alignReference != null) {
                // Same alignment task and arguments as the colour path. get blocks until alignment
                // finishes, so a cancel of this loader is only seen afterwards.
                Future future = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(frameData, this.alignReference, this.alignParam, this.alignScaleX, this.alignScaleY, this.alignOffsetX, this.alignOffsetY, this.alignMode, this.cfaFlag, this.alignRadius, this.alignIterations, this.alignThreshold, this.alignWeight, this.alignMaxShift, this.alignSubPixel, false, -1, this.alignRotation, this.alignOutputMode));
                try {
                    frameData = (Object[])future.get();
                } catch (InterruptedException ie) {
                    cancel(true);
                } catch (ExecutionException ee) {
                    ModuleErrorDialog.showModuleError(ee, "AlignAndResampler");
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
            }
        }
        // Several stages replace frameData with the array their worker returned, so the source
        // file is written again into whichever array is returned.
        frameData[16] = imageFile;
        setProgress(100);
        return frameData;
    }

    @Override
    public Object doInBackground() { return processImage();
    }

}
