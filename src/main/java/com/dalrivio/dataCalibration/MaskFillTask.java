/*
 * Fills the masked pixels of one block of rows of the owner's interleaved float image, reading the
 * mask, float data, size and kernel weights that the owner's run method sets before it submits the
 * tasks. For each pixel whose mask byte is 0 or -1, and for each band, it walks four arms outward
 * from the pixel: left, right, up and down. It takes the first usable sample on each arm and
 * replaces the pixel with their kernel-weighted average. The owner waits on every task, so the
 * image is complete only after all blocks finish.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class MaskFillTask implements Runnable {

    private final int startRow;
    private final int endRow;
    final FlatFieldCalibrator owner;

    MaskFillTask(FlatFieldCalibrator owner, int startRow, int endRow) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        // The last block's end can pass the image height, so it is clamped here; a start at or
        // beyond the height gives an empty loop.
        this.endRow = Math.min(endRow, owner.height);
    }

    @Override
    public void run() {
        final int width = owner.width;
        final int height = owner.height;
        final byte[] bytePixels = owner.bytePixels;
        final float[] floatPixels = owner.floatPixels;
        // Step between samples along an arm, and number of values per pixel.
        final int step;
        // With one band, arms sample adjacent pixels; otherwise samples are two pixels apart and
        // each pixel holds three interleaved floats, so band b of pixel p sits at p * 3 + b.
        final int rgb;
            if (owner.numBands == 1) {
                step = 1;
                rgb = 1;
            } else {
                step = 2;
                rgb = 3;
        }
        final int radius = owner.kernelRadius;
        // Centre weight of the kernel; with kernelRadius 5 it is 5, and it multiplies every arm
        // weight.
        final float core = owner.kernelWeights[owner.kernelRadius];
        for (int y = startRow; y < endRow; y++) {
            final int rowOffset = width * y;
            for (int x = 0; x < width; x++) {
                final int index = rowOffset + x;
                byte b = bytePixels[index];
                // Both mask values are tested; pixels marked 127 or any other value keep their
                // data.
                if (b == -1 | b == 0) {

                    int baseIndex = index * rgb;

                    for (int band = 0; band < owner.numBands; band++) {
                        float valueSum = 0.0f;
                        float weightSum = 0.0f;

                        // X-axis smoothing
                        // Left
                        for (int radiusIndex = 1; radiusIndex <= radius; radiusIndex++) {
                            int column = x - radiusIndex * step;
                            if (column < 0) { column = 0; }
                            int smoothingIndex = rowOffset + column;
                            float smoothingValue = floatPixels[smoothingIndex * rgb + band];
                            // A sample counts only if it is a different pixel, marked 127 in the
                            // mask and non-zero in this band; the first such sample ends the arm.
                            if (smoothingIndex != index && bytePixels[smoothingIndex] == 127 && smoothingValue != 0) {
                                // Weight falls with distance: one step out gives kernelWeights[4]
                                // * 5 = 4 * 5 = 20 and two steps give 15, while a match at the
                                // full radius gets 0, which stops the arm without adding to the
                                // sum.
                                float weightValue = owner.kernelWeights[owner.kernelRadius - radiusIndex] * core;
                                valueSum += smoothingValue * weightValue; weightSum += weightValue;
                                break;
                            }
                            // Positions past the edge are clamped to column 0, so after testing it
                            // once the arm stops instead of retesting the same pixel.
                            if (column == 0) {
                                // The image edge has been reached.
                                break;
                            }
                        }
                        // Right X-axis.
                        for (int radiusIndex = 1; radiusIndex <= radius; radiusIndex++) {
                            int column = x + radiusIndex * step;
                            if (column > width - 1) { column = width - 1; }
                            int smoothingIndex = rowOffset + column;
                            float smoothingValue = floatPixels[smoothingIndex * rgb + band];
                            if (smoothingIndex != index && bytePixels[smoothingIndex] == 127 && smoothingValue != 0) {
                                float weightValue = owner.kernelWeights[owner.kernelRadius + radiusIndex] * core;
                                valueSum += smoothingValue * weightValue; weightSum += weightValue;
                                break;
                            }
                            if (column == width - 1) {
                                // The image edge has been reached.
                                break;
                            }
                        }
                        // Y-axis smoothing
                        // Top Y-axis.
                        for (int radiusIndex = 1; radiusIndex <= radius; radiusIndex++) {
                            // The vertical arms repeat the horizontal logic on rows, with the same
                            // spacing, clamping and weights.
                            int row = y - radiusIndex * step;
                            if (row < 0) { row = 0; }
                            int smoothingIndex = row * width + x;
                            float smoothingValue = floatPixels[smoothingIndex * rgb + band];
                            if (smoothingIndex != index && bytePixels[smoothingIndex] == 127 && smoothingValue != 0) {
                                float weightValue = core * owner.kernelWeights[owner.kernelRadius - radiusIndex];
                                valueSum += smoothingValue * weightValue; weightSum += weightValue;
                                break;
                            }
                            if (row == 0) {
                                // The image edge has been reached.
                                break;
                            }
                        }
                        // Bottom Y-axis.
                        for (int radiusIndex = 1; radiusIndex <= radius; radiusIndex++) {
                            int row = y + radiusIndex * step;
                            if (row > height - 1) { row = height - 1; }
                            int smoothingIndex = row * width + x;
                            float smoothingValue = floatPixels[smoothingIndex * rgb + band];
                            if (smoothingIndex != index && bytePixels[smoothingIndex] == 127 && smoothingValue != 0) {
                                float weightValue = core * owner.kernelWeights[owner.kernelRadius + radiusIndex];
                                valueSum += smoothingValue * weightValue; weightSum += weightValue;
                                break;
                            }
                            if (row == height - 1) {
                                // The image edge has been reached.
                                break;
                            }
                        }
                        float result;
                        // If no arm found a sample, or only full-radius ones, the pixel is set to
                        // 0.
                        if (weightSum != 0.0f) {
                            result = valueSum / weightSum;
                        } else {
                            result = 0.0f;
                        }
                        // Writes go only to masked pixels, while sources must be marked 127, so
                        // with one or three bands concurrent blocks never read a value another
                        // block writes.
                        floatPixels[baseIndex + band] = result;
                    }
                }
            }
            // Interruption is checked once per row, and the rows already processed stay filled.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }
}
