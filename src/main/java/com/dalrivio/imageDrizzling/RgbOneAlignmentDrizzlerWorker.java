/*
 * Drizzles one row range of the source image for RgbOneAlignmentDrizzler, mapping each input pixel
 * once through a single forward mapping shared by all channels. It skips pixels whose channels are
 * all zero and estimates the local derivatives of the mapping. It then spreads the pixel over a
 * subpixelCount by subpixelCount grid of sub-positions. At each sub-position that rounds into the
 * output, every non-zero channel adds the kernel weight times its value to the output and adds the
 * weight to the owner's shared weightSums.
 */
package com.dalrivio.imageDrizzling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

class RgbOneAlignmentDrizzlerWorker implements Runnable {
    final int startRow;
    final int endRow;
    final float[] inputData;
    final float[] outputData;
    final RgbOneAlignmentDrizzler owner;
    // Workers on neighbouring row ranges can drop onto the same output samples, so every sum is
    // added atomically.
    private static final VarHandle floatElement = MethodHandles.arrayElementVarHandle(float[].class);
    private static final VarHandle shortElement = MethodHandles.arrayElementVarHandle(short[].class);

    RgbOneAlignmentDrizzlerWorker(RgbOneAlignmentDrizzler owner, int startRow, int endRow,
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
        // Scratch buffers reused for each apply call; every worker has its own because workers run
        // concurrently.
        final double[] in2 = new double[2];
        final double[] out2 = new double[2];
        final double[] toWorkingRef = new double[3];
        // Built once from transforms[0]; the same mapping places all channels, so they stay
        // registered to each other.
        ForwardMapping fwd = TransformationBuilder.buildForwardMapping(
                owner.transforms[0], owner.projectionType, owner.distortionCoefficients, toWorkingRef, false, true,
                owner.scale, owner.offsetX, owner.offsetY);
        final int maxXi = owner.outputWidth - 1;
        final int maxYi = owner.outputHeight - 1;
        final float halfGridStep = (float)(owner.gridStart + 0.5 * owner.gridStep);
        final float[] subpixelOffsets = new float[owner.subpixelCount];
        for (int j = 0; j < owner.subpixelCount; j++) {
            // Centres each offset in its cell: gridStart -0.5 and gridStep 0.5 with 2 subpixels
            // give -0.25 and 0.25.
            subpixelOffsets[j] = (float)(j * owner.gridStep + halfGridStep);
        }
        float dxxCached = 0, dxyCached = 0, dyxCached = 0, dyyCached = 0;
        final int inRowStride = owner.inputWidth * owner.channels;
        final int outRowStride = owner.outputWidth * owner.channels;
        // Holds the current pixel's scaled channel values so they are read once and reused at
        // every sub-position.
        float[] chanVal = new float[owner.channels];
        for (int row = startRow; row < endRow; row++) {
            // Polls for interruption every 1024 rows. Thread.interrupted clears the flag, and
            // returning skips the rest of the range.
            if ((row & 0x3FF) == 0 && Thread.interrupted()) {
                return;
            }
            final int rowBase = inRowStride * row;
            // Reset per row and shared by all channels, since one mapping serves them all.
            int derivCountdown = 0;
            for (int col = 0; col < owner.inputWidth; col++) {
                int pixelIdx = col * owner.channels + rowBase;
                boolean allZero = true;
                for (int ch = 0; ch < owner.channels; ch++) {
                    float pixel = inputData[pixelIdx + ch] * owner.inverseLevel;
                    chanVal[ch] = pixel;
                    if (pixel != 0) allZero = false;
                }
                // A pixel is skipped only when every channel is zero; otherwise all channels
                // follow the same mapping.
                if (allZero) continue;
                in2[0] = col;
                in2[1] = row;
                fwd.apply(in2, out2);
                final float xOut = (float) out2[0];
                final float yOut = (float) out2[1];
                // the local derivatives are re-estimated every 32 non-empty pixels
                if (derivCountdown == 0) {
                    // Forward differences over one input column and one input row: dxx and dxy
                    // give the output step per column, dyx and dyy the output step per row.
                    in2[0] = col + 1;
                    in2[1] = row;
                    fwd.apply(in2, out2);
                    dxxCached = (float) out2[0] - xOut;
                    dxyCached = (float) out2[1] - yOut;
                    in2[0] = col;
                    in2[1] = row + 1;
                    fwd.apply(in2, out2);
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
                    // Linear estimate of where the sub-position (col + kx offset, row + ky offset)
                    // lands, built from the cached derivatives instead of a fresh apply call.
                    final float baseX = xOut + subPxFromIrow * dyx;
                    final float baseY = yOut + subPxFromIrow * dyy;
                    for (int kx = 0; kx < owner.subpixelCount; kx++) {
                        final float subPxFromIcol = subpixelOffsets[kx];
                        final float srcX = baseX + subPxFromIcol * dxx;
                        final float srcY = baseY + subPxFromIcol * dxy;
                        // Rounds to the nearest output pixel. Flooring keeps negative values
                        // negative, so srcY -0.7 becomes row -1.
                        final int xi = (int)Math.floor(srcX + 0.5);
                        final int yi = (int)Math.floor(srcY + 0.5);
                        // Drops that fall outside the output are discarded along with their
                        // weight.
                        if (xi < 0 || xi > maxXi || yi < 0 || yi > maxYi) continue;
                        final short kw = kernelData[kRowBase + kx];
                        // Index of channel 0 at the output pixel; channel ch is at outIdx + ch.
                        final int outIdx = yi * outRowStride + xi * owner.channels;
                        for (int ch = 0; ch < owner.channels; ch++) {
                            float pixel = chanVal[ch];
                            // Zero channels add no weight, so a dark channel does not lower its
                            // own mean at this output sample.
                            if (pixel != 0) {
                                floatElement.getAndAdd(outputData, outIdx + ch, kw * pixel);
                                shortElement.getAndAdd(owner.weightSums, outIdx + ch, kw);
                            }
                        }
                    }
                }
            }
        }
    }
}
