/*
 * Converts rows startRow to endRow-1 of band 0 of the BufferedImage held in owner.frameData[1]
 * into owner.intImage, on a SwingWorker background thread. Each sample is scaled by scaleFactor,
 * shifted by toUnsignedInteger, divided back and truncated. Progress is reported from 1 through
 * 5–95 to 100, and done() surfaces failures in a dialog. Each worker writes only its own rows of
 * intImage.
 */
package com.dalrivio.imageSavers;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes an int BufferedImage and converts the data to int
class ConvertMonoBufferedImageIntWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoBufferedImageIntWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows()
    {
        if (isCancelled())
            return null;

        setProgress(1);
        // Row count as a float, so the progress ratio is not integer-divided. An empty range skips
        // the loop, so there is no division by zero.
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            for (int col = 0; col < owner.imageWidth; col++)
                owner.intImage[row][col] = (int) ((owner.scaleFactor * ((BufferedImage) owner.frameData[1]).getRaster().getSampleDouble(col, row, 0) - FitsFrameSaver.toUnsignedInteger) / owner.scaleFactor);

            // Maps the rows done onto 5–95; for example rows 0–100 after row 50 give 5 + 45 = 50.
            setProgress((int) (5 + 90f * (row - startRow) / rows));
        }

        setProgress(100);
        return null;
    }

    @Override
    public void done()
    {
        try
        {
            // get() rethrows any exception from the background thread wrapped in
            // ExecutionException. done() runs on the Swing event thread, so the error dialog is
            // shown from there.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoBufferedImageIntWorker"));
        }

        catch (CancellationException e)
        {
        }
    }

    @Override
    protected Void doInBackground()
    {
        return convertRows();
    }
}
