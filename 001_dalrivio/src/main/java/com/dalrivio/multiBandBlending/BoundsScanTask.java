/*
 * Marks each pixel in rows [startRow, endRow) that has a sample above zero in any band of
 * owner.inputs[1] with weight 100, and widens owner's shared bounding box to cover it. MaskFiller
 * runs one instance per row slice at the same time, and each instance writes only its own rows of
 * weights.
 */
package com.dalrivio.multiBandBlending;

import java.awt.image.BufferedImage;
import java.util.Objects;

class BoundsScanTask implements Runnable {

    private final int startRow, endRow;
    final MaskFiller owner;

    public BoundsScanTask(MaskFiller owner, int startRow, int endRow)
    {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run()
    {
        // mark every pixel with data and track the bounding box of the data
        for (int yy = startRow; yy < endRow; ++yy)
        {
            int xxOffset = owner.width * yy;
            for (int xx = 0; xx < owner.width; ++xx)
            {
                int xxIndex = xxOffset + xx;
                for (int bb = 0; bb < owner.bands; ++bb)
                {
                    if (((BufferedImage) owner.inputs[1]).getRaster().getSampleFloat(xx, yy, bb) > 0.0)
                    {
                        // Atomic min and max let the parallel tasks widen the same bounds without
                        // a lock. A pixel with several positive bands repeats the same updates.
                        owner.minX.accumulateAndGet(xx, Math::min);
                        owner.maxX.accumulateAndGet(xx, Math::max);
                        owner.minY.accumulateAndGet(yy, Math::min);
                        owner.maxY.accumulateAndGet(yy, Math::max);
                        owner.weights[xxIndex] = 100;
                    }
                }
            }
        }
    }
}
