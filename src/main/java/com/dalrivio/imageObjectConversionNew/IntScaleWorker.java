/*
 * Scales a range of rows from one raster into another, dividing each sample by a divisor, clamping
 * it to 0..2^32-1, and storing the result as a 32-bit pattern that may read as a negative int. It
 * works on one band of one row at a time through two reused int buffers, and writes only rows
 * startY to endY-1 of dest.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class IntScaleWorker implements Runnable {
    private final int startY, endY; // Pre-calculated row boundaries
    final WritableRaster src, dest;
    private final int numBands, width;
    private final double divisor;

    /**
     * The task is only null-checked, not kept; all state comes from the other arguments.
     */
    public IntScaleWorker(IntImageTask intImageTask, int startY, int endY, WritableRaster src, WritableRaster dest, int numBands, int width, double divisor) {
        Objects.requireNonNull(intImageTask);
        this.startY = startY;
        this.endY = endY;
        this.src = src;
        this.dest = dest;
        this.numBands = numBands;
        this.width = width;
        this.divisor = divisor;
    }

    @Override
    public void run() {
        int[] inRow = new int[width]; // Input row buffer
        int[] outRow = new int[width]; // Output row buffer
        for (int y = this.startY; y < endY; y++) {
            // Only rows whose index is a multiple of 1024 are checked, so a range containing none
            // of them is never stopped early; Thread.interrupted also clears the flag.
            if ((y & 1023) == 0  && Thread.interrupted()) {// Check for interruption every 1024 iterations
                return;
            }
            for (int b = 0; b < numBands; b++) {
                src.getSamples(0, y, width, 1, b, inRow); // Load row from source raster
                for (int x = 0; x < width; x++) {
                    final double val = inRow[x];
                    // A zero sample stays zero without being divided.
                    if (val != 0) {
                        // With the divisor 1/2^24 from IntImageTask, 255 becomes 4278190080, which
                        // is above Integer.MAX_VALUE. Subtracting 2^32 stores -16777216, which has
                        // the same bits as the unsigned value.
                        double pixelValue = val / this.divisor;
                        if (pixelValue < 0) {
                            pixelValue = 0D;
                        } else if (pixelValue > IntImageTask.integerLevel) {
                            pixelValue = IntImageTask.integerLevel;
                        }
                        // Wrap unsigned 32-bit values into the signed int range
                        if (pixelValue > Integer.MAX_VALUE) {
                            pixelValue -= IntImageTask.INTEGER_LEVEL2;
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
