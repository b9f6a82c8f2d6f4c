package com.dalrivio.demosaic;

/**
 * Adaptive edge Bayer interpolation of the short samples in rows startRow up to endRow, for DemosaicAdaptiveEdgeWorker.
 */
class ShortDemosaicTask extends CfaRowWorker
{
    ShortDemosaicTask(DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
    {
        super(owner.shortData, owner.shortData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset, owner.fourthOffset},
            EDGE, startRow, endRow);
    }
}
