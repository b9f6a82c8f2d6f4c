/*
 * Resamples a single-band image onto an output grid through a projection and distortion mapping,
 * using a separable kernel whose weight table is built once in the constructor from the chosen
 * filter. resample splits the output rows into contiguous stripes and submits one worker per
 * stripe to the shared secondary executor, choosing the worker class by the raster's element type.
 * It then waits for the workers in order. Workers read the kernel table, geometry and mapping
 * parameters from this object, and each writes its own row range of one output array. Rasters
 * without a pixel-interleaved sample model go through a float copy, while the others are read and
 * written in their backing arrays, and call lets the whole job run as a task.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Raw Callable whose result is the BufferedImage from resample, or null when the run is
 * interrupted, fails or meets an unsupported buffer type.
 */
public class ImageResampler3 implements Callable {

    private final String filterName;
    private final BufferedImage image;
    /**
     * Workers form the point passed to the inverse mapping as output index times scale plus this
     * offset, per axis.
     */
    final double offsetY;
    final double offsetX;
    final double scale;
    final int padTop;
    /**
     * Crop padding laid out as {left, right, top, bottom}: padLeft and padTop take elements 0 and
     * 2, and the interleaved branch of resample adds 0+1 to width and 2+3 to height.
     */
    final int[] cropRegion;
    final int padLeft;
    /**
     * The byte worker reads only element 0 of projectionParams and of distortionParams.
     */
    final Object[][] projectionParams;
    final Object[][] distortionParams;
    /**
     * width and height start as the unpadded source size; the interleaved branch of resample
     * widens them to the full padded raster, and workers use them as row stride and clamp bounds.
     */
    int width;
    int height;
    final int outputWidth;
    private final int outputHeight;
    final String transformName;
    final float maxValue;
    private final float kernelRadius;
    private float kernelHalfSpan;
    /**
     * Kernel weights sampled at samplesPerUnit steps per pixel of distance, so workers index it as
     * distance times samplesPerUnit.
     */
    final float[] kernelLut;
    private float samplesPerUnit;
    final double[][] forwardCoeffs;
    final double[][] inverseCoeffs;
    final double[] outputBounds;
    /**
     * After a filter matches, kernelSize is odd and kernelCenter is its middle index, for example
     * 2 for a size of 5.
     */
    int kernelSize;
    int kernelCenter;

    public ImageResampler3(String filterName, BufferedImage srcImg, int[] cropRegion, int width, int height, int dstWidth, int dstHeight,
                           double dstOffsetX, double dstOffsetY, double dstScale, Object[][] projectionParams, Object[][] distortionParams,
                           String transformName, float maxValue, double[] outputBounds, float kernelRadius, double[][] forwardCoeffs, double[][] inverseCoeffs) {
        this.image = srcImg;
        // A null crop region means no padding, so all four entries are zero.
        if (cropRegion == null) {
            this.cropRegion = new int[4];
        } else {
            this.cropRegion = cropRegion;
        }
        padLeft = this.cropRegion[0];
        padTop = this.cropRegion[2];
        this.projectionParams = projectionParams;
        this.distortionParams = distortionParams;
        this.width = width;
        this.height = height;
        outputWidth = dstWidth;
        this.outputHeight = dstHeight;
        offsetX = dstOffsetX;
        this.offsetY = dstOffsetY;
        // Stored as the reciprocal, so output coordinates are multiplied by it: a dstScale of 2
        // gives 0.5 and output pixel 10 maps to 5 plus the offset. A dstScale of 0 gives infinity
        // under double division rather than an exception.
        this.scale = 1.0 / dstScale;
        this.outputBounds = outputBounds;
        this.transformName = transformName;
        this.maxValue = maxValue;
        this.kernelRadius = kernelRadius;
        this.forwardCoeffs = forwardCoeffs;
        this.inverseCoeffs = inverseCoeffs;
        this.filterName = filterName;
        // samplesPerUnit has to be set before computeKernel runs, because the table builders
        // receive it.
        samplesPerUnit = 100000f;
        kernelLut = computeKernel();
    }

    //calculate size of kernel and calculate the look up table of kernel weights
    private float[] computeKernel() {
        // Branches are tried in order with contains, so the first filter name found inside
        // filterName wins. If none matches, the method returns null and kernelSize and
        // kernelCenter stay 0. Box and triangle span 2 times the radius, the bicubic variants 4
        // times, and Lanczos 2 times lobes times radius, each rounded up to the next odd count.
        if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[0])) {
            kernelSize = (int) Math.ceil(2.0 * kernelRadius);
            // An even size is bumped to odd so there is a centre tap: a radius of 1.0 gives
            // ceil(2.0) = 2, then 3, with halfSpan and centre both 1.
            if ((kernelSize & 1) == 0) {kernelSize++;}
            // kernelSize is odd here, so the integer division is exact before the result widens to
            // float.
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.boxKernel(kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[1])) {
            kernelSize = (int) Math.ceil(2.0 * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.triangleKernel(kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[2])) {
            // With a radius of 1.0 this gives ceil(4.0) = 4, bumped to 5, centre index 2.
            kernelSize = (int) Math.ceil(4.0 * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.bicubicKernel(1f, 0f,kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[3])) {
            kernelSize = (int) Math.ceil(4.0 * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.bicubicKernel(0.3333333333333333f, 0.3333333333333333f, kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[4])) {
            kernelSize = (int) Math.ceil(4.0 * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.bicubicKernel(0f, 0.5f, kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[5])) {
            // This branch uses 3 lobes and the next two use 4 and 5; with a radius of 1.0 this
            // gives ceil(6.0) = 6, bumped to 7, centre 3.
            int lanczosRadius = 3;
            kernelSize = (int) Math.ceil(2.0 * lanczosRadius * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.lanczosKernel(lanczosRadius, kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[6])) {
            int lanczosRadius = 4;
            kernelSize = (int) Math.ceil(2.0 * lanczosRadius * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.lanczosKernel(lanczosRadius, kernelRadius, samplesPerUnit, kernelHalfSpan);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[7])) {
            int lanczosRadius = 5;
            kernelSize = (int) Math.ceil(2.0 * lanczosRadius * kernelRadius);
            if ((kernelSize & 1) == 0) {kernelSize++;}
            kernelHalfSpan = (kernelSize - 1) / 2;
            kernelCenter = (kernelSize - 1) / 2;
            return KernelFunctions.lanczosKernel(lanczosRadius, kernelRadius, samplesPerUnit, kernelHalfSpan);
        }
        // Reached only when no filter name matches.
        return null;
    }

    public BufferedImage resample() {

        // Rows are split into at most threadCount half-open stripes [start, end).
        int cores = AstroPixelProcessor.threadCount;

        // threadCount must be at least 1, or this division throws ArithmeticException.
        int divisor = outputHeight / cores;
        int modulo = outputHeight % cores;
        int[][] striped_Y = new int[cores][2];

        // Each stripe takes divisor rows, and the first modulo stripes take one more. The loop
        // stops at the stripe that ends on outputHeight. Height 10 with 4 threads gives divisor 2
        // and modulo 2, so the stripes are [0,3) [3,6) [6,8) [8,10) and cores_needed is 4. Height
        // 2 gives [0,1) [1,2) and 2. Height 0 gives [0,0) and 1.
        int cores_needed = 1;
        for (int i = 0; i < cores; i++) {
            if (i == 0) striped_Y[i][0] = 0;
            else striped_Y[i][0] = striped_Y[i - 1][1];

            if (modulo > 0) {
                striped_Y[i][1] = (striped_Y[i][0] + divisor + 1);
                modulo--;
            } else striped_Y[i][1] = (striped_Y[i][0] + divisor);
            if (striped_Y[i][1] == outputHeight) {
                cores_needed = i + 1;
                break;
            }
        }

        BufferedImage img;
        // The output image is created with the same DataBuffer type as the source.
        int dataType = image.getRaster().getDataBuffer().getDataType();
        // Rasters without a pixel-interleaved sample model are read through getSamples on band 0
        // into a float copy. This path does not depend on how the samples are stored. It reads the
        // crop area alone, with the unpadded width and height.
        if (!(image.getRaster().getSampleModel() instanceof PixelInterleavedSampleModel)) { //monochrome
            List<Future<?>> futures;
            ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome SAFE " + filterName);
            float[] srcData = new float[width * height];
            image.getRaster().getSamples(padLeft, padTop, width, height, 0, srcData);
            float[] dstData = new float[outputWidth * outputHeight];
            futures = new ArrayList<>();
            // One worker per stripe; all of them share srcData and each writes its own rows of
            // dstData.
            for (int i = 0; i < cores_needed; i++) {
                futures.add(AstroPixelProcessor.secondaryExecutor.submit(new MonoChromeSafeResamplerWorker(this,
                        striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
            }
            // Futures are awaited in submission order. An interrupt, a cancellation or a worker
            // failure sets this thread's interrupt flag. After that, every unfinished worker is
            // cancelled and null is returned, and the flag is still set when the caller regains
            // control.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException | CancellationException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(e, "MonoChromeSafeResamplerWorker");
                }
                if (Thread.currentThread().isInterrupted()) {
                    for (Future<?> future_ : futures) {
                        if (future_ != null) {
                            if (!future_.isDone()) {
                                future_.cancel(true);
                            }
                            future_ = null;
                        }
                    }
                    futures = null;
                    return null;
                }
            }
            futures = null;
            // The output image is built only after all workers finish, then band 0 is filled from
            // the float array.
            img = RasterImageFactory.createSingleBandImage(outputWidth, outputHeight, dataType);
            img.getRaster().setSamples(0, 0, outputWidth, outputHeight, 0, dstData);
            dstData = null;
            ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome SAFE " + filterName);
            return img;

        } else {
            List<Future<?>> futures;
            // Interleaved rasters are read in place, so workers need the full padded raster size
            // as their stride and bound: 100 wide with 10 left and 10 right padding becomes 120.
            width = width  + cropRegion[0] + cropRegion[1];
            height = height  + cropRegion[2] + cropRegion[3];
            // Created before the type test so workers can write straight into the array that
            // getData returns.
            img = RasterImageFactory.createSingleBandImage(outputWidth, outputHeight, dataType);
            // Each branch casts both buffers to the matching DataBuffer subclass and hands them to
            // the worker for that element type. The wait-and-cancel logic matches the float-copy
            // path.
            if (dataType == DataBuffer.TYPE_BYTE) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome BYTE " + filterName);
                // dstData is the output image's own array, so worker writes show up in img without
                // a copy.
                byte[] dstData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                byte[] srcData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new MonoChromeByteResamplerWorker(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeDataBufferByteResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome BYTE " + filterName);
                return img;
            }
            else if (dataType == DataBuffer.TYPE_USHORT) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome USHORT " + filterName);
                short[] dstData = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                short[] srcData = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new UnsignedShortResampleTask(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeDataBufferUShortResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome USHORT " + filterName);
                return img;
            }
            else if (dataType == DataBuffer.TYPE_SHORT) { // signed
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome SHORT " + filterName);
                short[] dstData = ((DataBufferShort) img.getRaster().getDataBuffer()).getData();
                short[] srcData = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ShortResampleTask2(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeDataBufferShortResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome SHORT " + filterName);
                return img;

            }
            else if (dataType == DataBuffer.TYPE_INT) { // signed
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome INT " + filterName);
                int[] dstData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                int[] srcData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new IntResampleTask3(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeDataBufferIntegerResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome INT " + filterName);
                return img;
            }
            else if (dataType == DataBuffer.TYPE_FLOAT) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome FLOAT " + filterName);
                float[] dstData = ((DataBufferFloat) img.getRaster().getDataBuffer()).getData();
                float[] srcData = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new FloatResampleTask3(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeFloatResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome FLOAT " + filterName);
                return img;
            }
            else if (dataType == DataBuffer.TYPE_DOUBLE) {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  monochrome DOUBLE " + filterName);
                double[] dstData = ((DataBufferDouble) img.getRaster().getDataBuffer()).getData();
                double[] srcData = ((DataBufferDouble) image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList<>();
                for (int i = 0; i < cores_needed; i++) {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new DoubleResampleTask4(this,
                            striped_Y[i][0], striped_Y[i][1], samplesPerUnit, srcData, dstData)));
                }
                for (Future<?> future_ : futures) {
                    try {
                        future_.get();
                    } catch (InterruptedException | CancellationException e) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "MonoChromeDataBufferDoubleResamplerWorker");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        for (Future<?> future_2 : futures) {
                            if (future_2 != null) {
                                if (!future_2.isDone()) {
                                    future_2.cancel(true);
                                }
                                future_2 = null;
                            }
                        }
                        futures = null;
                        return null;
                    }
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  monochrome DOUBLE " + filterName);
                return img;
            }
            // Any other DataBuffer type yields null, even though img has already been allocated.
            return null;
        }
    }

    /**
     * Delegates to resample so the resampler can be submitted to an executor.
     */
    @Override
    public Object call() {
        return resample();
    }
}
