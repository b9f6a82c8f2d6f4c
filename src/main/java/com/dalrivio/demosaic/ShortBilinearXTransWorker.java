/*
 * Builds a CfaRowWorker in BILINEAR mode for an XTransDemosaicWorker owner. It passes the owner's
 * shorts array as both of its first two arrays, along with the owner's stride, the full image
 * height and its 36 pixel offsets; startRow and endRow go through unchanged.
 */
package com.dalrivio.demosaic;

/**
 * Bilinear X-Trans interpolation of the short samples in rows startRow up to endRow, for XTransDemosaicWorker.
 */
class ShortBilinearXTransWorker extends CfaRowWorker
{
    /**
     * The owner's fields are read only here, when the worker is built.
     */
    ShortBilinearXTransWorker(XTransDemosaicWorker owner, int startRow, int endRow)
    {
        // pixelOffset1 to pixelOffset36 are copied by value, in order, into a fresh array, so
        // later changes on the owner do not reach this worker.
        super(owner.shorts, owner.shorts, owner.stride, 0, owner.height, 6,
            new int[] {
                owner.pixelOffset1, owner.pixelOffset2, owner.pixelOffset3, owner.pixelOffset4,
                owner.pixelOffset5, owner.pixelOffset6, owner.pixelOffset7, owner.pixelOffset8,
                owner.pixelOffset9, owner.pixelOffset10, owner.pixelOffset11, owner.pixelOffset12,
                owner.pixelOffset13, owner.pixelOffset14, owner.pixelOffset15, owner.pixelOffset16,
                owner.pixelOffset17, owner.pixelOffset18, owner.pixelOffset19, owner.pixelOffset20,
                owner.pixelOffset21, owner.pixelOffset22, owner.pixelOffset23, owner.pixelOffset24,
                owner.pixelOffset25, owner.pixelOffset26, owner.pixelOffset27, owner.pixelOffset28,
                owner.pixelOffset29, owner.pixelOffset30, owner.pixelOffset31, owner.pixelOffset32,
                owner.pixelOffset33, owner.pixelOffset34, owner.pixelOffset35, owner.pixelOffset36},
            BILINEAR, startRow, endRow);
    }
}
