/*
 * Resamples a band of rows of an interleaved three-float-per-pixel image through a geometric
 * transformation, as a Runnable for a worker thread. The constructor copies sizes, strides and the
 * kernel table from the shared ImageResampler2 settings; run reads margins, shifts and step from
 * params directly. For each output pixel in rows startRow to endRow - 1, an inverse mapping gives
 * a source point, which is blanked when out of bounds or, for one transformation type, when a
 * forward mapping fails to return to the same pixel. Other points are filtered by a separable
 * kernel over an edge-clamped neighbourhood and divided by the weight of their nonzero samples.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

class FloatResampleTask implements Runnable {
    final int startRow;
    final int endRow;
    final float[] srcData;
    final float[] dstData;
    /**
     * Converts a tap's distance from the fractional source position into an index into kernel.
     */
    final float scale;

    /**
     * Floats per output row, three per pixel: an output 1000 pixels wide gives 3000.
     */
    final int outRowStride;
    final int srcRowStride;
    final int kernelSize;
    final float[] kernel;
    final int srcWidth;
    final int srcHeight;
    final ImageResampler2 params;

    /**
     * Sizes and strides are fixed here, while run keeps reading the remaining settings from
     * params.
     */
    FloatResampleTask(ImageResampler2 params, int startRow, int endRow, float scale, float[] srcData, float[] dstData) {
        this.params = Objects.requireNonNull(params);
        this.outRowStride = this.params.outWidth * 3;
        this.srcRowStride = this.params.sourceWidth * 3;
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
        // Scratch arrays belong to this call of run: in for the output point, inv for the source
        // point, fwd for the check's result.
        double[] in = new double[2];
        double[] inv = new double[2];
        double[] fwd = new double[2];
        double[] args = new double[3];
        int i;
        int index0;
        int index;
        int rowPix;
        int offset;
        int kx;
        double srcX;
        double srcY;
        int xPix;
        int yPix;
        double xDelta;
        double yDelta;
        int pixIndex0;
        int srcBaseIndex;
        float value0;
        float value1;
        float value2;
        float rowWeight;
        float weight0;
        float weight1;
        float weight2;
        float factor0;
        float factor1;
        float factor2;
        int px;

        // Tap offsets relative to the kernel centre
        int [] offsets = new int[this.kernelSize];
        // Offsets run from -kernelRadius up, with 0 at index kernelRadius; kernelSize 7 with
        // kernelRadius 3 gives {-3, -2, -1, 0, 1, 2, 3}.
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
        float[] kernelY = new float[this.kernelSize];

        // Both mappings are built afresh on each run from the same settings and the same args
        // array; only the round-trip check uses the forward one.
        ForwardMapping imageTransformer2 = TransformationBuilder.buildForwardMapping(params.transformParams[0],
                params.transformName, params.forwardMatrix, args, false, false,
                0., 0., 1.);
        InverseMapping imageTransformer = TransformationBuilder.buildInverseMapping(params.transformArgs[0],
                params.transformName, params.outputBounds, params.inverseMatrix, args);
        // The round-trip check applies only when the type string equals this value exactly.
        boolean doVerify = TransformationUtils.getTransformationType(params.transformParams[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");
        // With srcWidth 200 and margins[0] + margins[1] = 0, maxX is 199, the last column.
        int maxX = (this.srcWidth - 1) - (params.margins[0] + params.margins[1]);
        int maxY = (srcHeight - 1) - (params.margins[2] + params.margins[3]);

        for (int j = this.startRow; j < this.endRow; j++) {
            // Interrupt status is read only on rows that are multiples of 1024, and reading it
            // with Thread.interrupted resets it.
            if ((j & 1023) == 0 && Thread.interrupted()) {
                return;
            }
            index0 = j * this.outRowStride;
            // rowPix rounds the unmapped output row to the nearest whole value for non-negative
            // values, for comparison in the round-trip check.
            in[1] = (double) j * params.pixelStep + params.yShift;
            rowPix = (int) (in[1] + 0.5);

            for (i = 0; i < params.outWidth; i++, index0 += 3) {
                in[0] = (double) i * params.pixelStep + params.xShift;
                imageTransformer.apply(in, inv);
                srcX = inv[0] + params.leftMargin;
                srcY = inv[1] + params.topMargin;
                // An out-of-bounds source point sets all three output channels to 0.
                if (srcX < params.leftMargin || srcX > maxX + params.leftMargin ||
                        srcY < params.topMargin || srcY > maxY + params.topMargin) {
                    dstData[index0] = 0.0F;
                    dstData[index0 + 1] = 0.0F;
                    dstData[index0 + 2] = 0.0F;
                } else {
                    if (doVerify) {
                        // Blank pixels whose source point does not map back onto them
                        index = (int) (in[0] + 0.5);
                        imageTransformer2.apply(inv, fwd);
                        // A point that does not map back to the same rounded column and row is
                        // zeroed and filtering is skipped.
                        if (index != (int) (fwd[0] + 0.5) || rowPix != (int) (fwd[1] + 0.5)) {
                            dstData[index0] = 0.0F;
                            dstData[index0 + 1] = 0.0F;
                            dstData[index0 + 2] = 0.0F;
                            continue;
                        }
                    }

                    // Whole source pixel and its fractional remainder, which lies in [0, 1) for
                    // the non-negative coordinates reached here.
                    xPix = (int) srcX;
                    yPix = (int) srcY;
                    xDelta = srcX - xPix;
                    yDelta = srcY - yPix;
                    pixIndex0 = yPix * this.srcRowStride;
                    srcBaseIndex = xPix * 3;

                    // The kernel entry is picked by (index - yDelta) * scale truncated: index 1,
                    // yDelta 0.2 and scale 50 read kernel[40]. Row offsets are clamped so taps
                    // past the top or bottom edge reuse the edge row.
                    for (index = 1; index < this.kernelSize; index++) {
                        kernelY[index] = (this.kernel[(int) (((index - yDelta) * scale))]);
                        offset = pixIndex0 + Math.min(
                                Math.max(offsets[index], -yPix), this.srcHeight - 1 - yPix)
                                * this.srcRowStride + srcBaseIndex;
                        offY[index] = offset;
                    }

                    // Column offsets are clamped to the image width and multiplied by three floats
                    // per pixel.
                    for (index = 1; index < this.kernelSize; index++) {
                        kernelX[index] = (this.kernel[(int) (((index - xDelta) * scale))]);
                        offset = (Math.min(Math.max(offsets[index], -xPix), this.srcWidth - 1 - xPix)) * 3;
                        offX[index] = offset;
                    }

                    factor0 = 0.0F; weight0 = 0.0F;
                    factor1 = 0.0F; weight1 = 0.0F;
                    factor2 = 0.0F; weight2 = 0.0F;
                    // Each tap's weight is the product of its row and column kernel values. All
                    // taps feed the channel sums, but zero values are left out of that channel's
                    // weight.
                    for (index = 1; index < this.kernelSize; index++) {
                        px = offY[index];
                        rowWeight = kernelY[index];
                        for (kx = 1; kx < this.kernelSize; kx++) {
                            pixIndex0 = px + offX[kx];
                            value0 = srcData[pixIndex0];
                            value1 = srcData[pixIndex0 + 1];
                            value2 = srcData[pixIndex0 + 2];
                            float weight = kernelX[kx] * rowWeight;
                            factor0 += value0 * weight;
                            factor1 += value1 * weight;
                            factor2 += value2 * weight;
                            if (value0 != 0.0F) {
                                weight0 += weight;
                            }
                            if (value1 != 0.0F) {
                                weight1 += weight;
                            }
                            if (value2 != 0.0F) {
                                weight2 += weight;
                            }
                        }
                    }

                    // A channel whose taps were all zero is written as 0; otherwise zeros count as
                    // missing, so weights 0.6 and 0.4 over values 5 and 0 give 3 / 0.6 = 5.
                    if (weight0 == 0.0F) {
                        dstData[index0] = 0.0F;
                    } else {
                        value0 = factor0 / weight0;
                        // The normalised value is clamped to [0, maxImageValue].
                        dstData[index0] = (value0 < 0.0F ? 0.0F : value0 > params.maxImageValue ? params.maxImageValue : value0);
                    }

                    if (weight1 == 0.0F) {
                        dstData[index0 + 1] = 0.0F;
                    } else {
                        value1 = factor1 / weight1;
                        dstData[index0 + 1] = (value1 < 0.0F ? 0.0F : value1 > params.maxImageValue ? params.maxImageValue : value1);
                    }

                    if (weight2 == 0.0F) {
                        dstData[index0 + 2] = 0.0F;
                    } else {
                        value2 = factor2 / weight2;
                        dstData[index0 + 2] = (value2 < 0.0F ? 0.0F : value2 > params.maxImageValue ? params.maxImageValue : value2);
                    }
                }
            }
        }
    }
}
