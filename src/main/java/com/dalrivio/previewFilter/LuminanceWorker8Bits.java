package com.dalrivio.previewFilter;

// a task to update luminance array with color pixels in 8 bits bytes
// integers are 0-255 so converting them to floats will be a float 0.0-1.0
public class LuminanceWorker8Bits implements Runnable {
    final byte[] pixels8;
    final float[] luminance;
    final int startIndex;
    final int endIndex;

    protected LuminanceWorker8Bits(byte[] rgbInt, float[] luminance, int startIndex, int endIndex) {
        this.pixels8 = rgbInt;
        this.luminance = luminance;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void run() {
        float redf, greenf, bluef;
        float sumf;

        // Bytes are interleaved RGB, three per pixel, so pixel 5 starts at index 15. The array
        // must hold endIndex * 3 values.
        int cindex = startIndex * 3;
        for (int index = startIndex; index < endIndex; index++, cindex += 3) {
            // The & 0xFF reads the byte as unsigned, so (byte) -1 becomes 255. The weights sum to
            // 1, so white (255,255,255) gives 1.0.
            redf = pixels8[cindex] & 0xFF;
            greenf = pixels8[cindex + 1] & 0xFF;
            bluef = pixels8[cindex + 2] & 0xFF;
            sumf = (0.2125f * redf) + (0.7154f * greenf) + (0.0721f * bluef);
            luminance[index] = (sumf / 255.0f);
        }
    }
}
