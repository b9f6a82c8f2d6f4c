/*
 * Performs the same float bias subtraction as FloatBiasSubtractTask over one band of rows, but
 * also counts negative results inside the owner's counting box. Results are written back only when
 * the owner's storeResult flag is set. BiasCalibrator uses it for pixel-interleaved float frames
 * when countClipped is on, so with storeResult off it measures clipping without altering the
 * frame. It reads geometry, pedestal, maxValue and bounds from the owner and adds to the owner's
 * clippedCount, which several bands update at once. The row test for the counting box runs once
 * per row and the column test per sample.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class FloatCalibrationTask implements Runnable {

    final BiasCalibrator owner;
    private final int startRow, endRow;
    private final float[] data;
    private final float[] biasData;

    FloatCalibrationTask(final BiasCalibrator owner, final int startRow, final int endRow, final float[] data, final float[] biasData) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        // owner.height must be set before construction; BiasCalibrator.run does this before
        // building tasks.
        this.endRow = Math.min(endRow, owner.height);
        this.data = data;
        this.biasData = biasData;
    }

    @Override
    public void run() {
        final float maxValue = (float) owner.maxValue;
        final float pedestal = (float) owner.pedestal;
        int offsetSource;
        int offset;
        float sample;
        boolean readyToClamp;
        // Only 1 and 3 band counts are handled; any other combination leaves the rows unchanged
        // and counts nothing.
        if ((owner.frameBands == 1) && (owner.biasBands == 1)) {
            // gray data with gray bias
            for (int y = startRow; y < endRow; ++y) {
                offset = (y * owner.width);
                // check if row is inside the counting area
                readyToClamp = (y > owner.minY) && (y < owner.maxY);
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    sample = biasData[offsetSource];
                    // The result is clamped even when storeResult is false, because clampValue
                    // must see each negative value to count it.
                    sample = data[offsetSource] - sample;   // subtract
                    sample += pedestal;
                    sample = clampValue(sample, maxValue, x, readyToClamp);
                    if (owner.storeResult) {
                        data[offsetSource] = sample;
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 1) && (owner.biasBands == 3)) {
            // gray data with rgb, interleaved bias
            for (int y = startRow; y < endRow; ++y) {
                offset = (y * owner.width);
                // check if row is inside the counting area
                readyToClamp = (y > owner.minY) && (y < owner.maxY);
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    // Band 0 of the interleaved RGB bias serves as the gray bias value.
                    sample = biasData[(offsetSource) * 3];
                    sample = data[offsetSource] - sample;   // subtract
                    sample += pedestal;
                    sample = clampValue(sample, maxValue, x, readyToClamp);
                    if (owner.storeResult) {
                        data[offsetSource] = sample;
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 3) && (owner.biasBands == 1)) {
            // rgb data, interleaved with gray bias
            float biasSample;
            for (int y = startRow; y < endRow; ++y) {
                offset = (y * owner.width);
                // check if row is inside the counting area
                readyToClamp = (y > owner.minY) && (y < owner.maxY);
                for (int x = 0; x < owner.width; ++x) {
                    offsetSource = offset + x;
                    // One gray bias value is reused for all three colour samples, and the index is
                    // scaled by 3 only after the bias read.
                    biasSample = biasData[offsetSource];
                    offsetSource *= 3;
                    sample = data[offsetSource];
                    // A colour sample of exactly 0 is skipped, so it is neither calibrated nor
                    // counted even if the bias would drive it negative.
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource] = sample;
                        }
                    }
                    sample = data[offsetSource + 1];
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource + 1] = sample;
                        }
                    }
                    sample = data[offsetSource + 2];
                    if (sample != 0) {
                        sample = sample - biasSample;   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource + 2] = sample;
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        } else if ((owner.frameBands == 3) && (owner.biasBands == 3)) {
            // rgb data, interleaved with rgb, interleaved bias
            for (int y = startRow; y < endRow; ++y) {
                offset = (y * owner.width);
                // check if row is inside the counting area
                readyToClamp = (y > owner.minY) && (y < owner.maxY);
                for (int x = 0; x < owner.width; ++x) {
                    // Band b of pixel (x, y) sits at (y * width + x) * 3 + b in both arrays.
                    offsetSource = (offset + x) * 3;
                    sample = data[offsetSource];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource];   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource] = sample;
                        }
                    }
                    sample = data[offsetSource + 1];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource + 1];   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource + 1] = sample;
                        }
                    }
                    sample = data[offsetSource + 2];
                    if (sample != 0) {
                        sample = sample - biasData[offsetSource + 2];   // subtract
                        sample += pedestal;
                        sample = clampValue(sample, maxValue, x, readyToClamp);
                        if (owner.storeResult) {
                            data[offsetSource + 2] = sample;
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
        }
    }

    /**
     * Negatives are counted once per sample, so an RGB pixel with all three bands clipped inside
     * the box adds 3. Values over maxValue are capped without counting.
     */
    private float clampValue(float value, final float maxValue, final int x, final boolean readyToClamp) {
        if (value < 0) {
            value = 0;
            // add to count unless on a frame edge
            if (readyToClamp) {
                // if not on any boundary of frame
                if (!((x <= owner.minX) || (x >= owner.maxX))) {
                    // Bands run concurrently on the same owner, so the shared counter is
                    // incremented only under the owner's lock.
                    synchronized (owner) {
                        ++owner.clippedCount;
                    }
                }
            }
        } else if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }
}
