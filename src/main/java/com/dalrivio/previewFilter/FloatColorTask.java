/*
 * Adjusts interleaved RGB float pixels in place, one pixel range per task, so several tasks can
 * split one image without touching each other's samples. For each pixel, luminance and its
 * reference value feed a smoothstep weight and SharpenMath.adjustSaturation, and the resulting
 * offset is added to all three channels before clamping.
 */
package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded Intensity Neutralization
 */
public class FloatColorTask implements Runnable {
    final float[] pixels;
    final float[] reference;
    final int size;
    final float amount;
    final float limit, low, high;
    /**
     * Pixel indices with endIndex exclusive; pixels needs at least 3 * endIndex entries and
     * reference at least endIndex.
     */
    final int startIndex, endIndex; // Thread Specific Variables

    /**
     * Constructor for the neutralization task
     *
     * @param samples    RGB Sample Data
     * @param bgInfo     Monochannel sample Data
     * @param startIndex 1st Value to process
     * @param endIndex   End index, exclusive
     */
    protected FloatColorTask(float[] samples, float[] bgInfo, int size, float amount, float limit, float low, float high, int startIndex, int endIndex) {
        this.pixels = samples;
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
        float r, g, b;
        float intensity, weight;
        float bgIntensity;
        float mod;
        float lM2;
        int samplePosition;

        // Three floats per pixel, so pixel i starts at 3 * i.
        samplePosition = startIndex * 3;

        for (int i = startIndex; i < endIndex; ++i) {
            r = pixels[samplePosition];
            g = pixels[samplePosition + 1];
            b = pixels[samplePosition + 2];
            // The weights sum to 1.0, so grey r = g = b = 0.4 gives intensity 0.4; intensity is
            // not rescaled, so it is compared with reference in the samples' own units.
            intensity = 0.2125f * r + 0.7154f * g + 0.0721f * b;

            bgIntensity = reference[i];
            lM2 = intensity - bgIntensity;
            weight = SharpenMath.smoothstep(Math.max(intensity, bgIntensity), low, high);
            mod = SharpenMath.adjustSaturation(intensity, bgIntensity, lM2, amount, weight);

            // The same mod on every channel keeps their differences; clampToMax applies limit to
            // each sum.
            pixels[samplePosition] = SharpenMath.clampToMax(r + mod, limit);
            pixels[samplePosition + 1] = SharpenMath.clampToMax(g + mod, limit);
            pixels[samplePosition + 2] = SharpenMath.clampToMax(b + mod, limit);
            samplePosition += 3;
        }
    }
}
