/*
 * Remaps every sample of rows [startRow, endRow) of the owner's 16-bit pixel planes in place
 * through levelTable, on a SwingWorker thread. Progress is reported from 1 to 100, and the only
 * cancellation check happens before the first row, so a started band runs to its end.
 */
package com.dalrivio.filters;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LookupTableWorker extends SwingWorker {

    int startRow;
    int endRow;
    final DdpFilter16bit owner;

    public LookupTableWorker(DdpFilter16bit owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void computeRows() {

        if (isCancelled()) return null;

        this.setProgress(1);

        double total = this.endRow - this.startRow;

        for (int y = this.startRow; y < this.endRow; y++) {
            for (int x = 0; x < this.owner.width; x++) {
                for (int c = 0; c < this.owner.channels; c++) {
                    // The mask reads the short as unsigned 0 to 65535, so a stored -1 indexes
                    // entry 65535. The cast back to short keeps the low 16 bits of the table
                    // value.
                    this.owner.pixels[c][y][x] = (short) this.owner.levelTable[(this.owner.pixels[c][y][x] & 0xffff)];
                }
            }
            this.setProgress((int) (2 + (((double) y - this.startRow) / total) * 97));
        }
        this.setProgress(100);

        return null;
    }

    @Override
    protected Object doInBackground() {
        return computeRows();
    }

    @Override
    public void done() {
        try {
            // Any exception or cancellation is discarded without logging.
            this.get(); //just to handle exceptions
        } catch (InterruptedException | ExecutionException | CancellationException exception) {
        }
    }

}
