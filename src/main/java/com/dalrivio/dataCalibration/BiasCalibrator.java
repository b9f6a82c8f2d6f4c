/*
 * Runs bias subtraction over a whole frame by splitting its rows into one band per configured
 * thread and running the bands in parallel on a shared executor. run first caches width, height
 * and band counts in package fields that every task reads and resets clippedCount. It then picks a
 * path: direct float-array tasks for pixel-interleaved float frames, direct short-array tasks for
 * pixel-interleaved unsigned-short frames, and BiasCalibrationWorker over the raster otherwise.
 * run blocks until every band finishes or an interruption cancels them, so getClippedCount is
 * meaningful only after run returns.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BiasCalibrator implements Runnable {

    // element 1 holds the BufferedImage
    final Object[] frameA;
    /**
     * The bias image in element 1 may have 1 or 3 bands regardless of the frame's band count.
     */
    final Object[] frameB;
    /**
     * Filled at the start of run and read by every task, so tasks must be created only after run
     * sets them.
     */
    int width, height, frameBands, biasBands;
    /**
     * Clipped pixels are counted only strictly between these bounds. Pixels on or outside them are
     * calibrated but never counted.
     */
    final int minX, maxX, minY, maxY;
    private final static int SHORT_MASK = 0xFFFF;
    final boolean countClipped;
    /**
     * When false, BiasCalibrationWorker and FloatCalibrationTask only count clipping and leave the
     * frame unchanged, while FloatBiasSubtractTask writes regardless.
     */
    boolean storeResult;
    /**
     * Shared tally incremented by the tasks while synchronized on this object, and reset to 0 at
     * the start of each run.
     */
    int clippedCount;
    /**
     * Added after subtraction and before clamping; for example, frame 1200, bias 1000 and pedestal
     * 100 give 300.
     */
    double pedestal;
    final double maxValue;

    public BiasCalibrator(final Object[] frameA, final Object[] frameB, final boolean countClipped, final boolean storeResult, final double pedestal, final double maxValue,
            final int minX, final int maxX, final int minY, final int maxY) {
        this.frameA = frameA;
        this.frameB = frameB;
        this.countClipped = countClipped;
        this.storeResult = storeResult;
        this.pedestal = pedestal;
        this.maxValue = maxValue;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public int getClippedCount() {
        return clippedCount;
    }

    @Override
    public void run() {
        final int frameDataType;
        final boolean frameInterleaved, biasInterleaved;
        // The data type and the interleaved layout of both images decide whether a task can index
        // the raw buffer arrays directly. The fast tasks rely on the samples of one pixel sitting
        // next to each other.
        frameDataType = ((BufferedImage) frameA[1]).getRaster().getDataBuffer().getDataType();
        frameInterleaved = (((BufferedImage) frameA[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
        biasInterleaved = (((BufferedImage) frameB[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
        width = ((BufferedImage) frameA[1]).getSampleModel().getWidth();
        height = ((BufferedImage) frameA[1]).getSampleModel().getHeight();
        frameBands = ((BufferedImage) frameA[1]).getRaster().getNumBands();
        biasBands = ((BufferedImage) frameB[1]).getRaster().getNumBands();
        clippedCount = 0;
        final int threadCount = AstroPixelProcessor.threadCount;
        // Adding 1 makes the bands cover every row when height is not a multiple of threadCount:
        // height 1000 with 8 threads gives 126 rows each, and the last band 882..1008 is trimmed
        // to 1000. With few rows, trailing bands get nothing: height 10 with 8 threads gives chunk
        // 2, and bands 5 to 7 start at or past row 10.
        final int rowThreadChunk = height / threadCount + 1;
        final int[][] threadRows = new int[threadCount][2];   // 0=start row, 1=end row
        for (int t = 0; t < threadCount; ++t) {
            threadRows[t][0] = t * rowThreadChunk;                      // start row
            threadRows[t][1] = (t * rowThreadChunk) + rowThreadChunk;   // end row
            if (threadRows[t][1] > height) {
                threadRows[t][1] = height;
            }
        }
        // try to find most efficient way to process data
        if ((frameDataType == DataBuffer.TYPE_FLOAT) && frameInterleaved && biasInterleaved) {
            // special case for 32-bit floating-point data and same type of bias
            final float[] thisData;
            final float[] biasData;
            // getData returns the buffer's backing array, so tasks write results straight into the
            // frame image. The bias buffer is cast to the same type because only the frame's data
            // type is tested.
            thisData = ((DataBufferFloat) ((BufferedImage) frameA[1]).getRaster().getDataBuffer()).getData();
            biasData = ((DataBufferFloat) ((BufferedImage) frameB[1]).getRaster().getDataBuffer()).getData();
            // calibrate 
            final List<Future> futures;
            futures = new ArrayList<>();
            for (int t = 0; t < threadCount; ++t) {
                // With clip counting, FloatCalibrationTask honours storeResult and tallies
                // negatives; otherwise FloatBiasSubtractTask writes every result.
                if (countClipped) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatCalibrationTask(this, threadRows[t][0], threadRows[t][1], thisData, biasData)));
                } else {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatBiasSubtractTask(this, threadRows[t][0], threadRows[t][1], thisData, biasData)));
                }
            }
            // wait for threads to finish
            for (final Future future : futures) {
                try {
                    // Bands are awaited in submission order, and any interruption, cancellation or
                    // task failure sets the interrupt flag. The check below then cancels the
                    // unfinished bands and returns, leaving rows from finished bands calibrated.
                    future.get();
                } catch (final InterruptedException | CancellationException | ExecutionException ex) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (Future tempFuture : futures) {
                        if (tempFuture != null) {
                            if (!tempFuture.isDone()) {
                                tempFuture.cancel(true);
                            }
                            tempFuture = null;
                        }
                    }
                    return;
                }
            }
        } else if ((frameDataType == DataBuffer.TYPE_USHORT) && frameInterleaved && biasInterleaved) {
            // special case for 16-bit unsigned short data and same type of bias
            final short[] thisData;
            final short[] biasData;
            thisData = ((DataBufferUShort) ((BufferedImage) frameA[1]).getRaster().getDataBuffer()).getData();
            biasData = ((DataBufferUShort) ((BufferedImage) frameB[1]).getRaster().getDataBuffer()).getData();
            // calibrate 
            final List<Future> futures;
            futures = new ArrayList<>();
            for (int t = 0; t < threadCount; ++t) {
                if (countClipped) {
                    // Counting selects PedestalRunnable, otherwise ClampRowRunnable; both get the
                    // same row band and the raw short arrays.
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new PedestalRunnable(this, threadRows[t][0], threadRows[t][1], thisData, biasData)));
                } else {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ClampRowRunnable(this, threadRows[t][0], threadRows[t][1], thisData, biasData)));
                }
            }
            // wait for threads to finish
            for (final Future future : futures) {
                try {
                    future.get();
                } catch (final InterruptedException | CancellationException | ExecutionException ex) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (Future tempFuture : futures) {
                        if (tempFuture != null) {
                            if (!tempFuture.isDone()) {
                                tempFuture.cancel(true);
                            }
                            tempFuture = null;
                        }
                    }
                    return;
                }
            }
        } else {
            // process with bufferedimage
            BiasCalibrationWorker[] calibrateWorkers;
            // Fallback for other data types or layouts, such as banded rasters. SwingWorker
            // implements Runnable, so each worker is submitted to the executor like the tasks
            // above.
            calibrateWorkers = new BiasCalibrationWorker[threadCount];
            for (int t = 0; t < threadCount; ++t) {
                calibrateWorkers[t] = new BiasCalibrationWorker(this, threadRows[t][0], threadRows[t][1]);
                AstroPixelProcessor.tertiaryExecutor.submit(calibrateWorkers[t]);
            }
            // wait for threads to finish
            for (int t = 0; t < threadCount; ++t) {
                // Completion is polled every millisecond. An interrupt during the sleep re-sets
                // the flag, cancels every unfinished worker and returns.
                while (!calibrateWorkers[t].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (final InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        // interrupted while waiting: cancel all workers
                        if (calibrateWorkers != null) {
                            for (int it = 0; it < threadCount; ++it) {
                                if (calibrateWorkers[it] != null) {
                                    if (!calibrateWorkers[it].isDone()) {
                                        calibrateWorkers[it].cancel(true);
                                    }
                                    calibrateWorkers[it] = null;
                                }
                            }
                            calibrateWorkers = null;
                        }
                        return;
                    }
                }
                try {
                    // retrieve the result here and discard it
                    calibrateWorkers[t].get();
                    // Clearing collected slots means the cancel loops below only reach workers not
                    // yet collected.
                    calibrateWorkers[t] = null;
                } catch (final InterruptedException | CancellationException | ExecutionException ex) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    if (calibrateWorkers != null) {
                        for (int it = 0; it < threadCount; ++it) {
                            if (calibrateWorkers[it] != null) {
                                if (!calibrateWorkers[it].isDone()) {
                                    calibrateWorkers[it].cancel(true);
                                }
                                calibrateWorkers[it] = null;
                            }
                        }
                        calibrateWorkers = null;
                    }
                    return;
                }
            }
            calibrateWorkers = null;
        }
    }
}
