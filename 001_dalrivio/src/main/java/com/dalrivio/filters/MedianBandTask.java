/*
 * Computes one horizontal band of a 15 by 15 median-style filter from owner.input into
 * owner.output, both row-major with owner.width columns. For each pixel it takes the median of
 * each of the 15 vertical 15-sample columns under the window, then outputs the median of those 15
 * column medians. Column medians are kept in a circular buffer, so moving one pixel right computes
 * just one new column median. Rows and columns within 7 of an image edge are never written here.
 */
package com.dalrivio.filters;

import java.util.Objects;

class MedianBandTask implements Runnable {

    int startRow;
    int endRow;
    final MedianFilterTask owner;

    public MedianBandTask(MedianFilterTask owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);
        // Clamping keeps every window inside the image: rows closer than 7 to the top or bottom
        // are left to the owner's border pass.
        this.startRow = Math.max(startRow, 7);
        this.endRow = Math.min(endRow, this.owner.height - 7);
    }
    /**
     * Orders two slots ascending in place.
     */
    private static void compareSwap(float[] input, int from, int to) {
        float a = input[from];
        float b = input[to];
        if (a > b) {
            input[from] = b;
            input[to] = a;
        }
    }

    /**
     * Sorts neighbors[base..base+14] in place and returns the 8th smallest, the median of 15. The
     * nested pass at the end is an insertion sort over the whole block, so the values are fully
     * ascending whatever order the compare-swap network leaves them in.
     */
    private static float medianOf15(float[] neighbors, int base) {
        compareSwap(neighbors, base, base + 1);
        compareSwap(neighbors, base + 3, base + 4);
        compareSwap(neighbors, base + 2, base + 4);
        compareSwap(neighbors, base + 2, base + 3);
        compareSwap(neighbors, base + 6, base + 7);
        compareSwap(neighbors, base + 5, base + 7);
        compareSwap(neighbors, base + 5, base + 6);
        compareSwap(neighbors, base + 9, base + 10);
        compareSwap(neighbors, base + 8, base + 10);
        compareSwap(neighbors, base + 8, base + 9);
        compareSwap(neighbors, base + 12, base + 13);
        compareSwap(neighbors, base + 11, base + 13);
        compareSwap(neighbors, base + 11, base + 12);
        compareSwap(neighbors, base, base + 2);
        compareSwap(neighbors, base + 1, base + 4);
        compareSwap(neighbors, base + 1, base + 3);
        compareSwap(neighbors, base + 5, base + 9);
        compareSwap(neighbors, base + 6, base + 10);
        compareSwap(neighbors, base + 6, base + 8);
        compareSwap(neighbors, base + 7, base + 11);
        compareSwap(neighbors, base + 7, base + 12);
        compareSwap(neighbors, base + 8, base + 12);
        compareSwap(neighbors, base + 3, base + 8);
        compareSwap(neighbors, base + 4, base + 10);
        compareSwap(neighbors, base + 4, base + 9);
        compareSwap(neighbors, base + 2, base + 6);
        compareSwap(neighbors, base + 3, base + 7);
        compareSwap(neighbors, base + 3, base + 5);
        compareSwap(neighbors, base + 4, base + 6);
        compareSwap(neighbors, base + 4, base + 7);
        compareSwap(neighbors, base + 8, base + 11);
        compareSwap(neighbors, base + 9, base + 12);
        compareSwap(neighbors, base + 9, base + 11);
        compareSwap(neighbors, base + 7, base + 9);
        compareSwap(neighbors, base + 6, base + 8);
        compareSwap(neighbors, base + 5, base + 7);
        compareSwap(neighbors, base + 5, base + 6);
        for (int i = 1; i < 15; i++) {
            for (int j = i; j > 0; j--) {
                compareSwap(neighbors, base + j - 1, base + j);
            }
        }
        return neighbors[base + 7];
    }

    @Override
    public void run() {

        int z, off, Row;
        float med;
        // Fifteen blocks of 15 samples, one block per window column. Block 14 doubles as scratch
        // for each newly entering column.
        float[] arra = new float[15 * 15];
        float[] arrb = new float[15];
        // Scratch copy of the column medians, because medianOf15 reorders the array it is given.
        float[] arrs = new float[15];
        int c = 0;

        // Precomputed offsets for 2 to 7 rows, used to fetch the vertical neighbours of a column.
        final int o_7 = 7 * this.owner.width;
        final int o_6 = 6 * this.owner.width;
        final int o_5 = 5 * this.owner.width;
        final int o_4 = 4 * this.owner.width;
        final int o_3 = 3 * this.owner.width;
        final int o_2 = 2 * this.owner.width;

        //process sub band of original band
        for (int y = this.startRow; y < this.endRow; y++) {

            // This is a bitwise AND, so interruption is polled only on rows whose bits 2, 5 and 6
            // are clear, for example rows 0 to 3 and 8 to 11 but not 4 to 7.
            if ((y & 100) == 0) {
                if (Thread.currentThread().isInterrupted()) return;
            }

            Row = this.owner.width * y;
            // x runs from 7 to width - 8, so the window columns x - 7 to x + 7 stay inside the
            // row.
            for (int x = 7; x < this.owner.width - 7; x++) {

                z = x + Row;

                // At the first column of each row, all 15 blocks are filled for columns 0 to 14
                // and their medians stored in arrb[0..14]. Setting c to 14 makes the fetch below
                // recompute slot 14 for column 14, after which c wraps to 0.
                if (x == 7) {
                    for (int k = 0; k < 15; k++) {
                        // Shifts z to column x + (k - 7) for this block; the line after the
                        // fetches undoes the shift.
                        z = z + (k - 7);

                        arra[(k * 15) + 0] = this.owner.input[z - o_7];
                        arra[(k * 15) + 1] = this.owner.input[z - o_6];
                        arra[(k * 15) + 2] = this.owner.input[z - o_5];
                        arra[(k * 15) + 3] = this.owner.input[z - o_4];
                        arra[(k * 15) + 4] = this.owner.input[z - o_3];
                        arra[(k * 15) + 5] = this.owner.input[z - o_2];
                        arra[(k * 15) + 6] = this.owner.input[z - this.owner.width];
                        arra[(k * 15) + 7] = this.owner.input[z];
                        arra[(k * 15) + 8] = this.owner.input[z + this.owner.width];
                        arra[(k * 15) + 9] = this.owner.input[z + o_2];
                        arra[(k * 15) + 10] = this.owner.input[z + o_3];
                        arra[(k * 15) + 11] = this.owner.input[z + o_4];
                        arra[(k * 15) + 12] = this.owner.input[z + o_5];
                        arra[(k * 15) + 13] = this.owner.input[z + o_6];
                        arra[(k * 15) + 14] = this.owner.input[z + o_7];
                        z = z - (k - 7);
                    }
                    for (int k = 0; k < 15; k++) {
                        med = medianOf15(arra, (k * 15));
                        arrb[k] = med;
                    }
                    c = 14;
                }

                //column entering the window on the right
                off = z + 7;

                // Only the median of this scratch block is kept, so sorting it in place does no
                // harm.
                arra[(15 * 14) + 0] = this.owner.input[off - o_7];
                arra[(15 * 14) + 1] = this.owner.input[off - o_6];
                arra[(15 * 14) + 2] = this.owner.input[off - o_5];
                arra[(15 * 14) + 3] = this.owner.input[off - o_4];
                arra[(15 * 14) + 4] = this.owner.input[off - o_3];
                arra[(15 * 14) + 5] = this.owner.input[off - o_2];
                arra[(15 * 14) + 6] = this.owner.input[off - this.owner.width];
                arra[(15 * 14) + 7] = this.owner.input[off];
                arra[(15 * 14) + 8] = this.owner.input[off + this.owner.width];
                arra[(15 * 14) + 9] = this.owner.input[off + (2 * this.owner.width)];
                arra[(15 * 14) + 10] = this.owner.input[off + (3 * this.owner.width)];
                arra[(15 * 14) + 11] = this.owner.input[off + (4 * this.owner.width)];
                arra[(15 * 14) + 12] = this.owner.input[off + (5 * this.owner.width)];
                arra[(15 * 14) + 13] = this.owner.input[off + (6 * this.owner.width)];
                arra[(15 * 14) + 14] = this.owner.input[off + (7 * this.owner.width)];
                med = medianOf15(arra, (15 * 14));
                // Slot c holds the median of the column that just left the window. At x = 8, slot
                // 0 held column 0 and now receives column 15, so arrb covers columns 1 to 15.
                arrb[c] = med;
                c++;
                // c wraps after 15 slots.
                if (c > 14) c = 0;

                // This call reorders a copy of arrb in place.
                System.arraycopy(arrb, 0, arrs, 0, 15);
                // The result is the median of the 15 column medians, which need not equal the
                // median of all 225 samples.
                med = medianOf15(arrs, 0);
                this.owner.output[z] = med;
            }
        }
    }

}
