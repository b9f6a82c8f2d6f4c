/*
 * Converts rows [startRow, endRow) of a single-plane float image into a row-major pixels array
 * shared with other workers of the same ImageConverterTask. Each value becomes lowLimit plus range
 * times the input, optionally multiplied by inverseRange and limited to 0..1, and the converter's
 * shared peak is raised to the largest result.
 */
package com.dalrivio.fitsConvertors;

import java.util.Objects;

class MonoFloatWorker implements Runnable {

    private final int startRow;
    private final int endRow;

    private final float[] pixels;
    private final float[][] data;

    final ImageConverterTask converter;

    MonoFloatWorker(ImageConverterTask converter, int startRow, int endRow, float[] pixels, float[][] data) {
        super();

        this.converter = Objects.requireNonNull(converter);

        this.startRow = startRow;
        this.endRow = endRow;
        this.pixels = pixels;
        this.data = data;
    }

    @Override
    public void run() {

        for (int row = this.startRow; row < this.endRow; row++) {

            int index = this.converter.width * row;
            float[] line = this.data[row];

            for (int j = 0; j < this.converter.width; j++) {

                // With width 100, row 3 and column 5 the index is 300 + 5 = 305; there is one
                // sample per pixel, so no channel term.
                int pixelIndex = j + index;
                this.pixels[pixelIndex] = ImageConverterTask.clampToZero(this.converter.lowLimit + this.converter.range * line[j]);

                if (this.converter.mirrored) {
                    this.pixels[pixelIndex] *= this.converter.inverseRange;
                }

                if (this.converter.stretch) {
                    if (this.pixels[pixelIndex] > 1.0f) {
                        this.pixels[pixelIndex] = 1.0f;
                    } else if (this.pixels[pixelIndex] < 0.0f) {
                        this.pixels[pixelIndex] = 0.0f;
                    }
                }

                // The unlocked test skips the lock for most pixels; it is repeated under the
                // converter's lock because another worker may have raised peak meanwhile.
                if (this.pixels[pixelIndex] > this.converter.peak) {
                    synchronized (this.converter) {
                        if (this.pixels[pixelIndex] > this.converter.peak) {
                            this.converter.peak = this.pixels[pixelIndex];
                        }
                    }
                }
            }

            // Checked after each finished row, so an interrupted worker leaves the later rows of
            // its slice unwritten.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }

    }
}
