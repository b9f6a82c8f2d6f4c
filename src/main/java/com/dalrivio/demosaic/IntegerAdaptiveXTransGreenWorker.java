/*
 * Prepares the green-pass CfaRowWorker over an AdaptiveXTransDemosaicWorker2 owner's int samples
 * for one band of rows, using a pattern period of 6 and 36 offsets, offset1 through offset36.
 */
package com.dalrivio.demosaic;

/**
 * Adaptive X-Trans (OIII), green pass of the int samples in rows startRow up to endRow, for AdaptiveXTransDemosaicWorker2.
 */
class IntegerAdaptiveXTransGreenWorker extends CfaRowWorker
{
    /**
     * The offset fields are copied when this runs, so the owner must fill them first.
     */
    IntegerAdaptiveXTransGreenWorker(AdaptiveXTransDemosaicWorker2 owner, int startRow, int endRow)
    {
        // One int array is passed as source and destination; the full owner height is passed and
        // startRow and endRow bound the band.
        super(owner.intData, owner.intData, owner.rowStride, 0, owner.height, 6,
            new int[] {
                owner.offset1, owner.offset2, owner.offset3, owner.offset4,
                owner.offset5, owner.offset6, owner.offset7, owner.offset8,
                owner.offset9, owner.offset10, owner.offset11, owner.offset12,
                owner.offset13, owner.offset14, owner.offset15, owner.offset16,
                owner.offset17, owner.offset18, owner.offset19, owner.offset20,
                owner.offset21, owner.offset22, owner.offset23, owner.offset24,
                owner.offset25, owner.offset26, owner.offset27, owner.offset28,
                owner.offset29, owner.offset30, owner.offset31, owner.offset32,
                owner.offset33, owner.offset34, owner.offset35, owner.offset36},
            GREEN, startRow, endRow);
    }
}
