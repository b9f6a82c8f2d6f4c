package com.dalrivio.demosaic;

/**
 * Adaptive edge Bayer interpolation of the float samples in rows startRow up to endRow, for DemosaicAdaptiveEdgeWorker.
 */
class FloatDemosaicTask extends CfaRowWorker
{
    FloatDemosaicTask(DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
    {
        super(owner.floatData, owner.floatData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset, owner.fourthOffset},
            EDGE, startRow, endRow);
    }
}
