/*
 * Copies rows startRow to endRow-1 of a crop window out of the flat owner.doubleData buffer into
 * the 2D owner.doubleImage, on a SwingWorker background thread. Progress moves from 1 through 5–95
 * to 100. done() reports a background failure in a module error dialog and ignores interruption
 * and cancellation.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes a double DataBuffer and converts the data to doubles
class ConvertMonoDataBufferDoubleWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoDataBufferDoubleWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void copyRows()
    {
        if (isCancelled())
            return null;

        setProgress(1);
        // A float row count keeps the progress fraction from being integer-divided; zero rows skip
        // the loop.
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            // Start of the crop window's row in the flat buffer, whose rows are sampleWidth long;
            // for example cropX 10, cropY 5, sampleWidth 1000 and row 0 give 5010.
            int offset = (row + owner.cropY) * owner.sampleWidth + owner.cropX;

            for (int col = 0; col < owner.imageWidth; col++)
                owner.doubleImage[row][col] = owner.doubleData[col + offset];

            // Progress covers 5–95 across the rows; for example 200 rows after row 100 give 5 + 45
            // = 50.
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
            // Rethrows a background failure as ExecutionException so it reaches the dialog below.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferDoubleWorker"));
        }

        catch (CancellationException e)
        {
        }
    }

    @Override
    protected Void doInBackground()
    {
        return copyRows();
    }
}
