/*
 * Subtracts a bias frame from a light frame over a band of rows through the generic Raster API, so
 * any data type or sample layout can be processed. BiasCalibrator creates one worker per row band
 * and submits it to its executor. Each worker reads geometry, pedestal, clip limit and flags from
 * that shared owner and adds clipped-pixel tallies to the owner's counter. Each sample becomes
 * frame minus bias plus pedestal, clamped to 0..maxValue, and is written back only when
 * storeResult is set. Progress goes from 1 to 100, with a cancellation check after every row.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BiasCalibrationWorker extends SwingWorker {

    final BiasCalibrator owner;
    private int startRow, endRow;

    BiasCalibrationWorker(final BiasCalibrator owner, final int startRow, final int endRow) {
        super();
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        // Rows form the half-open range startRow..endRow. owner.height must already be set by
        // BiasCalibrator.run, and a band such as 882..1008 on a 1000-row frame is trimmed to
        // 882..1000.
        if (this.endRow > this.owner.height) {
            this.endRow = this.owner.height;
        }
    }

    protected Void calibrate() {
        if (isCancelled()) {
            return null;
        }
        // Starting at 1 keeps the per-row figures, which add at most 98, between 1 and 99 until
        // the final 100.
        setProgress(1);
        double sample;
        // Frames with a band count other than 1 or 3, and colour frames with a bias band count
        // other than 1 or 3, are left unchanged but still report 100.
        if (owner.frameBands == 1) {
            // gray data
            for (int y = startRow; y < endRow; ++y) {
                for (int x = 0; x < owner.width; ++x) {
                    // The gray branch reads bias band 0 whatever the bias band count. Unlike the
                    // colour branches, it also processes samples that are exactly 0.
                    sample = ((BufferedImage) owner.frameA[1]).getRaster().getSampleDouble(x, y, 0);
                    sample -= ((BufferedImage) owner.frameB[1]).getRaster().getSampleDouble(x, y, 0);
                    sample += owner.pedestal;
                    sample = clampValue(sample, owner.maxValue, owner.countClipped, x, y);
                    // store in image if requested
                    if (owner.storeResult) {
                        ((BufferedImage) owner.frameA[1]).getRaster().setSample(x, y, 0, sample);
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                double percentComplete = 1;
                // For example, startRow 0, endRow 200 and y 99 give 1 + 98 * 0.495 = 49.51,
                // reported as 49. The divisor cannot be zero because the loop only runs when
                // endRow exceeds startRow.
                percentComplete += 98 * ((y - (double) startRow) / ((double) endRow - (double) startRow));
                final int progressReport;
                progressReport = (int) percentComplete;
                setProgress(progressReport);
            }
        } else if (owner.frameBands == 3) {
            if (owner.biasBands == 1) {
                // bias data is gray but frame is color
                double biasSample;
                for (int y = startRow; y < endRow; ++y) {
                    for (int x = 0; x < owner.width; ++x) {
                        biasSample = ((BufferedImage) owner.frameB[1]).getRaster().getSampleDouble(x, y, 0);
                        for (int z = 0; z < owner.frameBands; ++z) {
                            sample = ((BufferedImage) owner.frameA[1]).getRaster().getSampleDouble(x, y, z);
                            // Colour samples that are exactly 0 are skipped and stay 0, so they
                            // are neither offset by the pedestal nor counted.
                            if (sample != 0.0) {
                                // subtract master bias
                                sample -= biasSample;
                                // add pedestal back
                                sample += owner.pedestal;
                                sample = clampValue(sample, owner.maxValue, owner.countClipped, x, y);
                                // store in image if requested
                                if (owner.storeResult) {
                                    ((BufferedImage) owner.frameA[1]).getRaster().setSample(x, y, z, sample);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    double percentComplete = 1;
                    percentComplete += 98 * ((y - (double) startRow) / ((double) endRow - (double) startRow));
                    final int progressReport;
                    progressReport = (int) percentComplete;
                    setProgress(progressReport);
                }
            } else if (owner.biasBands == 3) {
                // both bias and frame are color
                for (int y = startRow; y < endRow; ++y) {
                    for (int x = 0; x < owner.width; ++x) {
                        for (int z = 0; z < owner.frameBands; ++z) {
                            sample = ((BufferedImage) owner.frameA[1]).getRaster().getSampleDouble(x, y, z);
                            if (sample != 0.0) {
                                sample -= ((BufferedImage) owner.frameB[1]).getRaster().getSampleDouble(x, y, z);
                                sample += owner.pedestal;
                                sample = clampValue(sample, owner.maxValue, owner.countClipped, x, y);
                                // store in image if requested
                                if (owner.storeResult) {
                                    ((BufferedImage) owner.frameA[1]).getRaster().setSample(x, y, z, sample);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    double percentComplete = 1;
                    percentComplete += 98 * ((y - (double) startRow) / ((double) endRow - (double) startRow));
                    final int progressReport;
                    progressReport = (int) percentComplete;
                    setProgress(progressReport);
                }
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
        // get rethrows any failure from calibrate as ExecutionException, which is shown in the
        // module error dialog. Interruption and cancellation are dropped without a message.
        try {
            get();
        } catch (final InterruptedException ignore) {
        } catch (final ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BiasCalibratorBufferedImageWorker"));
        } catch (final CancellationException ignore) {
        }
    }

    /**
     * Negative results become 0 and are counted only when countClipped is set and the pixel lies
     * strictly inside the minX..maxX by minY..maxY box. Results above maxValue are capped without
     * counting.
     */
    private double clampValue(double value, final double maxValue, final boolean countClipped, final int x, final int y) {
        if (value < 0) {
            value = 0;
            // add to count unless on a frame edge
            if (countClipped) {
                // if not on any boundary of frame
                if (!((x <= owner.minX) || (x >= owner.maxX) || (y <= owner.minY) || (y >= owner.maxY))) {
                    // All workers share the owner's counter, so the increment is done under the
                    // owner's lock to avoid lost updates.
                    synchronized (owner) {
                        owner.clippedCount++;
                    }
                }
            }
        } else if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }

    @Override
    protected Object doInBackground() {
        calibrate();
        return null;
    }
}
