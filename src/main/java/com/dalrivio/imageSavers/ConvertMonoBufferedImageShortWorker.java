/*
 * Converts rows startRow up to endRow of the BufferedImage held in the owner's frameData[1] into
 * the owner's shortImage on a SwingWorker background thread. doInBackground runs convertRows,
 * which reads band 0 of each pixel and rescales it. done then runs on the event thread and shows a
 * module error dialog if that conversion threw.
 */
package com.dalrivio.imageSavers;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes a short BufferedImage and converts the data to shorts
class ConvertMonoBufferedImageShortWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoBufferedImageShortWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows()
    {
        // Cancellation is checked only once, before conversion starts.
        if (isCancelled())
            return null;

        setProgress(1);
        // An empty range never enters the loop, so a zero rows value is never divided by.
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            // Each sample is multiplied by scaleFactor, shifted by toUnsignedShort and divided
            // back, and the short cast keeps only the low 16 bits of the result.
            for (int col = 0; col < owner.imageWidth; col++)
                owner.shortImage[row][col] = (short) ((owner.scaleFactor * ((BufferedImage) owner.frameData[1]).getRaster().getSample(col, row, 0) - FitsFrameSaver.toUnsignedShort) / owner.scaleFactor);

            // Progress climbs from 5 toward 95, so for startRow 0 and endRow 10, finishing row 4
            // reports 5 + 90 * 4 / 10 = 41.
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
            // get rethrows any exception from convertRows as an ExecutionException, the only case
            // shown to the user.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoBufferedImageShortWorker"));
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
