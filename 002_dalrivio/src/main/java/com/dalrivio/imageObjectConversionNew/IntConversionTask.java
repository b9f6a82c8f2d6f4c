/*
 * Converts the image in data[1] to a 32-bit int-sample BufferedImage by splitting its rows among
 * IntConversionWorker tasks on AstroPixelProcessor.secondaryExecutor and waiting for all of them.
 * Each worker reads the source raster and writes the new int raster, which is then wrapped with a
 * colour model copied from the source. The result replaces data[1], data[23] becomes 2^32 - 1,
 * data[15] gets zero margins, and scaleArrays receives 256 / 2^32. An interrupt or worker failure
 * returns before data is changed.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class IntConversionTask implements Callable
{
    /**
     * 4294967295, the top of the unsigned 32-bit range. Workers clamp to it, and it is stored in
     * data[23].
     */
    static final double integerLevel =
            PowerUtil.power(2.0, 32.0) - 1.0;
    /**
     * 4294967296. Workers subtract it from values above Integer.MAX_VALUE so the bit pattern fits
     * a signed int.
     */
    static final long INTEGER_LEVEL2 = (long)Math.pow(2.0, 32.0);
    /**
     * 255; byteLevel + 1 = 256 forms the numerator of the coefficient.
     */
    private static final double byteLevel =
            PowerUtil.power(2.0, 8.0) - 1.0;
    private final Object[] data;

    protected IntConversionTask(Object[] data)
    {
        this.data = data;
    }

    public Void convertToInt()
    {
        BufferedImage rgbImage = (BufferedImage)data[1];
        // Get the WritableRaster representing the image data
        WritableRaster raster = rgbImage.getRaster();

        int height = rgbImage.getHeight();
        int width = rgbImage.getWidth();
        int length = height * width;
        int bands = raster.getNumBands();

        // Band offsets for a pixel-interleaved layout.
        int[] bandOffsets = new int[bands];
        for(int b = 0; b < bands; b++) bandOffsets[b] = b;

        // Create a conversion of image to int.
        DataBufferInt intDataBuffer = new DataBufferInt(length*bands);
        PixelInterleavedSampleModel sampleModel =
            new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width,
            height, bands, width * bands, bandOffsets);

        WritableRaster intRaster = null;
        intRaster = WritableRaster.createWritableRaster(sampleModel,
            intDataBuffer, null);
        // Only the locals are dropped; the raster keeps its own references to the buffer and
        // sample model.
        bandOffsets = null;
        sampleModel = null;
        intDataBuffer = null;

        // (255 + 1) / (4294967295 + 1) = 2^-24 = 1/16777216. Workers divide by it, so a sample of
        // 1 becomes 16777216.
        double dynamicRangeCoefficient =
            (double)(byteLevel + 1.0) / (double)(integerLevel + 1.0);

        if(Thread.currentThread().isInterrupted()) return null;

        int numberOfThreads = AstroPixelProcessor.threadCount;
        // Rows are split into half-open ranges, and the first height % threads ranges get one more
        // row. 10 rows on 4 threads give [0,3), [3,6), [6,8), [8,10); with 5 rows on 8 threads,
        // the last three ranges are an empty [5,5).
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
                new IntConversionWorker(this,
                fromAndTo[i][0], fromAndTo[i][1],
                raster, intRaster, bands, width,
                dynamicRangeCoefficient));
        }

        // Waits in order. An interrupt, cancellation or worker exception sets the interrupt flag,
        // and the method then returns before data is touched.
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
        ColorSpace colorSpace =
            rgbImage.getColorModel().getColorSpace();
        boolean sRgbHasAlpha = rgbImage.getColorModel().hasAlpha();
        boolean sRgbIsAlphaPremultiplied =
            rgbImage.getColorModel().isAlphaPremultiplied();
        int sRgbTransparency = rgbImage.getColorModel().getTransparency();
        // Keeps the source colour space and alpha settings, with the int transfer type of the new
        // raster.
        ComponentColorModel intColorModel = new ComponentColorModel(
            colorSpace, sRgbHasAlpha, sRgbIsAlphaPremultiplied,
            sRgbTransparency, intRaster.getDataBuffer().getDataType());

        rgbImage = new BufferedImage(intColorModel, intRaster, false,
            new Properties());

        // data[23] records the fixed int full scale, since this task takes no scale argument.
        data[1] = rgbImage;
        data[23] = IntConversionTask.integerLevel;
        int[] windowCrop = new int[4];
        data[15] = windowCrop;
        windowCrop = null;

        ImageObjectConverter.scaleArrays(data, dynamicRangeCoefficient);

        return null;
    }

    /**
     * Returns null on every path; results travel through data.
     */
    @Override
    public Object call()
    {
        return convertToInt();
    }
}
