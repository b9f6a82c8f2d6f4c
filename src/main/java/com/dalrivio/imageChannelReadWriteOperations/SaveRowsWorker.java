/*
 * Writes rows [startRow, endRow) from the owner's interleaved samples into the owner's raster, one
 * band at a time. With width 4 and 3 bands, rowStride is 12, so pixel (2, 1) band 1 reads sample
 * 12 + 6 + 1 = 19. Workers built from one stripe split touch disjoint rows.
 */
package com.dalrivio.imageChannelReadWriteOperations;

import java.util.Objects;

class SaveRowsWorker implements Runnable
{
    final SaveOneDFloatImageToRGBImageWorker owner;
    private final int startRow, endRow, rowStride;

    SaveRowsWorker(SaveOneDFloatImageToRGBImageWorker owner, final int startRow,
                                final int endRow, final int rowStride)
    {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
        this.rowStride = rowStride;
    }

    @Override
    public void run()
    {
        int r, x, sampleComp, sampleIndex;
        for (r = startRow; r < endRow; r++)
        {
            sampleIndex = r * rowStride;
            for (x = 0; x < owner.width; x++)
            {
                sampleComp = sampleIndex + x * owner.bands;
                for (int b = 0; b < owner.bands; b++)
                {
                    owner.raster.setSample(x, r, b, owner.samples[sampleComp + b]);
                }
            }
        }
        //task finished
    }
}
