/*
 * Calibrates a band of rows of a target image in place, using bias and flat frames held as float
 * arrays, inside a SwingWorker that runs in the background. Each pixel becomes (target − bias) ×
 * normalization / flat + offset and is then clamped to [0, maxValue]. Values pushed below 0 inside
 * a rectangle are counted on the shared calibrator. The band counts of target, bias and flat (1 or
 * 3 each) select one of eight loops, and 3-band data is read interleaved as pixel × 3 + band.
 * Progress runs from 1 to 100, and cancellation is checked before any work and after each row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class BiasFlatCalibratorFloatWorker extends SwingWorker
{
    // A) MEMBERS

    final BiasFlatCalibrator calibration;
    // a) Low-level Primitives
    private int startRow;
    /**
     * Rows from startRow up to, but not including, endRow are processed. Only endRow is bounded;
     * startRow is used as given.
     */
    private int endRow;

    // B) CONSTRUCTOR

    BiasFlatCalibratorFloatWorker(BiasFlatCalibrator calibrator, int startRow, int endRow)
    {
        super();

        // A null calibrator fails here, at construction, rather than later on the background
        // thread.
        Objects.requireNonNull(calibrator);
        this.calibration = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;

        // An end past the image is cut to height, so a caller may round the last band up. For
        // example, height 1000 with endRow 1024 stops after row 999.
        if (this.endRow > calibrator.height)
            this.endRow = calibrator.height;
    }

    // C) CALIBRATE THE IMAGE PORTION AND RETURN IF CANCELLED OR DONE
    protected Void calibrate()
    {
        // A worker cancelled before it starts touches no pixel and never reports progress.
        if (this.isCancelled())
            return null;

        // Progress starts at 1 so a listener can tell the worker has begun before any row
        // finishes.
        this.setProgress(1);

        int x, y, i;
        float targetPixel;
        float flatPixel;
        float biasPixel;
        float calibratedPixel;

        // A) MONOCHROME TARGET, BIAS AND FLAT
        if (calibration.targetBands == 1 && calibration. biasBands == 1 && calibration.flatBands == 1)
        {
            // In the all-mono case, index i = width × y + x addresses all three arrays directly. A
            // flat of 0 skips the pixel and leaves it unchanged, which avoids dividing by zero.
            // Unlike the colour-target loops, a target of 0 is still calibrated here. For example,
            // target 1000, bias 200, normalization 5000 and flat 4000 give 800 × 1.25 = 1000, plus
            // the offset.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i];
                    if (flatPixel != 0.0F)
                    {
                        targetPixel = calibration.targetFloats[i];
                        biasPixel   = calibration.biasFloats[i];

                        // The normalization and offset are doubles narrowed to float, so the whole
                        // expression is computed in float precision.
                        calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset;

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        // When overwriteTarget is false, the pass only computes values and counts
                        // clipping, leaving the target as it was.
                        if (calibration.overwriteTarget)
                            calibration.targetFloats[i] = calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                // Progress maps rows onto 1–99. For rows 0 to 100 and y = 50 it gives 1 + 98 × 0.5
                // = 50, and the last row gives 98. The value 100 is set only after every row is
                // done.
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // B) MONOCHROME TARGET AND BIAS, COLOR FLAT (FIRST BAND USED)
        else if (calibration.targetBands == 1 && calibration. biasBands == 1 && calibration.flatBands == 3)
        {
            // The flat is interleaved with three bands, and only its first band, at i × 3, divides
            // the single-band target. Target and bias still use index i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i * 3]; // First band
                    if (flatPixel != 0.0F)
                    {
                        targetPixel = calibration.targetFloats[i];
                        biasPixel   = calibration.biasFloats[i];

                        calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset;

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetFloats[i] = calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // C) MONOCHROME TARGET AND FLAT, COLOR BIAS (FIRST BAND USED)
        else if (calibration.targetBands == 1 && calibration. biasBands == 3 && calibration.flatBands == 1)
        {
            // Here only the bias is interleaved, and its first band at i × 3 is subtracted. Flat
            // and target share index i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i];
                    if (flatPixel != 0.0F)
                    {
                        targetPixel = calibration.targetFloats[i];
                        biasPixel   = calibration.biasFloats[i * 3]; // First band

                        calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset;

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetFloats[i] = calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // D) MONOCHROME TARGET, COLOR BIAS AND FLAT (FIRST BANDS USED)
        else if (calibration.targetBands == 1 && calibration. biasBands == 3 && calibration.flatBands == 3)
        {
            // Both bias and flat are read from their first band at i × 3, against the single-band
            // target at i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i * 3];
                    if (flatPixel != 0.0F)
                    {
                        targetPixel = calibration.targetFloats[i];
                        biasPixel   = calibration.biasFloats[i * 3];

                        calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset;

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetFloats[i] = calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // E) COLOR TARGET, MONOCHROME BIAS AND FLAT
        else if (calibration.targetBands == 3 && calibration. biasBands == 1 && calibration.flatBands == 1)
        {
            // For a colour target, each band at i × 3 + b uses its own normalizations[b] against
            // the one flat and bias value of the pixel. A target band equal to 0 is skipped and
            // stays 0.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i];
                    if (flatPixel != 0.0F)
                    {
                        // The single-band bias is read once per pixel and reused for all three
                        // target bands.
                        biasPixel   = calibration.biasFloats[i];

                        for (int b = 0; b < calibration.targetBands; b++)
                        {
                            targetPixel = calibration.targetFloats[i * 3 + b];
                            if (targetPixel != 0.0F)
                            {
                                calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset;

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetFloats[i * 3 + b] = calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // F) COLOR TARGET, MONOCHROME BIAS, COLOR FLAT
        else if (calibration.targetBands == 3 && calibration. biasBands == 1 && calibration.flatBands == 3)
        {
            // The flat is tested per band here, so a 0 in one flat band skips only that band and
            // not the whole pixel.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    // The bias is read before any flat test because it is shared by all three
                    // bands of the pixel.
                    biasPixel   = calibration.biasFloats[i];

                    for (int b = 0; b < calibration.targetBands; b++)
                    {
                        flatPixel = calibration.flatFloats[i * 3 + b];
                        if (flatPixel != 0.0F)
                        {
                            targetPixel = calibration.targetFloats[i * 3 + b];
                            if (targetPixel != 0.0F)
                            {
                                calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset;

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetFloats[i * 3 + b] = calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // G) COLOR TARGET AND BIAS, MONOCHROME FLAT
        else if (calibration.targetBands == 3 && calibration.biasBands == 3 && calibration.flatBands == 1)
        {
            // The flat is shared and tested once per pixel, while the bias is taken per band at i
            // × 3 + b.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatFloats[i];
                    if (flatPixel != 0.0F)
                    {
                        for (int b = 0; b < calibration.targetBands; b++)
                        {
                            biasPixel   = calibration.biasFloats[i * 3 + b];

                            targetPixel = calibration.targetFloats[i * 3 + b];
                            if (targetPixel != 0.0F)
                            {
                                calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset;

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetFloats[i * 3 + b] = calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // H) COLOR TARGET, COLOR BIAS, COLOR FLAT
        else if (calibration.targetBands == 3 && calibration. biasBands == 3 && calibration.flatBands == 3)
        {
            // All three arrays are indexed per band. A zero flat or a zero target in one band
            // skips only that band.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    for (int b = 0; b < calibration.targetBands; b++)
                    {
                        flatPixel = calibration.flatFloats[i * 3 + b];
                        if (flatPixel != 0.0F)
                        {
                            biasPixel   = calibration.biasFloats[i * 3 + b];

                            targetPixel = calibration.targetFloats[i * 3 + b];
                            if (targetPixel != 0.0F)
                            {
                                calibratedPixel = ((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset;

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetFloats[i * 3 + b] = calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // If none of the eight band combinations matches, for example a 2-band or 4-band input, no
        // pixel changes and the worker goes straight to 100.
        if (this.isCancelled()) return null;
        this.setProgress(100);

        return null;
    }

    @Override
    public void done()
    {
        try
        {
            // get rethrows any exception from doInBackground wrapped in ExecutionException, which
            // is shown in an error dialog. Interruption and cancellation are ignored.
            this.get(); // To catch any errors
        }
        catch (InterruptedException e) {}
        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("BiasFlatCalibratorFloatWorker"));
        }
        catch (CancellationException e) {}
    }

    // Clamps to [0, maxValue]; pixels clipped to 0 inside the region are counted
    private float clampValue(float newPixel, double maxValue, boolean countInRegion, int x, int y)
    {
        // Only negative results are counted, and only when countInRegion is set. The bounds are
        // strict, so with minX 10 and maxX 20 only x from 11 to 19 counts. Results above maxValue
        // are cut down silently.
        if (newPixel < 0.0F)
        {
            newPixel = 0.0F;
            if (countInRegion)
            {
                if ((x > calibration.minX && x < calibration.maxX)
                        && (y > calibration.minY && y < calibration.maxY))
                {
                    // Workers over different row bands of one calibrator share clippedCount, so
                    // the increment is made under the calibrator's lock.
                    synchronized (calibration)
                    {
                        calibration.clippedCount++;
                    }
                }
            }
        }
        else if (newPixel > maxValue)
            newPixel = (float) maxValue;

        return newPixel;
    }

    /**
     * SwingWorker calls this off the event thread. The result is always null and is read only by
     * get in done.
     */
    @Override
    protected Object doInBackground() { return calibrate(); }
}
