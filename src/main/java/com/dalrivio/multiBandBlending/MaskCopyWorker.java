/*
 * Copies the mask into the interleaved result for the rows of its slice and the columns from left
 * to right, writing each pixel's value once per band.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class MaskCopyWorker implements Runnable {

    private final int startRow;
    private final int endRow;
    final BlendMaskBuilder owner;

    public MaskCopyWorker(BlendMaskBuilder owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run() {
        // Copy grayscale mask into interleaved bands
        int rowMask;
        int rowResult;
        int idx;
        short maskValue;
        for (int y = startRow; y < endRow; y++) {
            rowMask = y * owner.width;
            rowResult = y * owner.width * owner.numBands;
            for (int x = owner.left; x <= owner.right; x++) {
                // e.g. width 5, 3 bands, pixel (2,1): rowResult is 15 and idx is 21, so bands go
                // to 21, 22 and 23.
                idx = rowResult + (x * owner.numBands);
                maskValue = owner.mask[rowMask + x];
                for (int b = 0; b < owner.numBands; b++) {
                    owner.result[idx + b] = maskValue;
                }
            }
        }
    }
}
