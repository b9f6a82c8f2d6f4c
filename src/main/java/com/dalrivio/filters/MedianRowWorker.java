/*
 * Computes a 15x15 median-style filter over a horizontal band of rows, reading MedianFilterTask's
 * source and writing its output for interior pixels only, seven or more pixels from every edge.
 * Each worker keeps a ring of 15 per-column medians while it slides right along a row. At the
 * start of a row it reads all 15 columns. After that it reads only the single column that enters
 * the window on the right. Each output value is the median of the current 15 column medians. The
 * worker touches only output entries in its own rows, so workers with disjoint row ranges can run
 * at the same time on one owner.
 */
package com.dalrivio.filters;

import java.util.Objects;

/**
 * Holds the clamped row range and the owner whose width, height, source and output arrays it reads
 * and writes.
 */
class MedianRowWorker implements Runnable {

    int startRow;
    int endRow;

    final MedianFilterTask owner;

    /**
     * Clamps the range to rows 7 through height - 8, so each 15-row box stays inside the image.
     * Example: height 100 and endRow 95 give endRow 93, and row 92 reads down to row 99.
     */
    public MedianRowWorker(MedianFilterTask owner, int startRow, int endRow) {

        this.owner = Objects.requireNonNull(owner);

        startRow = Math.max(startRow, 7);
        endRow = Math.min(endRow, owner.height - 7);

        this.startRow = startRow;
        this.endRow = endRow;

    }

    /**
     * Leaves a[i] <= a[j]. Equal values are not moved, and because any comparison with NaN is
     * false, a pair that holds a NaN is also left as it is.
     */
    private static void compareExchange(float[] a, int i, int j) {

        float A = a[i], B = a[j]; // load

        if (A > B) {

            a[i] = B; // store swap
            a[j] = A;

        }
    }

    /**
     * Sorts the 15 values at offset0..offset0+14 in place with a fixed compare-exchange
     * sequence and an insertion pass. It returns the value that ends at offset0 + 7, the middle
     * of the 15.
     */
    private static float median15(float[] a, int offset0) {

        // The offsets are relative, so any 15-element strip of a larger array can be sorted
        // without copying it out.
        compareExchange(a, (0) + offset0, (1) + offset0);

        compareExchange(a, (3) + offset0, (4) + offset0);

        compareExchange(a, (2) + offset0, (4) + offset0);
        compareExchange(a, (2) + offset0, (3) + offset0);

        compareExchange(a, (6) + offset0, (7) + offset0);

        compareExchange(a, (5) + offset0, (7) + offset0);
        compareExchange(a, (5) + offset0, (6) + offset0);

        compareExchange(a, (9) + offset0, (10) + offset0);

        compareExchange(a, (8) + offset0, (10) + offset0);
        compareExchange(a, (8) + offset0, (9) + offset0);

        compareExchange(a, (12) + offset0, (13) + offset0);

        compareExchange(a, (11) + offset0, (13) + offset0);
        compareExchange(a, (11) + offset0, (12) + offset0);

        compareExchange(a, (0) + offset0, (2) + offset0);

        compareExchange(a, (1) + offset0, (4) + offset0);
        compareExchange(a, (1) + offset0, (3) + offset0);

        compareExchange(a, (5) + offset0, (9) + offset0);
        compareExchange(a, (6) + offset0, (10) + offset0);
        compareExchange(a, (6) + offset0, (8) + offset0);

        compareExchange(a, (7) + offset0, (11) + offset0);
        compareExchange(a, (7) + offset0, (12) + offset0);

        compareExchange(a, (8) + offset0, (12) + offset0);

        compareExchange(a, (3) + offset0, (8) + offset0);

        compareExchange(a, (4) + offset0, (10) + offset0);
        compareExchange(a, (4) + offset0, (9) + offset0);

        compareExchange(a, (2) + offset0, (6) + offset0);

        compareExchange(a, (3) + offset0, (7) + offset0);
        compareExchange(a, (3) + offset0, (5) + offset0);

        compareExchange(a, (4) + offset0, (6) + offset0);
        compareExchange(a, (4) + offset0, (7) + offset0);

        compareExchange(a, (8) + offset0, (11) + offset0);
        compareExchange(a, (9) + offset0, (12) + offset0);
        compareExchange(a, (9) + offset0, (11) + offset0);

        compareExchange(a, (7) + offset0, (9) + offset0);
        compareExchange(a, (6) + offset0, (8) + offset0);
        compareExchange(a, (5) + offset0, (7) + offset0);

        compareExchange(a, (5) + offset0, (6) + offset0);

        // This pass walks j all the way down to 1 for every i with no early exit, so it fully
        // sorts the 15 values on its own. The network above only pre-orders them, and the pass
        // always costs 105 compare-exchanges.
        for (int i = 1; i < 15; i++) {
            for (int j = i; j > 0; j--) {
                compareExchange(a, (j - 1) + offset0, j + offset0);
            }
        }

        return a[7 + offset0];

    }

    @Override
    public void run() {

        // Window side length. Both the ring and the sorted copy hold one value per window column.
        int p = 15;
        float med = 0f;
        int medRingEnd = 0;
        // 210 = 14 * 15, the start of the last strip in vwScan. Each new right-hand column is
        // loaded into this strip.
        int indexStart = 210;
        float[] upScans = new float[p];
        float[] upScansSorted = new float[p];
        float[] vwScan = new float[p * p];

        int row = 0, pix = 0;
        int row_base = 0;
        int pixelPos = 0;
        int bPixelPos = 0;

        // row offsets of the 15x15 box
        int offset7Rows = 7 * owner.width;
        // Offsets are precomputed per worker because width is fixed for the owner's whole image.
        int offset6Rows = 6 * owner.width;
        int offset5Rows = 5 * owner.width;
        int offset4Rows = 4 * owner.width;
        int offset3Rows = 3 * owner.width;
        int offset2Rows = 2 * owner.width;

        int row_s = startRow;
        int row_e = endRow;
        int rw = owner.width;

        int pixrw;

        
        // endRow is exclusive, so the clamp in the constructor keeps row + 7 at or below height -
        // 1.
        for (row = row_s; row < row_e; row++) {
            // Periodically check if my job
            // has been cancelled.
            if (((row & 100) == 0)) {

                // On interrupt the worker returns at once, and the output rows it has not reached
                // yet stay unwritten.
                if (Thread.currentThread().isInterrupted()) {

                    return;
                }
            }

            // Each row starts from a full window rebuild at pix == 7, so no state carries over
            // between rows except array contents that are overwritten before they are read.
            row_base = owner.width * row;

            // The first and last seven columns are skipped, which keeps pix - 7 and pix + 7 inside
            // the row.
            for (pix = 7; pix < rw - 7; pix++) {

                pixelPos = pix + row_base;
                
                // Index of the column that is the rightmost in the 15-wide window centred on pix.
                pixrw = pixelPos + 7;

                // At the first pixel of a row the ring is seeded with all 15 columns from x = 0 to
                // x = 14.
                if (pix == 7) {
                    
                    for (int u = 0; u < 15; u++) {

                        // SCAN PATTERN
                        bPixelPos = pixelPos + (u - 7);
                        
                        // Strip u holds column pix + u - 7, with element k taken from row offset k
                        // - 7.
                        int stripStart = u * 15;
                        
                        // Reads run from top to bottom, so strip element 7 is the pixel on the
                        // centre row.
                        vwScan[ stripStart + 0] = owner.source[bPixelPos - offset7Rows];
                        vwScan[ stripStart + 1] = owner.source[bPixelPos - offset6Rows];
                        vwScan[ stripStart + 2] = owner.source[bPixelPos - offset5Rows];
                        vwScan[ stripStart + 3] = owner.source[bPixelPos - offset4Rows];
                        vwScan[ stripStart + 4] = owner.source[bPixelPos - offset3Rows];
                        vwScan[ stripStart + 5] = owner.source[bPixelPos - offset2Rows];
                        vwScan[ stripStart + 6] = owner.source[bPixelPos - owner.width];
                        vwScan[ stripStart + 7] = owner.source[bPixelPos];
                        vwScan[ stripStart + 8] = owner.source[bPixelPos + owner.width];
                        vwScan[ stripStart + 9] = owner.source[bPixelPos + offset2Rows];
                        vwScan[ stripStart + 10] = owner.source[bPixelPos + offset3Rows];
                        vwScan[ stripStart + 11] = owner.source[bPixelPos + offset4Rows];
                        vwScan[ stripStart + 12] = owner.source[bPixelPos + offset5Rows];
                        vwScan[ stripStart + 13] = owner.source[bPixelPos + offset6Rows];
                        vwScan[ stripStart + 14] = owner.source[bPixelPos + offset7Rows];
                        
                    }

                    // median15 sorts each strip in place, which is harmless because the strips are
                    // not read again; only their medians in upScans are kept.
                    for (int ic = 0; ic < 15; ic++) {
                        upScans[ic] = median15(vwScan, ic * 15);
                    }
                    // Slot 14 already holds column x = 14, which is also the first "new" column at
                    // pix == 7, so the write below stores the same value again and then moves the
                    // ring to slot 0.
                    medRingEnd = 14;

                }// end if pix

                // End Upper Scan

                // CONTINUE PROCESSING HERE
                vwScan[indexStart + 0] = owner.source[pixrw - offset7Rows]; //PROCESSING STARTS HERE
                // Loading a single column per step keeps the sliding cost at one 15-value sort for
                // the new column plus one for the ring, instead of re-reading 225 pixels.
                vwScan[indexStart + 1] = owner.source[pixrw - offset6Rows];
                vwScan[indexStart + 2] = owner.source[pixrw - offset5Rows];
                vwScan[indexStart + 3] = owner.source[pixrw - offset4Rows];
                vwScan[indexStart + 4] = owner.source[pixrw - offset3Rows];
                vwScan[indexStart + 5] = owner.source[pixrw - offset2Rows];
                vwScan[indexStart + 6] = owner.source[pixrw - owner.width];
                vwScan[indexStart + 7] = owner.source[pixrw];
                vwScan[indexStart + 8] = owner.source[pixrw + owner.width];
                vwScan[indexStart + 9] = owner.source[pixrw + offset2Rows];
                vwScan[indexStart + 10] = owner.source[pixrw + offset3Rows];
                vwScan[indexStart + 11] = owner.source[pixrw + offset4Rows];
                vwScan[indexStart + 12] = owner.source[pixrw + offset5Rows];
                vwScan[indexStart + 13] = owner.source[pixrw + offset6Rows];
                vwScan[indexStart + 14] = owner.source[pixrw + offset7Rows]; //END PROCESSING
                // COMPUTE THE MEDIAN

                upScans[medRingEnd] = median15(vwScan, indexStart);

                // upScans is a ring of per-column results. medRingEnd is the slot just overwritten
                // with the new column's result; it advances through 0..14.
                medRingEnd = (medRingEnd + 1) % 15;

                // The output is median15 of the 15 column results, a median of column medians.
                // This call reorders a copy of upScans in place.
                System.arraycopy(upScans, 0, upScansSorted, 0, p);
                // The copy keeps the ring in slot order; if upScans itself were sorted, the slot
                // that medRingEnd points to would no longer hold the oldest column.
                med = median15(upScansSorted, 0);

                
                // pixelPos is the window centre, while reads reach out to pixrw, seven columns to
                // the right.
                owner.output[ pixelPos ] = med;
                
                

            }// end for pix

        }// end for row

    }

}
