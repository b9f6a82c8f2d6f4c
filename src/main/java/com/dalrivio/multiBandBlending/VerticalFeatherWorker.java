/*
 * Does for columns what HorizontalFeatherWorker does for rows. In each column of its half-open
 * range, it finds the topmost and bottommost nonzero mask pixel between top and bottom and lowers
 * featherWidth pixels inward from each to the same linear ramp, keeping the smaller value. It runs
 * after the horizontal pass, so it sees already-ramped values. Each worker writes only its own
 * columns, so slices run concurrently.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class VerticalFeatherWorker implements Runnable {
    private final int startColumn;
    private final int endColumn; // Exclusive

    final BlendMaskBuilder owner;

    public VerticalFeatherWorker(BlendMaskBuilder owner, int startColumn, int endColumn) {

        this.owner = Objects.requireNonNull(owner);
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    @Override
    public void run() {
        boolean found;
        int localIdx;

        // Top to Bottom
        for (int x = startColumn; x < endColumn; x++) {
            found = false;
            for (int y = owner.top; y <= owner.bottom; y++) {
                // Row-major index: e.g. width 100, pixel (7,3) is at 307.
                localIdx = owner.width * y + x;
                if (!found && owner.mask[localIdx] != 0) {
                    found = true;
                    for (int i = 0; i < owner.featherWidth; i++) {
                        if (y + i < owner.height) {
                            // Each step of width moves one row down in the same column; the height
                            // guard keeps the ramp inside the array.
                            int idx = localIdx + (i * owner.width);
                            short v = (short) (100 * (i + 1) / (float) owner.featherWidth + 0.5);
                            if (v < owner.mask[idx]) {
                                owner.mask[idx] = v;
                            }
                        }
                    }
                    break;
                }
            }

            //Bottom to Top
            found = false;
            for (int y = owner.bottom; y >= owner.top; y--) {
                localIdx = (y * owner.width) + x;
                if (!found && owner.mask[localIdx] != 0) {
                    found = true;
                    for (int j = 0; j < owner.featherWidth; j++) {
                        // Mirror pass upward from the bottommost content pixel, stepping back one
                        // row per iteration and stopping at row 0.
                        if (y - j >= 0) {
                            int idx = localIdx - (j * owner.width);
                            short v = (short) (100 * (j + 1) / (float) owner.featherWidth + 0.5);
                            if (v < owner.mask[idx]) {
                                owner.mask[idx] = v;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
