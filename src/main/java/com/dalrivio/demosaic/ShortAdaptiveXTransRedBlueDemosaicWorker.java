/*
 * Builds a CfaRowWorker in RED_BLUE mode for an AdaptiveXTransDemosaicWorker owner. It hands over
 * the owner's shortData as both of its first two arrays, along with the owner's row stride, the
 * full image height and its 36 pattern offsets. The rows themselves are worked by CfaRowWorker.
 */
package com.dalrivio.demosaic;

/**
 * Adaptive X-Trans, red and blue pass of the short samples in rows startRow up to endRow, for AdaptiveXTransDemosaicWorker.
 */
class ShortAdaptiveXTransRedBlueDemosaicWorker extends CfaRowWorker
{
    /**
     * Nothing is computed here; the owner's fields are read once, when the worker is built.
     */
    ShortAdaptiveXTransRedBlueDemosaicWorker(AdaptiveXTransDemosaicWorker owner, int startRow, int endRow)
    {
        // patternOffset1 to patternOffset36 are copied by value, in order, into a fresh array, so
        // later changes to the owner's fields do not reach this worker; 0 and 6 are passed as they
        // stand.
        super(owner.shortData, owner.shortData, owner.rowStride, 0, owner.height, 6,
            new int[] {
                owner.patternOffset1, owner.patternOffset2, owner.patternOffset3, owner.patternOffset4,
                owner.patternOffset5, owner.patternOffset6, owner.patternOffset7, owner.patternOffset8,
                owner.patternOffset9, owner.patternOffset10, owner.patternOffset11, owner.patternOffset12,
                owner.patternOffset13, owner.patternOffset14, owner.patternOffset15, owner.patternOffset16,
                owner.patternOffset17, owner.patternOffset18, owner.patternOffset19, owner.patternOffset20,
                owner.patternOffset21, owner.patternOffset22, owner.patternOffset23, owner.patternOffset24,
                owner.patternOffset25, owner.patternOffset26, owner.patternOffset27, owner.patternOffset28,
                owner.patternOffset29, owner.patternOffset30, owner.patternOffset31, owner.patternOffset32,
                owner.patternOffset33, owner.patternOffset34, owner.patternOffset35, owner.patternOffset36},
            RED_BLUE, startRow, endRow);
    }
}
