package com.dalrivio.demosaic;

/**
 * OIII Bayer interpolation of the float samples in rows startRow up to endRow, for DemosaicWorker3.
 */
class FloatDemosaicWorker2 extends CfaRowWorker
{
    FloatDemosaicWorker2(DemosaicWorker3 owner, int startRow, int endRow)
    {
        super(owner.floatData, owner.floatData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset, owner.greenOffset2, owner.blueOffset},
            BILINEAR, startRow, endRow);
    }
}
