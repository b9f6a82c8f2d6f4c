/*
 * General-raster form of the bounds pass. For each band and each row of its half-open slice, it
 * reads one row of samples with getSamples, sets the mask to 100 where a sample is above zero, and
 * widens the builder's bound atomics with that pixel's coordinates.
 */
package com.dalrivio.multiBandBlending;

import java.awt.image.WritableRaster;
import java.util.Objects;

class MaskBuildWorker implements Runnable {
    private final int startRow;
    private final int endRow;
    private final WritableRaster raster;
    final BlendMaskBuilder owner;


    public MaskBuildWorker(BlendMaskBuilder owner,  final int startRow, final int endRow, final WritableRaster raster) {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
        this.raster = raster;
    }

    @Override
    public void run() {
        // One row buffer, reused for every row and band of the slice.
        final float[] tSample = new float[owner.width];
        int row0;
        for (int b = 0; b < owner.numBands; b++) {
            for (int y = startRow; y < endRow; y++) {
                row0 = y * owner.width;
                raster.getSamples(0, y, owner.width, 1, b, tSample);
                for (int x = 0; x < owner.width; x++) {
                    final int localIdx = row0 + x;
                    if (tSample[x] > 0) {
                        // thread safe update
                        owner.foundMinX.accumulateAndGet(x, Math::min);
                        owner.foundMaxX.accumulateAndGet(x, Math::max);
                        owner.foundMinY.accumulateAndGet(y, Math::min);
                        owner.foundMaxY.accumulateAndGet(y, Math::max);
                        // A pixel found in several bands is written 100 each time, which leaves
                        // the same result.
                        owner.mask[localIdx] = (short) 100;
                    }
                }
            }
        }
    }
}
