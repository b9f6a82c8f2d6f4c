/*
 * Converts the image in args[1] into an unsigned 16-bit image. When normalize is set it stretches
 * samples by 65535/255; otherwise it copies them, clamped to 0..65535. Rows are split into ranges
 * up front, and each range goes to a UShortScaleWorker on the tertiary executor, all writing one
 * new interleaved USHORT raster. convert waits on each future, then builds an image with the
 * source's color space and alpha settings. It writes that image and the 16-bit level into args,
 * resets the crop margins, and calls scaleArrays only when normalizing.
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

class UShortImageTask implements Callable {
    /**
     * 255; its quotient with shortLevel gives the scale used by convert.
     */
    private static final float byteLevel = (float) PowerUtil.power(2.0, 8.0) - 1f;
    static final float shortLevel = (float) PowerUtil.power(2.0, 16.0) - 1f;
    private final Object[] args;
    /**
     * When false, workers copy samples with clamping alone, and scaleArrays is skipped.
     */
    private final boolean normalize;

    protected UShortImageTask(Object[] args, boolean normalize) {
        this.args = args;
        this.normalize = normalize;
    }

    public Void convert() {
        BufferedImage convertImage = (BufferedImage) args[1];
        WritableRaster convertRaster = convertImage.getRaster();
        int height = convertImage.getHeight();
        int width = convertImage.getWidth();
        int bufferSize = height * width;
        int currentSampleSize = convertRaster.getNumBands();
        int[] bandOffsets = new int[currentSampleSize];
        for (int i = 0; i < currentSampleSize; i++) bandOffsets[i] = i;
        DataBufferUShort bufferUShort = new DataBufferUShort(bufferSize * currentSampleSize);
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, currentSampleSize, width * currentSampleSize, bandOffsets);
        WritableRaster imgRaster = WritableRaster.createWritableRaster(sampleModel, bufferUShort, null);
        // scale is 255/65535. Workers divide by it, multiplying each sample by about 257, so 255
        // maps to about 65535 and 1 to about 257.
        float scale = byteLevel / shortLevel;
        if (Thread.currentThread().isInterrupted()) return null;
        int numberOfThreads = AstroPixelProcessor.threadCount;

        // Calculate row ranges for each thread
        int numRowsPerThread = height / numberOfThreads;
        int remainder = (int) (height % (float) numberOfThreads); // Distribute remainder
        int[][] rowRanges = new int[numberOfThreads][2]; // Pre-calculate row ranges for threads

        // Every entry is filled; with fewer rows than threads the extra ranges are empty, so 2
        // rows over 4 threads gives [0,1), [1,2), [2,2), [2,2).
        for (int i = 0; i < numberOfThreads; i++) {
            if (i == 0) rowRanges[i][0] = 0; // Thread 0 starts at row 0
            else rowRanges[i][0] = rowRanges[i - 1][1]; // Start right after previous thread ends
            if (remainder > 0) {
                rowRanges[i][1] = rowRanges[i][0] + numRowsPerThread + 1; // Add one extra row if needed
                remainder--;
            } // Reduce remainder after allocation
            else {
                rowRanges[i][1] = rowRanges[i][0] + numRowsPerThread; // Standard chunk size
            }
        }
        Future[] taskArr = new Future[numberOfThreads];
        for (int i = 0; i < numberOfThreads; i++) {
            taskArr[i] = AstroPixelProcessor.tertiaryExecutor.submit(new UShortScaleWorker(this, rowRanges[i][0], rowRanges[i][1], convertRaster, imgRaster, currentSampleSize, width, scale, normalize));
        }
        // Returns at the first interrupt or failed worker, before args is touched.
        for (int i = 0; i < numberOfThreads; i++) {
            try {
                taskArr[i].get();
                taskArr[i] = null;
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) return null;
        }

        ColorSpace colorSpace = convertImage.getColorModel().getColorSpace();
        boolean hasAlpha = convertImage.getColorModel().hasAlpha();
        boolean premultipliedAlpha = convertImage.getColorModel().isAlphaPremultiplied();
        int transparency = convertImage.getColorModel().getTransparency();
        ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, premultipliedAlpha, transparency, imgRaster.getDataBuffer().getDataType());
        convertImage = new BufferedImage(colorModel, imgRaster, false, new Properties());
        args[1] = convertImage;
        // Records 65535 as the new maximum level whether or not samples were stretched.
        args[23] = (double) shortLevel;
        int[] cropBounds = new int[4];
        args[15] = cropBounds;
        cropBounds = null;
        // The arrays are rescaled by the same factor as the pixels, so this runs only when the
        // pixels were rescaled.
        if (normalize) {
            ImageObjectConverter.scaleArrays(args, scale);
        }
        return null;
    }

    /**
     * @return object result;
     */
    @Override
    public Object call() {
        // Runs the conversion on the caller's thread and always returns null.
        return convert();
    }
}
