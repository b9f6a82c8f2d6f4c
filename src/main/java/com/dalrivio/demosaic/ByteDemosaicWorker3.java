package com.dalrivio.demosaic;

/**
 * Ha/SII/NII Bayer interpolation of the byte samples in rows startRow up to endRow, for DemosaicWorker2.
 */
class ByteDemosaicWorker3 extends CfaRowWorker
{
    ByteDemosaicWorker3(DemosaicWorker2 owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset},
            BILINEAR, startRow, endRow);
    }
}
