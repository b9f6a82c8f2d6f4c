/*
 * Converts rows of samples, read as ints, into floats by dividing each by a divisor and clamping
 * it to 0..maxShortLevel, then writes them to the same rows of a float raster. Each band of each
 * row is read into an int buffer, scaled into a float buffer and written back with setSamples.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class RasterScaleWorker implements Runnable {
    private final int startY, endY; // Pre-calculated row boundaries
    final WritableRaster src, dest;
    private final int numBands, width;
    /**
     * maxShortLevel is the output ceiling; FloatImageTask passes its scaleLevel here and
     * 65535/scaleLevel as the divisor.
     */
    private final float divisor, maxShortLevel;

    RasterScaleWorker(FloatImageTask floatImageTask, int startY, int endY, WritableRaster src, WritableRaster dest, int numBands, int width, float divisor, float maxShortLevel) {
        Objects.requireNonNull(floatImageTask);
        this.startY = startY;
        this.endY = endY;
        this.src = src;
        this.dest = dest;
        this.numBands = numBands;
        this.width = width;
        this.divisor = divisor;
        this.maxShortLevel = maxShortLevel;
    }

    @Override
    public void run() {
        int[] inRow = new int[width]; // Input row buffer
        float[] outRow = new float[width]; // Output row buffer
        for (int y = this.startY; y < endY; y++) {
            // Checked only on rows whose index is a multiple of 1024; Thread.interrupted clears
            // the flag as it returns.
            if ((y & 1023) == 0  && Thread.interrupted()) {// Check for interruption every 1024 iterations
                return;
            }
            for (int b = 0; b < numBands; b++) {
                src.getSamples(0, y, width, 1, b, inRow); // Load row from source raster
                for (int x = 0; x < width; x++) {
                    final int val = inRow[x];
                    if (val != 0) {
                        // With divisor 65535 and limit 1.0, a sample of 65535 gives 1.0, 13107
                        // gives 0.2, and any negative sample is clamped to 0.
                        float pixelValue = (float) val / this.divisor;
                        if (pixelValue < 0) {
                            pixelValue = 0f;
                        } else if (pixelValue > this.maxShortLevel) {
                            pixelValue = this.maxShortLevel;
                        }
                        outRow[x] = pixelValue;
                    } else {
                        outRow[x] = 0f;
                    }
                }
                dest.setSamples(0, y, width, 1, b, outRow); // Write row to destination raster
            }
        }
    }
}
