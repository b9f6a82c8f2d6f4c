/*
 * Copies rows startRow to endRow-1 of a crop window from the flat owner.floatData buffer into the
 * 2D owner.floatImage, as a SwingWorker task. Each image row begins at the crop offset in a source
 * row sampleWidth elements long. Progress is set to 1, then 5–95 per row, then 100, and failures
 * are reported in done().
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes a float DataBuffer and converts the data to floats
class ConvertMonoDataBufferFloatWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoDataBufferFloatWorker(FitsFrameSaver owner, int startRow, int endRow)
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
        // Float so that the progress ratio keeps its fraction; an empty range never divides by it.
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            // Flat index of the first cropped value for this row; for example sampleWidth 800,
            // cropY 2, cropX 4 and row 3 give 5 * 800 + 4 = 4004.
            int offset = (row + owner.cropY) * owner.sampleWidth + owner.cropX;

            for (int col = 0; col < owner.imageWidth; col++)
                owner.floatImage[row][col] = owner.floatData[col + offset];

            // After the last of 10 rows (row 9) this reports 5 + 90 * 9 / 10 = 86, and the final
            // call sets 100.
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
            // Waits for the finished result and rethrows any background exception wrapped in
            // ExecutionException.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferFloatWorker"));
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
