/*
 * Blends two channels of the owner's source image into band 0 of its clone image, for a range of
 * rows. It runs as a SwingWorker so that several workers can each take their own rows.
 */
package com.dalrivio.imagecloners;

import java.util.Objects;

import javax.swing.SwingWorker;

class BlendWorker extends SwingWorker {

    private int startRow;
    private int endRow;

    final TwoChannelMonochromeWorker owner;

    BlendWorker(TwoChannelMonochromeWorker owner, int _startRow, int _endRow) {
        super();
        this.owner = Objects.requireNonNull(owner);
        this.startRow = _startRow;
        this.endRow = _endRow;
        // Rows past the owner's height are dropped, so the last range may be shorter. startRow is
        // not checked.
        if (endRow > owner.height) {
            endRow = owner.height;
        }
    }

    protected Void blendRows() {
        int x, y;
        double firstSample, secondSample, sum;
        int sampleCount;
        for (y = startRow; y < endRow; y++) {
            // Cancellation is only checked before each row, so a row that has started is finished.
            if (isCancelled()) break;
            for (x = 0; x < owner.width; x++) {
                firstSample = owner.sourceImage.getSampleModel().getSampleFloat(x, y, owner.firstChannel, owner.sourceImage.getRaster().getDataBuffer());
                secondSample = owner.sourceImage.getSampleModel().getSampleFloat(x, y, owner.secondChannel, owner.sourceImage.getRaster().getDataBuffer());
                // Zero samples count as empty and are left out of the mean, and the second sample
                // is weighted by owner.scale. Example: 10 and 20 with scale 0.5 give (10 + 10) / 2
                // = 10, while 0 and 20 give 10 / 1 = 10.
                sum = sampleCount = 0;
                if (firstSample != 0) {
                    sum += firstSample;
                    sampleCount++;
                }
                if (secondSample != 0) {
                    sum += owner.scale * secondSample;
                    sampleCount++;
                }
                // When both samples are zero, nothing is written and the clone keeps its earlier
                // value there.
                if (sampleCount > 0) {
                    owner.cloneImage.getSampleModel().setSample(x, y, 0, owner.clamp(sum / sampleCount),
                            owner.cloneImage.getRaster().getDataBuffer());
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground() {
        return blendRows();
    }
}
