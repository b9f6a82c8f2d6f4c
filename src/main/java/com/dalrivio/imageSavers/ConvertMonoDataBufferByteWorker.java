/*
 * Copies rows startRow up to endRow of the owner's byteData buffer into byteImage on a SwingWorker
 * background thread, with no scaling. doInBackground runs copyRows, which reads a window offset by
 * cropX and cropY. done reports any exception thrown there in a module error dialog.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes a byte DataBuffer and converts the data to bytes
class ConvertMonoDataBufferByteWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoDataBufferByteWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void copyRows()
    {
        // Cancellation is checked only before the first row.
        if (isCancelled())
            return null;

        setProgress(1);
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            // For example, minY 0, scanlineStride 1000 and dataOffset 16 put row 2 at index 2016.
            int dataIndex = (row + owner.cropY) * owner.sampleWidth + owner.cropX;

            // A row's samples sit side by side in byteData, so column j reads index dataIndex + j;
            // cropY 2, sampleWidth 100 and cropX 5 start row 3 at 505.
            for (int j = 0; j < owner.imageWidth; j++)
                owner.byteImage[row][j] = owner.byteData[j + dataIndex];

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
            // A failure in copyRows, such as an index past the end of byteData, arrives here as an
            // ExecutionException.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferByteWorker"));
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
