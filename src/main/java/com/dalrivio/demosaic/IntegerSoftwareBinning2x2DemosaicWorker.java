package com.dalrivio.demosaic;

/**
 * Software 2x2 binning of the int samples in rows startRow up to endRow, for DemosaicSuperPixelWorker.
 */
class IntegerSoftwareBinning2x2DemosaicWorker extends CfaRowWorker
{
    IntegerSoftwareBinning2x2DemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow)
    {
        super(owner.intCopy, owner.intData, owner.rowStride, owner.outRowStride, owner.evenHeight, 2,
            null,
            SUPER_PIXEL, startRow, endRow);
    }
}
