/*
 * Drizzles one RGB image onto an output grid in which each channel has its own alignment
 * transform. drizzle splits the input rows into contiguous ranges and loads the source pixels into
 * a channel-interleaved float array on the shared executor. It then runs one
 * RgbFullAlignmentDrizzlerWorker per range. The workers add kernel-weighted samples straight into
 * the output raster's float buffer and add each matching weight into weightSums, which all of them
 * share. After every worker finishes, each output sample is divided by its weight sum. Any
 * interruption or failure makes drizzle return null instead.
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

public class RgbFullAlignmentDrizzler implements Callable {
    private final BufferedImage sourceImage;
    final float inverseLevel;
    final int channels;
    /**
     * Indexed by channel: the worker builds the mapping for channel ch from transforms[ch].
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
     * Holds the sum of kernel weights dropped on each output sample. It uses the output buffer's
     * layout (row, then column, then channel) and all workers write to it at once.
     */
    final short[] weightSums;
    private final String kernelName;
    private final double dropletSize;
    final int subpixelCount;
    final double gridStart;
    final double gridStep;
    /**
     * Square table of subpixelCount by subpixelCount weights, read row by row as kernel[ky *
     * subpixelCount + kx].
     */
    final short[] kernel;

    public RgbFullAlignmentDrizzler(double dropletSize, String kernelName, BufferedImage sourceImage, int channels, float level,
                                    int inputWidth, int inputHeight, int outputWidth, int outputHeight,
                                    double offsetX, double offsetY, double scale, Object[][] transforms,
                                    String projectionType, double[][] distortionCoefficients) {
        this.sourceImage = sourceImage;
        // Every input sample is multiplied by this, so with level 2 a sample of 100 is deposited
        // as 50.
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
        // Splits the rows as evenly as possible and gives the first remainder ranges one extra
        // row; with 10 rows and 4 threads that is [0,3), [3,6), [6,8) and [8,10).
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
            // Stops once the rows run out. With fewer rows than threads, such as 3 rows on 8
            // threads, only three one-row ranges are used.
            if (ranges[i][1] == inputHeight) {
                rangeCount = i + 1;
                break;
            }
        }
        // Holds the source samples channel-interleaved, so sample (col, row, ch) sits at (row *
        // inputWidth + col) * channels + ch.
        float[] floatData = new float[inputWidth * inputHeight * channels];
        Future<?> loadFuture = com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(new com.dalrivio.imageChannelReadWriteOperations.RgbFloatLoader(inputHeight, inputWidth, channels, floatData, sourceImage));
        BufferedImage image = com.dalrivio.tools.RasterImageFactory.createRGBImage(outputWidth, outputHeight, 4);
        // The raster's own buffer is the accumulator: workers add into it in place, so the
        // returned image needs no copy.
        float[] pixels = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
        try {
            // Workers read floatData, so the load must be complete before any of them is
            // submitted.
            loadFuture.get();
        } catch (InterruptedException | CancellationException interruptionException) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException executionException) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(executionException, "LoadRGBImageToOneDFloatArray");
            Thread.currentThread().interrupt();
        }
        // Returns null with the interrupt flag still set, so the caller can see both.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        Future<?> dFuture = null;
        ConsolePanel.writeLine(" IMAGE DRIZZLER: starting  " + "RGB" + " with kernel " + kernelName + ", droplet size " + dropletSize + " scale " + scale);
        List<Future<?>> futures = new ArrayList<>();
        // Every worker shares floatData, pixels and weightSums; only the row range differs.
        for (int i = 0; i < rangeCount; i++) {
            futures.add(com.dalrivio.astropixelprocessor.AstroPixelProcessor.tertiaryExecutor.submit(
                    new RgbFullAlignmentDrizzlerWorker(this, ranges[i][0], ranges[i][1], floatData, pixels)));
        }
        for (Future<?> fut : futures) {
            try {
                fut.get();
            } catch (InterruptedException | CancellationException interruptionException) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException executionException) {
                Thread.currentThread().interrupt();
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(executionException, "RGBFullAlignmentDrizzlerWorker");
            }
            // On the first failed or interrupted wait, all unfinished workers are cancelled with
            // interruption and null is returned, discarding the partial sums.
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
        ConsolePanel.writeLine(" IMAGE DRIZZLER: finished  " + "RGB" + " with kernel " + kernelName + ", droplet size " + dropletSize + " scale " + scale);
        // Turns each weighted sum into a weighted mean. Drops with weights 3 and 1 carrying 10 and
        // 20 give (30 + 20) / 4 = 12.5. Sample px is paired with weightSums[px], the same index
        // the workers wrote through.
        for (int px = 0; px < pixels.length; px++) {
            final float w = weightSums[px];
            if (w != 0) {
                pixels[px] /= w;
            }
        }
        return image;
    }

    /**
     * Lets an executor run the drizzler; the result is the drizzled image or null.
     */
    @Override
    public Object call() {
        return drizzle();
    }
}
