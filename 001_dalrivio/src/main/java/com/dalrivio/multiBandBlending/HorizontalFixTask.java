/*
 * Feathers each row in [startRow, endRow) of owner.weights inward from both ends of its data.
 * Within the bounding-box columns, it finds the first nonzero weight scanning from the left and
 * from the right, then lowers the next featherRadius pixels toward the interior to a linear ramp.
 * MaskFiller runs it per row slice after the bounds scan and before the vertical pass reads the
 * same weights.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class HorizontalFixTask implements Runnable {

    private final int startRow, endRow;
    final MaskFiller owner;

    public HorizontalFixTask(MaskFiller owner, int startRow, int endRow)
    {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run()
    {
        // feather the weights inward from the first and last data pixel of each row
        for (int yy = startRow; yy < endRow; ++yy)
        {
            int xxOffset = owner.width * yy;
            boolean found = false;
            for (int xx = owner.left; xx <= owner.right; ++xx)
            {
                int xxIndex = xxOffset + xx;
                // Only the first nonzero weight from this side starts a ramp, and the break below
                // ends the scan there. Gaps inside a row therefore get no ramp of their own.
                if (!found && owner.weights[xxIndex] != 0)
                {
                    for (int i = 0; i < owner.featherRadius; ++i)
                    {
                        if (xx + i < owner.width)
                        {
                            int xxTarget = xxIndex + i;
                            // Ramp step i gets round((i+1)*100/featherRadius), so radius 4 gives
                            // 25, 50, 75, 100. Only lower values are stored, so zero weights stay
                            // zero and overlapping ramps keep the smaller weight.
                            short maskWeight = (short) ((float) (i + 1) *
                                    100 / owner.featherRadius + 0.5);
                            if (maskWeight < owner.weights[xxTarget])
                                owner.weights[xxTarget] = maskWeight;
                        }
                    }
                    found = true;
                }
                if (found) break;
            }

            found = false;
            for (int xx = owner.right; xx >= owner.left; --xx)
            {
                int xxIndex = xxOffset + xx;
                if (!found && owner.weights[xxIndex] != 0)
                {
                    for (int i = 0; i < owner.featherRadius; ++i)
                        if (xx - i >= 0)
                        {
                            int xxTarget = xxIndex - i;
                            short maskWeight = (short) ((float) (i + 1) *
                                    100 / owner.featherRadius + 0.5);
                            if (maskWeight < owner.weights[xxTarget])
                                owner.weights[xxTarget] = maskWeight;
                        }
                    found = true;
                }
                if (found) break;
            }
        }
    }
}
