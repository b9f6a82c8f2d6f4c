package com.dalrivio.demosaic;

/**
 * Bilinear Bayer interpolation of the int samples in rows startRow up to endRow, for DemosaicBilinearWorker.
 */
class IntegerBilinearDemosaicWorker extends CfaRowWorker
{
    IntegerBilinearDemosaicWorker(DemosaicBilinearWorker owner, int startRow, int endRow)
    {
        super(owner.intData, owner.intData, owner.stride, 0, owner.height, 2,
            new int[] {
                owner.topLeftOffset, owner.topRightOffset, owner.bottomLeftOffset, owner.bottomRightOffset},
            BILINEAR, startRow, endRow);
    }
}
