package com.dalrivio.demosaic;

/**
 * Software 2x2 binning of the byte samples in rows startRow up to endRow, for DemosaicSuperPixelWorker.
 */
class ByteSoftwareBinning2x2DemosaicWorker extends CfaRowWorker
{
    ByteSoftwareBinning2x2DemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow)
    {
        super(owner.byteCopy, owner.byteData, owner.rowStride, owner.outRowStride, owner.evenHeight, 2,
            null,
            SUPER_PIXEL, startRow, endRow);
    }
}
