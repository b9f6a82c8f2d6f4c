/*
 * Applies the luminance adjustment to a single-channel float buffer in place over [startIndex,
 * endIndex): each value and its reference give a smoothstep weight between low and high,
 * SharpenMath.adjustSaturation gives an offset, and the sum is clamped to limit.
 */
package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded Intensity Neutralization
 */
public class ShortIntensityTask implements Runnable {
    final float[] values;
    final float[] reference;
    final int size;
    final float amount;
    final float limit, low, high;
    /**
     * values and reference need at least endIndex entries each; ranges given to separate tasks
     * must not overlap, since each task writes its own range.
     */
    final int startIndex, endIndex; // Thread Specific Variables

    /**
     * Constructor for the neutralization task
     *
     * @param startIndex 1st Value to process
     * @param endIndex   End index, exclusive
     */
    protected ShortIntensityTask(float[] values, float[] bgInfo, int size, float amount, float limit, float low, float high, int startIndex, int endIndex) {
        this.values = values;
        this.reference = bgInfo;
        this.size = size;
        this.amount = amount;
        this.limit = limit;
        this.low = low;
        this.high = high;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void run() {
        float intensity, weight;
        float bgIntensity;
        float mod;
        float lM2;

        for (int i = startIndex; i < endIndex; ++i) {
            // No unpacking or scaling: values and reference use the same index, one value per
            // pixel.
            intensity = values[i];
            bgIntensity = reference[i];
            lM2 = intensity - bgIntensity;
            weight = SharpenMath.smoothstep(Math.max(intensity, bgIntensity), low, high);
            mod = SharpenMath.adjustSaturation(intensity, bgIntensity, lM2, amount, weight);
            // Written back into values, so running the task twice applies the adjustment twice.
            values[i] = SharpenMath.clampToMax(intensity + mod, limit);
        }
    }
}
