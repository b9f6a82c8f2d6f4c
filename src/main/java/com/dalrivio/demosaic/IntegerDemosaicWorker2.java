package com.dalrivio.demosaic;

/**
 * Dual Ha/OIII Bayer interpolation of the int samples in rows startRow up to endRow, for DemosaicOIIIWorker.
 */
class IntegerDemosaicWorker2 extends CfaRowWorker
{
    IntegerDemosaicWorker2(DemosaicOIIIWorker owner, int startRow, int endRow)
    {
        super(owner.intData, owner.intData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.offsetTopLeft, owner.offsetTopRight, owner.offsetBottomLeft, owner.offsetBottomRight},
            BILINEAR, startRow, endRow);
    }
}
