/*
 * Resamples a source image onto a targetWidth by targetHeight grid, using a filter kernel chosen
 * by name. The constructor stores the geometry and transform settings and builds the kernel weight
 * table once. resample() converts the whole source into one interleaved float array on a
 * background executor and creates an output image with the source's data-buffer type. It then
 * splits the output rows into contiguous bands and gives each band to a worker class picked by
 * that buffer type, passing this object as the worker's settings. A null result means the load, a
 * worker or the final copy was interrupted, cancelled or threw.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.RgbFloatLoader;
import com.dalrivio.imageChannelReadWriteOperations.SaveOneDFloatImageToRGBImageWorker;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Usable as a Callable through call(); the package-visible fields travel to every worker as
 * settings, because resample() passes this instance to each task it builds.
 */
public class ImageResampler implements Callable {
    private final BufferedImage sourceImage;
    final Object[][] forwardTransformParams;
    final Object[][] inverseTransformParams;
    final int channelCount;
    final int sourceWidth;
    final int sourceHeight;
    final int targetWidth;
    private final int targetHeight;
    final double xShift;
    final double offsetY;
    final double inverseScale;

    final float maxImageValue;
    final double[] outputBounds;

    final String projectionType;
    /**
     * Weight table from makeKernel; null when filterName contains none of the eight known filter
     * names, in which case kernelWidth and kernelHalfWidth stay 0.
     */
    final float[] kernel;
    /**
     * Index of the middle tap, computed with integer division before being stored as a float, so
     * it always holds a whole number.
     */
    private float kernelCenter;
    /**
     * Table samples per unit of kernel distance; fixed at 100000 in the constructor, then handed
     * to each KernelFunctions call and to every worker.
     */
    private float samplesPerUnit;
    /**
     * Tap count, made odd in every matched branch of makeKernel so that a single centre tap
     * exists.
     */
    int kernelWidth;
    /**
     * Taps on each side of the centre, (kernelWidth - 1) / 2; for example 3 for a 7-tap kernel.
     */
    int kernelHalfWidth;
    private final float kernelRadius;

    final double[][] forwardMatrix;
    final double[][] inverseMatrix;
    private final String filterName;

    private static final int SHORT_MASK = (1 << 16) - 1;

    /**
     * Does no pixel work: it stores its arguments and derives inverseScale and the kernel, while
     * zoomFactor itself is kept only as that reciprocal.
     */
    public ImageResampler(String filterName, BufferedImage sourceImage, int channelCount, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, double xShift, double offsetY, double zoomFactor, Object[][] forwardTransformParams, Object[][] inverseTransformParams, String projectionType, float maxImageValue, double[] outputBounds, float kernelRadius, double[][] forwardMatrix, double[][] inverseMatrix) {
        this.sourceImage = sourceImage;
        this.forwardTransformParams = forwardTransformParams;
        this.inverseTransformParams = inverseTransformParams;
        this.channelCount = channelCount;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.xShift = xShift;
        this.offsetY = offsetY;
        // Stored as the reciprocal of zoomFactor. A zoomFactor of 0.0 gives infinity rather than an
        // exception.
        this.inverseScale = (1. / zoomFactor);
        this.outputBounds = outputBounds;
        this.projectionType = projectionType;
        this.maxImageValue = maxImageValue;
        this.kernelRadius = kernelRadius;
        this.forwardMatrix = forwardMatrix;
        this.inverseMatrix = inverseMatrix;
        this.filterName = filterName;

        this.samplesPerUnit = 100000;

        // Built last, because makeKernel reads filterName, kernelRadius and samplesPerUnit, and
        // it sets kernelWidth, kernelHalfWidth and kernelCenter.
        kernel = makeKernel();
    }

    /**
     * Picks the first entry of AstroPixelProcessor.resamplingFilterNames, in index order 0 to 7,
     * that occurs anywhere in filterName, so a name containing two entries gets the lower index.
     * Each branch multiplies kernelRadius by a support factor (2 for indexes 0 and 1, 4 for 2 to
     * 4, twice lanCZ for 5 to 7), rounds up, raises an even width to the next odd one and asks
     * KernelFunctions for a table centred on kernelCenter. With no match it returns null.
     */
    private float[] makeKernel() {
        float[] kernelWeights = null;
        if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[0])) {
            // Example: kernelRadius 1.5 gives ceil(3.0) = 3, already odd, so centre and half-width
            // are both 1; kernelRadius 1.2 also gives ceil(2.4) = 3.
            kernelWidth = (int) Math.ceil(kernelRadius * 2.);

            // An even width has no middle tap; kernelRadius 2.0 gives 4, raised to 5, with centre
            // 2.
            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.boxKernel(kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[1])) {
            kernelWidth = (int) Math.ceil(kernelRadius * 2.);

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.triangleKernel(kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[2])) {
            // Four times the radius: kernelRadius 1.0 gives 4, raised to 5, with centre 2.
            kernelWidth = (int) Math.ceil(kernelRadius * 4.);

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            // The three bicubic branches differ only in the two leading float arguments passed to
            // bicubicKernel: (1, 0) here, then (1/3, 1/3) and (0, 0.5) below.
            kernelWeights = KernelFunctions.bicubicKernel(1f, 0f, kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[3])) {
            kernelWidth = (int) Math.ceil(kernelRadius * 4.);

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.bicubicKernel((float) (1. / 3.), (float) (1. / 3.), kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[4])) {
            kernelWidth = (int) Math.ceil(kernelRadius * 4.);

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.bicubicKernel(0f, 0.5f, kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[5])) {
            // lanCZ is both the support multiplier and the first argument of lanczosKernel;
            // kernelRadius 1.0 gives ceil(6.0) = 6, raised to 7, with centre 3.
            int lanCZ = 3;
            kernelWidth = (int) Math.ceil(kernelRadius * (2. * lanCZ));

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.lanczosKernel(lanCZ, kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[6])) {
            // With kernelRadius 1.0 this gives 8, raised to 9, with centre 4.
            int lanCZ = 4;
            kernelWidth = (int) Math.ceil(kernelRadius * (2. * lanCZ));

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.lanczosKernel(lanCZ, kernelRadius, samplesPerUnit, kernelCenter);
        } else if (filterName.contains(AstroPixelProcessor.resamplingFilterNames[7])) {
            // With kernelRadius 1.0 this gives 10, raised to 11, with centre 5.
            int lanCZ = 5;
            kernelWidth = (int) Math.ceil(kernelRadius * (2. * lanCZ));

            if ((kernelWidth & 1) == 0) {
                kernelWidth++;
            }
            kernelCenter = (kernelWidth - 1) / 2;
            kernelHalfWidth = ((kernelWidth - 1) / 2);
            kernelWeights = KernelFunctions.lanczosKernel(lanCZ, kernelRadius, samplesPerUnit, kernelCenter);
        }
        return kernelWeights;
    }

    /**
     * Blocks the calling thread until every stage ends. It returns the filled image, or null if
     * any stage was interrupted, cancelled or threw; in that case the caller's interrupt flag
     * stays set, since isInterrupted() does not clear it.
     */
    public BufferedImage resample() {
        int tasksL = AstroPixelProcessor.threadCount;
        int z1, z2;
        // The first remainder bands get addBase + 1 rows and the rest get addBase, so band sizes
        // differ by at most one. Example: targetHeight 10 with 4 threads gives addBase 2,
        // remainder 2 and bands [0,3), [3,6), [6,8), [8,10).
        int addBase = targetHeight / tasksL;
        int remainder = targetHeight % tasksL;
        int[][] ranges = new int[tasksL][2];
        int len = 1;
        // split the output rows into contiguous ranges, one per task
        for (z2 = 0; z2 < tasksL; ++z2) {
            if (z2 == 0) {
                ranges[z2][0] = 0;
            } else {
                ranges[z2][0] = ranges[z2 - 1][1];
            }
            if (remainder > 0) {
                ranges[z2][1] = ranges[z2][0] + addBase + 1;
                remainder--;
            } else {
                ranges[z2][1] = ranges[z2][0] + addBase;
            }
            // Stops once a band ends on the last row, so len counts only the bands in use:
            // targetHeight 3 with 8 threads gives [0,1), [1,2), [2,3) and len 3. A targetHeight of
            // 0 yields one empty band [0,0) with len 1.
            if (ranges[z2][1] == targetHeight) {
                len = z2 + 1;
                break;
            }
        }
        // Holds the whole source as floats, sized sourceWidth × sourceHeight × channelCount;
        // RgbFloatLoader fills it, and it is then handed to every worker.
        float[] doubleSourceDataA = new float[sourceWidth * sourceHeight * channelCount];
        BufferedImage sourceimage;
        sourceimage = sourceImage;
        // The source buffer's data type decides both the output image's buffer type and which
        // worker class the switch below uses.
        int type = sourceimage.getRaster().getDataBuffer().getDataType();
        Future futureA = AstroPixelProcessor.secondaryExecutor.submit(new RgbFloatLoader(sourceHeight, sourceWidth, channelCount, doubleSourceDataA, sourceimage));
        BufferedImage image;
        // Created while the loader is still running; no worker may start before futureA.get()
        // returns, because every worker receives doubleSourceDataA.
        image = RasterImageFactory.createRGBImage(targetWidth, targetHeight, type);
        List<Future> futures = new ArrayList<>();
        // Interruption and cancellation become a set interrupt flag, and an ExecutionException is
        // first shown to the user, so a single isInterrupted() check covers every failure path.
        try {
            futureA.get();
        } catch (InterruptedException | CancellationException n) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "LoadRGBImageToOneDFloatArray");
            Thread.currentThread().interrupt();
        }

        // Returns before any worker is submitted if loading did not complete.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        DataBuffer data;
        Object object = null;
        // Each case gives the workers the output raster's backing array, except the default case,
        // which resamples into a temporary float array and copies it over afterwards.
        switch (type) {
            case DataBuffer.TYPE_BYTE:
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB BYTE " + filterName);
                // Backing array of the output raster, handed to each byte task together with that
                // task's row band.
                byte[] singleBandDataB = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                for (z2 = 0; z2 < len; ++z2) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ByteResampleTask(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, singleBandDataB)));
                }
                // Futures are awaited in submission order, so a failure is seen only when its
                // band's turn comes.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferByteResamplerWorker");
                    }

                    // On failure, every future not yet done is cancelled with interruption
                    // allowed, and null is returned; rows already written stay in the abandoned
                    // image.
                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB BYTE " + filterName);
                return image;
            // Both short types share this branch: the buffer's class, not the type code, decides
            // which cast yields the short[] array.
            case DataBuffer.TYPE_USHORT:
            case DataBuffer.TYPE_SHORT:
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SHORT " + filterName);
                DataBuffer shortBuffer = image.getRaster().getDataBuffer();
                short[] singleBandDataC = (shortBuffer instanceof DataBufferUShort) ? ((DataBufferUShort) shortBuffer).getData() : ((DataBufferShort) shortBuffer).getData();

                for (z2 = 0; z2 < len; ++z2) {
                    // Unlike the other cases these tasks go to the secondary executor, the one
                    // that also ran the source loader.
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ShortResampleTask(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, singleBandDataC)));
                }
                // Same wait-and-cancel handling as the byte case.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferUShortResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SHORT " + filterName);
                return image;
            case DataBuffer.TYPE_FLOAT:
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB FLOAT " + filterName);
                // Float output needs no conversion, so DistortionResamplerWorker is handed the
                // raster's own float array.
                DataBufferFloat datafloat = (DataBufferFloat) image.getRaster().getDataBuffer();
                float[] tSD = datafloat.getData();
                for (z2 = 0; z2 < len; ++z2) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new DistortionResamplerWorker(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, tSD)));
                }
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentSafeResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB FLOAT " + filterName);
                return image;
            case DataBuffer.TYPE_INT:
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB INT " + filterName);
                data = image.getRaster().getDataBuffer();
                int[] singleBandDataD = ((DataBufferInt) data).getData();
                for (z2 = 0; z2 < len; ++z2) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new IntResampleTask(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, singleBandDataD)));
                }
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferIntegerResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB INT " + filterName);
                return image;
            case DataBuffer.TYPE_DOUBLE:
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB DOUBLE " + filterName);
                data = image.getRaster().getDataBuffer();
                double[] doubleImageDataE = ((DataBufferDouble) data).getData();
                for (z2 = 0; z2 < len; ++z2) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new DoubleResampleTask(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, doubleImageDataE)));
                }
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentDataBufferDoubleResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB DOUBLE " + filterName);
                return image;
            default:
                // Any other buffer type: bands are resampled into this float array of targetWidth
                // × targetHeight × channelCount, which is copied into the image only once all
                // bands are done.
                float[] safeImageData = new float[targetWidth * targetHeight * channelCount];

                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SAFE " + filterName);

                for (z2 = 0; z2 < len; ++z2) {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new DistortionResamplerWorker(this, ranges[z2][0], ranges[z2][1], this.samplesPerUnit, doubleSourceDataA, safeImageData)));
                }
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException | CancellationException n) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e, "RGBOneAlignmentSafeResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        future = null;
                        for (z1 = 0; z1 < len; ++z1) {
                            Iterator<Future> iterator = futures.iterator();
                            while (iterator.hasNext()) {
                                future = iterator.next();
                                if (future != null) {
                                    if (!future.isDone()) {
                                        future.cancel(true);
                                    }
                                    future = null;
                                }
                            }
                        }
                        return null;
                    }
                    future = null;
                }

                // Submitted only after the wait loop, so the copy runs once every band has
                // finished.
                Future futureB = AstroPixelProcessor.secondaryExecutor.submit(new SaveOneDFloatImageToRGBImageWorker(targetHeight, targetWidth, channelCount, safeImageData, image));

                try {
                    futureB.get();
                } catch (InterruptedException | CancellationException n) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "SaveOneDFloatImageToRGBImage");
                    Thread.currentThread().interrupt();
                }

                // A failed or interrupted copy returns null rather than a partly filled image.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                futureB = null;
                safeImageData = null;

                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SAFE " + filterName);

                return image;
        }
    }

    /**
     * Lets the resampler run as a Callable task; the result is the image from resample() or null.
     */
    @Override
    public Object call() {
        return resample();
    }
}
