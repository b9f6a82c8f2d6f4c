/*
 * Rescales, in place, the float samples of rows startRow up to but not including endRow in the
 * context's floatData. For each pixel, the context's cfaPattern table picks both the channel that
 * changes and its gain. scalePixel then applies the context's offsets and clamps the result. The
 * context is required to be non-null at construction.
 */
package com.dalrivio.demosaic;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

class NormalizeFloatCFAWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    final NormalizeCFAWorker context;

    public NormalizeFloatCFAWorker(NormalizeCFAWorker context, int startRow, int endRow) {
        this.context = Objects.requireNonNull(context);
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Subtracts totalWb, multiplies by gain and adds scaledWb in double before casting: pixel 0.5,
     * totalWb 0.1, gain 2 and scaledWb 0.05 give 0.85.
     */
    private float scalePixel(float pixel, double gain) {
        float scaled = (float) ((pixel - context.totalWb) * gain + context.scaledWb);

        // Clamp values to the range [0.0, 1.0]
        if (scaled > 1.0f) {
            scaled = 1.0f;
        } else if (scaled < 0.0f) {
            scaled = 0.0f;
        }

        return scaled;
    }

    protected Void normalizeRows() {

        for (int y = startRow; y < endRow; y++) {

            int offset = y * context.rowStride;
            // The pattern table is channelStep by channelStep, indexed as row * channelStep +
            // column: with step 2, y = 3 and x = 4 read cfaPattern[2].
            int offsetY = (y % context.channelStep) * context.channelStep;

            for (int x = 0; x < context.width; x++) {

                int xMod = x % context.channelStep;
                // The colour value is also the channel index within the pixel, so only one sample
                // per pixel changes; values other than 0, 1 or 2 leave the pixel as it is.
                int color = context.cfaPattern[xMod + offsetY];

                if (color == 0) {
                    // Scale red pixels
                    context.floatData[offset + color] = scalePixel(context.floatData[offset + color], context.whiteBalance[0]);
                } else if (color == 1) {
                    // Scale green pixels
                    context.floatData[offset + color] = scalePixel(context.floatData[offset + color], context.greenAverage);
                } else if (color == 2) {
                    // Scale blue pixels
                    context.floatData[offset + color] = scalePixel(context.floatData[offset + color], context.whiteBalance[3]);
                }

                offset += context.channels;
            }
        }
        return null;
    }

    /**
     * Shows an execution failure in a dialog; interruption and cancellation are ignored.
     */
    @Override
    public void done() {

        try {
            get();
        } catch(InterruptedException e) {
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("NormalizeFloatCFAWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        return normalizeRows();
    }
}
