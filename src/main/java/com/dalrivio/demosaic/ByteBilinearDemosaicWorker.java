package com.dalrivio.demosaic;

/**
 * Bilinear Bayer interpolation of the byte samples in rows startRow up to endRow, for DemosaicBilinearWorker.
 */
class ByteBilinearDemosaicWorker extends CfaRowWorker
{
    ByteBilinearDemosaicWorker(DemosaicBilinearWorker owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.stride, 0, owner.height, 2,
            new int[] {
                owner.topLeftOffset, owner.topRightOffset, owner.bottomLeftOffset, owner.bottomRightOffset},
            BILINEAR, startRow, endRow);
    }
}
