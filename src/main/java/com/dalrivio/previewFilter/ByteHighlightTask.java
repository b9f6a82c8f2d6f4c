package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded Intensity Neutralization
 */
public class ByteHighlightTask implements Runnable {
    final byte[] bytes;
    final float[] reference;
    final int size;
    final float amount;
    final float limit, low, high;
    final int startIndex, endIndex; // Thread Specific Variables

    /**
     * Constructor for the neutralization task
     *
     * @param srcData    Monochannel Sample Data
     * @param bgData     Monochannel sample Data
     * @param startIndex 1st Value to process
     * @param endIndex   End index, exclusive
     */
    protected ByteHighlightTask(byte[] srcData, float[] bgData, int size, float amount, float limit, float low, float high, int startIndex, int endIndex) {
        this.bytes = srcData;
        this.reference = bgData;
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
            // The byte is read unsigned and scaled to 0..1 to match the float reference; 128
            // becomes about 0.502.
            intensity = (bytes[i] & 0xFF) / 255.0f;
            bgIntensity = reference[i];
            // Works in place over [startIndex, endIndex), so ranges given to parallel tasks must
            // not overlap.
            lM2 = intensity - bgIntensity;
            weight = SharpenMath.smoothstep(Math.max(intensity, bgIntensity), low, high);
            mod = SharpenMath.adjustSaturation(intensity, bgIntensity, lM2, amount, weight);
            intensity += mod;
            // Scaled back to 0..255 before Stretch8Bits.clampToByte writes it, using limit.
            intensity *= 255.0f;
            bytes[i] = Stretch8Bits.clampToByte(intensity, limit);
        }
    }
}
