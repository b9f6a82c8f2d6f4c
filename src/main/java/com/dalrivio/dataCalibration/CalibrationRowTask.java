/*
 * Recalibrates, in place, the samples of a range of rows in a row-major image held in four float
 * arrays: values, offsets, targets and weights. For each sample it subtracts an offset and a
 * curved, offset-free target from the value. It then multiplies by a per-band factor from the
 * owner divided by a weight, adds the owner's pedestal and clamps the result between zero and the
 * owner's maxValue. The owner's four band counts select one of sixteen loops, one for each mix of
 * one- and three-sample arrays. All geometry and calibration constants are read from the owner
 * when run executes, and each instance writes only the rows in its own range.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

/**
 * Stores the caller's array references as given, with no copying, so run writes its results
 * straight into the values array passed in; tasks whose row ranges do not overlap write parts of
 * it that do not overlap.
 */
class CalibrationRowTask implements Runnable{

    /**
     * Supplies width, height, the four band counts, floatWeights, pedestal, maxValue, matrix and
     * matrixNorm, all read during run rather than captured in the constructor.
     */
    final CalibrationRunner owner;
    /**
     * First row processed, inclusive; it is not checked against zero or height, and if it is not
     * below endRow every loop runs zero times.
     */
    private final int startRow;
    /**
     * Exclusive end row, already limited to owner.height by the constructor.
     */
    private final int endRow;
    /**
     * Adjusted in place; one sample per pixel when owner.bandsA is 1, otherwise three interleaved
     * samples, with band k of pixel i at i*3+k.
     */
    private final float[] values;
    /**
     * Read only; its layout follows owner.bandsB, and with three samples but one value band only
     * the first sample of each pixel is used.
     */
    private final float[] offsets;
    /**
     * Read only; its layout follows owner.bandsC, and each sample has the offset removed before it
     * goes through curve.
     */
    private final float[] targets;
    /**
     * Divisor of the scale factor, with layout set by owner.bandsD; a zero weight skips the sample
     * or pixel it covers, so no division by zero occurs.
     */
    private final float[] weights;


    /**
     * No array is checked for null or length here, so a null or short array only fails when run
     * reaches the bad index.
     */
    CalibrationRowTask(CalibrationRunner owner, int startRow, int endRow, float[] values, float[] offsets, float[] targets, float[] weights){
        // A null owner throws NullPointerException here, before any field is stored.
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        // An end past the image is cut to the height, e.g. rows 96 to 128 on a 100-row image
        // become 96 to 100.
        this.endRow = Math.min(endRow, owner.height);

        this.values = values;
        this.offsets = offsets;
        this.targets = targets;
        this.weights = weights;
    }

    /**
     * Picks the loop matching all four band counts; if any count is neither 1 nor 3, no branch
     * matches and run returns without changing anything.
     */
    @Override
    public void run() {
        // Serves as the upper bound passed to clamp; it holds owner.maxValue.
        float calibMin = (float) owner.maxValue;
        // Added to every scaled result, so a value equal to its offset plus the curved target
        // comes out as owner.pedestal, subject to the clamp.
        float calibMax = (float) owner.pedestal;
        // Scale numerators: element 0 for a single value band, elements 0 to 2 for the three value
        // bands.
        float [] conversionCalib = owner.floatWeights;

        // Adjust values over the rows of this task; each array holds one or three samples per pixel
        if (owner.bandsA == 1 && owner.bandsB == 1 && owner.bandsC == 1 && owner.bandsD == 1){
            // Every array is indexed by the plain pixel index. Example: value 120, offset 20,
            // target 60, curve(40) = 40, factor 2, weight 4, pedestal 10 gives
            // (120-20-40)*(2/4)+10 = 40, then clamped to 0..maxValue.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    // Zero-weight pixels keep their old value; with a single value band a zero
                    // value is still processed, unlike the three-band value cases.
                    if (weights[index] == 0f) continue;
                    // The same offset is removed from the value and, before curving, from the
                    // target.
                    float valueInRange = values[index]-offsets[index]-curve(targets[index]-offsets[index]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                }
                // Tested once per row, so an interrupt stops after the current row and leaves
                // later rows unchanged; isInterrupted does not clear the flag.
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 1 && owner.bandsC == 1 && owner.bandsD == 3) {
            // Weights hold three samples per pixel, but only the first, at index*3, is tested and
            // used as the divisor.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index * 3] == 0f) continue;
                    float valueInRange = values[index]-offsets[index]-curve(targets[index]-offsets[index]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index * 3])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 1 && owner.bandsC == 3 && owner.bandsD == 1) {
            // Targets hold three samples per pixel, and only the first, at index*3, is curved.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index] == 0f) continue;
                    float valueInRange = values[index]-offsets[index]-curve(targets[index * 3]-offsets[index]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 1 && owner.bandsC == 3 && owner.bandsD == 3) {
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index * 3] == 0f) continue;
                    float valueInRange = values[index]-offsets[index]-curve(targets[index * 3]-offsets[index]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index * 3])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 3 && owner.bandsC == 1 && owner.bandsD == 1) {
            // Offsets hold three samples per pixel; the first, at index*3, is removed from both
            // the value and the target.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index] == 0f) continue;
                    float valueInRange = values[index]-offsets[index * 3]-curve(targets[index]-offsets[index * 3]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 3 && owner.bandsC == 1 && owner.bandsD == 3) {
            // Offsets and weights both have three samples and are read at index*3.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index * 3] == 0f) continue;
                    float valueInRange = values[index]-offsets[index * 3]-curve(targets[index]-offsets[index * 3]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index * 3])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 3 && owner.bandsC == 3 && owner.bandsD == 1) {
            // Offsets and targets are read at index*3, while the single weight is read at index.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index] == 0f) continue;
                    float valueInRange = values[index]-offsets[index * 3]-curve(targets[index * 3]-offsets[index * 3]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 1 && owner.bandsB == 3 && owner.bandsC == 3 && owner.bandsD == 3) {
            // Each array except values has three samples, and all are read at their first sample.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    if (weights[index * 3] == 0f) continue;
                    float valueInRange = values[index]-offsets[index * 3]-curve(targets[index * 3]-offsets[index * 3]);
                    values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index * 3])+calibMax, calibMin);
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 1 && owner.bandsC == 1 && owner.bandsD == 1) {
            // Three value bands share one offset, one target and one weight per pixel, and they
            // differ only in their scale factor.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    // A zero weight skips all three bands of the pixel.
                    if (weights[index] == 0f) continue;

                    // Target and offset are the same for all three bands, so curve runs once per
                    // pixel.
                    float targetInRange = targets[index]-offsets[index];
                    float curvedTarget = curve(targetInRange);

                    //process first band samples
                    if (values[index3]!=0f) {
                        // A zero value sample is left at zero instead of being raised to the
                        // pedestal.
                        float valueInRange = values[index3]-offsets[index]-curvedTarget;
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (values[index3+1]!=0f) {
                        float valueInRange = values[index3+1]-offsets[index]-curvedTarget;
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (values[index3+2]!=0f) {
                        float valueInRange = values[index3+2]-offsets[index]-curvedTarget;
                        values[index3 + 2] = clamp(valueInRange*(conversionCalib[2]/weights[index])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 1 && owner.bandsC == 1 && owner.bandsD == 3) {
            // Each band is tested against its own weight, so one band can be skipped while the
            // others are adjusted.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    // The target and offset are shared, so one curve result serves all three
                    // bands.
                    float targetInRange = targets[index]-offsets[index];
                    float curvedTarget = curve(targetInRange);

                    //process first band samples
                    if (weights[index3]!=0f && values[index3]!=0f) {
                        float valueInRange = values[index3]-offsets[index]-curvedTarget;
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index3])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (weights[index3+1]!=0f && values[index3+1]!=0f) {
                        float valueInRange = values[index3+1]-offsets[index]-curvedTarget;
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index3+1])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (weights[index3+2]!=0f && values[index3+2]!=0f) {
                        float valueInRange = values[index3+2]-offsets[index]-curvedTarget;
                        values[index3 + 2] = clamp(valueInRange*(conversionCalib[2]/weights[index3+2])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 1 && owner.bandsC == 3 && owner.bandsD == 1) {
            // Targets are per band: band k curves targets[index3+k] minus the pixel's single
            // offset.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    if (weights[index] == 0f) continue;

                    //process first band samples
                    if (values[index3]!=0f) {
                        float valueInRange = values[index3]-offsets[index]-curve(targets[index3]-offsets[index]);
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (values[index3+1]!=0f) {
                        float valueInRange = values[index3+1]-offsets[index]-curve(targets[index3+1]-offsets[index]);
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (values[index3+2]!=0f) {
                        float valueInRange = values[index3+2]-offsets[index]-curve(targets[index3+2] - offsets[index]);
                        values[index3 + 2] = clamp(valueInRange*(conversionCalib[2]/weights[index])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 1 && owner.bandsC == 3 && owner.bandsD == 3) {
            // Targets and weights are per band, and each band has its own zero-weight test, while
            // all bands share the single offset.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    float valueInRange;

                    //process first band samples
                    if (weights[index3]!=0f && values[index3]!=0f) {
                        valueInRange = values[index3]-offsets[index]-curve(targets[index3]-offsets[index]);
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index3])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (weights[index3+1]!=0f && values[index3+1]!=0f) {
                        valueInRange = values[index3+1]-offsets[index]-curve(targets[index3+1]-offsets[index]);
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index3+1])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (weights[index3+2]!=0f && values[index3+2]!=0f) {
                        valueInRange = values[index3+2]-offsets[index]-curve(targets[index3+2]-offsets[index]);
                        values[index3+2] = clamp(valueInRange*(conversionCalib[2]/weights[index3+2])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 3 && owner.bandsC == 1 && owner.bandsD == 1) {
            // Offsets are per band, with a single target and weight; since the weight test is
            // repeated in each band check, a zero weight skips all three bands.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    //process first band samples
                    if (weights[index] != 0f && values[index3]!=0f) {
                        // Removing the band's own offset from the shared target makes the curve
                        // input differ per band.
                        float valueInRange = values[index3]-offsets[index3]-curve(targets[index]-offsets[index3]);
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (weights[index] != 0f && values[index3+1]!=0f) {
                        float valueInRange = values[index3+1]-offsets[index3+1]-curve(targets[index]-offsets[index3+1]);
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (weights[index] != 0f && values[index3+2]!=0f) {
                        float valueInRange = values[index3+2]-offsets[index3+2]-curve(targets[index]-offsets[index3+2]);
                        values[index3+2] = clamp(valueInRange*(conversionCalib[2]/weights[index])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 3 && owner.bandsC == 1 && owner.bandsD == 3) {
            // Offsets and weights are per band and the target is shared; the curve is evaluated
            // only for bands with a nonzero weight.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    float targetInRange, curvedTarget;

                    //process first band samples
                    if (weights[index3]!=0f) {
                        // Recomputed for each band, because the offset subtracted from the shared
                        // target differs by band.
                        targetInRange = targets[index]-offsets[index3];
                        curvedTarget = curve(targetInRange);
                        if (values[index3] != 0f) {
                            float valueInRange = values[index3]-offsets[index3]-curvedTarget;
                            values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index3])+calibMax, calibMin);
                        }
                    }
                    //process second band samples
                    if (weights[index3+1]!=0f) {
                        targetInRange = targets[index]-offsets[index3+1];
                        curvedTarget = curve(targetInRange);
                        if (values[index3+1] != 0f) {
                            float valueInRange = values[index3+1]-offsets[index3+1]-curvedTarget;
                            values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index3+1])+calibMax, calibMin);
                        }
                    }
                    //process third band samples
                    if (weights[index3+2]!=0f) {
                        targetInRange = targets[index]-offsets[index3+2];
                        curvedTarget = curve(targetInRange);
                        if (values[index3+2] != 0f) {
                            float valueInRange = values[index3+2]-offsets[index3+2]-curvedTarget;
                            values[index3+2] = clamp(valueInRange*(conversionCalib[2]/weights[index3+2])+calibMax, calibMin);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 3 && owner.bandsC == 3 && owner.bandsD == 1) {
            // Only the weight is shared; offsets and targets follow each value band.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    int index = offset + x;
                    int index3 = index * 3;
                    //process first band samples
                    if (weights[index]!=0f && values[index3]!=0f) {
                        float valueInRange = values[index3]-offsets[index3]-curve(targets[index3]-offsets[index3]);
                        values[index3] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (weights[index]!=0f && values[index3+1]!=0f) {
                        float valueInRange = values[index3+1]-offsets[index3+1]-curve(targets[index3+1]-offsets[index3+1]);
                        values[index3+1] = clamp(valueInRange*(conversionCalib[1]/weights[index])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (weights[index]!=0f && values[index3+2]!=0f) {
                        float valueInRange = values[index3+2]-offsets[index3+2]-curve(targets[index3+2]-offsets[index3+2]);
                        values[index3+2] = clamp(valueInRange*(conversionCalib[2]/weights[index])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        } else if (owner.bandsA == 3 && owner.bandsB == 3 && owner.bandsC == 3 && owner.bandsD == 3) {
            // All four arrays interleave three samples, so one index addresses the same band in
            // every array.
            for (int y=startRow; y<endRow; y++) {
                int offset = y * owner.width;
                for (int x=0; x<owner.width; x++) {
                    // In a 10-pixel-wide image, pixel x=2 of row 1 gives (10+2)*3 = 36, so its
                    // bands sit at 36, 37 and 38.
                    int index = (offset + x) * 3;
                    //process first band samples
                    if (weights[index]!=0f && values[index]!=0f) {
                        float valueInRange = values[index]-offsets[index]-curve(targets[index]-offsets[index]);
                        values[index] = clamp(valueInRange*(conversionCalib[0]/weights[index])+calibMax, calibMin);
                    }
                    //process second band samples
                    if (weights[index+1]!=0f && values[index+1]!=0f) {
                        float valueInRange = values[index+1]-offsets[index+1]-curve(targets[index+1]-offsets[index+1]);
                        values[index+1] = clamp(valueInRange*(conversionCalib[1]/weights[index+1])+calibMax, calibMin);
                    }
                    //process third band samples
                    if (weights[index+2]!=0f && values[index+2]!=0f) {
                        float valueInRange = values[index+2]-offsets[index+2]-curve(targets[index+2]-offsets[index+2]);
                        values[index+2] = clamp(valueInRange*(conversionCalib[2]/weights[index+2])+calibMax, calibMin);
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
            }
        }
    }

    /**
     * Curve function
     * @param x input data
     * @return curved output data
     */
    private float curve (float x) {
        // Three pieces on owner.matrix: slope matrix[0] up to matrix[2]; the same line plus
        // matrix[1] times the squared distance past matrix[2], up to matrix[3]; then a line of
        // slope matrixNorm continuing from the value at matrix[3].
        if (x <= owner.matrix[2]) {
            // Covers every input at or below matrix[2], including negative ones.
            return (float) owner.matrix[0] * x;
        } else if (x > owner.matrix[2] && x <= owner.matrix[3]) {
            // The squared term is zero at matrix[2], so the curve has no jump entering this piece.
            return (float) owner.matrix[0] * x + (float) owner.matrix[1] * (x - (float) owner.matrix[2]) * (x - (float) owner.matrix[2]);
        } else {
            // Starts from the middle piece's value at matrix[3], so the pieces meet there. With
            // matrix {1, 0.5, 2, 4} and matrixNorm 3: curve(1)=1, curve(3)=3.5, curve(5)=4+2+3=9.
            return (float) owner.matrix[0] * (float) owner.matrix[3] + (float) owner.matrix[1] * ((float) owner.matrix[3] - (float) owner.matrix[2])
                    * ((float) owner.matrix[3] - (float) owner.matrix[2]) + (float) owner.matrixNorm * (x - (float) owner.matrix[3]);
        }
    }

    /**
     * Limits val to 0..max, testing the lower bound first, so with a negative max every result is
     * either 0 or max; NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp(float val, float max){
        if (val < 0f) return 0f;
        if (val > max) return max;
        return val;
    }
}
