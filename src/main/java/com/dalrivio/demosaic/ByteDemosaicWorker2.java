package com.dalrivio.demosaic;

/**
 * OIII Bayer interpolation of the byte samples in rows startRow up to endRow, for DemosaicWorker3.
 */
class ByteDemosaicWorker2 extends CfaRowWorker
{
    ByteDemosaicWorker2(DemosaicWorker3 owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset, owner.greenOffset2, owner.blueOffset},
            BILINEAR, startRow, endRow);
    }
}
