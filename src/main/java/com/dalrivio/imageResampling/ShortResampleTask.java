/*
 * Resamples target rows startRow up to endRow from an interleaved float source image into a short
 * target image. For each target pixel, every band is mapped back into the source through its own
 * inverse mapping. Out-of-range positions are written as 0, as are positions that fail the forward
 * round-trip check when radial undistortion is in use. Everything else is passed to interpolate,
 * which forms a weighted average of the surrounding source samples, skipping zero samples, and
 * stores it clamped to [0, maxImageValue]. Per-pixel work reuses scratch arrays allocated once in
 * resample, and call simply delegates to it.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;
import java.util.concurrent.Callable;

class ShortResampleTask implements Callable {
    final ImageResampler p;
    // First row to resample
    final int startRow;
    // Row after the last one to resample
    final int endRow;
    // Source image pixel array
    final float[] s;
    // Target image pixel array
    final short[] t;
    // maximum legal source x coordinate
    final int maxX;
    // maximum legal source y coordinate
    final int maxY;
    // number of elements per target row
    final int trs;
    // number of floating point elements per source row
    final int srs;
    // scale from sample distance to kernel table index
    final float scale;

    /**
     * Limits and strides are derived from p once here; widths, kernel data and shifts are still
     * read from p during resampling.
     */
    ShortResampleTask(ImageResampler p, int startRow, int endRow, float scale, float[] source, short[] target) {
        this.p = Objects.requireNonNull(p);
        maxX = p.sourceWidth - 1;
        maxY = p.sourceHeight - 1;
        trs =  p.targetWidth * p.channelCount;
        srs = p.sourceWidth * p.channelCount;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        s = source;
        t = target;
    }

    public Void resample() {
        var fsource = new double[2];
        var fscaled = new double[2];
        var iscaled = new double[2];
        var maskSource = new double[3];
        var ifscaled = new double[3];
        //  offset to kernel values from a floating point source coordinate
        var koffsets = new int[p.kernelWidth];
        // The centre entry is 0 and the neighbours step by one on each side, giving offsets
        // relative to the floored source coordinate.
        koffsets[p.kernelHalfWidth] = 0;
        for (int j = p.kernelHalfWidth - 1; j >= 0; j--) {
            koffsets[j] = koffsets[j + 1] - 1;
        }
        for (int j = p.kernelHalfWidth + 1; j < p.kernelWidth; j++) {
            koffsets[j] = koffsets[j - 1] + 1;
        }
        var sRows = new int[p.kernelWidth];
        var sCols = new int[p.kernelWidth];
        var scols = new float[p.kernelWidth];
        var srows = new float[p.kernelWidth];
        var ti = new ForwardMapping[p.channelCount];
        var tf = new InverseMapping[p.channelCount];
        // A forward and an inverse mapping are built for each band up front, so bands may map
        // differently and nothing is rebuilt per pixel.
        for (int sourceBand = 0; sourceBand < p.channelCount; sourceBand++) {
            ti[sourceBand] = TransformationBuilder.buildForwardMapping(p.forwardTransformParams[sourceBand],
                                                                    p.projectionType,
                                                                    p.forwardMatrix,
                                                                    maskSource,
                                                                    false,
                                                                    false, 0.0, 0.0, 1.0);
            tf[sourceBand] = TransformationBuilder.buildInverseMapping(p.inverseTransformParams[sourceBand],
                                                                    p.projectionType, p.outputBounds,
                                                                    p.inverseMatrix,
                                                                    maskSource);
        }
        // for radial undistortion each source point is mapped back and checked against the target pixel
        var integerOnly = TransformationUtils.getTransformationType(p.forwardTransformParams[0])
                             .equals("calibratedProjective radialUndistortion undistortionTransformation");
        for (int targetRow = startRow; targetRow < endRow; targetRow++) {
            // Interruption is checked only on rows whose index is a multiple of 1024;
            // Thread.interrupted resets the flag, and the rows after the break keep their previous
            // target values.
            if ((targetRow & 1023) == 0 && Thread.interrupted()) {
                // this is an easy way to terminate the task quickly
                break;
            }
            int targetSimple = targetRow * trs;
            // The vertical source coordinate depends only on the row, so it is computed once per
            // row, while the horizontal one is recomputed for each column.
            fsource[1] = targetRow * p.inverseScale + p.offsetY;
            for (int targetCol = 0; targetCol < p.targetWidth; targetCol++) {
                int targetCom = targetSimple + (targetCol * p.channelCount);
                fsource[0] = targetCol * p.inverseScale + p.xShift;
                // These rounded positions identify the nominal source pixel; for example 3.4
                // rounds to 3 and 3.5 to 4.
                int originalCol = (int) (fsource[0] + 0.5), originalRow = (int) (fsource[1] + 0.5);
                for (int sourceBand = 0; sourceBand < p.channelCount; sourceBand++) {
                    int sourceCom = targetCom + sourceBand;
                    // Each band is mapped separately, so different bands of one target pixel can
                    // sample different source positions.
                    tf[sourceBand].apply(fsource, fscaled);
                    double x = fscaled[0];
                    double y = fscaled[1];
                    // The bounds are inclusive; anything outside the source rectangle is written
                    // as 0.
                    if (x < 0.0 || x > maxX || y < 0.0 || y > maxY) {
                        t[sourceCom] = 0;
                    } else {
                        if(integerOnly) {
                           // transformations may be in one space and not reversible.  Make sure the (int) ROI works for this radial distortion transformation
                           ti[sourceBand].apply(fscaled, iscaled);
                           // If mapping the found source point forward does not land on the same
                           // rounded pixel, the band is zeroed and skipped.
                           if(originalCol != (int)(iscaled[0] + 0.5) || originalRow != (int)(iscaled[1] + 0.5)) {
                              t[sourceCom] = 0;
                              continue;
                           }
                        }
                        // The coordinates are already known to be non-negative, so truncation
                        // gives the floor and the fractional parts are in [0, 1).
                        int floorX = (int) x, floorY = (int) y;
                        double remainX = x - floorX, remainY = y - floorY;
                        interpolate(floorX, floorY, remainX, remainY, koffsets, sCols, sRows, scols, srows, sourceCom, sourceBand);
                    }
                }
            }
        }
        return null;
    }

    private void interpolate(int floorX, int floorY, double remainX, double remainY,
                             int[] koffsets, int[] sCols, int[] sRows, float[] scols, float[] srows, int targetCom, int sourceBand) {
        int baseY = floorY * srs;
        int baseX = floorX * p.channelCount;
        // avoid boundary conditions.  Instead clamp to boundaries by pre-multiplying data structures
        for (int i = 1; i < p.kernelWidth; i++) {
            // The weight comes from the kernel table at the truncated scaled distance; i = 2,
            // remainY = 0.5 and scale 64 give kernel[96].
            srows[i] = p.kernel[(int) ((i - remainY) * scale)];
            // The clamp keeps rows in range: at floorY = sourceHeight - 1 an offset of 2 is cut to
            // 0, so the last row is repeated.
            sRows[i] = baseY + Math.min(Math.max(koffsets[i], -floorY), p.sourceHeight - 1 - floorY) * srs + baseX + sourceBand;
        }
        for (int j = 1; j < p.kernelWidth; j++) {
            scols[j] = p.kernel[(int) ((j - remainX) * scale)];
            // Horizontal offsets are clamped to the image columns and multiplied by channelCount,
            // so they index the same band in neighbouring pixels.
            sCols[j] = Math.min(Math.max(koffsets[j], -floorX), p.sourceWidth - 1 - floorX) * p.channelCount;
        }
        // weighted source value sum
        float wsvsum = 0.0f;
        // sum of the weights of non-zero samples
        float wvsum = 0.0f;
        for (int i = 1; i < p.kernelWidth; i++) {
            int sampleRow = sRows[i];
            float sampleRowScale = srows[i];
            for (int j = 1; j < p.kernelWidth; j++) {
                float sampleValue = s[sampleRow + sCols[j]];
                float weight = scols[j] * sampleRowScale;
                wsvsum += sampleValue * weight;
                // Zero samples are excluded from the divisor: values 20, 0, 0 with weights 0.25,
                // 0.5, 0.25 give 5 / 0.25 = 20.
                wvsum += weight * (sampleValue != 0 ? 1.0f : 0.0f);
            }
        }
        // A zero divisor means no usable sample or a zero total weight, so the output is 0 rather
        // than a division by zero.
        if (wvsum == 0.0f) {
            t[targetCom] = 0;
        } else {
            float result = wsvsum / wvsum;
            // The average is clamped to [0, maxImageValue], and the short cast then truncates, so
            // 40.6 is stored as 40.
            t[targetCom] = (short) (result < 0.0 ? 0.0 : result > p.maxImageValue ? p.maxImageValue : result);
        }
    }

    /**
     * Runs resample for the Callable interface; the returned value is always null.
     */
    @Override
    public Object call() {
        return resample();
    }
}
