/*
 * Sets up a CfaRowWorker over the owner's double samples for one band of rows, with a pattern
 * period of 6 and 28 neighbour offsets.
 */
package com.dalrivio.demosaic;

/**
 * Ha/SII/NII X-Trans interpolation of the double samples in rows startRow up to endRow, for XTransDemosaicWorker2.
 */
class DoubleXTransWorker extends CfaRowWorker
{
    /**
     * The offsets are read from the owner's fields at construction, so the owner must set them
     * before building this worker.
     */
    DoubleXTransWorker(XTransDemosaicWorker2 owner, int startRow, int endRow)
    {
        // One double array is passed as both source and destination. The full owner height is
        // passed, while startRow and endRow bound the band this worker covers.
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 6,
            new int[] {
                owner.cfaNeighbor1, owner.cfaNeighbor2, owner.cfaNeighbor3, owner.cfaNeighbor4,
                owner.cfaNeighbor5, owner.cfaNeighbor6, owner.cfaNeighbor7, owner.cfaNeighbor8,
                owner.cfaNeighbor9, owner.cfaNeighbor10, owner.cfaNeighbor11, owner.cfaNeighbor12,
                owner.cfaNeighbor13, owner.cfaNeighbor14, owner.cfaNeighbor15, owner.cfaNeighbor16,
                owner.cfaNeighbor17, owner.cfaNeighbor18, owner.cfaNeighbor19, owner.cfaNeighbor20,
                owner.cfaNeighbor21, owner.cfaNeighbor22, owner.cfaNeighbor23, owner.cfaNeighbor24,
                owner.cfaNeighbor25, owner.cfaNeighbor26, owner.cfaNeighbor27, owner.cfaNeighbor28},
            BILINEAR, startRow, endRow);
    }
}
