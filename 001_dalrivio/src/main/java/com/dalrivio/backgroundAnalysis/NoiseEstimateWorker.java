package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.IterativeSigmaClipper;
import com.dalrivio.statistics.RasterRegionStats;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Fills task.results[band][index] for one cell. Its buffers belong to one batch slot and are
 * reused by the next batch only after this worker finishes.
 */
class NoiseEstimateWorker implements Runnable {

    // task data
    final NoiseEstimateTask task;
    // position of the cell in the task's result arrays
    private final int index;
    // array containing the [minX, maxX+1, minY, maxY+1] of the cell
    private final int[] bounds;
    // reusable buffer receiving the cell's pixel values
    private final float[] values;
    // reusable work buffers passed to the clipper
    private final float[] scatteredFlux;
    private final float[] integratedFlux;
    private final float[] cleanScatter;
    private final float[] graySlope;
    // reusable mask buffer passed to the clipper
    private final byte[] mask;
    
    
    /**
     * Initializes a noise estimation worker for a single cell.
     *
     * @param task           the controlling task.
     * @param index          position of the cell in the task's result arrays.
     * @param bounds         the cell boundary [minX, maxX+1, minY, maxY+1].
     * @param values         reusable buffer for the cell's pixel values
     * @param scatteredFlux  reusable work buffer
     * @param integratedFlux reusable work buffer
     * @param cleanScatter   reusable work buffer
     * @param graySlope      reusable work buffer
     * @param mask           reusable mask buffer
     */
    NoiseEstimateWorker(final NoiseEstimateTask task, final int index, final int[] bounds, final float[] values, final float[] scatteredFlux, final float[] integratedFlux, final float[] cleanScatter, final float[] graySlope, final byte[] mask) {
        Objects.requireNonNull(task);
        this.task = task;
        this.index = index;
        this.bounds = bounds;
        this.values = values;
        this.scatteredFlux = scatteredFlux;
        this.integratedFlux = integratedFlux;
        this.cleanScatter = cleanScatter;
        this.graySlope = graySlope;
        this.mask = mask;
    }

    /**
     * Copies the cell's pixels for each band and stores the clipper's result.
     */
    @Override
    public void run() {
        WritableRaster wraster = null;
        float[] imagePixelFloats = null;

        // pick the data source: image raster or raw float array
        if (task.hasImage) {
            wraster = ((BufferedImage) task.images[1]).getRaster();
        }
        else {
            imagePixelFloats = task.data;
        }

        final float[] workBuffer = values;
        final int minX = bounds[0];
        final int maxX = bounds[1] - 1;
        final int minY = bounds[2];
        final int maxY = bounds[3] - 1;
        // Cell width and height come from the exclusive bounds. Example: [10, 42, 0, 32] is a
        // 32×32 cell copied over x 10..41.
        final int sizeX = bounds[1] - bounds[0];
        final int sizeY = bounds[3] - bounds[2];

        for (int band = 0; band < task.bands; band++) {
            boolean validRegionCopied = false; // true when the region holds no usable data

            if (task.hasImage) {
                validRegionCopied = RasterRegionStats.copyRegionAllZero(minX, maxX, minY, maxY, wraster, band, workBuffer);
            }
            else {
                validRegionCopied = RasterRegionStats.copyIndexedRegionAllZero(minX, maxX, minY, maxY, task.width, imagePixelFloats, workBuffer);
            }

            // Returning leaves later bands null for this cell, and the task turns those into
            // zeros.
            if (validRegionCopied) {
                // empty region: store an empty result and stop processing the remaining bands
                task.results[band][index] = IterativeSigmaClipper.emptyResult();
                return;
            }
           
            // A new clipper is made for each band, but it reuses the same buffers, so each band's
            // result must be stored before the next band's copy.
            IterativeSigmaClipper condenser = new IterativeSigmaClipper(workBuffer, sizeX, sizeY, scatteredFlux, integratedFlux, cleanScatter, graySlope, mask);
            final Object[] stats = condenser.computeResult();
            task.results[band][index] = stats;
        }
    }
    
}
