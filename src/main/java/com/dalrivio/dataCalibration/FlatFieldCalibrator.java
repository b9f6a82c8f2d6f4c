package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageChannelReadWriteOperations.DoubleChannelLoader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This class fills in the pixels of an image that the mask marks as 0 or -1
 * with a weighted average of the nearest valid pixels along their row and column,
 * using a triangular kernel.
 */
public class FlatFieldCalibrator implements Runnable {

    // Mask values: 127 = valid pixel, 0 and -1 = pixel to be filled in
    private static final byte PIXEL_VALID   = (byte) 127;
    private static final byte PIXEL_NEUTRAL = (byte) 0;
    private static final byte PIXEL_MASKED  = (byte) -1;

    // Mask for converting signed short to unsigned short.
    private static final int SHORT_MASK = 0xFFFF;

    // Frames: the image to be filled in and the frame holding the mask
    private final Object[] targetFrame;
    private final Object[] sourceFrame;
    private final byte[] byteBuffer;

    // Image data buffers
    byte[] bytePixels;
    short[] shortPixels;
    float[] floatPixels;
    double[] doublePixels;

    // Image metadata
    int kernelRadius;
    int numBands;
    int width;
    int height;
    private int pixelCount;

    // Kernel
    private final double clipRadius = 5;
    /**
     * With clipRadius 5 this is 11, and kernelRadius and halfWidth are 5.
     */
    final int kernelSize;
    double[] kernelTable;
    private final double halfWidth;
    private final double sampleScale = 1000;

    // Kernel weights at whole-pixel offsets.
    final float[] kernelWeights;

    /**
     * When flatBytes is non-null it replaces the calibration frame's byte data as the mask. The
     * mask is read with one byte per pixel, indexed y·width + x of the target image, so it must
     * hold at least width·height bytes.
     */
    public FlatFieldCalibrator(Object[] imageFrame, Object[] calibrationFrame, byte[] flatBytes) {

        targetFrame = imageFrame;
        sourceFrame = calibrationFrame;
        
        // When given, these bytes are used as the mask instead of the calibration frame's data.
        this.byteBuffer = flatBytes;
        
        // kernelSize is always odd.
        int size = (int) Math.ceil(clipRadius * 2.0);
        // ceil(5·2) = 10 is even, so kernelSize becomes 11.
        if ((size & 1) == 0) {
            kernelSize = size + 1;
        } else {
            kernelSize = size;
        }
        kernelWeights = new float[kernelSize];
        // The integer division happens before widening to double.
        halfWidth = (kernelSize - 1) / 2;
        kernelRadius = (kernelSize - 1) / 2;
    }
    
    /**
        Tabulates the triangular kernel clipRadius - |x| from -halfWidth to halfWidth
        in steps of 1 / sampleScale.
    */
    private void buildKernelTable() {
        // Example: halfWidth 5 and sampleScale 1000 give 10 001 entries. Entry i covers x = -5 +
        // i/1000, so entry 5000 is the peak 5 and both end entries are 0.
        int tableSize = (int) (Math.ceil(((halfWidth * 2.0) * sampleScale) + 1.0));
        kernelTable = new double[tableSize];
        for (int i = 0; i < kernelTable.length; i++) {
            double x = -halfWidth + ((double)i / sampleScale);
            if (Math.abs(x) < clipRadius) {
                kernelTable[i] = clipRadius - Math.abs(x);
            }
            else {
                kernelTable[i] = 0.0;
            }
        }
    }
    
    private void copyKernelWeights() {
        // Sample the table at whole-pixel offsets.
        for (int i = 0; i < kernelWeights.length; i++) {
            // Entry i·1000 is offset i − 5, so the weights are 0,1,2,3,4,5,4,3,2,1,0. The
            // outermost offsets weigh 0. This needs kernelTable to be built first.
            kernelWeights[i] = (float) kernelTable[(int) (i * sampleScale)];
        }
    }

    @Override
    public void run() {
        // Use the given mask bytes if available..
        if (byteBuffer != null) {
            bytePixels = byteBuffer;
        } else {
            bytePixels = ((DataBufferByte) ((BufferedImage) sourceFrame[1]).getRaster().getDataBuffer()).getData();
        }
        // The table must exist before copyKernelWeights below and before any task reads
        // kernelTable.
        buildKernelTable();
        DataBuffer testBuffer = ((BufferedImage) targetFrame[1]).getRaster().getDataBuffer();
        int workingDataType = testBuffer.getDataType();
        SampleModel workingSampleModel = ((BufferedImage) targetFrame[1]).getRaster().getSampleModel();
        boolean isInterleaved = workingSampleModel instanceof PixelInterleavedSampleModel;
        width = ((BufferedImage) targetFrame[1]).getSampleModel().getWidth();
        height = ((BufferedImage) targetFrame[1]).getSampleModel().getHeight();
        pixelCount = width * height;
        numBands = ((BufferedImage) targetFrame[1]).getRaster().getNumBands();
        copyKernelWeights();
        // Split the rows into one block per worker.
        int WORKERS = AstroPixelProcessor.threadCount;
        // Each block gets height/WORKERS + 1 rows. Example: 1000 rows over 8 workers gives 126,
        // and the last block is clamped to 882–1000. With few rows, trailing blocks are empty.
        // workerCount must be at least 1.
        int size = height / WORKERS + 1;
        int[][] rows = new int[WORKERS][2];
        for (int i = 0; i < WORKERS; i++) {
            
            // Set the starting and ending row for each worker.
            rows[i][0] = i * size;
            rows[i][1] = i * size + size;
            
            // Check if the ending row of the last worker needs to be adjusted to avoid going out of bounds
            if (rows[i][1] > height) {
                rows[i][1] = height;
            }            
        }        
        // Interleaved float and ushort data are filled in place by the tasks. Every other type or
        // layout goes through a double copy, one band at a time.
        if (workingDataType == DataBuffer.TYPE_FLOAT && isInterleaved) {
            floatPixels = ((DataBufferFloat) ((BufferedImage) targetFrame[1]).getRaster().getDataBuffer()).getData();
            // Submit one task per block of rows.
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < WORKERS; i++) {
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new MaskFillTask(this, rows[i][0], rows[i][1])));
            }
            for (Future<?> future : futures) {
                try {
                    // A failure of any task becomes an interrupt of this thread, so the next check
                    // cancels all unfinished tasks and returns. The interrupt flag stays set for
                    // the caller, and on that path the buffer references are not released.
                    future.get();//waits for result, this value is discarded
                } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                    Thread.currentThread().interrupt();
                }
                // In case someone wants to interrupt this thread.
                if (Thread.currentThread().isInterrupted()) {
                    for (Future<?> future1 : futures) {
                        if (future1 != null) {
                            if (!future1.isDone()) {
                                future1.cancel(true);
                            }
                            future1 = null;
                        }
                    }
                    return;
                }
            }
        } else if (workingDataType == DataBuffer.TYPE_USHORT && isInterleaved) {
            shortPixels = ((DataBufferUShort) ((BufferedImage) targetFrame[1]).getRaster().getDataBuffer()).getData();
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < WORKERS; i++) {
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FillRowTask(this, rows[i][0], rows[i][1])));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();//waits for result, this value is discarded
                } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (Future<?> future1 : futures) {
                        if (future1 != null) {
                            if (!future1.isDone()) {
                                future1.cancel(true);
                            }
                            future1 = null;
                        }
                    }
                    return;
                }
            }
        } else {
            // Other layouts: each band is read into doubles, filled in and written back.
            doublePixels = new double[pixelCount];
            // A single band is loaded, filled and written back once.
            if (numBands == 1) {
                DoubleChannelLoader loader = new DoubleChannelLoader(0, doublePixels, targetFrame);
                AstroPixelProcessor.tertiaryExecutor.submit(loader);
                try {
                    doublePixels = (double[]) loader.get();//waits for result
                } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                    Thread.currentThread().interrupt();
                }
                loader = null;
                // In case someone wants to interrupt this thread.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                List<Future<?>> futures = new ArrayList<>();
                for (int i = 0; i < WORKERS; i++) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new VignetteSmoothingTask(this, rows[i][0], rows[i][1])));
                }
                for (Future<?> future : futures) {
                    try {
                        future.get();//waits for result, this value is discarded
                    } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future1 : futures) {
                            if (future1 != null) {
                                if (!future1.isDone()) {
                                    future1.cancel(true);
                                }
                                future1 = null;
                            }
                        }
                        return;
                    }
                }
                ((BufferedImage) targetFrame[1]).getRaster().setSamples(0, 0, width, height, 0, doublePixels);
            } else {
                
                // Loop through bands.
                for (int band = 0; band < numBands; band++) {
                    if (band != 0) {
                        // Later bands reuse the buffer, which is zeroed before the next band is
                        // loaded.
                        Arrays.fill(doublePixels, 0);                        
                    }
                    DoubleChannelLoader loader = new DoubleChannelLoader(band, doublePixels, targetFrame);
                    AstroPixelProcessor.tertiaryExecutor.submit(loader);
                    try {
                        doublePixels = (double[]) loader.get();//waits for result
                    } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                        Thread.currentThread().interrupt();
                    }
                    loader = null;
                    // In case someone wants to interrupt this thread.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    List<Future<?>> futures = new ArrayList<>();
                    for (int i = 0; i < WORKERS; i++) {
                        futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new VignetteSmoothingTask(this, rows[i][0], rows[i][1])));
                    }
                    for (Future<?> future : futures) {
                        try {
                            future.get();//waits for result, this value is discarded
                        } catch (InterruptedException | CancellationException | ExecutionException ignore) {
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            for (Future<?> future1 : futures) {
                                if (future1 != null) {
                                    if (!future1.isDone()) {
                                        future1.cancel(true);
                                    }
                                    future1 = null;
                                }
                            }
                            return;
                        }
                    }
                    ((BufferedImage) targetFrame[1]).getRaster().setSamples(0, 0, width, height, band, doublePixels);
                }
            }
        }
        // Buffers are released only after all tasks have finished and the doubles have been
        // written back.
        doublePixels = null;
        floatPixels = null;
        shortPixels = null;
        bytePixels = null;
        kernelTable = null;
    }
}
