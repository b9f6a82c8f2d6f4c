/*
 * Scatters a row band of the owner's single-band integer raster into its three-banded int array,
 * one sample per pixel. The target element is row offset plus column offset plus the owner's
 * patternLookup entry for the pixel's place in the pattern tile. All geometry and the array come
 * from the owner, rows startRow to endRow - 1 are processed, and progress is reported per row.
 */
package com.dalrivio.demosaic;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class IntegerThreeBandedRasterWorker extends SwingWorker
{
    final MonochromeCfaToThreeBandedRasterWorker owner;
    int startRow, endRow;
    IntegerThreeBandedRasterWorker(
        final MonochromeCfaToThreeBandedRasterWorker owner,
        final int startRow, final int endRow)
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
        // Trailing columns that do not fill a whole pattern tile are skipped; e.g. width 7 with
        // patternSize 2 stops at column 5.
        if ((owner.width % owner.patternSize) != 0)
            maxImageX -= (maxImageX % owner.patternSize);
        int currentRowOffset = 0, currentColOffset = 0,
            currentPatternRowOffset = 0, currentPatternValue = 0, offsetIndex = 0;
        int intSample = 0;
        for (int y = startRow; y < endRow; y++)
        {
            for (int x = 0; x < maxImageX; x++)
            {
                currentRowOffset = y * owner.rowStride;
                currentColOffset = x * owner.bandCount;
                // With patternSize 2, row 5 and column 4 give index (1 * 2) + 0 = 2 into
                // patternLookup.
                currentPatternRowOffset = (y % owner.patternSize) * owner.patternSize;
                currentPatternValue = x % owner.patternSize;
                offsetIndex = currentPatternRowOffset + currentPatternValue;
                // Band 0 is read as an int and stored unchanged.
                intSample = owner.raster.getSample(x, y, 0 /* band */);
                owner.intData[
                    currentRowOffset +
                    currentColOffset +
                    owner.patternLookup[offsetIndex]
                ] = intSample;
            }
            if (isCancelled()) return null;
            // Progress runs from 1 toward 99 by row, e.g. row 50 of 0..100 gives 50; an empty
            // range never divides.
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
        // Only exceptions from demosaicRows are reported; cancellation and interruption end
        // quietly.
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
            ModuleErrorDialog.showModuleError(ee, new String("IntegerThreeBandedRasterWorker"));
        }
        catch (final CancellationException ce)
        {
            // do nothing
        }
    }
}
