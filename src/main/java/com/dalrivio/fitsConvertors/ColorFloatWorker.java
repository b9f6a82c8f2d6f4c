/*
 * Converts a slice of rows [startRow, endRow) of a float image laid out as
 * data[channel][row][column] into an interleaved pixels array shared with other workers of the
 * same ImageConverterTask. Each value becomes lowLimit plus range times the input, optionally
 * multiplied by inverseRange and limited to 0..1, and the converter's peak is raised to the
 * largest result seen. Every setting except the row range is read from the converter while
 * running.
 */
package com.dalrivio.fitsConvertors;

import java.util.Objects;

class ColorFloatWorker implements Runnable {

    private final int startRow;
    private final int endRow;
    private final float[] pixels;
    private final float[][][] data;

    final ImageConverterTask converter;

    ColorFloatWorker(ImageConverterTask converter, int startRow, int endRow, float[] pixels, float[][][] data) {
        super();

        this.converter = Objects.requireNonNull(converter);
        this.startRow = startRow;
        this.endRow = endRow;
        this.pixels = pixels;
        this.data = data;
    }

    @Override
    public void run() {

        // Channels form the outer loop, so an interrupt is noticed only after a whole channel of
        // this slice has been written, and the remaining channels are skipped.
        for (int blueIndex = 0; blueIndex < this.converter.channelCount; blueIndex++) {

            float[][] channelBuffer = this.data[blueIndex];
            for (int row = this.startRow; row < this.endRow; row++) {

                float[] line = channelBuffer[row];
                int baseIndex = this.converter.pixelStride * row;

                for (int column = 0; column < this.converter.width; column++) {

                    int realColumn = this.converter.channelCount * column;
                    // Samples are interleaved: with pixelStride 12, channelCount 3, row 1, column
                    // 2 and channel 1 the index is 12 + 6 + 1 = 19.
                    int pixelIndex = baseIndex + realColumn + blueIndex;

                    this.pixels[pixelIndex] = ImageConverterTask.clampToZero(this.converter.lowLimit + this.converter.range * line[column]);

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

                    // The unlocked test avoids taking the converter's lock for most pixels; the
                    // test is repeated under the lock because another worker may have raised peak
                    // in between.
                    if (this.pixels[pixelIndex] > this.converter.peak) {
                        synchronized (this.converter) {
                            if (this.pixels[pixelIndex] > this.converter.peak) {
                                this.converter.peak = this.pixels[pixelIndex];
                            }
                        }
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }
}
