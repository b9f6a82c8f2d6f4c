package com.dalrivio.previewFilter;

/**
 * Thread Specific Operation: Multi-Threaded RGB Image Luminance Data Extraction
 */
public class LuminanceExtractTask implements Runnable {
    final short[] samples;
    final float[] luminance;
    final int start, end; // Thread Specific Variables

    /**
     * Constructor for RGB Luminance extraction Operation
     *
     * @param data  RGB Sample Data
     * @param lData Pre-allocated Luminance data buffer
     * @param from  Start pixel index
     * @param to    End pixel index, exclusive
     */
    protected LuminanceExtractTask(short[] data, float[] lData, int from, int to) {
        samples = data;
        luminance = lData;
        start = from;
        end = to;
    }

    @Override
    public void run() {
        float r, g, b;
        float lSum;
        int samplePosition;

        // Samples are interleaved RGB, three shorts per pixel. samples must hold at least 3*end
        // entries and luminance at least end.
        samplePosition = start * 3;

        for (int i = start; i < end; ++i) {
            // The mask reads the shorts as unsigned 0..65535 rather than negative values.
            r = samples[samplePosition] & 0xFFFF;
            g = samples[samplePosition + 1] & 0xFFFF;
            b = samples[samplePosition + 2] & 0xFFFF;
            // The weights add up to 1.0, so the result stays in 0..1; full white (65535, 65535,
            // 65535) gives 1.0.
            lSum = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            luminance[i] = lSum / 65535.0f;

            samplePosition += 3;
        }
    }
}
