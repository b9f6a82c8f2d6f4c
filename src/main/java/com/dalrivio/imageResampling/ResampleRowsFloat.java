/*
 * Resamples a band of target rows of an interleaved three-channel float image: each target pixel
 * is mapped back into the source by the inverse mapping t2 and filtered there with a separable
 * kernel looked up in kernelTable. Some points become black: those outside the crop and region
 * limits, and, for one transformation type, those whose forward mapping through t does not return
 * to the same target pixel. For all other points, zero-valued samples are left out of the weight
 * sum. Each channel is then clamped to the range of the four source pixels around the point. Each
 * instance writes only the target rows in its own range.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * Covers target rows startRow inclusive to endRow exclusive. Row r's output spans target[r *
 * destStride] to target[r * destStride + destStride - 1], so instances with non-overlapping row
 * ranges write disjoint parts of one target array.
 */
class ResampleRowsFloat implements Runnable {
    final ImageResampler5 params;
    final int startRow;
    final int endRow;
    /**
     * Turns a kernel position, tap number minus fraction, into an index into kernelTable: (int)((i
     * - frac) * scale).
     */
    final float scale;
    final float[] source;
    final float[] target;
    /**
     * Values per target row, three per pixel; sourceStride is the same for a source row.
     */
    final int destStride;
    final int sourceStride;
    final int kernelSize;
    final float[] kernelTable;
    final int width;
    final int height;

    ResampleRowsFloat(ImageResampler5 params, int startRow, int endRow, float scale, float[] source, float[] target) {
        // A null params fails here with NullPointerException, before any field is read from it.
        this.params = Objects.requireNonNull(params);
        this.destStride = this.params.targetWidth * 3;
        this.sourceStride = this.params.sourceWidth * 3;
        this.kernelSize = this.params.kernelDiameter;
        this.kernelTable = this.params.kernelWeights;
        this.width = this.params.sourceWidth;
        this.height = this.params.sourceHeight;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.source = source;
        this.target = target;
    }

    @Override
    public void run() {
        double sx;
        double sy;
        int basePixelPos;
        int roundedX;
        int roundedY;
        int row;
        float v0;
        float v1;
        float v2;

        final double[] out = new double[2];
        final double[] input = new double[2];
        final double[] out3x3 = new double[2];
        final double[] k = new double[3];
        final int[] offsets = new int[this.kernelSize];
        final int[] xTable = new int[this.kernelSize];
        final int[] yTable = new int[this.kernelSize];
        final float[] xWgtTable = new float[this.kernelSize];
        final float[] yWgtTable = new float[this.kernelSize];
        float total0;
        float total1;
        float total2;
        float totalWgt0;
        float totalWgt1;
        float wgt;
        float totalWgt2;
        float maxC0;
        float minC0;
        float maxC1;
        float minC1;
        float maxC2;
        float minC2;
        float val0;
        float val1;
        float val2;

        // kernel tap offsets relative to the centre tap
        offsets[this.params.kernelHalfWidth] = 0;
        // Needs kernelHalfWidth below kernelSize. Example: kernelHalfWidth 2 and kernelSize 5 give
        // offsets -2, -1, 0, 1, 2.
        for (int i = this.params.kernelHalfWidth - 1; i >= 0; --i)
            offsets[i] = offsets[i + 1] - 1;
        for (int i = this.params.kernelHalfWidth + 1; i < this.kernelSize; ++i)
            offsets[i] = offsets[i - 1] + 1;
        int startingTableX;
        int startingTableY;
        int pixel;
        int columnOffset;
        double fracX;
        double fracY;
        // The forward mapping is used only by the round-trip check. Both mappings are built once
        // per run call and receive the same array k.
        ForwardMapping t = TransformationBuilder.buildForwardMapping(this.params.transformSpecs[0], this.params.projectionType, this.params.coefficientsA, k, false, false, 0.0, 0.0, 1.0);
        InverseMapping t2 = TransformationBuilder.buildInverseMapping(this.params.distortionSpecs[0], this.params.projectionType, this.params.outputBounds, this.params.coefficientsB, k);
        // The round-trip check runs only when the first transform spec's type equals this exact
        // string.
        boolean distortion = TransformationUtils.getTransformationType(this.params.transformSpecs[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
        // Largest accepted sample position on each axis, in source pixels, less the region
        // margins. A sample past it, or below params.cropX or params.cropY, becomes black.
        int destWidthLessRegion = this.width - 1 - (this.params.region[0] + this.params.region[1]);
        // Example: height 50 with region[2] + region[3] = 4 gives 45, so sy up to 45.0 inclusive
        // is sampled.
        int destHeightLessRegion = this.height - 1 - (this.params.region[2] + this.params.region[3]);
        for (row = this.startRow; row < this.endRow; ++row) {
            // Polls for interruption only on rows that are multiples of 1024. Thread.interrupted
            // clears the flag, and returning leaves this row and the rest of the range unwritten.
            if ((row & 0x3FF) == 0 && Thread.interrupted())
                return;
            basePixelPos = row * this.destStride;
            input[1] = row * this.params.inverseScale + this.params.offsetY;
            // Rounded once per row for the round-trip check; (int)(v + 0.5) rounds halves up for
            // non-negative v, so 3.5 gives 4 and 3.49 gives 3.
            roundedY = (int) (input[1] + 0.5);
            for (int u = 0; u < this.params.targetWidth; ++u, basePixelPos += 3) {
                input[0] = u * this.params.inverseScale + this.params.xShift;
                t2.apply(input, out3x3);
                // out3x3 keeps the mapped point without the params.cropX and params.cropY shifts,
                // because the round-trip check passes it to t unchanged.
                sx = out3x3[0] + this.params.cropX;
                sy = out3x3[1] + this.params.cropY;
                // Both limits are inclusive: with cropX 10 and a width limit of 94, sx from 10.0
                // to 94.0 is sampled, while 9.99 or 94.01 gives black.
                if (sx < this.params.cropX ||
                        sx > destWidthLessRegion ||
                        sy < this.params.cropY ||
                        sy > destHeightLessRegion) {
                    this.target[basePixelPos] = 0.0f;
                    this.target[basePixelPos + 1] = 0.0f;
                    this.target[basePixelPos + 2] = 0.0f;
                } else {
                    if (distortion) {
                        // drop pixels whose source point does not map back onto the same target pixel
                        roundedX = (int) (input[0] + 0.5);
                        t.apply(out3x3, out);
                        // Comparing rounded values tolerates sub-pixel error: input x 12.3 and
                        // forward result 12.4 both round to 12 and pass, while 12.6 rounds to 13
                        // and fails. continue still runs the loop update, so basePixelPos moves on
                        // by 3.
                        if (roundedX != (int) (out[0] + 0.5) || roundedY != (int) (out[1] + 0.5)) {
                            this.target[basePixelPos] = 0.0f;
                            this.target[basePixelPos + 1] = 0.0f;
                            this.target[basePixelPos + 2] = 0.0f;
                            continue;
                        }
                    }

                    // The integer part picks the base source pixel and the fraction shifts the
                    // kernel: sx 37.25 gives column 37 and fracX 0.25. The cast truncates, which
                    // matches floor for non-negative sx.
                    startingTableX = (int) sx;
                    startingTableY = (int) sy;
                    fracX = sx - startingTableX;
                    fracY = sy - startingTableY;
                    pixel = startingTableY * this.sourceStride;
                    columnOffset = startingTableX * 3;
                    // Taps start at 1, so with fracY below 1 the value i - fracY stays positive
                    // and the table index is not negative. Example: scale 100 and fracY 0.25 give
                    // indices 75, 175 and 275 for taps 1 to 3.
                    for (int i = 1; i < this.kernelSize; ++i) {
                        yWgtTable[i] = this.kernelTable[(int) ((i - fracY) * this.scale)];
                        // Offsets are clamped to the image, so taps past an edge reuse the edge
                        // row: at startingTableY 0, offset -1 becomes 0. The entry is the source
                        // index of that row at the base column.
                        yTable[i] = pixel + Math.min(Math.max(offsets[i], -startingTableY), this.height - 1 - startingTableY) * this.sourceStride + columnOffset;
                    }
                    for (int i = 1; i < this.kernelSize; ++i) {
                        xWgtTable[i] = this.kernelTable[(int) ((i - fracX) * this.scale)];
                        // Columns get the same edge clamp, kept as a value offset (three per
                        // pixel) to add to a yTable entry.
                        xTable[i] = Math.min(Math.max(offsets[i], -startingTableX), this.width - 1 - startingTableX) * 3;
                    }
                    total0 = 0.0f;
                    totalWgt0 = 0.0f;
                    total1 = 0.0f;
                    totalWgt1 = 0.0f;
                    total2 = 0.0f;
                    totalWgt2 = 0.0f;
                    for (int i = 1; i < this.params.kernelDiameter; ++i) {
                        // startingTableY is reused as this tap row's start index; its earlier
                        // meaning is no longer needed.
                        startingTableY = yTable[i];
                        wgt = yWgtTable[i];
                        for (int j = 1; j < this.params.kernelDiameter; ++j) {
                            pixel = startingTableY + xTable[j];
                            v0 = this.source[pixel];
                            v1 = this.source[pixel + 1];
                            v2 = this.source[pixel + 2];
                            float wgt2 = xWgtTable[j] * wgt;
                            total0 += v0 * wgt2;
                            total1 += v1 * wgt2;
                            total2 += v2 * wgt2;
                            // Zero samples add nothing to the total and are also left out of the
                            // weight, so they act as missing data: values 100 and 0 with weights
                            // 0.5 each give 50 / 0.5 = 100, not 50.
                            if (v0 != 0.0f)
                                totalWgt0 += wgt2;
                            if (v1 != 0.0f)
                                totalWgt1 += wgt2;
                            if (v2 != 0.0f)
                                totalWgt2 += wgt2;
                        }
                    }

                    // clamp each channel to the range of the 2x2 neighbourhood around the sample
                    if (totalWgt0 == 0.0f) {
                        // All taps of this channel were zero, so it gets 0 and the division is not
                        // reached.
                        this.target[basePixelPos] = 0.0f;
                    } else {
                        val0 = total0 / totalWgt0;
                        // Taps kernelHalfWidth and kernelHalfWidth+1 are offsets 0 and +1, the
                        // four edge-clamped pixels around the sample. Zeros count here, unlike in
                        // the sum. Because of these starting values, the floor never exceeds
                        // params.maxImageValue and the ceiling is never below 0.
                        maxC0 = 0.0f;
                        minC0 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            pixel = yTable[j];
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v0 = this.source[pixel + xTable[i]];
                                if (v0 > maxC0)
                                    maxC0 = v0;
                                if (v0 < minC0)
                                    minC0 = v0;
                            }
                        }

                        // Example: neighbours 10, 20, 30 and 40 store 40 for val0 45, 10 for val0
                        // 5 and 25 for val0 25.
                        if (val0 > maxC0) {
                            this.target[basePixelPos] = maxC0;
                        } else if (val0 < minC0) {
                            this.target[basePixelPos] = minC0;
                        } else {
                            this.target[basePixelPos] = val0;
                        }
                    }

                    // Channel 1 repeats the channel 0 steps; the +1 on pixel reads the second
                    // value of each interleaved pixel.
                    if (totalWgt1 == 0.0f) {
                        this.target[basePixelPos + 1] = 0.0f;
                    } else {
                        val1 = total1 / totalWgt1;
                        maxC1 = 0.0f;
                        minC1 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            pixel = yTable[j] + 1;
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v1 = this.source[pixel + xTable[i]];
                                if (v1 > maxC1)
                                    maxC1 = v1;
                                if (v1 < minC1)
                                    minC1 = v1;
                            }
                        }

                        if (val1 > maxC1) {
                            this.target[basePixelPos + 1] = maxC1;
                        } else if (val1 < minC1) {
                            this.target[basePixelPos + 1] = minC1;
                        } else {
                            this.target[basePixelPos + 1] = val1;
                        }
                    }

                    // Channel 2, the third value of each pixel, goes through the same steps.
                    if (totalWgt2 == 0.0f) {
                        this.target[basePixelPos + 2] = 0.0f;
                    } else {
                        val2 = total2 / totalWgt2;
                        maxC2 = 0.0f;
                        minC2 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            pixel = yTable[j] + 2;
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v2 = this.source[pixel + xTable[i]];
                                if (v2 > maxC2)
                                    maxC2 = v2;
                                if (v2 < minC2)
                                    minC2 = v2;
                            }
                        }

                        if (val2 > maxC2) {
                            this.target[basePixelPos + 2] = maxC2;
                        } else if (val2 < minC2) {
                            this.target[basePixelPos + 2] = minC2;
                        } else {
                            this.target[basePixelPos + 2] = val2;
                        }
                    }
                }
            }
        }

    }
}
