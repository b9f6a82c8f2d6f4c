/*
 * Drizzles a single-band image onto a float output grid of outputWidth by outputHeight, splitting
 * the source rows into stripes that run in parallel on the tertiary executor. The constructor
 * builds the kernel once through DrizzleKernel and allocates one weight per output pixel.
 * drizzleMonochrome reads the source samples, submits one task per stripe with this instance as
 * owner, and waits for all of them. Tasks reach the kernel, weights, transforms and geometry
 * through that owner. Every task writes into the same output array, and each output pixel is then
 * divided by its weight. An interruption or a failed task cancels the rest and yields null instead
 * of an image.
 */
package com.dalrivio.imageDrizzling;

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
import java.awt.image.SampleModel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

//drizzles a mono image
public class MonochromeDrizzler implements Callable
{
    private final BufferedImage image;
    /**
     * Reciprocal of the level that ImageDrizzler chose for the buffer type; stripe tasks can read
     * it through their owner.
     */
    final float inverseLevel;
    /**
     * The transforms, geometry, projection type and linear transform are stored only here and read
     * by the stripe tasks through the owner reference.
     */
    final Object[][] transforms;
    final int width, outputWidth, outputHeight;
    private final int height;
    final double offsetX, offsetY, scale;
    final String projectionType;
    final double[][] linearTransform;
    private static final short BYTE_MASK = 255;
    private static final int SHORT_MASK = 65535;
    /**
     * One weight per output pixel, indexed like output. Within this class the array is only read,
     * in the final normalisation; stripe tasks can reach it as owner.weights. A short weight
     * ranges up to 32767.
     */
    final short[] weights;
    private final String kernelName;
    private final double dropletSize;
    /**
     * Kernel geometry from DrizzleKernel: the subpixel count and the grid start and step. They are
     * read right after createKernel, so they match kernel.
     */
    final int subpixelCount;
    final double gridStart, gridStep;
    final short[] kernel;
    /**
     * Buffer type of the source, cached once because drizzleMonochrome dispatches on it.
     */
    private final int dataType;

    public MonochromeDrizzler(final double dropletSize, final String kernelName,
                              final BufferedImage image, final float level, final int width, final int height,
                              final int outputWidth, final int outputHeight,
                              final double offsetX, final double offsetY, final double scale,
                              final Object[][] transforms, final String projectionType,
                              final double[][] linearTransform)
    {
        this.image = image;
        // With floatLevel (1.0) this is 1; larger levels give a proportionally smaller factor.
        this.inverseLevel = 1 / level;
        this.transforms = transforms;
        this.width = width;
        this.height = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.projectionType = projectionType;
        this.linearTransform = linearTransform;
        dataType = image.getRaster().getDataBuffer().getDataType();

        this.kernelName = kernelName;
        this.dropletSize = dropletSize;
        // A fresh DrizzleKernel is made for each drizzler. The grid getters are read after
        // createKernel, so they describe the kernel just built from kernelName and dropletSize.
        DrizzleKernel kernelMaker = new DrizzleKernel();
        kernel = kernelMaker.createKernel(kernelName, dropletSize);
        gridStart = kernelMaker.getGridStart();
        gridStep = kernelMaker.getGridStep();
        subpixelCount = kernelMaker.getSubpixelCount();
        // Java zero-fills the array, so a pixel that no task weights keeps 0 and is skipped during
        // normalisation. Its length matches the output grid, outputHeight * outputWidth.
        weights = new short[outputHeight * outputWidth];
    }

    public BufferedImage drizzleMonochrome()
    {
        //determine stripe parameters
        final int stripeCount = AstroPixelProcessor.threadCount;
        // Stripes split the source rows, not the output rows; the first height % stripeCount
        // stripes get one extra row. For height 7 and 3 threads, delta is 2 and extra is 1, giving
        // [0,3), [3,5) and [5,7).
        final int delta = height / stripeCount;
        int extra = height % stripeCount, stripeIndex;
        final int[][] range = new int[stripeCount][2];   //array of start rows and end rows
        int end = 1;

        for (stripeIndex = 0; stripeIndex < stripeCount; stripeIndex++)
        {
            //calculate startRow
            if (stripeIndex == 0) range[stripeIndex][0] = 0;
            else range[stripeIndex][0] = range[stripeIndex - 1][1];
            //calculate endRow
            if (extra > 0)
            {
                range[stripeIndex][1] = range[stripeIndex][0] + delta + 1;
                extra--;
            } else range[stripeIndex][1] = range[stripeIndex][0] + delta;
            // Stopping at the stripe that ends on the last row keeps end equal to the number of
            // non-empty stripes when height is below threadCount. For example, height 2 with 4
            // threads gives [0,1) and [1,2), with end 2. With height 0 the first stripe [0,0)
            // matches at once, and end stays 1.
            if (range[stripeIndex][1] == height)
            {
                end = stripeIndex + 1;
                break;
            }
        }

        //the safe sample copy is always used
        boolean isSafe = true;
        SampleModel sm = image.getRaster().getSampleModel();
        //create output image and pixel array
        BufferedImage newImage;
        float[] output;

        // The float array behind this new image's buffer is handed to every task as output. The
        // normalisation below edits that array in place, and it is what newImage returns.
        newImage = RasterImageFactory.createSingleBandImage(outputWidth, outputHeight, DataBuffer.TYPE_FLOAT);

        DataBuffer dataBuffer = newImage.getRaster().getDataBuffer();
        output = ((DataBufferFloat) dataBuffer).getData();

        if (isSafe)
        {
            //display begin message
            ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome SAFE with kernel "
                    + kernelName + ", droplet size " + (dropletSize) + " scale " + scale);
            //read samples through the raster; works for any buffer type
            float[] pixelArray = new float[width * height];
            // getSamples converts band 0 of every source pixel to float in row-major order, so
            // pixel (x, y) lands at y * width + x whatever the buffer type. width and height must
            // fit inside the raster, or getSamples throws ArrayIndexOutOfBoundsException.
            image.getRaster().getSamples(0, 0, width, height, 0, pixelArray);
            //now use the stripe process
            final List<Future<?>> futures = new ArrayList<>();
            for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
            {
                // All stripe tasks share this owner, the full pixelArray and the single output
                // array; each gets only its own source row range.
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatDrizzleTask(this,
                        range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
            }
            //make sure all calculations are done
            // Wait for all tasks to complete
            for (Future<?> f : futures)
            {
                try
                {
                    // Waiting follows submission order, so a failure in a later stripe is noticed
                    // only after every earlier stripe has returned.
                    f.get();
                } catch (InterruptedException | CancellationException ex)
                {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex)
                {
                    // A failed task sets this thread's interrupt flag before the dialog, so the
                    // check below cancels the remaining tasks just as for a real interruption.
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(ex, "MonoChromeSafeDrizzlerWorker");
                }
                // The flag is left set, so ImageDrizzler's wait on this drizzler completes
                // normally and receives the null returned below.
                if (Thread.currentThread().isInterrupted())
                {
                    // If this thread or one of tasks threads was interrupted, cancel all tasks
                    for (Future<?> w : futures)
                    {
                        if (w != null)
                        {
                            if (!w.isDone())
                                w.cancel(true);
                            //  free future memory
                            w = null;
                        }
                    }
                    // Returning here skips normalisation and hands back null, so the partly filled
                    // output is dropped.
                    return null;
                }
            }
            //task finished
            pixelArray = null;
            //display done
            ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome SAFE with kernel "
                    + kernelName + ", droplet size " + dropletSize + " scale " + scale);
        } else  //read the data buffer directly
        {
            // The typed branches read the buffer's own array in place instead of converting
            // through getSamples, and they pick a task class per element type. Each branch repeats
            // the submit, wait and cancel pattern above. A buffer type matched by none of them
            // submits no task, so the returned image stays all zeros.
            if (dataType == DataBuffer.TYPE_BYTE)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome BYTE with kernel "
                        + kernelName + ", droplet size " + (dropletSize) + " scale " + scale);
                // Bytes are passed as Java signed bytes without conversion; how they are read is
                // up to ByteDrizzleTask.
                byte[] pixelArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ByteDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        // Each branch uses its own dialog label, so the report names the buffer
                        // type that failed.
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeByteBufferDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome BYTE with kernel "
                        + kernelName + ", droplet size " + (dropletSize) + " scale " + scale);
            } else if (dataType == DataBuffer.TYPE_USHORT)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome USHORT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
                // USHORT data also arrives as short[], and it goes to the unsigned task;
                // TYPE_SHORT below goes to a separate task class.
                short[] pixelArray = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new UnsignedShortDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeUShortBufferDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome USHORT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
            } else if (dataType == DataBuffer.TYPE_SHORT)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome SHORT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
                short[] pixelArray = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();
                // Besides the console panel line, this branch and the INT branch also print to
                // standard output.
                System.out.println("running drizzle mono databuffer SHORT version");
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new ShortDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeShortBufferDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome SHORT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
            } else if (dataType == DataBuffer.TYPE_INT)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome INT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
                // ImageDrizzler gives int buffers intLevel, so inverseLevel here is its
                // reciprocal.
                int[] pixelArray = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                System.out.println("running drizzle mono databuffer INT version");
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new IntDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeINTBufferDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome INT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
            } else if (dataType == DataBuffer.TYPE_FLOAT)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome FLOAT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
                // Float buffers reuse FloatDrizzleTask, the same task as the converted path, but
                // they pass the buffer's own array, so no sample copy is made.
                float[] pixelArray = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        // The label is the same as the converted path's because both run
                        // FloatDrizzleTask.
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeSafeDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome FLOAT with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
            } else if (dataType == DataBuffer.TYPE_DOUBLE)
            {
                ConsolePanel.writeLine(ImageDrizzler.consoleStringStart + " monochrome DOUBLE with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
                // Double buffers get their own task class. ImageDrizzler assigns them floatLevel,
                // so inverseLevel is 1 here.
                double[] pixelArray = ((DataBufferDouble) image.getRaster().getDataBuffer()).getData();
                //now use the stripe process
                final List<Future<?>> futures = new ArrayList<>();
                for (stripeIndex = 0; stripeIndex < end; stripeIndex++)
                {
                    futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new DoubleDrizzleTask(this,
                            range[stripeIndex][0], range[stripeIndex][1], pixelArray, output)));
                }
                //make sure all calculations are done
                // Wait for all tasks to complete
                for (Future<?> f : futures)
                {
                    try
                    {
                        f.get();
                    } catch (InterruptedException | CancellationException ex)
                    {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ex)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(ex, "MonoChromeDoubleBufferDrizzlerWorker");
                    }
                    if (Thread.currentThread().isInterrupted())
                    {
                        // If this thread or one of tasks threads was interrupted, cancel all tasks
                        for (Future<?> w : futures)
                        {
                            if (w != null)
                            {
                                if (!w.isDone())
                                    w.cancel(true);
                                //  free future memory
                                w = null;
                            }
                        }
                        return null;
                    }
                }
                //task finished
                pixelArray = null;
                //display done
                ConsolePanel.writeLine(ImageDrizzler.consoleStringEnd + " monochrome DOUBLE with kernel "
                        + kernelName + ", droplet size " + dropletSize + " scale " + scale);
            }
        }
        //normalize pixels
        for (int i = 0; i < output.length; i++)
        {
            // Each output pixel is divided by its weight, and a weight of 0 leaves the pixel as it
            // is, which avoids division by zero. For example, 6.0 with weight 3 becomes 2.0.
            // output.length must not exceed weights.length, which is outputHeight * outputWidth.
            float weight = weights[i];
            if (weight != 0) output[i] /= weight;
        }
        //return output
        return newImage;
    }

    @Override
    public Object call()
    {
        // ImageDrizzler submits this to the tertiary executor, and the stripe tasks go to the same
        // executor, so the submissions nest on one pool.
        return drizzleMonochrome();
    }
}
