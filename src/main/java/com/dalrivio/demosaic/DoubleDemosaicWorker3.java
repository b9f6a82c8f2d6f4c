package com.dalrivio.demosaic;

/**
 * Ha/SII/NII Bayer interpolation of the double samples in rows startRow up to endRow, for DemosaicWorker2.
 */
class DoubleDemosaicWorker3 extends CfaRowWorker
{
    DoubleDemosaicWorker3(DemosaicWorker2 owner, int startRow, int endRow)
    {
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset},
            BILINEAR, startRow, endRow);
    }
}
