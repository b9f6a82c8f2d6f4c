/*
 * Builds a feathered blend mask for an image. Each pixel where any band is above zero starts at
 * 100, and pixels near the edges of each row's and column's content are lowered on a linear ramp.
 * The single-channel mask is then copied into an interleaved array that holds one value per band.
 * computeMask runs four phases on AstroPixelProcessor.tertiaryExecutor and waits for each to
 * finish before starting the next: a bounds-and-mark pass (BoundsWorker for pixel-interleaved
 * float rasters, MaskBuildWorker otherwise), HorizontalFeatherWorker over row slices,
 * VerticalFeatherWorker over column slices, and MaskCopyWorker over row slices. The workers share
 * this builder's mask, result, bound atomics and the left, right, top, bottom and featherWidth
 * fields. An interrupt or a failed worker in any phase cancels that phase and makes computeMask
 * return null.
 */
package com.dalrivio.multiBandBlending;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Submitted as a raw Callable, so callers receive the result as an Object: either the interleaved
 * short array or null.
 */
public class BlendMaskBuilder implements Callable {


    private final WritableRaster raster;
    /**
     * Applied to the longer side of the content box to get featherWidth in pixels.
     */
    private final double percent;        // Feather Ramp percentage
    /**
     * Holds 0 for empty pixels, 100 for marked ones, and the ramp values written by the feather
     * workers; it is allocated at the start of computeMask and released at the end.
     */
    short[] mask;          // Single-channel mask, width * height


    /**
     * Interleaved like the source raster: pixel (x,y), band b sits at (y*width + x)*numBands + b.
     */
    short[] result;        // Mask replicated across all bands

    /**
     * Copied from the raster at construction; every worker reads them to index mask and result.
     */
    final int width, height, numBands;

    // Atomic bounds  for multiple threads
    final AtomicInteger foundMinX = new AtomicInteger(Integer.MAX_VALUE);
    /**
     * Minima start at Integer.MAX_VALUE and maxima at 0, so the first coordinate found replaces or
     * equals them; if no pixel has data they keep these start values.
     */
    final AtomicInteger foundMaxX = new AtomicInteger(0);
    final AtomicInteger foundMinY = new AtomicInteger(Integer.MAX_VALUE);
    final AtomicInteger foundMaxY = new AtomicInteger(0);


    /**
     * Reads only args[1], which must be a BufferedImage; getRaster returns the image's own raster,
     * so the mask reflects the samples present when computeMask runs.
     */
    public BlendMaskBuilder(Object[] args, double percent) {
        this.percent = percent;
        this.raster = ((BufferedImage) args[1]).getRaster();
        this.width = raster.getWidth();
        this.height = raster.getHeight();
        this.numBands = raster.getNumBands();

    }


    /**
     * Returns the interleaved mask, or null if the calling thread is interrupted or a worker fails
     * in any phase. Waiting on every future of a phase also makes that phase's writes visible to
     * this thread and to the next phase.
     */
    public short[] computeMask() {
        this.mask = new short[width * height];


        // Setup out thread counts for small group of threads
        final int threadCount = AstroPixelProcessor.threadCount;
        // full-area row ranges
        final int baseH = height / threadCount;
        // Splits height into threadCount half-open row ranges, and the first height % threadCount
        // ranges take one extra row; e.g. height 10 over 4 threads gives [0,3), [3,6), [6,8),
        // [8,10).
        int extraH = (int) ((float) height % threadCount);
        final int[][] fullRowRanges = new int[threadCount][2];
        for (int t = 0; t < threadCount; t++) {
            if (t == 0) {
                fullRowRanges[t][0] = 0;
            } else {
                fullRowRanges[t][0] = fullRowRanges[t - 1][1];
            }
            if (extraH > 0) {
                fullRowRanges[t][1] = fullRowRanges[t][0] + baseH + 1;
                extraH--;
            } else {
                fullRowRanges[t][1] = fullRowRanges[t][0] + baseH;
            }
        }

        // ---------------------------------------------------------------
        // STEP 1: Find bounding box of all nonzero pixels
        // ---------------------------------------------------------------


        // Fast path for pixel-interleaved float rasters

        final boolean isPixelInterleavedModel = raster.getSampleModel() instanceof PixelInterleavedSampleModel;
        final int dataType = raster.getDataBuffer().getDataType();
        List<Future<?>> futures = null;

        // The fast path reads the float array directly; any other sample model or data type goes
        // through getSamples, one band and row at a time.
        if (isPixelInterleavedModel && dataType == DataBuffer.TYPE_FLOAT) {
            // Float samples read directly from the data buffer
            final float[] samples = ((DataBufferFloat) raster.getDataBuffer()).getData();

            futures = new ArrayList<>();
            for (int t = 0; t < threadCount; t++) {
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new BoundsWorker(this, fullRowRanges[t][0], fullRowRanges[t][1], samples)));
            }
            // Futures are awaited in submission order. An interrupt, a cancellation or a worker
            // exception sets the interrupt flag, and the check below then stops the phase.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException | CancellationException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(ex,"MBBFillerWorkerFloatDatabuffer");
                }

                // The remaining futures are cancelled with interruption and null is returned; the
                // mask is left partly built, and the interrupt flag stays set for the caller to
                // see.
                if (Thread.currentThread().isInterrupted()) {
                    // cancel all
                    for (Future<?> inst : futures) {
                        if (inst != null) {
                            if (!inst.isDone()) {
                                inst.cancel(true);
                            }
                            inst = null;
                        }
                    }
                    futures = null;
                    return null;
                }
            }
            futures.clear();
        } else {
            // General raster path, read through getSamples

            futures = new ArrayList<>();
            for (int t = 0; t < threadCount; t++) {
                futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new MaskBuildWorker(this, fullRowRanges[t][0], fullRowRanges[t][1], raster)));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException | CancellationException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(ex,"MBBFillerWorker");
                }

                if (Thread.currentThread().isInterrupted()) {
                    //cancel all
                    for (Future<?> inst : futures) {
                        if (inst != null) {
                            if (!inst.isDone()) {
                                inst.cancel(true);
                            }
                            inst = null;
                        }
                    }
                    futures = null;
                    return null;
                }
            }
            futures.clear();
        }
        // Compute Bounds
        int minX = foundMinX.get();
        // Read only after every bounds worker has finished, so these are the image-wide extremes
        // of the pixels that have data.
        int maxX = foundMaxX.get();
        int minY = foundMinY.get();
        int maxY = foundMaxY.get();

        // Check for bad data
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        // Clamping keeps the later indexing of mask and result inside the image if the atomics
        // hold out-of-range values.
        if (maxX > width - 1) {
            maxX = width - 1;
        }
        if (maxY > height - 1) {
            maxY = height - 1;
        }

        int contentWidth;
        int contentHeight;

        // Compute Ranges
        contentWidth = (maxX - minX + 1);
        contentHeight = (maxY - minY + 1);

        // Compute feather range
        int sWidth = (int) Math.ceil(percent * contentWidth / 100.0);
        // featherWidth is percent of the longer side of the box, rounded up; e.g. percent 5 on a
        // 1000 by 800 box gives 50, and on a 600 by 900 box gives 45.
        featherWidth = sWidth;
        if (contentHeight > contentWidth) {
            featherWidth = (int) Math.ceil(percent * contentHeight / 100.0);
        }

        // If the computed width is negative, the box is reset to the whole image and featherWidth
        // is recomputed from it.
        if (featherWidth < 0) {  // Should always be greater than, handles bad data
            minX = 0;
            minY = 0;
            maxX = width - 1;
            maxY = height - 1;
            contentWidth = (maxX - minX + 1);
            contentHeight = (maxY - minY + 1);
            sWidth = (int) Math.ceil(percent * contentWidth / 100.0);
            featherWidth = sWidth;
            if (contentHeight > contentWidth) {
                featherWidth = (int) Math.ceil(percent * contentHeight / 100.0);
            }
        }

        // Content rows are split the same way but start at minY, so the last range ends at maxY +
        // 1; e.g. minY 2, maxY 11 and 4 threads give [2,5), [5,8), [8,10), [10,12).
        int chRange = contentHeight;
        final int baseCH = chRange / threadCount;
        int extraCH = (int) ((float) chRange % threadCount);

        int[][] contentRowRanges = new int[threadCount][2];
        for (int t = 0; t < threadCount; t++) {
            if (t == 0) {
                contentRowRanges[t][0] = minY;

            } else {
                contentRowRanges[t][0] = contentRowRanges[t - 1][1];
            }
            if (extraCH > 0) {
                contentRowRanges[t][1] = contentRowRanges[t][0] + baseCH + 1;
                extraCH--;
            } else {
                contentRowRanges[t][1] = contentRowRanges[t][0] + baseCH;
            }
        }


        // These bounds are set before the feather workers are submitted, and submission to the
        // executor makes the writes visible to those workers.
        left = minX;
        top = minY;
        right = maxX;
        bottom = maxY;

        // Run horizontal feather AFTER both min/max in X and Y are computed
        futures = new ArrayList<>();
        // The horizontal and vertical passes both write the mask, so they run as separate phases.
        // Within a phase the rows or columns are disjoint, so no two workers write the same cell.
        for (int t = 0; t < threadCount; t++) {
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new HorizontalFeatherWorker(this, contentRowRanges[t][0], contentRowRanges[t][1])));
        }

        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex,"MBBFixHorzontalWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                //cancel all
                for (Future<?> inst : futures) {
                    if (inst != null) {
                        if (!inst.isDone()) {
                            inst.cancel(true);
                        }
                        inst = null;
                    }
                }
                futures = null;
                return null;
            }
        }
        futures.clear();

        // ---------------------------------------------------------------
        //  STEP 3: Vertical feathering (top + bottom) from each column
        // ---------------------------------------------------------------


        // Split columns as "Column ranges", not rows


        int cwRange = contentWidth;
        // Columns are split like the rows, starting at minX and ending at maxX + 1.
        final int baseCW = cwRange / threadCount;
        int extraCW = (int) ((float) cwRange % threadCount);
        int[][] contentColumnRanges = new int[threadCount][2];
        for (int t = 0; t < threadCount; t++) {
            if (t == 0) {
                contentColumnRanges[t][0] = minX;
            } else {
                contentColumnRanges[t][0] = contentColumnRanges[t - 1][1];
            }
            if (extraCW > 0) {
                contentColumnRanges[t][1] = contentColumnRanges[t][0] + baseCW + 1;
                extraCW--;
            } else {
                contentColumnRanges[t][1] = contentColumnRanges[t][0] + baseCW;
            }
        }
        // The cleared list is reused for this phase and again for the copy phase.
        for (int t = 0; t < threadCount; t++) {
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new VerticalFeatherWorker(this, contentColumnRanges[t][0], contentColumnRanges[t][1])));
        }

        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex,"MBBFixHorzontalWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                //cancel all
                for (Future<?> inst : futures) {
                    if (inst != null) {
                        if (!inst.isDone()) {
                            inst.cancel(true);
                        }
                        inst = null;
                    }
                }
                futures = null;
                return null;
            }
        }
        futures.clear();


        // Allocated zeroed; the copy phase fills only the content box, so pixels outside it stay 0
        // in every band.
        result = new short[numBands * height * width];
        for (int t = 0; t < threadCount; t++) {
            // The copy reuses contentRowRanges because only rows minY to maxY hold nonzero mask
            // values.
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new MaskCopyWorker(this, contentRowRanges[t][0], contentRowRanges[t][1])));
        }

        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex,"MBBFixHorzontalWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                //cancel all
                for (Future<?> inst : futures) {
                    if (inst != null) {
                        if (!inst.isDone()) {
                            inst.cancel(true);
                        }
                        inst = null;
                    }
                }
                futures = null;
                return null;
            }
        }
        futures.clear();
        futures = null;

        // Dropping the mask reference after the copy lets it be collected; only result stays
        // reachable.
        mask = null;
        return result;


    }

    /**
     * Set by computeMask before the feather and copy phases and read by those workers:
     * featherWidth is the ramp length in pixels, and left, right, top and bottom form the
     * inclusive content box.
     */
    int featherWidth;
    int left;
    int right;
    int top;
    int bottom;

    /**
     * Delegates to computeMask, so a submitted builder yields the interleaved mask or null.
     */
    @Override
    public Object call() {
        return computeMask();
    }

}
