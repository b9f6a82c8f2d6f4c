package com.dalrivio.starAnalysis;

import com.dalrivio.statistics.RasterRegions;
import com.dalrivio.statistics.Statistics;

/**
 * Per-pixel windowed background subtraction for the border pixels.
 *
 * <pre>
 *  for each pixel (x, y) within the border margin:
 *      1. copy the clipped (2*hl+1)² neighbourhood from source
 *      2. compute the local background value of that neighbourhood
 *      3. diff[x] = input[x] - background[x]
 * </pre>
 *
 * <p>Each task owns a scratch buffer.
 */
class BackgroundSubtractTask implements Runnable {
    private final float[] input, output, source;
    private final int width, height;

    /**
     * @param input    array to read from
     * @param output   difference array to write to (preallocated)
     * @param source   image for the local background
     * @param width    image width
     * @param height   image height
     */
    BackgroundSubtractTask(final float[] input, final float[] output,
                           final float[] source,
                           final int width, final int height) {
        this.input = input;
        this.output = output;
        this.source = source;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Interior pixels at least 7 from every edge are skipped; these are the pixels
        // RunningMedianTask writes.
        final int hl = 7; // window half-length and border margin
        // a border pixel's clipped window holds at most 14×15 values
        final float[] window = new float[210];
        for (int y = 0; y < height; ++y) {
            final int base = width * y;
            for (int x = 0; x < width; ++x) {
                // Interior pixel: its value is not set here.
                if (y >= hl && y < height - hl && x >= hl && x < width - hl) continue;
                final int pixelCoord = x + base;

                // gather local neighbourhood
                final int left = x - hl < 0 ? 0 : x - hl;
                final int right = x + hl > width - 1 ? width - 1 : x + hl;
                final int top = y - hl < 0 ? 0 : y - hl;
                final int bottom = y + hl > height - 1 ? height - 1 : y + hl;
                // Example: the corner (0,0) gives 8×8 = 64 values.
                int n = (right - left + 1) * (bottom - top + 1);
                RasterRegions.copyRegionBetweenArrays(left, right, top, bottom, width, source, window);
                // Only the first n entries of window belong to this pixel; later entries may still
                // hold a previous pixel's values.
                final float localMean = Statistics.meanRange(window, 0, n - 1, n);
                output[pixelCoord] = input[pixelCoord] - localMean;
            }
        }
    }
}
