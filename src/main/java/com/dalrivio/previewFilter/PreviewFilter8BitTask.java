/*
 * Sharpens an 8-bit RGB preview in four stages on the shared tertiary executor:
 * LuminanceWorker8Bits turns pixel ranges of pixels8 into luminance in 0..1,
 * GaussianHorizontalWorker filters luminance rows into blurred, GaussianVerticalWorker jobs run
 * over column ranges, and ByteColorTask jobs get pixels8 and luminance over the pixel ranges
 * again. Every job of one stage is awaited before the next is submitted, since each stage splits
 * the image differently and needs the whole result of the one before. An interrupt, cancellation
 * or failed job ends run early.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PreviewFilter8BitTask implements Runnable {
    final int pixelCount;
    /**
     * Interleaved RGB bytes, three per pixel, so it holds 3 * pixelCount values, read as unsigned
     * 0..255.
     */
    final byte[] pixels8;
    final float[] luminance;
    /**
     * Horizontal stage output, indexed row * width + x, so it needs width * height entries.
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

    protected PreviewFilter8BitTask(
            int pixelCount,
            byte[] pixels8, float[] luminance, float[] blurred,
            int width, int height, float radius,
            float amount, float threshold, float lowerLimit, float upperLimit) {

        this.pixelCount = pixelCount;
        this.pixels8 = pixels8;
        this.luminance = luminance;
        this.blurred = blurred;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.amount = amount;
        this.threshold = threshold;
        // Limits arrive in 0..255 units and are stored in 0..1 to match luminance, so 255 becomes
        // 1.0 and 51 becomes 0.2; amount and threshold stay as given.
        this.lowerLimit = lowerLimit / 255.0f;
        this.upperLimit = upperLimit / 255.0f;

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
            // Both ends are clamped because later ranges can run past pixelCount; pixelCount 8
            // over 4 threads leaves a last range of [8,8), which does no work.
            if (limits[idx][0] > pixelCount) {
                limits[idx][0] = pixelCount;
            }
            if (limits[idx][1] > pixelCount) {
                limits[idx][1] = pixelCount;
            }
        }

        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        // Computed once, before the workers are built, since each one copies these values at
        // construction.
        gaussianCoefficients.computeCoefficients(radius);

        LuminanceWorker8Bits[] luminancetasks = new LuminanceWorker8Bits[tasks];
        Future[] futures = new Future[tasks];

        for (int idx = 0; idx < tasks; idx++) {
            // Each worker reads three bytes per pixel of its range and writes only its own
            // luminance indices.
            luminancetasks[idx] = new LuminanceWorker8Bits(pixels8, luminance, limits[idx][0], limits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(luminancetasks[idx]);
        }

        for (int idx = 0; idx < tasks; idx++) {
            try {
                // Jobs are awaited in submit order; the row stage starts only after all of them
                // have returned.
                futures[idx].get();
                futures[idx] = null;
                luminancetasks[idx] = null;
            } catch (InterruptedException | CancellationException ex) {
                // Re-setting the flag makes the check below return; cancellation is handled the
                // same way.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex1) {
                // A job that threw is shown with a stage label, then the run is stopped through
                // the interrupt flag.
                ModuleErrorDialog.showModuleError(ex1, "CreateLuminanceWorker8Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                // Returning skips later stages and progress updates and does not wait on the
                // remaining jobs.
                return;
            }
        }
        progress.setProgress(25);

        // Rows are split like pixels; height 7 over 4 threads gives batch 2 and ranges [0,2) [2,4)
        // [4,6) [6,7).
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
            // Each worker filters complete rows of luminance into blurred, so disjoint row ranges
            // share no entries.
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

        ByteColorTask[] shortcolortasks = new ByteColorTask[tasks];
        futures = new Future[tasks];

        // the fully blurred luminance ends up back in the luminance array
        for (int idx = 0; idx < tasks; idx++) {
            // Reuses the first stage's pixel ranges; the limits are passed already scaled to 0..1.
            shortcolortasks[idx] = new ByteColorTask(
                    pixels8, luminance, pixelCount,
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
                ModuleErrorDialog.showModuleError(ex, "SharpenWorkerRGB8Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        progress.setProgress(100);
    }

}
