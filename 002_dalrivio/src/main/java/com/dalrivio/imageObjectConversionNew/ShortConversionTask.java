/*
 * Converts the image in data[1] into a 16-bit unsigned BufferedImage, splitting rows among
 * ShortRasterWorker tasks on AstroPixelProcessor.tertiaryExecutor and waiting for each one. Every
 * worker receives the source raster, the new ushort raster, 255 / 65535 and the postProcess flag.
 * Afterwards the image replaces data[1], data[23] becomes 65535, and data[15] gets zero margins.
 * scaleArrays runs only when postProcess is true, and an interrupt or worker failure returns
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
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class ShortConversionTask implements Callable
{
    /**
     * 255; divided by shortLevel, it gives the coefficient.
     */
    private static final float byteLevel =
            (float)PowerUtil.power(2.0, 8.0) - 1.0f;
    /**
     * 65535, the largest unsigned 16-bit value, written to data[23] as the new full scale.
     */
    static final float shortLevel =
            (float)PowerUtil.power(2.0, 16.0) - 1.0f;
    private final Object[] data;
    /**
     * Passed to each worker, and also decides whether scaleArrays runs at the end.
     */
    private final boolean postProcess;

    protected ShortConversionTask(Object[] data, boolean postProcess)
    {
        this.data = data;
        this.postProcess = postProcess;
    }

    public Void convertToShort()
    {
        BufferedImage originalImage = (BufferedImage)data[1];
        // Get the WritableRaster representing the image data
        WritableRaster raster = originalImage.getRaster();

        int height = originalImage.getHeight();
        int width = originalImage.getWidth();
        int length = height * width;
        int bands = raster.getNumBands();

        // Band offsets for a pixel-interleaved layout.
        int[] bandOffsets = new int[bands];
        for(int b = 0; b < bands; b++) bandOffsets[b] = b;

        // Create a conversion of image to short.
        DataBufferUShort ushortDataBuffer = new DataBufferUShort(length*bands);
        // A stride of width * bands with offsets 0..bands-1 interleaves the bands per pixel.
        // TYPE_USHORT makes each sample an unsigned value from 0 to 65535.
        PixelInterleavedSampleModel sampleModel =
            new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width,
            height, bands, width * bands, bandOffsets);

        WritableRaster ushortRaster = null;
        ushortRaster = WritableRaster.createWritableRaster(sampleModel,
            ushortDataBuffer, null);

        // 255 / 65535 = 1/257, about 0.00389, fixed whatever the source image is.
        float dynamicRangeCoefficient = byteLevel / shortLevel;

        if(Thread.currentThread().isInterrupted()) return null;

        int numberOfThreads = AstroPixelProcessor.threadCount;
        // Rows are split into half-open ranges, the first height % threads of them one row longer.
        // For example, 7 rows on 3 threads give [0,3), [3,5), [5,7).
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
            futures[i] = AstroPixelProcessor.tertiaryExecutor.submit(
                new ShortRasterWorker(this,
                fromAndTo[i][0], fromAndTo[i][1],
                raster, ushortRaster, bands, width,
                dynamicRangeCoefficient, postProcess));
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

        // Extract variables necessary ultimately to create BufferedImage.
        ColorSpace sRgbColorSpace =
            originalImage.getColorModel().getColorSpace();
        boolean sRgbHasAlpha = originalImage.getColorModel().hasAlpha();
        boolean sRgbIsAlphaPremultiplied =
            originalImage.getColorModel().isAlphaPremultiplied();
        int sRgbTransparency =
            originalImage.getColorModel().getTransparency();
        // Keeps the source colour space and alpha settings, with the ushort transfer type of the
        // new raster.
        ComponentColorModel ushortColorModel = new ComponentColorModel(
            sRgbColorSpace, sRgbHasAlpha, sRgbIsAlphaPremultiplied,
            sRgbTransparency, ushortRaster.getDataBuffer().getDataType());

        BufferedImage rgb16Image =
            new BufferedImage(ushortColorModel, ushortRaster, false,
            new Properties());

        ushortColorModel = null;
        ushortRaster = null;

        data[1] = rgb16Image;
        // Boxed as a Double, like the scale the other conversion tasks write to this slot.
        data[23] = (double)shortLevel;
        int[] windowCrop = new int[4];
        data[15] = windowCrop;
        windowCrop = null;

        // Without postProcess, data[1], data[15] and data[23] are still replaced, but scaleArrays
        // is not called.
        if(postProcess) ImageObjectConverter.scaleArrays(data,
                dynamicRangeCoefficient);

        return null;
    }

    /**
     * Returns null on every path; results travel through data.
     */
    @Override
    public Object call()
    {
        return convertToShort();
    }
}
