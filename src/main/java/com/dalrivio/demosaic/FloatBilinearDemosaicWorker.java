package com.dalrivio.demosaic;

/**
 * Bilinear Bayer interpolation of the float samples in rows startRow up to endRow, for DemosaicBilinearWorker.
 */
class FloatBilinearDemosaicWorker extends CfaRowWorker
{
    FloatBilinearDemosaicWorker(DemosaicBilinearWorker owner, int startRow, int endRow)
    {
        super(owner.floatData, owner.floatData, owner.stride, 0, owner.height, 2,
            new int[] {
                owner.topLeftOffset, owner.topRightOffset, owner.bottomLeftOffset, owner.bottomRightOffset},
            BILINEAR, startRow, endRow);
    }
}
