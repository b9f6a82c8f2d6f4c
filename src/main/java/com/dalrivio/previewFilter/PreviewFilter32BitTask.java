/*
 * Sharpens a float RGB preview in four stages on the shared tertiary executor:
 * LuminanceWorker32Bits fills luminance from pixels32 per pixel range, GaussianHorizontalWorker
 * filters luminance rows into blurred, GaussianVerticalWorker jobs run over column ranges, and
 * FloatColorTask jobs get pixels32 and luminance over the pixel ranges again. All jobs of a stage
 * are awaited before the next stage is submitted, because the stages split the image by pixels,
 * rows and columns and each needs the complete result of the one before. Interruption,
 * cancellation or a failed job ends run early.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PreviewFilter32BitTask implements Runnable {
    final int pixelCount;
    /**
     * Interleaved RGB with three floats per pixel, so it holds 3 * pixelCount values.
     */
    final float[] pixels32;
    final float[] luminance;
    /**
     * Output of the horizontal stage, indexed row * width + x over width * height entries.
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

    protected PreviewFilter32BitTask(
            int pixelCount,
            float[] pixels32, float[] luminance, float[] blurred,
            int width, int height, float radius,
            float amount, float threshold, float lowerLimit, float upperLimit) {

        this.pixelCount = pixelCount;
        this.pixels32 = pixels32;
        this.luminance = luminance;
        this.blurred = blurred;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.amount = amount;
        this.threshold = threshold;
        // Unlike the 8- and 16-bit tasks, the limits are stored as given, in the same units as the
        // float samples.
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;

        progress = new ProgressReporter(new ConsoleProgressListener());
    }

    @Override
    public void run() {
        progress.setProgress(1);

        // divide the pixels into one partition per task
        int tasks = AstroPixelProcessor.threadCount;
        // The extra one makes tasks * batchsize exceed pixelCount so every pixel lands in some
        // range; pixelCount 100 over 8 threads gives batchsize 13, and the last range [91,104) is
        // clamped to [91,100).
        int batchsize = (pixelCount / tasks) + 1;
        int[][] limits = new int[tasks][2];
        for (int idx = 0; idx < tasks; idx++) {
            limits[idx][0] = idx * batchsize;
            limits[idx][1] = (idx * batchsize) + batchsize;
            // Starts can pass pixelCount too: pixelCount 5 over 4 threads gives batch 2 and ranges
            // [0,2) [2,4) [4,5) [5,5), the last one empty after clamping.
            if (limits[idx][0] > pixelCount) {
                limits[idx][0] = pixelCount;
            }
            if (limits[idx][1] > pixelCount) {
                limits[idx][1] = pixelCount;
            }
        }

        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        // Done once, before the workers copy the scale and coefficients into their fields.
        gaussianCoefficients.computeCoefficients(radius);

        LuminanceWorker32Bits[] luminancetasks = new LuminanceWorker32Bits[tasks];
        Future[] futures = new Future[tasks];

        for (int idx = 0; idx < tasks; idx++) {
            // Each worker writes luminance only at indices in its own range, so the jobs never
            // write the same entry.
            luminancetasks[idx] = new LuminanceWorker32Bits(pixels32, luminance, limits[idx][0], limits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(luminancetasks[idx]);
        }

        for (int idx = 0; idx < tasks; idx++) {
            try {
                // Waits in submit order; the horizontal stage is submitted only after all of these
                // have finished writing luminance.
                futures[idx].get();
                futures[idx] = null;
                luminancetasks[idx] = null;
            } catch (InterruptedException | CancellationException ex) {
                // Restoring the flag lets the check below stop the run; cancellation takes the
                // same path.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex1) {
                // A failure inside a job is shown with a stage label, then handled as an
                // interrupt.
                ModuleErrorDialog.showModuleError(ex1, "CreateLuminanceWorker32Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                // Later stages, progress updates and the remaining waits are all skipped.
                return;
            }
        }
        progress.setProgress(25);

        // More threads than rows leaves empty ranges: height 3 over 4 threads gives batch 1 and
        // ranges [0,1) [1,2) [2,3) [3,3).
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
            // Row ranges are disjoint and each row is filtered on its own, so these jobs never
            // share entries of blurred.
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
                ModuleErrorDialog.showModuleError(ex, "GaussianHorizontalWorker");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;      // interrupted - terminate immediately
            }
        }
        progress.setProgress(50);

        // Same split over columns: width 10 over 4 threads gives batch 3 and ranges [0,3) [3,6)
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
            // Receives blurred and luminance in the reverse order of the horizontal stage, plus a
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

        FloatColorTask[] floatcolortasks = new FloatColorTask[tasks];
        futures = new Future[tasks];

        // the fully blurred luminance ends up back in the luminance array
        for (int idx = 0; idx < tasks; idx++) {
            // Uses the pixel ranges from the first stage again, with amount, threshold and the
            // unscaled limits.
            floatcolortasks[idx] = new FloatColorTask(
                    pixels32, luminance, pixelCount,
                    amount, threshold,
                    lowerLimit, upperLimit,
                    limits[idx][0], limits[idx][1]);
            futures[idx] = AstroPixelProcessor.tertiaryExecutor.submit(floatcolortasks[idx]);
        }

        for (int idx = 0; idx < tasks; idx++) {
            try {
                futures[idx].get();
                futures[idx] = null;
                floatcolortasks[idx] = null;
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, "SharpenWorkerRGB32Bits");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        progress.setProgress(100);
    }
}
