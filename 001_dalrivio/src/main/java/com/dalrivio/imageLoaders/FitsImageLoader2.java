/*
 * Reads a FITS file into a BufferedImage held in the shared temporaryImageData slot array, then
 * runs optional light-frame calibration, background normalization or neutralization, and CFA
 * debayering. loadFitsImage sorts the HDUs into tile-compressed and plain image HDUs and decides
 * whether three matching 2D HDUs form one RGB image or a single HDU is loaded; pixel conversion is
 * handed to FitsConversionTask. Each heavy step is submitted to
 * AstroPixelProcessor.primaryExecutor and polled every millisecond, so progress can be mirrored
 * and cancellation checked between sleeps. A full read of the file is tried first and, only after
 * a FITS error, a read of just the first HDU. The method returns the filled array, or null as soon
 * as the loader is cancelled.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CFAToThreeBandRasterWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.FitsErrorHandler;
import com.dalrivio.exceptionHandlers.IOErrorHandler;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fitsConvertors.FitsConversionTask;
import com.dalrivio.fitsConvertors.FitsHeaderUtils;
import com.dalrivio.frameDetails.FrameDetails;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageTransforms;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.Cursor;

/**
 * Extends BaseImageLoader, from which it takes sourceFile, temporaryImageData, the calibration
 * frame lists and option flags, the background settings, and cancel, isCancelled and setProgress.
 * None of these are declared here. This class adds only the FITS-specific load sequence in
 * loadFitsImage and the doInBackground entry that runs it. It is package-private and final, so
 * only code in com.dalrivio.imageLoaders can create it.
 */
final class FitsImageLoader2 extends BaseImageLoader {

    /**
     * Accepts the complete calibration, background, drift, rotation and scaling configuration and
     * passes every argument, in the same order, to the BaseImageLoader constructor. This
     * constructor stores nothing of its own and does no FITS reading; the file is first opened in
     * loadFitsImage.
     */
    public FitsImageLoader2(File file, double pedestalOffset, double gainA, double gainB, boolean biasMapCheckBoxFlag,
                            String biasMapDirectoryPath, String lightDarkMessageString, boolean biasMapFileIsDirectoryFlag,
                            boolean biasMapFileExistsFlag, boolean biasMapFileDirectoryFlag, File biasFrame, String masterBiasDirectoryPath,
                            boolean masterBiasFlag, File flatFrame, String flatSourceDirectoryPath, boolean flatSourceFrameFlag,
                            File flatDarkFrame, String flatDarkDirectoryPath, boolean flatDarkFlag, File darkFrame, String darkSourceDirectoryPath,
                            boolean calibrateLightFrameFlag, Object[][][] calibrationSettings, int calibrationMode, Object[] backgroundConfig, String backgroundMode,
                            String backgroundOption, boolean neutralizeBackground, boolean cosmeticEnabled, boolean hotPixelEnabled,
                            double offsetA, double offsetB, String objectName, boolean combineBayerEnabled, String filterInput, String exposureInput,
                            String temperatureInput, String gainInput1, String gainInput2, boolean saveCalibrated,
                            double exposureTime, String ccdTemperature, boolean transformForCometAlignment, double[] driftPerSecond,
                            boolean estimateDrift, double[][] driftReference, double[][] driftTargets, boolean invertYAxis, double angleInRadians,
                            boolean applyScaleFactor, double scaleFactor, boolean applyGainFactor, double gainFactor, boolean applyOffsetFactor) {

        super(file, pedestalOffset, gainA, gainB, biasMapCheckBoxFlag, biasMapDirectoryPath, lightDarkMessageString,
                biasMapFileIsDirectoryFlag, biasMapFileExistsFlag, biasMapFileDirectoryFlag, biasFrame,
                masterBiasDirectoryPath, masterBiasFlag, flatFrame, flatSourceDirectoryPath, flatSourceFrameFlag,
                flatDarkFrame, flatDarkDirectoryPath, flatDarkFlag, darkFrame, darkSourceDirectoryPath, calibrateLightFrameFlag,
                calibrationSettings, calibrationMode, backgroundConfig, backgroundMode, backgroundOption, neutralizeBackground,
                cosmeticEnabled, hotPixelEnabled, offsetA, offsetB, objectName, combineBayerEnabled,
                filterInput, exposureInput, temperatureInput, gainInput1, gainInput2, saveCalibrated,
                exposureTime, ccdTemperature, transformForCometAlignment, driftPerSecond, estimateDrift, driftReference,
                driftTargets, invertYAxis, angleInRadians, applyScaleFactor, scaleFactor, applyGainFactor, gainFactor,
                applyOffsetFactor);
    }

    /**
     * Working debayer decision for the current load. It is seeded from the inherited
     * debayerRequested, switched on by a recognised Bayer pattern, and switched off for a single
     * non-2D HDU or for stacked, integrated or master calibration frames. Because it is a field
     * rather than a local, its last value stays on the instance after loadFitsImage returns.
     */
    private boolean debayer;

    /**
     * Full-scale values written to slot 23 after debayering integer data. 2^8 - 1 = 255 is used
     * for BITPIX 8 and 2^16 - 1 = 65535 for BITPIX 16. BYTE_LEVEL fits in a short because 255 is
     * far below 32767, and it widens to double when stored.
     */
    private static final short BYTE_LEVEL = (short) (Math.pow(2, 8) - 1);
    private static final int SHORT_LEVEL = (int) (Math.pow(2, 16) - 1);
    /**
     * 2^32 - 1 = 4294967295 is the level for BITPIX 32. It exceeds Integer.MAX_VALUE, hence the
     * long. Math.pow gives the exact double 4294967296.0, and the subtraction result is also
     * exactly representable, so the cast loses nothing.
     */
    private static final long INTEGER_LEVEL = (long) (Math.pow(2, 32) - 1);

    // Loads the FITS file, then calibrates, normalizes and optionally debayers the image.
    @Override
    public Object[] loadFitsImage() {
        // Returns before any work if the task was cancelled before it started. Every later stage
        // repeats this test, so a cancel raised by any step, or by the user, makes the method
        // return null instead of finishing the image.
        if (isCancelled()) {
            return null;
        }

        // Slot 16 receives the source file here. It is written again at the end of a successful
        // pass because the normalizer and neutralizer replace the whole array. Slot 2 is set to
        // Integer 1 before reading starts.
        temporaryImageData[16] = sourceFile;
        temporaryImageData[2] = Integer.valueOf(1);

        // Copies the inherited request into the working flag. The later decisions can then turn
        // debayer on or off without changing debayerRequested itself.
        debayer = debayerRequested;

        if (isCancelled()) {
            return null;
        }

        // Try a full read first; on a FITS error fall back to reading only the first HDU.
        FitsFactory.setAllowHeaderRepairs(true);
        // FitsFactory.setAllowHeaderRepairs, setAllowTerminalJunk and
        // Header.setParserWarningsEnabled are static switches of the FITS library. They therefore
        // apply to every FITS read in the process, not just to this loader. With them set, header
        // repairs and trailing bytes after the last HDU are tolerated and parser warnings are
        // silenced.
        FitsFactory.setAllowTerminalJunk(true);
        Header.setParserWarningsEnabled(false);

        // readAgain drives the retry loop and tryFullRead picks the read mode. tryFullRead is
        // cleared at the bottom of every pass, so at most two passes happen: a full read first,
        // then a read of just the first HDU, which happens only after a FitsException.
        boolean readAgain = true;
        boolean tryFullRead = true;

        while (readAgain) {
            // Declared inside the loop so that each pass opens a fresh Fits object. The finally
            // block then closes exactly the one opened in that pass.
            Fits fitsFile = null;
            try {
                fitsFile = new Fits(sourceFile);

                BasicHDU[] hdus;
                if (tryFullRead) {
                    // read() loads every HDU of the file in one call. Any FitsException it throws
                    // lands in the outer catch, which starts the second, first-HDU-only pass.
                    hdus = fitsFile.read();
                } else {
                    // In the fallback pass the array holds one HDU. Every per-HDU loop below
                    // therefore sees a length of 1, and only the primary HDU or a first compressed
                    // image can be found.
                    hdus = new BasicHDU[1];
                    hdus[0] = fitsFile.readHDU();
                }

                if (isCancelled()) {
                    return null;
                }

                // Per-HDU bookkeeping, all arrays sized by hdus.length and indexed the same way:
                // whether the HDU is tile-compressed, whether it counts as an image, and its axis
                // array from getAxes. noOfImageFrames starts at -1, so it becomes positive only
                // when at least one image HDU was counted.
                boolean[] isCompressedImage = new boolean[hdus.length];
                boolean[] isImageHdu = new boolean[hdus.length];
                int[][] tempDim = new int[hdus.length][];
                int noOfCompressedFrames = 0;
                int noOfNonCompressedFrames = 0;
                int noOfImageFrames = -1;
                boolean stackedFile = false;
                boolean imageFound = false;
                boolean singleImage = false;

                try {
                    // Classifies each HDU that reports axes. A header with ZIMAGE true counts as a
                    // compressed image. Otherwise index 0 always counts as an uncompressed image,
                    // while a later HDU counts only when its XTENSION contains IMAGE. Example: a
                    // primary image followed by a BINTABLE extension gives noOfNonCompressedFrames
                    // = 1 and no compressed frames.
                    for (int i = 0; i < hdus.length; i++) {
                        isCompressedImage[i] = false;
                        tempDim[i] = hdus[i].getAxes();
                        if (tempDim[i] != null) {

                            // containsKey is tested first, so the boolean is read only when ZIMAGE
                            // is present. A ZIMAGE of false leaves the HDU to the uncompressed
                            // test below.
                            if (hdus[i].getHeader().containsKey("ZIMAGE")) {
                                isCompressedImage[i] = hdus[i].getHeader().getBooleanValue("ZIMAGE");
                                if (isCompressedImage[i]) {
                                    noOfCompressedFrames = noOfCompressedFrames + 1;
                                    isImageHdu[i] = true;
                                    imageFound = true;
                                }
                            }
                            if (!isCompressedImage[i]) {
                                // Under the FITS standard the primary HDU carries no XTENSION
                                // card, so it is accepted on its axes alone. Extensions must name
                                // an image type to be counted.
                                if (i != 0) {
                                    if (hdus[i].getHeader().getStringValue("XTENSION") != null) {
                                        if ((hdus[i].getHeader().getStringValue("XTENSION")).contains("IMAGE")) {
                                            noOfNonCompressedFrames = noOfNonCompressedFrames + 1;
                                            isImageHdu[i] = true;
                                            imageFound = true;
                                        }
                                    } else {
                                        // An extension without an XTENSION value is marked as not
                                        // an image. The array already defaults to false, so this
                                        // assignment changes nothing.
                                        isImageHdu[i] = false;
                                    }
                                } else {
                                    noOfNonCompressedFrames = noOfNonCompressedFrames + 1;
                                    isImageHdu[i] = true;
                                    imageFound = true;
                                }
                            }
                        }
                    }
                } catch (FitsException ex) {
                    // A header read failure is reported for the file and the loader is cancelled,
                    // but execution continues into the checks below. The isCancelled test after
                    // the no-image warning is what ends the method.
                    FitsErrorHandler.handleFitsReadError(ex, sourceFile);
                    this.cancel(true);
                }

                // When no image HDU was found, the user gets a warning naming the file, and the
                // load is cancelled so the following check returns null.
                if (!imageFound) {
                    JTextArea textArea = new JTextArea();
                    textArea.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU"
                            + System.lineSeparator());
                    textArea.append("or is locked by another process"
                            + System.lineSeparator());
                    WarningDialog warningDialog = new WarningDialog();
                    warningDialog.showFileWarning(textArea, sourceFile);
                    this.cancel(true);
                }

                if (isCancelled()) {
                    return null;
                }

                // three 2D image HDUs are combined into one RGB image, anything else is read as a single image
                if ((noOfCompressedFrames == 3) | (noOfNonCompressedFrames == 3)) {
                    // The 2D test covers every HDU that reported axes, not only the image HDUs. A
                    // single HDU with three axes among them makes the file load as a single image.
                    // Counts of 1, 2 or more than 3 all lead to a single image. The
                    // non-short-circuit | evaluates both sides but gives the same result as ||.
                    boolean isTwoD = true;
                    for (int j = 0; j < tempDim.length; j++) {
                        if (tempDim[j] != null) {
                            if (tempDim[j].length != 2) {
                                isTwoD = false;
                            }
                        }
                    }
                    if (isTwoD) {
                        stackedFile = true;
                    } else {
                        stackedFile = false;
                        singleImage = true;
                    }
                } else if (noOfCompressedFrames > 3 | noOfNonCompressedFrames > 3) {
                    singleImage = true;
                } else if (noOfCompressedFrames == 1 | noOfNonCompressedFrames == 1) {
                    singleImage = true;
                } else if (noOfCompressedFrames == 2 | noOfNonCompressedFrames == 2) {
                    singleImage = true;
                }

                // When choosing the frame count, compressed frames take precedence. With 3
                // compressed and 1 uncompressed image HDU, noOfImageFrames becomes 3. If neither
                // count is positive it stays -1, which matches neither load branch further down.
                if (noOfCompressedFrames > 0) {
                    noOfImageFrames = noOfCompressedFrames;
                } else if (noOfNonCompressedFrames > 0) {
                    noOfImageFrames = noOfNonCompressedFrames;
                }

                // all image HDUs must share size and bit depth to be combined
                if (stackedFile) {

                    // The first image HDU sets the reference width, height and bit depth, and each
                    // later image HDU is compared with it. Example: three 2D HDUs of 3000x2000 at
                    // BITPIX 16 stay stacked. If the third is 3000x2000 at BITPIX -32, singleImage
                    // is set and only the first image HDU is loaded.
                    int naxis1 = 0;
                    int naxis2 = 0;
                    int testbpx = 0;
                    boolean firstImage = true;
                    boolean sameSize = true;

                    for (int w = 0; w < hdus.length; w++) {
                        if (isImageHdu[w]) {
                            if (firstImage) {
                                // For a compressed HDU, BITPIX describes the binary table that
                                // holds the tiles, so the image bit depth comes from ZBITPIX, as
                                // the FITS tile-compression convention defines.
                                naxis1 = hdus[w].getHeader().getIntValue("NAXIS1");
                                naxis2 = hdus[w].getHeader().getIntValue("NAXIS2");
                                if (!isCompressedImage[w]) {
                                    testbpx = hdus[w].getHeader().getIntValue("BITPIX", 0);
                                } else {
                                    testbpx = hdus[w].getHeader().getIntValue("ZBITPIX", 0);
                                }
                                firstImage = false;
                            } else {
                                int naxis1a = hdus[w].getHeader().getIntValue("NAXIS1");
                                int naxis2a = hdus[w].getHeader().getIntValue("NAXIS2");
                                int testbpx2;
                                if (!isCompressedImage[w]) {
                                    testbpx2 = hdus[w].getHeader().getIntValue("BITPIX", 0);
                                } else {
                                    testbpx2 = hdus[w].getHeader().getIntValue("ZBITPIX", 0);
                                }

                                // Uses & so all three comparisons are always evaluated. Any
                                // difference in width, height or bit depth marks the file for
                                // single-image loading.
                                if (!((naxis1a == naxis1) & (naxis2a == naxis2) & (testbpx == testbpx2))) {
                                    sameSize = false;
                                    singleImage = true;
                                }
                            }
                        }
                    }
                }

                // A single image always loads through the one-HDU branch, whatever the counts
                // were. For example, two image HDUs give noOfImageFrames = 1, not 2.
                if (singleImage) {
                    noOfImageFrames = 1;
                }

                // Slot 0 collects a text dump of every header card of every HDU, starting with the
                // HDU count. Each card is added on its own line with a 1-based HDU number, so a
                // card from the second HDU reads "HDU2 - " followed by the card's text. The cancel
                // test inside the inner loop lets a cancel take effect during long headers.
                temporaryImageData[0] = "FITS HDUs: " + hdus.length;

                for (int h = 0; h < hdus.length; h++) {
                    Cursor hduItem = hdus[h].getHeader().iterator();
                    int headerEntry = h + 1;
                    while (hduItem.hasNext()) {
                        if (isCancelled()) {
                            return null;
                        }
                        temporaryImageData[0] = (String) temporaryImageData[0]
                                + System.getProperty("line.separator")
                                + "HDU" + headerEntry + " - " + hduItem.next().toString();
                    }
                }

                // bitpix, naxis, bscale and bzero of every image HDU
                int[] testbpx = new int[hdus.length];
                int[] naxis = new int[hdus.length];
                double[] bscale = new double[hdus.length];
                double[] bzero = new double[hdus.length];

                // Non-image HDUs keep bitpix and naxis at -1, with the FITS defaults BSCALE 1 and
                // BZERO 0. Every index therefore holds a defined value, even though only image
                // HDUs are read from later.
                for (int hb = 0; hb < hdus.length; hb++) {
                    testbpx[hb] = -1;
                    naxis[hb] = -1;
                    bscale[hb] = 1;
                    bzero[hb] = 0;
                }

                // After the loop below, header refers to the header of the last image HDU. That
                // single header drives the Siril test, applyFitsTransforms, and the CALFRAME,
                // STACK and INTEGRAT checks.
                Header header = null;
                boolean bpxChanged = false;
                boolean isGroupDataCube = false;

                for (int h = 0; h < hdus.length; h++) {
                    if (isImageHdu[h]) {
                        header = hdus[h].getHeader();
                        if (!isCompressedImage[h]) {
                            // Uncompressed HDUs use the plain keywords, with defaults 0, 0, 1 and
                            // 0 when a card is missing. Compressed HDUs take ZBITPIX and ZNAXIS
                            // instead, while BSCALE and BZERO are read unprefixed.
                            testbpx[h] = header.getIntValue("BITPIX", 0);
                            naxis[h] = header.getIntValue("NAXIS", 0);
                            bscale[h] = header.getDoubleValue("BSCALE", 1);
                            bzero[h] = header.getDoubleValue("BZERO", 0);
                        } else {
                            testbpx[h] = header.getIntValue("ZBITPIX", 0);
                            naxis[h] = header.getIntValue("ZNAXIS", 0);
                            bscale[h] = header.getDoubleValue("BSCALE", 1);
                            bzero[h] = header.getDoubleValue("BZERO", 0);
                        }

                        // round odd bit depths up to the next supported one
                        if (testbpx[h] > 8 & testbpx[h] < 16) {
                            // bpxChanged records that at least one image HDU was rounded, which
                            // later sends the converted image through ImageObjectConverter.
                            // Example: BITPIX 12 becomes 16 and BITPIX 24 becomes 32. The standard
                            // values 8, 16, 32, 64, -32 and -64 pass unchanged because every range
                            // excludes its ends.
                            bpxChanged = true;
                            testbpx[h] = 16;
                        } else if (testbpx[h] > 16 & testbpx[h] < 32) {
                            bpxChanged = true;
                            testbpx[h] = 32;
                        } else if (testbpx[h] > 32 & testbpx[h] < 64) {
                            bpxChanged = true;
                            testbpx[h] = 64;
                        }

                        // A CTYPE3 equal to GROUP_NUMBER, compared after upper-casing, marks the
                        // data as a group cube. The flag is handed to every FitsConversionTask
                        // below.
                        if (hdus[h].getHeader().getStringValue("CTYPE3") != null) {
                            if ((hdus[h].getHeader().getStringValue("CTYPE3")).toUpperCase().equals("GROUP_NUMBER")) {
                                isGroupDataCube = true;
                            }
                        }
                    }
                }

                // FrameDetails is given the source file with the label "FITS image". Its getters
                // fill slots 17 to 22 (exposure, CCD temperature, filter, object, frame type,
                // Bayer pattern) and slot 45 (frame count). The calibrator later casts slots 18
                // and 17 to Double, and slot 22 is read back as the Bayer string.
                FrameDetails fitsFrameDetails = new FrameDetails();
                fitsFrameDetails.setSource(sourceFile, "FITS image");
                temporaryImageData[17] = fitsFrameDetails.getExposureTime();
                temporaryImageData[18] = fitsFrameDetails.getCcdTemperature();
                temporaryImageData[19] = fitsFrameDetails.getFilterName();
                temporaryImageData[20] = fitsFrameDetails.getObjectName();
                temporaryImageData[21] = fitsFrameDetails.getFrameType();
                temporaryImageData[22] = fitsFrameDetails.getBayerPattern();
                temporaryImageData[45] = fitsFrameDetails.getFrameCount();
                // update() is called only after the values were copied into the array, and the
                // object is then released because nothing else here uses it.
                fitsFrameDetails.update();
                fitsFrameDetails = null;

                // Detects a Siril-written file from the PROGRAM card, or failing that the SOFTWARE
                // card, of the chosen header, ignoring case. The flag is passed to
                // FitsConversionTask, which decides what it changes.
                boolean softwareIsSiril = false;
                if (header.getStringValue("PROGRAM") != null && (header.getStringValue("PROGRAM")).toLowerCase().contains("siril")) {
                    softwareIsSiril = true;
                } else if (header.getStringValue("SOFTWARE") != null && (header.getStringValue("SOFTWARE")).toLowerCase().contains("siril")) {
                    softwareIsSiril = true;
                }

                // Progress 19 to 25 covers the header analysis. Pixel conversion later fills the
                // band from 25 to 65.
                setProgress(19);

                if (isCancelled()) {
                    return null;
                }

                // bayer pattern from the frame details; a requested debayer is forced to "yes"
                String pattern = "RGGB";

                // Forcing slot 22 to yes makes the chain below keep debayer on. The pattern then
                // stays at its RGGB default unless the configured bayerPattern overrides it.
                if (debayer) {
                    temporaryImageData[22] = "yes";
                }

                // The chain only ever switches debayer on. A value of yes keeps RGGB. A known
                // four-letter or 16-letter pattern sets both debayer and pattern. Any other text
                // leaves debayer as it was, for example false when nothing was requested.
                String detailsPattern = (String) temporaryImageData[22];

                if (detailsPattern.equals("yes")) {
                    debayer = true;

                } else if (detailsPattern.equals("RGGB")) {
                    debayer = true;
                    pattern = "RGGB";

                } else if (detailsPattern.equals("GBRG")) {
                    debayer = true;
                    pattern = "GBRG";

                } else if (detailsPattern.equals("BGGR")) {
                    debayer = true;
                    pattern = "BGGR";

                } else if (detailsPattern.equals("GRBG")) {
                    debayer = true;
                    pattern = "GRBG";

                } else if (detailsPattern.equals("RBGGGGBRGGGGRBGG")) {
                    debayer = true;
                    pattern = "RBGGGGBRGGGGRBGG";

                } else if (detailsPattern.equals("GBRGGBGRBGGRGBRG")) {
                    debayer = true;
                    pattern = "GBRGGBGRBGGRGBRG";

                } else if (detailsPattern.equals("GGGGBRGGGGRBGGGG")) {
                    debayer = true;
                    pattern = "GGGGBRGGGGRBGGGG";
                }

                setProgress(22);

                if (isCancelled()) {
                    return null;
                }

                // a configured bayer pattern overrides the detected one
                if (bayerPattern.equals("RGGB")) {
                    pattern = "RGGB";
                } else if (bayerPattern.equals("GBRG")) {
                    pattern = "GBRG";
                } else if (bayerPattern.equals("BGGR")) {
                    pattern = "BGGR";
                } else if (bayerPattern.equals("GRBG")) {
                    pattern = "GRBG";
                } else if (bayerPattern.equals("RBGGGGBRGGGGRBGG")) {
                    pattern = "RBGGGGBRGGGGRBGG";
                } else if (bayerPattern.equals("GBRGGBGRBGGRGBRG")) {
                    pattern = "GBRGGBGRBGGRGBRG";
                } else if (bayerPattern.equals("GGGGBRGGGGRBGGGG")) {
                    pattern = "GGGGBRGGGGRBGGGG";
                }

                // no debayer for a single HDU holding a 3D cube
                if (noOfCompressedFrames == 1 | noOfNonCompressedFrames == 1) {
                    // The test scans tempDim for every HDU. With one image HDU, any HDU reporting
                    // a non-2D axis list, such as a 3-axis cube, turns debayering off even when a
                    // pattern was found.
                    for (int k = 0; k < tempDim.length; k++) {
                        if (tempDim[k] != null) {
                            if (tempDim[k].length != 2) {
                                debayer = false;
                            }
                        }
                    }
                }

                // applyFitsTransforms receives the whole array and the chosen header, and its
                // result replaces temporaryImageData. Slot 46 is therefore read only after this
                // call.
                temporaryImageData = FitsHeaderUtils.applyFitsTransforms(temporaryImageData, header);

                // The master-calibration flag is set only when CALFRAME equals
                // AstroPixelProcessor.keywordValues[6] exactly. A missing card leaves it false.
                boolean masterCal = false;
                if (header.getStringValue("CALFRAME") != null && (header.getStringValue("CALFRAME")).equals(AstroPixelProcessor.keywordValues[6])) {
                    masterCal = true;
                }

                // Unboxes the grey-scale request from slot 46. It is applied after pixel
                // conversion and before calibration or debayering.
                boolean needsGrayScale = (Boolean) temporaryImageData[46];

                if (isCancelled()) {
                    return null;
                }

                setProgress(25);

                // no debayer for stacked, integrated or master calibration frames
                if (debayer) {
                    // STACK and INTEGRAT are each compared with keywordValues[10]. Either match,
                    // or a master calibration frame, turns debayering off, so such frames take the
                    // non-debayer path.
                    if (header.getStringValue("STACK") != null && (header.getStringValue("STACK")).equals(AstroPixelProcessor.keywordValues[10])) {
                        debayer = false;
                    }
                    if (header.getStringValue("INTEGRAT") != null && (header.getStringValue("INTEGRAT")).equals(AstroPixelProcessor.keywordValues[10])) {
                        debayer = false;
                    }
                    if (masterCal) {
                        debayer = false;
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                // Bit depth of the loaded pixels after rounding, and the value that selects the
                // post-conversion and debayer branches. It stays -1 when noOfImageFrames is
                // neither 1 nor 3.
                int picturebpx = -1;

                if (noOfImageFrames == 1) {
                    // Loads only the first image HDU: after converting it the loop breaks. Later
                    // image HDUs are skipped, even when singleImage was set because their sizes
                    // differed.
                    for (int h = 0; h < hdus.length; h++) {
                        if (isImageHdu[h]) {
                            Object myFitsHDUDataArray;
                            // A tile-compressed HDU must be decompressed into a plain ImageHDU
                            // with asImageHDU before its kernel array can be taken. Uncompressed
                            // HDUs hand over their kernel directly.
                            if (isCompressedImage[h]) {
                                CompressedImageHDU m = (CompressedImageHDU) hdus[h];
                                ImageHDU myImageHDU = null;
                                try {
                                    myImageHDU = m.asImageHDU();
                                } catch (FitsException ex) {
                                    FitsErrorHandler.handleFitsReadError(ex, sourceFile);
                                    this.cancel(true);
                                }
                                // A decompression failure cancels the load, and this test returns
                                // before getKernel is reached.
                                if (isCancelled()) {
                                    return null;
                                }
                                myFitsHDUDataArray = myImageHDU.getKernel();
                                myImageHDU = null;
                            } else {
                                myFitsHDUDataArray = hdus[h].getKernel();
                            }
                            picturebpx = testbpx[h];

                            // FitsConversionTask gets the raw kernel together with that HDU's
                            // bzero, bscale, naxis and rounded bitpix, plus the group-cube and
                            // Siril flags. Its result array holds the BufferedImage at index 0 and
                            // a Double at index 1, which are copied to slots 1 and 23.
                            FitsConversionTask gatherer = new FitsConversionTask(myFitsHDUDataArray,
                                    bzero[h], bscale[h], naxis[h], testbpx[h], true, isGroupDataCube, softwareIsSiril, sourceFile);
                            // The task runs on the shared primaryExecutor while this thread polls
                            // every millisecond and mirrors its progress. A task progress of 50
                            // shows 25 + (int)(50 * .4) = 45, and 100 reaches 65. An interrupt of
                            // this thread cancels the task and returns null.
                            AstroPixelProcessor.primaryExecutor.submit(gatherer);
                            while (!gatherer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    gatherer.cancel(true);
                                    return null;
                                }
                                setProgress(25 + (int) (gatherer.getProgress() * .4));
                            }

                            try {
                                // get() runs only after isDone, so it returns at once. A failure
                                // inside the task arrives as ExecutionException, is shown as a
                                // FitsConverter module error, and cancels the load.
                                Object[] results = (Object[]) gatherer.get();
                                temporaryImageData[1] = (BufferedImage) results[0];
                                temporaryImageData[23] = ((Double) results[1]).doubleValue();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            gatherer = null;
                            if (isCancelled()) {
                                return null;
                            }

                            // The colour model label in slot 3 follows the axis count: 2 axes give
                            // GRAY and 3 give RGB. Any other count leaves slot 3 as it was.
                            if (naxis[h] == 2) {
                                temporaryImageData[3] = "GRAY";
                            } else if (naxis[h] == 3) {
                                temporaryImageData[3] = "RGB";
                            }

                            // Clears the local kernel reference before leaving the loop after the
                            // first image HDU.
                            myFitsHDUDataArray = null;
                            break;
                        }
                    }

                } else if (noOfImageFrames == 3) {
                    // Three-plane path. The kernels of the image HDUs are gathered in file order
                    // into a three-element array. bzero, bscale and bitpix are overwritten for
                    // every image HDU, so the values of the last one apply to all three planes.
                    // For a stacked file the size check above already required a matching bitpix.
                    Object[] myFitsHDUDataArray = new Object[3];
                    int arrayCount = 0;
                    double bzeroLevel = 0;
                    double bscaleLevel = 1;

                    for (int h = 0; h < hdus.length; h++) {
                        if (isImageHdu[h]) {
                            bzeroLevel = bzero[h];
                            bscaleLevel = bscale[h];
                            picturebpx = testbpx[h];
                            if (isCompressedImage[h]) {
                                CompressedImageHDU m = (CompressedImageHDU) hdus[h];
                                ImageHDU myImageHDU = null;
                                try {
                                    myImageHDU = m.asImageHDU();
                                } catch (FitsException ex) {
                                    FitsErrorHandler.handleFitsReadError(ex, sourceFile);
                                    this.cancel(true);
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                                // arrayCount advances only for image HDUs, so the planes are
                                // packed into indexes 0, 1 and 2 even when non-image HDUs sit
                                // between them.
                                myFitsHDUDataArray[arrayCount] = myImageHDU.getKernel();
                                myImageHDU = null;
                                arrayCount = arrayCount + 1;
                            } else {
                                myFitsHDUDataArray[arrayCount] = hdus[h].getKernel();
                                arrayCount = arrayCount + 1;
                            }
                        }
                    }

                    // toChannelArrays combines the three kernels into one channel structure for
                    // the given bit depth. FitsConversionTask then converts it as a 3-axis image,
                    // and slot 3 is set to RGB whatever the headers said.
                    Object channelData = FitsHeaderUtils.toChannelArrays(picturebpx, myFitsHDUDataArray);
                    FitsConversionTask gatherer = new FitsConversionTask(channelData,
                            bzeroLevel, bscaleLevel, 3, picturebpx, true, isGroupDataCube, softwareIsSiril, sourceFile);
                    AstroPixelProcessor.primaryExecutor.submit(gatherer);
                    // Same millisecond polling as the single-HDU case, over the same 25 to 65
                    // progress band. An interrupt cancels the conversion and returns null.
                    while (!gatherer.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            gatherer.cancel(true);
                            return null;
                        }
                        setProgress(25 + (int) (gatherer.getProgress() * .4));
                    }

                    try {
                        Object[] results = (Object[]) gatherer.get();
                        temporaryImageData[1] = (BufferedImage) results[0];
                        temporaryImageData[23] = ((Double) results[1]).doubleValue();
                    } catch (InterruptedException ex) {
                        this.cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                        this.cancel(true);
                    } catch (CancellationException ex) {
                        this.cancel(true);
                    }
                    gatherer = null;
                    if (isCancelled()) {
                        return null;
                    }

                    temporaryImageData[3] = "RGB";
                    myFitsHDUDataArray = null;
                }

                // When a bit depth was rounded up, the converted image goes through
                // ImageObjectConverter, with argument 0 for a 16-bit result and 1 for 32. The
                // converter is awaited with a plain blocking get, so progress does not move during
                // it. A value rounded to 64 matches neither branch and skips this step.
                if (bpxChanged) {
                    if (picturebpx == 16) {//SHORT INT
                        Future<?> resultData = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(temporaryImageData, 0, 0.0, false, false));
                        try {
                            resultData.get();
                        } catch (InterruptedException | CancellationException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorkerNew");
                            this.cancel(true);
                        }
                        resultData = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (picturebpx == 32) { //INT
                        Future<?> resultData = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(temporaryImageData, 1, 0.0, false, false));
                        try {
                            resultData.get();
                        } catch (InterruptedException | CancellationException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorkerNew");
                            this.cancel(true);
                        }
                        resultData = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }

                // When slot 46 asks for it, the image in slot 1 is replaced by the result of
                // ImageTransforms.transform(image, true) before any calibration or debayering.
                if (needsGrayScale) {
                    BufferedImage tempData = ImageTransforms.transform((BufferedImage) temporaryImageData[1], true);
                    temporaryImageData[1] = null;
                    temporaryImageData[1] = tempData;
                    tempData = null;
                }

                // Non-debayer path. The image keeps its converted form, is optionally calibrated
                // (progress 65 to 83), and is then normalized or neutralized (83 to 88).
                if (!debayer) {
                    if (isCancelled()) {
                        return null;
                    }

                    // Slot 15 gets four zero counters before calibration. The same array is
                    // assigned again after calibration, so whatever the calibrator left in slot 15
                    // is replaced by it.
                    int[] stats = new int[4];
                    stats[0] = 0;
                    stats[1] = 0;
                    stats[2] = 0;
                    stats[3] = 0;
                    temporaryImageData[15] = stats;

                    // Calibration runs if any of dark, flat, bias, cosmetic, hot-pixel, bias
                    // subtraction or pedestal is enabled. The calibrator receives the frame lists
                    // with their options, the saved temperature (slot 18) and exposure (slot 17),
                    // pedestal offset, both gains, offsetA and a fixed 1.0 as its last argument.
                    if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                        LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                pedestalEnabled, offsetA, 1.0);

                        AstroPixelProcessor.primaryExecutor.submit(calibrator);
                        // In this wait an interrupt during the sleep is ignored. Only a cancel of
                        // this loader ends the loop early, and it cancels the calibrator as well.
                        // A calibrator progress of 100 gives 65 + (int)(100 * .18) = 83.
                        while (!calibrator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {

                            }
                            if (isCancelled()) {
                                calibrator.cancel(true);
                                calibrator = null;
                                return null;
                            }
                            setProgress(65 + (int) (calibrator.getProgress() * .18));
                        }

                        try {
                            // Only completion and errors are taken from get(). When saveCalibrated
                            // is set, the calibrated frame goes to slot 42. Errors are shown as a
                            // LightFrameCalibration module error and cancel the load.
                            calibrator.get();
                            if (saveCalibrated) {
                                temporaryImageData[42] = calibrator.getCalibratedFrame();
                            }
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        calibrator = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    setProgress(83);

                    temporaryImageData[15] = stats;

                    // Background handling runs at most one task. With a backgroundConfig it is
                    // ImageNormalizer, which gets element 3 as a boolean and element 0 as an
                    // Object[][] table. Without a backgroundConfig, BackgroundNeutralizerWorker
                    // runs, but only if neutralizeBackground is set. The returned array of either
                    // task replaces temporaryImageData.
                    if (backgroundConfig != null) {
                        ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                        AstroPixelProcessor.primaryExecutor.submit(normalizer);
                        // Unlike the calibrator wait, an interrupt here cancels the normalizer and
                        // returns null. Progress goes from 83 to 88 at a task progress of 100,
                        // since (int)(100 * .05) = 5.
                        while (!normalizer.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                normalizer.cancel(true);
                                normalizer = null;
                                return null;
                            }
                            setProgress(83 + (int) (normalizer.getProgress() * .05));
                        }

                        try {
                            temporaryImageData = (Object[]) normalizer.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        normalizer = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (backgroundConfig == null & neutralizeBackground) {
                        BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                        AstroPixelProcessor.primaryExecutor.submit(bnworker);
                        // The neutralizer wait ignores interrupts and leaves early only on cancel,
                        // covering the same 83 to 88 band as the normalizer.
                        while (!bnworker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {

                            }
                            if (isCancelled()) {
                                bnworker.cancel(true);
                                bnworker = null;
                                return null;
                            }
                            setProgress(83 + (int) (bnworker.getProgress() * .05));
                        }

                        try {
                            // The returned array replaces temporaryImageData entirely, so slots
                            // written earlier remain only if the worker's array carries them.
                            temporaryImageData = (Object[]) bnworker.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        bnworker = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // 88 ends the non-debayer path. The jump to 100 happens once the read loop has
                    // finished.
                    setProgress(88);
                } else if (debayer) {
                    int picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                    int pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();
                    int pictureyAxis2 = pictureyAxis;
                    int picturexAxis2 = picturexAxis;

                    // The width and height are also copied, rounded down to even by testing the
                    // low bit: a width of 4657 gives 4656, while 4656 stays unchanged.
                    if ((picturexAxis & 1) != 0) {
                        picturexAxis2 = picturexAxis2 - 1;
                    }

                    if ((pictureyAxis & 1) != 0) {
                        pictureyAxis2 = pictureyAxis2 - 1;
                    }

                    // 8-bit branch. CFAToThreeBandRasterWorker takes the image's raster and the
                    // chosen pattern and returns a WritableRaster, covering progress 65 to 75
                    // since (int)(100 * .1) = 10.
                    if (picturebpx == 8) {
                        int[] bands = {0, 1, 2};
                        WritableRaster tempRaster = ((BufferedImage) temporaryImageData[1]).getRaster();
                        CFAToThreeBandRasterWorker widget = new CFAToThreeBandRasterWorker(tempRaster, pattern);
                        AstroPixelProcessor.primaryExecutor.submit(widget);
                        // The wait ignores interrupts and ends early only when this loader is
                        // cancelled, in which case the worker is cancelled too.
                        while (!widget.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                widget.cancel(true);
                                widget = null;
                                return null;
                            }
                            setProgress(65 + (int) (widget.getProgress() * .1));
                        }

                        WritableRaster tempData = null;
                        try {
                            // Errors from the worker are shown as
                            // ConvertMonochromeCFAToThreeBandedRaster and cancel the load. The
                            // following check returns before a null raster could reach
                            // createSRGBImage.
                            tempData = (WritableRaster) widget.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        widget = null;
                        if (isCancelled()) {
                            return null;
                        }

                        // The single-band image in slot 1 is replaced by an sRGB image built on
                        // the three-band raster. Slot 3 becomes RGB and slot 23 the 8-bit full
                        // scale 255.0.
                        temporaryImageData[1] = null;
                        temporaryImageData[1] = RasterImageFactory.createSRGBImage(tempData);
                        tempData = null;
                        temporaryImageData[3] = "RGB";
                        temporaryImageData[23] = (double) BYTE_LEVEL;

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(75);

                        // Zeroed counters go to slot 15 before calibration, as in the non-debayer
                        // path.
                        int[] stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;

                        // The same calibration step as the non-debayer path, now on the three-band
                        // image and over a narrower band: a calibrator progress of 100 gives 75 +
                        // 8 = 83.
                        if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                            LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                    biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                    saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                    (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                    pedestalEnabled, offsetA, 1.0);

                            AstroPixelProcessor.primaryExecutor.submit(calibrator);
                            while (!calibrator.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    calibrator.cancel(true);
                                    calibrator = null;
                                    return null;
                                }
                                setProgress(75 + (int) (calibrator.getProgress() * .08));
                            }

                            try {
                                calibrator.get();
                                if (saveCalibrated) {
                                    temporaryImageData[42] = calibrator.getCalibratedFrame();
                                }
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            calibrator = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(83);

                        temporaryImageData[15] = stats;

                        // The size is re-read after calibration and stored in slot 21 as the
                        // two-element array [width, height], replacing the frame type FrameDetails
                        // put there. A 6000x4000 image stores {6000, 4000}.
                        picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                        pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();

                        int[] finalPictureAxises = new int[2];
                        finalPictureAxises[0] = picturexAxis;
                        finalPictureAxises[1] = pictureyAxis;

                        temporaryImageData[21] = finalPictureAxises;

                        // The normalizer and neutralizer use .04 here instead of .05, so progress
                        // tops out at 87 just before CfaImageCreator starts.
                        if (backgroundConfig != null) {
                            ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                    backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(normalizer);
                            while (!normalizer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    normalizer = null;
                                    return null;
                                }
                                setProgress(83 + (int) (normalizer.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) normalizer.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            normalizer = null;
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (backgroundConfig == null & neutralizeBackground) {
                            BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                            AstroPixelProcessor.primaryExecutor.submit(bnworker);
                            while (!bnworker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    bnworker.cancel(true);
                                    bnworker = null;
                                    return null;
                                }
                                setProgress(83 + (int) (bnworker.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) bnworker.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            bnworker = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(87);

                        // CfaImageCreator takes the processed RGB image, and its result replaces
                        // slot 1. It covers progress 87 to 98, since (int)(100 * .11) = 11. An
                        // interrupt cancels it and returns null.
                        CfaImageCreator creator = new CfaImageCreator((BufferedImage) temporaryImageData[1]);
                        AstroPixelProcessor.primaryExecutor.submit(creator);
                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                creator.cancel(true);
                                creator = null;
                                return null;
                            }
                            setProgress(87 + (int) (creator.getProgress() * .11));
                        }

                        try {
                            temporaryImageData[1] = creator.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        creator = null;
                        // After CfaImageCreator, slot 15 receives a fresh zeroed four-element
                        // array, so the final array leaves with zero counters.
                        stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;
                        stats = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (picturebpx == 16) {
                        int[] bands = {0, 1, 2};
                        WritableRaster tempRaster = ((BufferedImage) temporaryImageData[1]).getRaster();
                        CFAToThreeBandRasterWorker widget = new CFAToThreeBandRasterWorker(tempRaster, pattern);
                        AstroPixelProcessor.primaryExecutor.submit(widget);
                        while (!widget.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                widget.cancel(true);
                                widget = null;
                                return null;
                            }
                            setProgress(65 + (int) (widget.getProgress() * .1));
                        }
                        WritableRaster tempData = null;
                        try {
                            // Raster conversion errors cancel the load, and the check below stops
                            // before the image is rebuilt.
                            tempData = (WritableRaster) widget.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        widget = null;
                        if (isCancelled()) {
                            return null;
                        }

                        temporaryImageData[1] = null;
                        // createSRGBImage wraps the new three-band raster. Slot 3 and slot 23 are
                        // set before calibration so the calibrator and normalizer see the RGB
                        // image and its 16-bit level.
                        temporaryImageData[1] = RasterImageFactory.createSRGBImage(tempData);
                        temporaryImageData[3] = "RGB";
                        temporaryImageData[23] = (double) SHORT_LEVEL;
                        tempData = null;

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(75);

                        int[] stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;

                        // Calibration of the debayered 16-bit image reuses the same arguments as
                        // every other branch, including the fixed 1.0.
                        if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                            LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                    biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                    saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                    (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                    pedestalEnabled, offsetA, 1.0);

                            AstroPixelProcessor.primaryExecutor.submit(calibrator);
                            while (!calibrator.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    calibrator.cancel(true);
                                    calibrator = null;
                                    return null;
                                }
                                setProgress(75 + (int) (calibrator.getProgress() * .08));
                            }

                            try {
                                calibrator.get();
                                if (saveCalibrated) {
                                    temporaryImageData[42] = calibrator.getCalibratedFrame();
                                }
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            calibrator = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(83);

                        temporaryImageData[15] = stats;

                        // Records the post-calibration [width, height] in slot 21 before
                        // normalization reads the array.
                        picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                        pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();
                        int[] finalPictureAxises = new int[2];
                        finalPictureAxises[0] = picturexAxis;
                        finalPictureAxises[1] = pictureyAxis;
                        temporaryImageData[21] = finalPictureAxises;

                        // The normalizer result replaces the whole array. The later
                        // CfaImageCreator step reads slot 1 from that new array.
                        if (backgroundConfig != null) {
                            ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                    backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(normalizer);
                            while (!normalizer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    normalizer = null;
                                    return null;
                                }
                                setProgress(83 + (int) (normalizer.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) normalizer.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            normalizer = null;
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (backgroundConfig == null & neutralizeBackground) {
                            BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                            AstroPixelProcessor.primaryExecutor.submit(bnworker);
                            while (!bnworker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    bnworker.cancel(true);
                                    bnworker = null;
                                    return null;
                                }
                                setProgress(83 + (int) (bnworker.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) bnworker.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            bnworker = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(87);

                        // The final CfaImageCreator pass over the 16-bit image replaces slot 1
                        // with its result.
                        CfaImageCreator creator = new CfaImageCreator((BufferedImage) temporaryImageData[1]);
                        AstroPixelProcessor.primaryExecutor.submit(creator);
                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                creator.cancel(true);
                                creator = null;
                                return null;
                            }
                            setProgress(87 + (int) (creator.getProgress() * .11));
                        }

                        try {
                            temporaryImageData[1] = creator.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        creator = null;
                        stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;
                        stats = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (picturebpx == 32) {
                        int[] bands = {0, 1, 2};
                        WritableRaster tempRaster = ((BufferedImage) temporaryImageData[1]).getRaster();
                        CFAToThreeBandRasterWorker widget = new CFAToThreeBandRasterWorker(tempRaster, pattern);
                        AstroPixelProcessor.primaryExecutor.submit(widget);
                        while (!widget.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                widget.cancel(true);
                                widget = null;
                                return null;
                            }
                            setProgress(65 + (int) (widget.getProgress() * .1));
                        }
                        WritableRaster tempData = null;
                        try {
                            // The 32-bit raster returned by the worker feeds createSRGBImage; a
                            // failed get leaves the load cancelled.
                            tempData = (WritableRaster) widget.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        widget = null;
                        if (isCancelled()) {
                            return null;
                        }

                        temporaryImageData[1] = null;
                        temporaryImageData[1] = RasterImageFactory.createSRGBImage(tempData);
                        tempData = null;
                        temporaryImageData[3] = "RGB";

                        temporaryImageData[23] = (double) INTEGER_LEVEL;

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(75);

                        int[] stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;

                        if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                            // Calibration for the 32-bit debayered image, reporting progress 75 to
                            // 83.
                            LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                    biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                    saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                    (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                    pedestalEnabled, offsetA, 1.0);

                            AstroPixelProcessor.primaryExecutor.submit(calibrator);
                            while (!calibrator.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    calibrator.cancel(true);
                                    calibrator = null;
                                    return null;
                                }
                                setProgress(75 + (int) (calibrator.getProgress() * .08));
                            }

                            try {
                                calibrator.get();
                                if (saveCalibrated) {
                                    temporaryImageData[42] = calibrator.getCalibratedFrame();
                                }
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            calibrator = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(83);

                        temporaryImageData[15] = stats;

                        // The size recorded in slot 21 comes from the calibrated image, so it
                        // reflects any size change made during calibration.
                        picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                        pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();
                        int[] finalPictureAxises = new int[2];
                        finalPictureAxises[0] = picturexAxis;
                        finalPictureAxises[1] = pictureyAxis;
                        temporaryImageData[21] = finalPictureAxises;

                        if (backgroundConfig != null) {
                            ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                    backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(normalizer);
                            while (!normalizer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    normalizer = null;
                                    return null;
                                }
                                setProgress(83 + (int) (normalizer.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) normalizer.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            normalizer = null;
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (backgroundConfig == null & neutralizeBackground) {
                            BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                            AstroPixelProcessor.primaryExecutor.submit(bnworker);
                            while (!bnworker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    bnworker.cancel(true);
                                    bnworker = null;
                                    return null;
                                }
                                setProgress(83 + (int) (bnworker.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) bnworker.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            bnworker = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(87);

                        // CfaImageCreator runs last for 32-bit data as well, and its counters in
                        // slot 15 are reset afterwards.
                        CfaImageCreator creator = new CfaImageCreator((BufferedImage) temporaryImageData[1]);
                        AstroPixelProcessor.primaryExecutor.submit(creator);
                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                creator.cancel(true);
                                creator = null;
                                return null;
                            }
                            setProgress(87 + (int) (creator.getProgress() * .11));
                        }

                        try {
                            temporaryImageData[1] = creator.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        creator = null;
                        stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;
                        stats = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (picturebpx == -32) {
                        int[] bands = {0, 1, 2};
                        WritableRaster tempRaster = ((BufferedImage) temporaryImageData[1]).getRaster();
                        CFAToThreeBandRasterWorker widget = new CFAToThreeBandRasterWorker(tempRaster, pattern);
                        AstroPixelProcessor.primaryExecutor.submit(widget);
                        while (!widget.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                widget.cancel(true);
                                widget = null;
                                return null;
                            }
                            setProgress(65 + (int) (widget.getProgress() * .1));
                        }
                        WritableRaster tempData = null;
                        try {
                            tempData = (WritableRaster) widget.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        widget = null;
                        if (isCancelled()) {
                            return null;
                        }

                        temporaryImageData[1] = null;
                        temporaryImageData[1] = RasterImageFactory.createSRGBImage(tempData);
                        tempData = null;
                        temporaryImageData[3] = "RGB";
                        // Computed from the debayered image, before calibration and normalization
                        // change its values.
                        temporaryImageData[23] = Statistics.maxImageValue(temporaryImageData);

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(75);

                        int[] stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;

                        if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                            // Calibration of the floating-point image, with the same inputs and
                            // the same 75 to 83 progress band.
                            LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                    biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                    saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                    (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                    pedestalEnabled, offsetA, 1.0);

                            AstroPixelProcessor.primaryExecutor.submit(calibrator);
                            while (!calibrator.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    calibrator.cancel(true);
                                    calibrator = null;
                                    return null;
                                }
                                setProgress(75 + (int) (calibrator.getProgress() * .08));
                            }

                            try {
                                calibrator.get();
                                if (saveCalibrated) {
                                    temporaryImageData[42] = calibrator.getCalibratedFrame();
                                }
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            calibrator = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(83);

                        temporaryImageData[15] = stats;

                        picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                        pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();
                        int[] finalPictureAxises = new int[2];
                        finalPictureAxises[0] = picturexAxis;
                        finalPictureAxises[1] = pictureyAxis;
                        temporaryImageData[21] = finalPictureAxises;

                        // Normalization or neutralization of the floating-point image, covering 83
                        // to 87.
                        if (backgroundConfig != null) {
                            ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                    backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(normalizer);
                            while (!normalizer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    normalizer = null;
                                    return null;
                                }
                                setProgress(83 + (int) (normalizer.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) normalizer.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            normalizer = null;
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (backgroundConfig == null & neutralizeBackground) {
                            BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                            AstroPixelProcessor.primaryExecutor.submit(bnworker);
                            while (!bnworker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    bnworker.cancel(true);
                                    bnworker = null;
                                    return null;
                                }
                                setProgress(83 + (int) (bnworker.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) bnworker.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            bnworker = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(87);

                        // CfaImageCreator for floating-point data, covering 87 to 98.
                        CfaImageCreator creator = new CfaImageCreator((BufferedImage) temporaryImageData[1]);
                        AstroPixelProcessor.primaryExecutor.submit(creator);
                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                creator.cancel(true);
                                creator = null;
                                return null;
                            }
                            setProgress(87 + (int) (creator.getProgress() * .11));
                        }

                        try {
                            temporaryImageData[1] = creator.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        creator = null;
                        stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;
                        stats = null;
                        if (isCancelled()) {
                            return null;
                        }
                    } else if (picturebpx == -64) {
                        int[] bands = {0, 1, 2};
                        WritableRaster tempRaster = ((BufferedImage) temporaryImageData[1]).getRaster();
                        CFAToThreeBandRasterWorker widget = new CFAToThreeBandRasterWorker(tempRaster, pattern);
                        AstroPixelProcessor.primaryExecutor.submit(widget);
                        while (!widget.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                widget.cancel(true);
                                widget = null;
                                return null;
                            }
                            setProgress(65 + (int) (widget.getProgress() * .1));
                        }
                        WritableRaster tempData = null;
                        try {
                            tempData = (WritableRaster) widget.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        widget = null;
                        if (isCancelled()) {
                            return null;
                        }
                        temporaryImageData[1] = null;
                        temporaryImageData[1] = RasterImageFactory.createSRGBImage(tempData);
                        tempData = null;
                        temporaryImageData[3] = "RGB";
                        // The maximum is again taken from the freshly built sRGB image rather than
                        // from a constant.
                        temporaryImageData[23] = Statistics.maxImageValue(temporaryImageData);

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(75);

                        int[] stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;

                        // Calibration of the 64-bit image, using the same argument list as every
                        // other branch.
                        if (darkEnabled | flatEnabled | biasEnabled | cosmeticEnabled | hotPixelEnabled | biasSubtract | pedestalEnabled) {
                            LightFrameCalibrator calibrator = new LightFrameCalibrator(temporaryImageData, darkFrames, darkOptions,
                                    biasFrames, biasOptions, flatFrames, flatOptions, flatDarkFrames, flatDarkOptions,
                                    saveCalibrated, calibrationMode, calibrationSettings, (Double) temporaryImageData[18],
                                    (Double) temporaryImageData[17], pedestalOffset, hotPixelEnabled, gainA, biasSubtract, gainB,
                                    pedestalEnabled, offsetA, 1.0);

                            AstroPixelProcessor.primaryExecutor.submit(calibrator);
                            while (!calibrator.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    calibrator.cancel(true);
                                    calibrator = null;
                                    return null;
                                }
                                setProgress(75 + (int) (calibrator.getProgress() * .08));
                            }

                            try {
                                calibrator.get();
                                if (saveCalibrated) {
                                    temporaryImageData[42] = calibrator.getCalibratedFrame();
                                }
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            calibrator = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(83);

                        temporaryImageData[15] = stats;

                        picturexAxis = ((BufferedImage) temporaryImageData[1]).getWidth();
                        pictureyAxis = ((BufferedImage) temporaryImageData[1]).getHeight();
                        int[] finalPictureAxises = new int[2];
                        finalPictureAxises[0] = picturexAxis;
                        finalPictureAxises[1] = pictureyAxis;
                        temporaryImageData[21] = finalPictureAxises;

                        // Background handling for 64-bit data: normalizer if configured, otherwise
                        // the neutralizer when requested.
                        if (backgroundConfig != null) {
                            ImageNormalizer normalizer = new ImageNormalizer(temporaryImageData, (boolean) backgroundConfig[3], (Object[][]) backgroundConfig[0],
                                    backgroundMode, backgroundOption, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(normalizer);
                            while (!normalizer.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                    normalizer.cancel(true);
                                    normalizer = null;
                                    return null;
                                }
                                setProgress(83 + (int) (normalizer.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) normalizer.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            normalizer = null;
                            if (isCancelled()) {
                                return null;
                            }
                        } else if (backgroundConfig == null & neutralizeBackground) {
                            BackgroundNeutralizerWorker bnworker = new BackgroundNeutralizerWorker(temporaryImageData);
                            AstroPixelProcessor.primaryExecutor.submit(bnworker);
                            while (!bnworker.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {

                                }
                                if (isCancelled()) {
                                    bnworker.cancel(true);
                                    bnworker = null;
                                    return null;
                                }
                                setProgress(83 + (int) (bnworker.getProgress() * .04));
                            }

                            try {
                                temporaryImageData = (Object[]) bnworker.get();
                            } catch (InterruptedException ex) {
                                this.cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                this.cancel(true);
                            } catch (CancellationException ex) {
                                this.cancel(true);
                            }
                            bnworker = null;
                            if (isCancelled()) {
                                return null;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        setProgress(87);

                        // The last CfaImageCreator pass, for 64-bit data, followed by the same
                        // reset of slot 15.
                        CfaImageCreator creator = new CfaImageCreator((BufferedImage) temporaryImageData[1]);
                        AstroPixelProcessor.primaryExecutor.submit(creator);
                        while (!creator.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                                creator.cancel(true);
                                creator = null;
                                return null;
                            }
                            setProgress(87 + (int) (creator.getProgress() * .11));
                        }

                        try {
                            temporaryImageData[1] = creator.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        creator = null;
                        stats = new int[4];
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        temporaryImageData[15] = stats;
                        stats = null;
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }

                // The source file is written to slot 16 again because the normalizer or
                // neutralizer may have replaced the whole array.
                temporaryImageData[16] = sourceFile;

                // The file is closed here and the reference set to null so the finally block does
                // not close it a second time. readAgain false then ends the loop after a
                // successful pass.
                fitsFile.close();
                fitsFile = null;

                readAgain = false;

            } catch (FitsException exFits) {
                // A FitsException from anywhere in the pass lands here. On the first pass the loop
                // repeats in readHDU mode; on the second, the error is shown for the file and the
                // load is cancelled.
                if (tryFullRead) {
                    // the full read failed, retry reading only the first HDU
                    readAgain = true;
                } else {
                    FitsErrorHandler.handleFitsReadError(exFits, sourceFile);
                    this.cancel(true);
                    readAgain = false;
                }
            } catch (IOException ex) {
                // I/O errors are not retried: they are reported for the file and the load is
                // cancelled at once.
                IOErrorHandler.handleIOReadError(ex, sourceFile);
                this.cancel(true);
                readAgain = false;
            } finally {
                // Closes the Fits object whenever a pass left it open, including after exceptions
                // and after the early returns inside the try. Failures while closing are swallowed
                // so they cannot replace the outcome of the pass.
                if (fitsFile != null) {
                    try {
                        fitsFile.close();
                    } catch (Exception closeEx) {
                    }
                }
            }
            // Cleared after every pass, so a FitsException on the first pass leads to exactly one
            // retry, in first-HDU mode.
            tryFullRead = false;
        }

        // A cancel during either pass, or an error that cancelled the load, ends here with null.
        // Otherwise progress is set to 100 and the filled array is returned.
        if (isCancelled()) {
            return null;
        }

        setProgress(100);

        return temporaryImageData;
    }

	/**
	 * Runs the whole load on the thread that calls doInBackground and returns loadFitsImage's
	 * array, or null when the load was cancelled.
	 */
	@Override
	public Object doInBackground() {
		return loadFitsImage();
	}
}
