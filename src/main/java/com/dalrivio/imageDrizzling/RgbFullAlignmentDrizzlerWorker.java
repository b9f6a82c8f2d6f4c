/*
 * Drizzles one row range of the source image for RgbFullAlignmentDrizzler, handling each channel
 * on its own with that channel's forward mapping. For every non-zero sample it maps the pixel into
 * the output grid and estimates how one input step moves there. It then spreads the sample over a
 * subpixelCount by subpixelCount grid of sub-positions. Each sub-position is rounded to an output
 * pixel, which receives the kernel weight times the sample. The weight itself goes into the
 * owner's shared weightSums for the later normalization.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

class RgbFullAlignmentDrizzlerWorker implements Runnable {
    final int startRow;
    final int endRow;
    final float[] inputData;
    final float[] outputData;
    final RgbFullAlignmentDrizzler owner;
    // Workers on neighbouring row ranges can drop onto the same output samples, so every sum is
    // added atomically.
    private static final VarHandle floatElement = MethodHandles.arrayElementVarHandle(float[].class);
    private static final VarHandle shortElement = MethodHandles.arrayElementVarHandle(short[].class);

    RgbFullAlignmentDrizzlerWorker(RgbFullAlignmentDrizzler owner, int startRow, int endRow,
                  float[] inputData, float[] outputData) {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.inputData = inputData;
        this.outputData = outputData;
    }

    @Override
    public void run() {
        // These scratch buffers are reused for every apply call and are kept per worker because
        // workers run concurrently.
        final double[] in2 = new double[2];
        final double[] out2 = new double[2];
        final double[] toWorkingRef = new double[3];
        // Built per worker and per channel, so each channel can be aligned differently.
        ForwardMapping[] fwdPerChannel = new ForwardMapping[owner.channels];
        for (int img = 0; img < owner.channels; img++) {
            fwdPerChannel[img] = TransformationBuilder.buildForwardMapping(
                    owner.transforms[img], owner.projectionType, owner.distortionCoefficients, toWorkingRef, false, true,
                    owner.scale, owner.offsetX, owner.offsetY);
        }
        final int maxXi = owner.outputWidth - 1;
        final int maxYi = owner.outputHeight - 1;
        final float halfGridStep = (float)(owner.gridStart + 0.5 * owner.gridStep);
        final float[] subpixelOffsets = new float[owner.subpixelCount];
        for (int j = 0; j < owner.subpixelCount; j++) {
            // Places each offset at the centre of its grid cell. With gridStart -0.5, gridStep
            // 0.25 and 4 subpixels, the offsets are -0.375, -0.125, 0.125 and 0.375.
            subpixelOffsets[j] = (float)(j * owner.gridStep + halfGridStep);
        }
        float dxxCached = 0, dxyCached = 0, dyxCached = 0, dyyCached = 0;
        final int inRowStride = owner.inputWidth * owner.channels;
        final int outRowStride = owner.outputWidth * owner.channels;
        for (int row = startRow; row < endRow; row++) {
            // Checks for interruption only on rows divisible by 1024. Thread.interrupted clears
            // the flag, and returning leaves the remaining rows of the range undrizzled.
            if ((row & 0x3FF) == 0 && Thread.interrupted()) {
                return;
            }
            final int rowBase = inRowStride * row;
            for (int ch = 0; ch < owner.channels; ch++) {
                // Reset for each row and channel, so the first non-empty pixel of each gets fresh
                // derivatives.
                int derivCountdown = 0;
                for (int col = 0; col < owner.inputWidth; col++) {
                    int pixelIdx = col * owner.channels + rowBase;
                    float pixel = inputData[pixelIdx + ch] * owner.inverseLevel;
                    // Zero samples add neither value nor weight, so they do not pull output means
                    // down.
                    if (pixel == 0) continue;
                    in2[0] = col;
                    in2[1] = row;
                    fwdPerChannel[ch].apply(in2, out2);
                    final float xOut = (float) out2[0];
                    final float yOut = (float) out2[1];
                    // the local derivatives are re-estimated every 32 non-empty pixels
                    if (derivCountdown == 0) {
                        // Forward differences over one input column and one input row give the
                        // local Jacobian: dxx and dxy for a column step, dyx and dyy for a row
                        // step.
                        in2[0] = col + 1;
                        in2[1] = row;
                        fwdPerChannel[ch].apply(in2, out2);
                        dxxCached = (float) out2[0] - xOut;
                        dxyCached = (float) out2[1] - yOut;
                        in2[0] = col;
                        in2[1] = row + 1;
                        fwdPerChannel[ch].apply(in2, out2);
                        dyxCached = (float) out2[0] - xOut;
                        dyyCached = (float) out2[1] - yOut;
                        derivCountdown = 32;
                    }
                    derivCountdown--;
                    final float dxx = dxxCached;
                    final float dxy = dxyCached;
                    final float dyx = dyxCached;
                    final float dyy = dyyCached;
                    for (int ky = 0; ky < owner.subpixelCount; ky++) {
                        int kRowBase = ky * owner.subpixelCount;
                        short[] kernelData = owner.kernel;
                        final float subPxFromIrow = subpixelOffsets[ky];
                        // Approximates the mapping of the offset position (col + kx offset, row +
                        // ky offset) linearly from xOut, yOut and the cached derivatives, instead
                        // of calling apply per sub-position.
                        final float baseX = xOut + subPxFromIrow * dyx;
                        final float baseY = yOut + subPxFromIrow * dyy;
                        for (int kx = 0; kx < owner.subpixelCount; kx++) {
                            final float subPxFromIcol = subpixelOffsets[kx];
                            final float srcX = baseX + subPxFromIcol * dxx;
                            final float srcY = baseY + subPxFromIcol * dxy;
                            // Rounds to the nearest output pixel. Flooring keeps negatives below
                            // zero, so srcX -0.7 becomes floor(-0.2) = -1 and is dropped.
                            final int xi = (int)Math.floor(srcX + 0.5);
                            final int yi = (int)Math.floor(srcY + 0.5);
                            // Sub-positions that land outside the output are dropped together with
                            // their weight, so edge pixels simply get fewer drops.
                            if (xi < 0 || xi > maxXi || yi < 0 || yi > maxYi) continue;
                            final short kw = kernelData[kRowBase + kx];
                            // Uses the same interleaved layout as the input, but over the output
                            // width.
                            final int outIdx = yi * outRowStride + xi * owner.channels + ch;
                            // Adds the weighted sample here and the bare weight to weightSums, so
                            // the later division yields their ratio.
                            floatElement.getAndAdd(outputData, outIdx, kw * pixel);
                            shortElement.getAndAdd(owner.weightSums, outIdx, kw);
                        }
                    }
                }
            }
        }
    }
}
