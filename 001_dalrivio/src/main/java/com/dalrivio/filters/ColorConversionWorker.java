/*
 * Converts the colours of rows [startRow, endRow) of images[1] in the shared DdpFilter8bit state,
 * in place on a SwingWorker thread. Each channel sample passes through levelTable, then
 * brightnessTable and outputTable. The average brightness contribution of the pixel, scaled by
 * brightnessScale, is then applied across the channels by ColorMath.applyBrightness, and channels
 * 0 to 2 are written back. Progress runs from 1 to 100, and cancellation is checked per channel
 * and per pixel, so a cancelled worker can stop in the middle of a row.
 */
package com.dalrivio.filters;

import com.dalrivio.colorConversion.ColorMath;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

//converts the pixels of a band of rows of the image on a background thread
class ColorConversionWorker extends SwingWorker {

    int startRow;
    int endRow;
    final DdpFilter8bit state;

    //takes as input start and end row ids [startRow, endRow)
    public ColorConversionWorker(DdpFilter8bit state, int startRow, int endRow) {
        this.state = Objects.requireNonNull(state);
        this.startRow = startRow;this.endRow = endRow;
    }

    protected Void computeRows() {

        if (isCancelled()) return null;

        this.setProgress(1);

        double total = this.endRow - this.startRow;

        double numerator;
        double brightnessSum;
        double brightness;
        double grayLevel;
        int n_gray;
        // The write-back always uses indices 0, 1 and 2, so state.channels must be at least 3 for
        // this band to complete.
        double[] channelValues = new double[state.channels];

        for (int y = this.startRow; y < this.endRow; y++) {
            for (int x = 0; x < state.width; x++) {

                if (isCancelled()) return null;

                numerator = 0;

                for (int c = 0; c < state.channels; c++) {

                    if (isCancelled()) return null;

                    grayLevel = state.levelTable[((BufferedImage) state.images[1]).getRaster().getSample(x, y, c)];

                    // A sample whose level maps to zero becomes blackValue and adds nothing to the
                    // numerator, but it still counts in the division by channels below.
                    if (grayLevel == 0) {
                        ((double[]) channelValues)[c] = state.blackValue;
                    } else {
                        brightness = state.brightnessTable[(int) Math.round(grayLevel)];
                        numerator += state.brightnessContribution(brightness);

                        // Brightness is scaled by 100000 and rounded to index outputTable, so 0.25
                        // reads entry 25000. The table must therefore reach the largest brightness
                        // times 100000.
                        n_gray = (int) Math.round(brightness * 100000);
                        ((double[]) channelValues)[c] = state.outputTable[n_gray];
                    }

                    if (isCancelled()) return null;
                }

                // With 3 channels contributing 0.3, 0.6 and one black sample, this gives scale
                // times 0.9 divided by 3, which is 0.3 times brightnessScale.
                brightnessSum = state.brightnessScale * (numerator / state.channels);

                channelValues = ColorMath.applyBrightness(channelValues, brightnessSum, state.conversionMode);

                if (isCancelled()) return null;

                ((BufferedImage) state.images[1]).getRaster().setSample(x, y, 0, ((double[]) channelValues)[0]);
                ((BufferedImage) state.images[1]).getRaster().setSample(x, y, 1, ((double[]) channelValues)[1]);
                ((BufferedImage) state.images[1]).getRaster().setSample(x, y, 2, ((double[]) channelValues)[2]);

            }
            // Maps the row offset linearly into 2 to 98. A 100-row band at offset 50 reports 2 +
            // 0.5 * 97 = 50.5, truncated to 50, and the call after the loop sets 100.
            this.setProgress((int) (2 + (((double) y - this.startRow) / total) * 97));
        }
        this.setProgress(100);

        return null;
    }

    @Override
    protected Object doInBackground() {
        return computeRows();
    }

    @Override
    public void done() {
        try {
            // Results and exceptions of the background work are consumed here; failures of the
            // conversion are logged.
            this.get(); //just to handle exceptions
        } catch (ExecutionException exception) {
            // Only a real failure is logged, with its cause; interruption and cancellation are
            // swallowed silently.
            Logger.getLogger(ColorConversionWorker.class.getName()).log(Level.SEVERE, "Color conversion failed", exception.getCause());
        } catch (InterruptedException | CancellationException exception) {
        }
    }


}
