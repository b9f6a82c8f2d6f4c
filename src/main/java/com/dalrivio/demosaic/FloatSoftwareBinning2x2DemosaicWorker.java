package com.dalrivio.demosaic;

/**
 * Software 2x2 binning of the float samples in rows startRow up to endRow, for DemosaicSuperPixelWorker.
 */
class FloatSoftwareBinning2x2DemosaicWorker extends CfaRowWorker
{
    FloatSoftwareBinning2x2DemosaicWorker(DemosaicSuperPixelWorker owner, int startRow, int endRow)
    {
        super(owner.floatCopy, owner.floatData, owner.rowStride, owner.outRowStride, owner.evenHeight, 2,
            null,
            SUPER_PIXEL, startRow, endRow);
    }
}
