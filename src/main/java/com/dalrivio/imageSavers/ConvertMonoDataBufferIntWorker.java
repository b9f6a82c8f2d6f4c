/*
 * Converts rows startRow up to endRow of the owner's intData buffer into intImage on a SwingWorker
 * background thread. convertRows locates each row by cropY, sampleWidth and cropX, reads each
 * sample as unsigned, rescales it with scaleFactor and toUnsignedInteger, and reports progress.
 * done shows a module error dialog if that threw.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

// This takes an integer DataBuffer and converts the data to ints
class ConvertMonoDataBufferIntWorker extends SwingWorker<Void, Void>
{
    private int startRow;
    private int endRow;
    final FitsFrameSaver owner;

    public ConvertMonoDataBufferIntWorker(FitsFrameSaver owner, int startRow, int endRow)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows()
    {
        // Cancellation is checked only before conversion starts.
        if (isCancelled())
            return null;

        setProgress(1);
        float rows = (float) (endRow - startRow);

        // Each row starts at a window origin inside intData: cropY 2, sampleWidth 100 and cropX 5
        // put row 0 at index 205.
        for (int row = startRow; row < endRow; row++)
        {
            // The row start is (row + minY) * scanlineStride + dataOffset.
            int offset = (row + owner.cropY) * owner.sampleWidth + owner.cropX;

            // Widening to long and masking with 0xFFFFFFFFL reads the sample as unsigned, so a
            // stored -1 becomes 4294967295 instead of staying negative.
            for (int col = 0; col < owner.imageWidth; col++)
                owner.intImage[row][col] = (int) ((owner.scaleFactor * ((long) owner.intData[col + offset] & 0xFFFFFFFFL) - FitsFrameSaver.toUnsignedInteger) / owner.scaleFactor);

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
            this.get();
        }

        catch (InterruptedException e)
        {
        }

        catch (ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferIntWorker"));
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
