/*
 * Adds a fourth-degree polynomial in the scaled offsets dx and dy to the nonzero pixels of one
 * index range of a shared array, in place, and clamps each result to [0, owner.scale]. The
 * coefficients follow the three leading values offsetX, offsetY and scale. Within each total
 * degree they run from the highest power of dx to the highest power of dy, giving 1 + 2 + 3 + 4 +
 * 5 = 15 terms.
 */
package com.dalrivio.localNormalizationCorrection;

import java.util.Objects;

class LncFourthDegreeApplier implements Runnable {
    private final int startIndex;
    private final int endIndex;
    private final double[] coeff;
    private final float[] pixels;
    final LncBatchTask owner;

    LncFourthDegreeApplier(LncBatchTask owner, int startIndex, int endIndex, double[] coeff, float[] pixels) {
        this.owner = Objects.requireNonNull(owner);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.coeff = coeff;
        this.pixels = pixels;
    }

    @Override
    public void run() {
        int width = this.owner.sourceIndex;
        double offsetX = coeff[0], offsetY = coeff[1], scale = coeff[2],
                b_00 = coeff[3], b_11 = coeff[4], b_10 = coeff[5], b_22 = coeff[6],
                b_21 = coeff[7], b_20 = coeff[8], b_33 = coeff[9], b_32 = coeff[10],
                b_31 = coeff[11], b_30 = coeff[12], b_44 = coeff[13], b_43 = coeff[14],
                b_42 = coeff[15], b_41 = coeff[16], b_40 = coeff[17];
        int x, y;
        double dx, dy, dx2, dx3, dx4, dy2, dy3;
        float result;
        for (int i = startIndex; i < endIndex; i++) {
            if (pixels[i] == 0) continue;
            x = i % width;
            y = i / width;
            dx = (scale * (x - offsetX));
            dy = (scale * (y - offsetY));
            // Powers are built by repeated multiplication once per pixel; dy to the fourth is
            // formed inline as dy3 * dy.
            dx2 = dx * dx;
            dx3 = dx2 * dx;
            dx4 = dx3 * dx;
            dy2 = dy * dy;
            dy3 = dy2 * dy;
            result = (float) (pixels[i] + b_00 + (b_11 * dx + b_10 * dy) + (b_22 * dx2 + b_21 * dx * dy + b_20 * dy2)
                    + (b_33 * dx3 + b_32 * dx2 * dy + b_31 * dx * dy2 + b_30 * dy3)
                    + (b_44 * dx4 + b_43 * dx3 * dy + b_42 * dx2 * dy2 + b_41 * dx * dy3 + b_40 * (dy3 * dy)));
            pixels[i] = result < 0 ? 0 : result > owner.scale ? owner.scale : result;
        }
    }
}
