/*
 * Sharpens a range of 16-bit pixels in place against a float blurred copy: each sample is read as
 * unsigned and scaled to 0..1, its difference from the blurred value and a mask from
 * SharpenMath.smoothstep feed SharpenMath.adjustSaturation, and original plus that result is
 * scaled back to 0..65535 and stored through ShortQuantizer.clampToShort with lowerLimit.
 */
package com.dalrivio.previewFilter;

public class SharpenWorker16Bits implements Runnable {
    final short[] pixels16;
    final float[] blurred;
    final int width;
    final float amount;
    final float lowerLimit;
    final float upperLimit;
    final float threshold;
    final int startIndex;
    final int endIndex;

    protected SharpenWorker16Bits(short[] pixels16, float[] blurred,
                                  int width, float amount, float lowerLimit, float upperLimit, float threshold,
                                  int startIndex, int endIndex) {
        this.pixels16 = pixels16;
        this.blurred = blurred;
        this.width = width;
        this.amount = amount;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.threshold = threshold;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void run() {
        float orig, laplacian, mask, sharp;

        // pixels16 and blurred share one index per sample, so blurred needs at least endIndex
        // entries; an empty range leaves pixels16 untouched.
        for (int index = startIndex; index < endIndex; index++) {
            // get original pixel
            orig = (pixels16[index] & 0xFFFF) / 65535.0f;
            // difference between original and blurred pixel
            laplacian = orig - blurred[index];
            // calculate mask
            mask = SharpenMath.smoothstep(Math.max(orig, blurred[index]), upperLimit, threshold);
            // sharpen pixel
            sharp = SharpenMath.adjustSaturation(orig, blurred[index], laplacian, amount, mask);
            // reset array to sharpened pixel
            pixels16[index] = ShortQuantizer.clampToShort((orig + sharp) * 65535.0f, lowerLimit);
        }
    }
}
