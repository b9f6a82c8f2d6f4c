package com.dalrivio.demosaic;

/**
 * Software 2x2 binning of the double samples in rows startRow up to endRow, for DemosaicSuperPixelWorker.
 */
class DoubleSoftwareBinning2x2DemosaicWorker extends CfaRowWorker
{
    DoubleSoftwareBinning2x2DemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow)
    {
        super(owner.doubleCopy, owner.doubleData, owner.rowStride, owner.outRowStride, owner.evenHeight, 2,
            null,
            SUPER_PIXEL, startRow, endRow);
    }
}
