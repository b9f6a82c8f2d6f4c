/*
 * Adjusts interleaved RGB 16-bit samples in place over one pixel range per task. Each pixel's
 * luminance is normalized to 0..1, compared with its reference through a smoothstep weight and
 * SharpenMath.adjustSaturation, and the offset is scaled back to sample units, added to all three
 * channels and clamped to limit.
 */
package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded Intensity Neutralization
 */
public class ShortColorTask implements Runnable {
    final short[] pixels;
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
    protected ShortColorTask(short[] samples, float[] bgInfo, int size, float amount, float limit, float low, float high, int startIndex, int endIndex) {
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

        samplePosition = startIndex * 3;

        for (int i = startIndex; i < endIndex; ++i) {
            // & 0xFFFF reads each short as unsigned, so a stored -1 becomes 65535.
            r = pixels[samplePosition] & 0xFFFF;
            g = pixels[samplePosition + 1] & 0xFFFF;
            b = pixels[samplePosition + 2] & 0xFFFF;
            intensity = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            // Normalized for comparison with reference; grey 32768 on every channel gives about
            // 0.5.
            intensity /= 65535.0f;

            bgIntensity = reference[i];
            lM2 = intensity - bgIntensity;
            weight = SharpenMath.smoothstep(Math.max(intensity, bgIntensity), low, high);
            mod = SharpenMath.adjustSaturation(intensity, bgIntensity, lM2, amount, weight);
            // Scaled back to sample units, so for example 0.01 becomes about 655 added to each
            // channel.
            mod *= 65535.0f;

            r += mod;
            g += mod;
            b += mod;

            // ShortQuantizer.clampToShort applies limit and turns the float sum back into a short
            // for storage.
            pixels[samplePosition] = ShortQuantizer.clampToShort(r, limit);
            pixels[samplePosition + 1] = ShortQuantizer.clampToShort(g, limit);
            pixels[samplePosition + 2] = ShortQuantizer.clampToShort(b, limit);
            samplePosition += 3;
        }
    }
}
