/*
 * Subtracts a master frame from one range of rows of a BufferedImage, as a background SwingWorker.
 * doInBackground calls calibrateRows, which reads samples from calibrator.images[1] and
 * calibrator.outputImages[1] and subtracts the second from the first. It then adds lowScale,
 * limits the result to 0..highScale through clampSample, and writes it back into images[1] when
 * outputNormalized is set. Progress runs from 1 to 100, and cancellation is checked after each
 * row. Clamp counts go to the count field of the shared calibrator.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.SwingWorker;

class BiasCalibratorBufferedImageWorker extends SwingWorker
{
    // ~ Instance fields
    // ------------------------------------------------------------------------------------------------------

    private int startRow;
    private int endRow;

    /**
     * Holds the images, dimensions, scale limits and clamp counter that every step reads or
     * updates.
     */
    final BiasCalibrator calibrator;

    /**
     * Throws NullPointerException for a null calibrator. endRow is exclusive and capped at
     * calibrator.height, but startRow is kept as given, so a start at or past the height leaves
     * every row loop empty.
     */
    BiasCalibratorBufferedImageWorker(BiasCalibrator cal, int start, int end)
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

        double x;
        double c;

        int row;
        int col;
        int band;
        // A one-band source always subtracts output band 0, whatever outputBands is. Other source
        // band counts, or a three-band source whose output has neither 1 nor 3 bands, go straight
        // to progress 100.
        if (calibrator.sourceBands == 1)
        {
            for (row = startRow; row < endRow; row++)
            {
                for (col = 0; col < calibrator.width; col++)
                {
                    x = ((BufferedImage) calibrator.images[1]).getRaster ().getSampleDouble (col, row, 0)
                            - ((BufferedImage) calibrator.outputImages[1]).getRaster ().getSampleDouble (col, row, 0)
                            + calibrator.lowScale;
                    c = clampSample (x, calibrator.highScale, calibrator.sourceNormalized, col, row);
                    // Without outputNormalized the result is still computed, clamped and possibly
                    // counted, but the image keeps its old sample.
                    if (calibrator.outputNormalized)
                    {
                        ((BufferedImage) calibrator.images[1]).getRaster ().setSample (col, row, 0, c);
                    }
                }
                if (isCancelled ())
                {
                    return null;
                }
                // Example for rows 0..100: after row 50 this is (int)(1 + 98 * 0.5) = 50, and
                // after the last row it is 98. The divisor is nonzero whenever the loop runs.
                setProgress ((int)
                             (1.0 + 98.0 * (((double) row - startRow) / ((double) endRow - startRow))));
            }
        }
        else if (calibrator.sourceBands == 3)
        {
            if (calibrator.outputBands == 1)
            {
                for (row = startRow; row < endRow; row++)
                {
                    for (col = 0; col < calibrator.width; col++)
                    {

                        x = ((BufferedImage) calibrator.outputImages[1]).getRaster ().getSampleDouble (col, row, 0);

                        for (band = 0; band < calibrator.sourceBands; band++)
                        {
                            c = ((BufferedImage) calibrator.images[1]).getRaster ().getSampleDouble (col, row, band);
                            // Zero samples are skipped, so they stay zero and are neither shifted
                            // by lowScale nor counted as clamped.
                            if (c != 0.0)
                            {
                                c -= x;
                                c += calibrator.lowScale;
                                c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);

                                if (calibrator.outputNormalized)
                                {
                                    ((BufferedImage) calibrator.images[1]).getRaster ().setSample (col, row, band, c);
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
            else if (calibrator.outputBands == 3)
            {
                for (row = startRow; row < endRow; row++)
                {
                    for (col = 0; col < calibrator.width; col++)
                    {
                        for (band = 0; band < calibrator.sourceBands; band++)
                        {
                            c = ((BufferedImage) calibrator.images[1]).getRaster ().getSampleDouble (col, row, band);
                            if (c != 0.0)
                            {
                                x = ((BufferedImage) calibrator.outputImages[1]).getRaster ().getSampleDouble (col, row,
                                        band);
                                c -= x;
                                c += calibrator.lowScale;
                                c = clampSample (c, calibrator.highScale, calibrator.sourceNormalized, col, row);

                                if (calibrator.outputNormalized)
                                {
                                    ((BufferedImage) calibrator.images[1]).getRaster ().setSample (col, row, band, c);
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
        }

        if (isCancelled ())
        {
            return null;
        }
        setProgress (100);

        return null;
    }

    /**
     * get rethrows a failure from calibrateRows as ExecutionException, which opens a module error
     * dialog; interruption and cancellation end quietly.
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
                    "BiasCalibratorBufferedImageWorker"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }
    }

    /**
     * Only a drop below zero is counted. It counts only when countClamp is true, px lies strictly
     * between calibrator.mode and calibrator.level, and py lies strictly between calibrator.gain
     * and calibrator.offset. With px bounds 10 and 20, px 10 is not counted but 11 is. Values
     * above maxValue are lowered to it without counting.
     */
    private double clampSample (double x, double maxValue, boolean countClamp, int px, int py)
    {
        if (x < 0.0)
        {
            x = 0.0;
            if (countClamp && px > calibrator.mode && px < calibrator.level && py > calibrator.gain
                    && py < calibrator.offset)
            {
                calibrator.count++;
            }
        }
        else if (x > maxValue)
        {
            x = maxValue;
        }
        return x;
    }

    protected Object doInBackground() throws Exception
    {
        return calibrateRows ();
    }

}
