/*
 * Calibrates a raw image against bias and flat frames by cutting its rows into
 * AstroPixelProcessor.threadCount chunks, submitting one task per chunk to the tertiary executor
 * and waiting for all of them. run first stores the size and band counts in fields that the tasks
 * read, so it must set them before any task is created. Float and unsigned-short images whose
 * three rasters are all pixel-interleaved get tasks that receive the backing data arrays, with
 * different task types when negatives are counted. Any other layout uses
 * BiasFlatBufferedImageCalibratorWorker, which goes through the rasters. The negative count the
 * tasks build up is read with getNegativeCount once run returns.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Calibrates a raw image with bias and flat frames, split into row chunks that run in parallel. */
public class BufferedImageCalibrator implements Runnable {
    
    final Object[] raw;
    final Object[] bias;
    /**
     * Element 1 holds the flat BufferedImage; its samples are the divisors, and a zero sample
     * leaves that pixel uncalibrated in the raster-based worker.
     */
    final Object[] flat;
    /**
     * width through flatBands are zero until run fills them from the images.
     */
    int width;
    int height;
    int rawBands;
    int biasBands;
    int flatBands;
    final double maxValue;
    final double[] bandScales;
    /**
     * A float copy of bandScales, filled element by element, so the band indexes match those of
     * bandScales.
     */
    final float[] floatBandScales;
    /**
     * Region whose strictly interior pixels are counted when a negative value is clamped to zero.
     */
    final int regionMinX;
    final int regionMaxX;
    final int regionMinY;
    final int regionMaxY;
    final boolean countNegatives;
    boolean writeBack;
    /**
     * Set to 0 at the start of each run and incremented by the tasks while they hold this object's
     * lock.
     */
    int negativeCount;
    double offset;
    
    public BufferedImageCalibrator(final Object[] raw, final Object[] bias, final Object[] flat, final boolean countNegatives,
    final boolean writeBack, final double offset, final double maxValue, final int regionMinX, final int regionMaxX, final int regionMinY, final int regionMaxY) {
        this.raw = raw;
        this.bias = bias;
        this.flat = flat;
        this.countNegatives = countNegatives;
        this.writeBack = writeBack;
        this.offset = offset;
        this.maxValue = maxValue;
        // the flat entry at index 5 holds the per-band scale factors
        this.bandScales = ((double[])this.flat[5]);
        this.floatBandScales = new float[this.bandScales.length];
        for(int i = 0; i < this.bandScales.length; ++i) {
            this.floatBandScales[i] = (float)this.bandScales[i];
        }
        this.regionMinX = regionMinX;
        this.regionMaxX = regionMaxX;
        this.regionMinY = regionMinY;
        this.regionMaxY = regionMaxY;
    }
    
    public int getNegativeCount() {
        return this.negativeCount;
    }
    
    @Override
    public void run(){
        // 4 and 1 are DataBuffer.TYPE_FLOAT and DataBuffer.TYPE_USHORT, the two data types that
        // can use direct array access below.
        final int rawDataType = ((BufferedImage)this.raw[1]).getRaster().getDataBuffer().getDataType();
        final boolean rawIsInterleaved = ((BufferedImage)this.raw[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        final boolean biasIsInterleaved = ((BufferedImage)this.bias[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        final boolean flatIsInterleaved = ((BufferedImage)this.flat[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        // The size comes from the raw image alone; the bias and flat frames are read at the same
        // coordinates, so they must be at least this large.
        this.width = ((BufferedImage)this.raw[1]).getSampleModel().getWidth();
        this.height = ((BufferedImage)this.raw[1]).getSampleModel().getHeight();
        this.rawBands = ((BufferedImage)this.raw[1]).getRaster().getNumBands();
        this.biasBands = ((BufferedImage)this.bias[1]).getRaster().getNumBands();
        this.flatBands = ((BufferedImage)this.flat[1]).getRaster().getNumBands();
        this.negativeCount = 0;
        int taskCount = AstroPixelProcessor.threadCount;
        if (((rawDataType == 4 && rawIsInterleaved) && biasIsInterleaved) && flatIsInterleaved) {
            final float[] rawData = ((DataBufferFloat)((BufferedImage)this.raw[1]).getRaster().getDataBuffer()).getData();
            final float[] flatData = ((DataBufferFloat)((BufferedImage)this.flat[1]).getRaster().getDataBuffer()).getData();
            final float[] biasData = ((DataBufferFloat)((BufferedImage)this.bias[1]).getRaster().getDataBuffer()).getData();
            // Adding one to the quotient keeps truncation from dropping rows: height 1001 with 8
            // tasks gives 126-row chunks that reach 1008, while 125 would stop at 1000.
            int chunkHeight = this.height / taskCount + 1;
            int[][] blockStartEndRows = new int[taskCount][2];
            for(int i = 0; i < taskCount; ++i) {
                blockStartEndRows[i][0] = i * chunkHeight;
                blockStartEndRows[i][1] = i * chunkHeight + chunkHeight;
                // With few rows some chunks end up empty, e.g. height 5 and 8 tasks give a
                // chunkHeight of 1, and chunk 6 runs from row 6 to row 5.
                if (blockStartEndRows[i][1] > this.height) {
                    blockStartEndRows[i][1] = this.height;
                }
            }
            List<Future<?>> futures = new ArrayList<>();
            for(int i = 0; i < taskCount; ++i) {
                if (this.countNegatives) {
                    // CalibrationWorker3 when negatives are counted, ClampCalibrationWorker
                    // otherwise; each gets this calibrator, its row range and the three float
                    // arrays.
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new CalibrationWorker3(this, blockStartEndRows[i][0], blockStartEndRows[i][1], rawData, biasData, flatData)));
                } else {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ClampCalibrationWorker(this, blockStartEndRows[i][0], blockStartEndRows[i][1], rawData, biasData, flatData)));
                }
            }
            // Futures are awaited in order; a failure, a cancellation or an interrupt sets this
            // thread's interrupt flag, which is still set when run returns.
            for (Future<?> future : futures) {
                try{
                    future.get();
                }catch(InterruptedException | CancellationException | ExecutionException e){
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    // Unfinished chunks are cancelled before returning, so the raw image can be
                    // left partly calibrated.
                    for (final Future<?> aF : futures) {
                        if (aF != null && !aF.isDone()) {
                            aF.cancel(true);
                            Object f = null;
                        }
                    }
                    return;
                }
            }
        } else if ((rawDataType == 1 && rawIsInterleaved) && biasIsInterleaved && flatIsInterleaved) {
            final short[] rawData = ((DataBufferUShort)((BufferedImage)this.raw[1]).getRaster().getDataBuffer()).getData();
            final short[] flatData = ((DataBufferUShort)((BufferedImage)this.flat[1]).getRaster().getDataBuffer()).getData();
            final short[] biasData = ((DataBufferUShort)((BufferedImage)this.bias[1]).getRaster().getDataBuffer()).getData();
            int chunkHeight = this.height / taskCount + 1;
            int[][] blockStartEndRows = new int[taskCount][2];
            for(int i = 0; i < taskCount; ++i) {
                blockStartEndRows[i][0] = i * chunkHeight;
                blockStartEndRows[i][1] = i * chunkHeight + chunkHeight;
                if (blockStartEndRows[i][1] > this.height) {
                    blockStartEndRows[i][1] = this.height;
                }
            }
            List<Future<?>> futures = new ArrayList<>();
            for(int i = 0; i < taskCount; ++i) {
                if (this.countNegatives) {
                    // Unsigned-short path: RowCorrectionTask2 when counting negatives,
                    // RowClampTask otherwise, with the same chunking and waiting as the float
                    // path.
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new RowCorrectionTask2(this, blockStartEndRows[i][0], blockStartEndRows[i][1], rawData, biasData, flatData)));
                } else {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new RowClampTask(this, blockStartEndRows[i][0], blockStartEndRows[i][1], rawData, biasData, flatData)));
                }
            }
            for (final Future<?> aF : futures) {
                try{
                    aF.get();
                }catch(InterruptedException | CancellationException | ExecutionException e){
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (final Future<?> aF1 : futures) {
                        if (aF1 != null) {
                            if (!aF1.isDone()) {
                                aF1.cancel(true);
                            }
                            Object f = null;
                        }
                    }
                    return;
                }
            }
        } else {
            int chunks = taskCount;
            int chunkHeight = this.height / chunks + 1;
            int[][] blockStartEndRows = new int[taskCount][2];
            for(int i = 0; i < taskCount; ++i) {
                blockStartEndRows[i][0] = i * chunkHeight;
                blockStartEndRows[i][1] = i * chunkHeight + chunkHeight;
                if (blockStartEndRows[i][1] > this.height) {
                    blockStartEndRows[i][1] = this.height;
                }
            }
            BiasFlatBufferedImageCalibratorWorker[] biasFlatBufferedImageCalibratorWorkers = new BiasFlatBufferedImageCalibratorWorker[taskCount];
            for(int i = 0; i < taskCount; ++i) {
                // Each worker's constructor reads this.height, which run set above.
                biasFlatBufferedImageCalibratorWorkers[i] = new BiasFlatBufferedImageCalibratorWorker(this, blockStartEndRows[i][0], blockStartEndRows[i][1]);
                // A SwingWorker is a RunnableFuture, so the executor runs it directly, and its
                // done method reports failures on the Swing event thread.
                AstroPixelProcessor.tertiaryExecutor.submit(biasFlatBufferedImageCalibratorWorkers[i]);
            }
            for(int i = 0; i < taskCount; ++i) {
                // Checks isDone every millisecond instead of blocking in get.
                while (!biasFlatBufferedImageCalibratorWorkers[i].isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (final InterruptedException ee) {
                        // Interrupted while waiting: set the flag again, cancel each worker still
                        // running, and return without waiting for it.
                        Thread.currentThread().interrupt();
                        if (biasFlatBufferedImageCalibratorWorkers != null) {
                            for(int j = 0; j < taskCount; ++j) {
                                if (biasFlatBufferedImageCalibratorWorkers[j] != null) {
                                    if (!biasFlatBufferedImageCalibratorWorkers[j].isDone()) {
                                        biasFlatBufferedImageCalibratorWorkers[j].cancel(true);
                                    }
                                    biasFlatBufferedImageCalibratorWorkers[j] = null;
                                }
                            }
                            biasFlatBufferedImageCalibratorWorkers = null;
                        }
                        return;
                    }
                }
                try{
                    biasFlatBufferedImageCalibratorWorkers[i].get();
                    // Finished workers are set to null so the cancel loops skip them.
                    biasFlatBufferedImageCalibratorWorkers[i] = null;
                }catch(InterruptedException | CancellationException | ExecutionException e){
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    if (biasFlatBufferedImageCalibratorWorkers != null) {
                        for(int j = 0; j < taskCount; ++j) {
                            if (biasFlatBufferedImageCalibratorWorkers[j] != null) {
                                if (!biasFlatBufferedImageCalibratorWorkers[j].isDone()) {
                                    biasFlatBufferedImageCalibratorWorkers[j].cancel(true);
                                }
                                biasFlatBufferedImageCalibratorWorkers[j] = null;
                            }
                        }
                        biasFlatBufferedImageCalibratorWorkers = null;
                    }
                    return;
                }
            }
            biasFlatBufferedImageCalibratorWorkers = null;
        }
    }
}
