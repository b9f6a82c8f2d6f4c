package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;

import javax.swing.SwingWorker;

/**
 * Splits the light image into row segments, runs one worker per segment on the shared executor,
 * and forwards progress. Workers read the fields below directly.
 */
public class DarkFlatCalibrator extends SwingWorker {

    /**
     * Element 1 of each array holds the BufferedImage. Element 5 of flatData holds the
     * coefficients.
     */
    Object[] lightData;
    Object[] darkData;
    Object[] flatData;

    /**
     * These are the raster backing arrays themselves, so any write by a worker changes the image
     * held in lightData.
     */
    float[] lightFloats;
    float[] darkFloats;
    float[] flatFloats;

    short[] lightShorts;
    short[] darkShorts;
    short[] flatShorts;

    int imageWidth;
    int imageHeight;
    int lightBands;
    int darkBands;
    int flatBands;

    double flatScale;

    double[] coefficients;

    int regionLeft;
    int regionTop;
    int regionRight;
    int regionBottom;

    boolean applyFlat;
    boolean writeResult;

    int processedRows;

    double maxValue;

    private static final int SHORT_MASK = 0xFFFF; // 16-bit mask

    /**
     * A SwingWorker can run concurrently with the event-dispatching thread
     * and is used to improve responsiveness of the GUI while allowing
     * processing to take place.
     *
     * @param lightData      Raw data elements of the light image(s)
     * @param darkData       Raw data elements of the dark image(s)
     * @param flatData       Raw data elements of the flat image(s)
     * @param applyFlat      whether the flat is applied
     * @param writeResult    whether the result is written back into the light data
     * @param maxValue       Max value of any one image pixel
     * @param flatScale      scale factor for the flat
     * @param regionLeft     left pixel boundary of the region
     * @param regionTop      top pixel boundary of the region
     * @param regionRight    right pixel boundary of the region
     * @param regionBottom   bottom pixel boundary of the region
     */
    public DarkFlatCalibrator(Object[] lightData, Object[] darkData, Object[] flatData,
                              boolean applyFlat, boolean writeResult, double maxValue, double flatScale,
                              int regionLeft, int regionTop, int regionRight, int regionBottom) {
        // flatData needs at least 6 elements, and element 5 must be a double[] or null, or this
        // cast throws ClassCastException.
        this.lightData = lightData;
        this.darkData = darkData;
        this.flatData = flatData;
        this.applyFlat = applyFlat;
        this.writeResult = writeResult;
        this.maxValue = maxValue;
        this.flatScale = flatScale;
        coefficients = (double[]) this.flatData[5];
        this.regionLeft = regionLeft;
        this.regionTop = regionTop;
        this.regionRight = regionRight;
        this.regionBottom = regionBottom;
    }

    public int getProcessedRows() {
        return processedRows;
    }

    /**
     * The runCalibration method splits the image rows into segments, assigns
     * each segment to a worker and waits for all workers to finish.
     * 
     * @return  The light data, or null if cancelled or interrupted
     */
    protected Object[] runCalibration() {

        // Element 1 of each data array holds the BufferedImage
        int dataType = ((BufferedImage) lightData[1]).getRaster().getDataBuffer().getDataType();

        // The typed fast paths below are used only when all three rasters are pixel-interleaved;
        // otherwise the generic path runs.
        boolean lightPixelInterleaved = ((BufferedImage) lightData[1]).getRaster()
                .getSampleModel() instanceof PixelInterleavedSampleModel;
        boolean darkPixelInterleaved = ((BufferedImage) darkData[1]).getRaster()
                .getSampleModel() instanceof PixelInterleavedSampleModel;
        boolean flatPixelInterleaved = ((BufferedImage) flatData[1]).getRaster()
                .getSampleModel() instanceof PixelInterleavedSampleModel;

        // Width and height come from the light image alone, and dark and flat buffers are read at
        // the same pixel positions.
        imageWidth = ((BufferedImage) lightData[1]).getSampleModel().getWidth();
        imageHeight = ((BufferedImage) lightData[1]).getSampleModel().getHeight();

        lightBands = ((BufferedImage) lightData[1]).getRaster().getNumBands();
        darkBands = ((BufferedImage) darkData[1]).getRaster().getNumBands();
        flatBands = ((BufferedImage) flatData[1]).getRaster().getNumBands();

        processedRows = 0;

        int numProcessors = AstroPixelProcessor.threadCount;

        // The +1 makes the segments cover every row despite integer division. For example, 1000
        // rows on 8 threads give 126 rows each, and the last segment 882..1008 is clipped to 1000.
        // With more threads than rows, the trailing segments end up empty or with start past end,
        // so their workers process nothing. numberOfThreads must be at least 1, or this division
        // throws ArithmeticException.
        int segmentHeight = ((imageHeight / numProcessors) + 1);
        int[][] segments = new int[numProcessors][2];

        for (int i = 0; i < numProcessors; i++) {
            segments[i][0] = (segmentHeight * i);
            segments[i][1] = (segmentHeight * i + segmentHeight);
            // Make sure we don't go past the end of the image for the last thread:
            if (segments[i][1] > imageHeight) {
                segments[i][1] = imageHeight;
            }
        }

        // The data type is taken from the light image only.
        if (dataType == DataBuffer.TYPE_FLOAT && lightPixelInterleaved && darkPixelInterleaved && flatPixelInterleaved) {

            /* -----------------------------
               Calibrate 32-bit
               float image data
               ----------------------------- */

            lightFloats = ((DataBufferFloat) ((BufferedImage) lightData[1]).getRaster().getDataBuffer()).getData();
            // Flat and dark must also be float buffers, or these casts throw ClassCastException.
            flatFloats = ((DataBufferFloat) ((BufferedImage) flatData[1]).getRaster().getDataBuffer()).getData();
            darkFloats = ((DataBufferFloat) ((BufferedImage) darkData[1]).getRaster().getDataBuffer()).getData();

            FloatCalibrationWorker[] ctw = new FloatCalibrationWorker[numProcessors];

            for (int i = 0; i < numProcessors; i++) {
                ctw[i] = new FloatCalibrationWorker(this, segments[i][0], segments[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(ctw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                // The worker is polled every millisecond instead of blocking, so the first
                // worker's progress can be forwarded while it runs.
                while (!ctw[i].isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        // An interrupt cancels every unfinished worker and abandons the result
                        // with null.
                        if (ctw != null) {
                            for (int j = 0; j < numProcessors; j++) {
                                if (ctw[j] != null) {
                                    if (!ctw[j].isDone()) {
                                        ctw[j].cancel(true);
                                    }
                                    ctw[j] = null;
                                }
                            }
                            ctw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        // Progress comes only from worker 0 and is scaled to stay within 0..100.
                        // For example, 50 gives 0.05 + 47 = 47.05, which is truncated to 47, and
                        // 100 gives 94.
                        setProgress((int) (0.05 + (0.94d * ctw[i].getProgress())));
                    }
                }
                // At this point the worker is done
                try {
                    // A cancelled worker cancels this calibrator as a whole; a failed worker stops
                    // the rest and is reported as an error.
                    ctw[i].get(); // Method blocks if worker is not done yet (we're already done)
                    ctw[i] = null;   // Help the garbage collector
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException e) {
                    for (int j = i + 1; j < numProcessors; j++) {
                        ctw[j].cancel(true);
                    }
                    throw new RuntimeException(e.getCause());
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }

                // Rows that finished workers have already calibrated stay written, so a cancelled
                // run can leave the light data partly calibrated.
                if (isCancelled()) {
                    if (ctw != null) {
                        for (int j = 0; j < numProcessors; j++) {
                            if (ctw[j] != null) {
                                if (!ctw[j].isDone()) {
                                    ctw[j].cancel(true);
                                }
                                ctw[j] = null;
                            }
                        }
                        ctw = null;
                    }
                    return null;
                }

            }

            ctw = null;

        } else if (dataType == DataBuffer.TYPE_USHORT && lightPixelInterleaved && darkPixelInterleaved && flatPixelInterleaved) {

            /* -----------------------------
               Calibrate 16-bit unsigned
               short image data
               ----------------------------- */

            lightShorts = ((DataBufferUShort) ((BufferedImage) lightData[1]).getRaster().getDataBuffer()).getData();
            // Flat and dark must also be unsigned-short buffers, or these casts throw
            // ClassCastException.
            flatShorts = ((DataBufferUShort) ((BufferedImage) flatData[1]).getRaster().getDataBuffer()).getData();
            darkShorts = ((DataBufferUShort) ((BufferedImage) darkData[1]).getRaster().getDataBuffer()).getData();

            DarkFlatCalibratorShortWorker[] ctw = new DarkFlatCalibratorShortWorker[numProcessors];

            for (int i = 0; i < numProcessors; i++) {
                ctw[i] = new DarkFlatCalibratorShortWorker(this, segments[i][0], segments[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(ctw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!ctw[i].isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        if (ctw != null) {
                            for (int j = 0; j < numProcessors; j++) {
                                if (ctw[j] != null) {
                                    if (!ctw[j].isDone()) {
                                        ctw[j].cancel(true);
                                    }
                                    ctw[j] = null;
                                }
                            }
                            ctw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        // Progress from worker 0 is mapped to 0..94, as in the float path.
                        setProgress((int) (0.05 + (0.94d * ctw[i].getProgress())));
                    }
                }
                // At this point the worker is done
                try {
                    ctw[i].get(); // Method blocks if worker is not done yet (we're already done)
                    ctw[i] = null;   // Help the garbage collector
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException e) {
                    for (int j = i + 1; j < numProcessors; j++) {
                        ctw[j].cancel(true);
                    }
                    throw new RuntimeException(e.getCause());
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {
                    if (ctw != null) {
                        for (int j = 0; j < numProcessors; j++) {
                            if (ctw[j] != null) {
                                if (!ctw[j].isDone()) {
                                    ctw[j].cancel(true);
                                }
                                ctw[j] = null;
                            }
                        }
                        ctw = null;
                    }
                    return null;
                }

            }

            ctw = null;

        } else {

            /* -------------------------------
               Process other buffered images
               ------------------------------- */

            BufferedImageCalibrationWorker[] ctw = new BufferedImageCalibrationWorker[numProcessors];

            for (int i = 0; i < numProcessors; i++) {
                ctw[i] = new BufferedImageCalibrationWorker(this, segments[i][0], segments[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(ctw[i]);
            }

            for (int i = 0; i < numProcessors; i++) {
                while (!ctw[i].isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        if (ctw != null) {
                            for (int j = 0; j < numProcessors; j++) {
                                if (ctw[j] != null) {
                                    if (!ctw[j].isDone()) {
                                        ctw[j].cancel(true);
                                    }
                                    ctw[j] = null;
                                }
                            }
                            ctw = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        // Progress from worker 0 is mapped into 30..70. For example, 0 gives 30
                        // and 100 gives 70.
                        setProgress((int) (0.4d * ctw[i].getProgress() + 30));
                    }
                }
                // At this point the worker is done
                try {
                    ctw[i].get(); // Method blocks if worker is not done yet (we're already done)
                    ctw[i] = null;   // Help the garbage collector
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (java.util.concurrent.ExecutionException e) {
                    for (int j = i + 1; j < numProcessors; j++) {
                        ctw[j].cancel(true);
                    }
                    throw new RuntimeException(e.getCause());
                } catch (java.util.concurrent.CancellationException e) {
                    cancel(true);
                }

                if (isCancelled()) {
                    if (ctw != null) {
                        for (int j = 0; j < numProcessors; j++) {
                            if (ctw[j] != null) {
                                if (!ctw[j].isDone()) {
                                    ctw[j].cancel(true);
                                }
                                ctw[j] = null;
                            }
                        }
                        ctw = null;
                    }
                    return null;
                }

            }

            ctw = null;

        }

        /* --------------------------------------
           Dereference large objects for gc
           -------------------------------------- */

        lightFloats = null;
        // Only these array references are dropped; the pixel data remains reachable through
        // lightData and the other image arrays.
        flatFloats = null;
        darkFloats = null;

        lightShorts = null;
        flatShorts = null;
        darkShorts = null;

        setProgress(100);

        // The same array that was passed in is returned, with its image calibrated in place when
        // writeResult is set.
        return lightData;

    }

    @Override
    public void done() {

        // Cancellation and interruption are ignored; only a failure inside runCalibration is
        // reported.
        try {
            get();
        } catch (InterruptedException ignore) {

        } catch (java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DarkFlatCalibrator"));
        } catch (java.util.concurrent.CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        return runCalibration();
    }

}
