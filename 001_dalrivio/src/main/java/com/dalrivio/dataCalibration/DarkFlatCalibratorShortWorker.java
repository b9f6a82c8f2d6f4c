/*
 * Applies dark and flat correction in place to one horizontal band of rows of the owner's 16-bit
 * images, running as a background SwingWorker so several workers can split one image. For each
 * sample it subtracts the dark value, multiplies by a per-band coefficient divided by the flat
 * value, and adds the owner's maxValue. The result is then clamped by clampAndCountEdge and, when
 * the owner's writeResult is set, stored back into the light buffer. All buffers, sizes and
 * settings are read from the shared owner; only the row range belongs to the worker, and the
 * shared counter is updated under the owner's lock.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DarkFlatCalibratorShortWorker extends SwingWorker {
    /**
     * Shared with the other workers of the same calibration. Samples are written only inside this
     * worker's row range, so workers given disjoint ranges never write the same element of the
     * light buffer.
     */
    final DarkFlatCalibrator owner;

    /**
     * Half-open range of image rows this worker processes; startRow is used as given and is never
     * clamped.
     */
    private int startRow;
    private int endRow;

    DarkFlatCalibratorShortWorker(DarkFlatCalibrator owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);

        this.startRow = startRow;
        this.endRow = endRow;

        // Clamps the end to the image height, so a requested end of 1008 on a 1000-row image
        // becomes 1000.
        if (endRow > owner.imageHeight) {
            this.endRow = owner.imageHeight;
        }
    }

    /**
     * Picks one of eight loops by the band counts of the light, dark and flat images, each either
     * 1 or 3. Any other combination processes nothing and reports 100 at once. Returns null in
     * every case, so the result carries no data.
     */
    protected Void calibrateRows() {
        if (isCancelled()) {
            return null;
        }

        // Progress starts at 1 here, moves between 1 and 99 as rows finish, and is set to 100 at
        // the end.
        setProgress(1);

        // Mono light, dark and flat: all three buffers hold one sample per pixel, found at stride
        // + x.
        if ((owner.lightBands == 1) && (owner.darkBands == 1) && (owner.flatBands == 1)) {
            for (int y = startRow; y < endRow; y++) {
                // Row-major offset of the row's first pixel; three-band buffers multiply the pixel
                // index by 3 instead.
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int light = ((int) owner.lightShorts[stride + x]) & 65535;
                    int dark = ((int) owner.darkShorts[stride + x]) & 65535;
                    int flat = ((int) owner.flatShorts[stride + x]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        // Example: light 1200, dark 200, coefficient 0.5, flat 1000 and maxValue
                        // 100 give 1000 * (0.5 / 1000) + 100 = 100.5, truncated to 100. The
                        // division is done in float. Light below dark gives a negative product,
                        // which maxValue offsets before clamping.
                        int val = (int) ((light - dark) * ((float) owner.coefficients[0] / flat) + (float) owner.maxValue);

                        // Clamps to 0..flatScale. The cast to short below keeps the low 16 bits,
                        // which read back as the same value through the & 65535 mask for any
                        // result up to 65535.
                        val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                        // With writeResult false the pass only computes and counts, leaving the
                        // light image unchanged.
                        if (owner.writeResult) {
                            owner.lightShorts[stride + x] = (short) val;
                        }
                    }
                }
                // Cancellation is checked once per row, so a cancelled worker stops after its
                // current row, and rows already written stay calibrated.
                if (isCancelled()) {
                    return null;
                }

                // For rows 0 to 50, row 25 reports 1 + 25 / 50 * 98 = 50; the last row stays below
                // 99, leaving 100 for the end.
                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 1) && (owner.darkBands == 1) && (owner.flatBands == 3)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int light = ((int) owner.lightShorts[stride + x]) & 65535;
                    int dark = ((int) owner.darkShorts[stride + x]) & 65535;
                    // A three-band flat is read at (stride + x) * 3, which is its first band only,
                    // and that value is applied to the mono light sample.
                    int flat = ((int) owner.flatShorts[(stride + x) * 3]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        int val = (int) ((light - dark) * ((float) owner.coefficients[0] / flat) + (float) owner.maxValue);

                        val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                        if (owner.writeResult) {
                            owner.lightShorts[stride + x] = (short) val;
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 1) && (owner.darkBands == 3) && (owner.flatBands == 1)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int light = ((int) owner.lightShorts[stride + x]) & 65535;
                    // A three-band dark contributes only its first band, read at (stride + x) * 3.
                    int dark = ((int) owner.darkShorts[(stride + x) * 3]) & 65535;
                    int flat = ((int) owner.flatShorts[stride + x]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        int val = (int) ((light - dark) * ((float) owner.coefficients[0] / flat) + (float) owner.maxValue);

                        val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                        if (owner.writeResult) {
                            owner.lightShorts[stride + x] = (short) val;
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 1) && (owner.darkBands == 3) && (owner.flatBands == 3)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int light = ((int) owner.lightShorts[stride + x]) & 65535;
                    int dark = ((int) owner.darkShorts[(stride + x) * 3]) & 65535;
                    int flat = ((int) owner.flatShorts[(stride + x) * 3]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        int val = (int) ((light - dark) * ((float) owner.coefficients[0] / flat) + (float) owner.maxValue);

                        val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                        if (owner.writeResult) {
                            owner.lightShorts[stride + x] = (short) val;
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 3) && (owner.darkBands == 1) && (owner.flatBands == 1)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int dark = ((int) owner.darkShorts[stride + x]) & 65535;
                    int flat = ((int) owner.flatShorts[stride + x]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        // Interleaved bands sit at (stride + x) * 3 + bn. The loop runs over
                        // lightBands, so coefficients needs at least three entries here.
                        for (int bn = 0; bn < owner.lightBands; bn++) {
                            int light = ((int) owner.lightShorts[(stride + x) * 3 + bn]) & 65535;

                            if (light != 0) {    // Skip empty light samples
                                // Unlike the mono-light branches, a zero light sample is skipped
                                // and left at 0 instead of being turned into a maxValue-based
                                // result.
                                int val = (int) ((light - dark) * ((float) owner.coefficients[bn] / flat) + (float) owner.maxValue);

                                val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                                if (owner.writeResult) {
                                    owner.lightShorts[(stride + x) * 3 + bn] = (short) val;
                                }
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 3) && (owner.darkBands == 1) && (owner.flatBands == 3)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int dark = ((int) owner.darkShorts[stride + x]) & 65535;

                    // With a colour flat, both the zero-flat test and the flat value apply per
                    // band, so one band can be skipped while the others are calibrated.
                    for (int bn = 0; bn < owner.lightBands; bn++) {
                        int flat = ((int) owner.flatShorts[(stride + x) * 3 + bn]) & 65535;

                        if (flat != 0) {    // Prevent division by Zero
                            int light = ((int) owner.lightShorts[(stride + x) * 3 + bn]) & 65535;

                            if (light != 0) {    // Skip empty light samples
                                int val = (int) ((light - dark) * ((float) owner.coefficients[bn] / flat) + (float) owner.maxValue);

                                val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                                if (owner.writeResult) {
                                    owner.lightShorts[(stride + x) * 3 + bn] = (short) val;
                                }
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 3) && (owner.darkBands == 3) && (owner.flatBands == 1)) {
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    // Samples are stored as unsigned 16-bit values
                    int flat = ((int) owner.flatShorts[stride + x]) & 65535;

                    if (flat != 0) {    // Prevent division by Zero
                        for (int bn = 0; bn < owner.lightBands; bn++) {
                            // Dark is read per band here, matching each light band at the same
                            // index.
                            int dark = ((int) owner.darkShorts[(stride + x) * 3 + bn]) & 65535;
                            int light = ((int) owner.lightShorts[(stride + x) * 3 + bn]) & 65535;

                            if (light != 0) {    // Skip empty light samples
                                int val = (int) ((light - dark) * ((float) owner.coefficients[bn] / flat) + (float) owner.maxValue);

                                val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                                if (owner.writeResult) {
                                    owner.lightShorts[(stride + x) * 3 + bn] = (short) val;
                                }
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if ((owner.lightBands == 3) && (owner.darkBands == 3) && (owner.flatBands == 3)) {
            // All three images are in colour, so every sample is matched to the same index in each
            // buffer.
            for (int y = startRow; y < endRow; y++) {
                int stride = y * owner.imageWidth;
                for (int x = 0; x < owner.imageWidth; x++) {
                    for (int bn = 0; bn < owner.lightBands; bn++) {
                        // Samples are stored as unsigned 16-bit values
                        int flat = ((int) owner.flatShorts[(stride + x) * 3 + bn]) & 65535;

                        if (flat != 0) {    // Prevent division by Zero
                            int dark = ((int) owner.darkShorts[(stride + x) * 3 + bn]) & 65535;
                            int light = ((int) owner.lightShorts[(stride + x) * 3 + bn]) & 65535;

                            if (light != 0) {    // Skip empty light samples
                                int val = (int) ((light - dark) * ((float) owner.coefficients[bn] / flat) + (float) owner.maxValue);

                                val = clampAndCountEdge(val, owner.flatScale, owner.applyFlat, x, y);
                                if (owner.writeResult) {
                                    owner.lightShorts[(stride + x) * 3 + bn] = (short) val;
                                }
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        }

        // Checked again so that a cancel after the last row does not report completion.
        if (isCancelled()) {
            return null;
        }

        setProgress(100);

        return null;
    }

    /**
     * Runs on the Swing event thread after doInBackground ends. get() rethrows an exception from
     * calibrateRows wrapped in ExecutionException, which is shown through ModuleErrorDialog;
     * cancellation and interruption are dropped.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
            // Nothing to do
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DarkFlatCalibratorShortWorker"));
        } catch (CancellationException consumed) {
            // Ignored, nothing to do
        }
    }

    /**
     * Clamps val to 0..flatScale. When val is below 0, useFlat is set, x lies strictly between
     * regionLeft and regionTop, and y lies strictly between regionRight and regionBottom, it also
     * increments the owner's processedRows. The lock on owner keeps concurrent workers from losing
     * increments. Example: -5 becomes 0, and 70000 with flatScale 65535 becomes 65535.
     */
    private int clampAndCountEdge(int val, double flatScale, boolean useFlat, int x, int y) {
        if (val < 0) {
            val = 0;
            if (useFlat) {
                if ((x > owner.regionLeft) && (x < owner.regionTop) && (y > owner.regionRight) && (y < owner.regionBottom)) {
                    synchronized (owner) {
                        owner.processedRows++;
                    }
                }
            }
        } else if (val > flatScale) {
            val = (int) flatScale;
        }

        return val;
    }

    /**
     * SwingWorker calls this on a worker thread; its return value is the null from calibrateRows.
     */
    @Override
    protected Object doInBackground() {
        return calibrateRows();
    }
}
