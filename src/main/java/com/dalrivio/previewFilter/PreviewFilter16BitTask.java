/*
 * Sharpens a 16-bit RGB preview in four stages on the shared tertiary executor:
 * LuminanceExtractTask jobs over pixel ranges, GaussianHorizontalWorker jobs that filter luminance
 * rows into blurred, GaussianVerticalWorker jobs over column ranges, and ShortColorTask jobs that
 * get pixels16 and luminance over the pixel ranges again. Every job of a stage is awaited before
 * the next stage starts, because the stages split the image by pixels, rows and columns and each
 * needs the whole output of the one before. An interrupt, a cancellation or a failed job ends run
 * early.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PreviewFilter16BitTask implements Runnable {
    /**
     * Pixel total; the first and last stages split 0..pixelCount into per-thread ranges.
     */
    final int pixelCount;
    final short[] pixels16;
    final float[] luminance;
    /**
     * Scratch buffer written by the horizontal stage and handed to the vertical stage; indexed row
     * * width + x, so it needs width * height entries.
     */
    final float[] blurred;
    final int width;
    final int height;
    final float radius;
    final float amount;
    final float threshold;
    final float lowerLimit;
    final float upperLimit;
    public final ProgressReporter progress;

    protected PreviewFilter16BitTask(
            int pixelCount,
            short[] pixels16, float[] luminance, float[] blurred,
            int width, int height, float radius,
            float amount, float threshold, float lowerLimit, float upperLimit) {

        this.pixelCount = pixelCount;
        this.pixels16 = pixels16;
        this.luminance = luminance;
        this.blurred = blurred;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.amount = amount;
        this.threshold = threshold;
        // Limits arrive in raw 16-bit units and are stored in 0..1, so 65535 becomes 1.0 and 13107
        // becomes 0.2; amount and threshold are kept as given.
        this.lowerLimit = lowerLimit / 65535.0f;
        this.upperLimit = upperLimit / 65535.0f;

        this.progress = new ProgressReporter(new ConsoleProgressListener());
    }

    @Override
    public void run() {
        progress.setProgress(1);

        // divide the pixels into one partition per task
        int tasks = AstroPixelProcessor.threadCount;
        // Adding one makes tasks * batchsize exceed pixelCount, so no pixel is left out;
        // pixelCount 10 over 4 threads gives batchsize 3 and ranges [0,3) [3,6) [6,9) [9,10).
        int batchsize = (pixelCount / tasks) + 1;
        int[][] limits = new int[tasks][2];
        for (int idx = 0; idx < tasks; idx++) {
            limits[idx][0] = idx * batchsize;
            limits[idx][1] = (idx * batchsize) + batchsize;
            // Later ranges can start or end past pixelCount, so both ends are clamped; pixelCount
            // 8 over 4 threads (batchsize 3) turns the last range into [8,8), and its job does
            // nothing.
            if (limits[idx][0] > pixelCount) {
                limits[idx][0] = pixelCount;
            }
            if (limits[idx][1] > pixelCount) {
                limits[idx][1] = pixelCount;
            }
        }

        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        // Computed once per run, before any worker is built, since each worker receives the
        // coefficient values at construction.
        gaussianCoefficients.computeCoefficients(radius);

        LuminanceExtractTask[] luminancetasks = new LuminanceExtractTask[tasks];
        Future[] futures = new Future[tasks];

        for (int idx = 0; idx < tasks; idx++) {
            luminancetasks[idx] = new LuminanceExtractTask(pixels16, luminance, limits[idx][0], limits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(luminancetasks[idx]);
        }

        for (int idx = 0; idx < tasks; idx++) {
            try {
                // Jobs are awaited in submit order, and the loop ends only once each one is done,
                // so the row stage never starts before this stage is over.
                futures[idx].get();
                futures[idx] = null;
                luminancetasks[idx] = null;
            } catch (InterruptedException | CancellationException ex) {
                // Re-setting the flag makes the check below return; a cancelled job is treated
                // like an interrupted wait.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex1) {
                // A job that threw is reported with this stage's label, then the run is stopped
                // through the same interrupt flag.
                ModuleErrorDialog.showModuleError(ex1, "CreateLuminanceWorker16Bits");
                Thread.currentThread().interrupt();
            }
            // Returning skips all later stages and progress updates without waiting on the jobs
            // not yet awaited.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        progress.setProgress(25);

        // Rows are split the same way; height 7 over 4 threads gives batch 2 and ranges [0,2)
        // [2,4) [4,6) [6,7) after clamping.
        int hbatchsize = (height / tasks) + 1;
        int[][] hlimits = new int[tasks][2];
        for (int idx = 0; idx < tasks; idx++) {
            hlimits[idx][0] = idx * hbatchsize;
            hlimits[idx][1] = (idx * hbatchsize) + hbatchsize;
            if (hlimits[idx][0] > height) {
                hlimits[idx][0] = height;
            }
            if (hlimits[idx][1] > height) {
                hlimits[idx][1] = height;
            }
        }

        GaussianHorizontalWorker[] htasks = new GaussianHorizontalWorker[tasks];
        futures = new Future[tasks];

        for (int idx = 0; idx < tasks; idx++) {
            // Each worker filters whole rows of luminance into blurred, so disjoint row ranges
            // never touch the same entries.
            htasks[idx] = new GaussianHorizontalWorker(
                    luminance, blurred, width, height,
                    gaussianCoefficients.scale,
                    gaussianCoefficients.coefficient1,
                    gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, hlimits[idx][0], hlimits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(htasks[idx]);
        }
        for (int idx = 0; idx < tasks; idx++) {
            try {
                futures[idx].get();
                futures[idx] = null;
                htasks[idx] = null;
            } catch (InterruptedException | CancellationException cex) {
                // task was interrupted before executed completed...
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // an exception was thrown while processing a range of rows
                ModuleErrorDialog.showModuleError(ex, "GaussianHorizontalWorker32Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;      // interrupted - terminate immediately
            }
        }
        progress.setProgress(50);

        // Columns are split likewise; width 10 over 4 threads gives batch 3 and ranges [0,3) [3,6)
        // [6,9) [9,10).
        int vbatchsize = (width / tasks) + 1;
        int[][] vlimits = new int[tasks][2];
        for (int idx = 0; idx < tasks; idx++) {
            vlimits[idx][0] = idx * vbatchsize;
            vlimits[idx][1] = (idx * vbatchsize) + vbatchsize;
            if (vlimits[idx][0] > width) {
                vlimits[idx][0] = width;
            }
            if (vlimits[idx][1] > width) {
                vlimits[idx][1] = width;
            }
        }

        GaussianVerticalWorker[] vtasks = new GaussianVerticalWorker[tasks];
        futures = new Future[tasks];

        for (int idx = 0; idx < tasks; idx++) {
            // Gets blurred and luminance in the reverse order of the horizontal stage, with a
            // column range and the same coefficients.
            vtasks[idx] = new GaussianVerticalWorker(
                    blurred, luminance, width, height,
                    gaussianCoefficients.scale,
                    gaussianCoefficients.coefficient1,
                    gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, vlimits[idx][0], vlimits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(vtasks[idx]);
        }
        for (int idx = 0; idx < tasks; idx++) {
            try {
                futures[idx].get();
                futures[idx] = null;
                vtasks[idx] = null;
            } catch (InterruptedException | CancellationException cex) {
                // task was interrupted before executed completed...
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // an exception was thrown while processing a range of columns
                ModuleErrorDialog.showModuleError(ex, "GaussianVerticalWorker");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;      // interrupted - terminate immediately
            }
        }
        progress.setProgress(75);

        ShortColorTask[] shortcolortasks = new ShortColorTask[tasks];
        futures = new Future[tasks];

        // the fully blurred luminance ends up back in the luminance array
        for (int idx = 0; idx < tasks; idx++) {
            // Reuses the pixel ranges of the first stage; the limits go in already scaled to 0..1,
            // while amount and threshold pass through unchanged.
            shortcolortasks[idx] = new ShortColorTask(
                    pixels16, luminance, pixelCount,
                    amount, threshold,
                    lowerLimit, upperLimit,
                    limits[idx][0], limits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(shortcolortasks[idx]);
        }

        for (int idx = 0; idx < tasks; idx++) {
            try {
                futures[idx].get();
                futures[idx] = null;
                shortcolortasks[idx] = null;
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "SharpenWorkerRGB16Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        progress.setProgress(100);
    }
}
