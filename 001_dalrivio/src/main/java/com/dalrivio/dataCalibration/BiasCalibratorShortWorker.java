/*
 * Subtracts a master frame from one range of rows held as flat short arrays on a shared
 * BiasCalibrator, as a background SwingWorker. calibrateRows reads each sample as unsigned 16-bit
 * and computes source - output + lowScale in int arithmetic. It limits the result to 0..highScale
 * with clampSample and stores it back into sourceShorts when outputNormalized is set. Arrays are
 * indexed by row * width + col, or by 3 times that plus band for three-band data. Progress goes
 * from 1 to 100 with a cancellation check per row.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;

import javax.swing.SwingWorker;

class BiasCalibratorShortWorker extends SwingWorker
{
    // ~ Instance fields
    // ------------------------------------------------------------------------------------------------------

    private int startRow;
    private int endRow;

    final BiasCalibrator calibrator;

    /**
     * endRow is exclusive and capped at calibrator.height, so a range that overruns the image
     * stops at its last row.
     */
    BiasCalibratorShortWorker(BiasCalibrator cal, int start, int end)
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
        // Progress 1 marks the start; rows report 1..99, and 100 comes only after the loops finish
        // without a cancel.
        setProgress (1);

        int x;
        int c;

        int row;
        int col;
        int band;
        if (calibrator.sourceBands == 1 && calibrator.outputBands == 1)
        {
            for (row = startRow; row < endRow; row++)
            {
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    // Masking with 65535 reads each short as 0..65535, so a stored -1 counts as
                    // 65535. The difference is taken in int, so source 1000, output 1200 and
                    // lowScale 100 give -100, which clamps to 0 instead of wrapping.
                    x = (calibrator.sourceShorts[colOffset] & 65535) - (calibrator.outputShorts[colOffset] & 65535)
                            + (int) calibrator.lowScale;
                    c = clampSample (x, calibrator.highScale, calibrator.sourceNormalized, col, row);
                    if (calibrator.outputNormalized)
                    {
                        // The cast keeps the low 16 bits, so any clamped value up to 65535 reads
                        // back unchanged through the same mask.
                        calibrator.sourceShorts[colOffset] = (short) c;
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
        else if (calibrator.sourceBands == 1 && calibrator.outputBands == 3)
        {
            for (row = startRow; row < endRow; row++)
            {
                int rowOffset = row * calibrator.width;
                for (col = 0; col < calibrator.width; col++)
                {
                    int colOffset = rowOffset + col;
                    // With a three-band output, only its band 0 at index 3 * colOffset is
                    // subtracted.
                    x = (calibrator.sourceShorts[colOffset] & 65535)
                            - (calibrator.outputShorts[3 * colOffset] & 65535)
                            + (int) calibrator.lowScale;
                    c = clampSample (x, calibrator.highScale, calibrator.sourceNormalized, col, row);
                    if (calibrator.outputNormalized)
                    {
                        calibrator.sourceShorts[colOffset] = (short) c;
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
                    // One output sample per pixel is subtracted from all three source bands.
                    x = calibrator.outputShorts[colOffset] & 65535;

                    for (band = 0; band < calibrator.sourceBands; band++)
                    {
                        c = calibrator.sourceShorts[3 * colOffset + band] & 65535;
                        // Zero source samples are kept as zero and not counted, so no offset is
                        // added to them.
                        if (c != 0)
                        {
                            c = c - x + (int) calibrator.lowScale;
                            c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);

                            if (calibrator.outputNormalized)
                            {
                                calibrator.sourceShorts[3 * colOffset + band] = (short) c;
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
                        c = calibrator.sourceShorts[3 * colOffset + band] & 65535;
                        x = calibrator.outputShorts[3 * colOffset + band] & 65535;
                        if (c != 0)
                        {
                            // lowScale is truncated to int before it is added, so 10.7 adds 10.
                            c = c - x + (int) calibrator.lowScale;
                            c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);
                            if (calibrator.outputNormalized)
                            {
                                calibrator.sourceShorts[3 * colOffset + band] = (short) c;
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

        if (isCancelled ())
        {
            return null;
        }
        setProgress (100);

        return null;
    }

    /**
     * A calibrateRows failure arrives from get as ExecutionException and is shown in a module
     * error dialog; interruption and cancellation end quietly.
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
                                                                                "BiasCalibratorShortWorker"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }
    }

    /**
     * A value above the limit becomes (int) maxValue, which truncates, so a limit of 65535.9 gives
     * 65535. A negative value is counted on the calibrator only when countClamp is true, px lies
     * strictly inside calibrator.mode..level, and py lies strictly inside calibrator.gain..offset.
     */
    private int clampSample (int x, double maxValue, boolean countClamp, int px, int py)
    {
        if (x < 0)
        {
            x = 0;
            if (countClamp && px > calibrator.mode && px < calibrator.level && py > calibrator.gain
                    && py < calibrator.offset)
            {
                calibrator.count++;
            }
        }
        else if (x > maxValue)
        {
            x = (int) maxValue;
        }
        return x;
    }

    /**
     * Runs calibrateRows on the worker thread; its result is null in every path, and its effect is
     * any change to sourceShorts and the clamp counter.
     */
    protected Object doInBackground() throws Exception
    {
        return calibrateRows ();
    }

}
