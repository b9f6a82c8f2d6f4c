package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Runnable worker that corrects a horizontal band of image rows.
 *
 * <p>Each task iterates over rows {@code [startRow, endRow)} and, for every pixel,
 * combines three input buffers:
 * <ul>
 *   <li>pixels — the frame being calibrated, corrected in place.</li>
 *   <li>offsets — the bias, subtracted from both the frame and the reference.</li>
 *   <li>reference — the dark frame; after bias subtraction it is passed through the
 *              gain curve and then subtracted from the frame.</li>
 * </ul>
 * The final value is {@code data - bias - curve(dark - bias) + pedestal}, clamped to
 * {@code [0, ceiling]}. Values clamped to 0 strictly inside the region bounded by
 * {@code minY}/{@code maxY}/{@code minX}/{@code maxX} are counted in
 * {@code clippedCount}. Results are written back only when {@code writeBack} is set.
 *
 * <p>Eight paths cover the combinations of mono and 3-channel frame, bias and reference
 * buffers; 3-channel buffers are indexed with stride 3 and zero-valued frame channels are
 * left untouched. {@link SimpleCorrectionTask} does the same without counting and always
 * writes its results.
 */
class CorrectionTask implements Runnable {

    private final int startRow;
    private final int endRow;
    private final short[] pixels;
    private final short[] offsets;
    private final short[] reference;

    final BiasDarkCalibrator params;

    /**
     * Rows run from startRow up to but not including end, and end is capped at params.height, so a
     * last band that overshoots the image stops at its final row. startRow is not checked: if it
     * is at or past the capped end, run() does nothing. The three arrays are stored by reference,
     * so run() writes into the caller's pixels array.
     */
    CorrectionTask(BiasDarkCalibrator params, int startRow, int end, short[] pixels, short[] offsets, short[] reference) {
        this.params = Objects.requireNonNull(params);
        this.startRow = startRow;
        this.endRow = Math.min(end, params.height);
        this.pixels = pixels;
        this.offsets = offsets;
        this.reference = reference;
    }

    @Override
    public void run() {
        // The (int) casts drop any fractional part of maxValue or pedestal; for example, 99.7
        // becomes 99.
        int imageW = params.width;
        int maxval = (int) params.ceiling;
        int blkavg = (int) params.offset;

        // Only channel counts of 1 and 3 are handled. Any other combination matches no branch, so
        // run() returns with the frame untouched and nothing counted.
        if (params.lightBands == 1 && params.biasBands == 1 && params.darkBands == 1) {
            // case 1: mono frame, mono bias, mono reference — direct 1:1 indexing
            for (int i = startRow; i < endRow; i++) {
                // Buffers are row-major. The mono index is width*row + col, and the 3-channel
                // index is that times 3 plus the channel. With width 4000, row 2 and col 10, px is
                // 8010 and the first 3-channel index is 24030. Each buffer must hold enough
                // elements for every row covered.
                int base = imageW * i;
                // The comparisons are strict, so rows equal to regionTop or regionBottom are never
                // counted. The test depends only on the row, so it is computed once per row.
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    // The mask reads each short as unsigned 16-bit, so a stored -1 becomes 65535.
                    // Unlike the 3-channel paths, the mono paths correct a zero frame value like
                    // any other.
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    // For example, take data 1200, bias 100, dark 150, curve slope 1 with knee1 at
                    // 50 or more, and pedestal 50. The result is 1100 - 50 + 50 = 1100.
                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    // The result can go negative. Data 120, bias 100, dark 300 and pedestal 0 give
                    // 20 - 200 = -180, which clamps to 0 and is counted if the pixel is inside the
                    // region.
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval, p, yInScopeDark);
                    // When applyResult is false the frame is only read, so a pass can count
                    // clipped values without changing the data. Each element is read before it is
                    // overwritten and is not read again, so the in-place write needs no copy.
                    if (params.writeBack) pixels[px] = (short) clamped;
                }
                // Interruption is checked once per row. Rows finished before the interrupt stay
                // corrected and later rows are left as they were. isInterrupted() does not clear
                // the flag, so the caller can still see it.
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 1 && params.darkBands == 3) {
            // case 2: mono frame, mono bias, 3-channel reference (stride 3)
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px] & 0xFFFF;
                    // For a mono frame, only the first channel of each 3-channel reference triple
                    // is used.
                    int refVal = reference[px * 3] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval, p, yInScopeDark);
                    if (params.writeBack) pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 3 && params.darkBands == 1) {
            // case 3: mono frame, 3-channel bias (stride 3), mono reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    // For a mono frame, only the first channel of each 3-channel bias triple is
                    // used.
                    int darkVal = offsets[px * 3] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval, p, yInScopeDark);
                    if (params.writeBack) pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 1 && params.biasBands == 3 && params.darkBands == 3) {
            // case 4: mono frame, 3-channel bias (stride 3), 3-channel reference (stride 3)
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int baseVal = pixels[px] & 0xFFFF;
                    int darkVal = offsets[px * 3] & 0xFFFF;
                    int refVal = reference[px * 3] & 0xFFFF;

                    int minusBias = baseVal - darkVal;
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int result = minusBias - dY + blkavg;
                    int clamped = clamp(result, maxval, p, yInScopeDark);
                    if (params.writeBack) pixels[px] = (short) clamped;
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 1 && params.darkBands == 1) {
            // case 5: 3-channel frame, mono bias, mono reference — curve term computed once, then r, g and b processed
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    int darkVal = offsets[px] & 0xFFFF;
                    int refVal = reference[px] & 0xFFFF;

                    // Bias and reference are both mono here, so the curve term is the same for all
                    // three channels and is computed once per pixel, even when all three frame
                    // channels are zero.
                    int dY = refVal - darkVal;
                    dY = applyCurve(dY);
                    int baseVal, minusBias, result, clamped;

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    // ignore pixels with an input value of 0, leaving them black
                    if (baseVal != 0) {
                        // This is reached only for a nonzero channel. A zero channel is neither
                        // written nor counted in clippedCount, so it stays 0 whatever the bias,
                        // dark and pedestal are.
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 1 && params.darkBands == 3) {
            // case 6: 3-channel frame, mono bias, 3-channel reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    // The bias is mono and is shared by all three channels. The reference has one
                    // value per channel, so the curve is evaluated separately for each nonzero
                    // channel.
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
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3] = (short) clamped;
                    }
                    // process g
                    baseVal = pixels[px3 + 1] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 1] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 1] = (short) clamped;
                    }
                    // process b
                    baseVal = pixels[px3 + 2] & 0xFFFF;
                    if (baseVal != 0) {
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3 + 2] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 3 && params.darkBands == 1) {
            // case 7: 3-channel frame, 3-channel bias, mono reference
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    int baseVal, darkVal, minusBias, refVal, dY, result, clamped;

                    // ignore pixels with an input value of 0, leaving them black

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    if (baseVal != 0) {
                        // The bias has one value per channel, so darkVal and the curve term are
                        // recomputed for each channel, even though all three use the same mono
                        // reference[px].
                        darkVal = offsets[px3] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3] = (short) clamped;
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
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 1] = (short) clamped;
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
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (params.lightBands == 3 && params.biasBands == 3 && params.darkBands == 3) {
            // case 8: 3-channel data, bias, and reference (stride 3)
            for (int i = startRow; i < endRow; i++) {
                int base = imageW * i;
                boolean yInScopeDark = i > params.minY && i < params.maxY;
                for (int p = 0; p < imageW; p++) {
                    int px = base + p;
                    int px3 = px * 3;
                    int baseVal, darkVal, minusBias, refVal, dY, result, clamped;

                    // process r
                    baseVal = pixels[px3] & 0xFFFF;
                    // ignore pixels with an input value of 0, leaving them black
                    if (baseVal != 0) {
                        darkVal = offsets[px3] & 0xFFFF;
                        minusBias = baseVal - darkVal;
                        refVal = reference[px3] & 0xFFFF;
                        dY = refVal - darkVal;
                        dY = applyCurve(dY);
                        result = minusBias - dY + blkavg;
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3] = (short) clamped;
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
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 1] = (short) clamped;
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
                        clamped = clamp(result, maxval, p, yInScopeDark);
                        if (params.writeBack) pixels[px3 + 2] = (short) clamped;
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
    }

    // Gain curve in three segments joined at knee1/knee2: linear below knee1, linear plus a
    // quadratic term up to knee2, then linear with curveTailSlope.
    // curve[0] = linear slope, curve[1] = quadratic coefficient,
    // curve[2] = knee1, curve[3] = knee2.
    private int applyCurve(int input) {
        // The segments meet without a jump: at knee1 the quadratic term is 0, and the tail starts
        // from the segment-two value at knee2. With slope 1, quadratic 2, knee1 10, knee2 20 and
        // tail slope 3, input 15 gives 15 + 2*25 = 65, and input 25 gives 20 + 2*100 + 3*5 = 235.
        int boost;
        // Any input at or below knee1 takes the linear segment, including a negative difference
        // where the dark is below the bias.
        if (input <= params.curve[2])
            boost = (int) (params.curve[0] * input);
        else if (input > params.curve[2] && input <= params.curve[3])
            boost = (int) ((float) params.curve[0] * input
                    + (float) params.curve[1] * ((float) input - (float) params.curve[2]) * ((float) input - (float) params.curve[2]));
        else {
            // The float result is cast to int by truncating toward zero. A value beyond the int
            // range saturates at Integer.MAX_VALUE or MIN_VALUE instead of wrapping.
            boost = (int) ((float) params.curve[0] * (float) params.curve[3] + (float) params.curve[1]
                    * ((float) params.curve[3] - (float) params.curve[2]) * ((float) params.curve[3] - (float) params.curve[2])
                    + (float) params.tailSlope * ((float) input - (float) params.curve[3]));
        }
        return boost;
    }

    /**
     * Clamps a value to {@code [0, maxbuck]}, counting values below 0 that lie inside the
     * counted region.
     *
     * @param input   to clamp
     * @param maxbuck upper bound
     * @param x       column of the pixel
     * @param qy      whether the pixel's row lies inside the counted region
     * @return clamped value.
     */
    private int clamp(int input, int maxbuck, int x, boolean qy) {
        int b = input;
        if (b < 0) {
            // Only values below 0 are counted; values cut down to maxbuck are not. The column
            // bounds are strict like the row bounds. clippedCount belongs to params, so every task
            // built with the same params adds to one count.
            if (qy && x > params.minX && x < params.maxX) {
                synchronized (params) {
                    params.clippedCount += 1;
                }
            }
            b = 0;
        } else if (b > maxbuck) {
            b = maxbuck;
        }
        return b;
    }
}
