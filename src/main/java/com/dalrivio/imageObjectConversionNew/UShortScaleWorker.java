/*
 * Copies a range of rows from one raster into a 16-bit destination, optionally dividing each
 * sample by a divisor, then clamping it to 0..65535 and truncating it to an int. It handles one
 * band of one row at a time through two reused int buffers, and writes only rows startY to endY-1.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class UShortScaleWorker implements Runnable {
    private final int startY, endY; // Pre-calculated row boundaries
    final WritableRaster src, dest;
    private final int numBands, width;
    private final float divisor;
    private final boolean scaleEnabled;

    /**
     * The task argument is only null-checked; it is not stored.
     */
    UShortScaleWorker(UShortImageTask uShortImageTask, int startY, int endY, WritableRaster src, WritableRaster dest, int numBands, int width, float divisor, boolean scaleEnabled) {
        Objects.requireNonNull(uShortImageTask);
        this.startY = startY;
        this.endY = endY;
        this.src = src;
        this.dest = dest;
        this.numBands = numBands;
        this.width = width;
        this.divisor = divisor;
        this.scaleEnabled = scaleEnabled;
    }

    @Override
    public void run() {
        int[] inRow = new int[width]; // Input row buffer
        int[] outRow = new int[width]; // Output row buffer
        for (int y = this.startY; y < endY; y++) {
            // Only rows whose index is a multiple of 1024 are checked, and Thread.interrupted
            // clears the flag when it stops the loop.
            if ((y & 1023) == 0  && Thread.interrupted()) {// Check for interruption every 1024 iterations
                return;
            }
            for (int b = 0; b < numBands; b++) {
                src.getSamples(0, y, width, 1, b, inRow); // Load row from source raster
                for (int x = 0; x < width; x++) {
                    final int val = inRow[x];
                    if (val != 0) {
                        float pixelValue = val;
                        // Without scaling, 70000 is clamped to 65535 and -5 to 0. With the divisor
                        // 255/65535, 128 becomes about 32896 before truncation.
                        if (this.scaleEnabled) pixelValue /= divisor;
                        if (pixelValue < 0) {
                            pixelValue = 0f;
                        } else if (pixelValue > UShortImageTask.shortLevel) {
                            pixelValue = UShortImageTask.shortLevel;
                        }
                        outRow[x] = (int) pixelValue;
                    } else {
                        outRow[x] = 0;
                    }
                }
                dest.setSamples(0, y, width, 1, b, outRow); // Write row to destination raster
            }
        }
    }
}
