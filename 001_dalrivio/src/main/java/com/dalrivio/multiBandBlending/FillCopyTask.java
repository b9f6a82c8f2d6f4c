/*
 * Copies each pixel's single weight into all bands of owner.output, which holds bands entries per
 * pixel in row-major pixel order. It covers rows [startRow, endRow) and columns left to right
 * inclusive. Output entries outside that box keep the zero they were allocated with.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class FillCopyTask implements Runnable {

    private final int startRow, endRow;
    final MaskFiller owner;

    public FillCopyTask(MaskFiller owner, int startRow, int endRow)
    {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run()
    {
        // copy the single-channel weight into every band of the output
        for (int yy = startRow; yy < endRow; ++yy)
        {
            int xxOffset = owner.width * yy;
            int xxbOffset = owner.width * owner.bands * yy;
            for (int xx = owner.left; xx <= owner.right; ++xx)
            {
                // Example: width 10, 3 bands, pixel (4, 2) starts at 10*3*2 + 4*3 = 72.
                int xxbbOffset = xxbOffset + xx * owner.bands;
                short maskWeight = owner.weights[xxOffset + xx];
                for (int bb = 0; bb < owner.bands; ++bb)
                    owner.output[xxbbOffset + bb] = maskWeight;
            }
        }
    }
}
