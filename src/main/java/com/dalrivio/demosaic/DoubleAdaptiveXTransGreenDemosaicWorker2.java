/*
 * Sets up CfaRowWorker for the green pass of the dual Ha/OIII X-Trans interpolation on one band of
 * rows of an AdaptiveXTransDemosaic's double samples, using the owner's offset01 to offset36 and
 * GREEN mode.
 */
package com.dalrivio.demosaic;

/**
 * Adaptive X-Trans (dual Ha/OIII), green pass of the double samples in rows startRow up to endRow, for AdaptiveXTransDemosaic.
 */
class DoubleAdaptiveXTransGreenDemosaicWorker2 extends CfaRowWorker
{
    /**
     * The int offsets are copied into a new array when the worker is built, so later changes to
     * the owner's fields do not reach it.
     */
    DoubleAdaptiveXTransGreenDemosaicWorker2(AdaptiveXTransDemosaic owner, int startRow, int endRow)
    {
        // The in-place source and destination with an output stride of 0, and a period of 6 for 36
        // offsets, match the other X-Trans workers.
        super(owner.doubleData, owner.doubleData, owner.rowStride, 0, owner.height, 6,
            new int[] {
                owner.offset01, owner.offset02, owner.offset03, owner.offset04,
                owner.offset05, owner.offset06, owner.offset07, owner.offset08,
                owner.offset09, owner.offset10, owner.offset11, owner.offset12,
                owner.offset13, owner.offset14, owner.offset15, owner.offset16,
                owner.offset17, owner.offset18, owner.offset19, owner.offset20,
                owner.offset21, owner.offset22, owner.offset23, owner.offset24,
                owner.offset25, owner.offset26, owner.offset27, owner.offset28,
                owner.offset29, owner.offset30, owner.offset31, owner.offset32,
                owner.offset33, owner.offset34, owner.offset35, owner.offset36},
            GREEN, startRow, endRow);
    }
}
