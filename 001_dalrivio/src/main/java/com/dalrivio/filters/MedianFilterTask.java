/*
 * Runs the 15 by 15 median filter from input to output, both row-major arrays of width times
 * height floats. run splits the interior rows 7 to height - 7 into contiguous bands and submits
 * one MedianBandTask per band to tertiaryExecutor. While those run, it fills every pixel within 7
 * of an edge itself, using the exact median of a window clipped to the image. The band tasks and
 * this thread write disjoint parts of output and only read input. It then waits for every band: on
 * interruption it cancels the rest and returns, and a band failure cancels the rest and is
 * rethrown.
 */
package com.dalrivio.filters;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.statistics.FloatMedian;
import com.dalrivio.statistics.RasterRegionStats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MedianFilterTask implements Runnable {

    final int width;
    final int height;
    final float[] input;
    final float[] output;

    public MedianFilterTask(float[] input, float[] output, int width, int height) {
        this.input = input;
        this.output = output;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {

        int MaxConcurrency = AstroPixelProcessor.maxConcurrency;
        // The height - 14 interior rows are shared as middle rows per band, and the first
        // remainder bands get one extra row. For example, height 1014 with 8 threads gives 125
        // rows each.
        int middle = (this.height - 14) / MaxConcurrency;
        int remainder = (this.height - 14) % MaxConcurrency;

        //increase number of rows per thread if band is too thin...
        if (middle < 32) {
            // With 16 threads and height 214, 200 / 16 = 12 is too thin, so 214 / 32 = 6 bands are
            // used. Each gets 33 rows, and the first two get 34.
            MaxConcurrency = Math.max(1, this.height / 32);
            middle = (this.height - 14) / MaxConcurrency;
            remainder = (this.height - 14) % MaxConcurrency;
        }

        int availabeThreads;

        // Each entry is a half-open row range [start, end).
        int[][] bands = new int[MaxConcurrency][2];

        // The loop stops at the band whose end reaches height - 7, and only that many bands are
        // submitted.
        int finalBandNumber = 1;

        for (int i = 0; i < MaxConcurrency; i++) {
            //first band starts at the top bound, later bands start where the previous one ended
            if (i == 0) {
                bands[i][0] = 7;
            } else {
                bands[i][0] = bands[i - 1][1];
            }

            if (remainder > 0) {
                bands[i][1] = bands[i][0] + middle + 1;
                remainder--;
            } else {
                bands[i][1] = bands[i][0] + middle;
            }

            if (bands[i][1] == this.height - 7) {
                availabeThreads = i + 1;
                finalBandNumber = availabeThreads;
                break;
            }
        }

        List<Future> futures = new ArrayList<>();

        //start and enqueue threads
        for (int i = 0; i < finalBandNumber; i++) {
            //calculate in parallel
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new MedianBandTask(this, bands[i][0], bands[i][1])));
        }

        //fill the border pixels not covered by the bands into the output array

        Future future = null;
        int rowOffsetInThisBand;
        int pixelIndexInThisRow;
        int colBounds1;
        int colBounds2;
        int rowBounds1;
        int rowBounds2;
        float[] neighbors;

        // This pass runs on the calling thread concurrently with the bands, which never touch
        // these edge pixels.
        for (int y = 0; y < this.height; y++) {
            rowOffsetInThisBand = this.width * y;
            for (int x = 0; x < this.width; x++) {

                if ((y < 7) | (y >= this.height - 7) | (x < 7) | (x >= this.width - 7)) {
                    pixelIndexInThisRow = x + rowOffsetInThisBand;

                    colBounds1 = x - 7;
                    if (colBounds1 < 0) colBounds1 = 0;
                    colBounds2 = x + 7;
                    if (colBounds2 > this.width - 1) colBounds2 = this.width - 1;

                    rowBounds1 = y - 7;
                    if (rowBounds1 < 0) rowBounds1 = 0;
                    rowBounds2 = y + 7;
                    if (rowBounds2 > this.height - 1) rowBounds2 = this.height - 1;

                    // Edge windows are clipped to the image, so the corner pixel (0, 0) uses only
                    // columns and rows 0 to 7, which is 64 samples instead of 225.
                    neighbors = new float[(colBounds2 - colBounds1 + 1) * (rowBounds2 - rowBounds1 + 1)];

                    RasterRegionStats.copyIndexedRegionAllZero(colBounds1, colBounds2, rowBounds1, rowBounds2, this.width,
                            this.input, neighbors);

                    // The median is taken over the copied region from index 0 to neighbors.length
                    // - 1.
                    this.output[pixelIndexInThisRow] = FloatMedian.median(neighbors, 0, neighbors.length - 1);
                }
            }
        }

        //finish and wait for threads
        for (Future itemFuture : futures) {
            future = itemFuture;

            try {
                future.get();
            } catch (InterruptedException | java.util.concurrent.CancellationException e) {
                // A cancelled band is treated like an interrupt: the restored flag sends control
                // into the cancellation branch below.
                Thread.currentThread().interrupt(); // set interrupt and exit
            } catch (ExecutionException e) {
                // Cancels unfinished bands with interruption, which MedianBandTask polls between
                // rows, and then surfaces the band's own exception.
                for (Future f : futures) {
                    if (!f.isDone()) f.cancel(true);
                }
                throw new RuntimeException(e.getCause());
            }

            if (Thread.currentThread().isInterrupted()) {
                for (Future f : futures) {
                    if (!f.isDone()) f.cancel(true);
                }
                future = null;
                return; //terminate run if interrupted
            }
        }
    }

}
