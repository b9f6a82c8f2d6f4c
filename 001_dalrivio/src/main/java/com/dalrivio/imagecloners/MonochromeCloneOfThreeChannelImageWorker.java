/*
 * Builds a single-band image from a three-band image by averaging each pixel's non-zero samples,
 * with bands 0 and 2 rescaled. computeMonochromeClone reads the source size and data type, splits
 * the rows into one contiguous slice per configured thread, and creates the empty output image. A
 * ThreeChannelScalingFactorWorker then supplies the two scale factors. After that, one
 * MonochromeCloneRowsWorker per slice writes into the shared outputImage, reading width, height,
 * sourceImage, the scales and clampSample from this object, so those fields must be set before the
 * row workers are built. done() reports failures and drops the image and argument references.
 */
package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class MonochromeCloneOfThreeChannelImageWorker extends SwingWorker {

    /**
     * args[1] is cast to the source image, and the whole array is also handed on to the scaling
     * factor worker.
     */
    private Object[] args;
    BufferedImage sourceImage, outputImage;
    private double maxSample;
    int width, height;
    private int bandCount;
    /**
     * Multipliers for band 0 and band 2; band 1 is averaged without scaling.
     */
    double scaleChannel0, scaleChannel2;

    public MonochromeCloneOfThreeChannelImageWorker(Object[] args, double maxSamp) {
        this.args = args;
        sourceImage = (BufferedImage) args[1];
        maxSample = maxSamp;
    }

    protected BufferedImage computeMonochromeClone() {
        bandCount = sourceImage.getRaster().getNumBands();
        width = sourceImage.getSampleModel().getWidth();
        height = sourceImage.getSampleModel().getHeight();
        int dataType = sourceImage.getRaster().getDataBuffer().getDataType();
        int procCount = AstroPixelProcessor.threadCount;
        // The slice height is rounded up by one so the slices cover every row. Height 1000 with 8
        // threads gives 126, so the slices are 0-126, 126-252 and so on, with the last running
        // 882-1008 before it is cut back to 1000. With height 3 and 8 threads, some slices start
        // past the height and become empty.
        int increment = height / procCount + 1;
        int[][] bounds = new int[procCount][2];
        for (int i = 0; i < procCount; i++) {
            bounds[i][0] = i * increment;
            bounds[i][1] = i * increment + increment;
            if (bounds[i][1] > height) {
                bounds[i][1] = height;
            }
        }
                outputImage = com.dalrivio.tools.RasterImageFactory.createSingleBandImage(width, height, dataType);
        // Only three-band sources are processed; any other band count returns null.
        if (bandCount == 3) {
            // Both scales start at 1, so if getting the factors fails the average uses the bands
            // unscaled.
            scaleChannel0 = scaleChannel2 = 1d;
            ThreeChannelScalingFactorWorker tcsfw = new ThreeChannelScalingFactorWorker(args);
            AstroPixelProcessor.primaryExecutor.submit(tcsfw);
            // Polls the factor worker every millisecond. An interrupt cancels it, which also makes
            // it done and ends the wait.
            while (!tcsfw.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    tcsfw.cancel(true);
                }
            }
            try {
                // output[0] scales band 0 and output[1] scales band 2.
                Object[] output = (Object[]) tcsfw.get();
                scaleChannel0 = (double) output[0];
                scaleChannel2 = (double) output[1];
                tcsfw = null;
            } catch (InterruptedException ex) {
            } catch (ExecutionException ex) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, "GetScalingFactorForThreeChannelsOfImage");
            }
            MonochromeCloneRowsWorker[] workers = new MonochromeCloneRowsWorker[procCount];
            for (int i = 0; i < procCount; i++) {
                workers[i] = new MonochromeCloneRowsWorker(this, bounds[i][0], bounds[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(workers[i]);
            }
            // Row workers are joined in index order. An interrupt while waiting cancels every
            // unfinished worker and returns null.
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
                    // Any failure or cancellation of a slice cancels this worker. The isCancelled
                    // check below then stops the remaining slices and returns null instead of a
                    // partly filled image.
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
     * Limits a value to the range 0 to maxSample. With maxSample 1.0, 1.2 becomes 1.0 and -0.3
     * becomes 0.
     */
    final double clampSample(double d) {
        if (d > maxSample) {
            return maxSample;
        }
        if (d < 0d) {
            return 0d;
        }
        return d;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("MonochromeCloneOfThreeChannelOfBufferedImageWorker"));
        } catch (CancellationException ex) {
        }
        args = null;
        outputImage = null;
        sourceImage = null;
    }

    @Override
    protected Object doInBackground() {
        Object output = computeMonochromeClone();
        return output;
    }
}
