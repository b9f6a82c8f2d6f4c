/*
 * Converts the image in args[1] into a 32-bit integer image by multiplying every sample by 2^24,
 * with one IntScaleWorker per thread on the tertiary executor. Row ranges are computed up front.
 * Each worker fills its own rows of a new interleaved int raster, and convert waits on each future
 * before building an image with the source's color space and alpha settings. The new image, the
 * 32-bit level and zeroed crop margins are written back into args, and scaleArrays receives the
 * same ratio.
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

class IntImageTask implements Callable {
    /**
     * 255; adding 1 below gives 256, so the ratio is 256 / 2^32 = 1/2^24.
     */
    private static final double byteLevel = PowerUtil.power(2.0, 8.0) - 1f;
    /**
     * Largest unsigned 32-bit value, 4294967295, as a double; IntScaleWorker clamps to it and
     * args[23] records it.
     */
    static final double integerLevel = PowerUtil.power(2.0, 32.0) - 1f;
    /**
     * 2^32, which IntScaleWorker subtracts to fold values above Integer.MAX_VALUE into a negative
     * int with the same low 32 bits.
     */
    static final long INTEGER_LEVEL2 = (long) Math.pow(2, 32);
    private final Object[] args;

    protected IntImageTask(Object[] args) {
        this.args = args;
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
        DataBufferInt bufferInt = new DataBufferInt(bufferSize * currentSampleSize);
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, currentSampleSize, width * currentSampleSize, bandOffsets);
        WritableRaster imgRaster = WritableRaster.createWritableRaster(sampleModel, bufferInt, null);
        // Workers divide by this ratio, so a sample of 1 becomes 16777216 and 255 becomes
        // 4278190080.
        double ratio = (byteLevel + 1f) / (integerLevel + 1f);
        if (Thread.currentThread().isInterrupted()) return null;
        int numberOfThreads = AstroPixelProcessor.threadCount;

        // Calculate row ranges for each thread
        int numRowsPerThread = height / numberOfThreads;
        int remainder = (int) (height % (float) numberOfThreads); // Distribute remainder
        int[][] rowRanges = new int[numberOfThreads][2]; // Pre-calculate row ranges for threads

        // There is no early exit here, so every entry is filled. Example: 5 rows over 4 threads
        // gives [0,2), [2,3), [3,4), [4,5); 2 rows gives [0,1), [1,2) and two empty [2,2) ranges.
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
            taskArr[i] = AstroPixelProcessor.tertiaryExecutor.submit(new IntScaleWorker(this, rowRanges[i][0], rowRanges[i][1], convertRaster, imgRaster, currentSampleSize, width, ratio));
        }
        // Returns at the first interrupt or failed worker without waiting on later futures,
        // leaving args as it was.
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
        // Records the 32-bit maximum level; crop margins are reset to zeros because nothing was
        // cut.
        args[23] = integerLevel;
        int[] cropBounds = new int[4];
        args[15] = cropBounds;
        cropBounds = null;
        ImageObjectConverter.scaleArrays(args, ratio);
        return null;
    }

    /**
     * @return object result;
     */
    @Override
    public Object call() {
        // Does the conversion synchronously on the calling thread and always returns null.
        return convert();
    }
}
