package com.dalrivio.demosaic;

/**
 * Adaptive Airy disc Bayer interpolation of the byte samples in rows startRow up to endRow, for AdaptiveAiryDiscDemosaicWorker.
 */
class ByteAdaptiveAiryDiscDemosaicWorker extends CfaRowWorker
{
    ByteAdaptiveAiryDiscDemosaicWorker(AdaptiveAiryDiscDemosaicWorker owner, int startRow, int endRow)
    {
        super(owner.byteData, owner.byteData, owner.rowStride, 0, owner.height, 2,
            new int[] {
                owner.bayerOffset0, owner.bayerOffset1, owner.bayerOffset2, owner.bayerOffset3},
            EDGE, startRow, endRow);
    }
}
