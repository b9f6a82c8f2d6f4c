/*
 * Resamples a band of rows of an interleaved three-byte-per-pixel image through a geometric
 * transformation, as a Runnable for a worker thread. The constructor copies sizes, strides and the
 * kernel table from the shared ImageResampler2 settings, and run reads the remaining settings from
 * params as it goes. Each output pixel is mapped back to a source point by an inverse mapping;
 * points outside the margin-limited area are blanked, and one transformation type also needs a
 * forward round trip. Surviving points are filtered with a separable kernel over an edge-clamped
 * neighbourhood, normalised by the weight of nonzero samples only. Only rows startRow to endRow -
 * 1 of dstBytes are written.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

class ByteResampleTask2 implements Runnable {
    final int startRow;
    final int endRow;
    final byte[] srcBytes;
    final byte[] dstBytes;
    /**
     * Multiplier that turns a tap's distance from the fractional source position into an index
     * into kernel.
     */
    final float scale;

    /**
     * Bytes per output row at three bytes per pixel, so a 640-pixel-wide output gives 1920.
     */
    final int outRowStride;
    final int srcRowStride;
    final int kernelSize;
    final float[] kernel;
    final int srcWidth;
    final int srcHeight;
    final ImageResampler2 params;

    /**
     * Sizes and strides are fixed here, while run keeps reading margins, shifts, step and
     * maxImageValue from params.
     */
    ByteResampleTask2(ImageResampler2 params, int startRow, int endRow, float scale, byte[] srcBytes, byte[] dstBytes) {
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
        this.srcBytes = srcBytes;
        this.dstBytes = dstBytes;
    }

    @Override
    public void run() {
        // Scratch buffers are local to run, so each call owns its own; in holds the output point,
        // inv its source point and fwd the round-trip result.
        double[] in = new double[2];
        double[] inv = new double[2];
        double[] fwd = new double[2];
        double[] args = new double[3];
        int i;
        int col;
        int ky;
        int kx;
        int rowPix;
        int colPix;
        int offset;
        int outIndex;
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
        float weight;
        float weight0;
        float weight1;
        float weight2;
        float factor0;
        float factor1;
        float factor2;
        int px;
        float[] kernelY;

        // Tap offsets relative to the kernel centre
        int [] offsets = new int[this.kernelSize];
        // The centre tap sits at kernelRadius and the others step away by one, so kernelSize 5
        // with kernelRadius 2 gives {-2, -1, 0, 1, 2}.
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

        // The forward mapping serves only the round-trip check below; both builders receive the
        // same args array.
        ForwardMapping imageTransformer2 = TransformationBuilder.buildForwardMapping(params.transformParams[0],
                params.transformName, params.forwardMatrix, args, false, false,
                0., 0., 1.);
        InverseMapping imageTransformer = TransformationBuilder.buildInverseMapping(params.transformArgs[0],
                params.transformName, params.outputBounds, params.inverseMatrix, args);
        // The round-trip check is on only when the transformation type string equals this exact
        // value.
        boolean doVerify = TransformationUtils.getTransformationType(params.transformParams[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");
        // Largest source offset left after removing the margins: srcWidth 100 with margins[0] +
        // margins[1] = 10 gives maxX 89.
        int maxX = (this.srcWidth - 1) - (params.margins[0] + params.margins[1]);
        int maxY = (srcHeight - 1) - (params.margins[2] + params.margins[3]);

        for (int j = this.startRow; j < this.endRow; j++) {
            // Interruption is polled only on rows whose index is a multiple of 1024, such as 0,
            // 1024 and 2048; Thread.interrupted also clears the flag.
            if ((j & 1023) == 0 && Thread.interrupted()) {
                return;
            }
            outIndex = j * this.outRowStride;
            // Output rows are scaled by pixelStep and shifted by yShift before mapping; rowPix
            // rounds that to the nearest whole row for non-negative values.
            in[1] = (double) j * params.pixelStep + params.yShift;
            rowPix = (int) (in[1] + 0.5);

            for (col = 0; col < params.outWidth; col++, outIndex += 3) {
                in[0] = (double) col * params.pixelStep + params.xShift;
                imageTransformer.apply(in, inv);
                srcX = inv[0] + params.leftMargin;
                srcY = inv[1] + params.topMargin;
                // A source point outside [leftMargin, maxX + leftMargin] across or [topMargin,
                // maxY + topMargin] down turns the output pixel black in all three channels.
                if (srcX < params.leftMargin || srcX > maxX + params.leftMargin ||
                        srcY < params.topMargin || srcY > maxY + params.topMargin) {
                    dstBytes[outIndex] = (byte) 0;
                    dstBytes[outIndex + 1] = (byte) 0;
                    dstBytes[outIndex + 2] = (byte) 0;
                } else {
                    if (doVerify) {
                        // Blank pixels whose source point does not map back onto them
                        colPix = (int) (in[0] + 0.5);
                        imageTransformer2.apply(inv, fwd);
                        // The mapped-back point must round to the same column and row as the
                        // output point, or the pixel is blanked and filtering is skipped.
                        if (colPix != (int) (fwd[0] + 0.5) || rowPix != (int) (fwd[1] + 0.5)) {
                            dstBytes[outIndex] = (byte) 0;
                            dstBytes[outIndex + 1] = (byte) 0;
                            dstBytes[outIndex + 2] = (byte) 0;
                            continue;
                        }
                    }

                    // For the non-negative coordinates reached here the cast is a floor, so xDelta
                    // and yDelta fall in [0, 1).
                    xPix = (int) srcX;
                    yPix = (int) srcY;
                    xDelta = srcX - xPix;
                    yDelta = srcY - yPix;
                    pixIndex0 = yPix * this.srcRowStride;
                    srcBaseIndex = xPix * 3;

                    // The kernel index grows with distance: ky 2, yDelta 0.25 and scale 100 read
                    // kernel[175]. Row offsets are clamped to the image, so with yPix 0 an offset
                    // of -2 becomes 0 and the top row repeats.
                    for (ky = 1; ky < this.kernelSize; ky++) {
                        kernelY[ky] = (this.kernel[(int) (((ky - yDelta) * scale))]);
                        offset = pixIndex0 + Math.min(
                                Math.max(offsets[ky], -yPix), this.srcHeight - 1 - yPix)
                                * this.srcRowStride + srcBaseIndex;
                        offY[ky] = offset;
                    }

                    // Columns are clamped the same way and scaled to bytes; with xPix at srcWidth
                    // - 1 every positive offset becomes 0, so the right edge column repeats.
                    for (ky = 1; ky < this.kernelSize; ky++) {
                        kernelX[ky] = (this.kernel[(int) (((ky - xDelta) * scale))]);
                        offset = (Math.min(Math.max(offsets[ky], -xPix), this.srcWidth - 1 - xPix)) * 3;
                        offX[ky] = offset;
                    }

                    factor0 = 0.0F; weight0 = 0.0F;
                    factor1 = 0.0F; weight1 = 0.0F;
                    factor2 = 0.0F; weight2 = 0.0F;
                    // Each tap's weight is its row kernel value times its column kernel value.
                    // Channel sums take every tap, but a channel's weight gathers only taps whose
                    // value in that channel is nonzero.
                    for (ky = 1; ky < this.kernelSize; ky++) {
                        px = offY[ky];
                        weight = kernelY[ky];
                        for (kx = 1; kx < this.kernelSize; kx++) {
                            pixIndex0 = px + offX[kx];
                            // Masking with 0xFF reads each signed byte as a value from 0 to 255.
                            value0 = srcBytes[pixIndex0] & 0xFF;
                            value1 = srcBytes[pixIndex0 + 1] & 0xFF;
                            value2 = srcBytes[pixIndex0 + 2] & 0xFF;
                            float pixelWeight = kernelX[kx] * weight;
                            factor0 += value0 * pixelWeight;
                            factor1 += value1 * pixelWeight;
                            factor2 += value2 * pixelWeight;
                            if (value0 != 0.0F) {
                                weight0 += pixelWeight;
                            }
                            if (value1 != 0.0F) {
                                weight1 += pixelWeight;
                            }
                            if (value2 != 0.0F) {
                                weight2 += pixelWeight;
                            }
                        }
                    }

                    // Dividing by the weight of nonzero taps treats zero samples as missing: two
                    // taps of weight 0.5 holding 100 and 0 give 50 / 0.5 = 100, not 50. A channel
                    // with no nonzero tap is written as 0.
                    if (weight0 == 0.0F) {
                        dstBytes[outIndex] = (byte) 0;
                    } else {
                        value0 = factor0 / weight0;
                        // The result is clamped to [0, maxImageValue] and truncated; the byte cast
                        // keeps the low eight bits, so 200 is stored as -56 and reads back as 200
                        // through & 0xFF.
                        dstBytes[outIndex] = (byte) (int) (value0 < 0.0F ? 0.0F : value0 > params.maxImageValue ? params.maxImageValue : value0);
                    }

                    if (weight1 == 0.0F) {
                        dstBytes[outIndex + 1] = (byte) 0;
                    } else {
                        value1 = factor1 / weight1;
                        dstBytes[outIndex + 1] = (byte) (int) (value1 < 0.0F ? 0.0F : value1 > params.maxImageValue ? params.maxImageValue : value1);
                    }

                    if (weight2 == 0.0F) {
                        dstBytes[outIndex + 2] = (byte) 0;
                    } else {
                        value2 = factor2 / weight2;
                        dstBytes[outIndex + 2] = (byte) (int) (value2 < 0.0F ? 0.0F : value2 > params.maxImageValue ? params.maxImageValue : value2);
                    }
                }
            }
        }
    }
}
