package com.dalrivio.demosaic;

/**
 * Dual Ha/OIII Bayer interpolation of the float samples in rows startRow up to endRow, for DemosaicOIIIWorker.
 */
class FloatDemosaicWorker extends CfaRowWorker
{
    FloatDemosaicWorker(DemosaicOIIIWorker owner, int startRow, int endRow)
    {
        super(owner.floatData, owner.floatData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.offsetTopLeft, owner.offsetTopRight, owner.offsetBottomLeft, owner.offsetBottomRight},
            BILINEAR, startRow, endRow);
    }
}
