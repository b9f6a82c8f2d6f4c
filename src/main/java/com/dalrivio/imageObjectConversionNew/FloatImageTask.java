/*
 * Converts the image in args[1] into a float image whose samples run from 0 up to scaleLevel,
 * spreading the work over the shared tertiary executor. Samples are read on a 0..65535 scale. A
 * pixel-interleaved source has its raw short array split into flat index ranges for
 * ShortToFloatWorker, and the result can be cropped. Any other source has its rows split among
 * RasterScaleWorker tasks that go through the raster band by band. The workers write disjoint
 * parts of one new float buffer, and convert waits on them before wrapping it in an image with the
 * source's color space and alpha settings, then writes the results back into args.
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

class FloatImageTask implements Callable {
    private static final int SHORT_MASK = 65535;
    /**
     * 65535, the largest unsigned 16-bit sample; convert divides it by scaleLevel to get the
     * divisor each worker uses.
     */
    private static final float shortLevel = (float) PowerUtil.power(2.0, 16.0) - 1f;
    private final Object[] args;
    /**
     * Ceiling for the output samples: a source sample of 65535 maps to this value, and it is also
     * recorded in args[23].
     */
    private final float scaleLevel;
    /**
     * Applies only on the pixel-interleaved path, where the result is cut to the margins held in
     * args[15].
     */
    private final boolean cropEnabled;

    protected FloatImageTask(Object[] args, float scaleLevel, boolean cropEnabled) {
        this.args = args;
        this.scaleLevel = scaleLevel;
        this.cropEnabled = cropEnabled;
    }

    /**
     * Returns null on every path. An interrupt, whether found before work starts or raised after a
     * failed or interrupted worker, makes it return before args is changed.
     */
    public Void convert() {
        BufferedImage floatImage = (BufferedImage) args[1];
        WritableRaster currentRaster = floatImage.getRaster();
        // With scaleLevel 1.0 this is 65535, so a sample of 65535 becomes 1.0 and 32768 becomes
        // about 0.5.
        float scale = shortLevel / scaleLevel;
        int currentSampleSize = currentRaster.getNumBands();
        // Chooses the path: pixel-interleaved sources are converted by flat index on the raw short
        // array, all others row by row through getSamples and setSamples.
        boolean first = currentRaster.getSampleModel() instanceof PixelInterleavedSampleModel;
        ColorSpace colorSpace = floatImage.getColorModel().getColorSpace();
        boolean hasAlpha = floatImage.getColorModel().hasAlpha();
        boolean premultipliedAlpha = floatImage.getColorModel().isAlphaPremultiplied();
        int transparency = floatImage.getColorModel().getTransparency();

        WritableRaster newRaster;
        int numberOfThreads = AstroPixelProcessor.threadCount;
        if (first) {
            int height = floatImage.getSampleModel().getHeight();
            int width = floatImage.getSampleModel().getWidth();
            int bufferSize = height * width;
            short[] pixels = null;
            int dType = currentRaster.getDataBuffer().getDataType();
            // Only USHORT and SHORT buffers are unpacked here; ShortToFloatWorker masks each
            // entry, so both kinds are read as unsigned 0..65535.
            if (dType == DataBuffer.TYPE_USHORT) {
                pixels = ((DataBufferUShort) currentRaster.getDataBuffer()).getData();
            } else if (dType == DataBuffer.TYPE_SHORT) {
                pixels = ((DataBufferShort) currentRaster.getDataBuffer()).getData();
            }
            // Band offsets 0..n-1 with a scanline stride of width*bands keep each pixel's bands
            // side by side, giving a buffer of width*height*bands floats.
            int[] bandOffsets = new int[currentSampleSize];
            for (int i = 0; i < currentSampleSize; i++) bandOffsets[i] = i;
            DataBufferFloat bufferFloat = new DataBufferFloat(bufferSize * currentSampleSize);
            PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, currentSampleSize, width * currentSampleSize, bandOffsets);
            newRaster = WritableRaster.createWritableRaster(sampleModel, bufferFloat, null);
            float[] data = ((DataBufferFloat) newRaster.getDataBuffer()).getData();
            if (Thread.currentThread().isInterrupted()) return null;
            // From here bufferSize counts float entries, pixels times bands, so the ranges cover
            // every band of every pixel.
            bufferSize = data.length;
            int val = bufferSize / numberOfThreads;
            int modVal = bufferSize % (numberOfThreads);
            // Split the flat buffer into near-equal index ranges, one per thread
            int[][] modSigns = new int[numberOfThreads][2];
            // Number of ranges actually used; the loop stops once a range ends at bufferSize.
            // Example: 10 entries over 4 threads gives val 2, modVal 2 and ranges [0,3), [3,6),
            // [6,8), [8,10); 3 entries over 4 threads gives [0,1), [1,2), [2,3) and rtCt 3, so no
            // empty task is submitted.
            int rtCt = 1;
            for (int i = 0; i < numberOfThreads; i++) {
                if (i == 0) modSigns[i][0] = 0;
                else modSigns[i][0] = modSigns[i - 1][1];
                if (modVal > 0) {
                    modSigns[i][1] = modSigns[i][0] + val + 1;
                    modVal--;
                } else modSigns[i][1] = modSigns[i][0] + val;
                if (modSigns[i][1] == bufferSize) {
                    rtCt = i + 1;
                    break;
                }
            }
            Future[] taskArr = new Future[numberOfThreads];
            for (int i = 0; i < rtCt; i++) {
                taskArr[i] = AstroPixelProcessor.tertiaryExecutor.submit(new ShortToFloatWorker(this, modSigns[i][0], modSigns[i][1], data, pixels, scale, scaleLevel));
            }
            // Waiting on each future makes all writes to data finish before the image is built. An
            // interrupt or failed worker sets this thread's interrupt flag, and the check after
            // the loop then returns.
            for (int i = 0; i < rtCt; i++) {
                try {
                    taskArr[i].get();
                    taskArr[i] = null;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "ConvertPixelsOnDataBufferWorker");
                    Thread.currentThread().interrupt();
                }
            }
            taskArr = null;
            if (Thread.currentThread().isInterrupted()) return null;
            ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, premultipliedAlpha, transparency, newRaster.getDataBuffer().getDataType());
            // The image wraps newRaster itself, so the workers' output is its pixel data.
            floatImage = new BufferedImage(colorModel, newRaster, false, new Properties());
            if (cropEnabled) {
                // Four margins: bounds[0] and bounds[1] are cut from the left and right, bounds[2]
                // and bounds[3] from the top and bottom. Example: a 100x80 image with {2,3,4,5}
                // becomes a 95x71 subimage starting at (2,4), sharing the float buffer.
                int[] bounds = (int[]) args[15];
                int newWidth = width - bounds[0] - bounds[1];
                int newHeight = height - bounds[2] - bounds[3];
                floatImage = floatImage.getSubimage(bounds[0], bounds[2], newWidth, newHeight);
                bounds = null;
            }
            args[1] = floatImage;
            args[23] = (double) scaleLevel;
        } else {
            int height = floatImage.getHeight();
            int width = floatImage.getWidth();
            int bufferSize = height * width;
            int[] bandOffsets = new int[currentSampleSize];
            for (int i = 0; i < currentSampleSize; i++) bandOffsets[i] = i;
            DataBufferFloat bufferFloat = new DataBufferFloat(bufferSize * currentSampleSize);
            PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, currentSampleSize, width * currentSampleSize, bandOffsets);
            newRaster = WritableRaster.createWritableRaster(sampleModel, bufferFloat, null);
            int numRowsPerThread = height / numberOfThreads;
            int remainder = (int) (height % (float) numberOfThreads); // Distribute remainder
            if (Thread.currentThread().isInterrupted()) return null;
            int[][] rowRanges = new int[numberOfThreads][2]; // Pre-calculate row ranges for threads

            int numRangeSet = 1;
            for (int i = 0; i < numberOfThreads; i++) {
                if (i == 0) rowRanges[i][0] = 0; // Thread 0 starts at row 0
                else rowRanges[i][0] = rowRanges[i - 1][1]; // Start right after previous thread ends
                if (remainder > 0) {
                    rowRanges[i][1] = rowRanges[i][0] + numRowsPerThread + 1; // Add one extra row if needed
                    remainder--;
                } // Reduce remainder after allocation
                else rowRanges[i][1] = rowRanges[i][0] + numRowsPerThread; // Standard chunk size

                // Once a range reaches height the loop stops, so later entries stay {0,0} and the
                // workers given them process no rows; 3 rows over 4 threads gives [0,1), [1,2),
                // [2,3) and an empty fourth range.
                if (rowRanges[i][1] == height) {
                    numRangeSet = i + 1;
                    break;
                }
            }
            Future[] taskArr = new Future[numberOfThreads];
            // Each RasterScaleWorker reads its rows from currentRaster and writes the same rows of
            // newRaster, with scaleLevel as its clamp limit.
            for (int i = 0; i < numberOfThreads; i++) {
                taskArr[i] = AstroPixelProcessor.tertiaryExecutor.submit(new RasterScaleWorker(this, rowRanges[i][0], rowRanges[i][1], currentRaster, newRaster, currentSampleSize, width, scale, scaleLevel));
            }
            // Unlike the flat path, this loop returns at the first interrupt or failure without
            // waiting on the remaining futures.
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
            ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, premultipliedAlpha, transparency, newRaster.getDataBuffer().getDataType());
            floatImage = new BufferedImage(colorModel, newRaster, false, new Properties());
            args[1] = floatImage;
            args[23] = (double) scaleLevel;
            // Nothing is cut on this path, so args[15] is reset to four zero margins and args[21]
            // receives the full width and height.
            int[] cropBounds = new int[4];
            args[15] = cropBounds;
            cropBounds = null;
            int[] dims = new int[2];
            dims[0] = width;
            dims[1] = height;
            args[21] = dims;
            dims = null;
        }
        // Both paths pass the same factor, 65535/scaleLevel, on to scaleArrays.
        ImageObjectConverter.scaleArrays(args, scale);
        return null;
    }

    /**
     * @return object result;
     */
    @Override
    public Object call() {
        // Runs the whole conversion on the caller's thread; the result is always null.
        return convert();
    }
}
