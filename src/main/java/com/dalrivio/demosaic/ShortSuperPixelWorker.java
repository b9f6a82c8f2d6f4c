package com.dalrivio.demosaic;

/**
 * Super pixel: one RGB pixel per Bayer cell of the short samples in rows startRow up to endRow, for SuperPixelDemosaicWorker.
 */
class ShortSuperPixelWorker extends CfaRowWorker
{
    ShortSuperPixelWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow)
    {
        super(owner.shortCopy, owner.shortData, owner.stride, 3 * ((owner.stride / 3) / 2), owner.height, 2,
            new int[] {
                owner.redOffset, owner.greenOffset1, owner.greenOffset2, owner.blueOffset},
            SUPER_PIXEL, startRow, endRow);
    }
}
