package com.dalrivio.demosaic;

/**
 * Bilinear Bayer interpolation of the short samples in rows startRow up to endRow, for DemosaicBilinearWorker.
 */
class ShortBilinearDemosaicWorker extends CfaRowWorker
{
    ShortBilinearDemosaicWorker(DemosaicBilinearWorker owner, int startRow, int endRow)
    {
        super(owner.shortData, owner.shortData, owner.stride, 0, owner.height, 2,
            new int[] {
                owner.topLeftOffset, owner.topRightOffset, owner.bottomLeftOffset, owner.bottomRightOffset},
            BILINEAR, startRow, endRow);
    }
}
