/*
 * Adds a first-degree plane to one index range of a shared pixel array, in place. Each nonzero
 * pixel gets b_03 + b_11 * dx + b_10 * dy, where dx and dy are scale times the offset from
 * (offsetX, offsetY). The sum is then clamped to [0, owner.scale].
 */
package com.dalrivio.localNormalizationCorrection;

import java.util.Objects;

class LncFirstDegreeApplier implements Runnable {
    private final int startIndex;
    private final int endIndex;
    private final double[] coeff;
    private final float[] pixels;
    final LncBatchTask owner;

    LncFirstDegreeApplier(LncBatchTask owner, int startIndex, int endIndex, double[] coeff, float[] pixels) {
        this.owner = Objects.requireNonNull(owner);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.coeff = coeff;
        this.pixels = pixels;
    }

    @Override
    public void run() {
        // The owner's sourceIndex is used as the row width: with width 100, index 250 is x 50, y
        // 2.
        int width = this.owner.sourceIndex;
        double offsetX = coeff[0], offsetY = coeff[1], scale = coeff[2], b_03 = coeff[3], b_11 = coeff[4], b_10 = coeff[5];
        int x, y;
        float result;
        for (int i = startIndex; i < endIndex; i++) {
            if (pixels[i] == 0) continue;
            x = i % width;
            y = i / width;
            result = (float) (pixels[i] + b_03 + (b_11 * (scale * (x - offsetX)) + b_10 * (scale * (y - offsetY))));
            pixels[i] = result < 0 ? 0 : result > owner.scale ? owner.scale : result;
        }
    }
}
