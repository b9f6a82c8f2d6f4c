package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>
 * Multithreaded sharpening of a 16-bit image. A Gaussian blur using the
 * Young–van Vliet IIR recursive approximation is applied in a horizontal and a
 * vertical pass, followed by a sharpen pass on the source and blurred data.
 * </p>
 *
 * <h2>Computation Steps</h2>
 * <ol>
 * <li><b>Coefficient computation:</b> Recursive filter coefficients from
 * sigma.
 * </li>
 * <li><b>Horizontal blur:</b> source into the intermediate buffer.</li>
 * <li><b>Vertical blur:</b> intermediate buffer into the result.</li>
 * <li><b>Sharpen:</b> source and result into the result.</li>
 * </ol>
 *
 * <h2>Normalization</h2>
 * <p>
 * The scale factor is computed as:
 *
 * <pre>
 * scale = 1 - (c1 + c2 + c3)
 * </pre>
 *
 * </p>
 *
 * <h2>Threading</h2>
 * <p>
 * Each pass splits its index range into one disjoint range per worker.
 * </p>
 */
public class Process16BitTask implements Runnable {

    /**
     * Array containing the image data in 16-bit format.
     */
    final short[] source;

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
     * Creates the task; the low and high levels are divided by 65535.
     */
    protected Process16BitTask(
            short[] source,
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

        // Division by 65535 maps 16-bit levels onto 0..1, e.g. 32768 becomes about 0.5.
        float l = lowHex;
        l /= 65535;
        lowNorm = l;

        float h = highHex;
        h /= 65535;
        highNorm = h;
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

        // Progress goes 1 at start, 10 after the coefficients, then 40, 70 and 100 after each
        // pass. An interrupted or failed run stops without reaching 100.
        progress.setProgress(1);

        // This is the whole result length, not a row length. The sharpen pass splits result as one
        // flat array of lineSize values.
        final int lineSize = result.length;

        // =====================================================================
        // HORIZONTAL BLUR PASS
        // =====================================================================
        int thread_count = AstroPixelProcessor.threadCount;
        // Adding 1 lets thread_count chunks always cover height. For example, height 10 with 4
        // threads gives chunk 3 and ranges [0,3) [3,6) [6,9) [9,10). threadCount must be at least
        // 1.
        int chunk = (height / thread_count) + 1;
        int[][] bounds = new int[thread_count][2];
        for (int w = 0; w < bounds.length; w++) {
            bounds[w][0] = (w * chunk);
            bounds[w][1] = (w * chunk) + chunk;
            // Both ends are clamped so surplus workers get empty ranges. For example, height 5 with
            // 8 threads gives workers 5 to 7 the range [5,5).
            if (bounds[w][0] > height) {
                bounds[w][0] = height;
            }
            if (bounds[w][1] > height) {
                bounds[w][1] = height;
            }
        }
        // The coefficients are computed once and shared by both blur passes, so both use the same
        // sigma.
        GaussianCoefficients gaussianCoefficients = new GaussianCoefficients();
        gaussianCoefficients.computeCoefficients(sigma);
        progress.setProgress(10);
        // This is checked before any worker is submitted, so an interrupt here leaves buffer and
        // result untouched.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // Each worker gets one disjoint range of 0..height and writes into the shared buffer.
        GaussianHorizontalWorker16Bits[] hBlur = new GaussianHorizontalWorker16Bits[thread_count];
        Future<?>[] hfut = new Future<?>[thread_count];
        for (int w = 0; w < hBlur.length; w++) {
            hBlur[w] = new GaussianHorizontalWorker16Bits(source, buffer, width, height, gaussianCoefficients.scale, gaussianCoefficients.coefficient1, gaussianCoefficients.coefficient2,
                    gaussianCoefficients.coefficient3, bounds[w][0], bounds[w][1]);
            hfut[w] = AstroPixelProcessor.tertiaryExecutor.submit(hBlur[w]);
        }
        // Futures are awaited in submission order. Every worker of a pass must have returned
        // before the next pass reads its output.
        for (int w = 0; w < hBlur.length; w++) {
            try {
                hfut[w].get();
                // Dropping the references lets each finished worker and future be collected while
                // the rest are awaited.
                hfut[w] = null;
                hBlur[w] = null;

            } catch (InterruptedException | java.util.concurrent.CancellationException ie) {
                // Restoring the interrupt flag lets the check below end the task. Workers already
                // submitted are not cancelled.
                Thread.currentThread().interrupt();

            } catch (ExecutionException ee) {
                // A worker failure is reported under the given name and then treated as an
                // interrupt, so later passes never run on incomplete data.
                ModuleErrorDialog.showModuleError(ee, "GaussianHorizontalWorker16Bits");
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
        // The vertical pass splits 0..width the same way. It reads buffer, so it starts only
        // after every horizontal worker has returned.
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

        GaussianVerticalWorker[] vblur = new GaussianVerticalWorker[thread_count];
        Future<?>[] vfut = new Future<?>[thread_count];
        for (int w = 0; w < vblur.length; w++) {
            // Vertical workers read buffer and write result, and buffer keeps the horizontal
            // output.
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
        // Sharpen ranges split the flat 0..lineSize index range. For example, lineSize 100 with 8
        // threads gives chunk 13 and a last range of [91,100).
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
        SharpenWorker16Bits[] dm = new SharpenWorker16Bits[thread_count];
        Future<?>[] dmfut = new Future<?>[thread_count];
        for (int w = 0; w < dm.length; w++) {
            // Each sharpen worker reads source and the blurred result and writes result only
            // within its own range.
            dm[w] = new SharpenWorker16Bits(source, result, lineSize, amount, threshold, lowNorm, highNorm, bounds[w][0], bounds[w][1]);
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
                ModuleErrorDialog.showModuleError(ee, "SharpenWorkerMono16Bits");
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                return; // exit immediately
            }
        }

        // This is reached only when all three passes finished without an interrupt or a worker
        // failure.
        progress.setProgress(100);

    }

}
