/*
 * Copies one band of rows from the owning MonochromeCfaToThreeBandedRasterWorker's single-band
 * raster into the owner's three-banded float array. Each sample goes to the element chosen by the
 * owner's patternLookup for its position in the repeating pattern tile. The owner supplies width,
 * stride, band count, pattern size and target array, and this worker writes only rows startRow to
 * endRow - 1, reporting progress per row.
 */
package com.dalrivio.demosaic;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class FloatThreeBandedRasterWorker extends SwingWorker
{
    final MonochromeCfaToThreeBandedRasterWorker owner;
    int startRow, endRow;
    FloatThreeBandedRasterWorker(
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
        // Columns are trimmed to whole pattern tiles; e.g. width 1001 with patternSize 2 copies
        // only columns 0..999.
        if ((owner.width % owner.patternSize) != 0)
            maxImageX -= (maxImageX % owner.patternSize);
        int currentRowOffset = 0, currentColOffset = 0,
            currentPatternRowOffset = 0, currentPatternValue = 0, offsetIndex = 0;
        float floatSample = 0f;
        for (int y = startRow; y < endRow; y++)
        {
            for (int x = 0; x < maxImageX; x++)
            {
                currentRowOffset = y * owner.rowStride;
                currentColOffset = x * owner.bandCount;
                // Row-major position inside the tile: with patternSize 2, pixel x=3, y=2 gives 0 *
                // 2 + 1 = 1, so its sample lands at y * rowStride + 3 * bandCount +
                // patternLookup[1].
                currentPatternRowOffset = (y % owner.patternSize) * owner.patternSize;
                currentPatternValue = x % owner.patternSize;
                offsetIndex = currentPatternRowOffset + currentPatternValue;
                floatSample = owner.raster.getSampleFloat(x, y, 0 /* band */);
                owner.floatData[
                    currentRowOffset +
                    currentColOffset +
                    owner.patternLookup[offsetIndex]
                ] = floatSample;
            }
            if (isCancelled()) return null;
            // Maps rows onto progress 1..99; an empty range skips the loop, so no division by zero
            // occurs.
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
        // get rethrows any exception from demosaicRows for the dialog, while cancellation and
        // interruption are ignored.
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
            ModuleErrorDialog.showModuleError(ee, new String("FloatThreeBandedRasterWorker"));
        }
        catch (final CancellationException ce)
        {
            // do nothing
        }
    }
}
