package com.dalrivio.demosaic;

/**
 * Ha/SII/NII Bayer interpolation of the int samples in rows startRow up to endRow, for DemosaicWorker2.
 */
class IntegerDemosaicWorker3 extends CfaRowWorker
{
    IntegerDemosaicWorker3(DemosaicWorker2 owner, int startRow, int endRow)
    {
        super(owner.intData, owner.intData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset},
            BILINEAR, startRow, endRow);
    }
}
