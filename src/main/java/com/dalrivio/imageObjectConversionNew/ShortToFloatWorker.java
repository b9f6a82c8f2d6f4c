/*
 * Converts a flat index range of 16-bit entries, read as unsigned, into floats by dividing each by
 * a divisor and clamping it to maxValue, writing to the same indices of the output array.
 */
package com.dalrivio.imageObjectConversionNew;

import java.util.Objects;

class ShortToFloatWorker implements Runnable {
    private final int startIndex, endIndex;
    final float[] output;
    final short[] input;
    final float divisor;
    private final float maxValue;

    public ShortToFloatWorker(FloatImageTask floatImageTask, int startIndex, int endIndex, float[] output, short[] input, float divisor, float maxValue) {
        Objects.requireNonNull(floatImageTask);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.output = output;
        this.input = input;
        this.divisor = divisor;
        this.maxValue = maxValue;
    }

    @Override
    public void run() {
        for (int index = startIndex; index < endIndex; index++) {
            // The mask turns a signed short such as -1 into 65535, so the value is never negative.
            // Zero entries are skipped and keep the float array's default of 0.
            float value = input[index] & 0xffff;
            if (value != 0f) {
                value /= divisor;
                if (value < 0) {
                    value = 0f;
                } else if (value > maxValue) {
                    value = maxValue;
                }
                output[index] = value;
            }
        }
    }
}
