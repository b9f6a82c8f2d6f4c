/*
 * Fills target rows startRow to endRow of an interleaved three-channel int image by mapping each
 * target pixel into the source through the inverse mapping t2. The source pixels around that point
 * are blended with separable weights looked up in kernelTable. Two kinds of point become 0 in all
 * channels: those outside the crop and region limits, and, for one transformation type, those that
 * the forward mapping t does not send back to the same target pixel. Sums run in float and leave
 * zero samples out of the weight. Each result is clamped to the four source pixels around the
 * point and truncated to int on storing.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * Holds one row range of one resampling job; params, source and target may be shared with other
 * instances, and this one writes only target rows startRow to endRow - 1.
 */
class ResampleRowsInt implements Runnable {
    final ImageResampler5 params;
    final int startRow;
    final int endRow;
    /**
     * Table steps per pixel of kernel position; kernelTable is indexed by (int)((tap - fraction) *
     * scale).
     */
    final float scale;
    final int[] source;
    final int[] target;
    final int destStride;
    final int sourceStride;
    final int kernelSize;
    final float[] kernelTable;
    final int width;
    final int height;

    ResampleRowsInt(ImageResampler5 params, int startRow, int endRow, float scale, int[] source, int[] target) {
        this.params = Objects.requireNonNull(params);
        // Target and source are stored row by row, three ints per pixel.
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
        int index;
        int yRel;
        int sx;
        double srcX;
        int ix;
        int iy;
        double fx;
        double fz;
        ForwardMapping t;
        InverseMapping t2;
        final double[] input = new double[2];
        final double[] out3x3 = new double[2];
        final double[] k = new double[3];
        final double[] out2 = new double[2];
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
        float totalWgt2;
        float wgt;
        float maxC0;
        float maxC1;
        float maxC2;
        float minC0;
        float minC1;
        float minC2;
        float val0;
        float val1;
        float val2;
        float v0;
        float v1;
        float v2;
        int row;
        int roundedX;

        // kernel tap offsets relative to the centre tap
        offsets[this.params.kernelHalfWidth] = 0;
        // With kernelHalfWidth 1 and kernelSize 3 the offsets are -1, 0, 1; taps kernelHalfWidth
        // and kernelHalfWidth + 1 are then 0 and +1.
        for (int i = this.params.kernelHalfWidth - 1; i >= 0; --i)
            offsets[i] = offsets[i + 1] - 1;
        for (int i = this.params.kernelHalfWidth + 1; i < this.kernelSize; ++i)
            offsets[i] = offsets[i - 1] + 1;
        // Mappings are built once per run from the first transform and distortion specs; t is
        // applied only in the round-trip check.
        t = TransformationBuilder.buildForwardMapping(this.params.transformSpecs[0], this.params.projectionType, this.params.coefficientsA, k, false, false, 0.0, 0.0, 1.0);
        t2 = TransformationBuilder.buildInverseMapping(this.params.distortionSpecs[0], this.params.projectionType, this.params.outputBounds, this.params.coefficientsB, k);
        // Selects the round-trip check by exact match on the type name of the first transform
        // spec.
        boolean distortion = TransformationUtils.getTransformationType(this.params.transformSpecs[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");
        // Largest accepted sample position on each axis, in source pixels, less the region
        // margins. Anything past it, or below params.cropX or params.cropY, becomes black.
        int destWidthLessRegion = this.width - 1 - (this.params.region[0] + this.params.region[1]);
        // Rows get the same kind of limit: height 120 with region[2] + region[3] = 0 gives 119,
        // the last row.
        int destHeightLessRegion = this.height - 1 - (this.params.region[2] + this.params.region[3]);
        for (row = this.startRow; row < this.endRow; ++row) {
            // (row & 0x3FF) == 0 picks rows 0, 1024, 2048 and so on; an interrupt seen there ends
            // run with the remaining rows of the range untouched.
            if ((row & 0x3FF) == 0 && Thread.interrupted())
                return;
            index = row * this.destStride;
            // The target row, scaled by inverseScale and moved by offsetY, gives the y that the
            // inverse mapping takes; x uses xShift.
            input[1] = row * this.params.inverseScale + this.params.offsetY;
            // yRel is this row's rounded y, reused by every pixel's round-trip check.
            yRel = (int) (input[1] + 0.5);
            for (int u = 0; u < this.params.targetWidth; ++u, index += 3) {
                input[0] = u * this.params.inverseScale + this.params.xShift;
                t2.apply(input, out3x3);
                // out3x3 keeps the mapped point without the params.cropX and params.cropY shifts,
                // because the round-trip check passes it to t unchanged.
                srcX = out3x3[0] + this.params.cropX;
                fz = out3x3[1] + this.params.cropY;
                // Example: cropY 0 and a row limit of 119 sample fz from 0.0 to 119.0; 119.5 gives
                // 0 in all channels.
                if (srcX < this.params.cropX ||
                        srcX > destWidthLessRegion ||
                        fz < this.params.cropY ||
                        fz > destHeightLessRegion) {
                    this.target[index] = 0;
                    this.target[index + 1] = 0;
                    this.target[index + 2] = 0;
                } else {
                    if (distortion) {
                        // drop pixels whose source point does not map back onto the same target pixel
                        roundedX = (int) (input[0] + 0.5);
                        t.apply(out3x3, out2);
                        // A pixel passes only if both rounded coordinates match. A forward result
                        // of 40.7 against input x 40.2 rounds to 41 versus 40, so the pixel is
                        // zeroed. continue then moves to the next u, with index still advancing by
                        // 3.
                        if (roundedX != (int) (out2[0] + 0.5) || yRel != (int) (out2[1] + 0.5)) {
                            this.target[index] = 0;
                            this.target[index + 1] = 0;
                            this.target[index + 2] = 0;
                            continue;
                        }
                    }

                    ix = (int) srcX;
                    iy = (int) fz;
                    fx = srcX - ix;
                    // fz changes meaning here, from the full source y to its fraction: 63.8 leaves
                    // iy 63 and fz about 0.8.
                    fz -= iy;
                    int base = iy * this.sourceStride;
                    // srcX is reused for the base column's value offset ix * 3, held as a double
                    // and cast back to int below.
                    srcX = ix * 3;
                    for (int i = 1; i < this.kernelSize; ++i) {
                        // Index into kernelTable from tap number minus fraction; starting at tap 1
                        // keeps i - fz positive for fz below 1.
                        yWgtTable[i] = this.kernelTable[(int) ((i - fz) * this.scale)];
                        // Taps beyond the top or bottom edge clamp onto the edge row: at iy =
                        // height - 1, offset +1 is cut to 0.
                        yTable[i] = base + Math.min(Math.max(offsets[i], -iy), this.height - 1 - iy) * this.sourceStride + (int) srcX;
                    }
                    for (int i = 1; i < this.kernelSize; ++i) {
                        xWgtTable[i] = this.kernelTable[(int) ((i - fx) * this.scale)];
                        // Column offsets clamp the same way; at ix 0 offset -1 becomes 0, so the
                        // first column is read again.
                        xTable[i] = Math.min(Math.max(offsets[i], -ix), this.width - 1 - ix) * 3;
                    }
                    total0 = 0.0f;
                    totalWgt0 = 0.0f;
                    total1 = 0.0f;
                    totalWgt1 = 0.0f;
                    total2 = 0.0f;
                    totalWgt2 = 0.0f;
                    for (int i = 1; i < this.params.kernelDiameter; ++i) {
                        // sx now holds a tap row's start index, and ix, below, holds the tap's
                        // source index; neither keeps its earlier meaning.
                        sx = yTable[i];
                        wgt = yWgtTable[i];
                        for (int j = 1; j < this.params.kernelDiameter; ++j) {
                            ix = sx + xTable[j];
                            // int samples are widened to float for the weighted sums.
                            v0 = this.source[ix];
                            v1 = this.source[ix + 1];
                            v2 = this.source[ix + 2];
                            float wgt2 = xWgtTable[j] * wgt;
                            total0 += v0 * wgt2;
                            total1 += v1 * wgt2;
                            total2 += v2 * wgt2;
                            // A zero sample adds no weight either, so zeros act as gaps: samples
                            // 0, 0 and 90 with weights 0.2, 0.3 and 0.5 give 45 / 0.5 = 90.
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
                        // This channel has no non-zero tap, so store 0 and skip the division.
                        this.target[index] = 0;
                    } else {
                        val0 = total0 / totalWgt0;
                        // Taps kernelHalfWidth and kernelHalfWidth+1 are offsets 0 and +1, the
                        // four edge-clamped pixels around the sample. Zeros count here, unlike in
                        // the sum. The floor never exceeds params.maxImageValue and the ceiling is
                        // never below 0.
                        maxC0 = 0.0f;
                        minC0 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            sx = yTable[j];
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v0 = this.source[sx + xTable[i]];
                                if (v0 > maxC0)
                                    maxC0 = v0;
                                if (v0 < minC0)
                                    minC0 = v0;
                            }
                        }

                        // Clamp example: neighbours 3, 8, 8 and 12 store 12 for val0 14.6; inside
                        // the range the (int) cast truncates, so 9.7 is stored as 9.
                        if (val0 > maxC0) {
                            this.target[index] = (int) maxC0;
                        } else if (val0 < minC0) {
                            this.target[index] = (int) minC0;
                        } else {
                            this.target[index] = (int) val0;
                        }
                    }

                    // Channel 1 takes the same steps, with yTable entries offset by 1 to the
                    // second value of each pixel.
                    if (totalWgt1 == 0.0f) {
                        this.target[index + 1] = 0;
                    } else {
                        val1 = total1 / totalWgt1;
                        maxC1 = 0.0f;
                        minC1 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            sx = yTable[j] + 1;
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v1 = this.source[sx + xTable[i]];
                                if (v1 > maxC1)
                                    maxC1 = v1;
                                if (v1 < minC1)
                                    minC1 = v1;
                            }
                        }

                        if (val1 > maxC1) {
                            this.target[index + 1] = (int) maxC1;
                        } else if (val1 < minC1) {
                            this.target[index + 1] = (int) minC1;
                        } else {
                            this.target[index + 1] = (int) val1;
                        }
                    }

                    // Channel 2 uses offset 2, the third value of each pixel.
                    if (totalWgt2 == 0.0f) {
                        this.target[index + 2] = 0;
                    } else {
                        val2 = total2 / totalWgt2;
                        maxC2 = 0.0f;
                        minC2 = this.params.maxImageValue;
                        for (int j = this.params.kernelHalfWidth; j <= this.params.kernelHalfWidth + 1; ++j) {
                            sx = yTable[j] + 2;
                            for (int i = this.params.kernelHalfWidth; i <= this.params.kernelHalfWidth + 1; ++i) {
                                v2 = this.source[sx + xTable[i]];
                                if (v2 > maxC2)
                                    maxC2 = v2;
                                if (v2 < minC2)
                                    minC2 = v2;
                            }
                        }

                        if (val2 > maxC2) {
                            this.target[index + 2] = (int) maxC2;
                        } else if (val2 < minC2) {
                            this.target[index + 2] = (int) minC2;
                        } else {
                            this.target[index + 2] = (int) val2;
                        }
                    }
                }
            }
        }

    }
}
