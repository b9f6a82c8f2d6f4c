/*
 * Resamples rows startRow up to endRow of an interleaved float source image into an int target
 * image, using per-channel coordinate mappings and a tabulated interpolation kernel. resample
 * walks every target pixel and channel and maps the target position back into the source with the
 * inverse mapping. Positions outside the source get 0; the rest go to interpolate, which computes
 * a clamped weighted average and stores it. Scratch arrays are allocated once per resample call
 * and reused for every pixel. Tasks given disjoint row ranges write disjoint slices of the shared
 * target array, and call only runs resample.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;
import java.util.concurrent.Callable;

class IntResampleTask implements Callable {
    final ImageResampler p;
    // First row to resample
    final int startRow;
    // Row after the last one to resample
    final int endRow;
    // Source image pixel array
    final float[] s;
    // Target image pixel array
    final int[] t;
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

    IntResampleTask(ImageResampler p, int startRow, int endRow, float scale, float[] source, int[] target) {
        this.p = Objects.requireNonNull(p);
        // maxX and maxY are inclusive limits, so a mapped coordinate exactly equal to sourceWidth
        // - 1 still passes the range test in resample.
        maxX = p.sourceWidth - 1;
        maxY = p.sourceHeight - 1;
        // Channels are interleaved, so a row holds width * channelCount elements, and channel c of
        // pixel (col, row) sits at row * stride + col * channelCount + c.
        trs = p.targetWidth * p.channelCount;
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
        //  offset to kernel values from a floating point source coordinate
        var koffsets = new int[p.kernelWidth];
        // koffsets counts up by one from -kernelHalfWidth; with kernelWidth 4 and kernelHalfWidth
        // 1 it holds [-1, 0, 1, 2].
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
        // Each channel gets its own forward and inverse mapping, built once before the pixel loop
        // rather than per pixel.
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
            // The interrupt flag is polled only on rows that are multiples of 1024, and
            // Thread.interrupted clears it; after the break the remaining rows of t are left
            // untouched and null is still returned.
            if ((targetRow & 1023) == 0 && Thread.interrupted()) {
                // this is an easy way to terminate the task quickly
                break;
            }
            int targetSimple = targetRow * trs;
            fsource[1] = targetRow * p.inverseScale + p.offsetY;
            for (int targetCol = 0; targetCol < p.targetWidth; targetCol++) {
                int targetCom = targetSimple + (targetCol * p.channelCount);
                fsource[0] = targetCol * p.inverseScale + p.xShift;
                // For non-negative values, adding 0.5 before the int cast rounds the nominal
                // position to the nearest pixel, so 7.6 becomes 8; the radial check compares
                // against these.
                int originalCol = (int) (fsource[0] + 0.5), originalRow = (int) (fsource[1] + 0.5);
                for (int channel = 0; channel < p.channelCount; channel++) {
                    int sourceCom = targetCom + channel;
                    tf[channel].apply(fsource, fscaled);
                    double x = fscaled[0];
                    double y = fscaled[1];
                    // Any mapped position outside [0, maxX] x [0, maxY] yields a 0 sample without
                    // reading the source.
                    if (x < 0.0 || x > maxX || y < 0.0 || y > maxY) {
                        t[sourceCom] = 0;
                    } else {
                        if(integerOnly) {
                           // transformations may be in one space and not reversible.  Make sure the (int) ROI works for this radial distortion transformation
                           ti[channel].apply(fscaled, iscaled);
                           // The accepted source point must map forward to the same rounded pixel
                           // as the nominal position, otherwise the sample is zeroed like an
                           // out-of-range one.
                           if(originalCol != (int)(iscaled[0] + 0.5) || originalRow != (int)(iscaled[1] + 0.5)) {
                              t[sourceCom] = 0;
                              continue;
                           }
                        }
                        // x and y are non-negative here, so the cast is a floor and remainX,
                        // remainY lie in [0, 1).
                        int floorX = (int) x, floorY = (int) y;
                        double remainX = x - floorX, remainY = y - floorY;
                        interpolate(floorX, floorY, remainX, remainY, koffsets, sCols, sRows, scols, srows, sourceCom, channel);
                    }
                }
            }
        }
        return null;
    }

    private void interpolate(int floorX, int floorY, double remainX, double remainY,
                             int[] koffsets, int[] sCols, int[] sRows, float[] scols, float[] srows, int targetPosition, int channel) {
        int baseY = floorY * srs;
        int baseX = floorX * p.channelCount;
        // avoid boundary conditions.  Instead clamp to boundaries by pre-multiplying data structures
        for (int i = 1; i < p.kernelWidth; i++) {
            // The kernel table index is the truncated product of distance and scale; for i = 1,
            // remainY = 0.25 and scale 100 the weight is kernel[75].
            srows[i] = p.kernel[(int) ((i - remainY) * scale)];
            // Clamping the offset to [-floorY, sourceHeight - 1 - floorY] keeps the row inside the
            // image: with floorY 0 an offset of -1 becomes 0, so row 0 is reused.
            sRows[i] = baseY + Math.min(Math.max(koffsets[i], -floorY), p.sourceHeight - 1 - floorY) * srs + baseX + channel;
        }
        for (int j = 1; j < p.kernelWidth; j++) {
            scols[j] = p.kernel[(int) ((j - remainX) * scale)];
            // Column offsets are clamped the same way and pre-multiplied by channelCount so they
            // add straight onto a row index.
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
                // Only non-zero samples add to the weight sum, so zero acts as missing data:
                // samples 10 and 0 with weights 0.5 each give 5 / 0.5 = 10, not 5.
                wvsum += weight * (sampleValue != 0 ? 1.0f : 0.0f);
            }
        }
        // When every sample is zero or the weights sum to zero, the divisor is 0 and the output is
        // set to 0 instead.
        if (wvsum == 0.0f) {
            t[targetPosition] = 0;
        } else {
            float result = wsvsum / wvsum;
            // The average is clamped to [0, maxImageValue] and then truncated by the int cast, so
            // 12.9 is stored as 12.
            t[targetPosition] = (int) (result < 0.0 ? 0.0 : result > p.maxImageValue ? p.maxImageValue : result);
        }
    }

    /**
     * Callable entry point; it runs resample and returns its result, which is always null.
     */
    @Override
    public Object call() {
        return resample();
    }
}
