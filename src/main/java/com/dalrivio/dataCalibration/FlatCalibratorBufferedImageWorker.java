/*
 * Applies flat-field correction to one band of rows through the Raster sample API, so it works
 * with any data type or layout of the owner's images. Each sample is multiplied by its band's
 * scale divided by the flat sample, clamped to 0..maxValue, and written back into the source
 * image; no dark frame is used. All images and settings come from the shared FlatCalibrator, and
 * the worker owns only its row range.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FlatCalibratorBufferedImageWorker extends SwingWorker {
    final FlatCalibrator owner;

    private int startRow;
    private int endRow;

    FlatCalibratorBufferedImageWorker(FlatCalibrator owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);

        this.startRow = startRow;
        this.endRow = endRow;

        // Clamps the end row to the image height; startRow is kept as given.
        if (endRow > owner.height) {
            this.endRow = owner.height;
        }
    }

    protected Void calibrateRows() {
        if (isCancelled()) {
            return null;
        }

        setProgress(1);

        // Mono source: band 0 of the flat is used whatever its band count, and a zero light sample
        // is still written back, as 0.
        if (owner.bandCount == 1) {
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.width; x++) {
                    // Samples are fetched through getRaster and getSampleDouble on every access,
                    // so any buffer type is read the same way.
                    double light = ((BufferedImage) owner.sourceFrames[1]).getRaster().getSampleDouble(x, y, 0);
                    double flat = ((BufferedImage) owner.flatFrames[1]).getRaster().getSampleDouble(x, y, 0);

                    if (flat != 0) {    // Prevent division by Zero
                        // Example: light 2000, scales[0] 1500 and flat 3000 give 2000 * 0.5 =
                        // 1000, which is then clamped to 0..maxValue.
                        double val = light * (owner.scales[0] / flat);

                        val = clampToMax(val, owner.maxValue);
                        ((BufferedImage) owner.sourceFrames[1]).getRaster().setSample(x, y, 0, val);
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                // Reports 1 at the first row and stays below 99 at the last; 100 is set after the
                // loops.
                setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
            }
        } else if (owner.bandCount == 3) {
            // Colour source with mono flat: one flat value per pixel divides all three bands, each
            // band with its own scale.
            if (owner.flatBandCount == 1) {
                for (int y = startRow; y < endRow; y++) {
                    for (int x = 0; x < owner.width; x++) {
                        double flat = ((BufferedImage) owner.flatFrames[1]).getRaster().getSampleDouble(x, y, 0);

                        if (flat != 0) {    // Prevent division by Zero
                            for (int bn = 0; bn < owner.bandCount; bn++) {
                                double light = ((BufferedImage) owner.sourceFrames[1]).getRaster().getSampleDouble(x, y, bn);

                                if (light != 0) {   // Skip empty light samples
                                    double val = light * (owner.scales[bn] / flat);

                                    val = clampToMax(val, owner.maxValue);
                                    ((BufferedImage) owner.sourceFrames[1]).getRaster().setSample(x, y, bn, val);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }

                    setProgress((int) (1 + ((y - (double) startRow) / ((double) endRow - startRow) * 98)));
                }
            } else if (owner.flatBandCount == 3) {
                // Colour flat: each band is divided by its own flat band, and a band with zero
                // light or zero flat is left unchanged.
                for (int y = startRow; y < endRow; y++) {
                    for (int x = 0; x < owner.width; x++) {
                        for (int bn = 0; bn < owner.bandCount; bn++) {
                            double light = ((BufferedImage) owner.sourceFrames[1]).getRaster().getSampleDouble(x, y, bn);

                            if (light != 0) {   // Skip empty light samples
                                double flat = ((BufferedImage) owner.flatFrames[1]).getRaster().getSampleDouble(x, y, bn);

                                if (flat != 0) {    // Prevent division by Zero
                                    double val = light * (owner.scales[bn] / flat);

                                    val = clampToMax(val, owner.maxValue);
                                    ((BufferedImage) owner.sourceFrames[1]).getRaster().setSample(x, y, bn, val);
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
        }

        if (isCancelled()) {
            return null;
        }

        setProgress(100);

        return null;
    }

    /**
     * Shows a failure from calibrateRows through ModuleErrorDialog; cancellation and interruption
     * are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
            // Nothing to do
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("FlatCalibratorBufferedImageWorker"));
        } catch (CancellationException consumed) {
            // Ignored, nothing to do
        }
    }

    /**
     * Limits val to 0..max; a result below 0 arises only from negative samples or scales.
     */
    private double clampToMax(double val, double max) {
        if (val < 0) {
            val = 0;
        } else if (val > max) {
            val = max;
        }

        return val;
    }

    @Override
    protected Object doInBackground() {
        return calibrateRows();
    }
}
