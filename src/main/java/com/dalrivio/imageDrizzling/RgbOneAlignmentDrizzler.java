/*
 * Drizzles one RGB image onto an output grid using a single alignment for all channels, which the
 * worker takes from transforms[0]. drizzle splits the input rows into contiguous ranges and loads
 * the source into a channel-interleaved float array on the shared executor. It then runs one
 * RgbOneAlignmentDrizzlerWorker per range. Those workers accumulate kernel-weighted samples into
 * the output raster's float buffer and add the weights into the shared weightSums. The accumulated
 * sums are then divided by their weights to give the finished image. Interruption or a worker
 * failure ends the run with null.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RgbOneAlignmentDrizzler implements Callable {
    private final BufferedImage sourceImage;
    final float inverseLevel;
    final int channels;
    /**
     * The worker reads only transforms[0] and applies it to every channel.
     */
    final Object[][] transforms;
    final int inputWidth;
    private final int inputHeight;
    final int outputWidth;
    final int outputHeight;
    final double offsetX;
    final double offsetY;
    final double scale;
    final String projectionType;
    final double[][] distortionCoefficients;
    /**
     * Per-sample sum of deposited kernel weights, indexed like the output buffer and updated
     * concurrently by every worker.
     */
    final short[] weightSums;
    private final String kernelName;
    private final double dropletSize;
    final int subpixelCount;
    final double gridStart;
    final double gridStep;
    /**
     * Weights for the subpixelCount by subpixelCount drop grid, stored row-major.
     */
    final short[] kernel;

    public RgbOneAlignmentDrizzler(double dropletSize, String kernelName, BufferedImage sourceImage, int channels, float level,
                                   int inputWidth, int inputHeight, int outputWidth, int outputHeight,
                                   double offsetX, double offsetY, double scale, Object[][] transforms,
                                   String projectionType, double[][] distortionCoefficients) {
        this.sourceImage = sourceImage;
        // Every input sample is multiplied by this, so with level 4 a sample of 100 is deposited
        // as 25.
        this.inverseLevel = 1.0f / level;
        this.channels = channels;
        this.transforms = transforms;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.projectionType = projectionType;
        this.distortionCoefficients = distortionCoefficients;
        this.kernelName = kernelName;
        this.dropletSize = dropletSize;
        DrizzleKernel drizzleKernel = new DrizzleKernel();
        this.kernel = drizzleKernel.createKernel(kernelName, dropletSize);
        this.gridStart = drizzleKernel.getGridStart();
        this.gridStep = drizzleKernel.getGridStep();
        this.subpixelCount = drizzleKernel.getSubpixelCount();
        this.weightSums = new short[outputHeight * outputWidth * channels];
    }

    public BufferedImage drizzle() {
        int threadCount = com.dalrivio.astropixelprocessor.AstroPixelProcessor.threadCount;
        // Rows are shared out as evenly as possible, with one extra row for each of the first
        // remainder ranges: 7 rows on 3 threads give [0,3), [3,5) and [5,7).
        int rowsPerRange = inputHeight / threadCount;
        int remainder = inputHeight % threadCount;
        int[][] ranges = new int[threadCount][2];
        int rangeCount = 1;
        for (int i = 0; i < threadCount; i++) {
            if (i == 0) {
                ranges[i][0] = 0;
            } else {
                ranges[i][0] = ranges[i - 1][1];
            }
            if (remainder > 0) {
                ranges[i][1] = ranges[i][0] + rowsPerRange + 1;
                remainder--;
            } else {
                ranges[i][1] = ranges[i][0] + rowsPerRange;
            }
            // Ends the split when the last row is reached, so some threads may get no range. With
            // zero rows the single range [0,0) is used.
            if (ranges[i][1] == inputHeight) {
                rangeCount = i + 1;
                break;
            }
        }
        // Source samples are interleaved by channel: index (row * inputWidth + col) * channels +
        // ch.
        float[] floatData = new float[inputWidth * inputHeight * channels];
        Future<?> loadFuture = com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(new com.dalrivio.imageChannelReadWriteOperations.RgbFloatLoader(inputHeight, inputWidth, channels, floatData, sourceImage));
        BufferedImage image = com.dalrivio.tools.RasterImageFactory.createRGBImage(outputWidth, outputHeight, 4);
        // Workers add straight into this buffer, so it becomes the returned image's data without
        // copying.
        float[] pixels = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
        try {
            // Blocks until floatData is filled, because every worker reads it.
            loadFuture.get();
        } catch (InterruptedException | CancellationException interruptionException) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException executionException) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(executionException, "LoadRGBImageToOneDFloatArray");
            Thread.currentThread().interrupt();
        }
        // A null result leaves the interrupt flag set for the caller.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        Future<?> dFuture = null;
        ConsolePanel.writeLine(" IMAGE DRIZZLER: starting  " + "RGB" + " with kernel " + kernelName + ", droplet size " + dropletSize + " scale " + scale);
        List<Future<?>> futures = new ArrayList<>();
        // One worker per range; all of them share floatData, pixels and weightSums.
        for (int i = 0; i < rangeCount; i++) {
            futures.add(com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(
                    new RgbOneAlignmentDrizzlerWorker(this, ranges[i][0], ranges[i][1], floatData, pixels)));
        }
        for (Future<?> fut : futures) {
            try {
                fut.get();
            } catch (InterruptedException | CancellationException interruptionException) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException executionException) {
                Thread.currentThread().interrupt();
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(executionException, "RGBOneAlignmentDrizzlerWorker");
            }
            // After any failed or interrupted wait, unfinished workers are cancelled with
            // interruption and the partial output is abandoned.
            if (Thread.currentThread().isInterrupted()) {
                for (Future<?> fut2 : futures) {
                    if (fut2 != null) {
                        if (!fut2.isDone()) {
                            fut2.cancel(true);
                        }
                        fut2 = null;
                    }
                }
                fut = null;
                return null;
            }
            fut = null;
        }
        dFuture = null;
        // Each sample becomes a weighted mean: two drops of weight 2 carrying 8 and 4 give (16 +
        // 8) / 4 = 6.
        for (int px = 0; px < pixels.length; px++) {
            final float w = weightSums[px];
            //otherwise NaN
            if (w != 0) {
                pixels[px] /= w;
            }
        }
        // Logged after normalization, so the message marks the image as complete.
        ConsolePanel.writeLine(" IMAGE DRIZZLER: finished  " + "RGB" + " with kernel " + kernelName + ", droplet size " + dropletSize + " scale " + scale);
        return image;

    }

    /**
     * Allows submission to an executor; returns the image or null.
     */
    @Override
    public Object call() {
        return drizzle();
    }
}
