/*
 * Converts the image held in data[1] of a shared Object array into a float-sample BufferedImage,
 * spreading the pixel work over AstroPixelProcessor.tertiaryExecutor and blocking until the
 * submitted workers finish. Rasters with a PixelInterleavedSampleModel are converted from their
 * raw short or ushort array by FloatRangeWorker over flat sample ranges, then optionally cropped
 * by the margins in data[15]. Other rasters are converted row range by row range by
 * FloatRasterWorker. On success the new image replaces data[1], the scale goes to data[23], and
 * ImageObjectConverter.scaleArrays receives 65535 / scale; an interrupt or worker failure returns
 * before data is changed.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class FloatConversionTask implements Callable
{
    /**
     * Shared slot array that is read and written in place: index 1 holds the image, 15 the crop
     * margins, 21 the size and 23 the scale. Callers see the results only through it.
     */
    private final Object[] data;
    private static final int SHORT_MASK = 0x00FFFF;
    /**
     * 65535, the largest unsigned 16-bit value. Divided by scale, it gives the coefficient handed
     * to the workers and to scaleArrays.
     */
    private static final float shortLevel =
            (float)PowerUtil.power(2.0, 16.0) - 1.0f;
    /**
     * Passed to every worker and stored in data[23] as a double. With scale 1.0 the coefficient is
     * 65535, and with 65535.0 it is 1.0.
     */
    private final float scale;
    /**
     * When true, the pixel-interleaved branch replaces its result with a sub-image inside the
     * margins from data[15]; the other branch does not read it.
     */
    private final boolean crop;

    protected FloatConversionTask(Object[] data, float scale, boolean crop)
    {
        this.data = data;
        this.scale = scale;
        this.crop = crop;
    }

    /**
     * Runs on whichever thread calls call(), blocks on the worker futures and returns null on
     * every path, so callers read the outcome from data.
     */
    public Void convertToFloat()
    {
        BufferedImage rgb = (BufferedImage)data[1];
        // Get the WritableRaster representing the image data
        WritableRaster rgbRaster = rgb.getRaster();
        int bands = rgbRaster.getNumBands();

        // Picks the path: interleaved rasters are processed as one flat sample array, while any
        // other layout is handed to FloatRasterWorker in row ranges together with the source
        // raster.
        boolean isPixelInterleaved =
                rgbRaster.getSampleModel() instanceof
                        PixelInterleavedSampleModel;

        // Example: scale 4.0 gives 65535 / 4 = 16383.75.
        float dynamicRangeCoefficient = shortLevel / scale;
        // The colour space and alpha settings are captured so the float image can keep them; only
        // the transfer type changes.
        ColorSpace srcColorSpace = rgb.getColorModel().getColorSpace();
        boolean hasAlpha = rgb.getColorModel().hasAlpha();
        boolean isAlphaPremultiplied =
                rgb.getColorModel().isAlphaPremultiplied();
        int transparency = rgb.getColorModel().getTransparency();

        if(isPixelInterleaved)
        {
            int width2, width1, height;
            // width2 is taken from the sample model height and width1 from its width, so the
            // product in height is the pixel count (for example 4 x 3 = 12), not a row count.
            width2 = rgb.getSampleModel().getHeight();
            width1 = rgb.getSampleModel().getWidth();
            height = width2 * width1;

            short[] sourceArray = null;
            float[] targetArray;
            WritableRaster newPixelInterleaved;

            // Band offsets for a pixel-interleaved layout.
            int[] bandOffsets = new int[bands];
            for(int b = 0; b < bands; b++) bandOffsets[b] = b;

            // Both accepted buffer types expose a short[] that the workers index directly.
            int dataBufferType = rgbRaster.getDataBuffer().getDataType();
            if(dataBufferType == DataBuffer.TYPE_USHORT)
            {
                sourceArray =
                    ((DataBufferUShort)rgbRaster.getDataBuffer()).getData();
            }
            else if(dataBufferType == DataBuffer.TYPE_SHORT)
            {
                sourceArray =
                    ((DataBufferShort)rgbRaster.getDataBuffer()).getData();
            }

            // Create a conversion of image to float.
            DataBufferFloat floatDataBuffer = new DataBufferFloat(height*bands);
            // With a stride of width1 * bands and offsets 0..bands-1, sample k of pixel p sits at
            // index p * bands + k in the float array.
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(
                DataBuffer.TYPE_FLOAT, width1, width2, bands,
                width1 * bands, bandOffsets);

            WritableRaster floatRaster = null;
            floatRaster = WritableRaster.createWritableRaster(sampleModel,
                floatDataBuffer, null);
            // targetArray is the live backing array of floatRaster, so workers writing into it
            // fill the new image directly, without setSamples.
            targetArray = ((DataBufferFloat)floatRaster.getDataBuffer()).
                getData();

            // Only local references are cleared here; newPixelInterleaved keeps the float raster
            // for building the image below.
            rgbRaster = null;
            newPixelInterleaved = floatRaster;
            floatRaster = null;

            // Checked before any work is submitted, so an already interrupted call leaves data
            // untouched.
            if(Thread.currentThread().isInterrupted()) return null;

            // Split the flat sample array into one range per thread.
            int numberOfThreads = AstroPixelProcessor.threadCount;
            // Ranges are half-open [from, to) over sample indices, and the first length % threads
            // ranges get one extra sample. For example, 10 samples on 4 threads give [0,3), [3,6),
            // [6,8), [8,10).
            int pixelsPerThread = targetArray.length / numberOfThreads;
            int remainder = targetArray.length % numberOfThreads;
            int[][] fromAndTo = new int[numberOfThreads][2];
            // Ends as the index of the last range built, which bounds the submit and wait loops
            // below.
            int currentThread = -1;
            for(int i = 0; i < numberOfThreads; i++)
            {
                currentThread++;

                if(i == 0) fromAndTo[i][0] = 0;
                else fromAndTo[i][0] = fromAndTo[i - 1][1];
                if(remainder > 0)
                {
                    fromAndTo[i][1] = fromAndTo[i][0] + pixelsPerThread + 1;
                    remainder--;
                }
                else fromAndTo[i][1] = fromAndTo[i][0] + pixelsPerThread;
                // Stops once a range reaches the array end. With 3 samples and 4 threads,
                // pixelsPerThread is 0, ranges 0 to 2 hold one sample each, and the loop breaks at
                // i = 2, so only three workers run.
                if(fromAndTo[i][1] == targetArray.length) break;
            }

            Future[] futures = new Future[numberOfThreads];
            for(int i = 0; i <= currentThread; i++)
                futures[i] = AstroPixelProcessor.tertiaryExecutor.submit(new
                    FloatRangeWorker(this, fromAndTo[i][0], fromAndTo[i][1],
                    targetArray, sourceArray, dynamicRangeCoefficient, scale));

            // Waits in submission order. An interrupt or worker exception sets this thread's
            // interrupt flag, and the check after the loop turns that into an early return.
            for(int i = 0; i <= currentThread; i++)
                try
                {
                    futures[i].get();
                    futures[i] = null;
                }
                catch(InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee)
                {
                    // The worker's failure is shown through the module error dialog before the
                    // flag is set.
                    ModuleErrorDialog.showModuleError(ee, "ConvertPixelsOnDataBufferWorker");
                    Thread.currentThread().interrupt();
                }

            sourceArray = null;
            if(Thread.currentThread().isInterrupted()) return null;

            // The transfer type comes from the new float buffer, so the colour model matches the
            // float raster while keeping the source colour space and alpha settings.
            ComponentColorModel rgbColorModel = new ComponentColorModel(
                    srcColorSpace, hasAlpha, isAlphaPremultiplied, transparency,
                    newPixelInterleaved.getDataBuffer().getDataType());

            BufferedImage rendering = new BufferedImage(rgbColorModel,
                    newPixelInterleaved, false, new Properties());

            // Crop away the margins stored in data[15].
            if(crop)
            {
                // Margins are read as left, right, top, bottom. For a 100 x 80 image with margins
                // 4, 6, 2, 2, the sub-image starts at (4, 2) and is 90 x 76.
                int[] overScanData = (int[]) data[15];
                int left = overScanData[0];
                int right = overScanData[1];
                int top = overScanData[2];
                int bottom = overScanData[3];
                int newWidth = width1 - left - right;
                int newHeight = width2 - top - bottom;
                // getSubimage shares the data array of the full float image instead of copying it.
                rendering = rendering.getSubimage(left, top,
                    newWidth, newHeight);
                overScanData = null;
            }

            // Written only after all workers have finished; in this branch data[15] is left as it
            // was, whether or not a crop was applied.
            data[1] = rendering;
            data[23] = (double)scale;
        }
        else
        {
            // Uses the image dimensions and splits by rows, so each worker range below spans row
            // indices rather than samples.
            int height = rgb.getHeight();
            int width = rgb.getWidth();
            int length = height * width;
            int banks = rgbRaster.getNumBands();

            // Band offsets for a pixel-interleaved layout.
            int[] bandOffsets = new int[banks];
            for(int b = 0; b < banks; b++) bandOffsets[b] = b;

            // Create a conversion of image to float.
            DataBufferFloat floatDataBuffer = new DataBufferFloat(length*banks);
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width,
                height, banks, width * banks, bandOffsets);

            WritableRaster floatRaster = null;
            floatRaster = WritableRaster.createWritableRaster(sampleModel,
                floatDataBuffer, null);

            ComponentColorModel xyzColorModel = new ComponentColorModel(
                srcColorSpace, hasAlpha, isAlphaPremultiplied, transparency,
                floatRaster.getDataBuffer().getDataType());

            if(!Thread.currentThread().isInterrupted())
            {
                int numberOfThreads = AstroPixelProcessor.threadCount;
                int rowsPerThread = height / numberOfThreads;
                // Example: 10 rows on 4 threads give 2 rows each, plus one extra row for each of
                // the first two ranges.
                int remainder = (int)((float)height % (float)numberOfThreads);

                if(Thread.currentThread().isInterrupted())
                    return null;
                int[][] fromAndTo = new int[numberOfThreads][2];
                int currentThread = -1;
                for(int i = 0; i < numberOfThreads; i++)
                {
                    currentThread++;
                    if(i == 0) fromAndTo[i][0] = 0;
                    else fromAndTo[i][0] = fromAndTo[i - 1][1];
                    if(remainder > 0)
                    {
                        fromAndTo[i][1] = fromAndTo[i][0] + rowsPerThread + 1;
                        remainder--;
                    }
                    else fromAndTo[i][1] = fromAndTo[i][0] + rowsPerThread;
                    // Same early stop as in the sample split; slots after the break keep their
                    // initial {0, 0}.
                    if(fromAndTo[i][1] == height) break;
                }

                Future[] futures = new Future[numberOfThreads];
                // A worker is submitted for every slot, including any left at {0, 0} by the early
                // break.
                for(int i = 0; i < numberOfThreads; i++)
                {
                    futures[i] = AstroPixelProcessor.tertiaryExecutor.submit(
                        new FloatRasterWorker(this,
                        fromAndTo[i][0], fromAndTo[i][1],
                        rgbRaster, floatRaster, banks, width,
                        dynamicRangeCoefficient, scale));
                }

                for(int i = 0; i < numberOfThreads; i++)
                {
                    try
                    {
                        futures[i].get();
                        futures[i] = null;
                    }
                    catch(InterruptedException | CancellationException ie)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch (ExecutionException ee)
                    {
                        ModuleErrorDialog.showModuleError(ee, "ConvertPixelsWorker");
                        Thread.currentThread().interrupt();
                    }
                    // Returning here leaves data untouched, because the float image is stored only
                    // afterwards.
                    if(Thread.currentThread().isInterrupted()) return null;
                }
            }
            else return null;

            // Wrap the converted raster in a new float image.
            rgb = new BufferedImage(xyzColorModel,
                    floatRaster, false, new Properties());

            // data[15] gets zero margins and data[21] the size {width, height}, describing an
            // uncropped image of the same dimensions.
            data[1] = rgb;
            data[23] = (double)scale;
            int[] windowCrop = new int[4];
            data[15] = windowCrop;
            windowCrop = null;

            int[] sizeArray =new  int[2];
            sizeArray[0] = width;
            sizeArray[1] = height;
            data[21] = sizeArray;
            sizeArray = null;
        }

        // Runs after either branch has stored its image. The coefficient is the same 65535 / scale
        // given to the workers.
        ImageObjectConverter.scaleArrays(data, dynamicRangeCoefficient);

        return null;
    }

    /**
     * Executor entry point; it returns null because convertToFloat always does.
     */
    @Override
    public Object call()
    {
        return convertToFloat();
    }
}
