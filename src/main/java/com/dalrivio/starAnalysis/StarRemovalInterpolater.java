/*
 * Fills the star-masked pixels of a rectangular image region, working inward from the mask edges.
 * Each masked pixel gets a jittered median of nearby unmasked, low-valued samples. The constructor
 * clamps the rectangle and takes two copies of the mask. interpolateStars then runs passes with a
 * growing kernel until a pass fills nothing, and returns the rectangle, the filled planes and the
 * original mask. Within a pass the mask is read as it stood at the pass start, so a filled pixel
 * becomes a source only in the next pass. doInBackground runs the passes on the worker thread, and
 * done reports the outcome and drops the arrays.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.statistics.GaussianUtils;
import com.dalrivio.statistics.Statistics;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Replaces star-covered preview pixels with samples outside the star mask.
 *
 */
public class StarRemovalInterpolater extends SwingWorker {

    /**
     * Kernel width for the current pass: ceil(2 * currentRadius), raised to the next odd number,
     * so radius 2 gives 5 and radius 3 gives 7. kernelHalf is its centre index.
     */
    private int kernelSize;
    private int kernelHalf;
    /**
     * Search radius: 2, 3 and 4 for the first three passes, then one more for each later pass,
     * capped at 20.
     */
    private float currentRadius;
    private boolean changed;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * One row per kernel slot: element 0 holds the image column and element 1 the image row, each
     * clamped to the image edges.
     */
    private int[][] positions;
    /**
     * Starts as a copy of the mask, and each pixel is cleared here when it is filled; it becomes
     * the mask for the next pass.
     */
    private byte[][] remainingMask;
    /**
     * Image values per band, indexed [band][y - minY + 4][x - minX + 4], so there is a four-pixel
     * margin around the working rectangle; the masks use the same layout. Filled values are
     * written here in place.
     */
    private float[][][] planes;
    private byte[][] mask;
    /**
     * Untouched copy of the incoming mask, handed back with the result.
     */
    private byte[][] maskCopy;
    /**
     * Samples are accepted below baseLevel plus a multiple of sigma; the multiple starts at 1 and
     * widens one sigma at a time.
     */
    private float baseLevel;
    private float sigma;
    final StarReducer owner;

    public StarRemovalInterpolater(StarReducer owner, int minx, int maxx, int miny, int maxy, float[][][] planes, byte[][] maskIn, float baseLevel, float sigma) {
        super();
        this.owner = Objects.requireNonNull(owner);

        this.minX = minx;
        this.maxX = maxx;
        this.minY = miny;
        this.maxY = maxy;

        // Keep the working rectangle at least four pixels inside the image.
        if (minX < 4) {
            minX = 4;
        }
        if (minY < 4) {
            minY = 4;
        }
        // The scan loops treat maxX and maxY as exclusive, so with this clamp the last column
        // visited is width - 6.
        if (maxX > (owner.state.width - 5)) {
            maxX = owner.state.width - 5;
        }
        if (maxY > (owner.state.height - 5)) {
            maxY = owner.state.height - 5;
        }

        this.planes = planes;

        mask = maskIn;

        this.baseLevel = baseLevel;
        this.sigma = sigma;

        // Both copies are taken after the clamp. remainingMask tracks the filling, while maskCopy
        // keeps the mask as it arrived.
        this.remainingMask = MatrixUtils2.copyByteArray2D(mask);
        maskCopy = MatrixUtils2.copyByteArray2D(mask);
    }

    protected Object[] interpolateStars() {

        float a;
        changed = true;
        float lowLimit;
        int x, y, b, n, tx, ty;
        float[] values;
        n = 0;
        int lowerLimit;
        int pass = 0;

        lowLimit = baseLevel + 2 * sigma;

        // Passes repeat until one fills nothing. The loop must end because filled pixels are never
        // marked again.
        while (changed) {
            // The sigma multiplier restarts at 1 for each pixel and band.
            float sigmaMultiplier = 1.0f;

            // Pass 0 uses radius 2 and needs 3 samples, pass 1 radius 3 and 4 samples, pass 2
            // radius 4 and 6 samples. Later passes add one to the radius and need 2r - 2, e.g.
            // radius 5 needs 8. Once the radius is capped, each later pass first computes 21, so
            // lowerLimit stays 40.
            if (pass == 0) {
                currentRadius = 2;
                lowerLimit = 3;
            } else if (pass == 1) {
                currentRadius = 3;
                lowerLimit = 4;
            } else if (pass == 2) {
                currentRadius = 4;
                lowerLimit = 6;
            } else {
                currentRadius += 1.0f;

                lowerLimit = (int) (currentRadius * 2 - 2);
            }

            if (currentRadius >= 20) {

                currentRadius = 20;
            }

            this.kernelSize = (int) Math.ceil(currentRadius * 2);

            if ((this.kernelSize & 1) == 0) {
                this.kernelSize += 1;

            }
            kernelHalf = (kernelSize - 1) / 2;

            if (isCancelled()) {
                return null;
            }

            // Cleared here and set again by any fill, so it records whether this pass changed a
            // pixel.
            changed = false;

            // Reallocated each pass because kernelSize grows.
            positions = new int[kernelSize][2];

            // Process masked pixels that have four unmasked pixels in a row on at least one side.
            n = 0;
            float v1;
            for (y = minY; y < maxY; y++) {

                for (x = minX; x < maxX; x++) {

                    if (mask[y - minY + 4][x - minX + 4] == 1) {
                        // A masked pixel qualifies when the four pixels directly left, right,
                        // above or below it are all unmasked in the pass-start mask. For example,
                        // unmasked values at x-1 through x-4 are enough even if every other
                        // neighbour is masked.
                        if ((mask[((y - minY + 4)) * 1][(x - minX + 4) - 1] != 1 && mask[((y - minY + 4)) * 1][(x - minX + 4) - 2] != 1
                                && mask[((y - minY + 4)) * 1][(x - minX + 4) - 3] != 1 && mask[((y - minY + 4)) * 1][(x - minX + 4) - 4] != 1)
                                || (mask[((y - minY + 4)) * 1][(x - minX + 4) + 1] != 1 && mask[((y - minY + 4)) * 1][(x - minX + 4) + 2] != 1
                                && mask[((y - minY + 4)) * 1][(x - minX + 4) + 3] != 1 && mask[((y - minY + 4)) * 1][(x - minX + 4) + 4] != 1)
                                || (mask[(((y - minY + 4) - 1)) * 1][(x - minX + 4)] != 1 && mask[(((y - minY + 4) - 2)) * 1][(x - minX + 4)] != 1
                                && mask[(((y - minY + 4) - 3)) * 1][(x - minX + 4)] != 1 && mask[(((y - minY + 4) - 4)) * 1][(x - minX + 4)] != 1)
                                || (mask[(((y - minY + 4) + 1)) * 1][(x - minX + 4)] != 1 && mask[(((y - minY + 4) + 2)) * 1][(x - minX + 4)] != 1
                                && mask[(((y - minY + 4) + 3)) * 1][(x - minX + 4)] != 1 && mask[(((y - minY + 4) + 4)) * 1][(x - minX + 4)] != 1)) {

                            // Build the kernel's column and row coordinates, clamped to the image

                            positions[kernelHalf][0] = x;
                            // Coordinates step outward from the centre pixel. Clamping repeats the
                            // edge coordinate, so near an edge the same column can fill several
                            // slots.
                            for (int i = kernelHalf - 1; i >= 0; i--) {
                                positions[i][0] = positions[i + 1][0] - 1;
                                if (positions[i][0] < 0) {
                                    positions[i][0] = 0;
                                }
                            }
                            for (int i = kernelHalf + 1; i < kernelSize; i++) {
                                positions[i][0] = positions[i - 1][0] + 1;
                                if (positions[i][0] > (owner.state.width - 1)) {
                                    positions[i][0] = owner.state.width - 1;
                                }
                            }

                            positions[kernelHalf][1] = y;
                            for (int i = kernelHalf - 1; i >= 0; i--) {
                                positions[i][1] = positions[i + 1][1] - 1;
                                if (positions[i][1] < 0) {
                                    positions[i][1] = 0;
                                }
                            }
                            for (int i = kernelHalf + 1; i < kernelSize; i++) {
                                positions[i][1] = positions[i - 1][1] + 1;
                                if (positions[i][1] > (owner.state.height - 1)) {
                                    positions[i][1] = owner.state.height - 1;
                                }
                            }

                            for (b = 0; b < owner.state.bandCount; b++) {

                                // For each band, the acceptance ceiling rises from baseLevel +
                                // sigma one sigma at a time, until at least lowerLimit unmasked
                                // kernel pixels fall below it or the multiplier reaches 8.
                                sigmaMultiplier = 1.0f;
                                boolean loop = true;
                                while (loop) {

                                    lowLimit = baseLevel + sigmaMultiplier * sigma;
                                    n = 0;
                                    for (ty = 0; ty < kernelSize; ty++) {
                                        for (tx = 0; tx < kernelSize; tx++) {
                                            v1 = planes[b][(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4];
                                            if (mask[(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4] != 1 && v1 < lowLimit) {

                                                n++;

                                            }
                                        }
                                    }

                                    // make sure that there are enough points
                                    if (sigmaMultiplier >= 8.0f || n >= lowerLimit) {
                                        loop = false;
                                        // At eight sigma the ceiling becomes Float.MAX_VALUE and n
                                        // is recounted, so every unmasked kernel pixel below that
                                        // value is taken.
                                        if (sigmaMultiplier >= 8) {
                                            n = 0;
                                            lowLimit = Float.MAX_VALUE;
                                            for (ty = 0; ty < kernelSize; ty++) {
                                                for (tx = 0; tx < kernelSize; tx++) {
                                                    v1 = planes[b][(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4];
                                                    if (mask[(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4] != 1) {
                                                        if (v1 < lowLimit) {

                                                            n++;

                                                        }

                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        sigmaMultiplier += 1.0f;
                                    }
                                }

                                // values is sized from the final count, and the refill below uses
                                // the same mask and ceiling test, so it fills exactly n slots.
                                values = new float[n];
                                n = 0;
                                for (ty = 0; ty < kernelSize; ty++) {
                                    for (tx = 0; tx < kernelSize; tx++) {
                                        v1 = planes[b][(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4];
                                        if (mask[(positions[ty][1] - minY + 4) * 1][positions[tx][0] - minX + 4] != 1) {
                                            if (v1 < lowLimit) {

                                                values[n] = (v1);

                                                n++;

                                            }
                                        }
                                    }
                                }

                                // Jitter the median then clamp to range.
                                a = GaussianUtils.jitterClamped(Statistics.median(values, false),
                                        owner.state.cachedPsf[b],
                                        owner.maxSample, 0);

                                // Update the working image, and update the mask
                                planes[b][(y - minY + 4) * 1][(x - minX + 4)] = (a);

                            }

                            // Cleared only in remainingMask, so later pixels in this pass still
                            // see this one as masked. It is neither a sample source nor part of
                            // their four-in-a-row test until the next pass.
                            remainingMask[(y - minY + 4) * 1][(x - minX + 4)] = 0;
                            changed = true;

                        }
                    }

                }
                // Cancellation is checked after each row so a long pass can stop early; returning
                // null yields no result.
                if (isCancelled()) {
                    return null;
                }
            }

            // run another pass only if this one changed a pixel
            if (changed) {
                changed = true;
            } else {
                changed = false;
            }

            if (isCancelled()) {
                return null;
            }

            mask = null;
            // The next pass reads a mask with every pixel filled so far cleared, which lets the
            // fill advance inward.
            mask = MatrixUtils2.copyByteArray2D(remainingMask);

            pass++;
        }

        mask = null;
        remainingMask = null;
        positions = null;

        // Result Import to image
        Object[] rs = new Object[6];
        // Result layout: indices 0 to 3 hold the clamped minX, maxX, minY and maxY, index 4 the
        // filled planes and index 5 the original mask.
        rs[0] = minX;
        rs[1] = maxX;
        rs[2] = minY;
        rs[3] = maxY;
        rs[4] = planes;
        rs[5] = maskCopy;
        // The worker's own references are dropped; the caller receives these arrays through the
        // result.
        planes = null;
        maskCopy = null;

        return rs;

    }

    @Override
    public void done() {
        try {
            // Report how the worker ended.
            get();
        } catch (InterruptedException | CancellationException ignore) {
            // Interruption and cancellation are reported with the same message.
            ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarRemovalInterpolater was cancelled!");

        } catch (ExecutionException e) {
            ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarRemovalInterpolater encountered an Execution Exception!!!");
        }

        // Releases the working arrays whatever the outcome, after get() has returned or thrown.
        mask = null;
        remainingMask = null;
        positions = null;
        maskCopy = null;
        planes = null;

    }

    @Override
    protected Object doInBackground() {
        // Runs on the worker thread; its return value is what get() yields in done.
        return interpolateStars();

    }

}
