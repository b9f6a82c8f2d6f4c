package com.dalrivio.demosaic;

/**
 * Bilinear Bayer interpolation of the double samples in rows startRow up to endRow, for DemosaicBilinearWorker.
 */
class DoubleBilinearDemosaicWorker extends CfaRowWorker
{
    DoubleBilinearDemosaicWorker(DemosaicBilinearWorker owner, int startRow, int endRow)
    {
        super(owner.doubleData, owner.doubleData, owner.stride, 0, owner.height, 2,
            new int[] {
                owner.topLeftOffset, owner.topRightOffset, owner.bottomLeftOffset, owner.bottomRightOffset},
            BILINEAR, startRow, endRow);
    }
}
