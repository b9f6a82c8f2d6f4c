/*
 * Dark-subtracts a band of rows of a float image held by a DarkCalibrator. doInBackground runs
 * calibrateRows, which takes each pixel in rows rowStart up to but not including rowEnd and
 * computes light minus dark plus the owner's offset. clampPixel limits that value to the range 0
 * to maxValue, and the result is written back into the owner's lightFloats when writeResult is
 * set. The pair of band counts selects one of four loops, and any other pair leaves the data
 * unchanged. clampedCount on the owner is incremented under the owner's lock, and done reports a
 * failure through ModuleErrorDialog.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * This class provides a calibration worker for 32-bit floating point images.
 * Each worker processes a range of image rows of the owning DarkCalibrator.
 * 
 */
class DarkCalibratorFloatWorker extends SwingWorker {

    /**
     * The row range is half-open: rowStart is included and rowEnd excluded, and only rowEnd is
     * clipped to the image height.
     */
    private int rowStart;
    private int rowEnd;

    final DarkCalibrator owner;

    DarkCalibratorFloatWorker(DarkCalibrator s, int rowStart, int rowEnd) {
        super();
        Objects.requireNonNull(s);
        this.owner = s;
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        // Make sure we don't go past the end of the image for the last thread:
        if (this.rowEnd > s.imageHeight) {
            this.rowEnd = s.imageHeight;
        }
    }

    /**
     * Always returns null, because results land in the owner's arrays rather than in the return
     * value. Cancellation is checked before starting, after each row and at the end, so a
     * cancelled worker keeps the rows it already finished calibrated and leaves later rows
     * unchanged.
     */
    protected Void calibrateRows() {

        if (isCancelled()) {
            return null;
        }

        // Progress starts at 1, stays at most 99 during the row loops and reaches 100 only when
        // the worker finishes without cancellation.
        setProgress(1);

        if (owner.lightBands == 1 && owner.darkBands == 1) {

            /* Monochrome dark calibration */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffset = row * owner.imageWidth;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int i = rowOffset + col;

                    // For example, light 120, dark 150 and offset 10 give -20, which is stored as
                    // 0 and may be counted. Light 500, dark 100 and offset 0 with maxValue 300
                    // give 300.
                    float calibratedPixel = clampPixel(owner.lightFloats[i] - owner.darkFloats[i] + (float) owner.offset,
                            owner.maxValue, owner.countClamps, col, row);

                    // With writeResult false the pass still computes values and counts clamps but
                    // leaves the light data untouched.
                    if (owner.writeResult) {
                        owner.lightFloats[i] = calibratedPixel;
                    }

                }

                if (isCancelled()) {
                    return null;
                }

                // Progress is measured from the start of the current row. With rows 0 to 100, row
                // 50 reports 1 + 98 * 0.5 = 50, and the last row, 99, reports 98.
                setProgress((int) (1 + (98.0d * ((row - (double) rowStart) / (rowEnd - (double) rowStart)))));

            }

        } else if (owner.lightBands == 1 && owner.darkBands == 3) {

            /* RGB dark with monochrome light (Hydrogen filter for example) */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffsetMono = row * owner.imageWidth;
                int rowOffsetRGB = rowOffsetMono * 3;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int mi = rowOffsetMono + col;
                    // The dark frame holds three interleaved samples per pixel, so its index is
                    // three times the mono index. Only the first sample of each triple is
                    // subtracted.
                    int ri = rowOffsetRGB + col * 3;

                    float calibratedPixel = clampPixel(owner.lightFloats[mi] - owner.darkFloats[ri/*R*/]
                            + (float) owner.offset, owner.maxValue, owner.countClamps, col, row);

                    if (owner.writeResult) {
                        owner.lightFloats[mi] = calibratedPixel;
                    }

                }

                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + (98.0d * ((row - (double) rowStart) / (rowEnd - (double) rowStart)))));

            }

        } else if (owner.lightBands == 3 && owner.darkBands == 1) {

            /* Monochrome dark with RGB light */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffset = row * owner.imageWidth;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int i = rowOffset + col;

                    float p3;
                    // One mono dark value is subtracted from each of the three interleaved light
                    // samples of the same pixel.
                    float p4 = owner.darkFloats[i];

                    for (int b = 0; b < owner.lightBands; b++) {

                        p3 = owner.lightFloats[i * 3 + b];

                        // Light samples that are exactly zero are skipped and stay zero, so they
                        // get no offset and are never counted as clamped.
                        if (p3 != 0.0d) {

                            float calibratedPixel = clampPixel(p3 - p4 + (float) owner.offset, owner.maxValue, 
                                    owner.countClamps, col, row);

                            if (owner.writeResult) {
                                owner.lightFloats[i * 3 + b] = calibratedPixel;
                            }

                        }

                    }

                }

                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + (98.0d * ((row - (double) rowStart) / (rowEnd - (double) rowStart)))));

            }

        } else if (owner.lightBands == 3 && owner.darkBands == 3) {

            /* RGB dark calibration */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffset = row * owner.imageWidth;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int i = rowOffset + col;

                    for (int b = 0; b < owner.lightBands; b++) {

                        float p4 = owner.darkFloats[i * 3 + b];
                        float p3 = owner.lightFloats[i * 3 + b];

                        if (p3 != 0.0d) {

                            float calibratedPixel = clampPixel(p3 - p4 + (float) owner.offset, owner.maxValue,
                                    owner.countClamps, col, row);

                            if (owner.writeResult) {
                                owner.lightFloats[i * 3 + b] = calibratedPixel;
                            }

                        }

                    }

                }

                if (isCancelled()) {
                    return null;
                }

                setProgress((int) (1 + (98.0d * ((row - (double) rowStart) / (rowEnd - (double) rowStart)))));

            }

        }

        if (isCancelled()) {
            return null;
        }

        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // get rethrows a failure from doInBackground as an ExecutionException, which is shown in
        // an error dialog. Interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException ignore) {

        } catch (java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("DarkCalibratorFloatWorker"));
        } catch (java.util.concurrent.CancellationException ignore) {
        }
    }

    private float clampPixel(float pixel, double maxValue, boolean countClamps, int col, int row) {

        if (pixel < 0) {
            pixel = 0;

            // Count pixels clipped to zero inside the region
            if (countClamps) {
                // The comparisons are strict, so the region's boundary rows and columns are
                // excluded. For example, regionLeft 10 and regionRight 20 count only columns 11 to
                // 19.
                if (col > owner.regionLeft && col < owner.regionRight && row > owner.regionTop && row < owner.regionBottom) {
                    // clampedCount lives on the owner, so the increment is locked on the owner to
                    // keep updates from workers that share it from being lost.
                    synchronized (owner) {
                        owner.clampedCount++;
                    }
                }
            }

        } else if (pixel > maxValue) {
            // Values above maxValue are capped without being counted; only clamps to zero increase
            // clampedCount.
            pixel = (float) maxValue;
        }

        return pixel;

    }

    @Override
    protected Object doInBackground() {
        return calibrateRows();
    }

}
