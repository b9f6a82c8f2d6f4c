/*
 * Sharpens a float image in three passes on the shared tertiary executor. A recursive Gaussian
 * blur runs along rows from source into buffer, then along columns from buffer into result, then a
 * ShortIntensityTask pass is given source and the blurred result. Each pass splits its index range
 * into one slice per worker and waits on every future before the next pass starts, because the
 * vertical pass reads buffer and the last pass is given result. The low and high levels are stored
 * unchanged, and progress steps through 1, 10, 40, 70 and 100; an interrupt or a worker failure
 * ends the run at the milestone reached so far.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Holds the arrays and parameters of one sharpening run; source, result and buffer are the
 * caller's arrays and are handed directly to the workers.
 */
public class Process32BitTask implements Runnable {

    /**
     * Float array containing the image data in 32-bit float format.
     */
    final float[] source;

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
     * Low level.
     */
    final float lowNorm;

    /**
     * High level.
     */
    final float highNorm;

    /**
     * Progress listener for tracking progress.
     */
    public final ProgressReporter progress;

    /**
     * Creates the task; the low and high levels are used as given.
     */
    protected Process32BitTask(
            float[] source,
            float[] result,
            float[] buffer,
            int width,
            int height,
            float sigma,
            float amount,
            float threshold,
            float lowNorm,
            float highNorm) {

        this.source = source;
        this.result = result;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.sigma = sigma;
        this.amount = amount;
        this.threshold = threshold;
        this.lowNorm = lowNorm;
        this.highNorm = highNorm;

        // Each task builds its own reporter with a console listener, so concurrent tasks do not
        // share a progress value.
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

        // The sharpen pass splits over result.length, the flat size of the output array, not over
        // width times height.
        final int lineSize = result.length;

        // =====================================================================
        // HORIZONTAL BLUR PASS
        // =====================================================================
        int thread_count = AstroPixelProcessor.threadCount;
        // The +1 guarantees coverage, e.g. height 7 with 2 threads gives chunk 4 and ranges [0,4)
        // [4,7). threadCount must be at least 1.
        int chunk = (height / thread_count) + 1;
        // bounds[w] holds the half-open row range [start, end) for worker w.
        int[][] bounds = new int[thread_count][2];
        for (int w = 0; w < bounds.length; w++) {
            bounds[w][0] = (w * chunk);
            bounds[w][1] = (w * chunk) + chunk;
            // Clamping gives workers beyond the end an empty range rather than indexes past height.
            if (bounds[w][0] > height) {
                bounds[w][0] = height;
            }
            if (bounds[w][1] > height) {
                bounds[w][1] = height;
            }
        }
        // Coefficients are computed once from sigma and passed as plain floats to both blur
        // passes, so rows and columns use the same recursive kernel.
        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        gaussianCoefficients.computeCoefficients(sigma);
        progress.setProgress(10);
        // Checked before any worker is submitted, so an interrupt during setup returns without
        // touching buffer or result.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // One horizontal worker per row range; each gets the whole source and buffer arrays plus
        // its own row range.
        GaussianHorizontalWorker[] hBlur = new GaussianHorizontalWorker[thread_count];
        Future<?>[] hfut = new Future<?>[thread_count];
        for (int w = 0; w < hBlur.length; w++) {
            hBlur[w] = new GaussianHorizontalWorker(source, buffer, width, height, gaussianCoefficients.scale, gaussianCoefficients.coefficient1, gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, bounds[w][0], bounds[w][1]);
            hfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(hBlur[w]);
        }
        // Futures are awaited in submission order; get blocks until that worker ends, so after the
        // loop every horizontal worker has finished with buffer.
        for (int w = 0; w < hBlur.length; w++) {
            try {
                hfut[w].get();
                // Dropping the finished future and worker releases them while later ones are still
                // awaited.
                hfut[w] = null;
                hBlur[w] = null;

            } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                // Restoring the interrupt flag makes the check below return, abandoning the
                // remaining passes.
                Thread.currentThread().interrupt();

            } catch (ExecutionException ee) {
                // A worker threw; after the dialog the flag is set so the run stops as on an
                // interrupt, leaving result incomplete.
                ModuleErrorDialog.showModuleError(ee, "GaussianHorizontalWorker32Bits");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }
        progress.setProgress(40);

        // =====================================================================
        // VERTICAL BLUR PASS
        // =====================================================================
        chunk = (width / thread_count) + 1;
        // Columns are split the same way, e.g. width 1000 with 8 threads gives chunk 126 and a
        // last range [882,1000) after clamping 1008.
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

        // The vertical workers are given buffer, which the horizontal loop above has finished
        // with, and result as their output.
        GaussianVerticalWorker[] vblur = new GaussianVerticalWorker[thread_count];
        Future<?>[] vfut = new Future<?>[thread_count];
        for (int w = 0; w < vblur.length; w++) {
            vblur[w] = new GaussianVerticalWorker(buffer, result, width, height, gaussianCoefficients.scale, gaussianCoefficients.coefficient1, gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, bounds[w][0], bounds[w][1]);
            vfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(vblur[w]);
        }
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
        // The last pass splits flat indexes, e.g. lineSize 12 with 5 threads gives chunk 3, ranges
        // [0,3) to [9,12) and the empty [12,12).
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
        ShortIntensityTask[] dm = new ShortIntensityTask[thread_count];
        Future<?>[] dmfut = new Future<?>[thread_count];
        for (int w = 0; w < dm.length; w++) {
            // Each worker is given source, result, the amount and threshold, the levels as stored
            // and its own index range.
            dm[w] = new ShortIntensityTask(source, result, lineSize, amount, threshold, lowNorm, highNorm, bounds[w][0], bounds[w][1]);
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
                ModuleErrorDialog.showModuleError(ee, "SharpenWorkerMono32Bits");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }

        // Reached only when all three passes finished without an interrupt or a failure.
        progress.setProgress(100);

    }

}
