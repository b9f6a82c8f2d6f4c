/*
 * Detects and repairs bad image columns in place, running as a SwingWorker over the BufferedImage
 * at imageArgs[1]. correctColumns picks a single-band, demosaiced-color or CFA route, loads a
 * float plane into channelData, runs the estimator task, then makes eight passes, one for each
 * horizontal eighth of the image. In each pass, parallel detector workers fill per-column hot and
 * cold scores. Columns scoring above median + sigma × upper MAD are marked through the full height
 * in columnMask, and parallel corrector workers then sweep row spans using that mask. The workers
 * are handed this instance and share its fields (channelData, columnMask, the score tables,
 * kernel, bandResults), so each stage must finish before the next one reads or replaces them.
 * Corrected planes are written back into the raster and imageArgs is returned, or null on
 * interruption, cancellation or a sub-task failure.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;
import com.dalrivio.statistics.GaussianUtils;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground only delegates to correctColumns, and done reports a failure
 * from it. Like any SwingWorker it is meant to be executed once.
 */
public class CosmeticColumnCorrector extends SwingWorker {

    /**
     * One kernel per entry from GaussianUtils.gaussianKernel(estimate, noiseLevel). It is sized by
     * bandCount in the single-band route and to one entry in the color and CFA routes, which
     * detect on a single plane.
     */
    double [][]bandResults;
    /**
     * First element of the estimator's result array, indexed by band when bandResults is filled.
     */
    double []estimates;
    /**
     * Holds the value of Statistics.maxImageValue for the input rather than anything measured
     * here; it is the second argument of every gaussianKernel call.
     */
    float noiseLevel;

    /**
     * Per-pixel states for columnMask. Every pixel is reset to UNMARKED at the start of each
     * round; pixels of a flagged column become HOT_MARK or COLD_MARK in every row.
     */
    private static final byte UNMARKED = 127;
    private static final byte COLD_MARK = 0;
    private static final byte HOT_MARK = -1;

    /**
     * Filled by the detector workers through this instance. The marking loops read row 0 as a
     * score per column and row 1 as that column's index. Both tables are reallocated each round
     * and nulled once marking is done.
     */
    float [][]coldScores, hotScores;

    /**
     * Index 1 must hold the BufferedImage that is read and rewritten in place; index 22 may hold a
     * String selecting the color route. The same array is the result on success.
     */
    private Object []imageArgs;
    /**
     * Multipliers of the upper MAD in the hot and cold thresholds; a larger value raises the
     * threshold and flags fewer columns.
     */
    private float hotSigma, coldSigma;
    /**
     * One byte per pixel in row-major order (index = column + row * width), rebuilt for every
     * round.
     */
    byte []columnMask;
    /**
     * Float plane shared with the workers. In the color and CFA routes it first holds the
     * detection plane, then each band in turn during correction.
     */
    float[] channelData;
    /**
     * Triangular profile built by buildKernel: peak kernelSupport at the centre, falling linearly
     * to 0 at ±kernelSupport pixels.
     */
    double []kernel;
    private double kernelHalfWidth;
    /**
     * Samples per pixel of offset used by buildKernel, which sets it to 1000.
     */
    double kernelSampling;
    /**
     * Derived from kernelSupport in correctColumns; with support 12 the size is 25 and the radius
     * 12.
     */
    int kernelSize, kernelRadius;
    private double kernelSupport;
    int width, height; //of the discreet image plane data
    private int pixelCount, bandCount;

    /**
     * Only stores the arguments; nothing is read from the image until the worker runs.
     */
    public CosmeticColumnCorrector(Object []imageArgs, float hotSigma, float coldSigma){

        this.imageArgs = imageArgs;
        this.hotSigma = hotSigma;
        this.coldSigma = coldSigma;

    }

    /**
     * Builds a triangle with sampling fixed at kernelSampling (1000) per pixel. The array length
     * comes from kernelHalfWidth, so that field must be set before the call; support sets the
     * height of the peak and the distance where it reaches zero.
     */
    private void buildKernel(double support){

        // sampling is the number of divisons of 1.0 (pixel) expected of the kernel
        //values for the  +/- half width.  In a sense, it provides just enough
        //sampling so that support of the kernel wing is adequately sampled

        kernelSampling = 1000; //default value

        // full support and half width are the same values.
        kernel = new double[(int)Math.ceil((2.0 * kernelHalfWidth  * kernelSampling) + 1.0)];

        // With half width 12 and sampling 1000 the array has ceil(24001) = 24001 entries. For
        // example, i = 0 gives offset -12 and value 0, i = 12000 gives offset 0 and the peak 12,
        // and i = 18000 gives offset 6 and value 6.
        for(int i = 0; i < kernel.length; i++){

            double offset = (-kernelHalfWidth + (i / kernelSampling));
            // The strict < makes the samples at exactly ±support zero, so the triangle meets the
            // zero tail with no step.
            if( Math.abs(offset) < support ){
                kernel[i] = support - Math.abs(offset);
            }else {
                kernel[i] = 0.0;
            }
        }
    }

    /**
     * Does all the work on the calling thread, which is the SwingWorker background thread. It
     * returns imageArgs with the raster edited in place, or null when an interrupt, cancellation
     * or sub-task failure stops it. The route is chosen by band count and then by imageArgs[22].
     * All three routes share the same detect, threshold and correct cycle over eight horizontal
     * bands.
     */
    protected Object []correctColumns() {
        // Dimensions and band count come from the raster of imageArgs[1]; every later buffer size
        // and index depends on them, so they are read first.
        width = ((BufferedImage)imageArgs[1]).getRaster().getWidth();
        height = ((BufferedImage)imageArgs[1]).getRaster().getHeight();
        bandCount = ((BufferedImage)imageArgs[1]).getRaster().getNumBands();

        GaussianNoiseEstimator gaussianNoiseEstimateWorker;

        // Taken once for the whole run and reused for every band's kernel.
        noiseLevel = (float) Statistics.maxImageValue(imageArgs);

        pixelCount = width * height;

        // Support 12 gives ceil(24) = 24. That is even, so it is bumped to 25 to give the kernel a
        // centre sample; half width and radius are then (25 - 1) / 2 = 12, computed in int
        // arithmetic.
        kernelSupport = 12.0;
        kernelSize = (int)Math.ceil((2.0 * kernelSupport));
        if ((kernelSize & 1) == 0) {
            ++kernelSize;
        }
        kernelHalfWidth = (kernelSize - 1) / 2;
        kernelRadius = (kernelSize - 1) / 2;
        // Must come after the half-width assignment, because buildKernel sizes its array from
        // kernelHalfWidth.
        buildKernel(kernelSupport);

        // Every parallel stage below splits its range into exactly this many spans, one worker
        // each.
        int TOTAL_THREADS = AstroPixelProcessor.threadCount;

        // Single-band images are corrected directly on band 0; an image with more bands goes to
        // the color or CFA route.
        if (bandCount == 1) {

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Bad Column Correction: starting...");

            // Band 0 of the raster is copied into this buffer, which the detectors and correctors
            // then share. It is not reloaded in this route, so every round scans the same buffer
            // the correctors work on.
            channelData = new float[pixelCount];
            FloatChannelLoader floatLoader = new FloatChannelLoader(0, channelData, imageArgs);
            Future loadOperation = AstroPixelProcessor.primaryExecutor.submit(floatLoader);
            ExecutionException exception = null;
            // A failed or interrupted load re-sets the interrupt flag, so the single isInterrupted
            // check below handles every failure by cancelling the load and returning null.
            try {
                loadOperation.get();
            }catch(InterruptedException | CancellationException ex){
                Thread.currentThread().interrupt();
            }catch(ExecutionException ex){
                exception = ex;
                ModuleErrorDialog.showModuleError(exception, "LoadImageChannelToOneDFloatArray");
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted()) {
                loadOperation.cancel(true);
                return null;
            }
            loadOperation = null;
            floatLoader = null;

            // The estimator runs on the shared executor while this thread blocks on its result;
            // element 0 of that result becomes estimates.
            gaussianNoiseEstimateWorker = new GaussianNoiseEstimator(null,
                                                                             channelData, width, height, true);
            Future worker = AstroPixelProcessor.primaryExecutor.submit(gaussianNoiseEstimateWorker);
            // Stays null unless get returns normally, which is what the null check below relies
            // on.
            Object []resultsArray = null;
            try {
                resultsArray = (Object [])worker.get();

            } catch (InterruptedException | CancellationException ex) {
                // Cancels this SwingWorker; the null check below also cancels the estimator and
                // returns null.
                cancel(true);
            } catch (ExecutionException ex) {
                exception = ex;
                ModuleErrorDialog.showModuleError(exception, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                cancel(true);
            }
            if (resultsArray == null) {
                worker.cancel(true);
                return null;
            }
            worker = null;
            gaussianNoiseEstimateWorker = null;
            estimates = (double [])resultsArray[0];
            bandResults = new double[bandCount][];
            // bandCount is 1 on this route, so only estimates[0] is turned into a kernel.
            for (int i = 0; i < bandCount; ++i) {
                bandResults[i] = GaussianUtils.gaussianKernel(estimates[i], noiseLevel);
            }

            String header = "";

            // The flags accumulate across all eight rounds. A column flagged in any round
            // therefore counts once in the final tally.
            boolean []flaggedHotColumns = new boolean[width];
            for (int i = 0; i < width; ++i) {
                flaggedHotColumns[i] = false;
            }
            boolean []flaggedColdColumns = new boolean[width];
            for (int i = 0; i < width; ++i) {
                flaggedColdColumns[i] = false;
            }

            // Each round detects on one horizontal band, while the mask and score tables are
            // rebuilt from scratch.
            for (int rounds = 0; rounds < 8; ++rounds) {

                columnMask = new byte[pixelCount];
                for (int i = 0; i < pixelCount; ++i) {
                    columnMask[i] = UNMARKED;
                }
                // These defaults are overwritten in every round from 0 to 7.
                int topRow = 2;
                int bottomRow = height - 2;
                // The bands split the height into eighths, the first starting at row 2 and the
                // last ending at height - 2. For example, height 4000 gives rows 2–500, 500–1000,
                // … and 3500–3998.
                if (rounds == 0) {
                    topRow = 2; bottomRow = height / 8;
                } else if (rounds == 1) {
                    topRow = height / 8; bottomRow = height / 4;
                } else if (rounds == 2) {
                    topRow = height / 4; bottomRow = 3 * height / 8;
                } else if (rounds == 3) {
                    topRow = 3 * height / 8; bottomRow = height / 2;
                } else if (rounds == 4) {
                    topRow = height / 2; bottomRow = 5 * height / 8;
                } else if (rounds == 5) {
                    topRow = 5 * height / 8; bottomRow = 3 * height / 4;
                } else if (rounds == 6) {
                    topRow = 3 * height / 4; bottomRow = 7 * height / 8;
                } else if (rounds == 7) {
                    topRow = 7 * height / 8; bottomRow = height - 2;
                }

                // Allocated per round so that scores from one band do not carry into the next.
                hotScores = new float[2][width]; //needed for columns
                coldScores = new float[2][width]; //ditto
                // Splits the width into TOTAL_THREADS column spans of width / TOTAL_THREADS + 1
                // and clamps them to [4, width - 4). The + 1 lets the spans cover a width that
                // does not divide evenly. For example, width 6000 with 8 threads gives 751: the
                // first span is [4, 751) and the last is [5257, 5996).
                int rowChunkSize = width / TOTAL_THREADS + 1;
                int [][]rangeIndices = new int[TOTAL_THREADS][2];
                for (int i = 0; i < TOTAL_THREADS; ++i) {
                    rangeIndices[i][0] = i * rowChunkSize;
                    rangeIndices[i][1] = i * rowChunkSize + rowChunkSize;
                    if (rangeIndices[i][0] < 4) {
                        rangeIndices[i][0] = 4;
                    }
                    if (rangeIndices[i][1] > width - 4) {
                        rangeIndices[i][1] = width - 4;
                    }
                }
                //here you need to do two things: find hot columns on viewed cube planes,
                // and remember their column locations and values at the same time.
                CosmeticCorrectionDetectorWorker []detectorWorkers = new CosmeticCorrectionDetectorWorker[TOTAL_THREADS];
                for (int i = 0; i < TOTAL_THREADS; ++i) {
                    // Each detector gets its column span plus the round's row band. The final
                    // argument is false here and true in the color and CFA routes.
                    detectorWorkers[i] = new CosmeticCorrectionDetectorWorker(this, rangeIndices[i][0],
                            rangeIndices[i][1], topRow, bottomRow, false);
                    AstroPixelProcessor.primaryExecutor.submit(detectorWorkers[i]);
                }
                //now, wait for them to end
                for (int i = 0; i < TOTAL_THREADS; ++i) { //wait for and cleanup
                    // Polls each worker through its own isDone with 1 ms sleeps. An interrupt
                    // during a sleep cancels every worker still running, drops the array and
                    // returns null.
                    while (!detectorWorkers[i].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            if (detectorWorkers != null) {
                                for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                    if (detectorWorkers[i2] != null) {
                                        if (!detectorWorkers[i2].isDone()) {
                                            detectorWorkers[i2].cancel(true);
                                        }
                                        detectorWorkers[i2] = null;
                                    }
                                }
                                detectorWorkers = null;
                            }
                            return null;
                        }
                    }
                    try {
                        // get rethrows a worker's failure or cancellation. Any such case cancels
                        // this SwingWorker, and the isCancelled check then stops the remaining
                        // workers and returns null.
                        detectorWorkers[i].get();
                        detectorWorkers[i] = null;
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        if (detectorWorkers != null) {
                            for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                if (detectorWorkers[i2] != null) {
                                    if (!detectorWorkers[i2].isDone()) {
                                        detectorWorkers[i2].cancel(true);
                                    }
                                    detectorWorkers[i2] = null;
                                }
                            }
                            detectorWorkers = null;
                        }
                        return null;
                    }
                }
                // Every slot has already been nulled after its successful get, so this pass
                // normally finds nothing left to cancel.
                if (detectorWorkers != null) {
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        if (detectorWorkers[i] != null) {
                            if (!detectorWorkers[i].isDone()) {
                                detectorWorkers[i].cancel(true);
                            }
                            detectorWorkers[i] = null;
                        }
                    }
                    detectorWorkers = null;
                }
                //hotScores hold the hot values of the columns, coldCores hold the cold data, so correct them here by increasing/decreasing neighbor columns
                //sort descending and replace high number of the chunk pixels
                float [][]hotScoresT = MatrixUtils2.transposeFloat(hotScores);
                // Transposing turns the 2 × width table into width rows of {score, column}. The
                // marking loop stops at the first row not above the threshold, so it relies on
                // this sort putting the largest scores first.
                Arrays.sort(hotScoresT, new DescendingFloatComparator1(this));
                // The median and upper MAD are taken over the score row for every column,
                // including columns outside all detector spans.
                float median = Statistics.median(hotScores[0], true);
                float MAD = Statistics.upperMedianAbsoluteDeviation(hotScores[0], median); //MAD
                // For example, a median of 10, an upper MAD of 2 and hotSigma 5 give a threshold
                // of 20, so only columns scoring above 20 are marked.
                float hotThreshold = median + hotSigma * MAD;
                float [][]coldScoresT = MatrixUtils2.transposeFloat(coldScores);
                Arrays.sort(coldScoresT, new DescendingFloatComparator2(this));
                median = Statistics.median(coldScores[0], true);
                MAD = Statistics.upperMedianAbsoluteDeviation(coldScores[0], median); //MAD
                // Cold candidates use the same upper-side rule on their own scores, so a larger
                // cold score means a stronger cold candidate.
                float coldThreshold = median + coldSigma * MAD;

                // If no score exceeds the threshold, the first test fails and nothing is marked
                // this round.
                for(int i = 0; i < hotScoresT.length && hotScoresT[i][0] > hotThreshold; ++i) {
                    // The column index was stored as a float in row 1, so it is rounded back to an
                    // int.
                    int column = Math.round(hotScoresT[i][1]);
                    //mark the column in every row
                    for (int k = 0; k < height; ++k) {
                        // Marks the whole column height, not only the round's band, so the
                        // correctors see the column as bad on every row they sweep.
                        columnMask[column +  k * width ] = HOT_MARK;
                    }
                    flaggedHotColumns[column] = true;
                }
                // Cold marking runs after hot marking. A column that qualifies for both therefore
                // ends up COLD_MARK in the mask while being counted in both flag arrays.
                for(int i = 0; i < coldScoresT.length && coldScoresT[i][0] > coldThreshold; ++i) {
                    int column = Math.round(coldScoresT[i][1]);
                    //mark the column in every row
                    for (int k = 0; k < height; ++k) {
                        columnMask[column + k * width] = COLD_MARK;
                    }
                    flaggedColdColumns[column] = true;
                }
                // The next round allocates new tables, so these references are released here.
                hotScores = null;
                coldScores = null;
                hotScoresT = null;
                coldScoresT = null;

                //now correct reach row in parallel but using column mask
                int colChunkSize = height / TOTAL_THREADS + 1;
                // Splits the height into row spans of height / TOTAL_THREADS + 1, clamped to [2,
                // height - 2). For example, height 4000 with 8 threads gives 501: the first span
                // is [2, 501) and the last is [3507, 3998).
                rangeIndices = new int[TOTAL_THREADS][2];
                for (int i = 0; i < TOTAL_THREADS; ++i) {
                    rangeIndices[i][0] = i * colChunkSize;
                    rangeIndices[i][1] = i * colChunkSize + colChunkSize;
                    if (rangeIndices[i][0] < 2) {
                        rangeIndices[i][0] = 2;
                    }
                    if (rangeIndices[i][1] > height - 2) {
                        rangeIndices[i][1] = height - 2;
                    }
                }
                //now apply to the image frame with column mask

                BadColumnCorrectorWorker[] badColumnCorrector = new BadColumnCorrectorWorker[TOTAL_THREADS];
                // The correctors share channelData and columnMask, so the mask must be complete
                // before any of them starts; each one gets only a row span.
                for (int i = 0; i < TOTAL_THREADS; ++i) {
                    badColumnCorrector[i] = new BadColumnCorrectorWorker(this,
                            rangeIndices[i][0],
                            rangeIndices[i][1],
                            false);
                    AstroPixelProcessor.primaryExecutor.submit(badColumnCorrector[i]);
                }
                // Same poll-then-get handling as the detector stage: an interrupt, failure or
                // cancellation stops every corrector and returns null.
                for (int i = 0; i < TOTAL_THREADS; ++i) { //wait for and cleanup
                    while (!badColumnCorrector[i].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            if (badColumnCorrector != null) {
                                for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                    if (badColumnCorrector[i2] != null) {
                                        if (!badColumnCorrector[i2].isDone()) {
                                            badColumnCorrector[i2].cancel(true);
                                        }
                                        badColumnCorrector[i2] = null;
                                    }
                                }
                                badColumnCorrector = null;
                            }
                            return null;
                        }
                    }
                    try {
                        badColumnCorrector[i].get();
                        badColumnCorrector[i] = null;
                    } catch (InterruptedException ex) {
                        cancel(true);
                    } catch (ExecutionException ex) {
                        cancel(true);
                    } catch (CancellationException ex) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        if (badColumnCorrector != null) {
                            for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                if (badColumnCorrector[i2] != null) {
                                    if (!badColumnCorrector[i2].isDone()) {
                                        badColumnCorrector[i2].cancel(true);
                                    }
                                    badColumnCorrector[i2] = null;
                                }
                            }
                            badColumnCorrector = null;
                        }
                        return null;
                    }
                }
                badColumnCorrector = null;
            } //for rounds 0-7, taking on vertical segment of the image

            // Counts distinct columns. A column flagged hot in one round and cold in another adds
            // 1 to each of the first two counts and 1 to the total.
            int numHotCorrections = 0;
            int numColdCorrections = 0;
            int totalCorrectedColumns = 0; //adding cold and hot, the actual number may be less
            for (int i = 0; i < width; ++i) {
                boolean flag = false;
                if (flaggedHotColumns[i]) {
                    ++numHotCorrections;
                    flag = true;
                }
                if (flaggedColdColumns[i]) {
                    ++numColdCorrections;
                    flag = true;
                }
                if (flag) {
                    ++totalCorrectedColumns;
                }
            }
            // Reports the three counts accumulated over all rounds.
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot columns: "
                    + numHotCorrections + System.lineSeparator()
                    + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold columns: "
                    + numColdCorrections + System.lineSeparator()
                    + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected bad columns: "
                    + totalCorrectedColumns);

                ((BufferedImage)imageArgs[1]).getRaster().setSamples(
                        0, 0, width, height, 0, channelData);
            // The buffer has just been written into band 0 of the raster over the full width ×
            // height, so it can be dropped.
            channelData = null;
        } else { //RGB Images
            //demosaiced or CFA data
             String dataType = "no";

            // A null entry at index 22 keeps the default "no".
            if(imageArgs[22] != null)
                dataType = (String) imageArgs[22];

            // Only the exact string "no" selects the demosaiced route. Any other value, such as
            // "true", is normalised to "yes" and goes to the CFA route.
            if(!dataType.equals("no") && !dataType.equals("yes"))
                dataType = "yes";

            if(dataType.equals("no")){ //demosaiced
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Bad Column Correction: Color/Demosaiced data");

                //convert to mono
                channelData = new float[pixelCount];
                // Detection runs on one channel loaded from a monochrome clone of the arguments;
                // the real bands are corrected later, each on its own.
                Object []monoImageArgs = ImageDataCloner.cloneMonochrome(imageArgs);
                FloatChannelLoader floatLoader = new FloatChannelLoader(0, channelData, monoImageArgs);
                Future loadOperation = AstroPixelProcessor.primaryExecutor.submit(floatLoader);
                ExecutionException exception = null;
                try {
                    loadOperation.get();
                }catch(InterruptedException | CancellationException ex){
                    Thread.currentThread().interrupt();
                }catch(ExecutionException ex){
                    exception = ex;
                    ModuleErrorDialog.showModuleError(exception, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }
                if(Thread.currentThread().isInterrupted()) {
                    loadOperation.cancel(true);
                    return null;
                }
                loadOperation = null;
                floatLoader = null;
                monoImageArgs = null;

                gaussianNoiseEstimateWorker = null;
                // As in the single-band route, the estimator works on the detection plane, and a
                // null result ends the run.
                gaussianNoiseEstimateWorker = new GaussianNoiseEstimator(null,
                        channelData, width, height, true);
                Future worker = AstroPixelProcessor.primaryExecutor.submit(gaussianNoiseEstimateWorker);
                Object []resultsArray = null;
                try {
                    resultsArray = (Object [])worker.get();

                } catch (InterruptedException | CancellationException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    exception = ex;
                    ModuleErrorDialog.showModuleError(exception, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }
                if (resultsArray == null) {
                    worker.cancel(true);
                    return null;
                }
                worker = null;
                gaussianNoiseEstimateWorker = null;
                estimates = (double [])resultsArray[0];
                // One kernel only, because detection uses the single mono plane whatever bandCount
                // is.
                bandResults = new double[1][];
                for (int i = 0; i < 1; ++i) {
                    bandResults[i] = GaussianUtils.gaussianKernel(estimates[i], noiseLevel);
                }

                String header = "";

                boolean []flaggedHotColumns = new boolean[width];
                for (int i = 0; i < width; ++i) {
                    flaggedHotColumns[i] = false;
                }
                boolean []flaggedColdColumns = new boolean[width];
                for (int i = 0; i < width; ++i) {
                    flaggedColdColumns[i] = false;
                }

                // Same eight-band cycle as the single-band route, but correction runs separately
                // on every band.
                for (int rounds = 0; rounds < 8; ++rounds) {

                    columnMask = new byte[pixelCount];
                    for (int i = 0; i < pixelCount; ++i) {
                        columnMask[i] = UNMARKED;
                    }
                    // From round 1 on, channelData holds the last corrected band instead of the
                    // mono plane. The mono clone is therefore rebuilt from the raster, which the
                    // previous round has already rewritten band by band.
                    if(rounds != 0) {
                        //convert to mono
                        monoImageArgs = ImageDataCloner.cloneMonochrome(imageArgs);
                        floatLoader = new FloatChannelLoader(0, channelData, monoImageArgs);
                        Future loaderFuture = AstroPixelProcessor.primaryExecutor.submit(floatLoader);
                        try {
                            loaderFuture.get();
                        } catch (InterruptedException | CancellationException ex) {
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException ex) {
                            exception = ex;
                            ModuleErrorDialog.showModuleError(exception, "LoadImageChannelToOneDFloatArray");
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            loaderFuture.cancel(true);
                            return null;
                        }
                        loaderFuture = null;
                        floatLoader = null;
                        monoImageArgs = null;
                    }
                    int topRow = 2;
                    int bottomRow = height - 2;
                    if (rounds == 0) {
                        topRow = 2;
                        bottomRow = height / 8;
                    } else if (rounds == 1) {
                        topRow = height / 8;
                        bottomRow = height / 4;
                    } else if (rounds == 2) {
                        topRow = height / 4;
                        bottomRow = 3 * height / 8;
                    } else if (rounds == 3) {
                        topRow = 3 * height / 8;
                        bottomRow = height / 2;
                    } else if (rounds == 4) {
                        topRow = height / 2;
                        bottomRow = 5 * height / 8;
                    } else if (rounds == 5) {
                        topRow = 5 * height / 8;
                        bottomRow = 3 * height / 4;
                    } else if (rounds == 6) {
                        topRow = 3 * height / 4;
                        bottomRow = 7 * height / 8;
                    } else if (rounds == 7) {
                        topRow = 7 * height / 8;
                        bottomRow = height - 2;
                    }

                    hotScores = new float[2][width]; //needed for columns
                    coldScores = new float[2][width]; //ditto
                    // Same split as the single-band route, but clamped to [8, width - 8), so 8
                    // columns at each edge are left out of detection. For example, width 6000 with
                    // 8 threads gives spans [8, 751) … [5257, 5992).
                    int rowChunkSize = width / TOTAL_THREADS + 1;
                    int[][] rangeIndices = new int[TOTAL_THREADS][2];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        rangeIndices[i][0] = i * rowChunkSize;
                        rangeIndices[i][1] = i * rowChunkSize + rowChunkSize;
                        if (rangeIndices[i][0] < 8) {
                            rangeIndices[i][0] = 8;
                        }
                        if (rangeIndices[i][1] > width - 8) {
                            rangeIndices[i][1] = width - 8;
                        }
                    }
                    //here you need to do two things: find hot columns on viewed cube planes,
                    // and remember their column locations and values at the same time.
                    CosmeticCorrectionDetectorWorker[] detectorWorkers = new CosmeticCorrectionDetectorWorker[TOTAL_THREADS];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        // The final argument is true here, unlike the single-band route.
                        detectorWorkers[i] = new CosmeticCorrectionDetectorWorker(this, rangeIndices[i][0],
                                rangeIndices[i][1], topRow, bottomRow, true);
                        AstroPixelProcessor.primaryExecutor.submit(detectorWorkers[i]);
                    }
                    //now, wait for them to end
                    for (int i = 0; i < TOTAL_THREADS; ++i) { //wait for and cleanup
                        // An interrupt while polling cancels every unfinished detector and returns
                        // null.
                        while (!detectorWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ex) {
                                if (detectorWorkers != null) {
                                    for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                        if (detectorWorkers[i2] != null) {
                                            if (!detectorWorkers[i2].isDone()) {
                                                detectorWorkers[i2].cancel(true);
                                            }
                                            detectorWorkers[i2] = null;
                                        }
                                    }
                                    detectorWorkers = null;
                                }
                                return null;
                            }
                        }
                        try {
                            // A failed or cancelled detector cancels this SwingWorker, which
                            // triggers the cleanup and the null return just below.
                            detectorWorkers[i].get();
                            detectorWorkers[i] = null;
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            if (detectorWorkers != null) {
                                for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                    if (detectorWorkers[i2] != null) {
                                        if (!detectorWorkers[i2].isDone()) {
                                            detectorWorkers[i2].cancel(true);
                                        }
                                        detectorWorkers[i2] = null;
                                    }
                                }
                                detectorWorkers = null;
                            }
                            return null;
                        }
                    }
                    if (detectorWorkers != null) {
                        for (int i = 0; i < TOTAL_THREADS; ++i) {
                            if (detectorWorkers[i] != null) {
                                if (!detectorWorkers[i].isDone()) {
                                    detectorWorkers[i].cancel(true);
                                }
                                detectorWorkers[i] = null;
                            }
                        }
                        detectorWorkers = null;
                    }
                    //hotScores hold the hot values of the columns, coldCores hold the cold data, so correct them here by increasing/decreasing neighbor columns
                    //sort descending and replace high number of the chunk pixels
                    float[][] hotScoresT = MatrixUtils2.transposeFloat(hotScores);
                    // The marking loop depends on this ordering, as in the single-band route: it
                    // stops at the first row not above the threshold.
                    Arrays.sort(hotScoresT, new DescendingFloatComparator3(this));
                    float median = Statistics.median(hotScores[0], true);
                    float MAD = Statistics.upperMedianAbsoluteDeviation(hotScores[0], median); //MAD
                    // Both thresholds are median + sigma × upper MAD over the scores of every
                    // column.
                    float hotThreshold = median + hotSigma * MAD;
                    float[][] coldScoresT = MatrixUtils2.transposeFloat(coldScores);
                    Arrays.sort(coldScoresT, new DescendingFloatComparator4(this));
                    median = Statistics.median(coldScores[0], true);
                    MAD = Statistics.upperMedianAbsoluteDeviation(coldScores[0], median); //MAD
                    float coldThreshold = median + coldSigma * MAD;

                    for (int i = 0; i < hotScoresT.length && hotScoresT[i][0] > hotThreshold; ++i) {
                        int column = Math.round(hotScoresT[i][1]);
                        //mark the column in every row
                        for (int k = 0; k < height; ++k) {
                            // The whole column is marked, so every band's correction treats it on
                            // all swept rows.
                            columnMask[column + k * width] = HOT_MARK;
                        }
                        flaggedHotColumns[column] = true;
                    }
                    for (int i = 0; i < coldScoresT.length && coldScoresT[i][0] > coldThreshold; ++i) {
                        int column = Math.round(coldScoresT[i][1]);
                        //mark the column in every row
                        for (int k = 0; k < height; ++k) {
                            // Running after hot marking means a column flagged both ways ends the
                            // round as COLD_MARK.
                            columnMask[column + k * width] = COLD_MARK;
                        }
                        flaggedColdColumns[column] = true;
                    }
                    hotScores = null;
                    coldScores = null;
                    hotScoresT = null;
                    coldScoresT = null;

                    //now correct reach row in parallel but using column mask
                    int colChunkSize = height / TOTAL_THREADS + 1;
                    // Row spans clamped to [2, height - 2), shared by every band's correctors in
                    // this round.
                    rangeIndices = new int[TOTAL_THREADS][2];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        rangeIndices[i][0] = i * colChunkSize;
                        rangeIndices[i][1] = i * colChunkSize + colChunkSize;
                        if (rangeIndices[i][0] < 2) {
                            rangeIndices[i][0] = 2;
                        }
                        if (rangeIndices[i][1] > height - 2) {
                            rangeIndices[i][1] = height - 2;
                        }
                    }
                    //now apply to all image frames with column mask
                    for (int i = 0; i < bandCount; ++i) { //frame index
                        // Overwrites the detection plane with band i. Detection has already
                        // finished for this round, and the mask holds its result.
                        Future future = AstroPixelProcessor.primaryExecutor.submit(new FloatChannelLoader(i,
                                channelData, imageArgs));
                        try {
                            future.get();
                        } catch (InterruptedException | CancellationException ex) {
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException ex) {
                            exception = ex;
                            ModuleErrorDialog.showModuleError(exception, "LoadImageChannelToOneDFloatArray");
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            future.cancel(true);
                            return null;
                        }
                        future = null;
                        BadColumnCorrectorWorker[] badColumnCorrector = new BadColumnCorrectorWorker[TOTAL_THREADS];
                        for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                            // Correctors for band i. They must all finish before the write-back,
                            // because the buffer is reused for the next band.
                            badColumnCorrector[i2] = new BadColumnCorrectorWorker(this,
                                    rangeIndices[i2][0],
                                    rangeIndices[i2][1],
                                    true);
                            AstroPixelProcessor.primaryExecutor.submit(badColumnCorrector[i2]);
                        }
                        for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) { //wait for and cleanup
                            // An interrupt while polling cancels every corrector still running and
                            // returns null, leaving the bands before i already written back.
                            while (!badColumnCorrector[i2].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ex) {
                                    if (badColumnCorrector != null) {
                                        for (int i3 = 0; i3 < TOTAL_THREADS; ++i3) {
                                            if (badColumnCorrector[i3] != null) {
                                                if (!badColumnCorrector[i3].isDone()) {
                                                    badColumnCorrector[i3].cancel(true);
                                                }
                                                badColumnCorrector[i3] = null;
                                            }
                                        }
                                        badColumnCorrector = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                badColumnCorrector[i2].get();
                                badColumnCorrector[i2] = null;
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                if (badColumnCorrector != null) {
                                    for (int i3 = 0; i3 < TOTAL_THREADS; ++i3) {
                                        if (badColumnCorrector[i3] != null) {
                                            if (!badColumnCorrector[i3].isDone()) {
                                                badColumnCorrector[i3].cancel(true);
                                            }
                                            badColumnCorrector[i3] = null;
                                        }
                                    }
                                    badColumnCorrector = null;
                                }
                                return null;
                            }
                        }
                        // The write-back after this line copies the corrected plane into band i,
                        // so the next band or the next round reads corrected data.
                        badColumnCorrector = null;

                        ((BufferedImage) imageArgs[1]).getRaster().setSamples(
                                0, 0, width, height, i, channelData);
                    }
                }

                // A column flagged both hot and cold adds 1 to each of the first two counts but
                // only 1 to the total.
                int numHotCorrections = 0;
                int numColdCorrections = 0;
                int totalCorrectedColumns = 0; //adding cold and hot, the actual number may be less
                for (int i = 0; i < width; ++i) {
                    boolean flag = false;
                    if (flaggedHotColumns[i]) {
                        ++numHotCorrections;
                        flag = true;
                    }
                    if (flaggedColdColumns[i]) {
                        ++numColdCorrections;
                        flag = true;
                    }
                    if (flag) {
                        ++totalCorrectedColumns;
                    }
                }
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot columns: "
                        + numHotCorrections + System.lineSeparator()
                        + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold columns: "
                        + numColdCorrections + System.lineSeparator()
                        + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected bad columns: "
                        + totalCorrectedColumns);
                // This route returns here, so the field clearing at the end of the method runs
                // only for the single-band and CFA routes.
                setProgress(100);
                return imageArgs;
            } //=====================CFA================
            else{ //data type = CFA
                
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Bad Column Correction: CFA data");

                BufferedImage CFAImage = null;

                // Builds a CFA image from the current raster on the shared executor and polls it;
                // an interrupt cancels the creator and returns null.
                CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage)imageArgs[1]);
                AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
                while(!cfaCreator.isDone()){
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException ex){
                        cfaCreator.cancel(true);
                        cfaCreator = null;
                        return null;
                    }
                }
                try{
                    // Any failure or cancellation of the creator cancels this SwingWorker, and the
                    // isCancelled check below returns null.
                    CFAImage = cfaCreator.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                    cancel(true);
                } catch(CancellationException ex){
                    cancel(true);
                }
                cfaCreator = null;
                if(isCancelled())
                    return null;

                channelData = new float[pixelCount];
                // The raster's DataBuffer type is handed to cloneWithConverter for the cloned
                // argument array.
                int imageType = ((BufferedImage)imageArgs[1]).getRaster().getDataBuffer().getDataType();

                Object []cfaImageArgs = ImageDataCloner.cloneWithConverter(imageArgs, imageType, false);

                // Putting the CFA image at index 1 of the clone makes the loader read the CFA
                // plane instead of the original raster.
                cfaImageArgs[1] = CFAImage; //swapped cfa buffered image for transfer
                CFAImage = null;

                FloatChannelLoader floatLoader = new FloatChannelLoader(0, channelData, cfaImageArgs);
                Future loaderFuture = AstroPixelProcessor.primaryExecutor.submit(floatLoader);
                try {
                    loaderFuture.get();
                }catch(InterruptedException | CancellationException ex){
                    Thread.currentThread().interrupt();
                }catch(ExecutionException ex){
                    ModuleErrorDialog.showModuleError(ex, "LoadImageChannelToOneDFloatArray");
                    Thread.currentThread().interrupt();
                }
                if(Thread.currentThread().isInterrupted()) {
                    loaderFuture.cancel(true);
                    return null;
                }
                loaderFuture = null;
                floatLoader = null;
                cfaImageArgs = null;

                gaussianNoiseEstimateWorker = new GaussianNoiseEstimator(null,
                        channelData, width, height, true);

                // The estimator works on the CFA plane; a null result after any failure ends the
                // run.
                Future workerFuture = AstroPixelProcessor.primaryExecutor.submit(gaussianNoiseEstimateWorker);
                Object []resultsArray = null;
                try {
                    resultsArray = (Object [])workerFuture.get();
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
                    cancel(true);
                }catch(CancellationException ex){
                    cancel(true);
                }
                if (resultsArray == null) {
                    workerFuture.cancel(true);
                    return null;
                }
                workerFuture = null;
                gaussianNoiseEstimateWorker = null;
                estimates = (double [])resultsArray[0];
                // The estimator is computed on the CFA plane only, so estimates[0] alone is used.
                bandResults = new double[1][]; //only one gray channel in CFA data
                for (int i = 0; i < 1; ++i) {
                    bandResults[i] = GaussianUtils.gaussianKernel(estimates[i], noiseLevel);
                }

                String header = "";

                boolean []flaggedHotColumns = new boolean[width];
                for (int i = 0; i < width; ++i) {
                    flaggedHotColumns[i] = false;
                }
                boolean []flaggedColdColumns = new boolean[width];
                for (int i = 0; i < width; ++i) {
                    flaggedColdColumns[i] = false;
                }

                // Same eight-band cycle; detection uses the CFA plane and correction is applied to
                // every raster band.
                for (int rounds = 0; rounds < 8; ++rounds) {

                    columnMask = new byte[pixelCount];
                    for (int i = 0; i < pixelCount; ++i) {
                        columnMask[i] = UNMARKED;
                    }
                    // From round 1 on, channelData holds the last corrected band, so the CFA plane
                    // is rebuilt from the raster as left by the previous round.
                    if(rounds != 0) {
                        //rebuild the CFA image
                        cfaCreator = new CfaImageCreator((BufferedImage)imageArgs[1]);
                        AstroPixelProcessor.primaryExecutor.submit(cfaCreator);
                        while(!cfaCreator.isDone()){
                            try{
                                Thread.sleep(1);
                            }catch(InterruptedException ex){
                                cfaCreator.cancel(true);
                                cfaCreator = null;
                                return null;
                            }
                        }
                        try{
                            CFAImage = cfaCreator.get();
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                            cancel(true);
                        } catch(CancellationException ex){
                            cancel(true);
                        }
                        cfaCreator = null;
                        if(isCancelled())
                            return null;

                        cfaImageArgs = ImageDataCloner.cloneWithConverter(imageArgs, imageType, false);
                        // Same swap as before the loop: the loader must read the rebuilt CFA image
                        // rather than the raster.
                        cfaImageArgs[1] = CFAImage;
                        CFAImage = null;

                        floatLoader = new FloatChannelLoader(0, channelData, cfaImageArgs);
                        workerFuture = AstroPixelProcessor.primaryExecutor.submit(floatLoader);
                        try {
                            workerFuture.get();
                        }catch(InterruptedException | CancellationException ex){
                            Thread.currentThread().interrupt();
                        }catch(ExecutionException ex){
                            ModuleErrorDialog.showModuleError(ex, "LoadImageChannelToOneDFloatArray");
                            Thread.currentThread().interrupt();
                        }
                        if(Thread.currentThread().isInterrupted()) {
                            // A failed or interrupted reload cancels the load and returns null,
                            // leaving earlier rounds' corrections in the raster.
                            workerFuture.cancel(true);
                            return null;
                        }
                        workerFuture = null;
                        floatLoader = null;
                        cfaImageArgs = null;
                    }
                    int topRow = 2;
                    int bottomRow = height - 2;
                    if (rounds == 0) {
                        topRow = 2;
                        bottomRow = height / 8;
                    } else if (rounds == 1) {
                        topRow = height / 8;
                        bottomRow = height / 4;
                    } else if (rounds == 2) {
                        topRow = height / 4;
                        bottomRow = 3 * height / 8;
                    } else if (rounds == 3) {
                        topRow = 3 * height / 8;
                        bottomRow = height / 2;
                    } else if (rounds == 4) {
                        topRow = height / 2;
                        bottomRow = 5 * height / 8;
                    } else if (rounds == 5) {
                        topRow = 5 * height / 8;
                        bottomRow = 3 * height / 4;
                    } else if (rounds == 6) {
                        topRow = 3 * height / 4;
                        bottomRow = 7 * height / 8;
                    } else if (rounds == 7) {
                        topRow = 7 * height / 8;
                        bottomRow = height - 2;
                    }

                    hotScores = new float[2][width]; //needed for columns
                    coldScores = new float[2][width]; //ditto
                    // Column spans clamped to [8, width - 8), as in the demosaiced route.
                    int rowChunkSize = width / TOTAL_THREADS + 1;
                    int[][] rangeIndices = new int[TOTAL_THREADS][2];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        rangeIndices[i][0] = i * rowChunkSize;
                        rangeIndices[i][1] = i * rowChunkSize + rowChunkSize;
                        if (rangeIndices[i][0] < 8) {
                            rangeIndices[i][0] = 8;
                        }
                        if (rangeIndices[i][1] > width - 8) {
                            rangeIndices[i][1] = width - 8;
                        }
                    }
                    //here you need to do two things: find hot columns on viewed cube planes,
                    // and remember their column locations and values at the same time.
                    CosmeticCorrectionDetectorWorker[] detectorWorkers = new CosmeticCorrectionDetectorWorker[TOTAL_THREADS];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        // Detectors scan the CFA plane over the round's band; the final argument
                        // is true, as in the demosaiced route.
                        detectorWorkers[i] = new CosmeticCorrectionDetectorWorker(this, rangeIndices[i][0],
                                rangeIndices[i][1], topRow, bottomRow, true);
                        AstroPixelProcessor.primaryExecutor.submit(detectorWorkers[i]);
                    }
                    //now, wait for them to end
                    for (int i = 0; i < TOTAL_THREADS; ++i) { //wait for and cleanup
                        // An interrupt during the 1 ms sleep cancels all detectors not yet done
                        // and returns null.
                        while (!detectorWorkers[i].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ex) {
                                if (detectorWorkers != null) {
                                    for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                        if (detectorWorkers[i2] != null) {
                                            if (!detectorWorkers[i2].isDone()) {
                                                detectorWorkers[i2].cancel(true);
                                            }
                                            detectorWorkers[i2] = null;
                                        }
                                    }
                                    detectorWorkers = null;
                                }
                                return null;
                            }
                        }
                        try {
                            // Any failure or cancellation of a detector cancels this SwingWorker
                            // so that the check below can stop the rest.
                            detectorWorkers[i].get();
                            detectorWorkers[i] = null;
                        } catch (InterruptedException ex) {
                            cancel(true);
                        } catch (ExecutionException ex) {
                            cancel(true);
                        } catch (CancellationException ex) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            if (detectorWorkers != null) {
                                for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                                    if (detectorWorkers[i2] != null) {
                                        if (!detectorWorkers[i2].isDone()) {
                                            detectorWorkers[i2].cancel(true);
                                        }
                                        detectorWorkers[i2] = null;
                                    }
                                }
                                detectorWorkers = null;
                            }
                            return null;
                        }
                    }
                    if (detectorWorkers != null) {
                        for (int i = 0; i < TOTAL_THREADS; ++i) {
                            if (detectorWorkers[i] != null) {
                                if (!detectorWorkers[i].isDone()) {
                                    detectorWorkers[i].cancel(true);
                                }
                                detectorWorkers[i] = null;
                            }
                        }
                        detectorWorkers = null;
                    }
                    //hotScores hold the hot values of the columns, coldCores hold the cold data, so correct them here by increasing/decreasing neighbor columns
                    //sort descending and replace high number of the chunk pixels
                    float[][] hotScoresT = MatrixUtils2.transposeFloat(hotScores);
                    // Descending order lets the marking loops stop at the first score that is not
                    // above its threshold.
                    Arrays.sort(hotScoresT, new DescendingFloatComparator5(this));
                    float median = Statistics.median(hotScores[0], true);
                    float MAD = Statistics.upperMedianAbsoluteDeviation(hotScores[0], median); //MAD
                    // For example, a median of 10, an upper MAD of 2 and hotSigma 5 give a
                    // threshold of 20.
                    float hotThreshold = median + hotSigma * MAD;
                    float[][] coldScoresT = MatrixUtils2.transposeFloat(coldScores);
                    Arrays.sort(coldScoresT, new DescendingFloatComparator6(this));
                    median = Statistics.median(coldScores[0], true);
                    MAD = Statistics.upperMedianAbsoluteDeviation(coldScores[0], median); //MAD
                    float coldThreshold = median + coldSigma * MAD;

                    // Hot columns are marked through the full height and recorded in the flags
                    // that span all rounds.
                    for (int i = 0; i < hotScoresT.length && hotScoresT[i][0] > hotThreshold; ++i) {
                        int column = Math.round(hotScoresT[i][1]);
                        //mark the column in every row
                        for (int k = 0; k < height; ++k) {
                            columnMask[column + k * width] = HOT_MARK;
                        }
                        flaggedHotColumns[column] = true;
                    }
                    // Cold marks overwrite hot marks for a column that qualifies both ways.
                    for (int i = 0; i < coldScoresT.length && coldScoresT[i][0] > coldThreshold; ++i) {
                        int column = Math.round(coldScoresT[i][1]);
                        //mark the column in every row
                        for (int k = 0; k < height; ++k) {
                            columnMask[column + k * width] = COLD_MARK;
                        }
                        flaggedColdColumns[column] = true;
                    }
                    hotScores = null;
                    coldScores = null;
                    hotScoresT = null;
                    coldScoresT = null;

                    //now correct reach row in parallel but using column mask
                    int colChunkSize = height / TOTAL_THREADS + 1;
                    // Row spans clamped to [2, height - 2); for example, height 4000 with 8
                    // threads gives [2, 501) … [3507, 3998).
                    rangeIndices = new int[TOTAL_THREADS][2];
                    for (int i = 0; i < TOTAL_THREADS; ++i) {
                        rangeIndices[i][0] = i * colChunkSize;
                        rangeIndices[i][1] = i * colChunkSize + colChunkSize;
                        if (rangeIndices[i][0] < 2) {
                            rangeIndices[i][0] = 2;
                        }
                        if (rangeIndices[i][1] > height - 2) {
                            rangeIndices[i][1] = height - 2;
                        }
                    }
                    //now apply to all image frames with column mask
                    for (int i = 0; i < bandCount; ++i) { //frame index
                        // Loads band i over the CFA plane. Detection for this round is complete,
                        // so only columnMask carries its result forward.
                        workerFuture = AstroPixelProcessor.primaryExecutor.submit(new FloatChannelLoader(i,
                                channelData, imageArgs));
                        try {
                            workerFuture.get();
                        } catch (InterruptedException | CancellationException ex) {
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException ex) {
                            ModuleErrorDialog.showModuleError(ex, "LoadImageChannelToOneDFloatArray");
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            workerFuture.cancel(true);
                            return null;
                        }
                        workerFuture = null;
                        BadColumnCorrectorWorker[] badColumnCorrector = new BadColumnCorrectorWorker[TOTAL_THREADS];
                        // Correctors for band i run on row spans and share channelData and
                        // columnMask; the final argument is true.
                        for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) {
                            badColumnCorrector[i2] = new BadColumnCorrectorWorker(this,
                                    rangeIndices[i2][0],
                                    rangeIndices[i2][1],
                                    true);
                            AstroPixelProcessor.primaryExecutor.submit(badColumnCorrector[i2]);
                        }
                        for (int i2 = 0; i2 < TOTAL_THREADS; ++i2) { //wait for and cleanup
                            // An interrupt while polling cancels every corrector not yet done and
                            // returns null.
                            while (!badColumnCorrector[i2].isDone()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ex) {
                                    if (badColumnCorrector != null) {
                                        for (int i3 = 0; i3 < TOTAL_THREADS; ++i3) {
                                            if (badColumnCorrector[i3] != null) {
                                                if (!badColumnCorrector[i3].isDone()) {
                                                    badColumnCorrector[i3].cancel(true);
                                                }
                                                badColumnCorrector[i3] = null;
                                            }
                                        }
                                        badColumnCorrector = null;
                                    }
                                    return null;
                                }
                            }
                            try {
                                // A corrector failure or cancellation cancels this SwingWorker;
                                // the check below then stops the others and returns null.
                                badColumnCorrector[i2].get();
                                badColumnCorrector[i2] = null;
                            } catch (InterruptedException ex) {
                                cancel(true);
                            } catch (ExecutionException ex) {
                                cancel(true);
                            } catch (CancellationException ex) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                if (badColumnCorrector != null) {
                                    for (int i3 = 0; i3 < TOTAL_THREADS; ++i3) {
                                        if (badColumnCorrector[i3] != null) {
                                            if (!badColumnCorrector[i3].isDone()) {
                                                badColumnCorrector[i3].cancel(true);
                                            }
                                            badColumnCorrector[i3] = null;
                                        }
                                    }
                                    badColumnCorrector = null;
                                }
                                return null;
                            }
                        }
                        // The write-back that follows must happen before the next band reloads
                        // channelData.
                        badColumnCorrector = null;
                        ((BufferedImage) imageArgs[1]).getRaster().setSamples(
                                0, 0, width, height, i, channelData);
                    }
                }
                // These are distinct columns over all eight rounds; a column flagged both ways
                // counts once in the total.
                int numHotCorrections = 0;
                int numColdCorrections = 0;
                int totalCorrectedColumns = 0; //adding cold and hot, the actual number may be less
                for (int i = 0; i < width; ++i) {
                    boolean flag = false;
                    if (flaggedHotColumns[i]) {
                        ++numHotCorrections;
                        flag = true;
                    }
                    if (flaggedColdColumns[i]) {
                        ++numColdCorrections;
                        flag = true;
                    }
                    if (flag) {
                        ++totalCorrectedColumns;
                    }
                }
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot columns: "
                        + numHotCorrections + System.lineSeparator()
                        + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold columns: "
                        + numColdCorrections + System.lineSeparator()
                        + "2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected bad columns: "
                        + totalCorrectedColumns);
            }
        }
        // Reached by the single-band and CFA routes; releases the large buffers held in fields.
        channelData = null;
        columnMask = null;
        kernel = null;
        // Signals completion to any progress listener before the result is returned.
        setProgress(100);

        return imageArgs;
    }

    /**
     * SwingWorker calls this after doInBackground ends; it only reports errors and does not pass
     * the result on.
     */
    @Override
    public void done(){

        // get does not block here because the background work has finished. Interruption and
        // cancellation are ignored; only an exception thrown by correctColumns reaches the dialog.
        try{
            get();
        }catch(InterruptedException ex){
        }catch(ExecutionException ex){
            ModuleErrorDialog.showModuleError(ex, new String ("CosmeticCorrectionHotColumnCorrector"));
        }catch(CancellationException ex){
        }
    }

    /**
     * The return value of correctColumns, imageArgs or null, becomes the SwingWorker result that
     * get returns.
     */
    @Override
    protected Object doInBackground(){
        return correctColumns();
    }
}
