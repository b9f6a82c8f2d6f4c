/*
 * Loads a FITS file into the inherited settings array and turns it into a processed image for the
 * rest of the load pipeline. compute reads the HDUs with nom.tam.fits and decides from their
 * count, axes, size and bit depth whether to treat the file as one frame or as three 2D channel
 * planes. It copies every header card and frame detail into fixed slots and converts the pixel
 * data into a BufferedImage in settings[1]. The image then takes a plain path (calibrate, multiply
 * channels, background, flip, align) or a CFA path that also splits the mosaic into three bands,
 * demosaics, crops and runs the clone and CFA-image steps. Workers run on
 * AstroPixelProcessor.primaryExecutor and several return a replacement settings array, so later
 * steps must read the current one. A failed step sets the inherited failed flag and compute
 * returns null; a FITS read error on the first attempt instead triggers one retry that reads only
 * the first HDU.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.colorConversion.ChannelMultiplyWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.FitsErrorHandler;
import com.dalrivio.exceptionHandlers.IOErrorHandler;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fitsConvertors.FitsConvertTask;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageOps;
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
 * Subclass of ImageLoadTask2 whose work is all in compute. The settings array it fills and every
 * option it reads (calibration flags, file references, worker arguments) come from the superclass,
 * so this class adds only the full-scale constants and the isBayer flag.
 */
final class FitsImageLoader extends ImageLoadTask2 {

    /**
     * Full-scale levels written to settings[23] for integer CFA data: 2^8 - 1 = 255, 2^16 - 1 = 65535
     * and 2^32 - 1 = 4294967295. The 32-bit value needs a long because it exceeds the int range.
     */
    private static final short BYTE_LEVEL = (short) (Math.pow(2, 8) - 1);
    /**
     * The double results of Math.pow are cast to each constant's type. 255 fits in a short, 65535
     * needs an int, and the 32-bit level needs a long before it is stored in settings[23] as a
     * double, where it is exact.
     */
    private static final int SHORT_LEVEL = (int) (Math.pow(2, 16) - 1);
    private static final long INTEGER_LEVEL = (long) (Math.pow(2, 32) - 1);

    /**
     * Reset from the inherited active flag at the start of every compute call. It is then turned
     * on by a CFA value in settings[22] and turned off by the single-HDU axis check and the STACK,
     * INTEGRAT and CALFRAME checks. Its final value picks the CFA path or the plain path.
     */
    private boolean isBayer; // the image is a raw Bayer image (contains a cfa pattern)

    /**
     * Passes every argument unchanged to the ImageLoadTask2 constructor. Nothing is computed here;
     * compute reads the stored options later.
     */
    public FitsImageLoader(File imgFile, double rAlignFactor, double gAlignFactor, double bAlignFactor, boolean autoCrop, String stackName, String stackPath, boolean stackChanged, boolean rgbChannelBackground, boolean useBackgroundModel, File darkFile, String darkPath, boolean useDark, File flatFile, String flatPath, boolean useFlat, File biasFile, String biasPath, boolean useBias, File darkFlatFile, String darkFlatPath, boolean useDarkFlat, Object[][][] cfaPattern, int iterateCount, Object[] bkgPoints, String percentileListText, String rangeText, boolean useCfaBackground, boolean searchWindowEnabled, boolean fineTuneEnabled, double windowScale, double clipScale, String displayFactor1, boolean usePerChannelMultipliers, String rMultiplier, String gMultiplier, String bMultiplier, String rLimit, String gLimit, boolean distanceEnabled, double thresholdMultiplier, String similarityText, boolean quickRejectEnabled, double[] thresholdArray, boolean percentileEnabled, double[][] darkPixelArrayArray, double[][] brightPixelArrayArray, boolean autoSelectPercentileGroup, double fixedPercentile, boolean processEachChannelSeparately, double perChannelPercentile, boolean applyDistance, double maxDistance, boolean autoSelectDistanceGroup) {
        super(imgFile, rAlignFactor, gAlignFactor, bAlignFactor, autoCrop, stackName, stackPath, stackChanged, rgbChannelBackground, useBackgroundModel, darkFile, darkPath, useDark, flatFile, flatPath, useFlat, biasFile, biasPath, useBias, darkFlatFile, darkFlatPath, useDarkFlat, cfaPattern, iterateCount, bkgPoints, percentileListText, rangeText, useCfaBackground, searchWindowEnabled, fineTuneEnabled, windowScale, clipScale, displayFactor1, usePerChannelMultipliers, rMultiplier, gMultiplier, bMultiplier, rLimit, gLimit, distanceEnabled, thresholdMultiplier, similarityText, quickRejectEnabled, thresholdArray, percentileEnabled, darkPixelArrayArray, brightPixelArrayArray, autoSelectPercentileGroup, fixedPercentile, processEachChannelSeparately, perChannelPercentile, applyDistance, maxDistance, autoSelectDistanceGroup);
    }

    /**
     * Load a Fits image into memory
     */
    @Override
    public Object[] compute() {
        // A task already marked failed does no work. Every exit in this method returns null except
        // the last statement, which hands the filled settings array and useFlatFrame to
        // prepareTask. Callers therefore treat null as a failed or cancelled load.
        if (isFailed()) {
            return null;
        }
        // settings[16] and settings[2] are set before reading. settings[16] is set again at the end because
        // data may be replaced by then.
        settings[16] = inputFile;
        settings[2] = 1;

        // Starting from active lets a CFA load be requested for a file whose header gives no
        // pattern. In that case settings[22] is overwritten with "yes" after the frame details are
        // read, and the pattern matching then treats the file as CFA with the RGGB default unless
        // targetName chooses another pattern.
        isBayer = active;

        if (isFailed()) {
            return null;
        }
        // allow badly formatted FITS headers to be read
        FitsFactory.setAllowHeaderRepairs(true);
        FitsFactory.setAllowTerminalJunk(true);
        Header.setParserWarningsEnabled(false);
        // The read loop runs at most twice. The first pass reads all HDUs with read(). A
        // FitsException thrown anywhere in the body on that pass leaves readAttempts at 1, and
        // because readAll is then cleared, the second pass reads only the first HDU with
        // readHDU(). Success sets readAttempts to 0, and a FitsException on the second pass is
        // reported and ends the load.
        int readAttempts = 1;
        boolean readAll = true;
        while (readAttempts != 0) {
            // try-with-resources closes the Fits object at the end of each pass, including every
            // early null return inside the body, so a retry opens the file again from the start.
            try (Fits f = new Fits(inputFile)) {
                BasicHDU[] hdus = null;
                if (readAll) {
                    hdus = f.read();
                } else {
                    hdus = new BasicHDU[1];
                    hdus[0] = f.readHDU();
                }
                if (isFailed()) {
                    return null;
                }
                // Per-HDU classification. type marks a ZIMAGE-compressed HDU, valid marks an HDU
                // taken as image data, and axes keeps getAxes() for the 2D checks below. HDUs
                // whose axes are null stay unmarked and are not counted as either kind.
                boolean[] type = new boolean[hdus.length];
                boolean[] valid = new boolean[hdus.length];
                int[][] axes = new int[hdus.length][];
                int red = 0;    // number of compressed image HDUs
                int img = 0;    // number of uncompressed image HDUs
                // count becomes the number of image HDUs of the kind found, with compressed HDUs
                // taking precedence. singleFrame forces it to 1. It chooses between the one-frame
                // conversion and the three-channel conversion further down.
                int count = -1; // number of channels contained in the Fits (found from red or img)
                boolean rgb = false;
                boolean prim = false;
                boolean compatible = false;
                boolean singleFrame = false;
                try {
                    for (int i = 0; i < hdus.length; i++) {
                        type[i] = false;
                        axes[i] = hdus[i].getAxes();
                        if (axes[i] != null) {
                            // An HDU is counted as compressed only when ZIMAGE is present and
                            // true. If the card is false the HDU falls through to the uncompressed
                            // tests below, so it can still be counted in img.
                            if (hdus[i].getHeader().containsKey("ZIMAGE")) { // check first for a compressed field
                                type[i] = hdus[i].getHeader().getBooleanValue("ZIMAGE");
                                if (type[i]) {  //  compressed Fits
                                    red++;
                                    valid[i] = true;
                                    prim = true;
                                }
                            }
                            if (!type[i]) {// Not compressed so test for non compressed fields
                                // The primary HDU (index 0) with non-null axes is always taken as
                                // an image. An extension counts only if its XTENSION value
                                // contains "IMAGE". Any other XTENSION value leaves valid at its
                                // default false, and a missing card sets it false explicitly.
                                if (i != 0) { // not the primary header but needs xtension to be image ext
                                    if (hdus[i].getHeader().getStringValue("XTENSION") != null) {
                                        if (hdus[i].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
                                            img++;
                                            valid[i] = true;
                                            prim = true;
                                        }
                                    } else {
                                        valid[i] = false;
                                    }
                                } else { // first is primary header
                                    img++;
                                    valid[i] = true;
                                    prim = true;
                                }

                            }
                        }
                    }
                } catch (FitsException fe) {
                    FitsErrorHandler.handleFitsReadError(fe, inputFile);
                    setFailed(true);
                }

                // prim becomes true as soon as any HDU is marked valid. A file with no usable
                // image HDU therefore gets a warning dialog naming the file, and the load stops
                // with null.
                if (!prim) {
                    JTextArea textArea = new JTextArea();
                    textArea.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
                    textArea.append("or is locked by another process" + System.lineSeparator());
                    WarningDialog warning = new WarningDialog();
                    warning.showFileWarning(textArea, inputFile);
                    setFailed(true);
                }
                if (isFailed()) {
                    return null;
                }
                // Exactly three image HDUs of one kind are treated as colour planes only when
                // every HDU with non-null axes, valid or not, is 2D. Example: a 2D primary plus
                // two 2D IMAGE extensions gives img == 3 and rgb; if one of them is a 3D cube, the
                // file is read as a single frame. The | operator evaluates both sides but yields
                // the same result as ||.
                if ((red == 3) | (img == 3)) {
                    compatible = true;
                    for (int i = 0; i < axes.length; i++) {
                        if (axes[i] != null) {
                            if (axes[i].length != 2) {
                                compatible = false; // to be used as 3 banded the HDUs need to be 2D
                            }
                        }
                    }
                    if (compatible) {
                        rgb = true;
                    } else {
                        rgb = false; // 3 HDU, but not 3 banded pixel format
                        singleFrame = true;
                    }
                } else {
                    // Here neither count equals 3, so every remaining case (one, two or more than
                    // three image HDUs) is read as a single frame, and only the first valid HDU is
                    // converted later.
                    if (((red > 3) | (img > 3))) {
                        singleFrame = true;    // Fits contains too many HDUs to be 3 banded rgb
                    } else {
                        if ((red == 1) | (img == 1)) {  // Fits contains only 1 image HDU
                            singleFrame = true;
                        } else {
                            if ((red == 2) | (img == 2)) {  // Fits contains 2 image HDUs
                                singleFrame = true;
                            }
                        }
                    }
                }
                // Compressed HDUs win when both kinds exist. Example: three 2D uncompressed planes
                // with no compressed HDUs give count 3, unless the size check below sets
                // singleFrame.
                if (red > 0) {
                    count = red;
                } else if (img > 0) {
                    count = img;
                }
                // For three-plane input, the first valid HDU sets the reference NAXIS1, NAXIS2 and
                // bit depth (BITPIX, or ZBITPIX when compressed, with 0 if absent). A later plane
                // that differs in width, height or depth sets singleFrame, which then drops count
                // to 1. Example: planes of 4000 x 3000 at BITPIX 16 and one at BITPIX -32 load as
                // one frame.
                if (rgb) {
                    // all image HDUs must share size and bit depth
                    int s = 0;
                    int t = 0;
                    int r = 0;
                    boolean bdInit = false;
                    for (int i = 0; i < hdus.length; i++) {
                        if (valid[i]) {
                            if (!bdInit) {
                                s = hdus[i].getHeader().getIntValue("NAXIS1");
                                t = hdus[i].getHeader().getIntValue("NAXIS2");
                                if (!type[i]) {
                                    r = hdus[i].getHeader().getIntValue("BITPIX", 0);
                                } else {
                                    r = hdus[i].getHeader().getIntValue("ZBITPIX", 0);
                                }
                                bdInit = true;
                            } else {
                                int nx1 = hdus[i].getHeader().getIntValue("NAXIS1");
                                int nx2 = hdus[i].getHeader().getIntValue("NAXIS2");
                                int bx;
                                if (!type[i]) {
                                    bx = hdus[i].getHeader().getIntValue("BITPIX", 0);
                                } else {
                                    bx = hdus[i].getHeader().getIntValue("ZBITPIX", 0);
                                }
                                if ((nx1 != s) | (nx2 != t) | (bx != r)) {
                                    singleFrame = true; // not compatible
                                }
                            }
                        }
                    }
                }
                if (singleFrame) {
                    count = 1; // single frame default condition
                }
                // Every header card is appended to settings[0] with a 1-based HDU prefix; cards of the
                // second HDU read "HDU2 - ...". Cancellation is checked per card because large
                // headers can take a while.
                settings[0] = "FITS HDUs: " + hdus.length;
                // HDU numbers in the dump come from the loop index, so every HDU's cards are
                // listed, including HDUs not marked valid. The card text is whatever toString of
                // each header card returns.
                for (int i = 0; i < hdus.length; i++) {
                    BasicHDU hh = hdus[i];
                    Cursor iter = hh.getHeader().iterator();
                    int j = i; // starts from 0;
                    j++; // keyword is 1 based;
                    while (iter.hasNext()) {
                        if (isFailed()) {
                            return null;
                        }
                        settings[0] = (String) settings[0] + System.getProperty("line.separator") + "HDU" + j + " - " + iter.next().toString();
                    }
                }
                // These defaults stay in place for HDUs that are not valid. Only valid entries are
                // passed to a conversion task, so the -1 values never reach it.
                int[] bp = new int[hdus.length];
                int[] nx = new int[hdus.length];
                double[] scale = new double[hdus.length];
                double[] offset = new double[hdus.length];
                for (int i = 0; i < hdus.length; i++) {
                    bp[i] = -1;
                    nx[i] = -1;
                    scale[i] = 1.0;
                    offset[i] = 0.0;
                }
                // h ends up as the header of the last valid HDU, because the loop overwrites it.
                // The PROGRAM, SOFTWARE, CALFRAME, STACK and INTEGRAT lookups and attachHeader all
                // use that header. The CTYPE3 check looks at each valid HDU, and the ROWORDER
                // check looks at every HDU.
                Header h = null;
                boolean scanreqd = false; // set when the bit depth was rounded up
                boolean Grouped = false;
                for (int i = 0; i < hdus.length; i++) {
                    if (valid[i]) {
                        h = hdus[i].getHeader();
                        if (!type[i]) { // not compressed Fits keywords
                            bp[i] = h.getIntValue("BITPIX", 0); // bit depth
                            nx[i] = h.getIntValue("NAXIS", 0); // number of axes
                            scale[i] = h.getDoubleValue("BSCALE", 1.0); // scale
                            offset[i] = h.getDoubleValue("BZERO", 0); // offset

                        } else { // compressed Fits keywords
                            // Compressed HDUs take bit depth and axis count from ZBITPIX and
                            // ZNAXIS but scale and offset from the plain BSCALE and BZERO cards,
                            // with the same defaults of 1.0 and 0.0.
                            bp[i] = h.getIntValue("ZBITPIX", 0); // bit depth
                            nx[i] = h.getIntValue("ZNAXIS", 0); // number of axes
                            scale[i] = h.getDoubleValue("BSCALE", 1.0); // scale
                            offset[i] = h.getDoubleValue("BZERO", 0); // offset
                        }
                        // Positive depths between the standard sizes are rounded up to the next of
                        // 16, 32 or 64 and flagged in scanreqd, so the data is converted at the
                        // wider type and rescaled after conversion. Example: BITPIX 12 becomes 16
                        // and BITPIX 24 becomes 32. The values 8, 16, 32, 64, -32 and -64 pass
                        // unchanged.
                        if ((bp[i] > 8) && (bp[i] < 16)) {
                            bp[i] = 16;
                            scanreqd = true;
                        } else {
                            if ((bp[i] > 16) && (bp[i] < 32)) {
                                bp[i] = 32;
                                scanreqd = true;
                            } else {
                                if ((bp[i] > 32) && (bp[i] < 64)) {
                                    bp[i] = 64;
                                    scanreqd = true;
                                }
                            }
                        }
                        // A CTYPE3 of GROUP_NUMBER in any letter case on any valid HDU sets
                        // Grouped. The flag is passed unchanged to every FitsConvertTask below.
                        if (hdus[i].getHeader().getStringValue("CTYPE3") != null) {
                            if (hdus[i].getHeader().getStringValue("CTYPE3").toUpperCase().equals("GROUP_NUMBER")) {
                                Grouped = true;
                            }
                        }
                    }
                }
                if (isFailed()) {
                    return null;
                }
                // Progress reaches 5 once the header scan is done. Later fixed milestones are 11,
                // 13, 15, 20 and 25, followed by ranges that depend on the path taken.
                progress.setProgress(5);

                // Gain, exposure, colour mode, frame type, dimensions, Bayer pattern and site
                // latitude go into fixed data slots. Calibration later reads exposure and gain
                // back as Double from settings[18] and settings[17].
                FrameDetailsLoader fd = new FrameDetailsLoader();
                // The frame details are read from the file a second time by FrameDetailsLoader,
                // with the label "FITS image". Its values are copied into settings before reset()
                // is called.
                fd.loadFrameDetails(inputFile, "FITS image");
                settings[17] = fd.getExposure();
                settings[18] = fd.getGain();
                settings[19] = fd.getCameraMake();
                settings[20] = fd.getCameraModel();
                settings[21] = fd.getDimensions();
                settings[22] = fd.getCompressed();
                settings[45] = fd.getColorSpace();
                fd.reset();

                // siril is true when the PROGRAM value contains "siril" in any case, or else when
                // the SOFTWARE value does. It is passed on to each FitsConvertTask. Both cards are
                // read from h, the last valid header.
                boolean siril = false;
                if (h.getStringValue("PROGRAM") != null && h.getStringValue("PROGRAM").toLowerCase().contains("siril")) {
                    siril = true;
                } else {
                    if (h.getStringValue("SOFTWARE") != null && h.getStringValue("SOFTWARE").toLowerCase().contains("siril")) {
                        siril = true;
                    }
                }
                String bayerPattern = "RGGB";  // default, replaced later from the header or the user setting
                progress.setProgress(11);
                if (isFailed()) {
                    return null;
                }
                // Check if the file already has demosaic enabled (select as a load option)
                if (isBayer) {
                    settings[22] = "yes";
                }
                boolean superPixel = false;
                // The value of settings[22] is compared as a string. "yes" keeps the RGGB default,
                // while a four-letter name sets isBayer and that pattern. Example: "GBRG" gives
                // isBayer true, bayerPattern "GBRG" and superPixel false. Any other value leaves
                // isBayer as it was.
                String headerPattern = (String) settings[22];
                if (headerPattern.equals("yes")) {
                    isBayer = true;
                } else {
                    if (headerPattern.equals("RGGB")) {
                        isBayer = true;
                        bayerPattern = "RGGB";
                    } else {
                        if (headerPattern.equals("GBRG")) {
                            isBayer = true;
                            bayerPattern = "GBRG";
                        } else {
                            if (headerPattern.equals("BGGR")) {
                                isBayer = true;
                                bayerPattern = "BGGR";
                            } else {
                                if (headerPattern.equals("GRBG")) {
                                    isBayer = true;
                                    bayerPattern = "GRBG";
                                } else {
                                    // The 16-letter patterns also set superPixel. That flag
                                    // changes both the crop bounds and the demosaic call. If
                                    // settings[22] matches none of these values, isBayer keeps the
                                    // value taken from active.
                                    if (headerPattern.equals("RBGGGGBRGGGGRBGG")) {
                                        isBayer = true;
                                        bayerPattern = "RBGGGGBRGGGGRBGG";
                                        superPixel = true;
                                    } else {
                                        if (headerPattern.equals("GBRGGBGRBGGRGBRG")) {
                                            isBayer = true;
                                            bayerPattern = "GBRGGBGRBGGRGBRG";
                                            superPixel = true;
                                        } else {
                                            if (headerPattern.equals("GGGGBRGGGGRBGGGG")) {
                                                isBayer = true;
                                                bayerPattern = "GGGGBRGGGGRBGGGG";
                                                superPixel = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                progress.setProgress(13);
                if (isFailed()) {
                    return null;
                }
                // a pattern chosen by the user overrides the header
                if (targetName.equals("RGGB")) {
                    bayerPattern = "RGGB";
                } else {
                    if (targetName.equals("GBRG")) {
                        bayerPattern = "GBRG";
                    } else {
                        if (targetName.equals("BGGR")) {
                            bayerPattern = "BGGR";
                        } else {
                            if (targetName.equals("GRBG")) {
                                bayerPattern = "GRBG";
                            } else {
                                if (targetName.equals("RBGGGGBRGGGGRBGG")) {
                                    bayerPattern = "RBGGGGBRGGGGRBGG";
                                    superPixel = true;
                                } else {
                                    if (targetName.equals("GBRGGBGRBGGRGBRG")) {
                                        bayerPattern = "GBRGGBGRBGGRGBRG";
                                        superPixel = true;
                                    } else {
                                        if (targetName.equals("GGGGBRGGGGRBGGGG")) {
                                            bayerPattern = "GGGGBRGGGGRBGGGG";
                                            superPixel = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With one image HDU of either kind, any HDU with non-null axes that is not 2D
                // clears isBayer. For example, a single 3D cube of three stacked planes is loaded
                // as plain data instead of a mosaic.
                if ((red == 1) | (img == 1)) {
                    int n = axes.length;
                    for (int i = 0; i < n; i++) {
                        if (axes[i] != null) {
                            if (axes[i].length != 2) {
                                isBayer = false;
                            }
                        }
                    }
                }
                progress.setProgress(15);
                if (isFailed()) {
                    return null;
                }
                // The header transforms return a replacement data array. settings[46] is read from
                // that array.
                settings = FitsHelper.attachHeader(settings, h);
                progress.setProgress(20);
                if (isFailed()) {
                    return null;
                }
                boolean ser = false; // the file is a calibration frame
                // ser is set only when CALFRAME exactly equals frameTypes[6]. It is used only in
                // the CFA checks further down.
                if (h.getStringValue("CALFRAME") != null) {
                    if (h.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[6])) {
                        ser = true;
                    }
                }
                // settings[46] is unboxed to a boolean here, so attachHeader must have left a
                // Boolean in that slot. When it is true, the converted image is rotated by 180
                // degrees before either path runs.
                boolean reorder = (boolean) settings[46];
                String processName = "";
                int side = 0;
                // row order flag
                for (int k = 0; k < hdus.length; k++) {
                    if (hdus[k].getHeader().getStringValue("ROWORDER") != null) {
                        String rowOrder = hdus[k].getHeader().getStringValue("ROWORDER");
                        if ((rowOrder.toUpperCase().contains("TOP-DOWN"))) {
                            // default is TOP_DOWN
                            side = 0;
                        } else {
                            if ((rowOrder.toUpperCase().contains("BOTTOM-UP"))) {
                                side = 1;
                            }
                        }
                    }
                }
                if (isFailed()) {
                    return null;
                }
                progress.setProgress(25);
                // Frames whose STACK or INTEGRAT value equals frameTypes[10], and frames
                // flagged by CALFRAME above, are loaded without CFA processing even when a pattern
                // was found.
                if (isBayer) {
                    if (h.getStringValue("STACK") != null) {
                        if (h.getStringValue("STACK").equals(AstroPixelProcessor.frameTypes[10])) {
                            isBayer = false;
                        }
                    }
                    if (h.getStringValue("INTEGRAT") != null) {
                        if (h.getStringValue("INTEGRAT").equals(AstroPixelProcessor.frameTypes[10])) {
                            isBayer = false;
                        }
                    }
                    if (ser) {
                        isBayer = false;
                    }
                }
                if (isFailed()) {
                    return null;
                }
                // bitPixUsed records the depth of the HDU that was actually converted. If count is
                // neither 1 nor 3, neither branch runs and it stays -1, so no rescale happens and
                // the CFA path skips all of its steps.
                int bitPixUsed = -1;
                // Single-frame path. The first valid HDU in file order is converted and the loop
                // breaks, so later image HDUs are ignored. A compressed HDU is first turned into
                // an ImageHDU with asImageHDU, and its kernel is used. A failure there is reported
                // and ends the load.
                if (count == 1) {
                    for (int i = 0; i < hdus.length; i++) {
                        if (valid[i]) {
                            Object kernel = null;
                            if (!type[i]) {
                                kernel = hdus[i].getKernel();
                            } else {
                                // type[i] == true "ZIMAGE" compressed Fits needs changing 
                                CompressedImageHDU fitsFile = (CompressedImageHDU) hdus[i];
                                ImageHDU ii = null;
                                try {
                                    ii = fitsFile.asImageHDU();
                                } catch (FitsException fe) {
                                    FitsErrorHandler.handleFitsReadError(fe, inputFile);
                                    setFailed(true);
                                }
                                if (isFailed()) {
                                    return null;
                                }
                                kernel = ii.getKernel();
                            }
                            bitPixUsed = bp[i];
                            // The task gets the raw kernel, the BZERO offset, the BSCALE scale,
                            // the axis count, the rounded bit depth, a false flag, the group flag,
                            // the siril flag and the file. It returns an Object[] holding the
                            // image and a level.
                            FitsConvertTask conv
                                    = new FitsConvertTask(
                                            kernel,
                                            offset[i],
                                            scale[i],
                                            nx[i],
                                            bp[i],
                                            false,
                                            Grouped,
                                            siril,
                                            inputFile
                                    );
                            // The conversion runs on the shared executor and is polled every
                            // millisecond. An interrupt cancels the task and returns null.
                            Future<?> convFuture = AstroPixelProcessor.primaryExecutor.submit(conv); // Load Fits. 
                            // The conversion is polled every millisecond. An interrupt of this
                            // thread cancels it and returns null without setting the failed flag;
                            // nothing else stops the wait.
                            while (!convFuture.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    convFuture.cancel(true);
                                    return null;
                                }
                            }
                            try { // retrieve the stored data
                                // result[0] is the converted image. result[1] is the maximum level
                                // stored in settings[23], which later stages read.
                                Object[] result = (Object[]) convFuture.get();
                                settings[1] = (BufferedImage) result[0];
                                settings[23] = (double) result[1];
                            } catch (InterruptedException ie) {
                                // An interrupt during get, an exception thrown inside the
                                // conversion (shown in an error dialog under the module name
                                // "FitsConverter"), or a cancellation all set the failed flag,
                                // which the next check turns into a null return.
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                                setFailed(true);
                            } catch (CancellationException ex) {
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                            // Two axes give a grey image and three give RGB. Any other axis count
                            // leaves settings[3] as it was.
                            if (nx[i] == 2) {
                                settings[3] = "GRAY";
                            } else {
                                if (nx[i] == 3) {
                                    settings[3] = "RGB";
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Three-plane path. The kernels of the valid HDUs are gathered in file order,
                    // so kernel[0] comes from the first valid HDU. Compressed planes are
                    // decompressed first. The offset, scale and bit depth kept are those of the
                    // last valid HDU, and they are used for all three channels.
                    if (count == 3) {
                        Object[] kernel = new Object[3];
                        int kdx = 0;
                        double oset = 0.0;
                        double scal = 1.0;
                        for (int i = 0; i < hdus.length; i++) {
                            if (valid[i]) {
                                oset = offset[i];
                                scal = scale[i];
                                bitPixUsed = bp[i];
                                if (!type[i]) {
                                    kernel[kdx] = hdus[i].getKernel();
                                    kdx++;
                                } else {
                                    // compressed Fits need changing 
                                    CompressedImageHDU fitsFile = (CompressedImageHDU) hdus[i];
                                    ImageHDU ii = null;
                                    try {
                                        ii = fitsFile.asImageHDU();
                                    } catch (FitsException fe) {
                                        FitsErrorHandler.handleFitsReadError(fe, inputFile);
                                        setFailed(true);
                                    }
                                    if (isFailed()) {
                                        return null;
                                    }
                                    kernel[kdx] = ii.getKernel();
                                    kdx++;
                                }
                            }
                        }
                        // combine the three frames into one kernel
                        Object channels = FitsHelper.channelsFromArrays(bitPixUsed, kernel);
                        FitsConvertTask conv
                                = new FitsConvertTask(
                                        channels,
                                        oset,
                                        scal,
                                        3,
                                        bitPixUsed,
                                        false,
                                        Grouped,
                                        siril,
                                        inputFile
                                );
                        // The conversion is polled as in the single-frame case: every millisecond,
                        // and an interrupt cancels it and returns null without marking failure.
                        Future<?> convFuture = AstroPixelProcessor.primaryExecutor.submit(conv); // Load Fits ...
                        while (!convFuture.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                convFuture.cancel(true);
                                return null;
                            }
                        }
                        try {
                            Object[] a = (Object[]) convFuture.get();
                            settings[1] = (BufferedImage) a[0];
                            settings[23] = (double) a[1];
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                        // This path always labels the image RGB. The single-frame path sets the
                        // label from the axis count instead.
                        settings[3] = "RGB";
                    }
                }

                // rescale data whose bit depth was rounded up
                if (scanreqd) {
                    // Only depths rounded up earlier reach here. A bitPixUsed of 16 runs
                    // ImageObjectConverter with mode 0, and 32 runs it with mode 1. A depth
                    // rounded up to 64 runs neither. The converter gets the settings array, and
                    // its return value is discarded. get() blocks with no failed-flag check while
                    // it runs.
                    if (bitPixUsed == 16) {
                        Future scanFuture = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(settings, 0, 0.0, false, false));
                        try {
                            scanFuture.get();
                        } catch (InterruptedException | CancellationException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorkerNew");
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                    } else {
                        if (bitPixUsed == 32) {
                            Future scanFuture = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(settings, 1, 0.0, false, false));
                            try {
                                scanFuture.get();
                            } catch (InterruptedException | CancellationException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorkerNew");
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                        }
                    }
                }
                // The 180-degree rotation happens before the CFA split, so bayerPattern is matched
                // against the rotated pixel layout. Clearing settings[1] first drops the old
                // reference before the new image is stored.
                if (reorder) {
                    BufferedImage valid1 = ImageOps.rotate180((BufferedImage) settings[1], true);
                    settings[1] = null;
                    settings[1] = valid1;
                }
                // Plain path for grey or colour frames. It applies a zero crop, optional
                // calibration, channel multipliers, a background model or neutralizer, the
                // row-order flip and optional alignment, with progress moving from 65 to 99.
                if (!isBayer) {
                    if (isFailed()) {
                        return null;
                    }
                    progress.setProgress(65);
                    // set crop to zero 
                    int[] valuesToCrop = new int[4];
                    valuesToCrop[0] = 0;
                    valuesToCrop[1] = 0;
                    valuesToCrop[2] = 0;
                    valuesToCrop[3] = 0;
                    // The crop array holds left, right, top and bottom, all 0 here. The same array
                    // object is stored again after the multiplier step.
                    settings[15] = valuesToCrop;
                    // Calibration runs when any master frame or cosmetic correction is
                    // enabled. The value returned by get() is not used; only failures
                    // are handled, and the calibrated copy is taken from the worker when
                    // smoothing is set.
                    if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
                        LightFrameCalibrator worker = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, smoothing, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, 1.0);
                        Future<?> workerFuture = AstroPixelProcessor.primaryExecutor.submit(worker);
                        // Unlike the FITS conversion, an interrupt here is ignored. The wait ends
                        // only when the calibrator finishes, or when the failed flag is set, in
                        // which case the calibrator is cancelled and null is returned.
                        while (!workerFuture.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // cancellation
                            }
                            if (isFailed()) {
                                workerFuture.cancel(true);
                                return null;
                            }
                        }
                        try {
                            workerFuture.get();
                            // settings[42] is written only when smoothing is set and get()
                            // returned normally. If get() throws, this assignment is skipped.
                            if (smoothing) {
                                settings[42] = worker.getScaleFactors();
                            }
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                    } // end !autoStretch ...   
                    if (isFailed()) {
                        return null;
                    }
                    progress.setProgress(75);
                    // The multiplier worker gets settings, exposureSeconds, gainFactor twice and
                    // biasLevel. It is waited on through its own isDone, get and cancel rather
                    // than the Future returned by submit. Interrupts are ignored, and only the
                    // failed flag cancels it.
                    ChannelMultiplyWorker worker = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);
                    AstroPixelProcessor.primaryExecutor.submit(worker);
                    while (!worker.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ie) {
                            // switch to another thread
                        }
                        if (isFailed()) {
                            worker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        worker.get();
                    } catch (InterruptedException ie) {
                        setFailed(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                        setFailed(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        setFailed(true);
                    }
                    if (isFailed()) {
                        return null;
                    }
                    // reset offset so crop in IMG start at 0,0  
                    settings[15] = valuesToCrop;
                    // A background model in extraSettings takes precedence. ImageNormalizer gets
                    // the boolean at index 3 and the point table at index 0, and returns a new
                    // settings array that replaces the current one. Progress moves from 75 to 77,
                    // for example worker progress 50 gives 76. An interrupt cancels it and returns
                    // null.
                    if (extraSettings != null) {
                        ImageNormalizer worker2 = new ImageNormalizer(settings, (boolean) extraSettings[3], 
                        (Object[][]) extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0);
                        AstroPixelProcessor.primaryExecutor.submit(worker2);
                        while (!worker2.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                worker2.cancel(true);
                                return null;
                            }
                            progress.setProgress((int) (75 + 0.02 * worker2.getProgress()));
                        }
                        try {
                            settings = (Object[]) worker2.get();
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                    } else {
                        // In this branch extraSettings is already null, so the neutralizer runs
                        // exactly when linear is set. The bar follows its progress field, and its
                        // result is discarded.
                        if ((extraSettings == null) & (linear)) {
                            BackgroundNeutralizer worker2 = new BackgroundNeutralizer(settings);
                            Future<?> worker2Future = AstroPixelProcessor.primaryExecutor.submit(worker2);
                            while (!worker2Future.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    // 
                                }
                                if (isFailed()) {
                                    worker2Future.cancel(true);
                                    return null;
                                }
                                progress.setProgress((int) (75 + 0.02 * worker2.progress.getProgress()));
                            }
                            try {
                                worker2Future.get();
                            } catch (InterruptedException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                setFailed(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                        }  
                    }
                    // Bottom-up files are flipped after the background step and before alignment.
                    // The flip comes from ROWORDER and the rotation from settings[46], so both can
                    // apply to the same image.
                    if (side != 0) { // bottom-up rows
                        BufferedImage valid1 = ImageOps.flipVertical((BufferedImage) settings[1], false);
                        settings[1] = null;
                        settings[1] = valid1;
                    }
                    if (isFailed()) {
                        return null;
                    }
                    progress.setProgress(77);
                    // align and resample
                    if ((overwrite) && (frameData != null)) {
                        Future alignFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled, scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1, kernel, matrix));
                        try {
                            settings = (Object[]) alignFuture.get();
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                    }
                    progress.setProgress(99);

                } else {
                    // channel = CFA_CHANNEL Bayer patterned
                    if (isFailed()) {
                        return null;
                    }
                    int w = ((BufferedImage) settings[1]).getWidth();
                    int h2 = ((BufferedImage) settings[1]).getHeight();
                    if ((w & 1) != 0) {
                        w = w - 1;
                    }
                    if ((h2 & 1) != 0) {
                        h2 = h2 - 1;
                    }
                    // Every supported depth turns the single-band CFA raster into three bands
                    // using bayerPattern. Integer depths record their full-scale value in
                    // settings[23]. Floating-point depths (-32, -64) record the measured maximum pixel
                    // value instead.
                    if (bitPixUsed == 8) {
                        // convert the monochrome CFA raster to three bands
                        MonochromeCfaToThreeBandedRasterWorker rasterWorker = new MonochromeCfaToThreeBandedRasterWorker(((BufferedImage) settings[1]).getRaster(), bayerPattern);
                        AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                        while (!rasterWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // 
                            }
                            if (isFailed()) {
                                rasterWorker.cancel(true);
                                return null;
                            }
                            progress.setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                        }
                        WritableRaster c = null;
                        try {
                            c = (WritableRaster) rasterWorker.get();
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                        settings[1] = null;
                        settings[1] = RasterImageFactory.createSRGBImage(c);
                        settings[3] = "RGB";
                        // The full-scale 255 replaces the level the FITS conversion put in
                        // settings[23], so for 8-bit CFA data the stored level is fixed rather
                        // than taken from the data.
                        settings[23] = (double) BYTE_LEVEL;
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(75);
                    } else {
                        // 16-bit data follows the same steps as 8-bit. Only the level written to
                        // settings[23] changes, to 65535.
                        if (bitPixUsed == 16) {
                            MonochromeCfaToThreeBandedRasterWorker rasterWorker = new MonochromeCfaToThreeBandedRasterWorker(((BufferedImage) settings[1]).getRaster(), bayerPattern);
                            AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                            while (!rasterWorker.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    // 
                                }
                                if (isFailed()) {
                                    rasterWorker.cancel(true);
                                    return null;
                                }
                                progress.setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                            }
                            WritableRaster c = null;
                            try {
                                c = (WritableRaster) rasterWorker.get();
                            } catch (InterruptedException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                setFailed(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                            settings[1] = null;
                            settings[1] = RasterImageFactory.createSRGBImage(c);
                            settings[3] = "RGB";
                            settings[23] = (double) SHORT_LEVEL;
                            if (isFailed()) {
                                return null;
                            }
                            progress.setProgress(75);
                        } else {
                            // 32-bit integer data records 4294967295. The constant is held as a
                            // long and stored as a double, where it is exact.
                            if (bitPixUsed == 32) {
                                MonochromeCfaToThreeBandedRasterWorker rasterWorker = new MonochromeCfaToThreeBandedRasterWorker(((BufferedImage) settings[1]).getRaster(), bayerPattern);
                                AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                while (!rasterWorker.isDone()) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException ie) {
                                        // 
                                    }
                                    if (isFailed()) {
                                        rasterWorker.cancel(true);
                                        return null;
                                    }
                                    progress.setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                }
                                WritableRaster c = null;
                                try {
                                    c = (WritableRaster) rasterWorker.get();
                                } catch (InterruptedException ie) {
                                    setFailed(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                    setFailed(true);
                                } catch (java.util.concurrent.CancellationException ex) {
                                    setFailed(true);
                                }
                                if (isFailed()) {
                                    return null;
                                }
                                settings[1] = null;
                                settings[1] = RasterImageFactory.createSRGBImage(c);
                                settings[3] = "RGB";
                                settings[23] = (double) INTEGER_LEVEL;
                                if (isFailed()) {
                                    return null;
                                }
                                progress.setProgress(75);
                            } else {
                                // Floating-point data follows the same split.
                                // Statistics.maxImageValue is called only after settings[1] holds
                                // the new three-band image.
                                if (bitPixUsed == -32) {
                                    MonochromeCfaToThreeBandedRasterWorker rasterWorker = new MonochromeCfaToThreeBandedRasterWorker(((BufferedImage) settings[1]).getRaster(), bayerPattern);
                                    AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                    while (!rasterWorker.isDone()) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException ie) {
                                            // 
                                        }
                                        if (isFailed()) {
                                            rasterWorker.cancel(true);
                                            return null;
                                        }
                                        progress.setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                    }
                                    WritableRaster c = null;
                                    try {
                                        c = (WritableRaster) rasterWorker.get();
                                    } catch (InterruptedException ie) {
                                        setFailed(true);
                                    } catch (ExecutionException ex) {
                                        ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                        setFailed(true);
                                    } catch (java.util.concurrent.CancellationException ex) {
                                        setFailed(true);
                                    }
                                    if (isFailed()) {
                                        return null;
                                    }
                                    settings[1] = null;
                                    settings[1] = RasterImageFactory.createSRGBImage(c);
                                    settings[3] = "RGB";
                                    // floating point data: use the measured maximum
                                    settings[23] = Statistics.maxImageValue(settings);
                                    if (isFailed()) {
                                        return null;
                                    }
                                    progress.setProgress(75);
                                } else {
                                    // -64 data follows the same steps as -32. Any other depth,
                                    // such as 64, skips the split entirely, and the guard below
                                    // then skips every remaining CFA step, leaving settings[1] as
                                    // it came from the conversion.
                                    if (bitPixUsed == -64) {
                                        MonochromeCfaToThreeBandedRasterWorker rasterWorker = new MonochromeCfaToThreeBandedRasterWorker(((BufferedImage) settings[1]).getRaster(), bayerPattern);
                                        AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                        while (!rasterWorker.isDone()) {
                                            try {
                                                Thread.sleep(1);
                                            } catch (InterruptedException ie) {
                                                // 
                                            }
                                            if (isFailed()) {
                                                rasterWorker.cancel(true);
                                                return null;
                                            }
                                            progress.setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                        }
                                        WritableRaster c = null;
                                        try {
                                            c = (WritableRaster) rasterWorker.get();
                                        } catch (InterruptedException ie) {
                                            setFailed(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                            setFailed(true);
                                        } catch (java.util.concurrent.CancellationException ex) {
                                            setFailed(true);
                                        }
                                        if (isFailed()) {
                                            return null;
                                        }
                                        settings[1] = null;
                                        settings[1] = RasterImageFactory.createSRGBImage(c);
                                        settings[3] = "RGB";
                                        // floating point data: use the measured maximum
                                        settings[23] = Statistics.maxImageValue(settings);

                                        if (isFailed()) {
                                            return null;
                                        }
                                        progress.setProgress(75);
                                    }
                                }
                            }
                        }
                    }
                    // the remaining steps only run for the supported bit depths
                    if (bitPixUsed == 8 || bitPixUsed == 16 || bitPixUsed == 32 || bitPixUsed == -32 || bitPixUsed == -64) {
                        // settings[15] holds the crop for the current stage. The `true` bounds apply
                        // during calibration. The `false` bounds are set for the multipliers and
                        // demosaic and applied after demosaic. Both depend on superPixel.
                        int[] initialCrop = DrizzleHelper.getCropSize(superPixel, filterName, true);
                        // The calibrator runs with the initial bounds in settings[15]. The same
                        // seven flags as on the plain path decide whether it runs, and the same
                        // exposure and gain slots are passed to it.
                        settings[15] = initialCrop;
                        if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
                            LightFrameCalibrator worker = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile, formatName, flatFile, binning, smoothing, weights, filterName, (Double) settings[18], (Double) settings[17], clipping, sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, 1.0);
                            Future<?> workerFuture = AstroPixelProcessor.primaryExecutor.submit(worker);
                            while (!workerFuture.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {

                                }
                                if (isFailed()) {
                                    workerFuture.cancel(true);
                                    return null;
                                }
                            }
                            try {
                                workerFuture.get();
                                if (smoothing) {
                                    // retain calibrated raw data if indicated
                                    settings[42] = worker.getScaleFactors();
                                }
                            } catch (InterruptedException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                setFailed(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                        } // end !autoStretch ...
                        // The final bounds, in the order left, right, top, bottom, are kept in
                        // locals for the crop after demosaic. They are also stored in settings[15]
                        // for the multiplier and demosaic steps.
                        int[] valuesToCrop = DrizzleHelper.getCropSize(superPixel, filterName, false);
                        int left = valuesToCrop[0];
                        int right = valuesToCrop[1];
                        int top = valuesToCrop[2];
                        int bottom = valuesToCrop[3];
                        settings[15] = valuesToCrop;
                        // The multipliers run on the three-band CFA image before demosaic and are
                        // waited on as on the plain path: interrupts are ignored, and only the
                        // failed flag cancels the worker.
                        ChannelMultiplyWorker worker = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);
                        AstroPixelProcessor.primaryExecutor.submit(worker);
                        while (!worker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // switch to another thread
                            }
                            if (isFailed()) {
                                worker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            worker.get();
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(83);
                        // The raster passed in is the one produced by the three-band conversion
                        // and adjusted by the multipliers. The worker returns a new raster, which
                        // replaces settings[1].
                        DemosaicWorker demworker = new DemosaicWorker(
                                ((BufferedImage) settings[1]).getRaster(),
                                filterName,
                                bayerPattern,
                                false,
                                superPixel,
                                false
                        );
                        AstroPixelProcessor.primaryExecutor.submit(demworker);
                        // The demosaic is polled every millisecond. Interrupts are ignored, and
                        // only the failed flag cancels it.
                        while (!demworker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // 
                            }
                            if (isFailed()) {
                                demworker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            WritableRaster raster2 = (WritableRaster) demworker.get();
                            // The demosaiced raster replaces settings[1] as a new sRGB image.
                            // settings[3] stays RGB from the split step.
                            settings[1] = RasterImageFactory.createSRGBImage(raster2);
                        } catch (InterruptedException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("DemosaicRaster"));
                            setFailed(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            setFailed(true);
                        }
                        if (isFailed()) {
                            return null;
                        }
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(83);
                        // The crop is applied to the demosaiced image. For example, 4000 x 3000
                        // with 2 px cut from every side gives a 3996 x 2996 subimage at (2, 2).
                        // settings[21] records the new size. getSubimage shares its pixel data with
                        // the uncropped image.
                        int w1 = ((BufferedImage) settings[1]).getWidth() - left - right;
                        int h3 = ((BufferedImage) settings[1]).getHeight() - top - bottom;
                        settings[1] = ((BufferedImage) settings[1]).getSubimage(left, top, w1, h3);
                        // settings[21] gets a new two-element array {width, height} for the
                        // cropped size, replacing the dimensions copied from the frame details.
                        settings[21] = new int[]{w1, h3};
                        settings[15] = valuesToCrop;
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(84);
                        // DrizzleCloneWorker gets the cropped settings and filterName and returns
                        // a replacement array. A null result ends the load at the check below, so
                        // later steps never read a missing array.
                        DrizzleCloneWorker cloneWorker = new DrizzleCloneWorker(settings, filterName);
                        AstroPixelProcessor.primaryExecutor.submit(cloneWorker);
                        while (!cloneWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // switch to another thread
                            }
                            if (isFailed()) {
                                cloneWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            settings = (Object[]) cloneWorker.get();
                        } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                            setFailed(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("NarrowbandExtractedHeaderAndImageObject"));
                            setFailed(true);
                        }
                        if (isFailed() || settings == null) {
                            return null;
                        }
                        progress.setProgress(85);
                        // The CFA image is created only for the first pattern name, and only when
                        // no Bayer drizzle follows. The crop is reset to zero after it. If the
                        // creator fails, settings[1] is left unchanged and the cancel check below
                        // returns null.
                        if ((filterName).equals(DemosaicWorker.demosaicModes[0]) && (!invert)) {
                            // Interrupts here cancel the creator and return null. Progress moves
                            // from 85 to 86, for example creator progress 50 gives 85.5, which
                            // truncates to 85.
                            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) settings[1]);
                            AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
                            while (!cfaCreator.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    cfaCreator.cancel(true);
                                    return null;
                                }
                                progress.setProgress((int) (85 + 0.01 * cfaCreator.getProgress()));
                            }
                            try {
                                settings[1] = cfaCreator.get();
                            } catch (InterruptedException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                                setFailed(true);
                            } catch (CancellationException cex) {
                                setFailed(true);
                            }
                            // This zero crop is written whether or not the creator succeeded. It
                            // replaces the final bounds in settings[15] before the failed check
                            // runs.
                            int[] valuesToCrop1 = new int[4];
                            valuesToCrop1[0] = 0;
                            valuesToCrop1[1] = 0;
                            valuesToCrop1[2] = 0;
                            valuesToCrop1[3] = 0;
                            settings[15] = valuesToCrop1;
                            if (isFailed()) {
                                return null;
                            }
                        }
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(86);
                        // Same background rule as the non-CFA path: a model takes precedence,
                        // otherwise the neutralizer runs only when linear is set.
                        // Progress maps to 86-88.
                        if (extraSettings != null) {
                            ImageNormalizer worker2 = new ImageNormalizer(settings, (boolean) extraSettings[3], 
                            (Object[][]) extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(worker2);
                            while (!worker2.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    worker2.cancel(true);
                                    return null;
                                }
                                progress.setProgress((int) (86 + 0.02 * worker2.getProgress()));
                            }
                            try {
                                settings = (Object[]) worker2.get();
                            } catch (InterruptedException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                setFailed(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                        } else {
                            if ((extraSettings == null) & (linear)) {
                                BackgroundNeutralizer worker2 = new BackgroundNeutralizer(settings);
                                Future<?> worker2Future = AstroPixelProcessor.primaryExecutor.submit(worker2);
                                while (!worker2Future.isDone()) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException ie) {
                                        // 
                                    }
                                    if (isFailed()) {
                                        worker2Future.cancel(true);
                                        return null;
                                    }
                                    progress.setProgress((int) (86 + 0.02 * worker2.progress.getProgress()));
                                }
                                try {
                                    worker2Future.get();
                                } catch (InterruptedException ie) {
                                    setFailed(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                    setFailed(true);
                                } catch (java.util.concurrent.CancellationException ex) {
                                    setFailed(true);
                                }
                                if (isFailed()) {
                                    return null;
                                }
                            }
                        }
                        // This is the same bottom-up flip as on the plain path. Here it comes
                        // after the crop, so the crop bounds apply to the unflipped layout.
                        if (side != 0) { // bottom-up rows
                            BufferedImage valid1 = ImageOps.flipVertical((BufferedImage) settings[1], false);
                            settings[1] = null;
                            settings[1] = valid1;
                        }
                        if (isFailed()) {
                            return null;
                        }
                        progress.setProgress(88);
                        // align and resample
                        if ((overwrite) && (frameData != null)) {
                            // Alignment uses the same arguments as on the plain path. Here a
                            // CancellationException from get() is also caught and treated as a
                            // failure.
                            Future alignFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled, scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1, kernel, matrix));
                            try {
                                settings = (Object[]) alignFuture.get();
                            } catch (InterruptedException | CancellationException ie) {
                                setFailed(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("AlignAndResampler"));
                                setFailed(true);
                            }
                            if (isFailed()) {
                                return null;
                            }
                        }
                    }
                } // end of cfa logic
                settings[16] = inputFile;
                readAttempts = 0; // success no more attempts required
            } catch (FitsException fe) {
                if (readAll) {
                    // retry reading a single HDU
                    readAttempts = 1;
                } else {
                    FitsErrorHandler.handleFitsReadError(fe, inputFile);
                    setFailed(true);
                    return null;
                }
            } catch (IOException ie) {
                // Handle IO (file access) errors
                IOErrorHandler.handleIOReadError(ie, inputFile);
                setFailed(true);
                return null;
            }
            // readAll is cleared after every pass, so it matters only when the loop goes round
            // again after a first-pass FitsException.
            readAll = false;
        }
        if (isFailed()) {
            return null;
        }

        // Progress reaches 100 just before the settings array, which may have been replaced
        // several times above, is handed to prepareTask together with useFlatFrame. prepareTask's
        // result is what compute returns.
        progress.setProgress(100);
        // With a preview asked for (showPreview of FrameLoader), the frame goes on to the viewer.
        return prepareTask(useFlatFrame, settings);
    }
}
