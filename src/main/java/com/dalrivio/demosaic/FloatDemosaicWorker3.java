package com.dalrivio.demosaic;

/**
 * Ha/SII/NII Bayer interpolation of the float samples in rows startRow up to endRow, for DemosaicWorker2.
 */
class FloatDemosaicWorker3 extends CfaRowWorker
{
    FloatDemosaicWorker3(DemosaicWorker2 owner, int startRow, int endRow)
    {
        super(owner.floatData, owner.floatData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset},
            BILINEAR, startRow, endRow);
    }
}
