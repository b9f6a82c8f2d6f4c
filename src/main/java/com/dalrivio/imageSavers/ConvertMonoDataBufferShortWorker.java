/*
 * Converts rows startRow up to endRow of the owner's shortData buffer into shortImage on a
 * SwingWorker background thread. convertRows finds each row through cropY, sampleWidth and cropX,
 * reads samples as unsigned 16-bit values and rescales them with scaleFactor and toUnsignedShort.
 * It sets progress to 1, then per row, then 100. done reports any thrown error in a module error
 * dialog.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes a short DataBuffer and converts the data to short
class ConvertMonoDataBufferShortWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoDataBufferShortWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows()
    {
        // Cancellation is checked only before the first row.
        if (isCancelled())
            return null;

        setProgress(1);
        float rows = (float) (endRow - startRow);

        for (int row = startRow; row < endRow; row++)
        {
            // The row start is (row + minY) * scanlineStride + dataOffset.
            int offset = (row + owner.cropY) * owner.sampleWidth + owner.cropX;

            // The 0xFFFF mask turns a stored -1 into 65535 before scaling, and the short cast
            // keeps the low 16 bits of the result.
            for (int col = 0; col < owner.imageWidth; col++)
                owner.shortImage[row][col] = (short) ((owner.scaleFactor * ((int) owner.shortData[col + offset] & 0xFFFF) - FitsFrameSaver.toUnsignedShort) / owner.scaleFactor);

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
            // Only an ExecutionException, which wraps an error from convertRows, reaches the user;
            // an interrupted or cancelled worker ends silently.
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferShortWorker"));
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
