package com.dalrivio.demosaic;

/**
 * Super pixel: one RGB pixel per Bayer cell of the byte samples in rows startRow up to endRow, for SuperPixelDemosaicWorker.
 */
class ByteSuperPixelWorker extends CfaRowWorker
{
    ByteSuperPixelWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow)
    {
        super(owner.byteCopy, owner.byteData, owner.stride, 3 * ((owner.stride / 3) / 2), owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset1, owner.greenOffset2, owner.blueOffset},
            SUPER_PIXEL, startRow, endRow);
    }
}
