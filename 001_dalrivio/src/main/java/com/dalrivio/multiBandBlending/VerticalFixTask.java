/*
 * Applies the same inward feathering as the horizontal pass, but to columns. Here startRow and
 * endRow bound x positions. For each column it finds the topmost and bottommost nonzero weight
 * between top and bottom and ramps the featherRadius pixels inward from each. It runs after the
 * horizontal pass and writes only smaller values, so a pixel reached by both a row ramp and a
 * column ramp keeps the lower one.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class VerticalFixTask implements Runnable {

    private final int startRow, endRow;
    final MaskFiller owner;

    public VerticalFixTask(MaskFiller owner, int startRow, int endRow)
    {
        Objects.requireNonNull(owner);
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run()
    {
        // feather the weights inward from the first and last data pixel of each column
        for (int xx = startRow; xx < endRow; ++xx)
        {
            boolean found = false;
            for (int yy = owner.top; yy <= owner.bottom; ++yy)
            {
                // Weights are stored row by row, so one pixel down the column is width entries
                // further on; the targets below step by i * owner.width.
                int yyIndex = owner.width * yy + xx;
                if (!found && owner.weights[yyIndex] != 0)
                {
                    for (int i = 0; i < owner.featherRadius; ++i)
                        if (yy + i < owner.height)
                        {
                            int yyTarget = yyIndex + i * owner.width;
                            short maskWeight = (short) ((float) (i + 1) * 100 / owner.featherRadius + 0.5);
                            if (maskWeight < owner.weights[yyTarget])
                                owner.weights[yyTarget] = maskWeight;
                        }
                    found = true;
                }
                if (found) break;
            }

            found = false;
            // This scan ramps upward from the lowest data pixel. In a column with one data pixel,
            // both scans start from that same pixel.
            for (int yy = owner.bottom; yy >= owner.top; --yy)
            {
                int yyIndex = owner.width * yy + xx;
                if (!found && owner.weights[yyIndex] != 0)
                {
                    for (int i = 0; i < owner.featherRadius; ++i)
                        if (yy - i >= 0)
                        {
                            int yyTarget = yyIndex - i * owner.width;
                            short maskWeight = (short) ((float) (i + 1) *
                                    100 / owner.featherRadius + 0.5);
                            if (maskWeight < owner.weights[yyTarget])
                                owner.weights[yyTarget] = maskWeight;
                        }
                    found = true;
                }
                if (found) break;
            }
        }
    }
}
