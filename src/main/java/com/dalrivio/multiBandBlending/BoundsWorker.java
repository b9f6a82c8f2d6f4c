/*
 * Scans a half-open row range of a pixel-interleaved float sample array. Each pixel with any band
 * above zero is marked 100 in the shared mask, and the smallest and largest x and y of those
 * pixels are folded into the builder's bound atomics. Bounds are tracked in locals and merged once
 * per worker with compare-and-set loops, so threads touch the shared atomics only at the end.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

class BoundsWorker implements Runnable {
    private final int startRow;
    private final int endRow;

    // Shared, uncloned float sample array
    private final float[] samples;
    final BlendMaskBuilder owner;


    public BoundsWorker(BlendMaskBuilder owner, int startRow, int endRow, final float[] samples) {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
        this.samples = samples;
    }

    @Override
    public void run() {
        final int width1 = owner.width;
        final int pixelStride = owner.numBands;
        // Index math treats rows as following each other with no padding: pixel (x,y) band b is at
        // y*width*numBands + x*numBands + b; e.g. width 4, 3 bands, pixel (2,1) starts at 12 + 6 =
        // 18.
        final int scanlineStride = width1 * pixelStride;

        // Sentinels mean nothing has been found yet; the first hit sets all four locals at once.
        int localMinX = Integer.MAX_VALUE;
        int localMaxX = Integer.MIN_VALUE;
        int localMinY = Integer.MAX_VALUE;
        int localMaxY = Integer.MIN_VALUE;

        for (int y = startRow; y < endRow; y++) {
            final int row = y * width1;
            final int rowBase = y * scanlineStride;

            for (int x = 0; x < width1; x++) {
                final int localIdx = row + x;
                // Offset of this pixel's first band
                // in the interleaved float array
                final int sampleOffset
                        = rowBase + (x * pixelStride);

                // Check if ANY band has nonzero value
                boolean hasData = false;
                // Only strictly positive samples count, so zero, negative and NaN samples leave
                // the pixel unmarked.
                for (int b = 0; b < pixelStride; b++) {
                    if (samples[sampleOffset + b] > 0) {
                        hasData = true;
                        break;
                    }
                }
                if (hasData) {
                    // Workers own disjoint rows, so these mask writes never overlap between
                    // threads.
                    owner.mask[localIdx] = 100;

                    if (x < localMinX) {
                        localMinX = x;
                    }
                    if (x > localMaxX) {
                        localMaxX = x;
                    }
                    if (y < localMinY) {
                        localMinY = y;
                    }
                    if (y > localMaxY) {
                        localMaxY = y;
                    }
                }
            }
        }
        // Merge local bounds into global atomics
        // Only update if this thread found something
        if (localMinX != Integer.MAX_VALUE) {
            // Since all four locals are set together, testing localMinX alone tells whether this
            // slice had data; merge order between threads does not change the final extremes.
            atomicMin(owner.foundMinX, localMinX);
            atomicMax(owner.foundMaxX, localMaxX);
            atomicMin(owner.foundMinY, localMinY);
            atomicMax(owner.foundMaxY, localMaxY);
        }
    }

    // Atomic update: only write if current
    // value is "worse" than candidate
    private static void atomicMin(final AtomicInteger target, final int candidate) {
        int current;
        // Retries when another thread changed the value between get and compareAndSet, and stops
        // as soon as the stored value is already as small as the candidate.
        do {
            current = target.get();
            if (candidate >= current) {
                return;  // no update needed
            }
        } while (!target.compareAndSet(current, candidate));
    }

    /**
     * Mirror of atomicMin: the stored value only ever grows.
     */
    private static void atomicMax(final AtomicInteger target, final int candidate) {
        int current;
        do {
            current = target.get();
            if (candidate <= current) {
                return;
            }
        } while (!target.compareAndSet(current, candidate));
    }
}
