/*
 * Fills one slice of rows of the owner's single-band output. Each pixel gets the average of the
 * non-zero samples from the owner's two selected bands, with band B multiplied by the owner's
 * scale and the result clamped by the owner.
 */
package com.dalrivio.imagecloners;

import java.util.Objects;

import javax.swing.SwingWorker;

class TwoChannelCloneRowsWorker extends SwingWorker {

    final MonochromeCloneOfTwoChannelImageWorker owner;
    private int startRow, endRow;

    /**
     * endRow is limited to the owner's height, so the owner must have set the height first.
     */
    TwoChannelCloneRowsWorker(MonochromeCloneOfTwoChannelImageWorker tccow, int start, int end) {
        owner = Objects.requireNonNull(tccow);
        startRow = start;
        endRow = end;
        if (endRow > owner.height) {
            endRow = owner.height;
        }
    }

    protected Void computeRows() {
        double ab, bb, average;
        
        for (int y = startRow; y < endRow; y++) {
            if (isCancelled()) {
                return null;
            }
            for (int x = 0; x < owner.width; x++) {
                // Samples are read as float and widened to double.
                ab = owner.sourceImage.getSampleModel().getSampleFloat(x, y, owner.channelIndexA, owner.sourceImage.getRaster().getDataBuffer());
                bb = owner.sourceImage.getSampleModel().getSampleFloat(x, y, owner.channelIndexB, owner.sourceImage.getRaster().getDataBuffer());
                average = (double) 0.0f;
                int count = 0;
                // A zero sample adds nothing and is not counted. For example, a = 200 and b = 100
                // with scale 1.5 give (200 + 150) / 2 = 175, while a = 0 and b = 100 give 150.
                if (ab != 0.0f) {
                    average += ab;
                    count++;
                }

                if (bb != 0.0f) {
                    average += owner.scaleChannelB * bb;
                    count++;
                }
                
                // If both samples are zero, the output pixel is left unwritten.
                if (count > 0) { //at least one non-black sample
                    owner.outputImage.getSampleModel().setSample(x, y, 0, owner.clampSample(average / (double) count), owner.outputImage.getRaster().getDataBuffer());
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
