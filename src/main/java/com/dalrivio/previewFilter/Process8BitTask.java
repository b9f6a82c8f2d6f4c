/*
 * Sharpens an 8-bit image into a float result through three ordered passes on the shared tertiary
 * executor: a row blur from the byte source into buffer, a column blur from buffer into result,
 * and a ByteHighlightTask pass given source and result. All passes reuse one set of recursive
 * Gaussian coefficients and one thread count, split their range into per-worker slices, and wait
 * on every future before moving on. The constructor scales the low and high levels by 1/255, and
 * progress steps through 1, 10, 40, 70 and 100.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Fields are fixed at construction; source, result and buffer are the caller's arrays and the
 * workers read or write them directly.
 */
public class Process8BitTask implements Runnable {

    /**
     * Array containing the image data in 8-bit format.
     */
    final byte[] source;

    /**
     * Float array receiving the result.
     */
    final float[] result;

    /**
     * Float array holding the horizontal blur pass output.
     */
    final float[] buffer;

    /**
     * Width of the image.
     */
    final int width;

    /**
     * Height of the image.
     */
    final int height;

    /**
     * Gaussian sigma value.
     */
    final float sigma;

    /**
     * Sharpen amount strength.
     */
    final float amount;

    /**
     * Sharpen threshold.
     */
    final float threshold;

    /**
     * Low level, normalized.
     */
    final float lowNorm;

    /**
     * High level, normalized.
     */
    final float highNorm;

    /**
     * Progress listener for tracking progress.
     */
    public final ProgressReporter progress;

    /**
     * Creates the task; the low and high levels are divided by 255.
     */
    protected Process8BitTask(
            byte[] source,
            float[] result,
            float[] buffer,
            int width,
            int height,
            float sigma,
            float amount,
            float threshold,
            float lowHex,
            float highHex) {

        this.source = source;
        this.result = result;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.sigma = sigma;
        this.amount = amount;
        this.threshold = threshold;

        float l = lowHex;
        // Division happens in float, e.g. a low level of 51 becomes 0.2 and 255 becomes 1.0.
        l /= 255;
        lowNorm = l;

        float h = highHex;
        h /= 255;
        highNorm = h;

        // A fresh reporter per task, writing to a console listener.
        progress = new ProgressReporter(new ConsoleProgressListener());
    }

    /**
     * {@inheritDoc}
     * <p>
     * Runs the horizontal blur, vertical blur and sharpen passes on the shared
     * executor, reporting progress and stopping when interrupted.
     */
    @Override
    public void run() {

        progress.setProgress(1);

        // result.length is the pixel count that the last pass divides among workers.
        final int lineSize = result.length;

        // =====================================================================
        // HORIZONTAL BLUR PASS
        // =====================================================================
        int thread_count = AstroPixelProcessor.threadCount;
        // The +1 makes the chunks cover height, e.g. height 9 with 4 threads gives chunk 3 and a
        // last range of [9,9). threadCount must be at least 1.
        int chunk = (height / thread_count) + 1;
        // Each row of bounds holds one worker's half-open row range [start, end).
        int[][] bounds = new int[thread_count][2];
        for (int w = 0; w < bounds.length; w++) {
            bounds[w][0] = (w * chunk);
            bounds[w][1] = (w * chunk) + chunk;
            // The clamp gives trailing workers empty ranges rather than indexes past height.
            if (bounds[w][0] > height) {
                bounds[w][0] = height;
            }
            if (bounds[w][1] > height) {
                bounds[w][1] = height;
            }
        }
        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        // Computed once on this thread before any worker is built, and then copied into every
        // worker as scalar arguments.
        gaussianCoefficients.computeCoefficients(sigma);
        progress.setProgress(10);
        // Lets an interrupt that arrived during setup return before any work is submitted.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // Horizontal workers are given the byte source and the float buffer, with one row range
        // each.
        GaussianHorizontalWorker8Bits[] hBlur = new GaussianHorizontalWorker8Bits[thread_count];
        Future<?>[] hfut = new Future<?>[thread_count];
        for (int w = 0; w < hBlur.length; w++) {
            hBlur[w] = new GaussianHorizontalWorker8Bits(source, buffer, width, height, gaussianCoefficients.scale, gaussianCoefficients.coefficient1, gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, bounds[w][0], bounds[w][1]);
            hfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(hBlur[w]);
        }
        // Waiting in order on every future ensures no row worker is still running when the column
        // pass starts; a slow early worker only delays the checks for later ones.
        for (int w = 0; w < hBlur.length; w++) {
            try {
                hfut[w].get();
                hfut[w] = null;
                hBlur[w] = null;

            } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                // Interruption of this thread or a cancelled future sets the flag, so the check
                // after the try ends run at once.
                Thread.currentThread().interrupt();

            } catch (ExecutionException ee) {
                // A worker failure is reported with its label, then treated as an interrupt so no
                // later pass starts.
                ModuleErrorDialog.showModuleError(ee, "GaussianHorizontalWorker8Bits");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }
        // Only reached once every horizontal worker has finished.
        progress.setProgress(40);

        // =====================================================================
        // VERTICAL BLUR PASS
        // =====================================================================
        chunk = (width / thread_count) + 1;
        // Column ranges cover 0..width, e.g. width 640 with 3 threads gives chunk 214 and ranges
        // [0,214), [214,428), [428,640).
        bounds = new int[thread_count][2];
        for (int w = 0; w < bounds.length; w++) {
            bounds[w][0] = (w * chunk);
            bounds[w][1] = (w * chunk) + chunk;
            if (bounds[w][0] > width) {
                bounds[w][0] = width;
            }
            if (bounds[w][1] > width) {
                bounds[w][1] = width;
            }
        }

        // The same vertical worker class as the 16-bit and 32-bit tasks, since its input here is
        // the float buffer.
        GaussianVerticalWorker[] vblur = new GaussianVerticalWorker[thread_count];
        Future<?>[] vfut = new Future<?>[thread_count];
        for (int w = 0; w < vblur.length; w++) {
            vblur[w] = new GaussianVerticalWorker(buffer, result, width, height, gaussianCoefficients.scale, gaussianCoefficients.coefficient1, gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, bounds[w][0], bounds[w][1]);
            vfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(vblur[w]);
        }
        // Joins the column workers; once this loop ends, every vertical worker has finished
        // writing result.
        for (int w = 0; w < vblur.length; w++) {
            try {
                vfut[w].get();
                vfut[w] = null;
                vblur[w] = null;

            } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                Thread.currentThread().interrupt();

            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, "GaussianVerticalWorker");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }
        progress.setProgress(70);

        // =====================================================================
        // SHARPEN PASS
        // =====================================================================
        chunk = (lineSize / thread_count) + 1;
        // Flat index ranges over the pixel count, e.g. lineSize 100 with 8 threads gives chunk 13
        // and a last range [91,100).
        bounds = new int[thread_count][2];
        for (int w = 0; w < bounds.length; w++) {
            bounds[w][0] = (w * chunk);
            bounds[w][1] = (w * chunk) + chunk;
            if (bounds[w][0] > lineSize) {
                bounds[w][0] = lineSize;
            }
            if (bounds[w][1] > lineSize) {
                bounds[w][1] = lineSize;
            }
        }
        ByteHighlightTask[] dm = new ByteHighlightTask[thread_count];
        Future<?>[] dmfut = new Future<?>[thread_count];
        for (int w = 0; w < dm.length; w++) {
            // The normalized levels, not the raw constructor values, go to the workers along with
            // source, result, amount and threshold.
            dm[w] = new ByteHighlightTask(source, result, lineSize, amount, threshold, lowNorm, highNorm, bounds[w][0], bounds[w][1]);
            dmfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(dm[w]);
        }
        for (int w = 0; w < dm.length; w++) {
            try {
                dmfut[w].get();
                dmfut[w] = null;
                dm[w] = null;

            } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                Thread.currentThread().interrupt();

            } catch (ExecutionException ee) {
                ModuleErrorDialog.showModuleError(ee, "SharpenWorkerMono8Bits");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }

        // An early return leaves progress at the last milestone reached; 100 means all passes
        // completed.
        progress.setProgress(100);

    }

}
