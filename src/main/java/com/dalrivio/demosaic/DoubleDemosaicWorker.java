package com.dalrivio.demosaic;

/**
 * Dual Ha/OIII Bayer interpolation of the double samples in rows startRow up to endRow, for DemosaicOIIIWorker.
 */
class DoubleDemosaicWorker extends CfaRowWorker
{
    DoubleDemosaicWorker(DemosaicOIIIWorker owner, int startRow, int endRow)
    {
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.offsetTopLeft, owner.offsetTopRight, owner.offsetBottomLeft, owner.offsetBottomRight},
            BILINEAR, startRow, endRow);
    }
}
