package com.dalrivio.demosaic;

import javax.swing.SwingWorker;

/**
 * Subtracts the owner's black level from the 16-bit samples of rows startRow up to endRow of its
 * three-band CFA data, in place; samples below the black level become 0.
 */
class NormalizeShortCFARowWorker extends SwingWorker<Void, Void>
{
    private final NormalizeShortCFAWorker2 owner;
    private final int startRow, endRow;

    NormalizeShortCFARowWorker(NormalizeShortCFAWorker2 owner, int startRow, int endRow)
    {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    protected Void doInBackground()
    {
        setProgress(1);
        short[] data = owner.shortData;
        for (int y = startRow; y < endRow; y++)
        {
            for (int i = y * owner.rowStride; i < (y + 1) * owner.rowStride; i++)
                data[i] = (short) Math.max(0, (data[i] & 0xFFFF) - owner.blackLevel);
            if (isCancelled()) return null;
            setProgress((int) (1 + 98 * ((double) y - startRow) / Math.max(1, endRow - startRow)));
        }
        setProgress(100);
        return null;
    }
}
