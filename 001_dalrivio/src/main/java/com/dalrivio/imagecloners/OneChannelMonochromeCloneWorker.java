/*
 * Builds a one-band copy of a chosen band of a source image, splitting the image height into
 * contiguous row ranges, one per thread of AstroPixelProcessor.threadCount. computeMonochromeClone
 * first records width and height in fields and allocates the clone. It then submits one
 * RowRangeCopyWorker per range to the shared primaryExecutor, and each worker reads source, band,
 * width, height and clone directly from this object and writes only its own rows. The workers are
 * polled in index order, and an interrupt or a worker failure cancels the unfinished ones and
 * yields null instead of the clone.
 */
package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Create a new single-band image from one band of a source image by copying
 * the band's data, split into row ranges handled by parallel workers.
 */
public class OneChannelMonochromeCloneWorker extends SwingWorker {

    /**
     * Package-visible so each RowRangeCopyWorker can read the source, band and target image
     * directly; clone is allocated by computeMonochromeClone before any copy worker starts.
     */
    BufferedImage source;
    BufferedImage clone;
    int band;

    private int numBands;
    /**
     * Set by computeMonochromeClone before the copy workers are built, since each worker clamps
     * its end row to height and loops over width.
     */
    int width;
    int height;

    /**
     * Constructor
     *
     * @param source Source image to create clone from
     * @param band Channel to clone
     */
    public OneChannelMonochromeCloneWorker(BufferedImage source, int band) {
        this.source = source;
        this.band = band;
    }

    protected BufferedImage computeMonochromeClone() {

        // get some needed properties of the source image
        numBands = source.getRaster().getNumBands();
        width = source.getSampleModel().getWidth();
        height = source.getSampleModel().getHeight();
        int dataType = source.getRaster().getDataBuffer().getDataType();

        // number of worker threads
        int numWorkers = AstroPixelProcessor.threadCount;

        // determine worker parameters
        int rows_per_worker = height / numWorkers;
        // The extra row rounds each share up so the ranges cover every row. Example: height 10
        // with 4 threads gives 3 rows each, so the ranges are 0-3, 3-6, 6-9 and 9-10 after
        // clamping; without it, 2 rows each would leave rows 8 and 9 uncopied. When the rounding
        // overshoots, as with height 8 and 4 threads, the last range becomes 9-8 and copies
        // nothing.
        rows_per_worker = rows_per_worker + 1;
        int[][] row_ranges = new int[numWorkers][2];
        for (int i = 0; i < numWorkers; i++) {
            row_ranges[i][0] = i * rows_per_worker;
            row_ranges[i][1] = (i * rows_per_worker) + rows_per_worker;
            if (row_ranges[i][1] > height) {
                row_ranges[i][1] = height;
            }
        }

        // create clone
        clone = RasterImageFactory.createSingleBandImage(
                width, height, dataType
        );

        // copy over data
        if (band < numBands) {

            RowRangeCopyWorker[] copyWorkers
                    = new RowRangeCopyWorker[numWorkers];
            for (int w = 0; w < numWorkers; w++) {
                copyWorkers[w]
                        = new RowRangeCopyWorker(
                                this,
                                row_ranges[w][0],
                                row_ranges[w][1]
                        );
                AstroPixelProcessor.primaryExecutor.submit(copyWorkers[w]);
            }

            // wait for worker thread results
            for (int w = 0; w < numWorkers; w++) {
                // Polls every millisecond instead of blocking; an interrupt of this thread cancels
                // all unfinished workers and ends the run with null.
                while (!(copyWorkers[w]).isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (copyWorkers != null) {
                            for (int i = 0; i < numWorkers; i++) {
                                if (copyWorkers[i] != null) {
                                    if (!((RowRangeCopyWorker) copyWorkers[i]).isDone()) {
                                        ((RowRangeCopyWorker) copyWorkers[i]).cancel(true);
                                    }
                                    copyWorkers[i] = null;
                                }
                            }
                            copyWorkers = null;
                        }
                        return null;
                    }
                }
                try {
                    // Does not block, because the worker is already done; a worker that threw or
                    // was cancelled makes this worker cancel itself, so the check below tears down
                    // the rest.
                    copyWorkers[w].get();
                    copyWorkers[w] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    cancel(true);
                } catch (java.util.concurrent.CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (copyWorkers != null) {
                        for (int i = 0; i < numWorkers; i++) {
                            if (copyWorkers[i] != null) {
                                if (!((RowRangeCopyWorker) copyWorkers[i]).isDone()) {
                                    ((RowRangeCopyWorker) copyWorkers[i]).cancel(true);
                                }
                                copyWorkers[i] = null;
                            }
                        }
                        copyWorkers = null;
                    }
                    return null;
                }
            }
            copyWorkers = null;
        } else {
            // A band index at or past the source's band count copies nothing and yields null.
            return null;
        }

        return clone;
    }

    /**
     * Runs after computeMonochromeClone has returned, so get() only hands back its result; an
     * exception thrown there is shown in the module error dialog, while interruption and
     * cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog
                    .showModuleError(
                            ex,
                            new String("MonochromeCloneOfOneChannelOfBufferedImage")
                    );
        } catch (java.util.concurrent.CancellationException ex) {
        }
        // Released after normal completion. The clone stays reachable through get(). A cancelled
        // run keeps them, since its copy workers may still be reading them.
        if (!isCancelled()) {
            clone = null;
            source = null;
        }
    }

    @Override
    protected Object doInBackground() {
        return computeMonochromeClone();
    }
}
