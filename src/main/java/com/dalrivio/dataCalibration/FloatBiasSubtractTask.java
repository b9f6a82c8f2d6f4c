/*
 * Subtracts a bias frame from one band of rows of a 32-bit float frame by indexing the raw backing
 * arrays directly. It writes frame minus bias plus pedestal, clamped to 0..maxValue, back into the
 * frame array. BiasCalibrator uses it for pixel-interleaved float data when clipped pixels are not
 * counted, so it reads width, band counts, pedestal and maxValue from that owner and touches no
 * shared counter. Each combination of 1 or 3 frame bands with 1 or 3 bias bands has its own loop,
 * and the interrupt flag is checked after every row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class FloatBiasSubtractTask implements Runnable {

    final BiasCalibrator owner;
    private final int startRow, endRow;
    private final float[] data;
    private final float[] biasData;

    FloatBiasSubtractTask(final BiasCalibrator owner, final int startRow, final int endRow, final float[] data, final float[] biasData) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        // Trims the band end to the frame height, so owner.height must be set first.
        this.endRow = Math.min(endRow, owner.height);
        this.data = data;
        this.biasData = biasData;
    }

    @Override
    public void run() {
        // Owner values are narrowed to float once so the inner loops stay in float arithmetic.
        final float maxValue = (float) owner.maxValue;
        final float pedestal = (float) owner.pedestal;
        int offsetSource;
        int offset;
        float sample;

        if ((owner.frameBands == 1) && (owner.biasBands == 1)) {
            // gray data with gray bias
            for (int y = startRow; y < endRow; ++y) {
                // Row-major gray index: pixel (x, y) is y * width + x; for example, width 4000, y
                // 2 and x 5 give 8005.
                offset = y * owner.width;
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    sample = biasData[offsetSource];
                    sample = data[offsetSource] - sample;   // subtract
                    sample += pedestal;
                    // Every gray sample is written, including ones that were 0, and storeResult is
                    // not consulted.
                    data[offsetSource] = clampValue(sample, maxValue);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 1) && (owner.biasBands == 3)) {
            // gray data with rgb, interleaved bias
            for (int y = startRow; y < endRow; ++y) {
                offset = y * owner.width;
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    // Only band 0 of each RGB bias pixel is used, so gray index 8005 reads bias
                    // element 24015.
                    sample = biasData[offsetSource * 3];
                    sample = data[offsetSource] - sample;   // subtract
                    sample += pedestal;
                    data[offsetSource] = clampValue(sample, maxValue);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 3) && (owner.biasBands == 1)) {
            // rgb data, interleaved with gray bias
            float biasSample;
            for (int y = startRow; y < endRow; ++y) {
                offset = y * owner.width;
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    // The bias is read at the gray index before that index is scaled by 3 to the
                    // first of the frame's three interleaved samples.
                    biasSample = biasData[offsetSource];
                    offsetSource *= 3;
                    sample = data[offsetSource];
                    // Colour samples that are exactly 0 are skipped and stay 0.
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        data[offsetSource] = clampValue(sample, maxValue);
                    }
                    sample = data[offsetSource + 1];
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        data[offsetSource + 1] = clampValue(sample, maxValue);
                    }
                    sample = data[offsetSource + 2];
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        data[offsetSource + 2] = clampValue(sample, maxValue);
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 3) && (owner.biasBands == 3)) {
            // rgb data, interleaved with rgb, interleaved bias
            for (int y = startRow; y < endRow; ++y) {
                offset = y * owner.width;
                for (int x = 0; x < owner.width; ++x) {
                    // Band b of pixel (x, y) sits at (y * width + x) * 3 + b in both arrays.
                    offsetSource = (offset + x) * 3;
                    sample = data[offsetSource];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource];   // subtract
                        sample += pedestal;
                        data[offsetSource] = clampValue(sample, maxValue);
                    }
                    sample = data[offsetSource + 1];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource + 1];   // subtract
                        sample += pedestal;
                        data[offsetSource + 1] = clampValue(sample, maxValue);
                    }
                    sample = data[offsetSource + 2];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource + 2];   // subtract
                        sample += pedestal;
                        data[offsetSource + 2] = clampValue(sample, maxValue);
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }
    }

    /**
     * For example, with maxValue 65535, -12 becomes 0 and 70000 becomes 65535; nothing is counted.
     */
    private static float clampValue(float value, final float maxValue) {
        if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }
}
