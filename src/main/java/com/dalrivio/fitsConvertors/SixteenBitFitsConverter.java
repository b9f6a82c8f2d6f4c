package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>
 * SixteenBitFitsConverter class transforms short image data (mono or color)
 * to a sixteen bits per band
 * {@linkplain java.awt.image.BufferedImage BufferedImage}.</p>
 *
 * <p>The image rows are split into slices, one per available processor, and each slice is
 * processed by its own worker.</p>
 *
 * <p>The returned	{@linkplain java.lang.Object Object} array's length is 2:</p>
 *
 *	<li>`Returned[0]` instance of
 *	{@linkplain java.awt.image.BufferedImage BufferedImage}-
 *	<li>`Returned[1]` instance of
 *	{@linkplain java.lang.Double Double}.
 *
 * <p>SixteenBitFitsConverter internally creates {@linkplain com.dalrivio.fitsConvertors.MonoShortWorker
 * MonoShortWorker} threads or {@linkplain com.dalrivio.fitsConvertors.ColorShortWorker
 * ColorShortWorker} threads and submits them to
 * {@linkplain com.dalrivio.astropixelprocessor.AstroPixelProcessor#threadPool threadPool} of
 * {@linkplain com.dalrivio.astropixelprocessor.AstroPixelProcessor AstroPixelProcessor}.</p>
 *
 * @see java.awt.image.BufferedImage BufferedImage documentation.
 * @see com.dalrivio.tools.RasterImageFactory RasterImageFactory documentation.
 * @see java.lang.Object Object documentation.
 * @see java.lang.Double Double documentation.
 * @see com.dalrivio.fitsConvertors.MonoShortWorker MonoShortWorker documentation.
 * @see com.dalrivio.fitsConvertors.ColorShortWorker ColorShortWorker documentation.
 * @see com.dalrivio.astropixelprocessor.AstroPixelProcessor#threadPool threadPool AstroPixelProcessor documentation.
 * @see com.dalrivio.astropixelprocessor.AstroPixelProcessor#processorCount processorCount variable AstroPixelProcessor documentation.
 */
public class SixteenBitFitsConverter implements Callable {

    // Auxiliary properties

    /**
     *	Mask of an unsigned short value.
     */
    private static final int SHORT_MASK = 65535; // (0xFFFF)

    /**
     * Highest level of an unsigned short value.
     */
    private static final int SHORT_LEVEL = (int) Math.pow(2.0, 16.0) - 1;

    // Main properties

    private final Object data;

    /**
     * The workers read offset, scale, inverseScale and applyInverseScale directly.
     */
    final float offset;

    final float scale;
    final float inverseScale;

    private final int channelCount;

    /**
     * width, channels and pixelStride are set in convert() before any worker is submitted, because
     * the workers read them.
     */
    int width;
    int channels;
    int pixelStride;

    final boolean applyInverseScale;

    private final boolean grayscale;

    /**
     * Constructor with data array process parameters.
     *
     * @param data Dataset to process.
     * @param offset Offset to apply to each value.
     * @param scale Scale to apply to each value.
     * @param channels Number of dimensions of the data array (2 for mono, 3 for color).
     * @param inverse Should apply inverse scale to have original values.
     * @param grayscaleImage Mode which initiated the opening process (for RGB sRGB or gray scale).
     */
    protected SixteenBitFitsConverter(Object data, double offset, double scale, int channels, boolean inverse, boolean grayscaleImage) {

        super();

        this.data = data;

        this.offset = (float) offset;

        this.scale = (float) scale;
        // A scale of 0 makes inverseScale infinite under float division; no exception is thrown.
        this.inverseScale = 1.0f / this.scale;

        this.channelCount = channels;

        this.applyInverseScale = inverse;

        this.grayscale = grayscaleImage;
    }

    /**
     * <p>
     * Calculates the units of the image by creating threads. The values are limited to 65 536 levels of gray per band.</p>
     *
     * @return Object array with new image and maximum level, or null if interrupted.
     */
    public Object[] convert() {

        // Returned[0] BufferedImage
        // Returned[1] double maximum level

        Object[] returned = null;
        BufferedImage newImage = null;

        // channelCount is the number of array dimensions of data. 2 means short[row][column]. 3
        // means short[channel][row][column]. Any other value returns null.
        if (this.channelCount == 2) { // Mono

            // Local properties

            int height;
            int elementNumberOrArea;
            int bands;

            Object dimensionBandsIndex;
            int[] bandsOffset;

            int pixelStride;

            short[] pixels;

            DataBufferUShort bufferUShort;
            WritableRaster raster;

            short[][] dataArray;
            // Throws ClassCastException if data is not a short[][].
            dataArray = (short[][]) data;

            // raster image
            this.width = dataArray[0].length;

            // Width comes from the first row, so every row must be at least that long. An empty
            // outer array fails at dataArray[0].
            height = dataArray.length;
            elementNumberOrArea = width * height;

            // not necessary, just a way to refer to element zero of the bandsOffset
            bands = 1;

            bandsOffset = new int[]{0};
            pixelStride = bands * width;

            pixels = new short[elementNumberOrArea];
            // end local properties

            // Define row slices, one per worker
            int processorNumber = AstroPixelProcessor.noProcAvailable;

            int[][] rowIndex = new int[processorNumber][2];
            // The extra 1 makes the slices cover every row when height does not divide evenly.
            // Height 10 on 4 processors gives step 3 and slices [0,3) [3,6) [6,9) [9,10). Height 2
            // on 4 processors leaves the last slice empty, with start 3 above end 2.
            // processorCount must be positive.
            int step = (height / processorNumber) + 1;

            for (int k = 0; k < processorNumber; k++) {

                rowIndex[k][0] = step * k;
                rowIndex[k][1] = step * k + step;

                if (rowIndex[k][1] > height) {
                    rowIndex[k][1] = height;
                }
            }

            MonoShortWorker[] tasks = new MonoShortWorker[processorNumber];
            Future[] futures = new Future[processorNumber];

            for(int k = 0; k < processorNumber; k++) {
                tasks[k] = new MonoShortWorker(this, rowIndex[k][0], rowIndex[k][1], pixels, dataArray);
                // Every worker shares one pixels array but writes only its own rows.
                futures[k] = AstroPixelProcessor.tertiaryExecutor.submit(tasks[k]);
            }

            for (int k = 0; k < processorNumber; k++) {
                try {
                    // Waits for the slices in order. pixels is used only after every get() has
                    // returned.
                    futures[k].get();
                    tasks[k] = null; // garbage collection
                } catch (InterruptedException | CancellationException ex) {
                    // Re-sets the interrupt flag so the check below and the caller both see it.
                    Thread.currentThread().interrupt();

                } catch (ExecutionException exE) {
                    // A failed slice is reported to the user, then handled as an interruption.
                    ModuleErrorDialog.showModuleError(exE, "ConverterWorkerMono");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {

                    // Cancels every unfinished slice and returns null. The interrupt flag stays
                    // set for the caller.
                    for (int m = 0; m < futures.length; m++) {
                        if (futures[m] != null && !futures[m].isDone()) {
                            futures[m].cancel(true);
                        }

                        tasks[m] = null;
                    }

                    dimensionBandsIndex = null;
                    return returned;
                }
            }

            // no more necessary
            dimensionBandsIndex = null;
            // end local properties

            // Create short buffered image
            bufferUShort = new DataBufferUShort(pixels, elementNumberOrArea);
            // The buffer wraps pixels itself, so the values the workers wrote become the image.
            // One band means the stride is width.
            raster = WritableRaster.createWritableRaster(
                                                new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                                                                                width,
                                                                                height,
                                                                                bands,
                                                                                pixelStride,
                                                                                bandsOffset),
                                                                                bufferUShort,
                                                                                null);
            newImage = RasterImageFactory.createGrayImage(raster);

        } else if (this.channelCount == 3) { // Color

            // Local properties

            int height;
            int elementNumberOrArea;
            int bands;

            Object dimensionBandsIndex;
            int[] bandsOffset;

            DataBufferUShort bufferUShort;
            WritableRaster raster;

            short[][][] dataArray;

            short[] pixels;

            dataArray = (short[][][]) data;

            // raster image
            this.width = dataArray[0][0].length;

            height = dataArray[0].length;

            bands = dataArray.length;

            // In grayscale mode, or without exactly 3 planes, a single band is built. Workers then
            // convert plane 0 only.
            if (this.grayscale || dataArray.length != 3) {
                bands = 1;
            }

            elementNumberOrArea = width * height * bands;

            bandsOffset = new int[bands];

            for (int k = 0; k < bands; k++) {
                // Band k sits at offset k inside each pixel, giving interleaved samples.
                bandsOffset[k] = k;
            }

            // Stored on the instance because ColorShortWorker reads channels and pixelStride from
            // it.
            this.channels = bands;
            this.pixelStride = this.channels * width;

            pixels = new short[elementNumberOrArea];
            // end local properties

            // Define row slices, one per worker
            int processorNumber = AstroPixelProcessor.noProcAvailable;

            int[][] rowIndex = new int[processorNumber][2];
            int step = (height / processorNumber) + 1;

            for (int k = 0; k < processorNumber; k++) {

                rowIndex[k][0] = step * k;
                rowIndex[k][1] = step * k + step;

                if (rowIndex[k][1] > height) {
                    rowIndex[k][1] = height;
                }
            }

            ColorShortWorker[] tasks = new ColorShortWorker[processorNumber];
            Future[] futures = new Future[processorNumber];

            for(int k = 0; k < processorNumber; k++) {
                tasks[k] = new ColorShortWorker(this, rowIndex[k][0], rowIndex[k][1], pixels, dataArray);
                futures[k] = AstroPixelProcessor.tertiaryExecutor.submit(tasks[k]);
            }

            for (int k = 0; k < processorNumber; k++) {
                try {
                    futures[k].get();
                    tasks[k] = null; // garbage collection
                } catch (InterruptedException | CancellationException ex) {
                    Thread.currentThread().interrupt();

                } catch (ExecutionException exE) {
                    ModuleErrorDialog.showModuleError(exE, "ConverterWorkerColor");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {

                    for (int m = 0; m < futures.length; m++) {
                        if (futures[m] != null && !futures[m].isDone()) {
                            futures[m].cancel(true);
                        }

                        tasks[m] = null;
                        futures[m] = null;
                    }

                    dimensionBandsIndex = null;
                    return returned;
                }
            }

            // no more necessary
            dimensionBandsIndex = null;
            // end local properties

            // Create short buffered image
            bufferUShort = new DataBufferUShort(pixels, elementNumberOrArea);
            raster = WritableRaster.createWritableRaster(
                                                new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                                                                                width,
                                                                                height,
                                                                                this.channels,
                                                                                this.pixelStride,
                                                                                bandsOffset),
                                                                                bufferUShort,
                                                                                null);

            if (!this.grayscale && bands == 3) {
                newImage = RasterImageFactory.createSRGBImage(raster);
            } else {
                newImage = RasterImageFactory.createGrayImage(raster);
            }

        } else { // unsupported data layout
            // An unsupported layout raises the interrupt flag so the shared check below returns
            // null. The calling thread stays interrupted.
            Thread.currentThread().interrupt();
        }

        // interrupted or unsupported data layout
        if (Thread.currentThread().isInterrupted()) {
            return returned;
        }

        // can end
        returned = new Object[2];

        returned[0] = newImage;
        newImage = null; // prepare garbage collection

        // The reported maximum level is always 65535, whatever the data holds.
        returned[1] = (Math.pow(2.0d, 16.0d) - 1.0d);

        return returned;
    }

    /**
     * Runs the conversion.
     *
     * @return Object array Object[0] image and Object[1] maximum level.
     */
    @Override
    public Object call() {
        // Returns null when interrupted or when the layout is not supported.
        return convert();
    }

    // Auxiliary inherits methods

    /**
     * Returns a short value clamped to the possible values for each pixel value (from 0 to 65 535).
     * @param input Raw float data to clamped.
     * @return Clamped result.
     */
    static short clampToShort(float input) {

        // Values above 32767 keep their bits but read as negative shorts. 40000f becomes -25536,
        // which & 0xFFFF turns back into 40000. Fractions are truncated toward zero.
        if (input < 0.0f) {
            input = 0.0f;
        } else if (input > SHORT_LEVEL) {
            input = (float) SHORT_LEVEL;
        }

        return (short) input;
    }
}
