/*
 * Fills the shared pixels array of a ThirtyTwoBitsFitsConverter for one range of rows. Each worker
 * writes only the indices from width * startRow up to width * endRow, so workers given disjoint
 * row ranges touch disjoint parts of that array.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Mono counterpart of ColorIntWorker: converts the rows startRow to endRow of the converter's
 * data2D into its pixels array.
 */
class MonoIntWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    final ThirtyTwoBitsFitsConverter converter;

    MonoIntWorker(ThirtyTwoBitsFitsConverter converter, int startRow, int endRow) {
        super();
        this.converter = Objects.requireNonNull(converter);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convert() {
        if (isCancelled()) {
            return null;
        }
        setProgress(0);
        // endRow is exclusive; an empty range skips the loop and only reports progress 0, then
        // 100.
        for (int i = this.startRow; i < this.endRow; i++) {
            int index = this.converter.width * i;
            for (int j = 0; j < this.converter.width; j++) {
                this.converter.pixels[index + j] = ThirtyTwoBitsFitsConverter.clampToInt((this.converter.offset + this.converter.scale * this.converter.data2D[i][j]));
                if (this.converter.applyInverseScale) {
                    // The & 0xffffffffL reads the stored int as unsigned 32 bits, so a stored -2
                    // is divided as 4294967294.
                    this.converter.pixels[index + j] = ThirtyTwoBitsFitsConverter.clampToInt(((this.converter.pixels[index + j] & 0xffffffffL) / this.converter.scale));
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Progress runs from 1 to under 99: with rows 0 to 100, i 49 gives 49 / 100 * 98 + 1 =
            // 49.02, reported as 49.
            setProgress((int) ((((i - this.startRow) / (double) (this.endRow - this.startRow)) * 98) + 1));
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try {
            // get rethrows a failure of doInBackground as ExecutionException, which is shown in
            // the module error dialog; interruption and cancellation are dropped.
            this.get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException exE) {
            ModuleErrorDialog.showModuleError(exE, new String("ConverterWorkerMono"));
        } catch (CancellationException cEx) {
        }
    }

    @Override
    protected Object doInBackground() {
      return convert();
    }
}
