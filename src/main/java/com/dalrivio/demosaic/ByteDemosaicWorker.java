package com.dalrivio.demosaic;

/**
 * Dual Ha/OIII Bayer interpolation of the byte samples in rows startRow up to endRow, for DemosaicOIIIWorker.
 */
class ByteDemosaicWorker extends CfaRowWorker
{
    ByteDemosaicWorker(DemosaicOIIIWorker owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.offsetTopLeft, owner.offsetTopRight, owner.offsetBottomLeft, owner.offsetBottomRight},
            BILINEAR, startRow, endRow);
    }
}
