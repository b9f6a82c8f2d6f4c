/*
 * Repairs bad pixels in one band of the image, over a fixed range of rows, on a background thread.
 * For each pixel whose mask byte is -1 or 0, it looks outward along the pixel's row and column for
 * the nearest pixel whose mask byte is 127. It then writes the kernel-weighted mean of those
 * pixels into the shared corrected array of the BadPixelMapCorrector that created it. The
 * corrector must fill corrected, mask, kernel and the size fields before it submits the worker. It
 * copies corrected back to the raster once every worker on that band has finished.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BadPixelMapCalibratorWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    /**
     * All image data, the mask and the kernel are read through this reference, so several workers
     * on different row ranges share one set of arrays.
     */
    final BadPixelMapCorrector corrector;

    BadPixelMapCalibratorWorker(BadPixelMapCorrector corrector, int startRow, int endRow) {
        super();
        this.corrector = Objects.requireNonNull(corrector);
        this.startRow = startRow;
        this.endRow = endRow;
        // startRow is inclusive and endRow is exclusive; clamping to height keeps a last range
        // that overshoots the image inside it, and a range starting at or past height makes the
        // row loop run zero times.
        if(this.endRow > corrector.height) this.endRow = corrector.height;
    }

    /**
     * Always returns null; cancellation is checked before starting, after each row and at the end,
     * and an early return leaves the remaining rows of corrected unrepaired.
     */
    protected Void correctRows() {
        if(isCancelled()) return null;
        this.setProgress(1);
        int cx;
        int cy;
        // Each slot k holds one sample position, with the column in [k][0] and the row in [k][1];
        // the pixel itself sits in slot kernelCenter, and surface only ever fills its centre row
        // and centre column.
        int[][] coords = new int[corrector.kernelSize][2];
        double[][] surface = new double[corrector.kernelSize][corrector.kernelSize];
        double x = 0.0;
        double y = 0.0;
        double sum = 0.0;
        double norm = 0.0;
        double val = 0.0;
        // A single-band image samples every neighbouring pixel, while a multi-band image samples
        // every second one, so the window spans twice the distance.
        int step = (corrector.numBands == 1) ? 1 : 2;
        for (int iy = startRow; iy < endRow; iy++) {
            int kx;
            int ky;
            int base = corrector.width *iy;
            for (int ix = 0; ix < corrector.width; ix++) {
                int index = base + ix;
                // pixels flagged -1 or 0 in the map are interpolated from neighbours flagged 127
                if (corrector.mask[index] == -1 | corrector.mask[index] == (byte) 0) {
                    cx = ix;
                    cy = iy;
                    coords[corrector.kernelCenter][0] = cx;
                    // Positions step outward from the centre and are clamped to the image edges,
                    // so near a border several slots repeat the edge coordinate; e.g. ix 1, step 2
                    // and centre slot 5 give slots 4 down to 0 all equal to 0.
                    for (kx = corrector.kernelCenter - 1; kx >= 0; kx--) {
                        coords[kx][0] = coords[kx+1][0] - step;
                        if (coords[kx][0] < 0) coords[kx][0] = 0;
                    }
                    for (kx = corrector.kernelCenter + 1; kx < corrector.kernelSize; kx++) {
                        coords[kx][0] = coords[kx-1][0] + step;
                        if (coords[kx][0] > corrector.width -1) coords[kx][0] = corrector.width -1;
                    }
                    coords[corrector.kernelCenter][1] = cy;
                    for (ky = corrector.kernelCenter - 1; ky >= 0; ky--) {
                        coords[ky][1] = coords[ky+1][1] - step;
                        if (coords[ky][1] < 0) coords[ky][1] = 0;
                    }
                    for (ky = corrector.kernelCenter + 1; ky < corrector.kernelSize; ky++) {
                        coords[ky][1] = coords[ky-1][1] + step;
                        if (coords[ky][1] > corrector.height-1) coords[ky][1] = corrector.height -1;
                    }
                    x = 0.0;
                    y = 0.0;
                    sum = 0.0;
                    norm = 0.0;
                    val = 0.0;
                    // Clamping can map a slot back onto the pixel being repaired, so cz equal to
                    // index is zeroed; only neighbours flagged 127 keep their value, and every
                    // other slot becomes 0.0, meaning no sample.
                    for (kx = 0; kx < surface[0].length; kx++) {
                        int cz = coords[kx][0] + coords[corrector.kernelCenter][1]*corrector.width;
                        if (cz == index) surface[corrector.kernelCenter][kx] = 0.0;
                        else if (corrector.mask[cz] == 127) surface[corrector.kernelCenter][kx] = corrector.corrected[cz];
                        else surface[corrector.kernelCenter][kx] = 0.0;
                    }
                    for (ky = 0; ky < surface.length; ky++) {
                        int cz = coords[corrector.kernelCenter][0] + coords[ky][1]*corrector.width;
                        if (cz == index) surface[ky][corrector.kernelCenter] = 0.0;
                        else if (corrector.mask[cz] == 127) surface[ky][corrector.kernelCenter] = corrector.corrected[cz];
                        else surface[ky][corrector.kernelCenter] = 0.0;
                    }
                    // x and y stay 0.0 here, so y_mul is the kernel peak at index
                    // kernelCenter*kernelResolution; with centre 5 and resolution 1000 that is
                    // index 5000, value 5.
                    double y_mul = corrector.kernel[(int) ((corrector.kernelCenter - y) * corrector.kernelResolution)];
                    // Each side loop walks outward and stops at the first nonzero slot, so each of
                    // the four directions adds at most its nearest usable neighbour; a usable
                    // neighbour whose value is exactly 0.0 counts as no sample. Slot s gets weight
                    // kernel[s*1000] times the peak: slot 4 gives 4*5 = 20, while slots 0 and 10
                    // give 0.
                    for (kx = corrector.kernelCenter - 1; kx >= 0; kx--) {
                        if (surface[corrector.kernelCenter][kx] != 0.0) {
                            double z = corrector.kernel[(int) ((kx - x) * corrector.kernelResolution)] * y_mul;
                            norm += z;
                            sum += (surface[corrector.kernelCenter][kx] * z);
                            break;
                        }
                    }
                    for (kx = corrector.kernelCenter + 1; kx < corrector.kernelSize; kx++) {
                        if (surface[corrector.kernelCenter][kx] != 0.0) {
                            double z = corrector.kernel[(int) ((kx - x) * corrector.kernelResolution)] * y_mul;
                            norm += z;
                            sum += (surface[corrector.kernelCenter][kx] * z);
                            break;
                        }
                    }
                    double x_mul = corrector.kernel[(int) ((corrector.kernelCenter - x) * corrector.kernelResolution)];
                    for (ky = corrector.kernelCenter - 1; ky >= 0; ky--) {
                        if (surface[ky][corrector.kernelCenter] != 0.0) {
                            double z = x_mul * corrector.kernel[(int) ((ky - y) * corrector.kernelResolution)];
                            norm += z;
                            sum += (surface[ky][corrector.kernelCenter] * z);
                            break;
                        }
                    }
                    for (ky = corrector.kernelCenter + 1; ky < corrector.kernelSize; ky++) {
                        if (surface[ky][corrector.kernelCenter] != 0.0) {
                            double z = x_mul * corrector.kernel[(int) ((ky - y) * corrector.kernelResolution)];
                            norm += z;
                            sum += (surface[ky][corrector.kernelCenter] * z);
                            break;
                        }
                    }
                    // Example: left neighbour in slot 4 with value 100 and right neighbour in slot
                    // 7 with value 200 give sum 100*20 + 200*15 = 5000 and norm 35, so val is
                    // about 142.86; norm is 0 when no neighbour is found or only end slots are,
                    // and the pixel then becomes 0.0.
                    if (norm != 0.0) {
                        val = sum / norm;
                    } else {
                        val = 0.0;
                    }
                    // Only pixels flagged -1 or 0 are written and only pixels flagged 127 are
                    // read, so one worker's output never feeds another's input, and row ranges can
                    // run in any order on any thread.
                    corrector.corrected[index] = val;
                }
            }
            if (isCancelled()) return null;
            // Example: startRow 0, endRow 100, iy 49 gives 1 + 98*0.49 = 49.02, reported as 49;
            // the division is reached only inside the loop, so an empty range never divides by
            // zero.
            this.setProgress((int) (1.0D + 98.0D * (((double) iy - startRow) / ((double) endRow - startRow))));
        }
        coords = null;
        surface = null;
        if(isCancelled()) return null;
        this.setProgress(100);
        return null;
    }

    /**
     * Runs on the event dispatch thread after the background work ends; get rethrows a failure
     * from correctRows, which is shown through ModuleErrorDialog, while interruption and
     * cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BadPixelMapCalibratorWorker"));
        } catch (CancellationException e) {

        }
    }

    /**
     * Runs on the executor thread that the corrector submits this worker to; the result is always
     * null, because repaired values go into the shared corrected array.
     */
    @Override
    protected Object doInBackground() {
        return this.correctRows();
    }
}
