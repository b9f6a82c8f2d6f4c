/*
 * Adds a second-degree polynomial to each nonzero pixel of one index range of a shared array, in
 * place, then clamps the result to [0, owner.scale]. The polynomial is in dx = scale * (x -
 * offsetX) and dy = scale * (y - offsetY). The six coefficients after the three leading values are
 * the constant, the dx and dy terms, and then dx squared, dx times dy and dy squared.
 */
package com.dalrivio.localNormalizationCorrection;

import java.util.Objects;

class LncSecondDegreeApplier implements Runnable {
    private final int startIndex;
    private final int endIndex;
    private final double[] coeff;
    private final float[] pixels;
    final LncBatchTask owner;

    LncSecondDegreeApplier(LncBatchTask owner, int startIndex, int endIndex, double[] coeff, float[] pixels) {
        this.owner = Objects.requireNonNull(owner);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.coeff = coeff;
        this.pixels = pixels;
    }

    @Override
    public void run() {
        int width = this.owner.sourceIndex;
        double offsetX = coeff[0], offsetY = coeff[1], scale = coeff[2], b_00 = coeff[3], b_11 = coeff[4], b_10 = coeff[5], b_22 = coeff[6], b_21 = coeff[7], b_20 = coeff[8];
        int x, y;
        double dx, dy;
        float result;
        for (int i = startIndex; i < endIndex; i++) {
            // Zero pixels are treated as empty and keep their 0.
            if (pixels[i] == 0) continue;
            x = i % width;
            y = i / width;
            dx = (scale * (x - offsetX));
            dy = (scale * (y - offsetY));
            result = (float) (pixels[i] + b_00 + (b_11 * dx + b_10 * dy) + (b_22 * (dx * dx) + b_21 * dx * dy + b_20 * (dy * dy)));
            pixels[i] = result < 0 ? 0 : result > owner.scale ? owner.scale : result;
        }
    }
}
