/*
 * Turns a range of interleaved RGB float pixels into one weighted luminance value per pixel.
 */
package com.dalrivio.previewFilter;

// a task to update luminance array with color pixels in 32 bits float
public class LuminanceWorker32Bits implements Runnable {
    final float[] rgbInput;
    final float[] luminance;
    final int startIndex;
    final int endIndex;

    protected LuminanceWorker32Bits(float[] rgbInput, float[] luminance, int startIndex, int endIndex) {
        this.rgbInput = rgbInput;
        this.luminance = luminance;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void run() {
        // Each pixel spans three floats, so pixel 5 reads rgbInput[15..17]; the weights sum to
        // 1.0, so a gray pixel with all three at 0.4 yields 0.4.
        int cindex = startIndex * 3;
        for (int index = startIndex; index < endIndex; index++, cindex += 3) {
            luminance[index] = (0.2125f * rgbInput[cindex])       // red
                             + (0.7154f * rgbInput[cindex + 1])   // green
                             + (0.0721f * rgbInput[cindex + 2]);  // blue
        }
    }
}
