/*
 * Applies one frame's fitted LNC polynomial to a pixel array in parallel. dispatch cuts the array
 * into one contiguous index range per configured thread and submits one applier per range, for the
 * chosen degree, to the shared tertiary executor. It then waits on the ranges in submission order.
 * Every applier writes into the same pixels array, but only inside its own range, so no two of
 * them touch the same element. Each applier gets the coefficient row
 * parameters[channel][frameIndex], and call just runs dispatch.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class LncDispatcher implements Callable<Void> {
    private final float[] pixels;
    final int width;
    private final double[][][] parameters;
    private final int channel;
    private final int frameIndex;
    private final String degreeName;
    final float maxValue;

    public LncDispatcher(float[] pixels, int width, double[][][] parameters, int channel, int frameIndex, String degreeName, double maxValue) {
        this.pixels = pixels;
        this.width = width;
        this.parameters = parameters;
        this.channel = channel;
        this.frameIndex = frameIndex;
        this.degreeName = degreeName;
        this.maxValue = (float) maxValue;
    }

    public Void dispatch() {
        int numPacks = AstroPixelProcessor.threadCount;
        // Adding 1 makes the packs cover the whole array when the length doesn't divide evenly: 10
        // pixels on 4 threads give size 3 and ranges [0,3), [3,6), [6,9), [9,10). With more
        // threads than pixels, trailing starts can pass the clamped end, and those ranges do
        // nothing.
        int pixelPackageSize = (this.pixels.length / numPacks) + 1;
        int[][] ranges = new int[numPacks][2];
        for (int i = 0; i < numPacks; i++) {
            ranges[i][0] = i * pixelPackageSize;
            ranges[i][1] = i * pixelPackageSize + pixelPackageSize;
            if (ranges[i][1] > this.pixels.length) ranges[i][1] = this.pixels.length;
        }

        List<Future<?>> ljob = new ArrayList<>();
        // A degree name that matches none of the three branches, such as the no-LNC or 8th degree
        // string, submits nothing, so the pixels stay unchanged.
        if (this.degreeName.equals(LncFitJob.firstDegreeString)) {
            for (int i = 0; i < numPacks; i++)
                ljob.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncFirstDegreeApplier(this, ranges[i][0], ranges[i][1], this.parameters[this.channel][this.frameIndex], this.pixels)));
        } else if (this.degreeName.equals(LncFitJob.secondDegreeString)) {
            for (int i = 0; i < numPacks; i++)
                ljob.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncSecondDegreeApplier(this, ranges[i][0], ranges[i][1], this.parameters[this.channel][this.frameIndex], this.pixels)));
        } else if (this.degreeName.equals(LncFitJob.fourthDegreeString)) {
            for (int i = 0; i < numPacks; i++)
                ljob.add(AstroPixelProcessor.tertiaryExecutor.submit(new LncFourthDegreeApplier(this, ranges[i][0], ranges[i][1], this.parameters[this.channel][this.frameIndex], this.pixels)));
        }

        for (Future<?> f : ljob) {
            try {
                f.get();
            } catch (InterruptedException | CancellationException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failed range is reported in a dialog and also turned into an interrupt, so the
                // remaining ranges are cancelled rather than awaited.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "XDegreeLNC2Worker");
            }
            // Any interrupt, whether it came from the wait itself or was set by a failure above,
            // cancels every range not yet done and returns at once. The flag stays set on the
            // calling thread.
            if (Thread.currentThread().isInterrupted()) {
                for (Future<?> f2 : ljob) {
                    if (f2 != null) {
                        if (!f2.isDone()) f2.cancel(true);
                        f2 = null;
                    }
                }
                ljob = null;
                return null;
            }
            f = null;
        }
        ljob = null;

        return null;
    }

    @Override
    public Void call() {
        return this.dispatch();
    }
}
