package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.colorConversion.ChannelMultiplierWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CFAToThreeBandRasterWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.DemosaicWorker;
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
 * Loads a FITS file into the shared data array. It handles compressed or plain image HDUs,
 * single-frame or three-HDU RGB layouts, and optional CFA demosaic with calibration, crop,
 * background and alignment. Every exit other than the final one returns null.
 */
final class FitsImageLoader extends BaseImageLoader {

    /**
     * Full-scale levels written to data[23] for integer CFA data: 2^8 - 1 = 255, 2^16 - 1 = 65535
     * and 2^32 - 1 = 4294967295. The 32-bit value needs a long because it exceeds the int range.
     */
    private static final short BYTE_LEVEL = (short) (Math.pow(2, 8) - 1);
    private static final int SHORT_LEVEL = (int) (Math.pow(2, 16) - 1);
    private static final long INTEGER_LEVEL = (long) (Math.pow(2, 32) - 1);

    private boolean isBayer; // the image is a raw Bayer image (contains a cfa pattern)

    public FitsImageLoader(File imgFile, double rAlignFactor, double gAlignFactor, double bAlignFactor, boolean autoCrop, String stackName, String stackPath, boolean stackChanged, boolean rgbChannelBackground, boolean useBackgroundModel, File darkFile, String darkPath, boolean useDark, File flatFile, String flatPath, boolean useFlat, File biasFile, String biasPath, boolean useBias, File darkFlatFile, String darkFlatPath, boolean useDarkFlat, Object[][][] cfaPattern, int iterateCount, Object[] bkgPoints, String percentileListText, String rangeText, boolean useCfaBackground, boolean searchWindowEnabled, boolean fineTuneEnabled, double windowScale, double clipScale, String displayFactor1, boolean usePerChannelMultipliers, String rMultiplier, String gMultiplier, String bMultiplier, String rLimit, String gLimit, boolean distanceEnabled, double thresholdMultiplier, String similarityText, boolean quickRejectEnabled, double[] thresholdArray, boolean percentileEnabled, double[][] darkPixelArrayArray, double[][] brightPixelArrayArray, boolean autoSelectPercentileGroup, double fixedPercentile, boolean processEachChannelSeparately, double perChannelPercentile, boolean applyDistance, double maxDistance, boolean autoSelectDistanceGroup) {
        super(imgFile, rAlignFactor, gAlignFactor, bAlignFactor, autoCrop, stackName, stackPath, stackChanged, rgbChannelBackground, useBackgroundModel, darkFile, darkPath, useDark, flatFile, flatPath, useFlat, biasFile, biasPath, useBias, darkFlatFile, darkFlatPath, useDarkFlat, cfaPattern, iterateCount, bkgPoints, percentileListText, rangeText, useCfaBackground, searchWindowEnabled, fineTuneEnabled, windowScale, clipScale, displayFactor1, usePerChannelMultipliers, rMultiplier, gMultiplier, bMultiplier, rLimit, gLimit, distanceEnabled, thresholdMultiplier, similarityText, quickRejectEnabled, thresholdArray, percentileEnabled, darkPixelArrayArray, brightPixelArrayArray, autoSelectPercentileGroup, fixedPercentile, processEachChannelSeparately, perChannelPercentile, applyDistance, maxDistance, autoSelectDistanceGroup);
    }

    /**
     * Load a Fits image into memory
     */
    @Override
    public Object[] loadFitsImage() {
        if (isCancelled()) {
            return null;
        }
        // data[16] and data[2] are set before reading. data[16] is set again at the end because
        // data may be replaced by then.
        data[16] = imageFile;
        data[2] = 1;

        isBayer = bayerInput;

        if (isCancelled()) {
            return null;
        }
        // allow badly formatted FITS headers to be read
        FitsFactory.setAllowHeaderRepairs(true);
        FitsFactory.setAllowTerminalJunk(true);
        Header.setParserWarningsEnabled(false);
        // Each pass of this loop is one read attempt. The first pass reads every HDU. If it throws
        // a FitsException, readAll is cleared and a second pass reads only the first HDU. A
        // success sets readAttempts to 0 and ends the loop. A second FitsException, or any
        // IOException, reports the error and returns null.
        int readAttempts = 1;
        boolean readAll = true;
        while (readAttempts != 0) {
            try {
                Fits f = new Fits(imageFile);
                BasicHDU[] hdus = null;
                if (readAll) {
                    hdus = f.read();
                } else {
                    hdus = new BasicHDU[1];
                    hdus[0] = f.readHDU();
                }
                if (isCancelled()) {
                    return null;
                }
                // type[i] means the HDU is compressed (ZIMAGE true). valid[i] means it is usable
                // as an image. axes[i] is null for HDUs without data.
                boolean[] type = new boolean[hdus.length];
                boolean[] valid = new boolean[hdus.length];
                int[][] axes = new int[hdus.length][];
                int red = 0;    // number of compressed image HDUs
                int img = 0;    // number of uncompressed image HDUs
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
                            // A tile-compressed image is stored in a binary table extension, so
                            // its XTENSION is not IMAGE. ZIMAGE must therefore be checked before
                            // the XTENSION test, or compressed images would be marked invalid.
                            if (hdus[i].getHeader().containsKey("ZIMAGE")) { // check first for a compressed field
                                type[i] = hdus[i].getHeader().getBooleanValue("ZIMAGE");
                                if (type[i]) {  //  compressed Fits
                                    red++;
                                    valid[i] = true;
                                    prim = true;
                                }
                            }
                            if (!type[i]) {// Not compressed so test for non compressed fields
                                // The primary HDU (index 0) counts as an image whenever it has
                                // axes. An extension counts only if its XTENSION contains "IMAGE".
                                // HDUs with null axes stay invalid and uncounted.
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
                    FitsErrorHandler.handleFitsReadError(fe, imageFile);
                    // A header error cancels the load, but execution continues to the prim check.
                    // If no image HDU had been counted yet, the warning dialog is shown as well.
                    cancel(true);
                }

                // Reached when no HDU qualified as an image. The warning also covers a file held
                // open by another process.
                if (!prim) {
                    JTextArea textArea = new JTextArea();
                    textArea.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
                    textArea.append("or is locked by another process" + System.lineSeparator());
                    WarningDialog warning = new WarningDialog();
                    warning.showFileWarning(textArea, imageFile);
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }
                // Compressed and uncompressed image HDUs are counted separately. So two compressed
                // plus one uncompressed is not three channels and falls through to a single frame.
                // The 2D test covers every HDU that has axes, not only the valid ones.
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
                // Compressed HDUs take precedence over uncompressed ones. count stays -1 only when
                // no image HDU was found, and that case has already been cancelled above. After
                // the singleFrame override, count is always 1 or 3.
                if (red > 0) {
                    count = red;
                } else if (img > 0) {
                    count = img;
                }
                // Three HDUs load as RGB only if every valid HDU has the same NAXIS1, NAXIS2 and
                // bit depth. Any mismatch makes this a single frame, so only the first valid HDU
                // is converted.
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
                // With count 1, the conversion below uses the first valid HDU and stops at the
                // break. Any other image HDUs are ignored.
                if (singleFrame) {
                    count = 1; // single frame default condition
                }
                // Every header card is appended to data[0] with a 1-based HDU prefix; cards of the
                // second HDU read "HDU2 - ...". Cancellation is checked per card because large
                // headers can take a while.
                data[0] = "FITS HDUs: " + hdus.length;
                for (int i = 0; i < hdus.length; i++) {
                    BasicHDU hh = hdus[i];
                    Cursor iter = hh.getHeader().iterator();
                    int j = i; // starts from 0;
                    j++; // keyword is 1 based;
                    while (iter.hasNext()) {
                        if (isCancelled()) {
                            return null;
                        }
                        data[0] = (String) data[0] + System.getProperty("line.separator") + "HDU" + j + " - " + iter.next().toString();
                    }
                }
                // The defaults are -1 for an unknown bit depth or axis count, and scale 1.0 with
                // offset 0.0. Under the FITS rule physical = BZERO + BSCALE * raw, 1.0 and 0.0
                // leave raw values unchanged.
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
                // h ends up holding the header of the last valid HDU. Every later single-header
                // lookup reads that header, including PROGRAM, SOFTWARE, CALFRAME, STACK, INTEGRAT
                // and applyFitsTransforms. It is non-null here because prim guarantees at least
                // one valid HDU.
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
                            bp[i] = h.getIntValue("ZBITPIX", 0); // bit depth
                            nx[i] = h.getIntValue("ZNAXIS", 0); // number of axes
                            scale[i] = h.getDoubleValue("BSCALE", 1.0); // scale
                            offset[i] = h.getDoubleValue("BZERO", 0); // offset
                        }
                        // A BITPIX that is not a standard width is rounded up to the next
                        // container, for example 12 becomes 16 and 24 becomes 32. scanreqd is then
                        // set so the converted data gets rescaled. Negative, floating-point depths
                        // and the exact values 8, 16, 32 and 64 are left unchanged.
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
                        // A third axis typed GROUP_NUMBER marks grouped data. The flag is passed
                        // to the converter unchanged.
                        if (hdus[i].getHeader().getStringValue("CTYPE3") != null) {
                            if (hdus[i].getHeader().getStringValue("CTYPE3").toUpperCase().equals("GROUP_NUMBER")) {
                                Grouped = true;
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                setProgress(5);

                // Gain, exposure, colour mode, frame type, dimensions, Bayer pattern and site
                // latitude go into fixed data slots. Calibration later reads exposure and gain
                // back as Double from data[18] and data[17].
                FrameDetails fd = new FrameDetails();
                fd.readDetails(imageFile, "FITS image");
                data[17] = fd.getGain();
                data[18] = fd.getExposureTime();
                data[19] = fd.getColourMode();
                data[20] = fd.getFrameType();
                data[21] = fd.getDimensions();
                data[22] = fd.getBayerPattern();
                data[45] = fd.getSiteLatitude();
                fd.clear();

                // The program is recognised from PROGRAM or SOFTWARE, ignoring case. The flag is
                // passed on to the FITS converter.
                boolean siril = false;
                if (h.getStringValue("PROGRAM") != null && h.getStringValue("PROGRAM").toLowerCase().contains("siril")) {
                    siril = true;
                } else {
                    if (h.getStringValue("SOFTWARE") != null && h.getStringValue("SOFTWARE").toLowerCase().contains("siril")) {
                        siril = true;
                    }
                }
                String bayerPattern = "RGGB";  // default, replaced later from the header or the user setting
                setProgress(11);
                if (isCancelled()) {
                    return null;
                }
                // Check if the file already has demosaic enabled (select as a load option)
                if (isBayer) {
                    data[22] = "yes";
                }
                boolean superPixel = false;
                String headerPattern = (String) data[22];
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
                                    // data[22] matches none of these values, isBayer keeps the
                                    // value taken from bayerInput.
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
                setProgress(13);
                if (isCancelled()) {
                    return null;
                }
                // a pattern chosen by the user overrides the header
                if (forcedBayerPattern.equals("RGGB")) {
                    bayerPattern = "RGGB";
                } else {
                    if (forcedBayerPattern.equals("GBRG")) {
                        bayerPattern = "GBRG";
                    } else {
                        if (forcedBayerPattern.equals("BGGR")) {
                            bayerPattern = "BGGR";
                        } else {
                            if (forcedBayerPattern.equals("GRBG")) {
                                bayerPattern = "GRBG";
                            } else {
                                if (forcedBayerPattern.equals("RBGGGGBRGGGGRBGG")) {
                                    bayerPattern = "RBGGGGBRGGGGRBGG";
                                    superPixel = true;
                                } else {
                                    if (forcedBayerPattern.equals("GBRGGBGRBGGRGBRG")) {
                                        bayerPattern = "GBRGGBGRBGGRGBRG";
                                        superPixel = true;
                                    } else {
                                        if (forcedBayerPattern.equals("GGGGBRGGGGRBGGGG")) {
                                            bayerPattern = "GGGGBRGGGGRBGGGG";
                                            superPixel = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // When there is a single image HDU and it is not 2D (for example NAXIS = 3), the
                // data cannot be a CFA mosaic. Bayer processing is then switched off whatever the
                // header or user said.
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
                setProgress(15);
                if (isCancelled()) {
                    return null;
                }
                // The header transforms return a replacement data array. data[46] is read from
                // that array.
                data = FitsHeaderUtils.applyFitsTransforms(data, h);
                setProgress(20);
                if (isCancelled()) {
                    return null;
                }
                boolean ser = false; // the file is a calibration frame
                if (h.getStringValue("CALFRAME") != null) {
                    if (h.getStringValue("CALFRAME").equals(AstroPixelProcessor.FRAME_TYPE_NAMES[6])) {
                        ser = true;
                    }
                }
                boolean reorder = (boolean) data[46];
                String processName = "";
                int side = 0;
                // row order flag
                for (int k = 0; k < hdus.length; k++) {
                    if (hdus[k].getHeader().getStringValue("ROWORDER") != null) {
                        String qq = hdus[k].getHeader().getStringValue("ROWORDER");
                        if ((qq.toUpperCase().contains("TOP-DOWN"))) {
                            // default is TOP_DOWN
                            side = 0;
                        } else {
                            if ((qq.toUpperCase().contains("BOTTOM-UP"))) {
                                side = 1;
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                setProgress(25);
                // Frames whose STACK or INTEGRAT value equals FRAME_TYPE_NAMES[10], and frames
                // flagged by CALFRAME above, are loaded without CFA processing even when a pattern
                // was found.
                if (isBayer) {
                    if (h.getStringValue("STACK") != null) {
                        if (h.getStringValue("STACK").equals(AstroPixelProcessor.FRAME_TYPE_NAMES[10])) {
                            isBayer = false;
                        }
                    }
                    if (h.getStringValue("INTEGRAT") != null) {
                        if (h.getStringValue("INTEGRAT").equals(AstroPixelProcessor.FRAME_TYPE_NAMES[10])) {
                            isBayer = false;
                        }
                    }
                    if (ser) {
                        isBayer = false;
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // bitPixUsed is the bit depth after rounding, for the HDU or HDUs actually
                // converted. It selects both the rescale below and the CFA branch. It stays -1
                // only if no valid HDU was converted.
                int bitPixUsed = -1;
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
                                    FitsErrorHandler.handleFitsReadError(fe, imageFile);
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                                kernel = ii.getKernel();
                            }
                            bitPixUsed = bp[i];
                            FitsConversionTask conv
                                    = new FitsConversionTask(
                                            kernel,
                                            offset[i],
                                            scale[i],
                                            nx[i],
                                            bp[i],
                                            false,
                                            Grouped,
                                            siril,
                                            imageFile
                                    );
                            // The conversion runs on the shared executor and is polled every
                            // millisecond. Its 0-100 progress is mapped to 25-65, so 50 % reports
                            // 25 + 0.40 * 50 = 45. An interrupt cancels the task and returns null.
                            AstroPixelProcessor.primaryExecutor.submit(conv); // Load Fits. 
                            while (!conv.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    conv.cancel(true);
                                    return null;
                                }
                                setProgress((int) (25 + 0.40 * (conv.getProgress())));
                            }
                            try { // retrieve the stored data
                                // result[0] is the converted image. result[1] is the maximum level
                                // stored in data[23], which later stages read.
                                Object[] result = (Object[]) conv.get();
                                data[1] = (BufferedImage) result[0];
                                data[23] = (double) result[1];
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            // Two axes give a grey image and three give RGB. Any other axis count
                            // leaves data[3] as it was.
                            if (nx[i] == 2) {
                                data[3] = "GRAY";
                            } else {
                                if (nx[i] == 3) {
                                    data[3] = "RGB";
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // The three channels share one offset, scale and bit depth, taken from the
                    // last valid HDU. The size and bit-depth check above already required all
                    // three depths to match.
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
                                        FitsErrorHandler.handleFitsReadError(fe, imageFile);
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    kernel[kdx] = ii.getKernel();
                                    kdx++;
                                }
                            }
                        }
                        // combine the three frames into one kernel
                        Object channels = FitsHeaderUtils.toChannelArrays(bitPixUsed, kernel);
                        FitsConversionTask conv
                                = new FitsConversionTask(
                                        channels,
                                        oset,
                                        scal,
                                        3,
                                        bitPixUsed,
                                        false,
                                        Grouped,
                                        siril,
                                        imageFile
                                );
                        AstroPixelProcessor.primaryExecutor.submit(conv); // Load Fits ...
                        while (!conv.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                conv.cancel(true);
                                return null;
                            }
                            setProgress((int) (25 + 0.40 * (conv.getProgress())));
                        }
                        try {
                            Object[] a = (Object[]) conv.get();
                            data[1] = (BufferedImage) a[0];
                            data[23] = (double) a[1];
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("FitsConverter"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        data[3] = "RGB";
                    }
                }

                // rescale data whose bit depth was rounded up
                if (scanreqd) {
                    if (bitPixUsed == 16) {
                        Future scanFuture = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(data, 0, 0.0, false, false));
                        try {
                            scanFuture.get();
                        } catch (InterruptedException | CancellationException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorkerNew");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    } else {
                        if (bitPixUsed == 32) {
                            Future scanFuture = AstroPixelProcessor.primaryExecutor.submit(new ImageObjectConverter(data, 1, 0.0, false, false));
                            try {
                                scanFuture.get();
                            } catch (InterruptedException | CancellationException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, "ImageObjectConverterWorkerNew");
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
                // The horizontal flip is applied before any calibration or demosaic, so every
                // later stage sees the flipped image.
                if (reorder) {
                    BufferedImage valid1 = ImageTransforms.flipHorizontal((BufferedImage) data[1], true);
                    data[1] = null;
                    data[1] = valid1;
                }
                // Non-CFA path: optional calibration, channel multipliers, background handling,
                // row-order flip, then optional alignment. Progress moves from 65 to 99.
                if (!isBayer) {
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress(65);
                    // set crop to zero 
                    int[] valuesToCrop = new int[4];
                    valuesToCrop[0] = 0;
                    valuesToCrop[1] = 0;
                    valuesToCrop[2] = 0;
                    valuesToCrop[3] = 0;
                    data[15] = valuesToCrop;
                    // Calibration runs when any calibration frame or any stack or background
                    // option is enabled. The value returned by get() is not used; only failures
                    // are handled, and the calibrated copy is taken from the worker when
                    // saveCalibrated is set. Progress maps to 65-75.
                    if (useDark | useFlat | useBias | useDarkFlat | stackChanged | rgbChannelBackground | useBackgroundModel) {
                        LightFrameCalibrator worker = new LightFrameCalibrator(data, darkFrame, flatFrame, biasFrame, darkFlatFrame, darkScale, flatScale, biasScale, darkFlatScale, saveCalibrated, calibrationMode, cfaPattern, (Double) data[18], (Double) data[17], stackState, stackChanged, stackParameter, rgbChannelBackground, rgbBackgroundParameter, useBackgroundModel, backgroundModelParameter, 1.0);
                        AstroPixelProcessor.primaryExecutor.submit(worker);
                        // An interrupt during the sleep is ignored. This loop ends only when the
                        // worker finishes or the loader is cancelled.
                        while (!worker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // cancellation
                            }
                            if (isCancelled()) {
                                worker.cancel(true);
                                return null;
                            }
                            setProgress((int) (65 + 0.10 * worker.getProgress()));
                        }
                        try {
                            worker.get();
                            if (saveCalibrated) {
                                data[42] = worker.getCalibratedImage();
                            }
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    } // end !useDark ...   
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress(75);
                    ChannelMultiplierWorker worker = new ChannelMultiplierWorker(data, channelMultipliers, multiplierLimits, multiplierLimits, multiplierFlag);
                    AstroPixelProcessor.primaryExecutor.submit(worker);
                    while (!worker.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ie) {
                            // switch to another thread
                        }
                        if (isCancelled()) {
                            worker.cancel(true);
                            return null;
                        }
                    }
                    try {
                        worker.get();
                    } catch (InterruptedException ie) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // reset offset so crop in IMG start at 0,0  
                    data[15] = valuesToCrop;
                    // A background model takes precedence over the plain neutralizer. Both workers
                    // return a new data array, which replaces the current one.
                    if (backgroundNeutralisationModel != null) {
                        ImageNormalizer worker2 = new ImageNormalizer(data, (boolean) backgroundNeutralisationModel[3], 
                        (Object[][]) backgroundNeutralisationModel[0], referenceFrame, normalizerScale, neutralizeBackground, false, null, null, 0, 0, 0.0);
                        AstroPixelProcessor.primaryExecutor.submit(worker2);
                        while (!worker2.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                worker2.cancel(true);
                                return null;
                            }
                            setProgress((int) (75 + 0.02 * worker2.getProgress()));
                        }
                        try {
                            data = (Object[]) worker2.get();
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    } else {
                        if ((backgroundNeutralisationModel == null) & (neutralizeBackground)) {
                            BackgroundNeutralizerWorker worker2 = new BackgroundNeutralizerWorker(data);
                            AstroPixelProcessor.primaryExecutor.submit(worker2);
                            while (!worker2.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    // 
                                }
                                if (isCancelled()) {
                                    worker2.cancel(true);
                                    return null;
                                }
                                setProgress((int) (75 + 0.02 * worker2.getProgress()));
                            }
                            try {
                                data = (Object[]) worker2.get();
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                cancel(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                        }  
                    }
                    // The vertical flip for bottom-up rows comes after background handling and
                    // before alignment. Alignment therefore always works on top-down rows.
                    if (side != 0) { // bottom-up rows
                        BufferedImage valid1 = ImageTransforms.flipVertical((BufferedImage) data[1], false);
                        data[1] = null;
                        data[1] = valid1;
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress(77);
                    // align and resample
                    if ((alignEnabled) && (alignFrame != null)) {
                        Future alignFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(data, alignFrame, referenceFrame, alignX, alignY, rAlignFactor, bAlignFactor, alignFlag, skipDemosaic, alignSize, alignRadius, alignRect, alignPercent, alignKappa, alignIterations, false, -1, alignPattern, alignLabel));
                        try {
                            data = (Object[]) alignFuture.get();
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "AlignAndResampler");
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    setProgress(99);

                } else {
                    // channel = CFA_CHANNEL Bayer patterned
                    if (isCancelled()) {
                        return null;
                    }
                    int w = ((BufferedImage) data[1]).getWidth();
                    int h2 = ((BufferedImage) data[1]).getHeight();
                    if ((w & 1) != 0) {
                        w = w - 1;
                    }
                    if ((h2 & 1) != 0) {
                        h2 = h2 - 1;
                    }
                    // Every supported depth turns the single-band CFA raster into three bands
                    // using bayerPattern. Integer depths record their full-scale value in
                    // data[23]. Floating-point depths (-32, -64) record the measured maximum pixel
                    // value instead.
                    if (bitPixUsed == 8) {
                        // convert the monochrome CFA raster to three bands
                        CFAToThreeBandRasterWorker rasterWorker = new CFAToThreeBandRasterWorker(((BufferedImage) data[1]).getRaster(), bayerPattern);
                        AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                        while (!rasterWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // 
                            }
                            if (isCancelled()) {
                                rasterWorker.cancel(true);
                                return null;
                            }
                            setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                        }
                        WritableRaster c = null;
                        try {
                            c = (WritableRaster) rasterWorker.get();
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        data[1] = null;
                        data[1] = RasterImageFactory.createSRGBImage(c);
                        data[3] = "RGB";
                        data[23] = (double) BYTE_LEVEL;
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(75);
                    } else {
                        if (bitPixUsed == 16) {
                            CFAToThreeBandRasterWorker rasterWorker = new CFAToThreeBandRasterWorker(((BufferedImage) data[1]).getRaster(), bayerPattern);
                            AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                            while (!rasterWorker.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    // 
                                }
                                if (isCancelled()) {
                                    rasterWorker.cancel(true);
                                    return null;
                                }
                                setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                            }
                            WritableRaster c = null;
                            try {
                                c = (WritableRaster) rasterWorker.get();
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                cancel(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            data[1] = null;
                            data[1] = RasterImageFactory.createSRGBImage(c);
                            data[3] = "RGB";
                            data[23] = (double) SHORT_LEVEL;
                            if (isCancelled()) {
                                return null;
                            }
                            setProgress(75);
                        } else {
                            if (bitPixUsed == 32) {
                                CFAToThreeBandRasterWorker rasterWorker = new CFAToThreeBandRasterWorker(((BufferedImage) data[1]).getRaster(), bayerPattern);
                                AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                while (!rasterWorker.isDone()) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException ie) {
                                        // 
                                    }
                                    if (isCancelled()) {
                                        rasterWorker.cancel(true);
                                        return null;
                                    }
                                    setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                }
                                WritableRaster c = null;
                                try {
                                    c = (WritableRaster) rasterWorker.get();
                                } catch (InterruptedException ie) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                    cancel(true);
                                } catch (java.util.concurrent.CancellationException ex) {
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                                data[1] = null;
                                data[1] = RasterImageFactory.createSRGBImage(c);
                                data[3] = "RGB";
                                data[23] = (double) INTEGER_LEVEL;
                                if (isCancelled()) {
                                    return null;
                                }
                                setProgress(55);
                            } else {
                                if (bitPixUsed == -32) {
                                    CFAToThreeBandRasterWorker rasterWorker = new CFAToThreeBandRasterWorker(((BufferedImage) data[1]).getRaster(), bayerPattern);
                                    AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                    while (!rasterWorker.isDone()) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException ie) {
                                            // 
                                        }
                                        if (isCancelled()) {
                                            rasterWorker.cancel(true);
                                            return null;
                                        }
                                        setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                    }
                                    WritableRaster c = null;
                                    try {
                                        c = (WritableRaster) rasterWorker.get();
                                    } catch (InterruptedException ie) {
                                        cancel(true);
                                    } catch (ExecutionException ex) {
                                        ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                        cancel(true);
                                    } catch (java.util.concurrent.CancellationException ex) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    data[1] = null;
                                    data[1] = RasterImageFactory.createSRGBImage(c);
                                    data[3] = "RGB";
                                    // floating point data: use the measured maximum
                                    data[23] = Statistics.maxImageValue(data);
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    setProgress(75);
                                } else {
                                    if (bitPixUsed == -64) {
                                        CFAToThreeBandRasterWorker rasterWorker = new CFAToThreeBandRasterWorker(((BufferedImage) data[1]).getRaster(), bayerPattern);
                                        AstroPixelProcessor.primaryExecutor.submit(rasterWorker);
                                        while (!rasterWorker.isDone()) {
                                            try {
                                                Thread.sleep(1);
                                            } catch (InterruptedException ie) {
                                                // 
                                            }
                                            if (isCancelled()) {
                                                rasterWorker.cancel(true);
                                                return null;
                                            }
                                            setProgress((int) (65 + 0.10 * rasterWorker.getProgress()));
                                        }
                                        WritableRaster c = null;
                                        try {
                                            c = (WritableRaster) rasterWorker.get();
                                        } catch (InterruptedException ie) {
                                            cancel(true);
                                        } catch (ExecutionException ex) {
                                            ModuleErrorDialog.showModuleError(ex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                                            cancel(true);
                                        } catch (java.util.concurrent.CancellationException ex) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        data[1] = null;
                                        data[1] = RasterImageFactory.createSRGBImage(c);
                                        data[3] = "RGB";
                                        // floating point data: use the measured maximum
                                        data[23] = Statistics.maxImageValue(data);

                                        if (isCancelled()) {
                                            return null;
                                        }
                                        setProgress(75);
                                    }
                                }
                            }
                        }
                    }
                    // the remaining steps only run for the supported bit depths
                    if (bitPixUsed == 8 || bitPixUsed == 16 || bitPixUsed == 32 || bitPixUsed == -32 || bitPixUsed == -64) {
                        // data[15] holds the crop for the current stage. The `true` bounds apply
                        // during calibration. The `false` bounds are set for the multipliers and
                        // demosaic and applied after demosaic. Both depend on superPixel.
                        int[] initialCrop = BayerCropBounds.getCropValues(superPixel, cfaPattern, true);
                        data[15] = initialCrop;
                        // Same calibration condition as the non-CFA path. Here progress maps to
                        // 75-83.
                        if (useDark | useFlat | useBias | useDarkFlat | stackChanged | rgbChannelBackground | useBackgroundModel) {
                            LightFrameCalibrator worker = new LightFrameCalibrator(data, darkFrame, flatFrame, biasFrame, darkFlatFrame, darkScale, flatScale, biasScale, darkFlatScale, saveCalibrated, calibrationMode, cfaPattern, (Double) data[18], (Double) data[17], stackState, stackChanged, stackParameter, rgbChannelBackground, rgbBackgroundParameter, useBackgroundModel, backgroundModelParameter, 1.0);
                            AstroPixelProcessor.primaryExecutor.submit(worker);
                            while (!worker.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {

                                }
                                if (isCancelled()) {
                                    worker.cancel(true);
                                    return null;
                                }
                                setProgress((int) (75 + 0.08 * worker.getProgress()));
                            }
                            try {
                                worker.get();
                                if (saveCalibrated) {
                                    // retain calibrated raw data if indicated
                                    data[42] = worker.getCalibratedImage();
                                }
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("LightFrameCalibration"));
                                cancel(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                        } // end !useDark ...
                        int[] valuesToCrop = BayerCropBounds.getCropValues(superPixel, cfaPattern, false);
                        int left = valuesToCrop[0];
                        int right = valuesToCrop[1];
                        int top = valuesToCrop[2];
                        int bottom = valuesToCrop[3];
                        data[15] = valuesToCrop;
                        ChannelMultiplierWorker worker = new ChannelMultiplierWorker(data, channelMultipliers, multiplierLimits, multiplierLimits, multiplierFlag);
                        AstroPixelProcessor.primaryExecutor.submit(worker);
                        while (!worker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // switch to another thread
                            }
                            if (isCancelled()) {
                                worker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            worker.get();
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(83);
                        // The raster passed in is the one produced by the three-band conversion
                        // and adjusted by the multipliers. The worker returns a new raster, which
                        // replaces data[1].
                        DemosaicWorker demworker = new DemosaicWorker(
                                ((BufferedImage) data[1]).getRaster(),
                                cfaPattern,
                                bayerPattern,
                                false,
                                superPixel,
                                false
                        );
                        AstroPixelProcessor.primaryExecutor.submit(demworker);
                        while (!demworker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // 
                            }
                            if (isCancelled()) {
                                demworker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            WritableRaster raster2 = (WritableRaster) demworker.get();
                            data[1] = RasterImageFactory.createSRGBImage(raster2);
                        } catch (InterruptedException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("DemosaicRaster"));
                            cancel(true);
                        } catch (java.util.concurrent.CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(83);
                        // The crop is applied to the demosaiced image. For example, 4000 x 3000
                        // with 2 px cut from every side gives a 3996 x 2996 subimage at (2, 2).
                        // data[21] records the new size. getSubimage shares its pixel data with
                        // the uncropped image.
                        int w1 = ((BufferedImage) data[1]).getWidth() - left - right;
                        int h3 = ((BufferedImage) data[1]).getHeight() - top - bottom;
                        data[1] = ((BufferedImage) data[1]).getSubimage(left, top, w1, h3);
                        data[21] = new int[]{w1, h3};
                        data[15] = valuesToCrop;
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(84);
                        // The clone worker returns a replacement data array.
                        ChannelCloneWorker cloneWorker = new ChannelCloneWorker(data, cfaPattern);
                        AstroPixelProcessor.primaryExecutor.submit(cloneWorker);
                        while (!cloneWorker.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                                // switch to another thread
                            }
                            if (isCancelled()) {
                                cloneWorker.cancel(true);
                                return null;
                            }
                        }
                        try {
                            data = (Object[]) cloneWorker.get();
                        } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("NarrowbandExtractedHeaderAndImageObject"));
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(85);
                        // The CFA image is created only for the first pattern name, and only when
                        // demosaic is not skipped. The crop is reset to zero after it. If the
                        // creator fails, data[1] is left unchanged and the cancel check below
                        // returns null.
                        if ((cfaPattern).equals(DemosaicWorker.PATTERN_NAMES[0]) && (!skipDemosaic)) {
                            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) data[1]);
                            AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
                            while (!cfaCreator.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    cfaCreator.cancel(true);
                                    return null;
                                }
                                setProgress((int) (85 + 0.01 * cfaCreator.getProgress()));
                            }
                            try {
                                data[1] = cfaCreator.get();
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                                cancel(true);
                            } catch (CancellationException cex) {
                                cancel(true);
                            }
                            int[] valuesToCrop1 = new int[4];
                            valuesToCrop1[0] = 0;
                            valuesToCrop1[1] = 0;
                            valuesToCrop1[2] = 0;
                            valuesToCrop1[3] = 0;
                            data[15] = valuesToCrop1;
                            if (isCancelled()) {
                                return null;
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(86);
                        // Same background rule as the non-CFA path: a model takes precedence,
                        // otherwise the neutralizer runs only when neutralizeBackground is set.
                        // Progress maps to 86-88.
                        if (backgroundNeutralisationModel != null) {
                            ImageNormalizer worker2 = new ImageNormalizer(data, (boolean) backgroundNeutralisationModel[3], 
                            (Object[][]) backgroundNeutralisationModel[0], referenceFrame, normalizerScale, neutralizeBackground, false, null, null, 0, 0, 0.0);
                            AstroPixelProcessor.primaryExecutor.submit(worker2);
                            while (!worker2.isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ie) {
                                    worker2.cancel(true);
                                    return null;
                                }
                                setProgress((int) (86 + 0.02 * worker2.getProgress()));
                            }
                            try {
                                data = (Object[]) worker2.get();
                            } catch (InterruptedException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("ImageNormalizer"));
                                cancel(true);
                            } catch (java.util.concurrent.CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                        } else {
                            if ((backgroundNeutralisationModel == null) & (neutralizeBackground)) {
                                BackgroundNeutralizerWorker worker2 = new BackgroundNeutralizerWorker(data);
                                AstroPixelProcessor.primaryExecutor.submit(worker2);
                                while (!worker2.isDone()) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException ie) {
                                        // 
                                    }
                                    if (isCancelled()) {
                                        worker2.cancel(true);
                                        return null;
                                    }
                                    setProgress((int) (86 + 0.02 * worker2.getProgress()));
                                }
                                try {
                                    data = (Object[]) worker2.get();
                                } catch (InterruptedException ie) {
                                    cancel(true);
                                } catch (ExecutionException ex) {
                                    ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
                                    cancel(true);
                                } catch (java.util.concurrent.CancellationException ex) {
                                    cancel(true);
                                }
                                if (isCancelled()) {
                                    return null;
                                }
                            }
                        }
                        // As in the non-CFA path, bottom-up rows are flipped after background
                        // handling and before alignment.
                        if (side != 0) { // bottom-up rows
                            BufferedImage valid1 = ImageTransforms.flipVertical((BufferedImage) data[1], false);
                            data[1] = null;
                            data[1] = valid1;
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        setProgress(88);
                        // align and resample
                        if ((alignEnabled) && (alignFrame != null)) {
                            Future alignFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(data, alignFrame, referenceFrame, alignX, alignY, rAlignFactor, bAlignFactor, alignFlag, skipDemosaic, alignSize, alignRadius, alignRect, alignPercent, alignKappa, alignIterations, false, -1, alignPattern, alignLabel));
                            try {
                                data = (Object[]) alignFuture.get();
                            } catch (InterruptedException | CancellationException ie) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                ModuleErrorDialog.showModuleError(ex, new String("AlignAndResampler"));
                                cancel(true);
                            }
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                } // end of cfa logic
                // Several workers replace data with their own arrays. The file reference is
                // therefore stored again on the final array before it is returned.
                data[16] = imageFile;
                // The file is closed only after a complete, successful pass.
                f.close();
                readAttempts = 0; // success no more attempts required
            } catch (FitsException fe) {
                // A FitsException on the all-HDU pass is not reported; the loop runs once more,
                // reading only the first HDU. Only a failure on that single-HDU pass reaches the
                // error handler.
                if (readAll) {
                    // retry reading a single HDU
                    readAttempts = 1;
                } else {
                    FitsErrorHandler.handleFitsReadError(fe, imageFile);
                    cancel(true);
                    return null;
                }
            } catch (IOException ie) {
                // Handle IO (file access) errors
                IOErrorHandler.handleIOReadError(ie, imageFile);
                cancel(true);
                return null;
            }
            // After the first pass every further pass reads a single HDU. Once a pass succeeds,
            // readAttempts is already 0, so this assignment has no effect.
            readAll = false;
        }
        if (isCancelled()) {
            return null;
        }

        setProgress(100);
        return data;
    }

    /**
     * Runs the whole load off the calling thread. A null result means the load was cancelled or
     * failed.
     */
    @Override
    public Object doInBackground() {
        return loadFitsImage();
    }
}
