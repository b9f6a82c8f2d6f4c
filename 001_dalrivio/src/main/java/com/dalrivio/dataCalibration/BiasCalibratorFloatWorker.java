/*
 * Subtracts a master frame from one range of rows held as flat float arrays on a shared
 * BiasCalibrator, as a background SwingWorker. calibrateRows indexes sourceFloats and outputFloats
 * by row * width + col, or by 3 times that plus band for three-band data. It computes source -
 * output + lowScale, limits the result to 0..highScale with clampSample, and stores it back into
 * sourceFloats when outputNormalized is set. Progress goes from 1 to 100 with a cancellation check
 * per row, and clamp counts go to the calibrator's count field.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;

import javax.swing.SwingWorker;

class BiasCalibratorFloatWorker extends SwingWorker
{
    // ~ Instance fields
    // ------------------------------------------------------------------------------------------------------

    private int startRow;
    private int endRow;

    final BiasCalibrator calibrator;

    /**
     * endRow is exclusive and capped at calibrator.height; startRow is not checked, so a start at
     * or past the height leaves every row loop empty.
     */
    BiasCalibratorFloatWorker(BiasCalibrator cal, int start, int end)
    {
        super ();
        calibrator = Objects.requireNonNull (cal);

        startRow = start;
        endRow = end;
        if (endRow > calibrator.height)
        {
            endRow = calibrator.height;  // clamp range to image height
        }
    }

    /**
     * Calibrate the assigned range of rows.
     */
    protected Void calibrateRows()
    {
        if (isCancelled ())
        {
            return null;
        }
        setProgress (1);

        float x;
        float c;

        int row;
        int col;
        int band;
        // Only the four pairings of 1 and 3 bands are handled; any other pair leaves the data
        // untouched and reports 100.
        if (calibrator.sourceBands == 1 && calibrator.outputBands == 1)
        {
            for (row = startRow; row < endRow; row++)
            {
                // Pixels are stored row by row, so with width 10 the pixel at row 2, col 3 sits at
                // index 23.
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    // lowScale is a double cast to float before the addition; source 500, output
                    // 480 and lowScale 20 give 40.
                    x = calibrator.sourceFloats[colOffset] - calibrator.outputFloats[colOffset] + (float) calibrator.lowScale;
                    c = clampSample (x, calibrator.highScale, calibrator.sourceNormalized, col, row);
                    if (calibrator.outputNormalized)
                    {
                        calibrator.sourceFloats[colOffset] = c;
                    }
                }
                if (isCancelled ())
                {
                    return null;
                }
                // The value is truncated, so the first row reports 1, and progress stays below 100
                // until the final setProgress.
                setProgress ((int)(1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
            }
        }
        else if (calibrator.sourceBands == 1 && calibrator.outputBands == 3)
        {
            for (row = startRow; row < endRow; row++)
            {
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    // A three-band output is interleaved, so index 3 * colOffset is its band 0
                    // sample for this pixel, and only that band is subtracted.
                    x = calibrator.sourceFloats[colOffset] - calibrator.outputFloats[3 * colOffset] + (float) calibrator.lowScale;
                    c = clampSample (x, calibrator.highScale, calibrator.sourceNormalized, col, row);
                    if (calibrator.outputNormalized)
                    {
                        calibrator.sourceFloats[colOffset] = c;
                    }
                }
                if (isCancelled ())
                {
                    return null;
                }
                setProgress ((int)
                                     (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
            }
        }
        else if (calibrator.sourceBands == 3 && calibrator.outputBands == 1)
        {
            for (row = startRow; row < endRow; row++)
            {
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    // The one-band output sample is read once per pixel and subtracted from each
                    // of the three source bands.
                    x = calibrator.outputFloats[colOffset];

                    for (band = 0; band < calibrator.sourceBands; band++)
                    {
                        // In the interleaved layout pixel 23 holds its bands at 69, 70 and 71. A
                        // zero sample there is left as zero and never counted as clamped.
                        c = calibrator.sourceFloats[3 * colOffset + band];
                        if (c != 0.0f)
                        {
                            c = c - x + (float) calibrator.lowScale;
                            c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);

                            if (calibrator.outputNormalized)
                            {
                                calibrator.sourceFloats[3 * colOffset + band] = c;
                            }
                        }
                    }
                }
                if (isCancelled ())
                {
                    return null;
                }
                setProgress ((int)
                                     (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
            }
        }
        else if (calibrator.sourceBands == 3 && calibrator.outputBands == 3)
        {
            for (row = startRow; row < endRow; row++)
            {
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    for (band = 0; band < calibrator.sourceBands; band++)
                    {
                        x = calibrator.outputFloats[3 * colOffset + band];
                        c = calibrator.sourceFloats[3 * colOffset + band];
                        if (c != 0.0f)
                        {
                            c = c - x + (float) calibrator.lowScale;
                            c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);
                            if (calibrator.outputNormalized)
                            {
                                calibrator.sourceFloats[3 * colOffset + band] = c;
                            }
                        }
                    }
                }
                if (isCancelled ())
                {
                    return null;
                }
                setProgress ((int)
                                     (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
            }
        }

        // A cancel that arrives after the last row returns before progress 100 is reported.
        if (isCancelled ())
        {
            return null;
        }
        setProgress (100);

        return null;
    }

    /**
     * A calibrateRows failure is delivered by get as ExecutionException and shown in a module
     * error dialog; interruption and cancellation are ignored.
     */
    public void done()
    {
        try
        {
            get ();
        }
        catch (InterruptedException ignore)
        {
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            ModuleErrorDialog.showModuleError (e, new String (
                                                                                "BiasCalibratorFloatWorker"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }
    }

    /**
     * Compares the float with the double limit and stores the limit cast back to float. A negative
     * value counts only when countClamp is set, px lies strictly inside calibrator.mode..level,
     * and py lies strictly inside calibrator.gain..offset.
     */
    private float clampSample (float x, double maxValue, boolean countClamp, int px, int py)
    {
        if (x < 0.0f)
        {
            x = 0.0f;
            if (countClamp && px > calibrator.mode && px < calibrator.level && py > calibrator.gain
                    && py < calibrator.offset)
            {
                calibrator.count++;
            }
        }
        else if (x > maxValue)
        {
            x = (float) maxValue;
        }
        return x;
    }

    /**
     * Returns the null result of calibrateRows; the work shows only as changes to sourceFloats and
     * the clamp counter.
     */
    protected Object doInBackground() throws Exception
    {
        return calibrateRows ();
    }

}
