package com.dalrivio.demosaic;

/**
 * Adaptive edge Bayer interpolation of the int samples in rows startRow up to endRow, for DemosaicAdaptiveEdgeWorker.
 */
class IntegerDemosaicTask extends CfaRowWorker
{
    IntegerDemosaicTask(DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
    {
        super(owner.intData, owner.intData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset, owner.fourthOffset},
            EDGE, startRow, endRow);
    }
}
