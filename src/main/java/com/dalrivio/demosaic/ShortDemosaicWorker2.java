package com.dalrivio.demosaic;

/**
 * Dual Ha/OIII Bayer interpolation of the short samples in rows startRow up to endRow, for DemosaicOIIIWorker.
 */
class ShortDemosaicWorker2 extends CfaRowWorker
{
    ShortDemosaicWorker2(DemosaicOIIIWorker owner, int startRow, int endRow)
    {
        super(owner.shortData, owner.shortData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.offsetTopLeft, owner.offsetTopRight, owner.offsetBottomLeft, owner.offsetBottomRight},
            BILINEAR, startRow, endRow);
    }
}
