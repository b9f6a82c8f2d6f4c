/*
 * Resamples a multi-channel image into a new outputWidth by outputHeight image on the shared
 * secondary executor. The constructor stores the geometry and transform inputs and builds a filter
 * kernel chosen by the filter name found in spec. resample() first converts the source into one
 * flat float array and creates an empty output image with the source's buffer data type. It then
 * splits the output rows into contiguous ranges and runs one task per range, choosing the task
 * class by that data type. The tasks receive this instance and read its package-private fields.
 * Any failure or interrupt cancels the remaining tasks and yields null.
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Resamples a multi-channel BufferedImage into an outputWidth by outputHeight image, splitting the
 * work into tasks chosen by buffer data type. The result is the image, or null when loading,
 * resampling or writing failed or was interrupted.
 */
public class ImageResampler4 implements Callable
{
    
    /**
     * Read only for its raster data type and as the input to RgbFloatLoader, so the source's data
     * type also fixes the output image's type and which task class runs.
     */
    private final BufferedImage sourceImage;

    final Object[][] forwardTransformParams;
    final Object[][] inverseTransformParams;

    final int channels;
    final int width;
    final int height;
    final int outputWidth;
    private final int outputHeight;
    final double shiftX;
    final double shiftY;
    /**
     * Stored as a reciprocal, so a scale of 2 gives 0.5; a scale of 0 gives infinity through
     * double division rather than an exception.
     */
    final double inverseScale;
    final float maxImageValue;

    final double[] outputBounds;
    final String transformSpec;
    /**
     * Built once in the constructor and shared by every task of a run; null when spec names none
     * of the known filters.
     */
    final float[] kernel;

    /**
     * Integer (kernelSize - 1) / 2 widened to float, so it is always a whole number; it is passed
     * to the kernel factory.
     */
    private float kernelHalfWidth;
    private float samplesPerUnit;
    /**
     * Set as a side effect of buildKernel, together with kernelRadius; both stay 0 when no filter
     * name matches.
     */
    int kernelSize;
    int kernelRadius;

    private final float filterWidth;
    final double[][] forwardMatrix;
    final double[][] inverseMatrix;
    private final String spec;
    private static final int SHORT_MASK = 0xFFFF;

    /**
     * Stores the arguments as given apart from scale, which is kept only as its reciprocal. kernel
     * is assigned last because buildKernel reads spec and filterWidth and sets kernelSize and
     * kernelRadius.
     */
    public ImageResampler4(String spec, BufferedImage image, int channels, int width, int height, int outputWidth, int outputHeight, double shiftX, double shiftY, double scale,
                           Object[][] forwardTransformParams, Object[][] inverseTransformParams, String transformSpec, float maxImageValue, double[] outputBounds, float filterWidth, double[][] forwardMatrix, double[][] inverseMatrix)
    {
        super();
        sourceImage = image;
        this.forwardTransformParams = forwardTransformParams;
        this.inverseTransformParams = inverseTransformParams;
        this.channels = channels;
        this.width = width;
        this.height = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        inverseScale = 1.0 / scale;
        this.outputBounds = outputBounds;
        this.transformSpec = transformSpec;
        this.maxImageValue = maxImageValue;
        this.filterWidth = filterWidth;
        this.forwardMatrix = forwardMatrix;
        this.inverseMatrix = inverseMatrix;
        this.spec = spec;
        // samplesPerUnit must be set before buildKernel, which passes it to every kernel factory.
        samplesPerUnit = 100000;
        kernel = buildKernel();
    }

    /**
     * Checks the filter names in index order with contains, so the first name found anywhere in
     * spec wins. Each branch sets kernelSize to an odd tap count from filterWidth times the
     * filter's support, sets the half width and radius to (kernelSize - 1) / 2, and returns the
     * factory's table.
     */
    private float[] buildKernel()
    {
        if (spec.contains(AstroPixelProcessor.resamplingFilterNames[0]))
        {
            // The box and triangle branches span 2 * filterWidth taps, so filterWidth 1.5 gives
            // ceil(3.0) = 3 taps and a radius of 1.
            kernelSize = (int)Math.ceil(2 * filterWidth);

            // An even count is bumped up by one so the kernel has a centre tap with equal reach on
            // both sides; filterWidth 1 gives 2, which becomes 3.
            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;

            return(KernelFunctions.boxKernel(filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[1]))
        {
            kernelSize = (int)Math.ceil(2 * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.triangleKernel(filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[2]))
        {
            // The three bicubic branches span 4 * filterWidth taps, so filterWidth 1 gives 4, then
            // 5 after the odd adjustment, and a radius of 2.
            kernelSize = (int)Math.ceil(4 * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            // The three bicubic branches differ only in the pair of shape constants passed ahead
            // of filterWidth.
            return(KernelFunctions.bicubicKernel(1,0,filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[3]))
        {
            kernelSize = (int)Math.ceil(4 * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }
            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.bicubicKernel(1.0f / 3.0f,1.0f / 3.0f,filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[4]))
        {
            kernelSize = (int)Math.ceil(4 * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.bicubicKernel(0,0.5f,filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[5]))
        {
            // The Lanczos branches span 2 * lobe * filterWidth taps, so lobe 3 with filterWidth 1
            // gives 6, then 7, and a radius of 3.
            int lobe = 3;
            kernelSize = (int)Math.ceil(2.0 * lobe * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.lanczosKernel(lobe,filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[6]))
        {
            int lobe = 4;
            kernelSize = (int)Math.ceil(2.0 * lobe * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.lanczosKernel(lobe,filterWidth,samplesPerUnit,kernelHalfWidth));
        }
        else if (spec.contains(AstroPixelProcessor.resamplingFilterNames[7]))
        {
            int lobe = 5;
            kernelSize = (int)Math.ceil(2.0 * lobe * filterWidth);

            if ((kernelSize & 1) == 0)
            {
                ++kernelSize;
            }

            kernelHalfWidth = (kernelSize - 1) / 2;
            kernelRadius = (kernelSize - 1) / 2;
            return(KernelFunctions.lanczosKernel(lobe,filterWidth,samplesPerUnit,kernelHalfWidth));
        }

        // Reached when spec contains none of the first eight filter names; kernel is then null and
        // kernelSize keeps its previous value.
        return null;
    }

    /**
     * Returns the filled output image, or null when loading, any resampling task, or the final
     * write fails or the calling thread is interrupted. The float buffer must be fully loaded
     * before any task is submitted, because every task reads the same floats array.
     */
    public BufferedImage resample()
    {
        // The row split divides by this count, so a threadCount of 0 throws ArithmeticException.
        int numberOfWorkers = AstroPixelProcessor.threadCount;
        // Splits 0..outputHeight into contiguous half-open ranges, with the first extraRows ranges
        // one longer; outputHeight 10 with 4 workers gives [0,3), [3,6), [6,8), [8,10).
        int baseRows = outputHeight / numberOfWorkers;
        int extraRows = outputHeight % numberOfWorkers;

        int[][] rowRanges = new int[numberOfWorkers][2];
        // Stays 1 only when the first range already reaches outputHeight. The running end always
        // reaches outputHeight by the last index, so the loop always sets it through the break.
        int taskCount = 1;

        for (int index = 0; index < numberOfWorkers; ++index)
        {
            if (index == 0)
            {
                rowRanges[index][0] = 0;
            }
            else
            {
                rowRanges[index][0] = rowRanges[index - 1][1];
            }

            if (extraRows > 0)
            {
                rowRanges[index][1] = rowRanges[index][0] + baseRows + 1;
                --extraRows;
            }
            else
            {
                rowRanges[index][1] = rowRanges[index][0] + baseRows;
            }

            // Stops at the range that reaches outputHeight, so no empty trailing ranges are
            // submitted. With outputHeight 3 and 4 workers only 3 tasks run, and outputHeight 0
            // still yields one empty task.
            if (rowRanges[index][1] == outputHeight)
            {
                taskCount = index + 1;
                break;
            }
        }

        // The output image is created with this same type, so each case below can cast its data
        // buffer to the matching DataBuffer subclass.
        int bufferDataType = sourceImage.getRaster().getDataBuffer().getDataType();
        // Holds the whole source as width × height × channels floats, for example 100 × 50 × 3 =
        // 15000 entries.
        float[] floats = new float[width * height * channels];


        // Loading is submitted before the output image is allocated, so the two overlap; get()
        // below is the barrier before any task reads floats.
        Future loadData = AstroPixelProcessor.secondaryExecutor.submit(new RgbFloatLoader(height,width,channels,floats,sourceImage));
        BufferedImage image = RasterImageFactory.createRGBImage(outputWidth,outputHeight,bufferDataType);

        try
        {
            loadData.get();
        }
        catch (InterruptedException | CancellationException ignored)
        {
            // Restores the interrupt flag so the check below sees it. That flag is the only
            // failure signal used here, so the caller's thread is left interrupted whenever null
            // is returned.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException exception)
        {
            // An error is reported in a dialog and then turned into the same interrupt-flag
            // signal, so a loader failure and a cancellation both end in the null return below.
            ModuleErrorDialog.showModuleError(exception,"LoadRGBImageToOneDFloatArray");
            Thread.currentThread().interrupt();
        }


        if (Thread.currentThread().isInterrupted())
        {
            return null;
        }

        // Raw List and Future types are used throughout, so each loop casts the list to
        // List<Future> to iterate.
        List futures = null;
        
        switch (bufferDataType)
        {
            // Every case follows the same pattern: submit one task per row range, wait for them in
            // submission order, and on the first failure cancel every unfinished task with
            // interruption and return null.
            case DataBuffer.TYPE_BYTE ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB BYTE " + spec);
                // getData returns the raster's backing array, so tasks writing into bytes fill the
                // returned image directly and no copy step is needed.
                byte[] bytes = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ByteResampleTask4(this, rowRanges[i][0], rowRanges[i][1], samplesPerUnit, floats, bytes)));
                }

                // Waiting happens in submission order, so a failure in a later task is seen only
                // after the earlier tasks finish.
                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentDataBufferByteResamplerWorker");
                    }

                    // Rows already written by finished tasks stay in image, but image is dropped
                    // by returning null.
                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }

                                pending = null;
                            }
                        }

                        futures = null;
                        return(null);
                    }
                    future = null;
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB BYTE " + spec);
                return(image);
            }
            // Signed and unsigned 16-bit buffers share one task class because both expose a
            // short[]; the instanceof test picks the matching getData.
            case DataBuffer.TYPE_USHORT,DataBuffer.TYPE_SHORT ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SHORT " + spec);
                DataBuffer shortBuffer = image.getRaster().getDataBuffer();
                short[] shorts = shortBuffer instanceof DataBufferShort ? ((DataBufferShort)shortBuffer).getData() : ((DataBufferUShort)shortBuffer).getData();
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ShortResampleTask3(this,rowRanges[i][0],rowRanges[i][1],samplesPerUnit,floats,shorts)));
                }

                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentDataBufferUShortResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }

                                pending = null;
                            }
                        }

                        futures = null;
                        return(null);
                    }

                    future = null;
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SHORT " + spec);
                return(image);
            }
            // Same flow as the byte case, with the tasks writing into the image's int backing
            // array.
            case DataBuffer.TYPE_INT ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB INT " + spec);
                int[] ints = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new IntResampleTask4(this,rowRanges[i][0],rowRanges[i][1],samplesPerUnit,floats,ints)));
                }

                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentDataBufferIntegerResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }
                                pending = null;
                            }
                        }
                        futures = null;
                        return(null);
                    }
                    future = null;
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB INT " + spec);
                return(image);
            }
            // Float output needs no conversion, so ProjectiveResamplerWorker writes straight into
            // the image's float backing array, unlike the default case, which uses the same
            // worker.
            case DataBuffer.TYPE_FLOAT ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB FLOAT " + spec);
                float[] newFloats = ((DataBufferFloat)image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ProjectiveResamplerWorker(this,rowRanges[i][0],rowRanges[i][1],samplesPerUnit,floats,newFloats)));
                }

                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentSafeResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }

                                pending = null;
                            }
                        }
                        futures = null;
                        return(null);
                    }

                    future = null;
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB FLOAT " + spec);
                return(image);
            }
            // 5 is the value of DataBuffer.TYPE_DOUBLE; the tasks write into the image's double
            // backing array.
            case 5 ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB DOUBLE " + spec);
                double[] doubles = ((DataBufferDouble)image.getRaster().getDataBuffer()).getData();
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new DoubleResampleTask5(this,rowRanges[i][0],rowRanges[i][1],samplesPerUnit,floats,doubles)));
                }

                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentDataBufferDoubleResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }

                                pending = null;
                            }
                        }
                        futures = null;
                        return(null);
                    }

                    future = null;
                }
                futures = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB DOUBLE " + spec);
                return(image);
            }
            // For any other data type, resampling goes into a separate float buffer. That buffer
            // is copied into image only after every resampling task has finished, because the
            // write task reads the whole buffer.
            default ->
            {
                ConsolePanel.writeLine(" IMAGE RESAMPLER: starting  RGB SAFE " + spec);
                // Other buffer types are resampled into outputWidth × outputHeight × channels
                // floats, then copied into image by a separate write task.
                float[] newData = new float[outputWidth * outputHeight * channels];
                futures = new ArrayList();

                for (int i = 0; i < taskCount; ++i)
                {
                    futures.add(AstroPixelProcessor.secondaryExecutor.submit(new ProjectiveResamplerWorker(this,rowRanges[i][0],rowRanges[i][1],samplesPerUnit,floats,newData)));
                }

                for (Future future : (List<Future>)futures)
                {
                    try
                    {
                        future.get();
                    }
                    catch (InterruptedException | CancellationException ignored)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException e)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(e,"RGBNUOSFullAlignmentSafeResamplerWorker");
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        for (Future pending : (List<Future>)futures)
                        {
                            if (pending != null)
                            {
                                if (!pending.isDone())
                                {
                                    pending.cancel(true);
                                }

                                pending = null;
                            }
                        }
                        futures = null;
                        return(null);
                    }

                    future = null;
                }
                futures = null;
                // Runs only after the wait loop above has finished every task without
                // interruption, so newData is complete when it is copied into image.
                Future write = AstroPixelProcessor.secondaryExecutor.submit(new SaveOneDFloatImageToRGBImageWorker(outputHeight,outputWidth,channels,newData,image));

                try
                {
                    write.get();
                }
                catch (InterruptedException | CancellationException ignored)
                {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    ModuleErrorDialog.showModuleError(e,"SaveOneDFloatImageToRGBImage");
                    Thread.currentThread().interrupt();
                }

                // A failed or interrupted write returns null even though the resampling itself
                // succeeded.
                if (Thread.currentThread().isInterrupted())
                {
                    return(null);
                }

                write = null;
                newData = null;
                ConsolePanel.writeLine(" IMAGE RESAMPLER: finished  RGB SAFE " + spec);
                return(image);
            }
        }
    }

    /**
     * Lets the resampler be submitted to an executor; the Future then yields the image, or null on
     * failure.
     */
    @Override
    public Object call()
    {
        return(resample());
    }

}
