package com.dalrivio.demosaic;

/**
 * Ha/SII/NII Bayer interpolation of the short samples in rows startRow up to endRow, for DemosaicWorker2.
 */
class ShortDemosaicWorker3 extends CfaRowWorker
{
    ShortDemosaicWorker3(DemosaicWorker2 owner, int startRow, int endRow)
    {
        super(owner.shortData, owner.shortData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset},
            BILINEAR, startRow, endRow);
    }
}
