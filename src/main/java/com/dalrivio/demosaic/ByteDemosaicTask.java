package com.dalrivio.demosaic;

/**
 * Adaptive edge Bayer interpolation of the byte samples in rows startRow up to endRow, for DemosaicAdaptiveEdgeWorker.
 */
class ByteDemosaicTask extends CfaRowWorker
{
    ByteDemosaicTask(DemosaicAdaptiveEdgeWorker owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.firstOffset, owner.secondOffset, owner.thirdOffset, owner.fourthOffset},
            EDGE, startRow, endRow);
    }
}
