package com.dalrivio.demosaic;

/**
 * OIII Bayer interpolation of the double samples in rows startRow up to endRow, for DemosaicWorker3.
 */
class DoubleDemosaicWorker2 extends CfaRowWorker
{
    DoubleDemosaicWorker2(DemosaicWorker3 owner, int startRow, int endRow)
    {
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset, owner.greenOffset2, owner.blueOffset},
            BILINEAR, startRow, endRow);
    }
}
