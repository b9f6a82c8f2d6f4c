package com.dalrivio.demosaic;

/**
 * Software 2x2 binning of the short samples in rows startRow up to endRow, for DemosaicSuperPixelWorker.
 */
class ShortSoftwareBinning2x2DemosaicWorker extends CfaRowWorker
{
    ShortSoftwareBinning2x2DemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow)
    {
        super(owner.shortCopy, owner.shortData, owner.rowStride, owner.outRowStride, owner.evenHeight, 2,
            null,
            SUPER_PIXEL, startRow, endRow);
    }
}
