/*
 * Applies a 3x3 median to each colour of a Bayer mosaic within one band of rows, reading
 * owner.samples and writing owner.blurredSamples of an ImageBlurrer. Each step covers one 2x2 cell
 * whose four positions come from the owner's offsets, so workers on disjoint row bands write
 * disjoint pixels.
 */
package com.dalrivio.backgroundAnalysis;

import java.util.Arrays;

import javax.swing.SwingWorker;

class MedianFilterWorker extends SwingWorker {
    int startRow;
    int endRow;
    /**
     * Supplies the width, offsets and both sample arrays, all of which must be set before the
     * worker runs.
     */
    final ImageBlurrer owner;

    MedianFilterWorker(ImageBlurrer _owner, int u, int v) {
        owner = _owner;
        startRow = u;
        endRow = v;
    }

    protected Void filterRows() {
        // One nine-value scratch array per worker, refilled and sorted for each sample.
        double[] a = new double[9];
        int halfLine = owner.width-2;
        // Limits x so the cell's right column plus two more pixels stay inside the row; both width
        // 100 and width 101 stop x at 96, reaching column 99.
        if (owner.width % 2 != 0) halfLine = owner.width - 3;
        // Steps by two rows and two columns so each iteration handles a whole Bayer cell.
        for(int y=startRow; y<endRow; y+=2) {
            int yOffset = y* owner.width;
            for (int x = 2; x < halfLine; x+=2) {
                // Red and blue each take their eight same-colour neighbours two pixels away,
                // across a 5x5 span. Each green takes the four greens one pixel away diagonally
                // and the four same-colour greens two pixels away along the axes.
                int offset = x + yOffset;
                int firstOffset = offset+ owner. firstOffset;
                int secondOffset = offset + owner.secondOffset;
                int verticalOffset = offset + owner.verticalOffset;
                int diagonalOffset = offset+ owner.diagonalOffset;
                /*RED*/
                a[0] = owner.samples[(firstOffset - 2) - (2* owner.width)];
                a[1] = owner.samples[firstOffset - (2* owner.width)];
                a[2] = owner.samples[(firstOffset + 2) - (2* owner.width)];
                a[3] = owner.samples[firstOffset-2];
                a[4] = owner.samples[firstOffset];
                a[5] = owner.samples[firstOffset+2];
                a[6] = owner.samples[(firstOffset - 2) + (2* owner.width)];
                a[7] = owner.samples[firstOffset + (2* owner.width)];
                a[8] = owner.samples[(firstOffset + 2) + (2* owner.width)];
                Arrays.sort(a);
                // After sorting the nine values, a[4] holds the median.
                owner.blurredSamples[firstOffset] = a[4]; // MEDIAN
                /*FIRST GREEN : HORIZONTAL*/
                a[0] = owner.samples[(secondOffset - 1) - ( owner.width)];
                a[1] = owner.samples[secondOffset - (2* owner.width)];
                a[2] = owner.samples[(secondOffset + 1) - (owner.width)];
                a[3] = owner.samples[(secondOffset - 2)];
                a[4] = owner.samples[secondOffset];
                a[5] = owner.samples[secondOffset + 2];
                a[6] = owner.samples[(secondOffset - 1) + (owner.width)];
                a[7] = owner.samples[secondOffset + (2* owner.width)];
                a[8] = owner.samples[(secondOffset + 1) + (owner.width)];
                Arrays.sort(a);
                owner.blurredSamples[secondOffset] = a[4]; // MEDIAN
                /*SECOND GREEN : VERTICAL*/
                a[0] = owner.samples[(verticalOffset - 1) - (owner.width)];
                a[1] = owner.samples[verticalOffset - (2* owner.width)];
                a[2] = owner.samples[(verticalOffset + 1) - (owner.width)];
                a[3] = owner.samples[verticalOffset-2];
                a[4] = owner.samples[verticalOffset];
                a[5] = owner.samples[verticalOffset+2];
                a[6] = owner.samples[(verticalOffset - 1) +(owner.width)];
                a[7] = owner.samples[verticalOffset +(2* owner.width)];
                a[8] = owner.samples[(verticalOffset + 1 +(owner.width))];
                Arrays.sort(a);
                owner.blurredSamples[verticalOffset] = a[4]; // MEDIAN
                /*BLUE*/
                a[0] = owner.samples[(diagonalOffset - 2) - (2* owner.width)];
                a[1] = owner.samples[diagonalOffset - (2* owner.width)];
                a[2] = owner.samples[(diagonalOffset + 2) - (2* owner.width)];
                a[3] = owner.samples[diagonalOffset-2];
                a[4] = owner.samples[diagonalOffset];
                a[5] = owner.samples[diagonalOffset+2];
                a[6] = owner.samples[(diagonalOffset - 2) + (2* owner.width)];
                a[7] = owner.samples[diagonalOffset + (2* owner.width)];
                a[8] = owner.samples[(diagonalOffset + 2) + (2* owner.width)];
                Arrays.sort(a);
                owner.blurredSamples[diagonalOffset] = a[4]; // MEDIAN
            }
        }
        a = null;
        return null;
    }

    /**
     * Runs on the executor that ImageBlurrer submits to, and the caller waits for it with get().
     */
    @Override
    protected Object doInBackground() {
        return filterRows();
    }
}
