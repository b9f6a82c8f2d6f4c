/*
 * Fills in bad pixels of 16-bit unsigned image data held by a shared corrector, for a fixed range
 * of rows, using the weighted average of the nearest valid neighbour in each of the four
 * directions. The constructor sets and clamps the rows, doInBackground runs interpolate on a
 * worker thread, and done reports any exception from it. Neighbours count only when their mask
 * entry is 127, and only pixels whose entry is -1 or 0 are overwritten, so the samples read are
 * never the ones being replaced.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * BadPixelMapShortCalibratorWorker is a SwingWorker subclass used for calibrating
 * 16-bit short image data by interpolating bad pixels.
 */
class BadPixelMapShortCalibratorWorker extends SwingWorker {
    /**
     * Source of width, height, band count, mask, kernel and the short samples, which this worker
     * modifies in place; a null corrector is rejected immediately by requireNonNull.
     */
    final BadPixelMapCorrector calibration;
    /**
     * Start row inclusive, end row exclusive.
     */
    private int startRow, endRow;
    
    /**
     * Constructs an instance of BadPixelMapShortCalibratorWorker.
     * 
     * @param calibration the BadPixelMapCorrector instance to use for calibration
     * @param startRow the starting row for calibration
     * @param endRow the ending row for calibration
     */
    BadPixelMapShortCalibratorWorker(BadPixelMapCorrector calibration, int startRow, int endRow) {
        this.calibration = Objects.requireNonNull(calibration);
        
        this.startRow = startRow;
        this.endRow = endRow;
        // Only the end is limited to the image height; startRow is not checked.
        if(this.endRow > calibration.height)
            this.endRow = calibration.height;
    }
    
    /**
     * Performs the interpolation of bad pixels in a 16-bit short image.
     * 
     * @return null, as this method does not produce a return value
     */
    protected Void interpolate() {
        // A task cancelled before it starts returns without reporting any progress.
        if(isCancelled())
            return null;
        setProgress(1);
        // Per-pixel scratch: tap columns, tap rows, and a kernel-sized grid of which only the
        // center row and center column are used.
        int []x = new int[calibration.kernelSize];
        int []y = new int[calibration.kernelSize];
        float[][] pixVals = new float[calibration.kernelSize][calibration.kernelSize];
        // Both shifts remain 0 for every pixel, so kernel indices are just tap index times
        // kernelResolution.
        float shiftX = 0, shiftY = 0;
        float newPixel;
        int i, j, r, ci;
        int index1, index2, indexTmp;
        // With one band, taps are adjacent pixels and samples are one per pixel; otherwise taps
        // are two pixels apart and each pixel holds three samples, pixel p band b at p * 3 + b.
        int step = 1, bandStep = 1;
        if(calibration.numBands == 1)
            step = bandStep = 1;
        else {
            step = 2;
            bandStep = 3;
        }
        for(r = startRow; r < endRow; r++) {
            index1 = r * calibration.width;
            for(ci = 0; ci < calibration.width; ci++) {
                index2 = index1 + ci;
                // bad pixels are marked with -1 or 0 in the mask
                if(calibration.mask[index2] == -1 | calibration.mask[index2] == 0) {
                    // Columns around ci are clamped to 0..width-1; at ci = 1 with center 2 and
                    // step 1 they become 0,0,1,2,3, so both left taps point at column 0.
                    x[calibration.kernelCenter] = ci;
                    for(i = calibration.kernelCenter - 1; i >= 0; i--) {
                        x[i] = x[i + 1] - step;
                        if(x[i] < 0)
                            x[i] = 0;
                    }
                    for(i = calibration.kernelCenter + 1; i < calibration.kernelSize; i++) {
                        x[i] = x[i - 1] + step;
                        if(x[i] > calibration.width - 1)
                            x[i] = calibration.width - 1;
                    }
                    // Rows around r are clamped to 0..height-1 in the same way, so taps that fall
                    // outside the image collapse onto the edge row.
                    y[calibration.kernelCenter] = r;
                    for(j = calibration.kernelCenter - 1; j >= 0; j--) {
                        y[j] = y[j + 1] - step;
                        if(y[j] < 0)
                            y[j] = 0;
                    }
                    for(j = calibration.kernelCenter + 1; j < calibration.kernelSize; j++) {
                        y[j] = y[j - 1] + step;
                        if(y[j] > calibration.height - 1)
                            y[j] = calibration.height - 1;
                    }
                    // Bands share the tap positions and the per-pixel mask value but are averaged
                    // independently.
                    for(int bandi = 0; bandi < calibration.numBands; bandi++) {
                        shiftX = shiftY = 0;
                        float pixelsTmp, kernelTmp;
                        pixelsTmp = kernelTmp = 0;
                        // only pixels marked 127 (valid) contribute to the interpolation
                        for(i = 0; i < pixVals[0].length; i++) {
                            // Samples are read through & 0xFFFF so values above 32767 stay
                            // positive, e.g. a stored short -1 reads as 65535; the pixel itself
                            // and neighbours not marked 127 become 0 and count as absent.
                            indexTmp = x[i] + y[calibration.kernelCenter] * calibration.width;
                            if(indexTmp == index2)
                                pixVals[calibration.kernelCenter][i] = 0.0f;
                            else if(calibration.mask[indexTmp] == 127)
                                pixVals[calibration.kernelCenter][i] = calibration.shortData[indexTmp * bandStep + bandi] & 0xFFFF;
                            else
                                pixVals[calibration.kernelCenter][i] = 0.0f;
                        }
                        // Fills the center column the same way; the shared center cell ends up 0
                        // again.
                        for(j = 0; j < pixVals.length; j++) {
                            indexTmp = x[calibration.kernelCenter] + y[j] * calibration.width;
                            if(indexTmp == index2)
                                pixVals[j][calibration.kernelCenter] = 0.0f;
                            else if(calibration.mask[indexTmp] == 127)
                                pixVals[j][calibration.kernelCenter] = calibration.shortData[indexTmp * bandStep + bandi] & 0xFFFF;
                            else
                                pixVals[j][calibration.kernelCenter] = 0.0f;
                        }
                        // Horizontal weights are kernel[center * res] times kernel[i * res]; the
                        // vertical pass below uses the same product with rows in place of columns.
                        float tmp1 = (float)calibration.kernel[(int)((calibration.kernelCenter - shiftX) * calibration.kernelResolution)];
                        // Only the first nonzero tap on each side is used, so a valid neighbour
                        // with value 0 is passed over and the next one outward is taken.
                        for(i = calibration.kernelCenter - 1; i >= 0; i--)
                            if(pixVals[calibration.kernelCenter][i] != 0) {
                                float weight = tmp1 * (float)calibration.kernel[(int)((i - shiftY) * calibration.kernelResolution)];
                                kernelTmp += weight;
                                pixelsTmp += pixVals[calibration.kernelCenter][i] * weight;
                                break;
                            }
                        for(i = calibration.kernelCenter + 1; i < calibration.kernelSize; i++)
                            if(pixVals[calibration.kernelCenter][i] != 0) {
                                float weight = tmp1 * (float)calibration.kernel[(int)((i - shiftY) * calibration.kernelResolution)];
                                kernelTmp += weight;
                                pixelsTmp += pixVals[calibration.kernelCenter][i] * weight;
                                break;
                            }
                        tmp1 = (float)calibration.kernel[(int)((calibration.kernelCenter - shiftY) * calibration.kernelResolution)];
                        for(i = calibration.kernelCenter - 1; i >= 0; i--)
                            if(pixVals[i][calibration.kernelCenter] != 0) {
                                float weight = tmp1 * (float)calibration.kernel[(int)((i - shiftX) * calibration.kernelResolution)];
                                kernelTmp += weight;
                                pixelsTmp += pixVals[i][calibration.kernelCenter] * weight;
                                break;
                            }
                        for(i = calibration.kernelCenter + 1; i < calibration.kernelSize; i++)
                            if(pixVals[i][calibration.kernelCenter] != 0) {
                                float weight = tmp1 * (float)calibration.kernel[(int)((i - shiftX) * calibration.kernelResolution)];
                                kernelTmp += weight;
                                pixelsTmp += pixVals[i][calibration.kernelCenter] * weight;
                                break;
                            }
                        // With no usable neighbour the weight sum is 0, and the pixel is set to 0
                        // rather than divided.
                        if(kernelTmp != 0)
                            newPixel = pixelsTmp / kernelTmp;
                        else
                            newPixel = 0;
                        // The float average is truncated to int and then kept to its low 16 bits:
                        // 40000.7 becomes 40000, stored as short -25536, which the & 0xFFFF read
                        // turns back into 40000.
                        calibration.shortData[index2 * bandStep + bandi] = (short)newPixel;
                    }
                }
            }
            // Cancellation is honoured between rows only.
            if(isCancelled())
                return null;
            // Reports 1 plus 98 times the fraction of rows already passed, so with rows 0..200
            // finishing row 99 gives (int)(1 + 98 * 0.495) = 49; empty ranges skip the loop and
            // never divide by zero.
            setProgress((int)(1 + 98 * (((double)r - startRow) / ((double)endRow - startRow))));
        }
        x = null;
        y = null;
        pixVals = null;
        if(isCancelled())
            return null;
        // Reached only when no cancellation was seen after the last row.
        setProgress(100);
        return null;
    }
    
    /**
     * Handles task completion, and processes exceptions from the interpolation task.
     */
    @Override
    public void done() {
        // A failure inside interpolate arrives as ExecutionException and is shown in a dialog; a
        // cancelled or interrupted task ends quietly.
        try {
            get();
        }
        catch(InterruptedException ex) {
        }
        catch(ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapShortCalibratorWorker"));
        }
        catch(CancellationException ex) {
        }
    }
    
    /**
     * Executes the bad pixel interpolation in the background thread.
     * 
     * @return the result of the interpolation, always null
     */
    @Override
    protected Object doInBackground() {
        // The result is always null; the work is visible only in the corrector's short array.
        return interpolate();
    }
}
