/*
 * Builds a one-band byte image marking bad sensor pixels from a calibration frame, returning it or
 * null from a Callable. The map is built only when the frame's width and height match an entry in
 * the supplied list, and it starts filled with the untouched level. With hot detection on, each
 * channel is flattened by subtracting a 15x15 median-filtered copy and adding that copy's median.
 * Pixels above a noise threshold are then marked hot, with kappa fixed or tuned toward about 3%.
 * Otherwise, with cold detection on, pixels below a fraction of the sigma-clipped median are
 * marked cold. Sub-tasks run on the secondary executor, and interruption or a failed sub-task
 * gives null.
 */
package com.dalrivio.calibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.filters.MedianFilterTask;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.statistics.SigmaClipping;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Each instance handles one frame; automatic mode overwrites the kappa field, so the constructor
 * value is not preserved after a call.
 */
public class MonochromeMapCreator implements Callable<Object> {

    /**
     * Compared with the fraction hotPixels / totalPixels, so 0.03 means 3% of the sensor.
     */
    private static final float hotPixelPercentageTarget = 0.03f; //meaning it will aim to have 3%(ish) of hot pixels
    /**
     * Multiplied by the clipped flat median in automatic cold mode, e.g. a median of 20000 gives a
     * cold threshold of 2000.
     */
    private static final float automaticColdPixelPercentage = 0.1f; //if automatic cold pixels, then the threshold is 10% of the value of the median
    /**
     * Element 1 must be a BufferedImage, which supplies the size and band count; the whole array
     * is also passed to FloatChannelLoader.
     */
    private final Object[] frameData;
    /**
     * Not final because automatic mode resets it to 2 and steps it; the constructor value is used
     * only when automaticKappa is false.
     */
    private float kappa;
    /**
     * Fraction of the clipped flat median below which a pixel counts as cold in manual mode.
     */
    private final float coldPixelKappa;
    private final boolean detectHotPixels;
    private final boolean detectColdPixels;
    /**
     * Raw list whose entries are Object arrays holding width at index 0 and height at index 1 as
     * Integers; it is only read here.
     */
    private final ArrayList badPixelMapsList;
    private final boolean automaticKappa;

    //constructor
    protected MonochromeMapCreator(final Object[] frameData, final double kappa, final double coldPixelKappa, final boolean detectHotPixels,
            final boolean detectColdPixels, final ArrayList badPixelMapsList,
            final boolean automaticKappa) {
        this.frameData = frameData;
        // Both kappas are narrowed to float because all thresholds are computed on float pixel
        // data.
        this.kappa = (float) kappa;
        this.coldPixelKappa = (float) coldPixelKappa;
        this.detectHotPixels = detectHotPixels;
        this.detectColdPixels = detectColdPixels;
        this.badPixelMapsList = badPixelMapsList;
        this.automaticKappa = automaticKappa;
    }

    /**
     * At most one detection runs: hot detection takes precedence when both flags are set, and with
     * neither set the map comes back all untouched.
     */
    public BufferedImage generateBadPixelMap() {
        String message;

        final int width = ((BufferedImage) frameData[1]).getWidth();
        final int height = ((BufferedImage) frameData[1]).getHeight();

        // only continue when an entry with the same sensor dimensions is in the list
        boolean okToContinue = false;

        Object[] insertedObjectArray = null;
        // Linear scan that stops at the first entry whose width and height both equal the frame's;
        // an empty list leaves okToContinue false.
        for (int k = 0; k < badPixelMapsList.size(); k++) {
            insertedObjectArray = (Object[]) badPixelMapsList.get(k);
            if (((int) insertedObjectArray[0] == width) && ((int) insertedObjectArray[1] == height)) {
                okToContinue = true;
                insertedObjectArray = null;
                break;
            }
            insertedObjectArray = null;
        }

        // Without a matching entry the method logs and returns null without building any map.
        if (!okToContinue) {
            message = "2) CALIBRATE: NOT starting BadPixelMap creator..." + System.lineSeparator() + "2) CALIBRATE: because there already is a Bad Pixel Map loaded for the correct sensor dimensions...";
            ConsolePanel.writeLine(message);
            // Each log line goes both to the console and to the static IntegrationPanel progress
            // monitor, which must already exist.
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
            return null;

        }

        message = "2) CALIBRATE: starting BadPixelMap creator...";
        ConsolePanel.writeLine(message);
        IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


        // Pixels per channel, e.g. 4000 x 3000 gives 12,000,000 floats for each channel buffer.
        final int oneDimensionalImageLength = width * height;

        // Every band is processed as its own channel, but all channels write into the same
        // single-band map.
        final int numberOfColors = ((BufferedImage) frameData[1]).getRaster().getNumBands();


        // One band of bytes; each pixel ends up holding one of the CalibrationPanel levels.
        final BufferedImage badPixelMap = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        //first fill up the whole bufferedimage so every pixel is gray (untouched)
        for (int y = 0; y < height; y++) {
            //save CPU cycles by testing whether or not the current thread should stop BEFORE starting the next for loop.
            if (Thread.currentThread().isInterrupted()) return null;
            for (int x = 0; x < width; x++) {
                // Every pixel starts at the untouched level, so only detected pixels differ from
                // it.
                badPixelMap.getRaster().setSample(x, y, 0, CalibrationPanel.linearPixel_LEVEL); // fill with the "generic", "untouched" value
            }

        }

        if (Thread.currentThread().isInterrupted()) return null;

        if (detectHotPixels) {
            message = "2) CALIBRATE: BadPixelMap: detecting hot pixels from MasterDark...";
            ConsolePanel.writeLine(message);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

            for (int i = 0; i < numberOfColors; i++) {
                if (Thread.currentThread().isInterrupted()) return null;


                //1) load the master dark channel
                final float[] masterDarkOneDimensionalFloatArray = new float[oneDimensionalImageLength];
                // The loader fills the given array with channel i; the value from get() is
                // discarded and only completion matters.
                Future<?> future = AstroPixelProcessor.secondaryExecutor.submit(
                        new FloatChannelLoader(i, masterDarkOneDimensionalFloatArray, frameData));


                // Interruption or cancellation restores the interrupt flag, and a failed load
                // shows an error dialog and also sets it, so the check below turns every failure
                // into a null return.
                try {
                    future.get();
                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    //cancel the pending task
                    future.cancel(true);
                    return null;
                }


                //2) make a 15x15 exact median filtered copy of the masterdark

                future = null;
                // Both arrays start equal. After the filter task, the copy serves as the smoothed
                // image and the original as the raw channel.
                float[] smallScaleFilterCopy = MatrixUtils2.copyFloatArray(masterDarkOneDimensionalFloatArray);
                message = "2) CALIBRATE: BadPixelMap: filtering masterdark with a 15x15 exact median filter...";
                ConsolePanel.writeLine(message);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

                future = AstroPixelProcessor.secondaryExecutor.submit(new MedianFilterTask(masterDarkOneDimensionalFloatArray, smallScaleFilterCopy, width, height));

                try {
                    future.get();
                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("MakeFlatLuminanceFloat"));
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    //cancel the pending task
                    future.cancel(true);
                    return null;
                }

                future = null;

                //3) median of the median filtered masterdark
                final float completeMasterMedian = Statistics.median(smallScaleFilterCopy, true, true);

                //4) subtract the filtered copy from the masterdark, and then add the median of the filtered copy
                message = "2) CALIBRATE: BadPixelMap: creating a flattened MasterDark...";
                ConsolePanel.writeLine(message);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


                // Flattening keeps each pixel's deviation from its local median, shifted to the
                // global median; e.g. raw 1500, local median 1000 and global median 1010 give
                // 1510.
                final float[] masterFlatLessMasterDark = new float[oneDimensionalImageLength];

                for (int b = 0; b < oneDimensionalImageLength; b++) {
                    masterFlatLessMasterDark[b] = masterDarkOneDimensionalFloatArray[b] - smallScaleFilterCopy[b] + completeMasterMedian;
                }

                smallScaleFilterCopy = null;


                // The clipper gets a copy, so the flattened array used for detection is not handed
                // to it.
                final float[] noiseTest = new float[masterFlatLessMasterDark.length];
                System.arraycopy(masterFlatLessMasterDark, 0, noiseTest, 0, masterFlatLessMasterDark.length);

                // The median of the clipped flattened values is the baseline added to kappa times
                // sigma in every hot threshold.
                final float centerOfNoise = Statistics.median(SigmaClipping.sigmaClipFloats(noiseTest, 40, 3.0f, 3.0f, true, true), false, true);


                if (Thread.currentThread().isInterrupted()) return null;

                //5) analyse noise in flattenedmasterdark
                message = "2) CALIBRATE: BadPixelMap: analysing noise in flattened MasterDark...";
                ConsolePanel.writeLine(message);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


                // The noise estimator works on the flattened array; its result is an Object array
                // whose element 0 is a double array.
                future = AstroPixelProcessor.secondaryExecutor.submit(
                        new GaussianNoiseEstimator(null,
                                masterFlatLessMasterDark,
                                width, height, true));

                Object[] noiseFutureObject = null;
                try {

                    noiseFutureObject = (Object[]) future.get();

                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    //cancel the pending task
                    future.cancel(true);
                    return null;
                }


                // Only the first value of that double array is used as the noise sigma; an
                // interrupted estimate has already returned, so the array is set here.
                float fullImageSigma = (float) ((double[]) noiseFutureObject[0])[0];


                if (!automaticKappa) {
                    // Example: baseline 1010, kappa 3 and sigma 20 give 1070; flattened pixels
                    // strictly above it are marked hot and others are left as they are.
                    final float threshold = centerOfNoise + (kappa * fullImageSigma);

                    //6) detect hot pixels from flattenedmasterdark
                    message = "2) CALIBRATE: BadPixelMap: detecting hot pixels...";
                    ConsolePanel.writeLine(message);
                    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


                    for (int y = 0; y < height; y++) {
                        //save CPU cycles by testing whether or not the current thread should stop BEFORE starting the next for loop.
                        if (Thread.currentThread().isInterrupted()) return null;

                        final int imageY = y * width;
                        for (int x = 0; x < width; x++) {
                            if ((masterFlatLessMasterDark[x + imageY]) > threshold) {
                                badPixelMap.getRaster().setSample(x, y, 0, CalibrationPanel.hotPixel_LEVEL);
                            }
                        }
                    }

                    message = "2) CALIBRATE: BadPixelMap: finished detecting hot pixels...";
                    ConsolePanel.writeLine(message);
                    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                } else {
                    //kappa is stepped by 0.1 until the target percentage is crossed, or it leaves the range 1..8

                    message = "2) CALIBRATE: BadPixelMap: automatic hot pixels kappa detection, aiming to have about 3% of hot pixels...";
                    ConsolePanel.writeLine(message);
                    IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

                    // The search ends once kappa has moved both down and up, meaning the 3% target
                    // was crossed, or once kappa leaves the range 1 to 8.
                    boolean wentUp = false;
                    boolean wentDown = false;
                    // Reset to 2 for each channel, replacing the constructor value.
                    kappa = 2; //start with kappa=2
                    float threshold;

                    boolean getOut = false;
                    while (!getOut) {

                        threshold = centerOfNoise + (kappa * fullImageSigma);

                        //6) detect hot pixels from flattenedmasterdark
                        int hotPixels = 0;
                        // Each pass rewrites every pixel as hot or untouched, so the map holds the
                        // result of the final pass's threshold, not of the kappa left after the
                        // final step.
                        for (int y = 0; y < height; y++) {
                            //save CPU cycles by testing whether or not the current thread should stop BEFORE starting the next for loop.
                            if (Thread.currentThread().isInterrupted()) return null;

                            final int imageY = y * width;
                            for (int x = 0; x < width; x++) {
                                if ((masterFlatLessMasterDark[x + imageY]) > threshold) {
                                    badPixelMap.getRaster().setSample(x, y, 0, CalibrationPanel.hotPixel_LEVEL);
                                    hotPixels++;
                                } else {
                                    badPixelMap.getRaster().setSample(x, y, 0, CalibrationPanel.linearPixel_LEVEL);
                                }
                            }
                        }

                        // A fraction, not a percent: 360,000 hot pixels out of 12,000,000 gives
                        // 0.03.
                        float percentageOfHotPixels = (float) hotPixels / (float) oneDimensionalImageLength;

                        // Example: kappa 2 flags 5%, so kappa rises to 2.1 and wentUp is set; if
                        // 2.1 flags 2.8%, kappa drops back to 2.0 and the loop stops since both
                        // directions were taken.
                        if (percentageOfHotPixels <= hotPixelPercentageTarget) {
                            //go lower kappa

                            kappa -= 0.1f;

                            message = "2) CALIBRATE: BadPixelMap: percentage of hot pixels: " + AstroPixelProcessor.percentFormat.format(percentageOfHotPixels * 100.0f) + " , decreasing kappa to " + AstroPixelProcessor.decimalFormat.format(kappa);
                            ConsolePanel.writeLine(message);
                            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

                            wentDown = true;

                            if (wentUp) {
                                getOut = true;

                            }

                        } else if (percentageOfHotPixels > hotPixelPercentageTarget) {
                            kappa += 0.1f; //go higher kappa

                            message = "2) CALIBRATE: BadPixelMap: percentage of hot pixels: " + AstroPixelProcessor.percentFormat.format(percentageOfHotPixels * 100.0f) + " , increasing kappa to " + AstroPixelProcessor.decimalFormat.format(kappa);
                            ConsolePanel.writeLine(message);
                            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);

                            wentUp = true;

                            if (wentDown) {
                                getOut = true;

                            }

                        }

                        // Checked after the step, so a target that is never crossed ends the
                        // search with kappa near 0.9 or 8.1.
                        if (kappa < 1.0) {

                            getOut = true;
                        } else if (kappa > 8.0) {

                            getOut = true;
                        }

                        if (getOut) {
                            message = "2) CALIBRATE: BadPixelMap: finished with automatic hot pixels kappa detection...";
                            ConsolePanel.writeLine(message);
                            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        }

                        threshold = centerOfNoise + (kappa * fullImageSigma);

                    }

                }

                // A final interrupt check before the channel is reported finished, so an
                // interrupted tuning pass returns null rather than logging.
                if (Thread.currentThread().isInterrupted()) return null;

                //7) done with this channel

                message = "2) CALIBRATE: BadPixelMap: finished detecting hot pixels from MasterDark...";
                ConsolePanel.writeLine(message);
                IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


            }//end of for channel loop

        } else if (detectColdPixels) {

            message = "2) CALIBRATE: BadPixelMap: detecting cold/defect pixels from MasterFlat...";
            ConsolePanel.writeLine(message);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);


            // Cold detection loads each channel the same way as the hot path but works on the raw
            // values without flattening.
            for (int i = 0; i < numberOfColors; i++) {
                if (Thread.currentThread().isInterrupted()) return null;

                final float[] masterFlatOneDFloat = new float[oneDimensionalImageLength];


                //1) load the master flat channel
                Future<?> future = AstroPixelProcessor.secondaryExecutor.submit(
                        new FloatChannelLoader(i, masterFlatOneDFloat, frameData));

                try {
                    future.get();
                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    //cancel the pending task
                    future.cancel(true);
                    return null;
                }


                //sigma clip a copy of the masterflat
                final float[] masterFlatOneDFloatBACKUPsigmaClip = new float[masterFlatOneDFloat.length];
                System.arraycopy(masterFlatOneDFloat, 0, masterFlatOneDFloatBACKUPsigmaClip, 0, masterFlatOneDFloat.length);

                // A null clip result skips the channel, leaving its pixels untouched.
                final float[] flatMedianOfLight = SigmaClipping.sigmaClipFloats(masterFlatOneDFloatBACKUPsigmaClip, 3, 3.0f, 3.0f, true, true);


                if (flatMedianOfLight != null) {

                    // The clipped data must hold more than 64 * 64 = 4096 values, otherwise no
                    // cold pixels are marked for this channel.
                    int artificialMaskMinSize = 64 * 64;

                    if (flatMedianOfLight.length > artificialMaskMinSize) {

                        final float artificialMaskThreshold;


                        final float artificialMaskMedian = Statistics.median(flatMedianOfLight, false, true);


                        // Manual: median 20000 with coldPixelKappa 0.5 gives 10000; automatic
                        // always uses 10% of the median.
                        if (!automaticKappa)
                            artificialMaskThreshold = artificialMaskMedian * coldPixelKappa;
                        else
                            artificialMaskThreshold = artificialMaskMedian * automaticColdPixelPercentage;


                        //A) detect cold pixels from masterflat

                        for (int y = 0; y < height; y++) {
                            //save CPU cycles by testing whether or not the current thread should stop BEFORE starting the next for loop.
                            if (Thread.currentThread().isInterrupted()) return null;

                            final int iy = y * width;
                            for (int x = 0; x < width; x++) {
                                // Raw, unclipped values strictly below the threshold are marked
                                // cold. Marks are only added, so a pixel cold in any channel stays
                                // marked.
                                if ((masterFlatOneDFloat[x + iy]) < artificialMaskThreshold) {
                                    badPixelMap.getRaster().setSample(x, y, 0, CalibrationPanel.coldPixel_LEVEL);
                                }
                            }
                        }

                    }


                }

            }//end of for loop

            message = "2) CALIBRATE: BadPixelMap: finished detecting cold/defect pixels from MasterFlat...";
            ConsolePanel.writeLine(message);
            IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
        }


        // Reached only when no interrupt was seen during the chosen detection.
        return badPixelMap;
    }

    /**
     * Executor entry point; returns whatever generateBadPixelMap returns, the map or null.
     */
    @Override
    public Object call() {
        return generateBadPixelMap();
    }
}
