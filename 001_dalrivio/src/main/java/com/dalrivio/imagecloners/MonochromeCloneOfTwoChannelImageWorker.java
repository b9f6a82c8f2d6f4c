/*
 * Builds a single-band image from two chosen bands of a source image by averaging each pixel's
 * non-zero samples, with band B rescaled. computeTwoChannelClone reads the source size and data
 * type, splits the rows into one slice per configured thread, and creates the empty output image.
 * If both band indices exist, a TwoChannelScalingFactorWorker supplies the factor for band B. Then
 * one TwoChannelCloneRowsWorker per slice fills its rows of the shared outputImage, reading width,
 * height, the band indices, scaleChannelB and clampSample from this object. done() reports
 * failures and clears the image and argument references.
 */
package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MonochromeCloneOfTwoChannelImageWorker extends SwingWorker {

    private Object[] args;
    BufferedImage sourceImage, outputImage;
    /**
     * Bands to combine: A is used as read, and B is multiplied by scaleChannelB.
     */
    int channelIndexA, channelIndexB;
    private double maxSample;
    int width, height;
    private int bandCount;
    double scaleChannelB;

    public MonochromeCloneOfTwoChannelImageWorker(Object[] args, int channelIndexA, int channelIndexB, double maxSamp) {
        this.args = args;
        this.sourceImage = (BufferedImage) this.args[1];
        this.channelIndexA = channelIndexA;
        this.channelIndexB = channelIndexB;
        maxSample = maxSamp;
    }

    protected BufferedImage computeTwoChannelClone() {
        bandCount = sourceImage.getRaster().getNumBands();
        width = sourceImage.getSampleModel().getWidth();
        height = sourceImage.getSampleModel().getHeight();
        int dataType = sourceImage.getRaster().getDataBuffer().getDataType();
        int procCount = AstroPixelProcessor.threadCount;
        // Height 10 with 4 threads gives slices of 3 rows: 0-3, 3-6, 6-9 and 9-12, with the last
        // cut back to 10 below. Every row therefore lands in exactly one slice.
        int increment = height / procCount + 1;
        int[][] bounds = new int[procCount][2];
        for (int i = 0; i < procCount; i++) {
            bounds[i][0] = i * increment;
            bounds[i][1] = i * increment + increment;
            if (bounds[i][1] > height) {
                bounds[i][1] = height;
            }
        }
        outputImage = com.dalrivio.tools.RasterImageFactory.createSingleBandImage(width, height, dataType); //destination BufferedImage
        // Proceeds only when both indices are below the band count; otherwise the method returns
        // null.
        if (channelIndexA < bandCount && channelIndexB < bandCount) {
            // Preset to 1 so that a failed factor lookup leaves band B unscaled.
            scaleChannelB = 1d;
            TwoChannelScalingFactorWorker tcsfw = new TwoChannelScalingFactorWorker(args, channelIndexA, channelIndexB);
            AstroPixelProcessor.primaryExecutor.submit(tcsfw);
            // Waits by polling every millisecond. An interrupt cancels the factor worker, which
            // makes it done and ends the loop.
            while (!tcsfw.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    tcsfw.cancel(true);
                }
            }
            try {
                Object[] output = (Object[]) tcsfw.get();
                // Only the first element of the factor worker's result is used.
                scaleChannelB = (double) output[0];
                tcsfw = null;
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, "GetScalingFactorForTwoChannelsOfImage");
            }
            // The row workers run on the shared executor while this thread polls each one in turn.
            TwoChannelCloneRowsWorker[] workers = new TwoChannelCloneRowsWorker[procCount];
            for (int i = 0; i < procCount; i++) {
                workers[i] = new TwoChannelCloneRowsWorker(this, bounds[i][0], bounds[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(workers[i]);
            }
            for (int i = 0; i < procCount; i++) {
                while (!workers[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (workers != null) {
                            for (int j = 0; j < procCount; j++) {
                                if (workers[j] != null) {
                                    if (!workers[j].isDone()) {
                                        workers[j].cancel(true);
                                    }
                                    workers[j] = null;
                                }
                            }
                            workers = null;
                        }
                        
                        return null;
                    }
                }
                
                try {
                    // A failed, interrupted or cancelled slice cancels this whole worker. The
                    // isCancelled check then cancels the remaining slices, so no partial image is
                    // returned.
                    workers[i].get();
                    workers[i] = null;
                } catch (InterruptedException ex) {
                            cancel(true);
                } catch (ExecutionException ex) {
                            cancel(true);
                } catch (CancellationException ex) {
                            cancel(true);
                }
                if (isCancelled()) {
                    if (workers != null) {
                        for (int j = 0; j < procCount; j++) {
                            if (workers[j] != null) {
                                if (!workers[j].isDone()) {
                                    workers[j].cancel(true);
                                }
                                workers[j] = null;
                            }
                        }
                        workers = null;
                    }
                    return null;
                }
            }
            workers = null;
            return outputImage;
        }
        
        return null;
    }

    /**
     * Keeps averages within 0 to maxSample; a value of exactly 0 or maxSample passes unchanged.
     */
    final double clampSample(double d) {
        if (d > maxSample) {
            return maxSample;
        }
        if (d < 0.0) {
            return 0.0;
        }
        return d;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("MonochromeCloneOfTwoChannelOfBufferedImageWorker"));
        } catch (CancellationException ex) {
        }
        
        args = null;
        outputImage = null;
        sourceImage = null;
    }

    @Override
    protected Object doInBackground() {
        Object output = computeTwoChannelClone();
        return output;
    }
}
