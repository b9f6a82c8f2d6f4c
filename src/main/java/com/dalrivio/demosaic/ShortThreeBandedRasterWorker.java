/*
 * Writes a band of rows of the owner's monochrome raster into the owner's three-banded short
 * array, choosing each sample's element from the owner's patternLookup by the pixel's position in
 * the pattern tile. Width, stride, band count, pattern size and target array are all read from the
 * owner. Only rows startRow to endRow - 1 are touched, with progress reported after each row.
 */
package com.dalrivio.demosaic;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class ShortThreeBandedRasterWorker extends SwingWorker
{
    final MonochromeCfaToThreeBandedRasterWorker owner;
    int startRow, endRow;
    ShortThreeBandedRasterWorker(
        final MonochromeCfaToThreeBandedRasterWorker owner,
        final int startRow,
        final int endRow)
    {
        super();
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }
    @Override
    protected Object doInBackground()
    {
        return demosaicRows();
    }
    protected Void demosaicRows()
    {
        if (isCancelled()) return null;
        setProgress(1);
        int maxImageX = owner.width;
        // Trims to a multiple of patternSize, so any partial tile at the right edge is left
        // unwritten.
        if ((owner.width % owner.patternSize) != 0)
            maxImageX -= (maxImageX % owner.patternSize);
        int currentRowOffset = 0, currentColOffset = 0,
            currentPatternRowOffset = 0, currentPatternValue = 0, offsetIndex = 0;
        short shortSample = 0;
        for (int y = startRow; y < endRow; y++)
        {
            for (int x = 0; x < maxImageX; x++)
            {
                currentRowOffset = y * owner.rowStride;
                currentColOffset = x * owner.bandCount;
                // Row-major tile index: patternSize 2 with y=3, x=2 gives 1 * 2 + 0 = 2.
                currentPatternRowOffset = (y % owner.patternSize) * owner.patternSize;
                currentPatternValue = x % owner.patternSize;
                offsetIndex = currentPatternRowOffset + currentPatternValue;
                // The int sample is narrowed to its low 16 bits, so an unsigned 65535 is stored as
                // -1 with the same bit pattern.
                shortSample = (short)owner.raster.getSample(x, y, 0 /* band */);
                owner.shortData[
                    currentRowOffset +
                    currentColOffset +
                    owner.patternLookup[offsetIndex]
                ] = shortSample;
            }
            if (isCancelled()) return null;
            // Row progress maps onto 1..99, and an empty range skips the loop without dividing.
            setProgress((int)(1 + 98 * ((double)y - startRow) / ((double)endRow - (double)startRow)));
        }
        if (isCancelled()) return null;
        setProgress(100);
        return null;
    }
    /******************* Module boilerplate *************************/
    @Override
    public void done()
    {
        // Exceptions from demosaicRows surface here for the dialog; cancellation is ignored.
        try
        {
            get();
        }
        catch (final InterruptedException ie)
        {
            // do nothing
        }
        catch (final ExecutionException ee)
        {
            ModuleErrorDialog.showModuleError(ee, new String("ShortThreeBandedRasterWorker"));
        }
        catch (final CancellationException ce)
        {
            // do nothing
        }
    }
}
