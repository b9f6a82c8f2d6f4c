/*
 * Converts the image in data[1] into a float-sample BufferedImage by splitting rows among
 * ScaledFloatRasterWorker tasks on AstroPixelProcessor.secondaryExecutor and waiting for each one.
 * Workers read the original raster and fill a new pixel-interleaved float raster, and they receive
 * both 255 / scale and the scale itself. The finished image replaces data[1], data[23] takes the
 * scale, data[15] gets zero margins, and scaleArrays receives the same 255 / scale. An interrupt
 * or worker failure returns before data is changed.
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
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class ScaledFloatConversionTask implements Callable
{
    /**
     * Shared slot array: index 1 holds the image, 15 the crop margins and 23 the scale. It is the
     * only channel for results.
     */
    private final Object[] data;
    /**
     * 255, the numerator of the coefficient.
     */
    private final static float byteLevel = (float)
            PowerUtil.power(2.0, 8.0) - 1.0f;
    /**
     * For example, 65535.0 gives a coefficient of 255 / 65535 (about 0.00389), and 255.0 gives
     * 1.0.
     */
    private final float scale;

    protected ScaledFloatConversionTask(Object[] data, float scale)
    {
        this.data = data;
        this.scale = scale;
    }

    public Void convertToScaledFloat()
    {
        BufferedImage originalImage = (BufferedImage)data[1];
        // Get the WritableRaster representing the image data
        WritableRaster bufferedRaster = originalImage.getRaster();

        int height = originalImage.getHeight();
        int width = originalImage.getWidth();
        int length = height * width;
        int bands = bufferedRaster.getNumBands();

        // Band offsets for a pixel-interleaved layout.
        int[] bandOffsets = new int[bands];
        for(int b = 0; b < bands; b++) bandOffsets[b] = b;

        // Create a conversion of image to float.
        DataBufferFloat floatDataBuffer = new DataBufferFloat(length*bands);
        // Offsets 0..bands-1 with a stride of width * bands store sample b of pixel x in row y at
        // (y * width + x) * bands + b.
        PixelInterleavedSampleModel sampleModel =
            new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width,
            height, bands, width * bands, bandOffsets);

        WritableRaster floatRaster = null;
        floatRaster = WritableRaster.createWritableRaster(sampleModel,
            floatDataBuffer, null);

        float dynamicRangeCoefficient = byteLevel / scale;

        if(Thread.currentThread().isInterrupted()) return null;

        int numberOfThreads = AstroPixelProcessor.threadCount;
        // Rows are split into half-open ranges, the first height % threads of them one row longer.
        // 10 rows on 4 threads give [0,3), [3,6), [6,8), [8,10); with fewer rows than threads, the
        // later ranges are empty.
        int rowsPerThread = height / numberOfThreads;
        int remainder = (int)((float)height % (float)numberOfThreads);
        int[][] fromAndTo = new int[numberOfThreads][2];
        for(int i = 0; i < numberOfThreads; i++)
        {
            if(i == 0) fromAndTo[i][0] = 0;
            else fromAndTo[i][0] = fromAndTo[i - 1][1];
            if(remainder > 0)
            {
                fromAndTo[i][1] = fromAndTo[i][0] + rowsPerThread + 1;
                remainder--;
            }
            else fromAndTo[i][1] = fromAndTo[i][0] + rowsPerThread;
        }

        Future[] futures = new Future[numberOfThreads];
        for(int i = 0; i < numberOfThreads; i++)
        {
            futures[i] = AstroPixelProcessor.secondaryExecutor.submit(
                new ScaledFloatRasterWorker(this,
                fromAndTo[i][0], fromAndTo[i][1],
                bufferedRaster, floatRaster, bands, width,
                dynamicRangeCoefficient, scale));
        }

        // Waits in order. An interrupt, cancellation or worker exception sets the interrupt flag,
        // and the check below returns before data is touched.
        for(int i = 0; i < numberOfThreads; i++)
        {
            try
            {
                futures[i].get();
                futures[i] = null;
            }
            catch(InterruptedException|CancellationException ie)
            {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ee)
            {
                ModuleErrorDialog.showModuleError(ee, "ConvertPixelsWorker");
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted()) return null;
        }

        // Only local references are cleared; the float raster lives on inside the new image.
        bandOffsets = null;
        sampleModel = null;
        floatDataBuffer = null;
        bufferedRaster = null;

        // Extract variables necessary ultimately to create BufferedImage.
        ColorSpace sRgbColorSpace =
            originalImage.getColorModel().getColorSpace();
        boolean sRgbHasAlpha = originalImage.getColorModel().hasAlpha();
        boolean sRgbIsAlphaPremultiplied =
            originalImage.getColorModel().isAlphaPremultiplied();
        int sRgbTransparency =
            originalImage.getColorModel().getTransparency();
        // The new colour model keeps the source colour space and alpha settings but uses the float
        // transfer type.
        ComponentColorModel floatColorModel = new ComponentColorModel(
            sRgbColorSpace, sRgbHasAlpha, sRgbIsAlphaPremultiplied,
            sRgbTransparency, floatRaster.getDataBuffer().getDataType());

        BufferedImage modifiedImage =
            new BufferedImage(floatColorModel, floatRaster,
            false, new Properties());

        floatColorModel = null;
        floatRaster = null;

        data[1] = modifiedImage;
        data[23] = (double)scale;
        int[] windowCrop = new int[4];
        data[15] = windowCrop;
        windowCrop = null;

        // Called last, after the new image and scale have been stored.
        ImageObjectConverter.scaleArrays(data, dynamicRangeCoefficient);
        return null;
    }

    /**
     * Returns null on every path; results travel through data.
     */
    @Override
    public Object call()
    {
        return convertToScaledFloat();
    }
}
