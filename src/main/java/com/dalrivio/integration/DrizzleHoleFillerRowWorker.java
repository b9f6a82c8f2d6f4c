/*
 * Fills zero samples within one slice of rows of the owner's pixels array, a row-major float array
 * of width by height. A zero pixel gets the mean of a fully non-zero opposite pair of neighbours:
 * left and right, top and bottom, or all four when both pairs qualify; otherwise it stays zero.
 * Each fill increments the owner's elapsed counter. Progress runs from 1 to 99 over the slice and
 * then ends at 100.
 */
package com.dalrivio.integration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DrizzleHoleFillerRowWorker extends SwingWorker {

    final IntegrationWorker owner;
    private int startRow, endRow;

    /**
     * Rows are clamped to the range 1 to height - 2, and columns run from 1 to width - 2. The
     * border is therefore never examined, and every neighbour index stays inside the array.
     */
    public DrizzleHoleFillerRowWorker(IntegrationWorker dhf, int start, int end) {
        owner = Objects.requireNonNull(dhf);
        startRow = start;
        if (startRow < 1) {
            startRow = 1;
        }
        endRow = end;
        if (endRow > owner.height - 1) {
            endRow = owner.height - 1;
        }
    }

    protected Void fillRows() {
        float vertSum = 0f;
        int vertCount = 0;
        float horzSum = 0f;
        int horzCount = 0;

        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int y = startRow; y < endRow; y++) {
            int pos = owner.width * y;
            for (int x = 1; x < owner.width - 1; x++) {
                if (isCancelled()) {
                    return null;
                }
                int pos1 = pos + x;
                // Pixels are updated in place, so a sample filled earlier in this row counts as a
                // non-zero left neighbour for the next one.
                if (owner.pixels[pos1] == 0.0f) {
                    horzSum = vertSum = 0f;
                    horzCount = vertCount = 0;
                    int pt = pos1 - owner.width;
                    if (owner.pixels[pt] != 0.0f) {
                        vertSum += owner.pixels[pt];
                        vertCount++;
                    }
                    pt = pos1 + owner.width;
                    if (owner.pixels[pt] != 0.0f) {
                        vertSum += owner.pixels[pt];
                        vertCount++;
                    }
                    pt = pos1 - 1;
                    if (owner.pixels[pt] != 0.0f) {
                        horzSum += owner.pixels[pt];
                        horzCount++;
                    }
                    pt = pos1 + 1;
                    if (owner.pixels[pt] != 0.0f) {
                        horzSum += owner.pixels[pt];
                        horzCount++;
                    }
                    // fill the empty sample from whichever pair of opposite neighbours is complete
                    if (horzCount == 2 && vertCount != 2) {
                        // For example, left 10, right 20, top 0 and bottom 30 give horzCount 2 and
                        // vertCount 1, so the sample becomes 15.
                        owner.pixels[pos1] = horzSum / (float) horzCount;
                        owner.elapsed++;
                    } else if (vertCount == 2 && horzCount != 2) {
                        owner.pixels[pos1] = vertSum / (float) vertCount;
                        owner.elapsed++;
                    } else if (vertCount == 2 && horzCount == 2) {
                        // With both pairs complete, top 8, bottom 12, left 10 and right 14 give 44
                        // / 4 = 11.
                        owner.pixels[pos1] = (horzSum + vertSum) / (float) (vertCount + horzCount);
                        owner.elapsed++;
                    }
                }

            }
            // For rows 1 to 126, after y = 63 this reports 1 + 98 * 63 / 125 = 50. An empty slice
            // skips the loop, so nothing divides by zero.
            setProgress((int) (1.0 + 98.0 * ((double) (1 + y - startRow) / (double)(endRow - startRow))));
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
            return;
        } catch (ExecutionException ex) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("DrizzleHoleFillerWorker"));
        } catch (CancellationException ex) {
            return;
        }
    }

    @Override
    protected Object doInBackground() {
        return fillRows();
    }
}
