/*
 * Blends a reference image into a frame image, in place, on a background thread, for a range of
 * rows. doInBackground hands off to blendRows, which walks each row from startRow up to endRow,
 * then every band and column of the holder, and writes into holder.frameData[1] while reading
 * holder.referenceData[1]. done then collects the outcome, logging cancellation and reporting
 * failures in a dialog.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CompositeImageWorker extends SwingWorker {

    final QuickProjectionPreviewImageLoader holder;

    private int startRow;
    private int endRow;

    /**
     * endRow is exclusive, so the range 0 to 100 covers rows 0 through 99.
     */
    CompositeImageWorker(QuickProjectionPreviewImageLoader holder, int startRow, int endRow) {

        this.holder = Objects.requireNonNull(holder);

        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void blendRows() {

        for (int rowCount = startRow; rowCount < endRow; rowCount++) {

            // Cancellation is checked once per row, so rows already blended stay changed when the
            // worker stops early.
            if (isCancelled()) {
                return null;
            }

            for (int bandCount = 0; bandCount < holder.numBands; bandCount++) {
                for (int colCount = 0; colCount < holder.width; colCount++) {

                    float srcValue = ((BufferedImage) holder.referenceData[1]).getRaster().getSampleFloat(colCount, rowCount, bandCount);
                    float resultValue = ((BufferedImage) holder.frameData[1]).getRaster().getSampleFloat(colCount, rowCount, bandCount);

            /* only composite where the source sample is set */
                    if (srcValue != 0.0f) {
                        // For a source sample of 10, a result of 20 becomes 15, a result of 0
                        // becomes 10, and a source of 0 leaves the result unchanged.
                        if (resultValue != 0.0f) {
                            ((BufferedImage) holder.frameData[1]).getRaster().setSample(colCount, rowCount, bandCount, ((srcValue + resultValue) / 2.0f));
                        } else {
                    /* only src image sample exists; result sample must be zero */
                            ((BufferedImage) holder.frameData[1]).getRaster().setSample(colCount, rowCount, bandCount, srcValue);
                        }
                    }  // otherwise nothing to composite -- skip
                }
            }
        }

        return null;
    }

    @Override
    public void done() {

        // get rethrows any exception from blendRows wrapped in ExecutionException, which is the
        // only way such a failure becomes visible here.
        try {

            /* required for any exceptions */
            get();

        } catch (InterruptedException | CancellationException ex) {

            ConsolePanel.writeLine("CreateCompositeImageWorker was cancelled!");

        } catch (ExecutionException ex) {

            ConsolePanel.writeLine("CreateCompositeImageWorker encountered an ExecutionException!");
            ModuleErrorDialog.showModuleError(ex, "CreateCompositeImageWorker");
        }
    }

    @Override
    protected Object doInBackground() {
        return blendRows();
    }
}
