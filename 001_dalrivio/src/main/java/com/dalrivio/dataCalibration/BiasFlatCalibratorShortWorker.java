/*
 * Calibrates a band of rows of a target image in place, using bias and flat frames stored as short
 * arrays that are read as unsigned 16-bit values, inside a SwingWorker. Each pixel becomes (target
 * − bias) × normalization / flat + offset. The result is truncated to int, clamped to [0,
 * maxValue] and written back as a short. Negative results inside a rectangle are counted on the
 * calibrator. Band counts of 1 or 3 for target, bias and flat pick one of eight loops, with 3-band
 * data interleaved as pixel × 3 + band. Progress runs from 1 to 100, with cancellation checked
 * after each row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class BiasFlatCalibratorShortWorker extends SwingWorker
{
    // A) MEMBERS

    final BiasFlatCalibrator calibration;
    // a) Low-level Primitives
    private int startRow;
    /**
     * The band covers rows from startRow up to, but not including, endRow. startRow is not
     * range-checked.
     */
    private int endRow;

    // B) CONSTRUCTOR

    BiasFlatCalibratorShortWorker(BiasFlatCalibrator calibrator, int startRow, int endRow)
    {
        super();

        // A null calibrator fails immediately, at construction, instead of on the background
        // thread.
        Objects.requireNonNull(calibrator);
        this.calibration = calibrator;
        this.startRow = startRow;
        this.endRow = endRow;

        // An end beyond the image is cut to height. For example, height 1000 with endRow 1024
        // processes rows up to 999.
        if (this.endRow > calibrator.height)
            this.endRow = calibrator.height;
    }

    // C) CALIBRATE THE IMAGE PORTION AND RETURN IF CANCELLED OR DONE
    protected Void calibrate()
    {
        // A worker cancelled before it runs does no work at all.
        if (this.isCancelled())
            return null;

        // Progress begins at 1 so a listener can see the worker started before the first row
        // finishes.
        this.setProgress(1);

        int x, y, i;
        int targetPixel;
        int flatPixel;
        int biasPixel;
        int calibratedPixel;

        // A) MONOCHROME TARGET, BIAS AND FLAT
        if (calibration.targetBands == 1 &&  calibration.biasBands == 1 && calibration.flatBands == 1)
        {
            // In the all-mono case, index i = width × y + x serves all three arrays. Masking with
            // 0xFFFF reads each short as 0–65535, so a stored −1 reads as 65535. A flat of 0 skips
            // the pixel unchanged to avoid dividing by zero. A target of 0 is still calibrated
            // here.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        targetPixel = calibration.targetShorts[i] & 0xFFFF;
                        biasPixel   = calibration.biasShorts[i] & 0xFFFF;

                        // The arithmetic is done in float and then cast to int, which truncates
                        // toward zero. So −0.6 becomes 0 and is not counted as clipped; only
                        // results of −1 or lower are counted. For example, target 1000, bias 200,
                        // normalization 5000 and flat 4000 give 1000 plus the offset.
                        calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset);

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        // The short cast keeps the low 16 bits. For example, 40000 is stored as a
                        // negative short and reads back as 40000 through the mask. This round trip
                        // holds while maxValue is at most 65535.
                        if (calibration.overwriteTarget)
                            calibration.targetShorts[i] = (short) calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                // Rows map onto progress 1–99. For rows 0 to 100, y = 50 gives 1 + 98 × 0.5 = 50,
                // and 100 is set only after the last row.
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // B) MONOCHROME TARGET AND BIAS, COLOR FLAT (FIRST BAND USED)
        else if (calibration.targetBands == 1 &&  calibration.biasBands == 1 && calibration.flatBands == 3)
        {
            // Only the first flat band, at i × 3 of the interleaved flat, is applied to the
            // single-band target and bias at i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i * 3] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        targetPixel = calibration.targetShorts[i] & 0xFFFF;
                        biasPixel   = calibration.biasShorts[i] & 0xFFFF;

                        calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset);

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetShorts[i] = (short) calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // C) MONOCHROME TARGET AND FLAT, COLOR BIAS (FIRST BAND USED)
        else if (calibration.targetBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 1)
        {
            // The bias is interleaved here, and its first band at i × 3 is subtracted. Flat and
            // target share index i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        targetPixel = calibration.targetShorts[i] & 0xFFFF;
                        biasPixel   = calibration.biasShorts[i * 3] & 0xFFFF;

                        calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset);

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetShorts[i] = (short) calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // D) MONOCHROME TARGET, COLOR BIAS AND FLAT (FIRST BANDS USED)
        else if (calibration.targetBands == 1 && calibration.biasBands == 3 && calibration.flatBands == 3)
        {
            // Both bias and flat are taken from their first band at i × 3, while the target stays
            // at i.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i * 3] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        targetPixel = calibration.targetShorts[i] & 0xFFFF;
                        biasPixel   = calibration.biasShorts[i * 3] & 0xFFFF;

                        calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[0]/flatPixel)) +
                                (float) calibration.offset);

                        calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                        if (calibration.overwriteTarget)
                            calibration.targetShorts[i] = (short) calibratedPixel;
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // E) COLOR TARGET, MONOCHROME BIAS AND FLAT
        else if (calibration.targetBands == 3 && calibration. biasBands == 1 && calibration.flatBands == 1)
        {
            // Each target band at i × 3 + b uses its own normalizations[b] against the single flat
            // and bias value. A band that reads 0 is skipped and left at 0.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        // The single-band bias is read once and reused for all three target bands
                        // of the pixel.
                        biasPixel   = calibration.biasShorts[i] & 0xFFFF;

                        for (int b = 0; b < calibration.targetBands; b++)
                        {
                            targetPixel = calibration.targetShorts[i * 3 + b] & 0xFFFF;
                            if (targetPixel != 0)
                            {
                                calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset);

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetShorts[i * 3 + b] = (short) calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // F) COLOR TARGET, MONOCHROME BIAS, COLOR FLAT
        else if (calibration.targetBands == 3 && calibration.biasBands == 1 && calibration.flatBands == 3)
        {
            // The flat is tested per band, so a 0 in one flat band skips only that band. The bias
            // at i is read before the band loop because every band shares it.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    biasPixel   = calibration.biasShorts[i] & 0xFFFF;

                    for (int b = 0; b < calibration.targetBands; b++)
                    {
                        flatPixel = calibration.flatShorts[i * 3 + b] & 0xFFFF;
                        if (flatPixel != 0)
                        {
                            targetPixel = calibration.targetShorts[i * 3 + b] & 0xFFFF;
                            if (targetPixel != 0)
                            {
                                calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset);

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetShorts[i * 3 + b] = (short) calibratedPixel;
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
            // The single flat is tested once per pixel, and the bias is taken per band at i × 3 +
            // b.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    flatPixel = calibration.flatShorts[i] & 0xFFFF;
                    if (flatPixel != 0)
                    {
                        for (int b = 0; b < calibration.targetBands; b++)
                        {
                            biasPixel   = calibration.biasShorts[i * 3 + b] & 0xFFFF;

                            targetPixel = calibration.targetShorts[i * 3 + b] & 0xFFFF;
                            if (targetPixel != 0)
                            {
                                calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset);

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetShorts[i * 3 + b] = (short) calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // H) COLOR TARGET, COLOR BIAS, COLOR FLAT
        else if (calibration.targetBands == 3 && calibration.biasBands == 3 && calibration.flatBands == 3)
        {
            // All arrays are read per band, so a zero flat or a zero target affects only its own
            // band.
            for (y = startRow; y < endRow; y++)
            {
                i = calibration.width * y;
                for (x = 0; x < calibration.width; x++)
                {
                    i = (calibration.width * y) + x;

                    for (int b = 0; b < calibration.targetBands; b++)
                    {
                        flatPixel = calibration.flatShorts[i * 3 + b] & 0xFFFF;
                        if (flatPixel != 0)
                        {
                            biasPixel   = calibration.biasShorts[i * 3 + b] & 0xFFFF;

                            targetPixel = calibration.targetShorts[i * 3 + b] & 0xFFFF;
                            if (targetPixel != 0)
                            {
                                calibratedPixel = (int) (((targetPixel - biasPixel) * ((float) calibration.normalizations[b]/flatPixel)) +
                                        (float) calibration.offset);

                                calibratedPixel = clampValue(calibratedPixel, calibration.maxValue, calibration.countInRegion, x, y);

                                if (calibration.overwriteTarget)
                                    calibration.targetShorts[i * 3 + b] = (short) calibratedPixel;
                            }
                        }
                    }
                }

                if (this.isCancelled()) return null;
                this.setProgress((int) (1 + (98.0 * (((double) y - (double) startRow)/((double) endRow - (double) startRow)))));
            }
        }

        // When no branch matches the band counts, for example 2 or 4 bands, nothing is calibrated
        // and progress jumps to 100.
        if (this.isCancelled()) return null;
        this.setProgress(100);

        return null;
    }

    @Override
    public void done()
    {
        try
        {
            // get surfaces any exception from doInBackground as ExecutionException, which is
            // reported in an error dialog. Interruption and cancellation are ignored.
            this.get(); // To catch any errors
        }
        catch (InterruptedException e) {}
        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("BiasFlatCalibratorShortWorker"));
        }
        catch (CancellationException e) {}
    }

    // Clamps to [0, maxValue]; pixels clipped to 0 inside the region are counted
    private int clampValue(int newPixel, double maxValue, boolean countInRegion, int x, int y)
    {
        // Only a negative int is counted, and only when countInRegion is set. The bounds are
        // strict, so a pixel on the minX, maxX, minY or maxY line is not counted. A value above
        // maxValue is cut down to (int) maxValue without being counted.
        if (newPixel < 0)
        {
            newPixel = 0;
            if (countInRegion)
            {
                if ((x > calibration.minX && x < calibration.maxX)
                        && (y > calibration.minY && y < calibration.maxY))
                    calibration.clippedCount++;
            }
        }
        else if (newPixel > maxValue)
            newPixel = (int) maxValue;

        return newPixel;
    }

    /**
     * SwingWorker runs this on a background thread. It always returns null, and only get in done
     * reads the result.
     */
    @Override
    protected Object doInBackground() { return calibrate(); }
}
