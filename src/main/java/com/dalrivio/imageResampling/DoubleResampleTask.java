package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Resample a contiguous portion of a region. Designed to run in parallel
 */
class DoubleResampleTask implements Callable {
    final ImageResampler p;
    // First row to resample
    final int startRow;
    // Row after the last one to resample
    final int endRow;
    // Source image pixel array
    final float[] s;
    // Target image pixel array
    final double[] t;
    // number of floating point elements per target row
    final int trs;
    // number of floating point elements per source row
    final int srs;
    // maximum legal source x coordinate
    final int maxX;
    // maximum legal source y coordinate
    final int maxY;
    // scale from sample distance to kernel table index
    final float scale;

    /**
     * Only p is null-checked; null pixel arrays fail on first access.
     */
    DoubleResampleTask(ImageResampler p, int startRow, int endRow, float scale, float[] source, double[] target) {
        this.p = Objects.requireNonNull(p);
        maxX = p.sourceWidth - 1;
        maxY = p.sourceHeight - 1;
        trs = p.targetWidth * p.channelCount;
        srs = p.sourceWidth * p.channelCount;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        s = source;
        t = target;
    }

    /**
     * Execute the task for the rows from startRow up to endRow
     *
     * @return always null
     */
    public Void resample() {
        // Scratch buffers are reused for every pixel of this call and never escape the task.
        var source = new double[2];
        var scaled = new double[2];
        var inverse = new double[2];
        var maskSource = new double[3];
        //  offset to kernel values from a floating point source coordinate
        var koffsets = new int[p.kernelWidth];
        // Offsets run symmetrically around kernelHalfWidth, e.g. width 5 gives {-2,-1,0,1,2};
        // kernelHalfWidth must index inside the array.
        koffsets[p.kernelHalfWidth] = 0;
        for (int j = p.kernelHalfWidth - 1; j >= 0; j--) {
            koffsets[j] = koffsets[j + 1] - 1;
        }
        for (int j = p.kernelHalfWidth + 1; j < p.kernelWidth; j++) {
            koffsets[j] = koffsets[j - 1] + 1;
        }
        var tRows = new int[p.kernelWidth];
        var tCols = new int[p.kernelWidth];
        var scols = new float[p.kernelWidth];
        var srows = new float[p.kernelWidth];
        var ti = new ForwardMapping[p.channelCount];
        var tf = new InverseMapping[p.channelCount];
        for (int channel = 0; channel < p.channelCount; channel++) {
            ti[channel] = TransformationBuilder.buildForwardMapping(p.forwardTransformParams[channel],
                                                                    p.projectionType,
                                                                    p.forwardMatrix,
                                                                    maskSource,
                                                                    false,
                                                                    false, 0.0, 0.0, 1.0);
            tf[channel] = TransformationBuilder.buildInverseMapping(p.inverseTransformParams[channel],
                                                                    p.projectionType, p.outputBounds,
                                                                    p.inverseMatrix,
                                                                    maskSource);
        }
        // for radial undistortion each source point is mapped back and checked against the target pixel
        var integerOnly = TransformationUtils.getTransformationType(p.forwardTransformParams[0])
                             .equals("calibratedProjective radialUndistortion undistortionTransformation");
        for (int targetRow = startRow; targetRow < endRow; targetRow++) {
            // Polled every 1024 rows only; the check clears the interrupt flag and unvisited rows
            // are left as they were.
            if ((targetRow & 1023) == 0 && Thread.interrupted()) {
                // this is an easy way to terminate the task quickly
                break;
            }
            // Row start in t; each write stays within this task's rows.
            int targetSimple = targetRow * trs;
            // E.g. inverseScale 2, offsetY 5, row 3 gives source y 11.0.
            source[1] = targetRow * p.inverseScale + p.offsetY;
            for (int targetCol = 0; targetCol < p.targetWidth; targetCol++) {
                int targetCom = targetSimple + (targetCol * p.channelCount);
                source[0] = targetCol * p.inverseScale + p.xShift;
                // Rounds to nearest for non-negative coordinates only: 7.5 becomes 8, 7.49 becomes
                // 7.
                int originalCol = (int) (source[0] + 0.5), originalRow = (int) (source[1] + 0.5);
                for (int channel = 0; channel < p.channelCount; channel++) {
                    int sourceCom = targetCom + channel;
                    tf[channel].apply(source, scaled);
                    double x = scaled[0];
                    double y = scaled[1];
                    // Outside the source the output is 0.0, not an extrapolated value.
                    if (x < 0.0 || x > maxX || y < 0.0 || y > maxY) {
                        t[sourceCom] = 0.0;
                    } else {
                        if(integerOnly) {
                            // transformations may be in one space and not reversible.  Make sure the (int) ROI works for this radial distortion transformation
                            ti[channel].apply(scaled, inverse);
                            // Uses channel 0's transformation type for every channel; a round trip
                            // that misses the rounded target pixel yields 0.0.
                            if(originalCol != (int)(inverse[0] + 0.5) || originalRow != (int)(inverse[1] + 0.5)) {
                                t[sourceCom] = 0.0;
                                continue;
                            }
                        }
                        // Coordinates are non-negative here, so truncation is floor and remainders
                        // are in [0, 1).
                        int floorX = (int) x, floorY = (int) y;
                        double remainX = x - floorX, remainY = y - floorY;
                        interpolate(floorX, floorY, remainX, remainY, koffsets, tCols, tRows, scols, srows, sourceCom, channel);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resample a single pixel into the target image.  The result is stored immediately into the target image
     *
     * @param floorX the integer x component of a floating point region X coordinate
     * @param floorY the integer y component of a floating point region Y coordinate
     * @param remainX the decimal x component of a floating point region X coordinate
     * @param remainY the decimal y component of a floating point region Y coordinate
     * @param koffsets offsets to the kernel values from a floating point region coordinate
     * @param tCols offsets of source x values.  Computed data structure
     * @param tRows indices of source rows.  Computed data structure
     * @param scols x weighting factors.  Computed data structure
     * @param srows y weighting factors.  Computed data structure
     * @param targetPosition the index of the target pixel to set
     * @param channel the channel of the pixel
     */
    private void interpolate(int floorX, int floorY, double remainX, double remainY, int[] koffsets, int[] tCols,
                             int[] tRows, float[] scols, float[] srows, int targetPosition, int channel) {
        // Fills the scratch arrays for this pixel only; they are shared across calls within one
        // task.
        final int baseY = floorY * srs;
        final int baseX = floorX * p.channelCount;
        // avoid boundary conditions.  Instead clamp to boundaries by pre-multiplying data structures
        for (int i = 1; i < p.kernelWidth; i++) {
            // Kernel index is truncated, e.g. i 1, remainY 0.5, scale 64 gives kernel[32]; the
            // table must cover (kernelWidth-1)*scale.
            srows[i] = p.kernel[(int) ((i - remainY) * scale)];
            // Clamping keeps every row index inside the source, repeating the border row near the
            // edge.
            tRows[i] = baseY + Math.min(Math.max(koffsets[i], -floorY), p.sourceHeight - 1 - floorY) * srs + baseX + channel;
        }
        for (int j = 1; j < p.kernelWidth; j++) {
            scols[j] = p.kernel[(int) ((j - remainX) * scale)];
            // Same clamp for columns, scaled by channelCount to step over interleaved channels.
            tCols[j] = Math.min(Math.max(koffsets[j], -floorX), p.sourceWidth - 1 - floorX) * p.channelCount;
        }
        // weighted source value sum
        double wsvsum = 0.0;
        // sum of the weights of non-zero samples
        double wvsum = 0.0;
        for (int i = 1; i < p.kernelWidth; i++) {
            int sampleRow = tRows[i];
            double sampleRowScale = srows[i];
            for (int j = 1; j < p.kernelWidth; j++) {
                double sampleValue = s[sampleRow + tCols[j]];
                double weight = scols[j] * sampleRowScale;
                wsvsum += sampleValue * weight;
                // Only non-zero samples add to the divisor, so zeros are treated as missing: 8 and
                // 0 with equal weights give 8.
                wvsum += weight * (sampleValue != 0 ? 1.0f : 0.0f);
            }
        }
        // No usable neighbour gives 0 instead of a division by zero.
        if (wvsum == 0.0f) {
            t[targetPosition] = 0;
        } else {
            double result = wsvsum / wvsum;
            // No cast is needed, so the fraction is kept; the result is limited to the range 0 to
            // filterStrength.
            t[targetPosition] = result < 0.0 ? 0.0 : result > p.maxImageValue ? p.maxImageValue : result;
        }
    }

    /**
     * Returns whatever resample returns, which is always null.
     */
    @Override
    public Object call() {
        return resample();
    }
}
