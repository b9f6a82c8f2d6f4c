/*
 * Dark-subtracts a band of rows of a 16-bit unsigned image held by a DarkCalibrator.
 * doInBackground runs calibrateRows, which reads each light and dark sample in rows rowStart up to
 * but not including rowEnd as an unsigned value and computes light minus dark plus the owner's
 * offset in int arithmetic. clampPixel limits that value to the range 0 to maxValue, and the
 * result is stored back into lightShorts when writeResult is set. The pair of band counts selects
 * one of four loops, and any other pair changes nothing. Zero clamps inside the region are counted
 * under the owner's lock, and done reports failures through ModuleErrorDialog.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * This class provides a calibration worker for 16-bit unsigned integer images.
 * Each worker processes a range of image rows of the owning DarkCalibrator.
 * 
 */
class DarkCalibratorShortWorker extends SwingWorker {

    /**
     * The row range is half-open: rowStart is included and rowEnd excluded, and the constructor
     * clips only rowEnd to the image height.
     */
    private int rowStart;
    private int rowEnd;

    final DarkCalibrator owner;

    DarkCalibratorShortWorker(DarkCalibrator s, int rowStart, int rowEnd) {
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
     * Always returns null, because results are written into the owner's arrays. Cancellation is
     * checked before the loops, after every row and at the end, so a cancelled worker keeps the
     * rows it already finished calibrated.
     */
    protected Void calibrateRows() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        if (owner.lightBands == 1 && owner.darkBands == 1) {

            /* Monochrome dark calibration */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffset = row * owner.imageWidth;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int i = rowOffset + col;

                    // Masking with 0xFFFF reads each sample as unsigned, from 0 to 65535; for
                    // example, a stored short of -5536 reads as 60000. The offset is truncated to
                    // int, so an offset of 2.7 adds 2.
                    int calibratedPixel = clampPixel(((owner.lightShorts[i] & 0xFFFF)
                            - (owner.darkShorts[i] & 0xFFFF) + (int) owner.offset),
                            owner.maxValue, owner.countClamps, col, row);

                    if (owner.writeResult) {
                        // The cast keeps the low 16 bits, which the mask turns back into the
                        // unsigned value on later reads; for example, 60000 is stored as -5536.
                        owner.lightShorts[i] = (short) calibratedPixel;
                    }

                }

                if (isCancelled()) {
                    return null;
                }

                // Progress counts from the start of the current row. With rows 0 to 100, row 50
                // reports 1 + 98 * 0.5 = 50, the last row reports 98, and 100 is set only after
                // all rows finish.
                setProgress((int) (1 + (98.0d * ((row - (double) rowStart) / (rowEnd - (double) rowStart)))));

            }

        } else if (owner.lightBands == 1 && owner.darkBands == 3) {

            /* RGB dark with monochrome light (H filter for example) */

            for (int row = rowStart; row < rowEnd; row++) {

                int rowOffsetMono = row * owner.imageWidth;
                int rowOffsetRGB = rowOffsetMono * 3;

                for (int col = 0; col < owner.imageWidth; col++) {

                    int mi = rowOffsetMono + col;
                    // The dark frame has three interleaved samples per pixel, so its index is
                    // three times the mono index. Only the first sample of each triple is used.
                    int ri = rowOffsetRGB + col * 3;

                    int calibratedPixel = clampPixel(((owner.lightShorts[mi] & 0xFFFF)
                            - (owner.darkShorts[ri/*R*/] & 0xFFFF) + (int) owner.offset), 
                            owner.maxValue, owner.countClamps, col, row);

                    if (owner.writeResult) {
                        owner.lightShorts[mi] = (short) calibratedPixel;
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

                    int p3;
                    // One mono dark value is subtracted from all three interleaved light samples
                    // of the pixel.
                    int p4 = owner.darkShorts[i] & 0xFFFF;

                    for (int b = 0; b < owner.lightBands; b++) {

                        p3 = owner.lightShorts[i * 3 + b] & 0xFFFF;

                        // Light samples equal to zero are skipped, so they stay zero, get no
                        // offset and never count as clamped.
                        if (p3 != 0) {

                            int calibratedPixel = clampPixel((p3 - p4 + (int) owner.offset), owner.maxValue, 
                                    owner.countClamps, col, row);

                            if (owner.writeResult) {
                                owner.lightShorts[i * 3 + b] = (short) calibratedPixel;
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

                        int p3 = owner.lightShorts[i*3+b] & 0xFFFF;
                        int p4 = owner.darkShorts[i*3+b] & 0xFFFF;

                        if (p3 != 0) {

                            int calibratedPixel = clampPixel(((p3 - p4) + (int) owner.offset), owner.maxValue, 
                                    owner.countClamps, col, row);

                            if (owner.writeResult) {
                                owner.lightShorts[i * 3 + b] = (short) calibratedPixel;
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
            ModuleErrorDialog.showModuleError(e, new String("DarkCalibratorShortWorker"));
        } catch (java.util.concurrent.CancellationException ignore) {
        }
    }

    private int clampPixel(int pixel, double maxValue, boolean countClamps, int col, int row) {

        if (pixel < 0) {
            pixel = 0;

            // Count pixels clipped to zero inside the region
            if (countClamps) {
                // The strict comparisons exclude the region's edges. For example, regionTop 5 and
                // regionBottom 8 count only rows 6 and 7.
                if (col > owner.regionLeft && col < owner.regionRight && row > owner.regionTop && row < owner.regionBottom) {
                    // clampedCount is held by the owner, so the increment is locked on the owner
                    // to keep updates from workers that share it from being lost.
                    synchronized (owner) {
                        owner.clampedCount++;
                    }
                }
            }

        } else if (pixel > maxValue) {
            // maxValue is truncated toward zero by the cast, so a maxValue of 1000.9 caps values
            // at 1000. Caps at the top are not counted.
            pixel = (int) maxValue;
        }

        return pixel;

    }

    @Override
    protected Object doInBackground() {
        return calibrateRows();
    }

}
