/*
 * Fills one slice of rows of the owner's single-band output. Each pixel gets the average of its
 * non-zero samples from the owner's three-band source, with bands 0 and 2 multiplied by the
 * owner's scale factors and the result clamped by the owner.
 */
package com.dalrivio.imagecloners;

import java.util.Objects;

import javax.swing.SwingWorker;

class MonochromeCloneRowsWorker extends SwingWorker {

    final MonochromeCloneOfThreeChannelImageWorker owner;

    private int startRow, endRow;

    /**
     * The owner's height must be set before construction, because endRow is cut back to it. A
     * start at or past endRow yields an empty slice.
     */
    MonochromeCloneRowsWorker(MonochromeCloneOfThreeChannelImageWorker mcoic, int start, int end) {
        owner = Objects.requireNonNull(mcoic);
        startRow = start;
        endRow = end;
        if (endRow > owner.height) {
            endRow = owner.height;
        }
    }

    protected Void computeRows() {
        double v0, v1, v2, avrage;
        for (int y = startRow; y
                < endRow; y++) {
            // Cancellation is checked once per row, so a cancel takes effect at the next row
            // boundary.
            if (isCancelled()) {
                return null;
            }
            for (int x = 0; x
                    < owner.width; x++) {

                v0 = owner.sourceImage.getSampleModel().getSampleDouble(x, y, 0, owner.sourceImage.getRaster().getDataBuffer());
                v1 = owner.sourceImage.getSampleModel().getSampleDouble(x, y, 1, owner.sourceImage.getRaster().getDataBuffer());
                v2 = owner.sourceImage.getSampleModel().getSampleDouble(x, y, 2, owner.sourceImage.getRaster().getDataBuffer());

                avrage = (double) 0d;
                int count = 0;
                // Zero samples are left out of both the sum and the count. For example, v0 100, v1
                // 0 and v2 50 with scales 1.2 and 0.8 give (120 + 40) / 2 = 80.
                if (v0 != 0.0) {

                    avrage += owner.scaleChannel0 * v0;
                    count++;
                }

                if (v1 != 0.0) {
                    avrage += v1;
                    count++;
                }

                if (v2 != 0.0) {

                    avrage += owner.scaleChannel2 * v2;
                    count++;
                }

                // When all three samples are zero, the output pixel is not written and keeps its
                // initial value.
                if (count > 0) {

                    owner.outputImage.getSampleModel().setSample(x, y, 0, owner.clampSample((double) (avrage / (double) count)), owner.outputImage.getRaster().getDataBuffer());
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground() {
        Object output = computeRows();
        return output;
    }
}
