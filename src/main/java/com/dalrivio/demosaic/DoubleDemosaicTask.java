package com.dalrivio.demosaic;

/**
 * Adaptive edge Bayer interpolation of the double samples in rows startRow up to endRow, for DemosaicAdaptiveEdgeWorker.
 */
class DoubleDemosaicTask extends CfaRowWorker
{
    DoubleDemosaicTask(DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
    {
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset, owner.fourthOffset},
            EDGE, startRow, endRow);
    }
}
