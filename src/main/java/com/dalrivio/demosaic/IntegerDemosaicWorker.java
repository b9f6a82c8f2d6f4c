package com.dalrivio.demosaic;

/**
 * OIII Bayer interpolation of the int samples in rows startRow up to endRow, for DemosaicWorker3.
 */
class IntegerDemosaicWorker extends CfaRowWorker
{
    IntegerDemosaicWorker(DemosaicWorker3 owner, int startRow, int endRow)
    {
        super(owner.intData, owner.intData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset, owner.greenOffset2, owner.blueOffset},
            BILINEAR, startRow, endRow);
    }
}
