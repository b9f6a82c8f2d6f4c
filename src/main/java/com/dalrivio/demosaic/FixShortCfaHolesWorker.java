/*
 * Zeroes selected entries of a shared interleaved short array around fixed offsets inside each CFA
 * pattern tile, for one slice of rows, as a background SwingWorker. The owning CfaLayout supplies
 * the pixel stride, whether tiles are 2x2 or 6x6, and the offsets inside a tile; the caller
 * supplies the array, its row stride and the row range. fixHoles walks the rows one tile row at a
 * time and the columns one tile at a time, checking for cancellation once per tile row. done
 * reports any exception raised by fixHoles.
 */
package com.dalrivio.demosaic;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Sets to 0 the surrounding pixels of CFA pixels.
 */
class FixShortCfaHolesWorker extends SwingWorker
{
    /**
     * Start row inclusive, end row exclusive; tiles are anchored at startRow, so the owner's
     * offsets line up with the pattern only when the range starts on a tile boundary.
     */
    int startRow, endRow;
    
    /**
     * Row count of the data; the constructor clamps endRow to it.
     */
    int rowLimit;
    
    /**
     * Array entries per image row, that is columns times owner.pixelStride; every index built here
     * is y * rowStride plus a column offset plus an owner offset.
     */
    int rowStride;
    
    /**
     * Written in place; the worker keeps the caller's array, so other workers on other row ranges
     * of the same array see the zeroes too.
     */
    short[] shortData;

    final CfaLayout owner;
    
    /**
     * @param owner
     * @param startRow
     * @param endRow
     * @param rowLimit
     * @param rowStride
     * @param shortData
     */
    public FixShortCfaHolesWorker(CfaLayout owner, final int startRow, final int endRow,
                                  final int rowLimit, final int rowStride, final short[] shortData)
    {
        super();
        this.owner= Objects.requireNonNull(owner);
        this.shortData= shortData;
        this.rowStride= rowStride;
        this.rowLimit= rowLimit;
        this.startRow= startRow;
        this.endRow= endRow;
        // Keeps the last range from running past the data: startRow 96, endRow 102 and rowLimit
        // 100 leave tile rows starting at 96 and 98.
        if (this.endRow > this.rowLimit)
            this.endRow= this.rowLimit;
    }
    
    /**
     * Zeroes the neighbours of the CFA pixels, either in 2x2 or in 6x6 blocks.
     * 
     * @return Always null.
     */
    protected Void fixHoles()
    {
        if (this.isCancelled())
            return null;
        // Progress starts at 1, moves through 5..95 in the loop and reaches 100 only after the
        // loop.
        super.setProgress(1);
        // The 2x2 branch zeroes eight entries per tile; the 6x6 branch zeroes seventy-two.
        if (!this.owner.sixBySixPattern)
        {
            int columnLimit= this.rowStride;
            int processedColumns= this.rowStride / this.owner.pixelStride;
            // An odd column count drops the last column, because a tile needs a column pair:
            // rowStride 15 and pixelStride 3 give 5 columns, columnLimit 12, and tiles at x 0 and
            // 6.
            if (processedColumns % 2 != 0) // odd
                columnLimit= ((processedColumns - 1) * this.owner.pixelStride);

            /* Process in blocks of 2x2 pixels */
            for (int y= this.startRow; y < this.endRow; y+= 2)
            {
                // Checked once per tile row, so after a cancel at most one more row pair is
                // zeroed, and progress never reaches 100.
                if (this.isCancelled())
                    return null;
                // Index of the first entry of row y; x then advances by two pixels per tile, so
                // offsetTL is the tile's top-left entry.
                final int offsetY= y * this.rowStride;
                for (int x= 0; x < columnLimit; x+= (2 * this.owner.pixelStride))
                {
                    final int offsetTL= x + offsetY; // top-left;

                    // Around each of the four owner offsets two entries are zeroed and the entry
                    // at the offset itself is kept: the two before bottom-right, one on each side
                    // of bottom-left and of top-right, and the two after top-left.
                    int offset= offsetTL + this.owner.pixelBottomRight;
                    shortData[offset - 2]= 0;
                    shortData[offset - 1]= 0;
                    offset= offsetTL + this.owner.pixelBottomLeft;
                    shortData[offset - 1]= 0;
                    shortData[offset + 1]= 0;
                    offset= offsetTL + this.owner.pixelTopRight;
                    shortData[offset - 1]= 0;
                    shortData[offset + 1]= 0;
                    offset= offsetTL + this.owner.pixelTopLeft;
                    shortData[offset + 1]= 0;
                    shortData[offset + 2]= 0;
                }

                /* notify progress for every line pair processed in parallel worker */
                super.setProgress((int)(5.0 + (90.0 * ((y + 1.0 - this.startRow) / (this.endRow - this.startRow)))));
            } // END MAIN PROCESSING LOOP
        }
        else // this.owner.sixBySixPattern
        {   // Process in blocks of 6x6 pixels
            int columnLimit= this.rowStride;
            int processedColumns= this.rowStride / this.owner.pixelStride;
            // Rounds the columns down to whole 6-column tiles: rowStride 300 and pixelStride 3
            // give 100 columns, 100 % 6 = 4, so columnLimit is 96 * 3 = 288 and the last four
            // columns are left alone.
            if (processedColumns % 6 != 0)
                columnLimit= ((processedColumns - processedColumns % 6) * this.owner.pixelStride);
            // Tile rows start at startRow, startRow + 6 and so on, for as long as the start row is
            // below endRow.
            for (int y= this.startRow; y < this.endRow; y+= 6)
            {
                // As in the 2x2 branch, a cancel takes effect only between tile rows.
                if (this.isCancelled())
                    return null;
                final int offsetY= y * this.rowStride;
                for (int x= 0; x < columnLimit; x+= (6 * this.owner.pixelStride))
                {
                    // Each tile uses 36 owner offsets: F to Y, twenty of them, lose the entry on
                    // each side; Z and CapA to CapG lose the two entries after; CapH to CapO lose
                    // the two entries before. The entries at the offsets themselves are never
                    // written.
                    final int offsetTL= offsetY + x; // top-left index;

                    /* left neighbour */
                    shortData[offsetTL + this.owner.patternOffsetF - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetG - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetH - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetI - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetJ - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetK - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetL - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetM - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetN - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetO - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetP - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetQ - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetR - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetS - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetT - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetU - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetV - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetW - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetX - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetY - 1]= 0;
                    /* right neighbour */
                    shortData[offsetTL + this.owner.patternOffsetF + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetG + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetH + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetI + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetJ + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetK + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetL + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetM + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetN + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetO + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetP + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetQ + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetR + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetS + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetT + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetU + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetV + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetW + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetX + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetY + 1]= 0;
                    /* two neighbours to the right */
                    shortData[offsetTL + this.owner.patternOffsetZ + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapA + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapB + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapC + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapD + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapE + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapF + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapG + 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetZ + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapA + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapB + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapC + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapD + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapE + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapF + 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapG + 2]= 0;
                    /* two neighbours to the left */
                    shortData[offsetTL + this.owner.patternOffsetCapH - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapI - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapJ - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapK - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapL - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapM - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapN - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapO - 1]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapH - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapI - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapJ - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapK - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapL - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapM - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapN - 2]= 0;
                    shortData[offsetTL + this.owner.patternOffsetCapO - 2]= 0;
                }

                /* notify progress for every 6 lines processed in parallel worker */
                super.setProgress((int)(5.0 + (90.0 * ((y + 1.0 - this.startRow) / (this.endRow - this.startRow)))));
            } // END MAIN PROCESSING LOOP
        }
        // Loop progress stays within 5..95: startRow 0, endRow 100 and a last 2x2 tile row at y 98
        // give 5 + 90*99/100 = 94.1, cast to 94. Progress 100 is set only here, once every tile
        // row is done.
        super.setProgress(100);
        return null;
    }

    /**
     * Reports an exception from fixHoles through the error dialog; a worker that was cancelled or
     * interrupted ends with no message and keeps the entries it had already zeroed.
     */
    @Override
    public void done()
    {
        try
        {
            get(); // signals exceptions thrown from doInBackground()
        }
        catch (InterruptedException interruptEx) { }
        catch (ExecutionException execEx)
        {
            ModuleErrorDialog.showModuleError(execEx, new String("FixShortCFAHolesWorker"));
        }
        catch (CancellationException cancelEx) { } // alternatively, call isCancelled()
    }
    
    @Override
    protected Object doInBackground()
    {
        return this.fixHoles();
    }
}
