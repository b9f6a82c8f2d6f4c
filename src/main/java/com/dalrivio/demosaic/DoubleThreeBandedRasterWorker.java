/*
 * Copies double samples from band 0 of the owner's raster, read with getSampleDouble, into
 * owner.doubleData, putting each value in the band that its CFA pattern position selects. The
 * owner allocates doubleData and gives each worker its own row range, so several of these workers
 * fill one shared array side by side. doInBackground runs copyRows, and done reports a failure of
 * copyRows through the error dialog.
 */
package com.dalrivio.demosaic;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleThreeBandedRasterWorker extends SwingWorker
{
    /**
     * Start row, inclusive; endRow is exclusive, and the rows are not trimmed to whole pattern
     * tiles, only the columns are.
     */
    int startRow;
    
    int endRow;

    final MonochromeCfaToThreeBandedRasterWorker owner;
    
    /**
     * @param owner
     * @param startRow
     * @param endRow
     */
    DoubleThreeBandedRasterWorker(final MonochromeCfaToThreeBandedRasterWorker owner,
                                  final int startRow, final int endRow)
    {
        super();
        this.owner= Objects.requireNonNull(owner);
        this.startRow= startRow;
        this.endRow= endRow;
    }
    
    /**
     * Copies the CFA samples of the rows into the band given by the pattern.
     */
    protected Void copyRows()
    {
        if (this.isCancelled())
            return null;
        super.setProgress(1);
        int limit= this.owner.width;
        // Rounds the width down to a multiple of patternSize: width 7 with a 6x6 pattern gives
        // limit 6, so column 6 is skipped and stays zero.
        if (this.owner.width % this.owner.patternSize != 0)
            limit= this.owner.width - (this.owner.width % this.owner.patternSize);
        for (int y= this.startRow; y < this.endRow; ++y)
        {
            for (int x= 0; x < limit; ++x)
            {
                // Same row-major tile position as in the byte worker: with patternSize 6, pixel
                // (13, 8) gives 2*6 + 1 = 13, and patternLookup[13] gives the band.
                final int posInPattern= ((y % this.owner.patternSize) * this.owner.patternSize) + (x % this.owner.patternSize);
                this.owner.doubleData[(y * this.owner.rowStride) + (x * this.owner.bandCount)
            		                  + this.owner.patternLookup[posInPattern]]= this.owner.raster.getSampleDouble(x, y , 0);
            }
            if (this.isCancelled())
                return null;
            // Progress between 1 and 99 per row: startRow 100, endRow 200, y 150 gives 1 +
            // 98*50/100 = 50.
            super.setProgress((int)(1.0 + (98.0 * ((double)y - this.startRow) / ((double)this.endRow - this.startRow))));
        }
        // Cancellation seen after the last row still skips the final progress of 100.
        if (this.isCancelled())
            return null;
        super.setProgress(100);
        return null;
    }
    
    @Override
    public void done()
    {
        try
        {
            get(); // signals exceptions thrown from doInBackground()
        }
        catch (InterruptedException interruptEx) { } // Swallows interrupt exception
        catch (ExecutionException execEx) // Thrown exceptions from doInBackground() wrapped with an ExecutionException
        {
            ModuleErrorDialog.showModuleError(execEx, new String("DoubleThreeBandedRasterWorker")); // for all uncaught exceptions
        }
        catch (CancellationException cancelEx) { } // alternatively, call isCancelled()
    }
    
    @Override
    protected Object doInBackground()
    {
        return this.copyRows();
    }
}
