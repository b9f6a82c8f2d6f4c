package com.dalrivio.demosaic;

/**
 * OIII Bayer interpolation of the short samples in rows startRow up to endRow, for DemosaicWorker3.
 */
class ShortDemosaicWorker extends CfaRowWorker
{
    ShortDemosaicWorker(DemosaicWorker3 owner, int startRow, int endRow)
    {
        super(owner.shortData, owner.shortData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset, owner.greenOffset2, owner.blueOffset},
            BILINEAR, startRow, endRow);
    }
}
