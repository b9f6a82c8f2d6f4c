/*
 * Maps a 2 or 3 dimensional array of doubles, row by row, into one interleaved float array, then
 * wraps it in a raster and a gray or sRGB image. Progress is reported through SwingWorker as the
 * rows go. convert can also be called directly; doInBackground only runs it on the worker thread.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Converts the data of a 64 bits floating point (BITPIX -64) FITS image to a 32 bits float image,
 * as ImageConverterTask does for BITPIX -32: each sample becomes low + range * value with negative
 * values raised to 0, and is divided by the range when mirrored is set. Returns the image and its
 * peak (at least 1).
 */
public class DoubleFitsConverter extends SwingWorker<Object, Void> {

    /**
     * A double[][] when dimensions is 2, or a double[][][] of planes when it is 3.
     */
    private final Object source;
    final double lowLimit, range;
    private final int dimensions;
    final boolean mirrored;
    private final boolean grayscale;

    protected DoubleFitsConverter(Object data, double low, double range, int dimension, boolean mirror, boolean grayscale) {
        super();
        this.source = data;
        this.lowLimit = low;
        this.range = range;
        this.dimensions = dimension;
        this.mirrored = mirror;
        this.grayscale = grayscale;
    }

    public Object[] convert() {
        double[][][] planes;
        if (dimensions == 2) {
            planes = new double[][][] {(double[][]) source};
        } else if (dimensions == 3) {
            planes = (double[][][]) source;
        } else {
            // Any other dimension count returns null, as does a cancelled run.
            return null;
        }
        int width = planes[0][0].length;
        int height = planes[0].length;
        // There is one band unless grayscale is off and there are exactly 3 planes; a 2 or 4 plane
        // cube gives 1 band, read from plane 0 only.
        int bands = (this.grayscale || planes.length != 3) ? 1 : planes.length;
        float[] samples = new float[width * height * bands];
        int[] bandOffsets = new int[bands];
        for (int k = 0; k < bands; k++) {
            bandOffsets[k] = k;
        }
        double peak = 0.0d;
        for (int row = 0; row < height; row++) {
            if (isCancelled()) {
                return null;
            }
            for (int k = 0; k < bands; k++) {
                double[] line = planes[k][row];
                for (int j = 0; j < width; j++) {
                    // Example: lowLimit 0, range 2 and line[j] 0.3 give 0.6, which becomes 0.3
                    // again when mirrored is set.
                    float value = ImageConverterTask.clampToZero((float) (lowLimit + range * line[j]));
                    if (mirrored) {
                        value /= (float) range;
                    }
                    // Samples interleave the bands of each pixel: with width 100 and 3 bands, row
                    // 2, j 5, band 1 lands at (200 + 5) * 3 + 1 = 616.
                    samples[(row * width + j) * bands + k] = value;
                    if (value > peak) {
                        peak = value;
                    }
                }
            }
            setProgress((int) (99.0 * row / height));
        }
        // The pixel stride is bands and the scanline stride is bands * width, with band offsets 0
        // to bands - 1, which matches the index used above.
        WritableRaster raster = WritableRaster.createWritableRaster(
                new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bands, bands * width, bandOffsets),
                new DataBufferFloat(samples, samples.length), null);
        BufferedImage image = bands == 3 ? RasterImageFactory.createSRGBImage(raster) : RasterImageFactory.createGrayImage(raster);
        // An image whose values all stay under 1 still reports a peak of 1.
        if (peak < 1) {
            peak = 1;
        }
        setProgress(100);
        return new Object[] {image, peak};
    }

    @Override
    protected Object doInBackground() {
        return convert();
    }
}
