/*
 * Builds a star map for one analysed frame using static buffers shared through StarFieldAnalyzer.
 * It runs a ConvolutionTask over the luminosity buffer, estimates Gaussian noise from workBuffer
 * and stores the noise level on the analyzer. It then derives a detection threshold, clears
 * starMask and splits the frame's inner rows into bands handled by RowMaskTask jobs on the
 * secondary executor. Each stage waits for the one before it. An interrupt, cancellation or
 * execution failure stops the run and leaves the thread's interrupt flag set.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StarMapBuilder implements Runnable {

    /**
     * When true, the threshold is starThresholdScale times the noise level instead of three times
     * it.
     */
    private final boolean useScaledNoise;
    private final float starThresholdScale;
    final StarFieldAnalyzer analysis;

    public StarMapBuilder(StarFieldAnalyzer analysis, boolean useScaledNoise, float starThresholdScale) {
        Objects.requireNonNull(analysis);
        this.analysis = analysis;
        this.useScaledNoise = useScaledNoise;
        this.starThresholdScale = starThresholdScale;
    }

    @Override
    public void run() {
        final String id = analysis.label +  ": ";
        ConsolePanel.writeLine("3) ANALYSE STARS: " + id + "creating star map...");
        // The noise estimate below reads workBuffer, so this stage must finish first; get() is the
        // wait.
        Future<?> flatLuminance = AstroPixelProcessor.secondaryExecutor.submit(new ConvolutionTask(StarFieldAnalyzer.luminosity, StarFieldAnalyzer.workBuffer, StarFieldAnalyzer.mapBuffer, analysis.width, analysis.height, analysis.normalizer));
        try {
            flatLuminance.get();
        } catch (InterruptedException | CancellationException ie) {
            // Failures set the interrupt flag instead of throwing, so one isInterrupted() check
            // covers every failure kind, and the flag stays set for the caller.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "MakeFlatLuminanceFloat");
            Thread.currentThread().interrupt();
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        Future<?> makeStarMap = AstroPixelProcessor.secondaryExecutor.submit(new GaussianNoiseEstimator(null, StarFieldAnalyzer.workBuffer, analysis.width, analysis.height, true));

        Object[] starMapResults = null;
        try {
            starMapResults = (Object[]) makeStarMap.get();
        } catch (InterruptedException | CancellationException ie) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
            Thread.currentThread().interrupt();
        }
        // The non-short-circuit | evaluates both tests; either one ends the run.
        if (starMapResults == null | Thread.currentThread().isInterrupted()) {
            return;
        }
        // Element 0 of the noise statistics becomes noiseLevel and the basis of the threshold.
        double[] gaussianNoiseStatsArray = (double[]) starMapResults[0];
        analysis.noiseLevel = (float) gaussianNoiseStatsArray[0];
        // detection threshold: 3 sigma of the noise estimate, or the given scale when scaled noise is used
        float threshold = 0.0f + analysis.noiseLevel * 3.0f;
        // Example: noiseLevel 0.002 gives a threshold of 0.006, or 0.01 with scaled noise and
        // starThresholdScale 5.
        if (useScaledNoise) {
            threshold = 0.0f + starThresholdScale * analysis.noiseLevel;
        }

        // There is one row band per executor thread. Each start is clamped to height - border - 1
        // and each end to height - border, so no band reaches the bottom border rows. Bands that
        // would start past the last inner row collapse onto that row.
        int numTasks = AstroPixelProcessor.threadCount;
        int rowsPerTask = (analysis.height - (StarFieldAnalyzer.border + StarFieldAnalyzer.border) / numTasks) + 1;
        int[][] loopIndices = new int[numTasks][2];
        for (int x = 0; x < numTasks; x++) {
            loopIndices[x][0] = StarFieldAnalyzer.border + x * rowsPerTask;
            loopIndices[x][1] = StarFieldAnalyzer.border + x * rowsPerTask + rowsPerTask;
            if (loopIndices[x][0] > (analysis.height - StarFieldAnalyzer.border) - 1) {
                loopIndices[x][0] = (analysis.height - StarFieldAnalyzer.border) - 1;
            }
            if (loopIndices[x][1] > (analysis.height - StarFieldAnalyzer.border)) {
                loopIndices[x][1] = (analysis.height - StarFieldAnalyzer.border);
            }
        }
        // The mask is zeroed before any band job is submitted.
        Arrays.fill(StarFieldAnalyzer.starMask, 0);
        final Future<?>[] f = new Future[loopIndices.length];
        for (int x = 0; x < f.length; x++) {
            f[x] = AstroPixelProcessor.secondaryExecutor.submit(new RowMaskTask(loopIndices[x][0], loopIndices[x][1], analysis.width, StarFieldAnalyzer.workBuffer, threshold));
        }
        // Futures are awaited in order. On the first failure every unfinished band job is
        // cancelled and the method returns with the interrupt flag set.
        for (Future future : f) {
            try {
                future.get();
            } catch (InterruptedException | CancellationException ie) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "CreateStarMapWorker");
            }
            if (Thread.currentThread().isInterrupted()) {
                for (int x = 0; x < f.length; x++) {
                    if (f[x] != null) {
                        if (!f[x].isDone()) {
                            f[x].cancel(true);
                        }
                        f[x] = null;
                    }
                }
                return;
            }
        }
    }
}
