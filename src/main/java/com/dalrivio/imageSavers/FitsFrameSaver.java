/*
 * Writes the BufferedImage in frameData[1] to filePath as a FITS file. One band becomes a
 * [row][column] image and more bands become a [band][row][column] cube. doInBackground runs
 * saveFrame, which picks a branch by raster data type, sample model and band count, splits the
 * rows into contiguous ranges and submits one worker per range. Each worker receives this saver,
 * so its package-visible fields carry the workers' input and output. Once every range is done, the
 * filled array becomes the primary HDU, the header gets keywords from the constructor's metadata
 * and a merged reference header, and the file is written; done then logs the outcome and clears
 * the fields.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.CalibrationParams;
import com.dalrivio.exceptionHandlers.FitsErrorHandler;
import com.dalrivio.exceptionHandlers.IOErrorHandler;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.tools.RoundingUtil;
import com.dalrivio.tools.StringSanitizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

/**
 * FITS Image Saver.
 * Saves an image to a FITS file, containing FITS header information.
 * Greyscale images are saved as 2D matrix, color images are saved as 3D matrix.
 */

public class FitsFrameSaver extends SwingWorker {

    protected static final String fitsExtension = ".fits";
    /**
     * Positional bundle shared with the caller. saveFrame reads index 1 (the BufferedImage,
     * required), 4 (a double[] whose first value is the scale), 15 (an int[] crop origin), 48 (a
     * Double pedestal) and 51 (a reference Header). The Header at 51 has keys deleted in place, so
     * the caller's object is changed.
     */
    final Object[] frameData;
    /**
     * BZERO for the 16-bit branches: 2^15 comes from the 2-byte char width. With BITPIX 16 and
     * this BZERO, a FITS reader shifts stored signed shorts into the unsigned range, so stored
     * -32768 reads as 0 and stored 32767 reads as 65535.
     */
    static final int toUnsignedShort = (int) Math.pow(2, Character.BYTES * 8 - 1);     // 32768
    /**
     * BZERO for the 32-bit integer branches: 2^31 comes from the 4-byte int width. It is held in a
     * long because 2^31 is one past Integer.MAX_VALUE. With BITPIX 32 it moves stored signed ints
     * into the unsigned 32-bit range.
     */
    static final long toUnsignedInteger = (long) Math.pow(2, Integer.BYTES * 8 - 1);   // 2147483648
    private static final int SHORT_MASK = 0xffff;
    private static final long INT_MASK = 0xffffffffL;
    private static final int lengthExponentialNumberFormatter = 11;
    /**
     * The metadata fields from here to integrationMetadata come straight from the constructor and
     * are only read while the header is built. The array-valued ones are the caller's own arrays,
     * so the sanitized values saveFrame writes back into them are visible to the caller
     * afterwards.
     */
    private String frameType;
    private String defaultCfaPattern;
    private String cfaPattern;
    private String observationDate;
    private double gain;
    private String instrument;
    private double exposureTime;
    /**
     * One entry gives a single CALIB keyword; two or more give CALIB-1, CALIB-2 and so on; an
     * empty array gives none.
     */
    private double[] calibrationValues;
    /**
     * One BG-n keyword per entry, numbered from 1 in array order.
     */
    private double[] backgroundEstimates;
    private double[] dispersions;
    private double[] noiseLevels;
    private double[] snrValues;
    /**
     * One row per channel. Each row needs at least seven columns. The keywords they feed show the
     * layout: 0 median NR, 1 effective median NR, 2 reference NR, 3 effective reference NR, 4
     * frame count (read only from row 0), 5 ideal NR and 6 the realized/ideal ratio.
     */
    private double[][] noiseReductions;
    /**
     * One row per channel. Columns 0 to 3 are Double mean, median, standard deviation and noise.
     * Column 4 is a String label appended to each keyword. Column 5 of row 0 is the Integer frame
     * count.
     */
    private Object[][] masterStatistics;
    /**
     * One row per channel. Columns 0 to 2 are Double location, dispersion and noise. Column 3 is
     * the String label. Column 4 of row 0 is the Integer frame count.
     */
    private Object[][] masterFlatStatistics;
    /**
     * Thirteen slots, each unboxed by its cast. Counts are Integer: 0 bad, 2 hot, 4 cold, 6
     * linear, 8 raw pixels, 11 darks, 12 flats. Percentages are Double: 1, 3, 5, 7. Slot 9 is the
     * Double hot kappa and slot 10 the Double cold fraction.
     */
    private Object[] badPixelStatistics;
    /**
     * Slot 0 is a double[] of per-channel RMS values, slot 1 a String of parameters, and slot 2 an
     * Integer iteration count.
     */
    private Object[] lncCorrection;
    /**
     * Row 0 holds per-channel medians and row 1 per-channel standard deviations; the two rows may
     * differ in length.
     */
    private double[][] normalizationErrors;
    private double[] calibratedBackgrounds;
    private String[] filterNames;
    private String[] sessionNames;
    /**
     * Slots 0 to 22 are each optional: a null slot writes no keyword. Slots 10, 11, 14 and 16 must
     * hold Float values and slots 0 to 9, 12, 13, 15 and 17 to 22 must hold String values, because
     * saveFrame casts them that way.
     */
    private Object[] integrationMetadata;
    /**
     * Per-type conversion state, one group for each DataBuffer type: the buffer cast from the
     * raster, the flat backing array (filled only for pixel-interleaved rasters), and the
     * [row][col] or [band][row][col] target handed to makeHDU. Only the group matching the
     * raster's type is touched in a save.
     */
    private DataBufferByte byteDataBuffer;
    byte[][][] byteCube;
    byte[][] byteImage;
    byte[] byteData;
    /**
     * ushort and short rasters share the short group: both DataBuffer types keep their samples in
     * a short[], so one set of target arrays serves both.
     */
    private DataBufferUShort ushortDataBuffer;
    private DataBufferShort shortDataBuffer;
    short[][][] shortCube;
    short[][] shortImage;
    short[] shortData;
    /**
     * 32-bit integer group, written with the 2^31 BZERO.
     */
    private DataBufferInt intDataBuffer;
    int[][][] intCube;
    int[][] intImage;
    int[] intData;
    /**
     * Float group: the data carries no BZERO shift, but BSCALE still records scaleFactor.
     */
    private DataBufferFloat floatDataBuffer;
    float[][][] floatCube;
    float[][] floatImage;
    float[] floatData;
    /**
     * Double group: like float, no offset, with BSCALE from scaleFactor.
     */
    private DataBufferDouble doubleDataBuffer;
    double[][][] doubleCube;
    double[][] doubleImage;
    double[] doubleData;

    /**
     * Crop origin inside the sample model, taken from index 0 (x) and index 2 (y) of the crop
     * array. Both stay 0 unless the image is smaller than its sample model and a crop array was
     * supplied.
     */
    int cropX;
    int cropY;
    /**
     * Width of the sample model. It can exceed imageWidth when the image is a view into a larger
     * raster. Like imageWidth and bandCount, it is set in a field before any worker is submitted,
     * because workers receive only this saver.
     */
    int sampleWidth;
    int imageWidth;
    int bandCount;
    /**
     * First value of frameData[4], with a missing buffer or a 0 replaced by 1. It is written as
     * BSCALE and stays in a field while the workers run.
     */
    double scaleFactor;

    // Path with filename.
    private String filePath;

    /**
     * Constructor
     */
    public FitsFrameSaver(String filePath, Object[] frameData, String frameType, String defaultCfaPattern, String cfaPattern, String observationDate, double gain, String instrument, double exposureTime, double[] calibrationValues, double[] backgroundEstimates, double[] dispersions, double[] noiseLevels, double[] snrValues, double[][] noiseReductions, Object[][] masterStatistics, Object[][] masterFlatStatistics, Object[] badPixelStatistics, Object[] lncCorrection, double[][] normalizationErrors, double[] calibratedBackgrounds, String[] filterNames, String[] sessionNames, Object[] integrationMetadata){
        // Stores every argument by reference, with no copying. frameData must be non-null and at
        // least 52 long, because saveFrame reads index 51. A null image at index 1 cancels the
        // worker at once, and saveFrame repeats the check, so such a saver returns null before
        // touching any pixels.
        this.filePath = filePath;
        this.frameData = frameData;
        // Image always there.
        if(this.frameData[1] == null) cancel(true);
        // frameType must be non-null: saveFrame calls equals on it when choosing the crop, before
        // the header code's own null test.
        this.frameType = frameType;
        this.defaultCfaPattern = defaultCfaPattern;
        this.cfaPattern = cfaPattern;
        this.observationDate = observationDate;
        this.filterNames = filterNames;
        this.sessionNames = sessionNames;
        this.integrationMetadata = integrationMetadata;
        this.gain = gain;
        this.instrument = instrument;
        this.exposureTime = exposureTime;
        this.calibrationValues = calibrationValues;
        this.backgroundEstimates = backgroundEstimates;
        this.dispersions = dispersions;
        this.noiseLevels = noiseLevels;
        this.snrValues = snrValues;
        this.noiseReductions = noiseReductions;
        this.masterStatistics = masterStatistics;
        this.masterFlatStatistics = masterFlatStatistics;
        this.badPixelStatistics = badPixelStatistics;
        this.lncCorrection = lncCorrection;
        this.normalizationErrors = normalizationErrors;
        this.calibratedBackgrounds = calibratedBackgrounds;
    }

    /**
     * Saves the image in FITS format, including a FITS header.
     * The header contains among others:
     * 1) the type of image, for example "Light" or "Flat".
     * 2) the CFA pattern.
     * 3) the exposure time in seconds.
     * 4) the gain or iso number.
     * 5) the calibration values.
     * 6) the background values of the channels.
     * 7) various data about the used calibration frames.
     *
     */
    protected File saveFrame(){
        // Tripwire.
        if(frameData[1] == null) cancel(true);
        // Cancellation is checked at each stage boundary. A cancel from the constructor, from the
        // caller or from a failing step therefore ends the save with a null result and no file
        // write.
        if (isCancelled()) return null;
        // Progress runs 1 at start, 5 before conversion, 5 to 70 during conversion, 70 to 80 while
        // the header is built, and 100 after the write; Math.min with 100 leaves each of these
        // constants unchanged.
        setProgress(Math.min(1, 100));
        ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : starting...");
        // DataType can be: BYTE, USHORT, SHORT, INT, FLOAT, DOUBLE.
        int dataType = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();
        // Use first channel for scaling.
        double[] scaleBuffer = (double[])frameData[4];
        // Examples: no buffer gives 1; {0.0, ...} gives 1 through the zero guard; {255.0, ...}
        // gives 255. Only element 0 is read, even for colour images with one value per channel.
        scaleFactor = 1;
        if(scaleBuffer != null) {
            scaleFactor = scaleBuffer[0];
            if (scaleFactor == 0) scaleFactor = 1;
        }
        // offset keeps this 0 for byte, float and double data; only the 16- and 32-bit integer
        // branches replace it.
        double offset = 0;
        String offsetComment = "";
        String scaleComment = "";
        // Assigned only inside a branch, right after its workers succeed, so it stays null on
        // every early return and for an unhandled data type.
        Fits fits = null;
        // imageWidth, bandCount and sampleWidth go into fields for the workers. imageHeight and
        // sampleHeight stay local because they only drive the row split and the crop test.
        imageWidth = ((BufferedImage)frameData[1]).getWidth();
        int imageHeight = ((BufferedImage)frameData[1]).getHeight();
        bandCount = ((BufferedImage)frameData[1]).getRaster().getNumBands();
        sampleWidth = ((BufferedImage)frameData[1]).getSampleModel().getWidth();
        int sampleHeight = ((BufferedImage)frameData[1]).getSampleModel().getHeight();
        // Crop coordinates.
        int[] cropCoordinates = new int[4];
        // Masters and bad pixel maps are not cropped.
        if(frameType.equals(AstroPixelProcessor.frameTypes[6]) || frameType.equals(AstroPixelProcessor.frameTypes[7]) || frameType.equals(AstroPixelProcessor.frameTypes[8]) || frameType.equals(AstroPixelProcessor.frameTypes[9]) || frameType.equals(AstroPixelProcessor.frameTypes[12])){
            cropCoordinates = new int[4];
        } else {
            // Double check by dimensions.
            if(imageWidth == sampleWidth && imageHeight == sampleHeight) {
                cropCoordinates = new int[4];
            } else {
                // frameData[15] is read only when the image is smaller than its sample model; if
                // it is null the zero origin stays.
                if(frameData[15] != null) cropCoordinates = (int[]) frameData[15];
            }
        }
        // Index 0 is the x origin and index 2 the y origin; indices 1 and 3 of the crop array are
        // not read here.
        cropX = cropCoordinates[0];
        cropY = cropCoordinates[2];
        if (isCancelled()) return null;
        setProgress(Math.min(5, 100));
        // Run the workers! Multi-core conversion.
        int nrCores = AstroPixelProcessor.threadCount;

        // 8-bit branch. BZERO stays 0 because FITS stores BITPIX 8 data as unsigned bytes already,
        // so only BSCALE carries a transform.
        if(dataType == DataBuffer.TYPE_BYTE){
            // 8 bit uses no offset.
            offset = 0; offsetComment = "offset data range to that of unsigned byte";
            scaleComment = "scaling to 8bit";
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : constructing 8-bits INTEGER databuffer..");
            // Storing of pixel data can be banded, pixel or interleaved.
            if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
                // Pixel interleaved storage mode.
                byteDataBuffer = (DataBufferByte) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                // getData() starts at top left and alternates R,G,B.
                byteData = byteDataBuffer.getData();
                // byteImage is allocated empty and handed to makeHDU once the workers finish, so
                // all of its content comes from them.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    byteImage = new byte[imageHeight][imageWidth];
                    // Rows are split as evenly as possible, with the first remainder ranges
                    // getting one extra row. Example: 10 rows on 4 cores gives quotient 2 and
                    // remainder 2, so the ranges are [0,3), [3,6), [6,8) and [8,10).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        // Stops as soon as a range reaches the last row, so with fewer rows than
                        // cores only that many workers start. The ranges always end at imageHeight
                        // because quotient × nrCores + remainder equals it.
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoDataBufferByteWorker is built per range with a start row and an
                    // end row. Each end equals the next start, so the ranges tile the image
                    // without overlap.
                    ConvertMonoDataBufferByteWorker[] monoDataBufferByteWorkers = new ConvertMonoDataBufferByteWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoDataBufferByteWorkers[i] = new ConvertMonoDataBufferByteWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        // Submitting to an ExecutorService makes every field assigned above
                        // visible to the worker when it runs. The Future that submit returns is
                        // dropped; the worker object itself is what gets polled and collected
                        // below.
                        AstroPixelProcessor.tertiaryExecutor.submit(monoDataBufferByteWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Workers are awaited in index order by polling isDone every millisecond.
                        // Progress follows worker 0 alone, mapped from its 0–100 onto 5–70: a
                        // reading of 40 gives 5 + 26 = 31.
                        while (!monoDataBufferByteWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // An interrupt during the sleep cancels every unfinished worker,
                                // clears all slots and returns null at once. This path does not
                                // mark the saver itself as cancelled.
                                if (monoDataBufferByteWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoDataBufferByteWorkers[k] != null) {
                                            if (!monoDataBufferByteWorkers[k].isDone()) {
                                                monoDataBufferByteWorkers[k].cancel(true);
                                            }
                                            monoDataBufferByteWorkers[k] = null;
                                        }
                                    }
                                    monoDataBufferByteWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoDataBufferByteWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // get() surfaces a worker failure. An ExecutionException shows a
                            // module error dialog naming the worker class; an interruption or a
                            // cancelled worker just cancels the saver.
                            monoDataBufferByteWorkers[i].get();
                            monoDataBufferByteWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoDataBufferByteWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After any failure, the remaining workers are cancelled and null is
                        // returned, including those not yet awaited. A partly filled byteImage is
                        // therefore never written.
                        if (isCancelled()) {
                            if (monoDataBufferByteWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoDataBufferByteWorkers[k] != null) {
                                        if (!monoDataBufferByteWorkers[k].isDone()) {
                                            monoDataBufferByteWorkers[k].cancel(true);
                                        }
                                        monoDataBufferByteWorkers[k] = null;
                                    }
                                }
                                monoDataBufferByteWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoDataBufferByteWorkers = null;
                    // The filled byte[][] becomes the primary HDU. nom.tam.fits writes a byte
                    // array as BITPIX 8, with the inner index as NAXIS1 (width) and the outer as
                    // NAXIS2 (height).
                    fits = new Fits();
                    try {
                        BasicHDU<?> fitsData = Fits.makeHDU(byteImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    // Clears the field once the HDU exists, so the saver itself stops referring to
                    // the array.
                    byteImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    byteCube = new byte[bandCount][imageHeight][imageWidth];
                    // The same split for the colour cube: 4000 rows on 12 cores gives quotient 333
                    // and remainder 4. That makes four ranges of 334 rows and eight of 333, and 4
                    // × 334 + 8 × 333 = 4000.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        // With at least as many rows as cores, every core gets a range and the
                        // loop ends on its last pass. The break matters only when rows run out
                        // early.
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // The ranges cut only the row axis, so every band of a given row belongs to
                    // the same ColorDataBufferByteWorker.
                    ColorDataBufferByteWorker[] colorDataBufferByteWorkers = new ColorDataBufferByteWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorDataBufferByteWorkers[j] = new ColorDataBufferByteWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        // All workers are queued before any waiting starts, so they can run in
                        // parallel on the tertiaryExecutor's threads.
                        AstroPixelProcessor.tertiaryExecutor.submit(colorDataBufferByteWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Waiting in order means a later worker that finished early is collected
                        // only when its turn comes. Progress still reflects worker 0 alone: a
                        // reading of 80 gives 57.
                        while (!colorDataBufferByteWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Same interrupt path as the mono case. Workers that already
                                // finished are only dropped; unfinished ones are cancelled with
                                // interruption allowed.
                                if (colorDataBufferByteWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorDataBufferByteWorkers[k] != null) {
                                            if (!colorDataBufferByteWorkers[k].isDone()) {
                                                colorDataBufferByteWorkers[k].cancel(true);
                                            }
                                            colorDataBufferByteWorkers[k] = null;
                                        }
                                    }
                                    colorDataBufferByteWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorDataBufferByteWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // A collected worker's slot is set to null, so the cleanup loops below
                            // skip workers that were already collected.
                            colorDataBufferByteWorkers[j].get();
                            colorDataBufferByteWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorDataBufferByteWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Any of the three catches above leaves the saver cancelled. This loop
                        // then stops the workers still running and the method returns without
                        // writing.
                        if (isCancelled()) {
                            if (colorDataBufferByteWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorDataBufferByteWorkers[k] != null) {
                                        if (!colorDataBufferByteWorkers[k].isDone()) {
                                            colorDataBufferByteWorkers[k].cancel(true);
                                        }
                                        colorDataBufferByteWorkers[k] = null;
                                    }
                                }
                                colorDataBufferByteWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorDataBufferByteWorkers = null;
                    // A byte[band][row][col] cube becomes a three-axis BITPIX 8 image: NAXIS1 is
                    // the width, NAXIS2 the height and NAXIS3 the band count, so each band is one
                    // plane.
                    fits = new Fits();
                    try {
                        BasicHDU<?> fitsData = Fits.makeHDU(byteCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    byteCube = null;
                }
            } else {
                // Other storage mode.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    byteImage = new byte[imageHeight][imageWidth];
                    // Non-interleaved layouts leave byteData null, so MonoBufferedImageByteWorker
                    // gets no flat array; the image stays reachable through this saver's
                    // frameData[1]. Split example: 7 rows on 2 cores gives [0,4) and [4,7).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // Same ranges and waiting scheme as the interleaved case. Only the worker
                    // class differs, and its name is what the error dialog shows.
                    MonoBufferedImageByteWorker[] monoBufferedImageByteWorkers = new MonoBufferedImageByteWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoBufferedImageByteWorkers[i] = new MonoBufferedImageByteWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoBufferedImageByteWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 10 gives 5 + 6.5 = 11.5, which the int
                        // cast truncates to 11.
                        while (!monoBufferedImageByteWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Returns straight from the sleep's catch, so the get() calls for
                                // this and every later worker are skipped.
                                if (monoBufferedImageByteWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoBufferedImageByteWorkers[k] != null) {
                                            if (!monoBufferedImageByteWorkers[k].isDone()) {
                                                monoBufferedImageByteWorkers[k].cancel(true);
                                            }
                                            monoBufferedImageByteWorkers[k] = null;
                                        }
                                    }
                                    monoBufferedImageByteWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoBufferedImageByteWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // get() runs only after isDone is true, so it does not block. It
                            // rethrows a worker failure as ExecutionException, or a worker
                            // cancellation as CancellationException.
                            monoBufferedImageByteWorkers[i].get();
                            monoBufferedImageByteWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("MonoBufferedImageByteWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cancelled saver: stop the rest, then return null so no HDU is built from
                        // the half-filled byteImage.
                        if (isCancelled()) {
                            if (monoBufferedImageByteWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoBufferedImageByteWorkers[k] != null) {
                                        if (!monoBufferedImageByteWorkers[k].isDone()) {
                                            monoBufferedImageByteWorkers[k].cancel(true);
                                        }
                                        monoBufferedImageByteWorkers[k] = null;
                                    }
                                }
                                monoBufferedImageByteWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoBufferedImageByteWorkers = null;
                    // makeHDU gives the same BITPIX 8 two-axis image as the interleaved mono path;
                    // only the way the array was filled differs.
                    fits = new Fits();
                    try {
                        BasicHDU<?> fitsData = Fits.makeHDU(byteImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    byteImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    byteCube = new byte[bandCount][imageHeight][imageWidth];
                    // Split example with few rows: 3 rows on 8 cores gives quotient 0 and
                    // remainder 3, so the ranges are [0,1), [1,2) and [2,3) and only three
                    // ColorBufferedImageByteWorker instances start.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // One colour worker per range. Each reads the image through this saver and
                    // covers all bands of its rows.
                    ColorBufferedImageByteWorker[] colorBufferedImageByteWorkers = new ColorBufferedImageByteWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorBufferedImageByteWorkers[j] = new ColorBufferedImageByteWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorBufferedImageByteWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Worker 0 at 100 gives 5 + 65 = 70, the value the header stage then
                        // starts from.
                        while (!colorBufferedImageByteWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // The null test guards the loop; every slot still set is cancelled
                                // if unfinished and then cleared.
                                if (colorBufferedImageByteWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorBufferedImageByteWorkers[k] != null) {
                                            if (!colorBufferedImageByteWorkers[k].isDone()) {
                                                colorBufferedImageByteWorkers[k].cancel(true);
                                            }
                                            colorBufferedImageByteWorkers[k] = null;
                                        }
                                    }
                                    colorBufferedImageByteWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorBufferedImageByteWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // A worker that completes normally is released here, one by one, as
                            // the wait reaches it.
                            colorBufferedImageByteWorkers[j].get();
                            colorBufferedImageByteWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorBufferedImageByteWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // A failure in any worker ends the whole save: the later workers are
                        // cancelled even if they finished successfully.
                        if (isCancelled()) {
                            if (colorBufferedImageByteWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorBufferedImageByteWorkers[k] != null) {
                                        if (!colorBufferedImageByteWorkers[k].isDone()) {
                                            colorBufferedImageByteWorkers[k].cancel(true);
                                        }
                                        colorBufferedImageByteWorkers[k] = null;
                                    }
                                }
                                colorBufferedImageByteWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorBufferedImageByteWorkers = null;
                    // The finished cube becomes a three-axis BITPIX 8 HDU, NAXIS3 being bandCount.
                    fits = new Fits();
                    try {
                        BasicHDU<?> fitsData = Fits.makeHDU(byteCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    byteCube = null;
                }
            }
        } else if(dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT){
            // 16-bit branch, shared by ushort and short rasters: both end up as signed Java shorts
            // in the file.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : constructing 16-bits INTEGER databuffer..");
            // 16 bit uses an offset.
            offset = toUnsignedShort; offsetComment = "offset data range to that of unsigned short";
            // BZERO becomes 2^15 for ushort and short data alike, so both are declared as the
            // unsigned 16-bit range in the file.
            scaleComment = "scaling to 16bit";
            // Pixel-interleaved rasters give a flat short array; other layouts use the
            // BufferedImage workers in the else part.
            if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
                // Pixel interleaved storage mode.
                if (dataType == DataBuffer.TYPE_USHORT) {
                    // DataBufferUShort keeps its samples in a short[], so unsigned values above
                    // 32767 read as negative Java shorts: 40000 appears as -25536. Both types land
                    // in shortData.
                    ushortDataBuffer = (DataBufferUShort) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                    // getData() starts at top left and alternates R,G,B.
                    shortData = ushortDataBuffer.getData();
                } else if (dataType == DataBuffer.TYPE_SHORT) {
                    // TYPE_SHORT rasters are already signed, and the same shortData field serves
                    // them.
                    shortDataBuffer = (DataBufferShort) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                    shortData = shortDataBuffer.getData();
                }
                // One band goes to shortImage, more bands to shortCube; both are then handed to
                // makeHDU.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    shortImage = new short[imageHeight][imageWidth];
                    // Split example with one row: 1 row on 4 cores gives quotient 0 and remainder
                    // 1. The first range [0,1) already reaches the height, so a single worker
                    // runs.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoDataBufferShortWorker reads shortData, whichever of the two
                    // 16-bit types filled it.
                    ConvertMonoDataBufferShortWorker[] monoDataBufferShortWorkers = new ConvertMonoDataBufferShortWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoDataBufferShortWorkers[i] = new ConvertMonoDataBufferShortWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoDataBufferShortWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 60 gives 5 + 39 = 44.
                        while (!monoDataBufferShortWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // An interrupt while sleeping abandons the save. Running workers
                                // are cancelled with interruption allowed, and all slots are
                                // cleared.
                                if (monoDataBufferShortWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoDataBufferShortWorkers[k] != null) {
                                            if (!monoDataBufferShortWorkers[k].isDone()) {
                                                monoDataBufferShortWorkers[k].cancel(true);
                                            }
                                            monoDataBufferShortWorkers[k] = null;
                                        }
                                    }
                                    monoDataBufferShortWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoDataBufferShortWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // Collecting the worker after isDone returns at once. Only the
                            // exceptions decide between continuing and aborting.
                            monoDataBufferShortWorkers[i].get();
                            monoDataBufferShortWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoDataBufferShortWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cancel and release the remaining workers, then return null without a
                        // file.
                        if (isCancelled()) {
                            if (monoDataBufferShortWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoDataBufferShortWorkers[k] != null) {
                                        if (!monoDataBufferShortWorkers[k].isDone()) {
                                            monoDataBufferShortWorkers[k].cancel(true);
                                        }
                                        monoDataBufferShortWorkers[k] = null;
                                    }
                                }
                                monoDataBufferShortWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoDataBufferShortWorkers = null;
                    fits = new Fits();
                    try {
                        // A short[][] is written as BITPIX 16. Together with the 2^15 BZERO added
                        // in the header, a reader sees the 0–65535 range.
                        BasicHDU<?> fitsData = Fits.makeHDU(shortImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    // Clears the field; the HDU created above is what goes on to the header stage.
                    shortImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    shortCube = new short[bandCount][imageHeight][imageWidth];
                    // Split example with no remainder: 9 rows on 3 cores gives quotient 3, so the
                    // ranges are [0,3), [3,6) and [6,9).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        // activeCores counts the ranges actually created, so the worker array
                        // below has no unused slots.
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorDataBufferShortWorker instances split the cube by rows; each fills
                    // every band of its rows.
                    ColorDataBufferShortWorker[] colorDataBufferShortWorkers = new ColorDataBufferShortWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorDataBufferShortWorkers[j] = new ColorDataBufferShortWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorDataBufferShortWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 25 gives 5 + 16.25 = 21.25, truncated to
                        // 21.
                        while (!colorDataBufferShortWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: cancels what is still running and returns null
                                // before the cube reaches makeHDU.
                                if (colorDataBufferShortWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorDataBufferShortWorkers[k] != null) {
                                            if (!colorDataBufferShortWorkers[k].isDone()) {
                                                colorDataBufferShortWorkers[k].cancel(true);
                                            }
                                            colorDataBufferShortWorkers[k] = null;
                                        }
                                    }
                                    colorDataBufferShortWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorDataBufferShortWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Success releases this slot; a failure falls through to the cleanup
                            // test below with the saver cancelled.
                            colorDataBufferShortWorkers[j].get();
                            colorDataBufferShortWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorDataBufferShortWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // The cancellation test runs after each worker, so a failure in worker 0
                        // stops the others without waiting for them.
                        if (isCancelled()) {
                            if (colorDataBufferShortWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorDataBufferShortWorkers[k] != null) {
                                        if (!colorDataBufferShortWorkers[k].isDone()) {
                                            colorDataBufferShortWorkers[k].cancel(true);
                                        }
                                        colorDataBufferShortWorkers[k] = null;
                                    }
                                }
                                colorDataBufferShortWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorDataBufferShortWorkers = null;
                    fits = new Fits();
                    try {
                        // A short[band][row][col] cube becomes a BITPIX 16 image with NAXIS3 equal
                        // to bandCount.
                        BasicHDU<?> fitsData = Fits.makeHDU(shortCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    shortCube = null;
                }
            } else {
                // Other storage mode.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    shortImage = new short[imageHeight][imageWidth];
                    // Split example with one core: 5 rows on 1 core gives quotient 5 and remainder
                    // 0, so one range [0,5) covers the whole image.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoBufferedImageShortWorker is used because no flat array exists for
                    // this sample model; the image is reached through this saver.
                    ConvertMonoBufferedImageShortWorker[] monoBufferedImageShortWorkers = new ConvertMonoBufferedImageShortWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoBufferedImageShortWorkers[i] = new ConvertMonoBufferedImageShortWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoBufferedImageShortWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 75 gives 5 + 48.75 = 53.75, truncated to
                        // 53.
                        while (!monoBufferedImageShortWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path, as in the other branches: stop the running
                                // workers and return null.
                                if (monoBufferedImageShortWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoBufferedImageShortWorkers[k] != null) {
                                            if (!monoBufferedImageShortWorkers[k].isDone()) {
                                                monoBufferedImageShortWorkers[k].cancel(true);
                                            }
                                            monoBufferedImageShortWorkers[k] = null;
                                        }
                                    }
                                    monoBufferedImageShortWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoBufferedImageShortWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // ExecutionException here also opens the module error dialog, with
                            // this worker's class name.
                            monoBufferedImageShortWorkers[i].get();
                            monoBufferedImageShortWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoBufferedImageShortWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // A cancelled saver means no HDU; the stop-and-clear loop runs only when
                        // cancellation has been set.
                        if (isCancelled()) {
                            if (monoBufferedImageShortWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoBufferedImageShortWorkers[k] != null) {
                                        if (!monoBufferedImageShortWorkers[k].isDone()) {
                                            monoBufferedImageShortWorkers[k].cancel(true);
                                        }
                                        monoBufferedImageShortWorkers[k] = null;
                                    }
                                }
                                monoBufferedImageShortWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoBufferedImageShortWorkers = null;
                    fits = new Fits();
                    try {
                        // Same BITPIX 16 two-axis HDU as the interleaved case.
                        BasicHDU<?> fitsData = Fits.makeHDU(shortImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    shortImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    shortCube = new short[bandCount][imageHeight][imageWidth];
                    // Split example: 13 rows on 4 cores gives quotient 3 and remainder 1, so the
                    // ranges are [0,4), [4,7), [7,10) and [10,13).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorBufferedImageShortWorker per range; the ranges cover every row exactly
                    // once.
                    ColorBufferedImageShortWorker[] colorBufferedImageShortWorkers = new ColorBufferedImageShortWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorBufferedImageShortWorkers[j] = new ColorBufferedImageShortWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorBufferedImageShortWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 90 gives 5 + 58.5 = 63.5, truncated to 63.
                        while (!colorBufferedImageShortWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: cancel and release every worker, then return
                                // null.
                                if (colorBufferedImageShortWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorBufferedImageShortWorkers[k] != null) {
                                            if (!colorBufferedImageShortWorkers[k].isDone()) {
                                                colorBufferedImageShortWorkers[k].cancel(true);
                                            }
                                            colorBufferedImageShortWorkers[k] = null;
                                        }
                                    }
                                    colorBufferedImageShortWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorBufferedImageShortWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // The worker is collected and released; any exception marks the saver
                            // cancelled.
                            colorBufferedImageShortWorkers[j].get();
                            colorBufferedImageShortWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorBufferedImageShortWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After a failure, the still-running colour workers are stopped before
                        // returning.
                        if (isCancelled()) {
                            if (colorBufferedImageShortWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorBufferedImageShortWorkers[k] != null) {
                                        if (!colorBufferedImageShortWorkers[k].isDone()) {
                                            colorBufferedImageShortWorkers[k].cancel(true);
                                        }
                                        colorBufferedImageShortWorkers[k] = null;
                                    }
                                }
                                colorBufferedImageShortWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorBufferedImageShortWorkers = null;
                    fits = new Fits();
                    try {
                        // The 16-bit cube goes into a BITPIX 16 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(shortCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    shortCube = null;
                }
            }
        } else if(dataType == DataBuffer.TYPE_INT){
            // 32-bit integer branch: samples are written as signed ints with a 2^31 BZERO.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : constructing 32-bits INTEGER databuffer..");
            // 32 bit uses an offset.
            offset = toUnsignedInteger; offsetComment = "offset data range to that of unsigned int";
            // BZERO of 2^31 declares the unsigned 32-bit range. It is stored in a double, which
            // holds 2147483648 exactly.
            scaleComment = "scaling to 32bit";
            // Pixel-interleaved int rasters give the flat intData array; other layouts go to the
            // BufferedImage workers.
            if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
                // Pixel interleaved storage mode.
                intDataBuffer = (DataBufferInt) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                // getData() starts at top left and alternates R,G,B.
                intData = intDataBuffer.getData();
                // getData() above returns the DataBufferInt's own backing array, so the workers
                // read the live image.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    intImage = new int[imageHeight][imageWidth];
                    // Edge case: 0 rows gives quotient 0 and remainder 0. The first range [0,0)
                    // already equals the height, so one worker starts with an empty range.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoDataBufferIntWorker reads intData for its rows.
                    ConvertMonoDataBufferIntWorker[] monoDataBufferIntWorkers = new ConvertMonoDataBufferIntWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoDataBufferIntWorkers[i] = new ConvertMonoDataBufferIntWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoDataBufferIntWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 45 gives 5 + 29.25 = 34.25, truncated to
                        // 34.
                        while (!monoDataBufferIntWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt during the sleep: cancel the unfinished workers, clear
                                // the slots and return null.
                                if (monoDataBufferIntWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoDataBufferIntWorkers[k] != null) {
                                            if (!monoDataBufferIntWorkers[k].isDone()) {
                                                monoDataBufferIntWorkers[k].cancel(true);
                                            }
                                            monoDataBufferIntWorkers[k] = null;
                                        }
                                    }
                                    monoDataBufferIntWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoDataBufferIntWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // get() after isDone cannot block. Exceptions route into the cancel
                            // path and the cleanup test below.
                            monoDataBufferIntWorkers[i].get();
                            monoDataBufferIntWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoDataBufferIntWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // A cancelled saver stops here, before intImage is turned into an HDU.
                        if (isCancelled()) {
                            if (monoDataBufferIntWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoDataBufferIntWorkers[k] != null) {
                                        if (!monoDataBufferIntWorkers[k].isDone()) {
                                            monoDataBufferIntWorkers[k].cancel(true);
                                        }
                                        monoDataBufferIntWorkers[k] = null;
                                    }
                                }
                                monoDataBufferIntWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoDataBufferIntWorkers = null;
                    fits = new Fits();
                    try {
                        // An int[][] becomes a BITPIX 32 image, width as NAXIS1 and height as
                        // NAXIS2.
                        BasicHDU<?> fitsData = Fits.makeHDU(intImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    intImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    intCube = new int[bandCount][imageHeight][imageWidth];
                    // Split example: 2000 rows on 16 cores gives quotient 125 and remainder 0, so
                    // there are sixteen ranges of 125 rows.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorDataBufferIntWorker per range; each reads intData and fills all bands
                    // of its rows in intCube.
                    ColorDataBufferIntWorker[] colorDataBufferIntWorkers = new ColorDataBufferIntWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorDataBufferIntWorkers[j] = new ColorDataBufferIntWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorDataBufferIntWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 15 gives 5 + 9.75 = 14.75, truncated to
                        // 14.
                        while (!colorDataBufferIntWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: all colour workers still running are cancelled
                                // and the save ends with null.
                                if (colorDataBufferIntWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorDataBufferIntWorkers[k] != null) {
                                            if (!colorDataBufferIntWorkers[k].isDone()) {
                                                colorDataBufferIntWorkers[k].cancel(true);
                                            }
                                            colorDataBufferIntWorkers[k] = null;
                                        }
                                    }
                                    colorDataBufferIntWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorDataBufferIntWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Successful workers are released as they are collected, in index
                            // order.
                            colorDataBufferIntWorkers[j].get();
                            colorDataBufferIntWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorDataBufferIntWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // On cancellation, the later workers are stopped even though this one may
                        // have finished.
                        if (isCancelled()) {
                            if (colorDataBufferIntWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorDataBufferIntWorkers[k] != null) {
                                        if (!colorDataBufferIntWorkers[k].isDone()) {
                                            colorDataBufferIntWorkers[k].cancel(true);
                                        }
                                        colorDataBufferIntWorkers[k] = null;
                                    }
                                }
                                colorDataBufferIntWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorDataBufferIntWorkers = null;
                    fits = new Fits();
                    try {
                        // The int cube becomes a BITPIX 32 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(intCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    intCube = null;
                }
            } else {
                // Other storage mode.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    intImage = new int[imageHeight][imageWidth];
                    // Split example: 11 rows on 6 cores gives quotient 1 and remainder 5, so the
                    // ranges are [0,2), [2,4), [4,6), [6,8), [8,10) and [10,11).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoBufferedImageIntWorker handles sample models without a flat
                    // array, reading through the image held by this saver.
                    ConvertMonoBufferedImageIntWorker[] monoBufferedImageIntWorkers = new ConvertMonoBufferedImageIntWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoBufferedImageIntWorkers[i] = new ConvertMonoBufferedImageIntWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoBufferedImageIntWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 35 gives 5 + 22.75 = 27.75, truncated to
                        // 27.
                        while (!monoBufferedImageIntWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // An interrupt ends the save here; later workers are cancelled
                                // before they are awaited.
                                if (monoBufferedImageIntWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoBufferedImageIntWorkers[k] != null) {
                                            if (!monoBufferedImageIntWorkers[k].isDone()) {
                                                monoBufferedImageIntWorkers[k].cancel(true);
                                            }
                                            monoBufferedImageIntWorkers[k] = null;
                                        }
                                    }
                                    monoBufferedImageIntWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoBufferedImageIntWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // The worker's outcome decides whether the loop goes on or the saver
                            // is cancelled.
                            monoBufferedImageIntWorkers[i].get();
                            monoBufferedImageIntWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoBufferedImageIntWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cleanup after a failure: running workers are cancelled and every slot is
                        // cleared.
                        if (isCancelled()) {
                            if (monoBufferedImageIntWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoBufferedImageIntWorkers[k] != null) {
                                        if (!monoBufferedImageIntWorkers[k].isDone()) {
                                            monoBufferedImageIntWorkers[k].cancel(true);
                                        }
                                        monoBufferedImageIntWorkers[k] = null;
                                    }
                                }
                                monoBufferedImageIntWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoBufferedImageIntWorkers = null;
                    fits = new Fits();
                    try {
                        // Same BITPIX 32 two-axis HDU as the interleaved mono path.
                        BasicHDU<?> fitsData = Fits.makeHDU(intImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    intImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    intCube = new int[bandCount][imageHeight][imageWidth];
                    // Split example: 6 rows on 4 cores gives quotient 1 and remainder 2, so the
                    // ranges are [0,2), [2,4), [4,5) and [5,6).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorBufferedImageIntWorker per range; each covers every band for its rows.
                    ColorBufferedImageIntWorker[] colorBufferedImageIntWorkers = new ColorBufferedImageIntWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorBufferedImageIntWorkers[j] = new ColorBufferedImageIntWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorBufferedImageIntWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 55 gives 5 + 35.75 = 40.75, truncated to
                        // 40.
                        while (!colorBufferedImageIntWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: every worker still set is cancelled if
                                // unfinished and then released.
                                if (colorBufferedImageIntWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorBufferedImageIntWorkers[k] != null) {
                                            if (!colorBufferedImageIntWorkers[k].isDone()) {
                                                colorBufferedImageIntWorkers[k].cancel(true);
                                            }
                                            colorBufferedImageIntWorkers[k] = null;
                                        }
                                    }
                                    colorBufferedImageIntWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorBufferedImageIntWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Collected workers are released one by one; any exception cancels the
                            // saver.
                            colorBufferedImageIntWorkers[j].get();
                            colorBufferedImageIntWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorBufferedImageIntWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cancellation stops all remaining colour workers, and the method returns
                        // without a file.
                        if (isCancelled()) {
                            if (colorBufferedImageIntWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorBufferedImageIntWorkers[k] != null) {
                                        if (!colorBufferedImageIntWorkers[k].isDone()) {
                                            colorBufferedImageIntWorkers[k].cancel(true);
                                        }
                                        colorBufferedImageIntWorkers[k] = null;
                                    }
                                }
                                colorBufferedImageIntWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorBufferedImageIntWorkers = null;
                    fits = new Fits();
                    try {
                        // The cube becomes a BITPIX 32 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(intCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    intCube = null;
                }
            }
        } else if (dataType == DataBuffer.TYPE_FLOAT){
            // 32-bit float branch: the samples are written as IEEE floats.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : constructing 32-bits FLOAT databuffer..");
            // Float uses no offset.
            offsetComment = "no offset";
            // offset stays at its initial 0. BSCALE still carries scaleFactor, so a reader
            // multiplies the stored floats by it.
            scaleComment = "scale factor";
            // Pixel-interleaved float rasters give the flat floatData array; other layouts use the
            // BufferedImage workers.
            if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
                // Pixel interleaved storage mode.
                floatDataBuffer = (DataBufferFloat) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                // getData() starts at top left and alternates R,G,B.
                floatData = floatDataBuffer.getData();
                // floatData is the DataBufferFloat's own array, shared with the image rather than
                // copied.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    floatImage = new float[imageHeight][imageWidth];
                    // Split example: 100 rows on 8 cores gives quotient 12 and remainder 4, so
                    // four ranges of 13 rows and four of 12 end at 13, 26, 39, 52, 64, 76, 88 and
                    // 100.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoDataBufferFloatWorker reads floatData for its row range.
                    ConvertMonoDataBufferFloatWorker[] monoDataBufferFloatWorkers = new ConvertMonoDataBufferFloatWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoDataBufferFloatWorkers[i] = new ConvertMonoDataBufferFloatWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoDataBufferFloatWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 65 gives 5 + 42.25 = 47.25, truncated to
                        // 47.
                        while (!monoDataBufferFloatWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: cancel unfinished workers, clear the slots and
                                // return null.
                                if (monoDataBufferFloatWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoDataBufferFloatWorkers[k] != null) {
                                            if (!monoDataBufferFloatWorkers[k].isDone()) {
                                                monoDataBufferFloatWorkers[k].cancel(true);
                                            }
                                            monoDataBufferFloatWorkers[k] = null;
                                        }
                                    }
                                    monoDataBufferFloatWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoDataBufferFloatWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // get() reports a worker failure as ExecutionException, which shows
                            // the module error dialog before the cancel.
                            monoDataBufferFloatWorkers[i].get();
                            monoDataBufferFloatWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoDataBufferFloatWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // A cancelled saver stops the remaining float workers and returns before
                        // makeHDU.
                        if (isCancelled()) {
                            if (monoDataBufferFloatWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoDataBufferFloatWorkers[k] != null) {
                                        if (!monoDataBufferFloatWorkers[k].isDone()) {
                                            monoDataBufferFloatWorkers[k].cancel(true);
                                        }
                                        monoDataBufferFloatWorkers[k] = null;
                                    }
                                }
                                monoDataBufferFloatWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoDataBufferFloatWorkers = null;
                    fits = new Fits();
                    try {
                        // A float[][] becomes a BITPIX -32 image, the FITS code for 32-bit IEEE
                        // floating point.
                        BasicHDU<?> fitsData = Fits.makeHDU(floatImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    floatImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    floatCube = new float[bandCount][imageHeight][imageWidth];
                    // Split example: 2 rows on 3 cores gives quotient 0 and remainder 2. The loop
                    // stops after [0,1) and [1,2), so two workers start.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorDataBufferFloatWorker per range; each fills all bands of its rows in
                    // floatCube.
                    ColorDataBufferFloatWorker[] colorDataBufferFloatWorkers = new ColorDataBufferFloatWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorDataBufferFloatWorkers[j] = new ColorDataBufferFloatWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorDataBufferFloatWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 70 gives 5 + 45.5 = 50.5, truncated to 50.
                        while (!colorDataBufferFloatWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: all workers still pending are cancelled and the
                                // save is abandoned.
                                if (colorDataBufferFloatWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorDataBufferFloatWorkers[k] != null) {
                                            if (!colorDataBufferFloatWorkers[k].isDone()) {
                                                colorDataBufferFloatWorkers[k].cancel(true);
                                            }
                                            colorDataBufferFloatWorkers[k] = null;
                                        }
                                    }
                                    colorDataBufferFloatWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorDataBufferFloatWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Collected workers are released; exceptions cancel the saver for the
                            // cleanup test.
                            colorDataBufferFloatWorkers[j].get();
                            colorDataBufferFloatWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorDataBufferFloatWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After a failure, the colour workers still running are stopped before
                        // returning null.
                        if (isCancelled()) {
                            if (colorDataBufferFloatWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorDataBufferFloatWorkers[k] != null) {
                                        if (!colorDataBufferFloatWorkers[k].isDone()) {
                                            colorDataBufferFloatWorkers[k].cancel(true);
                                        }
                                        colorDataBufferFloatWorkers[k] = null;
                                    }
                                }
                                colorDataBufferFloatWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorDataBufferFloatWorkers = null;
                    fits = new Fits();
                    try {
                        // The float cube becomes a BITPIX -32 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(floatCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    floatCube = null;
                }
            } else {
                // Other storage mode.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    floatImage = new float[imageHeight][imageWidth];
                    // Split example: 1000 rows on 7 cores gives quotient 142 and remainder 6, so
                    // six ranges of 143 rows and one of 142, since 858 + 142 = 1000.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // MonoBufferedImageFloatWorker handles sample models without a flat array,
                    // reading through this saver's image.
                    MonoBufferedImageFloatWorker[] monoBufferedImageFloatWorkers = new MonoBufferedImageFloatWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoBufferedImageFloatWorkers[i] = new MonoBufferedImageFloatWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoBufferedImageFloatWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 85 gives 5 + 55.25 = 60.25, truncated to
                        // 60.
                        while (!monoBufferedImageFloatWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: stop and release every worker, then return null.
                                if (monoBufferedImageFloatWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoBufferedImageFloatWorkers[k] != null) {
                                            if (!monoBufferedImageFloatWorkers[k].isDone()) {
                                                monoBufferedImageFloatWorkers[k].cancel(true);
                                            }
                                            monoBufferedImageFloatWorkers[k] = null;
                                        }
                                    }
                                    monoBufferedImageFloatWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoBufferedImageFloatWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // The worker's outcome decides whether the wait moves on to the next
                            // worker.
                            monoBufferedImageFloatWorkers[i].get();
                            monoBufferedImageFloatWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("MonoBufferedImageFloatWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cancellation ends the save; workers not yet finished are cancelled.
                        if (isCancelled()) {
                            if (monoBufferedImageFloatWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoBufferedImageFloatWorkers[k] != null) {
                                        if (!monoBufferedImageFloatWorkers[k].isDone()) {
                                            monoBufferedImageFloatWorkers[k].cancel(true);
                                        }
                                        monoBufferedImageFloatWorkers[k] = null;
                                    }
                                }
                                monoBufferedImageFloatWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoBufferedImageFloatWorkers = null;
                    fits = new Fits();
                    try {
                        // Same BITPIX -32 two-axis HDU as the interleaved mono path.
                        BasicHDU<?> fitsData = Fits.makeHDU(floatImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    floatImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    floatCube = new float[bandCount][imageHeight][imageWidth];
                    // Split example: 15 rows on 15 cores gives quotient 1 and remainder 0, so each
                    // worker gets a single row.
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorBufferedImageFloatWorker per range; each covers every band for its
                    // rows.
                    ColorBufferedImageFloatWorker[] colorBufferedImageFloatWorkers = new ColorBufferedImageFloatWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorBufferedImageFloatWorkers[j] = new ColorBufferedImageFloatWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorBufferedImageFloatWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 95 gives 5 + 61.75 = 66.75, truncated to
                        // 66.
                        while (!colorBufferedImageFloatWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: unfinished colour workers are cancelled, then
                                // null is returned.
                                if (colorBufferedImageFloatWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorBufferedImageFloatWorkers[k] != null) {
                                            if (!colorBufferedImageFloatWorkers[k].isDone()) {
                                                colorBufferedImageFloatWorkers[k].cancel(true);
                                            }
                                            colorBufferedImageFloatWorkers[k] = null;
                                        }
                                    }
                                    colorBufferedImageFloatWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorBufferedImageFloatWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Collected workers are released one by one; exceptions cancel the
                            // saver.
                            colorBufferedImageFloatWorkers[j].get();
                            colorBufferedImageFloatWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorBufferedImageFloatWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After any failure, the remaining colour workers are stopped and no file
                        // is written.
                        if (isCancelled()) {
                            if (colorBufferedImageFloatWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorBufferedImageFloatWorkers[k] != null) {
                                        if (!colorBufferedImageFloatWorkers[k].isDone()) {
                                            colorBufferedImageFloatWorkers[k].cancel(true);
                                        }
                                        colorBufferedImageFloatWorkers[k] = null;
                                    }
                                }
                                colorBufferedImageFloatWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorBufferedImageFloatWorkers = null;
                    fits = new Fits();
                    try {
                        // The float cube becomes a BITPIX -32 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(floatCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    floatCube = null;
                }
            }
        } else if (dataType == DataBuffer.TYPE_DOUBLE){
            // 64-bit double branch: samples are written as IEEE doubles.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : constructing 64-bits DOUBLE databuffer..");
            // Double uses no offset.
            offsetComment = "no offset";
            // As with float, offset stays 0 and only BSCALE records scaleFactor.
            scaleComment = "scale factor";
            // Pixel-interleaved double rasters give the flat doubleData array; other layouts use
            // the BufferedImage workers.
            if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
                // Pixel interleaved storage mode.
                doubleDataBuffer = (DataBufferDouble) ((BufferedImage) frameData[1]).getRaster().getDataBuffer();
                // getData() starts at top left and alternates R,G,B.
                doubleData = doubleDataBuffer.getData();
                // doubleData is the DataBufferDouble's own array, so the workers read the live
                // image.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    doubleImage = new double[imageHeight][imageWidth];
                    // Split example: 8 rows on 3 cores gives quotient 2 and remainder 2, so the
                    // ranges are [0,3), [3,6) and [6,8).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ConvertMonoDataBufferDoubleWorker reads doubleData for its row range.
                    ConvertMonoDataBufferDoubleWorker[] monoDataBufferDoubleWorkers = new ConvertMonoDataBufferDoubleWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoDataBufferDoubleWorkers[i] = new ConvertMonoDataBufferDoubleWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoDataBufferDoubleWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 5 gives 5 + 3.25 = 8.25, truncated to 8.
                        while (!monoDataBufferDoubleWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: unfinished workers are cancelled and all slots
                                // cleared before returning null.
                                if (monoDataBufferDoubleWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoDataBufferDoubleWorkers[k] != null) {
                                            if (!monoDataBufferDoubleWorkers[k].isDone()) {
                                                monoDataBufferDoubleWorkers[k].cancel(true);
                                            }
                                            monoDataBufferDoubleWorkers[k] = null;
                                        }
                                    }
                                    monoDataBufferDoubleWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoDataBufferDoubleWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // get() after isDone returns at once or rethrows the worker's failure.
                            monoDataBufferDoubleWorkers[i].get();
                            monoDataBufferDoubleWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ConvertMonoDataBufferDoubleWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // A cancelled saver stops the remaining workers and returns before
                        // makeHDU.
                        if (isCancelled()) {
                            if (monoDataBufferDoubleWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoDataBufferDoubleWorkers[k] != null) {
                                        if (!monoDataBufferDoubleWorkers[k].isDone()) {
                                            monoDataBufferDoubleWorkers[k].cancel(true);
                                        }
                                        monoDataBufferDoubleWorkers[k] = null;
                                    }
                                }
                                monoDataBufferDoubleWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoDataBufferDoubleWorkers = null;
                    fits = new Fits();
                    try {
                        // A double[][] becomes a BITPIX -64 image, the FITS code for 64-bit IEEE
                        // floating point.
                        BasicHDU<?> fitsData = Fits.makeHDU(doubleImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    doubleImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    doubleCube = new double[bandCount][imageHeight][imageWidth];
                    // Split example: 20 rows on 6 cores gives quotient 3 and remainder 2, so the
                    // ranges are [0,4), [4,8), [8,11), [11,14), [14,17) and [17,20).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorDataBufferDoubleWorker per range; each fills all bands of its rows in
                    // doubleCube.
                    ColorDataBufferDoubleWorker[] colorDataBufferDoubleWorkers = new ColorDataBufferDoubleWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorDataBufferDoubleWorkers[j] = new ColorDataBufferDoubleWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorDataBufferDoubleWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 20 gives 5 + 13 = 18.
                        while (!colorDataBufferDoubleWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: cancel every worker still running and return
                                // null.
                                if (colorDataBufferDoubleWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorDataBufferDoubleWorkers[k] != null) {
                                            if (!colorDataBufferDoubleWorkers[k].isDone()) {
                                                colorDataBufferDoubleWorkers[k].cancel(true);
                                            }
                                            colorDataBufferDoubleWorkers[k] = null;
                                        }
                                    }
                                    colorDataBufferDoubleWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorDataBufferDoubleWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Collected workers are released; any exception cancels the saver.
                            colorDataBufferDoubleWorkers[j].get();
                            colorDataBufferDoubleWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorDataBufferDoubleWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After a failure, the later colour workers are stopped even if they
                        // already finished.
                        if (isCancelled()) {
                            if (colorDataBufferDoubleWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorDataBufferDoubleWorkers[k] != null) {
                                        if (!colorDataBufferDoubleWorkers[k].isDone()) {
                                            colorDataBufferDoubleWorkers[k].cancel(true);
                                        }
                                        colorDataBufferDoubleWorkers[k] = null;
                                    }
                                }
                                colorDataBufferDoubleWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorDataBufferDoubleWorkers = null;
                    fits = new Fits();
                    try {
                        // The double cube becomes a BITPIX -64 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(doubleCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    doubleCube = null;
                }
            } else {
                // Other storage mode.
                if (bandCount == 1) {
                    // Greyscale image, save as 2D/mono image.
                    doubleImage = new double[imageHeight][imageWidth];
                    // Split example: 31 rows on 5 cores gives quotient 6 and remainder 1, so the
                    // ranges are [0,7), [7,13), [13,19), [19,25) and [25,31).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // MonoBufferedImageDoubleWorker handles sample models without a flat array,
                    // reading through this saver's image.
                    MonoBufferedImageDoubleWorker[] monoBufferedImageDoubleWorkers = new MonoBufferedImageDoubleWorker[activeCores];
                    for (int i = 0; i < activeCores; i++) {
                        monoBufferedImageDoubleWorkers[i] = new MonoBufferedImageDoubleWorker(this, scanBoundaries[i][0], scanBoundaries[i][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(monoBufferedImageDoubleWorkers[i]);
                    }
                    for (int i = 0; i < activeCores; i++) {
                        // Progress example: worker 0 at 30 gives 5 + 19.5 = 24.5, truncated to 24.
                        while (!monoBufferedImageDoubleWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: stop and release all workers, then return null.
                                if (monoBufferedImageDoubleWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (monoBufferedImageDoubleWorkers[k] != null) {
                                            if (!monoBufferedImageDoubleWorkers[k].isDone()) {
                                                monoBufferedImageDoubleWorkers[k].cancel(true);
                                            }
                                            monoBufferedImageDoubleWorkers[k] = null;
                                        }
                                    }
                                    monoBufferedImageDoubleWorkers = null;
                                }
                                return null;
                            }
                            if (i == 0) setProgress((int) (5 + monoBufferedImageDoubleWorkers[i].getProgress() * 0.65));
                        }
                        try {
                            // The worker's outcome decides whether waiting continues or the save
                            // is cancelled.
                            monoBufferedImageDoubleWorkers[i].get();
                            monoBufferedImageDoubleWorkers[i] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("MonoBufferedImageDoubleWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // Cancellation stops the remaining workers; doubleImage never reaches
                        // makeHDU.
                        if (isCancelled()) {
                            if (monoBufferedImageDoubleWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (monoBufferedImageDoubleWorkers[k] != null) {
                                        if (!monoBufferedImageDoubleWorkers[k].isDone()) {
                                            monoBufferedImageDoubleWorkers[k].cancel(true);
                                        }
                                        monoBufferedImageDoubleWorkers[k] = null;
                                    }
                                }
                                monoBufferedImageDoubleWorkers = null;
                            }
                            return null;
                        }
                    }
                    monoBufferedImageDoubleWorkers = null;
                    fits = new Fits();
                    try {
                        // Same BITPIX -64 two-axis HDU as the interleaved mono path.
                        BasicHDU<?> fitsData = Fits.makeHDU(doubleImage);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    doubleImage = null;
                } else {
                    // Color image, save as 3D Cube.
                    // First channel R, then G, then B.
                    doubleCube = new double[bandCount][imageHeight][imageWidth];
                    // Split example: 50 rows on 7 cores gives quotient 7 and remainder 1, so the
                    // ranges are [0,8), [8,15), [15,22), [22,29), [29,36), [36,43) and [43,50).
                    int quotient = imageHeight / nrCores;
                    int remainder = imageHeight % nrCores;
                    int[][] scanBoundaries = new int[nrCores][2];
                    int activeCores = 1;
                    for (int i = 0; i < nrCores; i++) {
                        if (i == 0) scanBoundaries[i][0] = 0;
                        else scanBoundaries[i][0] = scanBoundaries[i - 1][1];
                        if (remainder > 0) {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient + 1;
                            remainder--;
                        } else {
                            scanBoundaries[i][1] = scanBoundaries[i][0] + quotient;
                        }
                        if (scanBoundaries[i][1] == imageHeight) {
                            activeCores = i + 1;
                            break;
                        }
                    }
                    // ColorBufferedImageDoubleWorker per range; each covers every band for its
                    // rows.
                    ColorBufferedImageDoubleWorker[] colorBufferedImageDoubleWorkers = new ColorBufferedImageDoubleWorker[activeCores];
                    for (int j = 0; j < activeCores; j++) {
                        colorBufferedImageDoubleWorkers[j] = new ColorBufferedImageDoubleWorker(this, scanBoundaries[j][0], scanBoundaries[j][1]);
                        AstroPixelProcessor.tertiaryExecutor.submit(colorBufferedImageDoubleWorkers[j]);
                    }
                    for (int j = 0; j < activeCores; j++) {
                        // Progress example: worker 0 at 50 gives 5 + 32.5 = 37.5, truncated to 37.
                        while (!colorBufferedImageDoubleWorkers[j].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException exc) {
                                // Interrupt path: cancel unfinished colour workers and return
                                // null.
                                if (colorBufferedImageDoubleWorkers != null) {
                                    for (int k = 0; k < activeCores; k++) {
                                        if (colorBufferedImageDoubleWorkers[k] != null) {
                                            if (!colorBufferedImageDoubleWorkers[k].isDone()) {
                                                colorBufferedImageDoubleWorkers[k].cancel(true);
                                            }
                                            colorBufferedImageDoubleWorkers[k] = null;
                                        }
                                    }
                                    colorBufferedImageDoubleWorkers = null;
                                }
                                return null;
                            }
                            if (j == 0) setProgress((int) (5 + colorBufferedImageDoubleWorkers[j].getProgress() * 0.65));
                        }
                        try {
                            // Collected workers are released one by one; exceptions cancel the
                            // saver.
                            colorBufferedImageDoubleWorkers[j].get();
                            colorBufferedImageDoubleWorkers[j] = null;
                        } catch (InterruptedException exc) {
                            cancel(true);
                        } catch (ExecutionException exc) {
                            ModuleErrorDialog.showModuleError(exc, new String("ColorBufferedImageDoubleWorker"));
                            cancel(true);
                        } catch (CancellationException exc) {
                            cancel(true);
                        }
                        // After any failure, the remaining colour workers are stopped and no file
                        // is written.
                        if (isCancelled()) {
                            if (colorBufferedImageDoubleWorkers != null) {
                                for (int k = 0; k < activeCores; k++) {
                                    if (colorBufferedImageDoubleWorkers[k] != null) {
                                        if (!colorBufferedImageDoubleWorkers[k].isDone()) {
                                            colorBufferedImageDoubleWorkers[k].cancel(true);
                                        }
                                        colorBufferedImageDoubleWorkers[k] = null;
                                    }
                                }
                                colorBufferedImageDoubleWorkers = null;
                            }
                            return null;
                        }
                    }
                    colorBufferedImageDoubleWorkers = null;
                    fits = new Fits();
                    try {
                        // The double cube becomes a BITPIX -64 three-axis HDU.
                        BasicHDU<?> fitsData = Fits.makeHDU(doubleCube);
                        fits.addHDU(fitsData);
                    } catch (FitsException exc) {
                        FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
                        cancel(true);
                        return null;
                    }
                    doubleCube = null;
                }
            }
        }

        // Release the conversion buffers.
        byteDataBuffer = null;
        // Cleared whichever branch ran. The branches already dropped their targets; these lines
        // also drop the raster buffers and flat arrays, which are the image's own storage.
        byteCube = null;
        byteImage = null;
        byteData = null;
        ushortDataBuffer = null;
        shortDataBuffer = null;
        shortCube = null;
        shortImage = null;
        shortData = null;
        intDataBuffer = null;
        intCube = null;
        intImage = null;
        intData = null;
        floatDataBuffer = null;
        floatCube = null;
        floatImage = null;
        floatData = null;
        doubleDataBuffer = null;
        doubleCube = null;
        doubleImage = null;
        doubleData = null;

        // A cancellation raised during conversion ends the save here, before any header work.
        if (isCancelled()) return null;
        setProgress(Math.min(70, 100));
        try {
            // read() on this in-memory Fits gives the HDUs added above, so index 0 is the image
            // HDU and every keyword below goes into its header.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : creating FITS HEADER...");
            // Header of the primary HDU holding the image data.
            Header header = fits.read()[0].getHeader();

            // BSCALE/BZERO are not written for bad pixel maps.
            if(!frameType.equals(AstroPixelProcessor.frameTypes[6])){
                // A reader computes physical = BZERO + BSCALE × stored. For 16-bit data with scale
                // 1, stored -32768 reads as 0 and stored 32767 as 65535.
                header.addValue("BSCALE", scaleFactor, scaleComment);
                header.addValue("BZERO", offset, offsetComment);
            }
            // Store date/time in UTC. localizedBy(Locale.ENGLISH): month in English.
            String fileCreationDateComment = "creation date of " + frameType;
            // One Instant feeds both formatters, so the date and time come from the same moment
            // and cannot straddle midnight. substring(0, 10) keeps the ten yyyy-MM-dd characters,
            // and joining with T gives yyyy-MM-ddTHH:mm:ss, the form FITS uses for DATE.
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH).withZone(ZoneId.of("Z")).localizedBy(Locale.ENGLISH);
            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.of("Z")).localizedBy(Locale.ENGLISH);
            Instant now = Instant.now();
            String fileCreationDate = dateFormatter.format(now).substring(0, 10) + "T" + timeFormatter.format(now);    // ISO standard.
            dateFormatter = null; timeFormatter = null; now = null;
            header.addValue("DATE", fileCreationDate, fileCreationDateComment);
            fileCreationDate = null;

            String dateObservationComment = "observation date of " + frameType;
            // A value longer than 11 characters is read as a date and a time: the first ten
            // characters get ':' replaced by '-', then T, then characters 11 to 18, so YYYY:MM:DD
            // hh:mm:ss becomes YYYY-MM-DDThh:mm:ss. Such values need at least 19 characters, or
            // substring throws into the catch-all handler. Shorter values are written unchanged.
            if(observationDate != null) {
                if(observationDate.length() > 11) {
                    header.addValue("DATE-OBS", (observationDate.substring(0, 10)).replace(":", "-") + "T" + observationDate.substring(11, 19), dateObservationComment);
                } else {
                    header.addValue("DATE-OBS", observationDate, dateObservationComment);
                }
            }
            if (isCancelled()) return null;
            setProgress(Math.min(71, 100));

            // Software.
            header.addValue("SOFTWARE", "Astro Pixel Processor by Example Imaging Labs", "software");
            header.addValue("VERSION", "2.0.0-beta49", "Astro Pixel Processor version");
            // Type of frame.
            if (frameType != null) {
                // Types 4 and 10 are recorded in IMAGETYP as frameTypes[0] upper-cased rather than
                // under their own name; their own name still goes into FRAME or INTEGRAT below.
                if (frameType.equals(AstroPixelProcessor.frameTypes[4]) || frameType.equals(AstroPixelProcessor.frameTypes[10]))  {
                    header.addValue("IMAGETYP", AstroPixelProcessor.frameTypes[0].toUpperCase(), "Type of frame");
                } else {
                    header.addValue("IMAGETYP", frameType.toUpperCase(), "Type of frame");
                }
            }
            // CALLIGHT depends only on this string match, independent of the CALFRAME chain that
            // follows.
            if(frameType.equals(CalibrationParams.calibratedLightString)){
                header.addValue("CALLIGHT", frameType, "calibrated light frame");
            }
            // The else-if chain stops at the first match, so at most one of CALFRAME and INTEGRAT
            // is written. The bad pixel map comment embeds the instrument, which reads "null" if
            // none was given.
            if(frameType.equals(AstroPixelProcessor.frameTypes[7])){
                header.addValue("CALFRAME", frameType, "master flat frame");
            } else if(frameType.equals(AstroPixelProcessor.frameTypes[8])){
                header.addValue("CALFRAME", frameType, "master dark frame");
            } else if(frameType.equals(AstroPixelProcessor.frameTypes[12])){
                header.addValue("CALFRAME", frameType, "master dark flat frame");
            } else if(frameType.equals(AstroPixelProcessor.frameTypes[9])){
                header.addValue("CALFRAME", frameType, "master bias frame");
            } else if(frameType.equals(AstroPixelProcessor.frameTypes[10])){
                header.addValue("INTEGRAT", frameType, "integration of light frames");
            } else if(frameType.equals(AstroPixelProcessor.frameTypes[6])){
                String bpmDescription = "bad pixel map for instrument " + this.instrument;
                header.addValue("CALFRAME", frameType, bpmDescription);
            }
            // FRAME, REJ-MAP, NOR-MAP and WEI-MAP sit outside the chain; each is tied to a single
            // frameTypes entry (4, 13, 14 and 15).
            if(frameType.equals(AstroPixelProcessor.frameTypes[4])){
                header.addValue("FRAME", frameType, "frame was processed by Astro Pixel Processor");
            }
            if(frameType.equals(AstroPixelProcessor.frameTypes[13])){
                header.addValue("REJ-MAP", frameType, "rejection map of integration process");
            }
            if(frameType.equals(AstroPixelProcessor.frameTypes[14])){
                header.addValue("NOR-MAP", frameType, "normalization map of integration process");
            }
            if(frameType.equals(AstroPixelProcessor.frameTypes[15])){
                header.addValue("WEI-MAP", frameType, "weight map of integration process");
            }
            // Instrument and color filter array pattern.
            if(this.instrument != null) header.addValue("INSTRUME", this.instrument, "instrument name");
            // INSTRUME above is skipped when instrument is null. cfaPattern must be non-null
            // because equals is called on it; an empty string falls back to defaultCfaPattern,
            // which is written as it is.
            String cfaComment = "Color Filter Array pattern";                   // comment
            String cfaValue = "";
            // A real cfa pattern takes precedence over the default one.
            if(!this.cfaPattern.equals("")) cfaValue = this.cfaPattern;          // value
            else cfaValue = this.defaultCfaPattern;
            // CFAIMAGE: The 'CFAIMAGE' Primary header Card contains the color filter array (CFA) pattern (filter colors and
            //           order) for a one chip color image. Valid CFA patterns are: 'RGGB', 'GRBG', 'GBRG', 'BGGR'.
            header.addValue("CFAIMAGE", cfaValue, cfaComment);
            // ROWORDER: Row orders are designated as 'TOP-DOWN' (Data[0,0] is NW/TopLeft) or 'BOTTOM-UP' (Data[0,0] is SW/BottomLeft).
            header.addValue("ROWORDER", "TOP-DOWN", "Order of pixel rows stored in the image array");
            // Last cancellation check before the variable-length keyword groups; progress stays at
            // 71 until the session keywords are done.
            if (isCancelled()) return null;

            // Notes.
            String note = "NOTE-";
            // NOTE-n keywords are numbered by this counter in the order they are added, so their
            // numbers shift with the data present. With integration metadata the marker is NOTE-1
            // and the eight noise-reduction notes are NOTE-2 to NOTE-9; without it they are NOTE-1
            // to NOTE-8.
            int noteNr = 1;

            // Integration parameters.
            if(integrationMetadata != null){
                // The marker takes NOTE-1 whenever integration metadata exists, because no note
                // comes before it.
                header.addValue(note + noteNr++, "INTEGRATION METADATA", "");
            }

            // Exposure time rounded to 5 decimals.
            header.addValue("EXPTIME", FitsValueSanitizer.sanitize(Math.round(this.exposureTime * 100000d) / 100000d, "EXPTIME"), "exposure time (s)");
            // EXPTIME on the line above is written for every type; GAIN is skipped for
            // frameTypes[10]. Both are rounded to five decimals before sanitizing: 0.1234567 ×
            // 100000 = 12345.67, rounded to 12346, divided back gives 0.12346.
            if(!frameType.equals(AstroPixelProcessor.frameTypes[10])){
                // GAIN rounded to 5 decimals.
                header.addValue("GAIN", FitsValueSanitizer.sanitize(Math.round(this.gain * 100000d) / 100000d, "GAIN"), "gain or ISO depending on instrument");
            }

            // NUMFRAME comes from column 4 of the first row, rounded to the nearest int: 23.6
            // gives 24.
            if(noiseReductions != null) {
                header.addValue("NUMFRAME", (int)Math.round(noiseReductions[0][4]), "number of frames used in this integration");
            }

            // Basic data.
            // BG background.
            if(this.backgroundEstimates != null){
                // One BG-n per entry, numbered from 1. Each value is sanitized with its keyword,
                // stored back into the caller's array, then written with a precision argument of
                // 10.
                for(int i=0; i<this.backgroundEstimates.length; i++) {
                    String comment = "background estimate of channel " + (i+1);
                    String number = "BG-" + (i+1);
                    this.backgroundEstimates[i] = FitsValueSanitizer.sanitize(this.backgroundEstimates[i], number);
                    header.addValue(number, this.backgroundEstimates[i], 10, comment);
                    comment = null;
                }
            }

            // Dispersion and noise.
            if(this.dispersions != null){
                // SCALE-n carries the dispersion of channel n: a three-entry array gives SCALE-1
                // to SCALE-3. masterFlatStatistics later writes SCALE plus a label with no hyphen,
                // which is a separate keyword.
                for(int i=0; i<this.dispersions.length; i++) {
                    String comment = "dispersion of channel " + (i+1);
                    String number = "SCALE-" + (i+1);
                    this.dispersions[i] = FitsValueSanitizer.sanitize(this.dispersions[i], number);
                    header.addValue(number, this.dispersions[i], 10, comment);
                }
            }
            // NOISE-n, with a hyphen, is kept apart from the NOISE plus label keywords of the
            // master statistics below.
            if(this.noiseLevels != null){
                for(int i=0; i<this.noiseLevels.length; i++) {
                    String comment = "noise level of channel " + (i+1);
                    String number = "NOISE-" + (i+1);
                    this.noiseLevels[i] = FitsValueSanitizer.sanitize(this.noiseLevels[i], number);
                    header.addValue(number, this.noiseLevels[i], 10, comment);
                }
            }
            // SNR-n per channel, sanitized and stored back like the groups above.
            if(this.snrValues != null){
                for(int i=0; i<this.snrValues.length; i++) {
                    String comment = "Signal to Noise Ratio of channel " + (i+1);
                    String number = "SNR-" + (i+1);
                    this.snrValues[i] = FitsValueSanitizer.sanitize(this.snrValues[i], number);
                    header.addValue(number, this.snrValues[i], 10, comment);
                }
            }

            // The eight explanatory notes come first, then the per-channel values, so a reader
            // finds the definitions before the numbers.
            if(noiseReductions != null) {
                // realized
                header.addValue(note + noteNr++,  "NR = Noise Reduction", "");
                header.addValue(note + noteNr++,  "medNR = noise in median frame / noise in integration", "");
                header.addValue(note + noteNr++,  "refNR = noise in reference frame / noise in integration", "");
                // ideal
                header.addValue(note + noteNr++,  "ideal noise reduction = square root of number of frames", "");
                header.addValue(note + noteNr++,  "the realized/ideal noise reduction ratio should approach 1 ideally", "");
                // effective
                header.addValue(note + noteNr++,  "the effective noise reduction has a correction for", "");
                header.addValue(note + noteNr++,  "dispersion change between the frame and the integration", "");
                header.addValue(note + noteNr++,  "because dispersion and noise are correlated", "");
                // Median NR realized.
                for(int n=0; n<noiseReductions.length; n++) {
                    // Keywords are grouped by statistic, not by channel: all medNR-n first, then
                    // refNR-n, idNR-n, ratNR-n, medENR-n and refENR-n. This group reads column 0.
                    String comment = "median noise reduction, channel " + (n + 1);
                    String channelIndex = "medNR-" + (n + 1);
                    noiseReductions[n][0] = FitsValueSanitizer.sanitize(noiseReductions[n][0], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][0], 10, comment);
                    comment = null;
                }
                // Reference NR realized.
                for(int n=0; n<noiseReductions.length; n++) {
                    // refNR-n reads column 2 of each row.
                    String comment = "reference noise reduction, channel " + (n + 1);
                    String channelIndex = "refNR-" + (n + 1);
                    noiseReductions[n][2] = FitsValueSanitizer.sanitize(noiseReductions[n][2], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][2], 10, comment);
                    comment = null;
                }
                // Ideal NR.
                for(int n=0; n<noiseReductions.length; n++) {
                    // idNR-n reads column 5.
                    String comment = "ideal noise reduction, channel " + (n + 1);
                    String channelIndex = "idNR-" + (n + 1);
                    noiseReductions[n][5] = FitsValueSanitizer.sanitize(noiseReductions[n][5], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][5], 10, comment);
                    comment = null;
                }
                // NR ratio.
                for(int n=0; n<noiseReductions.length; n++) {
                    // ratNR-n reads column 6, so every row needs at least seven columns.
                    String comment = "realized/ideal noise reduction ratio, channel " + (n + 1);
                    String channelIndex = "ratNR-" + (n + 1);
                    noiseReductions[n][6] = FitsValueSanitizer.sanitize(noiseReductions[n][6], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][6], 10, comment);
                    comment = null;
                }
                // Median ENR.
                for(int n=0; n<noiseReductions.length; n++) {
                    // medENR-n reads column 1.
                    String comment = "effective median noise reduction, channel " + (n + 1);
                    String channelIndex = "medENR-" + (n + 1);
                    noiseReductions[n][1] = FitsValueSanitizer.sanitize( noiseReductions[n][1], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][1], 10, comment);
                    comment = null;
                }
                // Reference ENR.
                for(int n=0; n<noiseReductions.length; n++) {
                    // refENR-n reads column 3; like the other groups, the sanitized value is
                    // written back into the caller's array.
                    String comment = "effective reference noise reduction, channel " + (n + 1);
                    String channelIndex = "refENR-" + (n + 1);
                    noiseReductions[n][3] = FitsValueSanitizer.sanitize(noiseReductions[n][3], channelIndex);
                    header.addValue(channelIndex, noiseReductions[n][3], 10, comment);
                    comment = null;
                }
            }

            // INTEGRAT.
            if(integrationMetadata != null){
                // NORMMODE normalization mode.
                if(integrationMetadata[21] != null){
                    // A slot of the wrong type throws ClassCastException and ends in the catch-all
                    // handler. NORMMODE comes from slot 21.
                    header.addValue("NORMMODE", (String)integrationMetadata[21], "normalization mode");
                }
                // NORMMETH normalization method.
                if(integrationMetadata[0] != null){
                    // NORMMETH comes from slot 0.
                    header.addValue("NORMMETH", (String)integrationMetadata[0], "normalization method");
                }
                // NORMSCAL normalization scale/dispersion calculation.
                if(integrationMetadata[19] != null){
                    // NORMSCAL comes from slot 19.
                    header.addValue("NORMSCAL", (String)integrationMetadata[19], "normalization scale/dispersion calculation");
                }
                // FLATBLUR blur method of masterflat.
                if(integrationMetadata[22] != null){
                    // FLATBLUR comes from slot 22.
                    header.addValue("FLATBLUR", (String)integrationMetadata[22], "blur method of masterflat");
                }
                // NORM-BGN normalization background neutralization.
                if(integrationMetadata[20] != null && ((BufferedImage)frameData[1]).getRaster().getNumBands() > 1){
                    // NORM-BGN is written only when slot 20 is set and the image has more than one
                    // band; mono images never get it.
                    header.addValue("NORM-BGN", (String)integrationMetadata[20], "normalization background neutralization");
                }

                // REFERENCE tag.
                if(integrationMetadata[1] != null){
                    // Long tags are split in lines of maximal 60 characters.
                    String referenceFrameTag = (String)integrationMetadata[1];
                    // FITS header text is limited to printable ASCII, so the tag is cleaned first;
                    // the split below works on the cleaned length.
                    referenceFrameTag = StringSanitizer.replaceNonAscii(referenceFrameTag);
                    // Example: a 130-character tag gives ceil(130 / 60) = 3 pieces. It writes
                    // notes for REF-1 to REF-3 first, then REF-1 with characters 0–59, REF-2 with
                    // 60–119 and REF-3 with the last 10. A tag of exactly 60 characters goes to
                    // the else branch as REFERENC.
                    int tagLength = 60;
                    if(referenceFrameTag.length() > tagLength){
                        // Float division before ceil counts a partial last piece: 121 characters
                        // give ceil(2.0167) = 3.
                        int nrTagLines = (int)Math.ceil((float)referenceFrameTag.length() / tagLength);
                        for(int r=0;r<nrTagLines;r++) {
                            header.addValue(note + noteNr++,  "REF-" + (r + 1) + " tag: used reference frame", "");
                        }
                        for(int r=0; r<nrTagLines; r++) {
                            // Once the remainder fits in 60 characters it is written whole and the
                            // loop ends; for 120 characters this happens on the second piece,
                            // which gets exactly 60.
                            if(referenceFrameTag.length() <= tagLength){
                                header.addValue("REF-" + (r+1), referenceFrameTag, "");
                                break;
                            } else {
                                // Otherwise the first 60 characters are written and the tag is cut
                                // by that much for the next pass.
                                String tagLine = referenceFrameTag.substring(0, tagLength);
                                header.addValue("REF-" + (r + 1), tagLine, "");
                                tagLine = null;
                                referenceFrameTag = referenceFrameTag.substring(tagLength);
                            }
                        }
                        referenceFrameTag = null;
                    } else {
                        // Tags of 60 characters or fewer take one note and a single REFERENC
                        // keyword.
                        header.addValue(note + noteNr++,  "REFERENC tag: used reference frame", "");
                        header.addValue("REFERENC", referenceFrameTag, "");
                        referenceFrameTag = null;
                    }
                }
                // COMPMODE composition mode.
                if(integrationMetadata[2] != null){
                    // COMPMODE comes from slot 2.
                    header.addValue("COMPMODE", (String)integrationMetadata[2], "composition mode");
                }
                // REGMODE registration mode.
                if(integrationMetadata[3] != null){
                    // REGMODE comes from slot 3.
                    header.addValue("REGMODE", (String)integrationMetadata[3], "registration mode");
                }
                // REGMODEL registration model and optical distortion correction.
                if(integrationMetadata[4] != null){
                    // The raw model string from slot 4 is not written. It maps to "calibrated
                    // projective" when it contains calibratedProjective and to "projective"
                    // otherwise. OPT-DC is always written, enabled only when the string contains
                    // undistortionTransformation.
                    String descpription = "registration model";
                    String model = (String)integrationMetadata[4];
                    Boolean distortionCorrection = false;
                    if(model.contains("undistortionTransformation")) distortionCorrection = true;
                    if(model.contains("calibratedProjective")) model = "calibrated projective";
                    else model = "projective";
                    header.addValue("REGMODEL", model, descpription);
                    String descriptionDistortion = "optical distortion correction";
                    if(distortionCorrection) header.addValue("OPT-DC", "enabled", descriptionDistortion);
                    else header.addValue("OPT-DC", "disabled", descriptionDistortion);
                }
                // WEIGHTS integration weights.
                if(integrationMetadata[5] != null){
                    // WEIGHTS comes from slot 5.
                    header.addValue("WEIGHTS", (String)integrationMetadata[5], "integration weights");
                }
                // INT-METH integration method.
                if(integrationMetadata[6] != null){
                    // INT-METH comes from slot 6.
                    header.addValue("INT-METH", (String)integrationMetadata[6], "integration method");
                }
                // OUTL-REJ outlier rejection filter.
                if(integrationMetadata[7] != null){
                    // OUTL-REJ comes from slot 7.
                    header.addValue("OUTL-REJ", (String)integrationMetadata[7], "outlier rejection filter");
                }
                // OUTL-LN outlier rejection with local normalization.
                if(integrationMetadata[8] != null){
                    // OUTL-LN comes from slot 8.
                    header.addValue("OUTL-LN", (String)integrationMetadata[8], "outlier rejection with local normalization");
                }
                // OUTL-DP outlier rejection diffraction protection.
                if(integrationMetadata[9] != null){
                    // OUTL-DP comes from slot 9.
                    header.addValue("OUTL-DP", (String)integrationMetadata[9], "outlier rejection diffraction protection");
                }
                // OUTL-KL outlier rejection kappa low.
                if(integrationMetadata[10] != null){
                    // Casting an Object to float unboxes a Float, so slot 10 must hold a Float;
                    // the 1 is the precision argument passed to the header.
                    header.addValue("OUTL-KL", (float)integrationMetadata[10], 1, "outlier rejection kappa low");
                }
                // OUTL-KH outlier rejection kappa high.
                if(integrationMetadata[11] != null){
                    // OUTL-KH comes from slot 11, also a Float written with precision 1.
                    header.addValue("OUTL-KH", (float)integrationMetadata[11], 1, "outlier rejection kappa high");
                }
                // INT-MODE integration mode.
                if(integrationMetadata[12] != null){
                    // INT-MODE comes from slot 12.
                    header.addValue("INT-MODE", (String)integrationMetadata[12], "integration mode");
                }
                // INTERPOL data interpolation & resampling filter.
                if(integrationMetadata[13] != null){
                    // INTERPOL comes from slot 13.
                    header.addValue("INTERPOL", (String)integrationMetadata[13], "data interpolation & resampling filter");
                }
                // DRZ-DROP drizzle droplet size.
                if(integrationMetadata[14] != null){
                    // DRZ-DROP comes from slot 14, a Float written with precision 2.
                    header.addValue("DRZ-DROP", (float)integrationMetadata[14], 2, "drizzle droplet size");
                }
                // DRZ-KERN drizzle kernel.
                if(integrationMetadata[15] != null){
                    // DRZ-KERN comes from slot 15.
                    header.addValue("DRZ-KERN", (String)integrationMetadata[15], "drizzle kernel");
                }
                // INTSCALE integrate scale.
                if(integrationMetadata[16] != null){
                    // INTSCALE comes from slot 16, a Float written with precision 1.
                    header.addValue("INTSCALE", (float)integrationMetadata[16], 1, "integrate scale");
                }
                // Projection.
                if(integrationMetadata[17] != null){
                    // PROJECT from slot 17 gets its explanatory note first, so the note number
                    // depends on how many notes came before.
                    header.addValue(note + noteNr++,  "PROJECT tag: projection type", "");
                    String projectionTag = (String)integrationMetadata[17];
                    header.addValue("PROJECT", projectionTag, "");
                    projectionTag = null;
                }
                // MBBLEND multi-band blending.
                if(integrationMetadata[18] != null){
                    // MBBLEND comes from slot 18.
                    header.addValue("MBBLEND", (String)integrationMetadata[18], "multi-band blending");
                }
                // LNC-DEG is written as noLNC only here, for integrations without correction data;
                // with correction data the block below writes it instead.
                if(this.lncCorrection == null) header.addValue("LNC-DEG", "noLNC", "Local Normalization Correction not applied");
            }

            // LNC correction if present.
            if(this.lncCorrection != null) {
                // The casts fix the layout: slot 0 must be a double[], slot 1 a String and slot 2
                // an Integer, or the catch-all handler takes over.
                double[] lncRms = (double[])this.lncCorrection[0];
                String lncParameters = (String)this.lncCorrection[1];
                int lncIterations = (Integer)this.lncCorrection[2];
                // Add the Local Normalization Correction keywords.
                header.addValue("LNC-DEG", lncParameters, "Local Normalization Correction degree");
                // One LNCRMS-n per RMS value. Each is sanitized, stored back into the caller's
                // array and written with precision 10.
                for(int l=0; l<lncRms.length; l++){
                    String lncRmsComment = "Local Normalization Correction RMS of channel " + (l+1);
                    String lncRmsTag = "LNCRMS-" + (l+1);
                    lncRms[l] = FitsValueSanitizer.sanitize(lncRms[l], lncRmsTag);
                    header.addValue(lncRmsTag, lncRms[l], 10, lncRmsComment);
                    lncRmsComment = null; lncRmsTag = null;
                }
                // The iteration count is written as an int.
                header.addValue("LNC-ITER", lncIterations, "Local Normalization Correction iterations");
                lncRms = null; lncParameters = null;
            }

            // Adaptive pedestal from data calibration.
            if(frameData[48] != null) {
                // frameData[48] must be a Double. It is rounded by RoundingUtil.roundToPrecision,
                // sanitized under the AD-PED key and written with precision 5.
                header.addValue("AD-PED", FitsValueSanitizer.sanitize(RoundingUtil.roundToPrecision((double)frameData[48]), "AD-PED"), 5, "adaptive pedestal from data calibration");
            }

            // Filter names.
            if(this.filterNames != null){
                // FILTNUM records the count; its comment uses the singular only for exactly one
                // filter.
                int filters = this.filterNames.length;
                String combinedFiltersComment = "";
                if(filters == 1) combinedFiltersComment = "data combined from " + filters + " filter";
                else combinedFiltersComment = "data combined from " + filters + " filters";
                header.addValue("FILTNUM", filters, combinedFiltersComment);
                String filterName = "";
                if(filters >= 1) filterName = this.filterNames[0];
                String filterComment = combinedFiltersComment;
                for(int i=0; i<filters; i++) {
                    filterComment = "filter used";
                    header.addValue("FILT-" + (i+1), this.filterNames[i], filterComment);
                    // FILTER joins the names with hyphens: {"L", "R", "G"} gives "L-R-G". An empty
                    // array writes FILTNUM 0 and an empty FILTER whose comment keeps the "data
                    // combined from 0 filters" text.
                    if(i > 0) filterName += "-" + this.filterNames[i];
                }
                header.addValue("FILTER", filterName, filterComment);
                filterName = null; combinedFiltersComment = null;
            }
            // Capture sessions.
            if(this.sessionNames != null){
                // SESSNUM records the count, then one SESS-n per name; an empty array writes only
                // SESSNUM 0.
                int capSessions = this.sessionNames.length;
                String combinedSessionsComment = "";
                if(capSessions == 1) combinedSessionsComment = "data combined from " + capSessions + " session";
                else combinedSessionsComment = "data combined from " + capSessions + " sessions";
                header.addValue("SESSNUM", capSessions, combinedSessionsComment);
                combinedSessionsComment = null;
                for(int i=0; i<this.sessionNames.length; i++) {
                    header.addValue("SESS-" + (i+1), this.sessionNames[i], "capture session");
                }
            }
            // Progress moves to 72 once the integration, filter and session keywords are in place.
            setProgress(Math.min(72, 100));

            // CALIB calibration values in one or several channels.
            if(this.calibrationValues != null){
                // A single value is written under the bare CALIB key, with no channel suffix.
                if(this.calibrationValues.length == 1) {
                    String comment = "calibration value";
                    calibrationValues[0] = FitsValueSanitizer.sanitize(calibrationValues[0], "CALIB");
                    header.addValue("CALIB", calibrationValues[0], comment);
                    comment = null;
                } else {
                    // Two or more values get CALIB-1, CALIB-2 and so on; an empty array writes
                    // none.
                    for (int i = 0; i < this.calibrationValues.length; i++) {
                        String comment = "calibration value of channel " + (i + 1);
                        String tag = "CALIB-" + (i + 1);
                        calibrationValues[i] = FitsValueSanitizer.sanitize(calibrationValues[i], tag);
                        header.addValue(tag, calibrationValues[i], comment);
                    }
                }
            }

            // CBG calibrated background.
            if(this.calibratedBackgrounds != null){
                // CBG-n per channel, each value sanitized and stored back into the caller's array.
                for(int i=0; i<this.calibratedBackgrounds.length; i++) {
                    String comment = "calibrated background of channel " + (i+1);
                    String tag = "CBG-" + (i+1);
                    calibratedBackgrounds[i] = FitsValueSanitizer.sanitize(calibratedBackgrounds[i], tag);
                    header.addValue(tag, calibratedBackgrounds[i], comment);
                }
            }
            // Two cancellation checks in a row, with progress 73 then 75; both return null without
            // writing the file.
            if (isCancelled()) return null;
            setProgress(Math.min(73, 100));

            // Calibration masters bias/dark/darkFlat.
            if (isCancelled()) return null;
            setProgress(Math.min(75, 100));
            // The master statistics are written in four groups (mean, median, sigma, noise), each
            // walking all channels.
            if(this.masterStatistics != null) {
                // 0=mean/1=median/2=standardDeviation/3=noise/4=channel.
                for(int n=0; n<this.masterStatistics.length; n++) {
                    // The keyword is the prefix plus the channel label with no separator: label
                    // "1" gives MEAN1. The comment likewise reads "mean of channel1".
                    String comment = "mean of channel" +  (String)this.masterStatistics[n][4];
                    String channelIndex = "MEAN" +  (String)this.masterStatistics[n][4];
                    this.masterStatistics[n][0] = FitsValueSanitizer.sanitize((double)this.masterStatistics[n][0], channelIndex);
                    header.addValue(channelIndex, (double)this.masterStatistics[n][0], 10, comment);
                }
                for(int n=0; n<this.masterStatistics.length; n++) {
                    String comment = "median of channel" +  (String)this.masterStatistics[n][4];
                    String channelIndex = "MED" +  (String)this.masterStatistics[n][4];
                    // MED plus label per channel, from column 1.
                    this.masterStatistics[n][1] = FitsValueSanitizer.sanitize((double)this.masterStatistics[n][1], channelIndex);
                    header.addValue(channelIndex, (double)this.masterStatistics[n][1], 10, comment);
                }
                for(int n=0; n<this.masterStatistics.length; n++) {
                    String comment = "standard deviation of channel" +  (String)this.masterStatistics[n][4];
                    String channelIndex = "SIGMA" +  (String)this.masterStatistics[n][4];
                    // SIGMA plus label per channel, from column 2.
                    this.masterStatistics[n][2] = FitsValueSanitizer.sanitize((double)this.masterStatistics[n][2], channelIndex);
                    header.addValue(channelIndex, (double)this.masterStatistics[n][2], 10, comment);
                }
                for(int n=0; n<this.masterStatistics.length; n++) {
                    String comment = "MRS gaussian noise estimate of channel" +  (String)this.masterStatistics[n][4];
                    String channelIndex = "NOISE" +  (String)this.masterStatistics[n][4];
                    // NOISE plus label per channel, from column 3.
                    this.masterStatistics[n][3] = FitsValueSanitizer.sanitize( (double)this.masterStatistics[n][3], channelIndex);
                    header.addValue(channelIndex, (double)this.masterStatistics[n][3], 10, comment);
                }
                // NUMFRAME from column 5 of row 0 is written only for frameTypes 8, 9 and 12; for
                // any other type the master statistics add no count.
                if(frameType.equals(AstroPixelProcessor.frameTypes[8])) header.addValue("NUMFRAME", (int)this.masterStatistics[0][5], "# number of frames used in MasterDark creation");
                else if(frameType.equals(AstroPixelProcessor.frameTypes[9])) header.addValue("NUMFRAME", (int)this.masterStatistics[0][5], "# number of frames used in MasterBias creation");
                else if(frameType.equals(AstroPixelProcessor.frameTypes[12])) header.addValue("NUMFRAME", (int)this.masterStatistics[0][5], "# number of frames used in MasterDarkFlat creation");
            }
            if (isCancelled()) return null;
            setProgress(Math.min(76, 100));
            // Master flat statistics use their own layout, with the label in column 3 rather than
            // 4.
            if(this.masterFlatStatistics != null){
                // 0=location/1=dispersion/2=noise/3=channel/4=frame count.
                for(int n=0; n<this.masterFlatStatistics.length; n++) {
                    // LOK plus label per channel, from column 0.
                    String comment = "lokation of channel" +  (String)this.masterFlatStatistics[n][3];
                    String channelIndex = "LOK" +  (String)this.masterFlatStatistics[n][3];
                    this.masterFlatStatistics[n][0] = FitsValueSanitizer.sanitize((double)this.masterFlatStatistics[n][0], channelIndex);
                    header.addValue(channelIndex, (double)this.masterFlatStatistics[n][0], 10, comment);
                }
                for(int n=0; n<this.masterFlatStatistics.length; n++) {
                    String comment = "dispersion/scale of channel" +  (String)this.masterFlatStatistics[n][3];
                    // SCALE plus label per channel, from column 1.
                    String channelIndex = "SCALE" +  (String)this.masterFlatStatistics[n][3];
                    this.masterFlatStatistics[n][1] = FitsValueSanitizer.sanitize((double)this.masterFlatStatistics[n][1], channelIndex);
                    header.addValue(channelIndex, (double)this.masterFlatStatistics[n][1], 10, comment);
                }
                for(int n=0; n<this.masterFlatStatistics.length; n++) {
                    String comment = "MRS gaussian noise estimate of channel" +  (String)this.masterFlatStatistics[n][3];
                    // NOISE plus label per channel, from column 2.
                    String channelIndex = "NOISE" +  (String)this.masterFlatStatistics[n][3];
                    this.masterFlatStatistics[n][2] = FitsValueSanitizer.sanitize((double)this.masterFlatStatistics[n][2], channelIndex);
                    header.addValue(channelIndex,  (double)this.masterFlatStatistics[n][2], 10, comment);
                }
                // NUMFRAME from column 4 of row 0 is written whenever flat statistics are present,
                // whatever the frame type.
                header.addValue("NUMFRAME", (int)this.masterFlatStatistics[0][4], "# number of frames used in MasterFlat creation");
            }

            // Bad Pixel Map statistics.
            if(this.badPixelStatistics != null){
                // Every slot from 0 to 12 must be present with the type its cast needs; counts are
                // written as ints.
                header.addValue("NPIX", (int)this.badPixelStatistics[8], "raw number of pixels");
                // Kappa and fraction values are formatted to strings by kappaFormat, so they are
                // stored as string values, not numbers.
                header.addValue("HOTKAPPA", AstroPixelProcessor.kappaFormat.format((double)this.badPixelStatistics[9]), "kappa value used for hot pixel determination");
                header.addValue("COLDFRAC", AstroPixelProcessor.kappaFormat.format((double)this.badPixelStatistics[10]), "percentage used for cold pixel determination");
                header.addValue("NBADPIX", (int)this.badPixelStatistics[0], "number of bad pixels");
                // Percentages are also stored as strings, formatted by percentFormat.
                header.addValue("PBADPIX", AstroPixelProcessor.percentFormat.format((double)this.badPixelStatistics[1]), "percentage of bad pixels");
                header.addValue("NHOTPIX", (int)this.badPixelStatistics[2], "number of hot pixels");
                header.addValue("PHOTPIX", AstroPixelProcessor.percentFormat.format((double)this.badPixelStatistics[3]), "percentage of hot pixels");
                header.addValue("NCOLDPIX", (int)this.badPixelStatistics[4], "number of cold pixels");
                header.addValue("PCOLDPIX", AstroPixelProcessor.percentFormat.format((double)this.badPixelStatistics[5]), "percentage of cold pixels");
                header.addValue("NLINPIX", (int)this.badPixelStatistics[6], "number of linear pixels");
                header.addValue("PLINPIX", AstroPixelProcessor.percentFormat.format((double)this.badPixelStatistics[7]), "percentage of linear pixels");
                // NUMDARKS and NUMFLATS come from slots 11 and 12.
                header.addValue("NUMDARKS", (int)this.badPixelStatistics[11], "# of dark frames used in creation of the BPM");
                header.addValue("NUMFLATS", (int)this.badPixelStatistics[12], "# of flat frames used in creation of the BPM");
            }

            if (isCancelled()) return null;
            // Progress goes to 77 then 78 across two back-to-back cancellation checks.
            setProgress(Math.min(77, 100));

            // Normalization errors.
            if (isCancelled()) return null;
            setProgress(Math.min(78, 100));
            // Row 0 must hold the medians and row 1 the standard deviations. Both are sanitized in
            // place, so the caller's rows change.
            if(normalizationErrors != null) {
                double[] mediansNormalization = normalizationErrors[0];
                double[] sigmasNormalization = normalizationErrors[1];
                for(int k=0; k<mediansNormalization.length; k++) {
                    String comment = "median of normalization errors of channel " + (k+1);
                    String channelIndex = "N-MED-" + (k+1);
                    mediansNormalization[k] = FitsValueSanitizer.sanitize(mediansNormalization[k], channelIndex);
                    header.addValue(channelIndex, mediansNormalization[k], 10, comment);
                    comment = null;
                }
                // N-SIG-n follows the medians and uses the length of row 1, which may differ from
                // row 0.
                for(int k=0; k<sigmasNormalization.length; k++) {
                    String comment = "st. dev. of normalization errors of channel " + (k+1);
                    String channelIndex = "N-SIG-" + (k+1);
                    sigmasNormalization[k] = FitsValueSanitizer.sanitize(sigmasNormalization[k], channelIndex);
                    header.addValue(channelIndex, sigmasNormalization[k], 10, comment);
                }
                mediansNormalization = null; sigmasNormalization = null;
            }
            if (isCancelled()) return null;
            // 80 marks the end of the keyword groups; only the reference merge and the write
            // remain.
            setProgress(Math.min(80, 100));

            // Logged before the reference merge, which is still part of this step.
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : writing to disc...");

            // Original/Reference frame data.
            if(frameData[51] != null){
                // The note marks where the copied cards begin, so its number follows every note
                // added above.
                header.addValue(note + noteNr++, "Distinct header tags from the original/reference frame follow below", "");
                Header refHeader = (Header)frameData[51];
                // The Z keywords belong to tiled image compression. They describe a compressed
                // source, not the uncompressed image written here.
                refHeader.deleteKey("ZIMAGE");
                refHeader.deleteKey("ZTENSION");
                refHeader.deleteKey("ZBITPIX");
                refHeader.deleteKey("ZNAXIS");
                refHeader.deleteKey("ZNAXIS1");
                refHeader.deleteKey("ZNAXIS2");
                refHeader.deleteKey("ZPCOUNT");
                refHeader.deleteKey("ZGCOUNT");
                refHeader.deleteKey("ZTILE1");
                refHeader.deleteKey("ZTILE2");
                refHeader.deleteKey("ZCMPTYPE");
                refHeader.deleteKey("ZNAME1");
                refHeader.deleteKey("ZVAL1");
                refHeader.deleteKey("ZNAME2");
                refHeader.deleteKey("ZVAL2");
                // The reference's BZERO and BSCALE describe its own stored data, not this file's.
                refHeader.deleteKey("BZERO");
                refHeader.deleteKey("BSCALE");
                // mergeDistinct copies only cards whose keys are not already in this header, so
                // every keyword set above takes precedence over the reference.
                header.mergeDistinct(refHeader);
                refHeader = null;
            }
            // Write the FITS file to disk.
            fits.write(filePath);
        } catch (IOException exc){
            // An I/O failure during read or write is reported against the target file and cancels
            // the save.
            IOErrorHandler.handleIOWriteError(exc, new File(filePath));
            cancel(true);
        } catch (FitsException exc){
            // A FITS-level failure, such as an invalid header value, gets its own handler and also
            // cancels.
            FitsErrorHandler.handleFitsWriteError(exc, new File(filePath));
            cancel(true);
        } catch (Exception exc){
            // Any other exception, for example a wrong cast on a metadata slot, shows a generic
            // warning for the file and cancels.
            JTextArea textArea = new JTextArea();
            textArea.append("Encountered an Exception while saving..." + System.lineSeparator());
            WarningDialog warningDialog = new WarningDialog();
            warningDialog.showFileWarning(textArea, new File(filePath)); textArea = null;
            warningDialog = null;
            cancel(true);
        }
        // Every failure path above set cancellation, so this returns null for them; otherwise
        // progress reaches 100 and the written path is returned.
        if (isCancelled()) return null;
        setProgress(Math.min(100, 100));
        return new File(filePath);
    }

    /**
     * Called when processing is done.
     * Cleanup of garbage.
     */
    @Override
    public void done() {
        // SwingWorker calls done on the event dispatch thread after doInBackground ends. get()
        // rethrows the outcome: a cancelled saver raises CancellationException, and an exception
        // thrown out of saveFrame arrives as ExecutionException.
        try {
            Object sts = get();
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : finished successfully");
        } catch (InterruptedException exc) {
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : was interrupted");
        } catch (ExecutionException exc) {
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : encountered an execution exception");
            // An exception that escaped saveFrame's own handlers gets the module error dialog.
            ModuleErrorDialog.showModuleError(exc, "FitsImageSaver");
        } catch (java.util.concurrent.CancellationException exc) {
            ConsolePanel.writeLine("FITS FRAME SAVER: " + filePath + " : was cancelled");
        }
        // Garbage collector
        frameType = null;
        // Clearing runs on every outcome. frameData is final and stays set, as does filePath.
        defaultCfaPattern = null;
        cfaPattern = null;
        observationDate = null;
        instrument = null;
        calibrationValues = null;
        backgroundEstimates = null;
        dispersions = null;
        noiseLevels = null;
        snrValues = null;
        noiseReductions = null;
        masterStatistics = null;
        masterFlatStatistics = null;
        badPixelStatistics = null;
        lncCorrection = null;
        normalizationErrors = null;
        calibratedBackgrounds = null;
        filterNames = null;
        sessionNames = null;
        integrationMetadata = null;
        byteDataBuffer = null;
        byteCube = null;
        byteImage = null;
        byteData = null;
        ushortDataBuffer = null;
        shortDataBuffer = null;
        shortCube = null;
        shortImage = null;
        shortData = null;
        intDataBuffer = null;
        intCube = null;
        intImage = null;
        intData = null;
        floatDataBuffer = null;
        floatCube = null;
        floatImage = null;
        floatData = null;
        doubleDataBuffer = null;
        doubleCube = null;
        doubleImage = null;
        doubleData = null;
    }

    /**
     * Main task. Executed in background thread.
     */
    @Override
    protected Object doInBackground() {
        // Runs on a SwingWorker background thread. The returned File, or null, is what get()
        // yields in done.
        return saveFrame();
    }
}
