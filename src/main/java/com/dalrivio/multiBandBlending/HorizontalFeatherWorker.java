/*
 * For each row of its half-open slice, finds the first and last nonzero mask pixel between the
 * builder's left and right columns and lowers featherWidth pixels inward from each of them to a
 * linear ramp, keeping the smaller value where one is already present. Each worker writes only its
 * own rows, so slices can run at once. It must run after the bounds pass has filled the mask and
 * computeMask has set left, right and featherWidth.
 */
package com.dalrivio.multiBandBlending;

import java.util.Objects;

class HorizontalFeatherWorker implements Runnable {
    private final int startRow;
    private final int endRow;
    final BlendMaskBuilder owner;

    public HorizontalFeatherWorker(BlendMaskBuilder owner, int startRow, int endRow) {
        this.owner = Objects.requireNonNull(owner);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void run() {
        boolean found;
        int row0, localidx;
        for (int y = startRow; y < endRow; y++) {
            row0 = y * owner.width;
            found = false;

            //Left to Right
            for (int x = owner.left; x <= owner.right; x++) {
                localidx = row0 + x;
                if (!found && owner.mask[localidx] != 0) {
                    found = true;
                    // The ramp starts at the first content pixel and runs featherWidth pixels to
                    // the right, stopping at the image edge.
                    for (int i = 0; i < owner.featherWidth; i++) {
                        if (x + i < owner.width) {
                            int idx = localidx + i;
                            // Adding 0.5 before the short cast rounds to the nearest value; e.g.
                            // featherWidth 4 gives 25, 50, 75, 100, and featherWidth 3 gives 33,
                            // 67, 100.
                            short v = (short) (100 * (i + 1) / (float) owner.featherWidth + 0.5);
                            // Keeping the minimum lets the left and right ramps meet in a narrow
                            // row without the later one raising values the earlier one lowered.
                            if (v < owner.mask[idx]) {
                                owner.mask[idx] = v;
                            }
                        }
                    }
                    break;
                }
            }

            //Right to Left
            found = false;
            // Mirror pass from the right: the smallest value sits at the last content pixel and
            // values rise leftward.
            for (int x = owner.right; x >= owner.left; x--) {
                localidx = row0 + x;
                if (!found && owner.mask[localidx] != 0) {
                    found = true;
                    for (int j = 0; j < owner.featherWidth; j++) {
                        if (x - j >= 0) {
                            int idx = localidx - j;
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
