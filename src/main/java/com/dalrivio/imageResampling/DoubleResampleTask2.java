/*
 * Resamples a band of rows of an interleaved double-valued image through a geometric
 * transformation, as a Runnable for a worker thread. Construction copies sizes, strides and the
 * shared kernel table from ImageResampler2; run builds an inverse mapping from output to source
 * coordinates and, for one transformation type, a forward mapping to check the round trip. Each
 * output pixel in rows startRow to endRow - 1 is mapped back, blanked when its source point lies
 * outside the margin-limited area, and otherwise filtered with a separable kernel over an
 * edge-clamped neighbourhood. Sums are kept in double and divided by the weight of nonzero
 * samples, then clamped.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

class DoubleResampleTask2 implements Runnable {
    final int startRow;
    final int endRow;
    final double[] srcData;
    final double[] dstData;
    /**
     * Scales a tap's distance from the fractional source position into an index into kernel.
     */
    final float scale;

    /**
     * Row strides are outWidth and sourceWidth times params.channels.
     */
    final int outRowStride;
    final int srcRowStride;
    final int kernelSize;
    final float[] kernel;
    final int srcWidth;
    final int srcHeight;
    final ImageResampler2 params;

    /**
     * Sizes and strides are fixed at construction, while run reads margins, shifts, step and
     * maxImageValue from params as it goes.
     */
    DoubleResampleTask2(ImageResampler2 params, int startRow, int endRow, float scale, double[] srcData, double[] dstData) {
        this.params = Objects.requireNonNull(params);
        this.outRowStride = this.params.outWidth * this.params.channels;
        this.srcRowStride = this.params.sourceWidth * this.params.channels;
        this.kernelSize = this.params.kernelSize;
        this.kernel = this.params.kernel;
        this.srcWidth = this.params.sourceWidth;
        this.srcHeight = this.params.sourceHeight;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.srcData = srcData;
        this.dstData = dstData;
    }

    @Override
    public void run() {
        // Per-call scratch: in is the output point, inv the mapped source point and fwd the point
        // mapped back for the check.
        double[] in = new double[2];
        double[] inv = new double[2];
        double[] fwd = new double[2];
        double[] args = new double[3];
        int i;
        int index0;
        int col;
        int rowPix;
        int index1;
        double srcX;
        double srcY;
        int xPix;
        int yPix;
        double xDelta;
        double yDelta;
        int pixIndex0;
        int srcBaseIndex;
        double value0;
        double value1;
        double value2;
        double weight;
        double weight0;
        double weight1;
        double weight2;
        double factor0;
        double factor1;
        double factor2;
        int px;
        float[] kernelY;

        // Tap offsets relative to the kernel centre
        int [] offsets = new int[this.kernelSize];
        // Builds tap offsets around the centre index kernelRadius; kernelSize 3 with kernelRadius
        // 1 gives {-1, 0, 1}.
        offsets[params.kernelRadius] = 0;
        for (i = (params.kernelRadius - 1); i >= 0; i--) {
            offsets[i] = offsets[i+1] - 1;
        }
        for (i = (params.kernelRadius + 1); i < this.kernelSize; i++) {
            offsets[i] = offsets[i-1] + 1;
        }

        int[] offY = new int[this.kernelSize];
        int[] offX = new int[this.kernelSize];
        float[] kernelX = new float[this.kernelSize];
        kernelY = new float[this.kernelSize];

        // Built on every run; the forward mapping is used only when doVerify is set, and both
        // builders get the same args array.
        ForwardMapping imageTransformer2 = TransformationBuilder.buildForwardMapping(params.transformParams[0],
                params.transformName, params.forwardMatrix, args, false, false, 0., 0., 1.);
        InverseMapping imageTransformer = TransformationBuilder.buildInverseMapping(params.transformArgs[0],
                params.transformName, params.outputBounds, params.inverseMatrix, args);
        // Exact string equality decides whether the round-trip check runs.
        boolean doVerify = TransformationUtils.getTransformationType(params.transformParams[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");
        // Upper bounds for in-range source points once the margins are taken away; srcHeight 50
        // with margins[2] + margins[3] = 4 gives maxY 45.
        int maxX = (srcWidth - 1) - (params.margins[0] + params.margins[1]);
        int maxY = (srcHeight - 1) - (params.margins[2] + params.margins[3]);

        for (int j = this.startRow; j < this.endRow; j++) {
            // Interruption is polled only when the row index is a multiple of 1024, and
            // Thread.interrupted clears the flag when it reports it.
            if ((j & 1023) == 0 && Thread.interrupted()) {
                return;
            }
            index1 = j * this.outRowStride;
            // The output point is col and row scaled by pixelStep and shifted by xShift and
            // yShift; rowPix rounds the row to the nearest whole value for non-negative values.
            in[1] = (double) j * params.pixelStep + params.yShift;
            rowPix = (int) (in[1] + 0.5);

            for (col = 0; col < params.outWidth; col++, index1 += 3) {
                in[0] = (double) col * params.pixelStep + params.xShift;
                imageTransformer.apply(in, inv);
                srcX = inv[0] + params.leftMargin;
                srcY = inv[1] + params.topMargin;
                // Source points beyond the margin-adjusted bounds give zero in all three output
                // channels.
                if (srcX < params.leftMargin || srcX > maxX + params.leftMargin ||
                        srcY < params.topMargin || srcY > maxY + params.topMargin) {
                    dstData[index1] = 0.;
                    dstData[index1 + 1] = 0.;
                    dstData[index1 + 2] = 0.;
                } else {
                    if (doVerify) {
                        // Blank pixels whose source point does not map back onto them
                        index0 = (int) (in[0] + 0.5);
                        imageTransformer2.apply(inv, fwd);
                        // If the round trip lands on a different whole pixel than the one being
                        // filled, the output stays zero and the loop moves to the next column.
                        if (index0 != (int) (fwd[0] + 0.5) || rowPix != (int) (fwd[1] + 0.5)) {
                            dstData[index1] = 0.;
                            dstData[index1 + 1] = 0.;
                            dstData[index1 + 2] = 0.;
                            continue;
                        }
                    }

                    // Splits the source point into a whole pixel and a fractional part in [0, 1)
                    // used to pick kernel entries.
                    xPix = (int) srcX;
                    yPix = (int) srcY;
                    xDelta = srcX - xPix;
                    yDelta = srcY - yPix;
                    pixIndex0 = yPix * this.srcRowStride;
                    srcBaseIndex = xPix * 3;

                    // Each kernel lookup reads kernel[(int) ((index0 - yDelta) * scale)], so
                    // index0 3, yDelta 0.5 and scale 10 read kernel[25]. Row offsets are clamped
                    // to stay inside the image, so the bottom row repeats for taps below it.
                    for (index0 = 1; index0 < this.kernelSize; index0++) {
                        kernelY[index0] = (this.kernel[(int) (((index0 - yDelta) * scale))]);
                        i = pixIndex0 + Math.min(
                                Math.max(offsets[index0], -yPix), this.srcHeight - 1 - yPix)
                                * this.srcRowStride + srcBaseIndex;
                        offY[index0] = i;
                    }

                    // Column offsets are clamped the same way and then turned into array steps of
                    // three values per pixel.
                    for (index0 = 1; index0 < this.kernelSize; index0++) {
                        kernelX[index0] = (this.kernel[(int) (((index0 - xDelta) * scale))]);
                        i = (Math.min(Math.max(offsets[index0], -xPix), this.srcWidth - 1 - xPix)) * 3;
                        offX[index0] = i;
                    }

                    factor0 = 0.; weight0 = 0.;
                    factor1 = 0.; weight1 = 0.;
                    factor2 = 0.; weight2 = 0.;
                    // The weight product is formed in float and widened to double. Every tap adds
                    // to the channel sums, but only nonzero values add to that channel's weight.
                    for (index0 = 1; index0 < this.kernelSize; index0++) {
                        px = offY[index0];
                        weight = kernelY[index0];
                        for (i = 1; i < this.kernelSize; i++) {
                            pixIndex0 = px + offX[i];
                            value0 = srcData[pixIndex0];
                            value1 = srcData[pixIndex0 + 1];
                            value2 = srcData[pixIndex0 + 2];
                            double pixelWeight = kernelX[i] * weight;
                            factor0 += value0 * pixelWeight;
                            factor1 += value1 * pixelWeight;
                            factor2 += value2 * pixelWeight;
                            if (value0 != 0.) {
                                weight0 += pixelWeight;
                            }
                            if (value1 != 0.) {
                                weight1 += pixelWeight;
                            }
                            if (value2 != 0.) {
                                weight2 += pixelWeight;
                            }
                        }
                    }

                    // Normalising by the weight of nonzero taps lets zeros act as gaps: weights
                    // 0.25 and 0.75 over values 8 and 0 give 2 / 0.25 = 8. If no tap was nonzero
                    // the channel is 0.
                    if (weight0 == 0.) {
                        dstData[index1] = 0.;
                    } else {
                        value0 = factor0 / weight0;
                        // The value is clamped to [0, maxImageValue] with no rounding.
                        dstData[index1] = (value0 < 0. ? 0. : value0 > params.maxImageValue ? params.maxImageValue : value0);
                    }

                    if (weight1 == 0.) {
                        dstData[index1 + 1] = 0.;
                    } else {
                        value1 = factor1 / weight1;
                        dstData[index1 + 1] = (value1 < 0. ? 0. : value1 > params.maxImageValue ? params.maxImageValue : value1);
                    }

                    if (weight2 == 0.) {
                        dstData[index1 + 2] = 0.;
                    } else {
                        value2 = factor2 / weight2;
                        dstData[index1 + 2] = (value2 < 0. ? 0. : value2 > params.maxImageValue ? params.maxImageValue : value2);
                    }
                }
            }
        }
    }
}
