package com.dalrivio.starAnalysis;

import java.util.Objects;

/**
 * Performs a 15×15 sliding-window median (median of column medians) over
 * {@code thirdData} and writes {@code imageData - median} into
 * {@code secondData} for the interior pixels.
 *
 * <p>A {@code float[15×width]} buffer holds a vertical strip of image rows.
 * Each column of 15 consecutive pixels is maintained as a <em>sorted</em>
 * window.  When the window advances by one row, the departing pixel is
 * located and replaced by the arriving pixel, which is then shifted into
 * its sorted position.
 *
 * <p>The 15 column medians around each pixel of a row are kept sorted in
 * the same way while moving along the row; the centre of that window is
 * the median that is subtracted from {@code imageData}.
 */
class RunningMedianTask implements Runnable {
    private static final int WINDOW_SIZE = 15;
    private static final int HALF_WINDOW = WINDOW_SIZE / 2;

    final ConvolutionTask workspace;
    private final int start, end;

    /**
     * @param workspace pre-allocated shared workspace
     * @param start     first row to process
     * @param end       one past the last row to process
     */
    RunningMedianTask(final ConvolutionTask workspace, final int start, final int end) {
        this.workspace = Objects.requireNonNull(workspace);
        // Clamp to rows 7..height-8 so the 15-row window never leaves the image; rows nearer the
        // top or bottom are never written by this task.
        this.start = Math.max(start, HALF_WINDOW);
        // If height is below 15 this gives start >= end and run() does nothing.
        this.end = Math.min(end, workspace.height - HALF_WINDOW);
    }

    /**
     * Insertion-sort {@code WINDOW_SIZE} contiguous elements in place starting at {@code offset}.
     *
     * @param  data    array containing the window
     * @param  offset  base index of the window
     */
    private static void sortWindow(final float[] data, final int offset) {
        for (int i = 1; i < WINDOW_SIZE; i++) {
            final float key = data[offset + i];
            int j = i;
            while (j > 0 && key < data[offset + j - 1]) {
                data[offset + j] = data[offset + j - 1];
                j--;
            }
            data[offset + j] = key;
        }
    }

    /**
     * Maintain a sorted {@code WINDOW_SIZE}-element window at
     * {@code data[offset..offset+WINDOW_SIZE-1]} by replacing {@code leaving} with {@code entering}.
     *
     * <p>Locates {@code leaving}, then shifts neighbouring elements until {@code entering}
     * can be written at its sorted position.
     */
    private static void slideWindow(final float[] data, final int offset, final float leaving, final float entering) {
        // Any equal copy of the leaving value will do: with duplicates the sorted order is the
        // same whichever copy is replaced.
        final int idx = findValueIndex(data, offset, leaving);
        final float newVal = entering;

        // An equal value keeps the window sorted, so the slot found need not be touched.
        if (newVal == leaving) return; // no-op: same value enters, no reorder needed

        int pos = offset + idx;
        if (newVal > leaving) {
            // Value increased: shift right while next element is smaller
            int j = idx;
            // j tracks the window index so the shift stops at the window's edge; pos follows it in
            // the array.
            while (j < WINDOW_SIZE - 1 && data[pos + 1] < newVal) {
                data[pos] = data[pos + 1];
                j++;
                pos++;
            }
        } else if (newVal < leaving) {
            // Value decreased: shift left while previous element is larger
            int j = idx;
            while (j > 0 && data[pos - 1] > newVal) {
                data[pos] = data[pos - 1];
                j--;
                pos--;
            }
        }
        data[pos] = newVal;
    }

    /**
     * Find the index of {@code value} in the window, searching
     * outward from the centre of the sorted window.
     */
    private static int findValueIndex(final float[] data, final int offset, final float value) {
        // The window is sorted, so the search starts from the centre and checks both sides at each
        // step.
        if (data[offset + HALF_WINDOW] == value) return HALF_WINDOW;
        for (int d = 1; d <= HALF_WINDOW; d++) {
            final int lo = HALF_WINDOW - d;
            if (data[offset + lo] == value) return lo;
            final int hi = HALF_WINDOW + d;
            if (data[offset + hi] == value) return hi;
        }
        return WINDOW_SIZE - 1; // unreachable if invariant holds
    }

    /**
     * Process one row: slide a sorted window over the column medians and
     * write {@code imageData - median} into {@code secondData}.
     *
     * @param colMedian   one median per column
     * @param window      mutable copy buffer
     * @param sorted      mutable sort buffer
     * @param rowOffset0  output array starting index for this row
     */
    private void filterRow(final float[] colMedian, final float[] window,
                           final float[] sorted, final int rowOffset0) {
        // The first 15 column medians are columns 0..14, so the first output is column 7.
        for (int c = 0; c < WINDOW_SIZE; c++) {
            final float v = colMedian[c];
            window[c] = v;
            sorted[c] = v;
        }
        sortWindow(sorted, 0);

        final int firstC = HALF_WINDOW;
        workspace.secondData[rowOffset0 + firstC] = workspace.imageData[rowOffset0 + firstC] - sorted[HALF_WINDOW];

        // window keeps the medians in arrival order, so the oldest one sits at writeSlot. Example:
        // at c=8, colMedian[0] leaves and colMedian[15] enters.
        int writeSlot = 0;
        // Only columns 7..width-8 are written; the outer 7 columns of each row are left unchanged
        // here.
        for (int c = firstC + 1; c < workspace.width - HALF_WINDOW; c++) {
            final float departing = window[writeSlot];
            final float entering = colMedian[c + HALF_WINDOW];
            window[writeSlot] = entering;
            slideWindow(sorted, 0, departing, entering);
            writeSlot = (writeSlot + 1 == WINDOW_SIZE) ? 0 : writeSlot + 1;

            final int outIdx = rowOffset0 + c;
            workspace.secondData[outIdx] = workspace.imageData[outIdx] - sorted[HALF_WINDOW];
        }
    }

    @Override
    public void run() {
        // A row narrower than 15 cannot hold one full window.
        if (start >= end || workspace.width < WINDOW_SIZE) return;
        final int width = workspace.width;
        // Column-major layout: column c uses indices c*15..c*15+14. Example: column 2 is 30..44.
        final float[] circleBuffer = new float[width * WINDOW_SIZE];
        final float[] colMedian = new float[width];
        final float[] window = new float[WINDOW_SIZE];
        final float[] sorted = new float[WINDOW_SIZE];

        // start >= 7 (constructor), so this row index is never negative.
        final int firstBufferRow = start - HALF_WINDOW;
        for (int row = 0; row < WINDOW_SIZE; ++row) {
            final int sourceOffset = (firstBufferRow + row) * width;
            // The value at (row, x) goes to index row + x*15.
            int circleOffset = row;
            for (int x = 0; x < width; ++x) {
                circleBuffer[circleOffset] = workspace.thirdData[sourceOffset + x];
                circleOffset += WINDOW_SIZE;
            }
        }

        // Sort each initial column into its circular buffer slot
        {
            int colOff = 0;
            for (int c = 0; c < width; c++) {
                // Each column is sorted once; after that slideWindow keeps it sorted.
                sortWindow(circleBuffer, colOff);
                colMedian[c] = circleBuffer[colOff + HALF_WINDOW];
                colOff += WINDOW_SIZE;
            }
        }
        // The first row is built from scratch; later rows update it one row at a time.
        filterRow(colMedian, window, sorted, start * width);

        // ── Main loop: slide window, update buffer, filter ──────────────
        for (int r = start + 1; r < end; r++) {
            // Interrupts are checked every 32 rows; on return, the rows that are left are not
            // written.
            if ((r & 0x1F) == 0 && Thread.currentThread().isInterrupted()) return;
            // The row leaving is r-8 and the row entering is r+7. Example: r=10 drops row 2 and
            // adds row 17. The leaving value is read again from thirdData, so thirdData must not
            // change while this runs.
            int srcOff = (r - 1 - HALF_WINDOW) * width;
            // end <= height-7 keeps r+7 inside the image.
            int newOff = (r + HALF_WINDOW) * width;
            int colOff = 0;
            for (int c = 0; c < width; c++) {
                final float leaving = workspace.thirdData[srcOff++];
                final float entering = workspace.thirdData[newOff++];
                slideWindow(circleBuffer, colOff, leaving, entering);
                colMedian[c] = circleBuffer[colOff + HALF_WINDOW];
                colOff += WINDOW_SIZE;
            }
            filterRow(colMedian, window, sorted, r * width);
        }
    }
}
