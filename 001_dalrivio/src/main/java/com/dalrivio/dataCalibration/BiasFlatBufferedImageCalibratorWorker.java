/*
 * Calibrates the rows from startRow up to, but not including, endRow of the target frame held by a
 * BiasFlatCalibrator. It reads every sample through each image's Raster, so it works with any
 * sample model. Each pixel becomes (target − bias) × normalization / flat, plus the owner's
 * offset, clamped to the range 0 to maxValue, and is written back to the target raster only when
 * overwriteTarget is set. All frames, sizes, band counts, normalizations and region bounds come
 * from the owner, so calibrate must fill them in before building a worker. Several workers run at
 * once on disjoint row ranges and share only the owner's clippedCount, which they update under a
 * lock on the owner.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

//Need to do the worker for the general BufferedImage types, which encompasses all the
//non interleaved buffers.
class BiasFlatBufferedImageCalibratorWorker extends SwingWorker {
    /**
     * First row this worker processes (inclusive).
     */
    private int startRow;
    /**
     * End of the row range, exclusive.
     */
    private int endRow;
    /**
     * Shared calibrator whose fields are read directly and whose clippedCount is incremented by
     * every worker.
     */
    final BiasFlatCalibrator owner;

    /**
     * The end row is capped at the owner's height. With height 1000 and 126 rows per worker, the
     * last worker (start 882, end 1008) stops at 1000. If start is at or past the height, the row
     * loops simply never run.
     */
    BiasFlatBufferedImageCalibratorWorker(BiasFlatCalibrator parent, int start, int end) {
        // A null parent throws NullPointerException here rather than later inside the background
        // thread.
        owner =  java.util.Objects.requireNonNull(parent);
        startRow = start;
        endRow = end;
        if (endRow > owner.height)
            endRow = owner.height;
        return;
    }

    /**
     * Picks a loop by band counts: a 1-band target, or a 3-band target combined with every 1- or
     * 3-band mix of bias and flat. For any other combination no pixel is touched, yet progress
     * still ends at 100.
     */
    protected Void calibrateRows() {
        if (isCancelled()) {
            return null;
        }
        // Progress 1 marks that work has started; the row loops then report 1 to 99, and 100 is
        // set only after a full pass.
        setProgress(1);

        // For a monochrome target, only band 0 of the bias and flat is read, whatever their band
        // counts.
        if (owner.targetBands == 1) {
            //Monochrome is the easy case.
            for (int row = startRow; row < endRow; ++row) {
                for (int col = 0; col < owner.width; ++col) {
                    double corrected;
                    // The flat sample is read first so a zero can be skipped before dividing by
                    // it; such a pixel keeps its original value.
                    double flatPixel = ((BufferedImage) owner.flatFrame[1]).getRaster().getSampleDouble(col, row, 0);
                    double target;
                    double bias;
                    if (flatPixel == 0)
                        continue;
                    target = ((BufferedImage) owner.targetFrame[1]).getRaster().getSampleDouble(col, row, 0);
                    bias = ((BufferedImage) owner.biasFrame[1]).getRaster().getSampleDouble(col, row, 0);
                    // Example: target 1200, bias 200 and normalization 1000 with flat 800 give
                    // 1000 × 1.25 = 1250, before the offset is added.
                    corrected = (target-bias)*(owner.normalizations[0]/flatPixel);
                    corrected += owner.offset;  //Add in the offset to make sure there are non-negative data values
                    corrected = clampValue(corrected, owner.maxValue, owner.countInRegion, col, row);
                    //Put the data into place
                    if (owner.overwriteTarget)
                        ((BufferedImage) owner.targetFrame[1]).getRaster().setSample(col,row, 0, corrected);

                }  //col
                // Cancellation is checked once per finished row, so a cancel takes effect within
                // one row.
                if (isCancelled())
                    return null;
                // Example: startRow 100, endRow 200, row 150 gives 1 + (int)(98 × 0.5) = 50. The
                // last row reaches 1 + (int)(98 × 0.99) = 98.
                setProgress(1 + (int) (98 * (((double) (row - startRow))
                        / ((double) (endRow - startRow)))));
            }  //row
        }  //Monchrome
        else if (owner.targetBands == 3) {
            // The 3-band target branches below also skip a zero target sample, leaving it
            // unchanged.
            if (owner.biasBands == 1) {
                if (owner.flatBands == 1) {
                    //Bias and flat are monochrome
                    for (int row = startRow; row < endRow; ++row) {
                        for (int col = 0; col < owner.width; ++col) {
                            double corrected;
                            // A monochrome bias and flat are read once per pixel and applied to
                            // all three target bands, each with its own normalization.
                            double bias = ((BufferedImage) owner.biasFrame[1]).getRaster().getSampleDouble(col, row, 0);
                            double target;
                            double flatPixel = ((BufferedImage) owner.flatFrame[1]).getRaster().getSampleDouble(col, row, 0);
                            if (flatPixel == 0)
                                continue;
                            for (int band = 0; band < owner.targetBands; ++band) {
                                target = ((BufferedImage) owner.targetFrame[1]).getRaster().getSampleDouble(col, row, band);
                                if (target == 0)
                                    continue;
                                corrected = (target - bias) * (owner.normalizations[band] / flatPixel);
                                corrected += owner.offset;  //This ensures no negative data.
                                corrected = clampValue(corrected, owner.maxValue, owner.countInRegion, col, row);
                                //Put the data into place.
                                if (owner.overwriteTarget)
                                    ((BufferedImage) owner.targetFrame[1]).getRaster().setSample(col, row, band, corrected);

                          } //channel loop
                        }  //col loop
                        if (isCancelled())
                            return null;
                        setProgress(1 + (int) (98 * (((double) (row - startRow))
                                / ((double) (endRow - startRow)))));
                    }
                }   //flat monochrome.
                else if (owner.flatBands == 3) {
                    //Only the bias is monochrome
                    for (int row = startRow; row < endRow; ++row) {
                        for (int col = 0; col < owner.width; ++col) {
                            double corrected;
                            double target;
                                // The flat is per band, so a zero flat in one band skips only that
                                // band and the others are still corrected.
                                double flatPixel = 0;
                                double bias = ((BufferedImage) owner.biasFrame[1]).getRaster().getSampleDouble(col, row, 0);
                                for (int band = 0; band < owner.targetBands; ++band) {
                                    double normFlatPixel;
                                    flatPixel = ((BufferedImage) owner.flatFrame[1]).getRaster().getSampleDouble(col, row, band);
                                    if (flatPixel == 0)
                                        continue;
                                    normFlatPixel = owner.normalizations[band] / flatPixel;
                                    target = ((BufferedImage) owner.targetFrame[1]).getRaster().getSampleDouble(col, row, band);
                                    if (target == 0)
                                        continue;
                                    corrected = (target - bias) * normFlatPixel;
                                    corrected += owner.offset;  //This ensures no negative data.
                                    corrected = clampValue(corrected, owner.maxValue, owner.countInRegion, col, row);
                                    //Put the data into place.
                                    if (owner.overwriteTarget)
                                        ((BufferedImage) owner.targetFrame[1]).getRaster().setSample(col, row, band, corrected);

                                } //channel loop
                        }  //col loop
                        if (isCancelled())
                            return null;
                        setProgress(1 + (int) (98 * (((double) (row - startRow))
                                / ((double) (endRow - startRow)))));
                    }
                }
            }  //bias scalar
            else if (owner.biasBands == 3) {
                // The bias is subtracted per band, while the single flat sample divides all three
                // bands.
                if (owner.flatBands == 1) {
                    //Handle with a single flat correction term
                    for (int row = startRow; row < endRow; ++row) {
                        for (int col = 0; col < owner.width; ++col) {
                            double corrected;
                            double target;
                            // A zero flat skips the whole pixel, so none of its three bands is
                            // written.
                            double flatPixel = ((BufferedImage) owner.flatFrame[1]).getRaster().getSampleDouble(col, row, 0);
                            if (flatPixel == 0)
                                continue;
                            for (int band = 0; band < owner.targetBands; ++band) {
                                double bias = ((BufferedImage) owner.biasFrame[1]).getRaster().getSampleDouble(col, row, band);
                                target = ((BufferedImage) owner.targetFrame[1]).getRaster().getSampleDouble(col, row, band);
                                if (target == 0)
                                    continue;
                                corrected = (target - bias) * (owner.normalizations[band] / flatPixel);
                                corrected += owner.offset;  //Ensures no negative values
                                corrected = clampValue(corrected, owner.maxValue, owner.countInRegion, col, row);
                                //Put the data into place.
                                if (owner.overwriteTarget)
                                    ((BufferedImage) owner.targetFrame[1]).getRaster().setSample(col, row, band, corrected);
                            } //channel loop
                        }  //col loop
                        if (isCancelled())
                            return null;
                        setProgress(1 + (int) (98 * (((double) (row - startRow))
                                / ((double) (endRow - startRow)))));
                    }  //row loop
                }  //bias RGB, flat monochrome
                else if (owner.flatBands == 3) {
                    // Bias, flat and normalization are all taken per band; each band is corrected
                    // independently.
                    for (int row = startRow; row < endRow; ++row) {
                        for (int col = 0; col < owner.width; ++col) {
                            double target;
                            double corrected;
                                for (int band = 0; band < owner.targetBands; ++band) {
                                    double bias;
                                    double normFlatPixel;
                                    double flatPixel = ((BufferedImage) owner.flatFrame[1]).getRaster().getSampleDouble(col, row, band);
                                    if (flatPixel == 0)
                                        continue;
                                    normFlatPixel = owner.normalizations[band] / flatPixel;
                                    bias = ((BufferedImage) owner.biasFrame[1]).getRaster().getSampleDouble(col, row, band);
                                    target = ((BufferedImage) owner.targetFrame[1]).getRaster().getSampleDouble(col, row, band);
                                    if (target == 0)
                                        continue;
                                    corrected = (target - bias) * normFlatPixel;
                                    corrected += owner.offset;  //Ensures no negative numbers
                                    corrected = clampValue(corrected, owner.maxValue, owner.countInRegion, col, row);
                                    //Put the data into place.
                                    if (owner.overwriteTarget)
                                        ((BufferedImage) owner.targetFrame[1]).getRaster().setSample(col, row, band, corrected);
                                }  //band
                        }  //col
                        if (isCancelled())
                            return null;
                        setProgress(1 + (int) (98 * (((double) (row - startRow))
                                / ((double) (endRow - startRow)))));
                    }

                }
            } //bias RGB
        }  // RGB

        // A cancel during the last row must not be followed by progress 100.
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // SwingWorker calls done after doInBackground ends; get rethrows a background failure as
        // ExecutionException, which is reported in a module error dialog.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BiasFlatBufferedImageCalibratorWorker"));
        } catch (CancellationException e) {
            //This can happen if user hit cancel button while doing this stage
        }
    }

    @Override
    protected Object doInBackground() {
        // Runs on the owner's executor thread once the owner submits this worker.
        return calibrateRows();
    }

    /**
     * Negative values become 0. They are counted only when region counting is on and the pixel
     * lies strictly inside the bounds, so a pixel with col equal to minX is not counted. Values
     * above maxLegal become maxLegal. A NaN fails both comparisons and is returned unchanged.
     */
    private double clampValue(double candidate, double maxLegal, boolean checkRegion, int col, int row) {
        double modifiedValue = candidate;
        //Lock the data down to what the buffered image can hold.  Anything lower than 0 will be truncated.  Anything over maxvalue will be clamped.
        if (candidate < 0) {
            modifiedValue = 0;
            //See if we are supposed to count the clipped pixels.  Check if the pixel is inside the ROI.
            if ((checkRegion) && (col > owner.minX) && (col < owner.maxX) && (row > owner.minY) && (row < owner.maxY))
                synchronized (owner) {
                    // The lock is needed because every worker may increment this shared counter at
                    // the same time.
                    ++owner.clippedCount;
                }
        }  //less than minimum
        else if (candidate > maxLegal) {
            modifiedValue = maxLegal;
        }
        return modifiedValue;
    }
}
