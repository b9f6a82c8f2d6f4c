package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded Intensity Neutralization
 */
public class ByteColorTask implements Runnable {
    final byte[] bytes;
    final float[] reference;
    final int size;
    final float amount;
    final float limit, low, high;
    final int startIndex, endIndex; // Thread Specific Variables

    /**
     * Constructor for the neutralization task
     *
     * @param srcData    RGB Sample Data
     * @param bgData     Monochannel sample Data
     * @param startIndex 1st Value to process
     * @param endIndex   End index, exclusive
     */
    protected ByteColorTask(byte[] srcData, float[] bgData, int size, float amount, float limit, float low, float high, int startIndex, int endIndex) {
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
        float r, g, b;
        float intensity, weight;
        float bgIntensity;
        float mod;
        float lM2;
        int samplePosition;

        // Three bytes per pixel: bytes must hold 3*endIndex entries while reference is indexed per
        // pixel.
        samplePosition = startIndex * 3;
        for (int i = startIndex; i < endIndex; ++i) {
            r = bytes[samplePosition] & 0xFF;
            g = bytes[samplePosition + 1] & 0xFF;
            b = bytes[samplePosition + 2] & 0xFF;
            // Unsigned channels are combined with weights that add up to 1.0, then divided by 255
            // to match the 0..1 reference.
            intensity = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            intensity /= 255.0f;

            bgIntensity = reference[i];
            lM2 = intensity - bgIntensity;
            weight = SharpenMath.smoothstep(Math.max(intensity, bgIntensity), low, high);
            mod = SharpenMath.adjustSaturation(intensity, bgIntensity, lM2, amount, weight);
            // The offset is in 0..1 units, so it is scaled to the 8-bit range; 0.1 becomes 25.5.
            mod *= 255;

            // Adding the same offset to every channel keeps their differences, so hue is
            // unchanged. Stretch8Bits.clampToByte then limits each one.
            r += mod;
            g += mod;
            b += mod;

            bytes[samplePosition] = Stretch8Bits.clampToByte(r, limit);
            bytes[samplePosition + 1] = Stretch8Bits.clampToByte(g, limit);
            bytes[samplePosition + 2] = Stretch8Bits.clampToByte(b, limit);

            samplePosition += 3;
        }
    }
}
