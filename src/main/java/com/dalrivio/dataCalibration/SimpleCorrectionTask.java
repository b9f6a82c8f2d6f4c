/*
 * Corrects a 16-bit frame in place over the rows from startRow up to endRow. Each result is data
 * minus bias minus the gain curve of (reference minus bias), plus a fixed offset, clamped to [0,
 * ceiling]. The constructor stores the row range and the three buffers; run picks one of eight
 * loops from the calibrator's band counts and writes each result straight back into pixels.
 * applyCurve and clamp are the per-sample helpers every loop calls. Buffers with 3 bands are read
 * with stride 3, and after each row the loop checks the thread's interrupt flag and stops early if
 * it is set.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Writes only to pixels and only inside its own row range, so tasks given non-overlapping ranges
 * write separate parts of the array; offsets and reference are only read.
 */
class SimpleCorrectionTask implements Runnable {

    private final int startRow;
    /**
     * Exclusive end row, capped at params.height by the constructor; if startRow is not below it,
     * every loop body is skipped.
     */
    private final int endRow;
    /**
     * Frame samples, row-major with params.width pixels per row and lightBands samples per pixel,
     * read and overwritten in place.
     */
    private final short[] pixels;
    /**
     * Bias samples, read at the pixel index when biasBands is 1 and at three times it, plus the
     * channel, when biasBands is 3.
     */
    private final short[] offsets;
    /**
     * Reference samples, indexed like offsets but according to darkBands, and passed through
     * applyCurve after the bias is subtracted.
     */
    private final short[] reference;

    /**
     * Supplies width, height, band counts, curve coefficients, tail slope, ceiling and offset;
     * only read here, unlike CorrectionTask, which also updates clippedCount.
     */
    final BiasDarkCalibrator params;

    SimpleCorrectionTask(BiasDarkCalibrator params, int startRow, int end, short[] pixels, short[] offsets, short[] reference) {
        // Throws NullPointerException at once for a null params, before height is read on the next
        // lines; the array references are stored as given.
        this.params = Objects.requireNonNull(params);
        this.startRow = startRow;
        // Example: height 1000 and end 1024 give endRow 1000, so the last band of rows stops at
        // the image edge.
        this.endRow = Math.min(end, params.height);
        this.pixels = pixels;
        this.offsets = offsets;
        this.reference = reference;
    }

    @Override
    public void run() {
        // Width is a pixel count per row, not a sample count; 3-channel buffers scale the pixel
        // index by 3 instead.
        int imageW = params.width;
        int maxval = (int) params.ceiling;
        // Lifts every result by this amount after both subtractions, so a difference of -40 with
        // an offset of 100 is stored as 60 instead of being clamped to 0.
        int blkavg = (int) params.offset;

        // Only these eight combinations of 1 and 3 bands are handled; any other band count matches
        // no branch and run returns without touching pixels.
        if (params.lightBands == 1 && params.biasBands == 1 && params.darkBands == 1) {
            // case 1: mono frame, mono bias, mono reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    // The & 0xFFFF mask reads each short as unsigned, 0 to 65535, so stored
                    // samples above 32767 do not turn negative.
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    // Unlike the 3-channel branches, a frame sample of 0 is still corrected here
                    // and can come out as the offset or more.
                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    // Worked example with a curve slope of 1 below knee1: data 1200, bias 200 and
                    // reference 260 give 1000 - 60 + offset 100 = 1040.
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval);
                    // The cast keeps the low 16 bits, so any clamped value up to 65535 is stored
                    // as its unsigned bit pattern and read back correctly by the mask.
                    pixels[px] = (short) clamped;
                }
                // Checked once per row, not per pixel; an interrupt leaves this task's later rows
                // uncorrected and the flag stays set for the caller to see.
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 1 && params.darkBands == 3) {
            // case 2: mono frame, mono bias, 3-channel reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px] & 0xFFFF;
                    // For a mono frame only the first sample of each reference triple is used.
                    int refVal = reference[px * 3] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval);
                    pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 3 && params.darkBands == 1) {
            // case 3: mono frame, 3-channel bias, mono reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    // For a mono frame only the first sample of each bias triple is used.
                    int darkVal = offsets[px * 3] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval);
                    pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 3 && params.darkBands == 3) {
            // case 4: mono frame, 3-channel bias, 3-channel reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px * 3] & 0xFFFF;
                    int refVal = reference[px * 3] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval);
                    pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 1 && params.darkBands == 1) {
            // case 5: 3-channel frame, mono bias, mono reference — curve term computed once, then r, g and b processed
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    // Bias and reference are shared by the pixel's three channels, so the curve
                    // term is computed once here and reused for r, g and b.
                    int darkVal = offsets[px] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int baseVal, minusBias, result, clamped;

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    // ignore pixels with an input value of 0, leaving them black
                    if (baseVal != 0) {
                        // A channel equal to 0 is skipped and stays 0, while the pixel's other
                        // channels are still corrected.
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 1 && params.darkBands == 3) {
            // case 6: 3-channel frame, mono bias, 3-channel reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    // Bias is one value per pixel here, but the reference differs per channel, so
                    // the curve is evaluated separately for each channel that is not 0.
                    int baseVal, darkVal, minusBias, refVal, dY, result, clamped;

                    // ignore pixels with an input value of 0, leaving them black
                    darkVal = offsets[px] & 0xFFFF;

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 1] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 2] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 3 && params.darkBands == 1) {
            // case 7: 3-channel frame, 3-channel bias, mono reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    int baseVal, darkVal, minusBias, refVal, dY, result, clamped;

                    // ignore pixels with an input value of 0, leaving them black

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    if (baseVal != 0) {
                        darkVal = offsets[px3] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        // The reference value is the same for all three channels, but the bias
                        // differs, so dY and the curve are recomputed for each channel.
                        refVal = reference[px] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        darkVal = offsets[px3 + 1] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        darkVal = offsets[px3 + 2] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 3 && params.darkBands == 3) {
            // case 8: 3-channel data, bias, and reference image
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    int baseVal, darkVal, minusBias, refVal, dY, result, clamped;

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    // ignore pixels with an input value of 0, leaving them black
                    if (baseVal != 0) {
                        // All three buffers are interleaved alike, so every read uses px3 plus the
                        // channel number.
                        darkVal = offsets[px3] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        darkVal = offsets[px3 + 1] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 1] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        darkVal = offsets[px3 + 2] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 2] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval);
                        pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
    }

    /**
     * Evaluates the gain curve, with curve[0] as slope, curve[1] as quadratic coefficient,
     * curve[2] and curve[3] as the two knees, and tailSlope beyond the second knee. Example with
     * slope 1, coefficient 0.01, knees 100 and 200 and tail slope 2: input 50 gives 50, 150 gives
     * 150 + 0.01*50*50 = 175, and 250 gives 200 + 0.01*100*100 + 2*50 = 400.
     */
    private int applyCurve(int input) {
        int boost;
        // Inputs up to and including the first knee scale linearly, including negative inputs from
        // a reference below the bias.
        if (input <= params.curve[2])
            boost = (int) (params.curve[0] * input);
        else if (input > params.curve[2] && input <= params.curve[3])
            boost = (int) ((float) params.curve[0] * input
                    + (float) params.curve[1] * ((float) input - (float) params.curve[2]) * ((float) input - (float) params.curve[2]));
        else {
            // The tail starts from the middle segment's value at the second knee, so the segments
            // join there; the quadratic term is 0 at the first knee, so the first two segments
            // join as well, up to rounding.
            boost = (int) ((float) params.curve[0] * (float) params.curve[3] + (float) params.curve[1]
                    * ((float) params.curve[3] - (float) params.curve[2]) * ((float) params.curve[3] - (float) params.curve[2])
                    + (float) params.tailSlope * ((float) input - (float) params.curve[3]));
        }
        // The int casts truncate toward zero, so 174.9 becomes 174 and -2.5 becomes -2.
        return boost;
    }

    /**
     * Static because it needs no calibrator state; unlike the clamp in CorrectionTask it does not
     * count values cut to 0.
     */
    private static int clamp(int input, int maxbuck) {
        int b = input;
        // Example: 10 - 100 + 50 = -40 returns 0, and with a ceiling of 4095 an input of 5000
        // returns 4095.
        if (b < 0) {
            return 0;
        } else if (b > maxbuck) {
            return maxbuck;
        }
        return b;
    }
}
