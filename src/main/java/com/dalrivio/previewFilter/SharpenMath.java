/*
 * Tone-stretches a float image in place through its raster buffer, then optionally hands the
 * result to a separate sharpening task. The constructor turns the parameters into curve constants
 * and per-band scratch arrays. run() splits the sample buffer into per-thread ranges and probes
 * the static curve functions at levels taken from toneBounds to derive a rolloff exponent and
 * compaction exponents. It passes those to mono or RGB workers on the shared executor and polls
 * them every millisecond for progress. An interrupt or a worker failure cancels what is still
 * running and returns early, before progress reaches 100.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.colorConversion.SaturationAdjuster;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Runnable whose run() blocks until every submitted worker, and the sharpening task if any, has
 * finished or been cancelled.
 */
public class SharpenMath implements Runnable
{
    
    private static final float COMPACT_LOW = 0.15f;
    private static final float COMPACT_HIGH = 0.45f;
    private static final float COMPACT_INV_RANGE = 1.0f / (COMPACT_HIGH - COMPACT_LOW); // 3.333...

    private static final float BRIGHT_LOW = 0.20f;
    private static final float BRIGHT_HIGH = 0.70f;
    private static final float BRIGHT_INV_RANGE = 1.0f / (BRIGHT_HIGH - BRIGHT_LOW);

    /**
     * Overall progress for the whole pass: run() sets 1 at the start, raises it while polling, and
     * sets 100 only on a run that was not interrupted.
     */
    public final ProgressReporter progress;

    private static final int updateNumberOfPixels = 100000;

    private final float detailRadius;
    private final float detailAmount;
    final float inputBlack;
    final float inputWhite;
    private final float sharpenAmount;
    final float sharpenSoftness;
    final double auxValue;
    final float shadowThreshold;
    private final float sharpenSpread;
    private final float compactness;
    private final int imageHeight;
    private final int imageWidth;
    private final int bandCount;
    private final DataBufferFloat pixelBuffer;
    private final int dataLength;
    private float[] scratchA;
    private float[] scratchB;

    /**
     * Upper luminance cap: sharpenPixel leaves brighter pixels untouched, and the shadow knee and
     * highlight scale are measured against it.
     */
    private static final float upperSaturationThreshold = 0.75f;

    final float midGray;
    final float invGamma;
    final float inputScale;
    final float outputScale;
    private final double lowerBound;
    final double range;
    final float shadowKnee;
    final float shadowScale;
    final float highlightScale;
    /**
     * When true, applyToneCurve returns its input unchanged, so black 0, white equal to midGray
     * and gamma 1 skip the power call.
     */
    final boolean isIdentity;

    public SharpenMath(Object[] imageArray,
                       double darkEdge,
                       double brightEdge,
                       double toneMidpoint,
                       double curveStrength,
                       double highlightRolloff,
                       double blendRange,
                       double sharpenStrength,
                       double edgeSensitivity,
                       double saturationAdjust,
                       double shadowProtection,
                       double sharpnessBias,
                       double luminanceWeight,
                       double[] toneBounds)
    {
        progress = new ProgressReporter(new ConsoleProgressListener());

        inputBlack = (float) darkEdge;
        inputWhite = (float) brightEdge;
        midGray = (float) toneMidpoint;

        // The exact 1.0 test keeps invGamma at exactly 1.0f, so the isIdentity comparison below
        // can hold.
        if (curveStrength == 1.0) invGamma = 1.0f;
        else invGamma = (float)(1.0 / curveStrength);

        isIdentity = (inputBlack == 0.0f
                && inputWhite == midGray
                && invGamma == 1.0f);

        detailRadius = (float) highlightRolloff;
        detailAmount = (float) blendRange;
        lowerBound = toneBounds[0];
        range = toneBounds[1];

        sharpenAmount   = (float) sharpenStrength;
        sharpenSoftness = (float) edgeSensitivity;
        auxValue        = saturationAdjust;

        shadowThreshold = (float) shadowProtection;
        // The knee sits a quarter of the way from the threshold to 0.75. For example, a threshold
        // of 0.15 gives knee 0.30, shadowScale 1/0.15 ≈ 6.67 and highlightScale 1/0.45 ≈ 2.22.
        // Both scales are positive and finite only while the threshold is below 0.75.
        shadowKnee      = shadowThreshold + (0.25f * (upperSaturationThreshold - shadowThreshold));
        shadowScale     = 1.0f / (shadowKnee - shadowThreshold);
        highlightScale  = 1.0f / (upperSaturationThreshold - shadowKnee);
        sharpenSpread = (float) sharpnessBias;

        // Works out to 100 times luminanceWeight, so a weight of 0.5 gives compactness 50.
        compactness = (float) (100000.0 * luminanceWeight / 1000.0);


        // Pixels are read and written in place through the raster's float buffer
        WritableRaster imageRaster = ((BufferedImage) imageArray[1]).getRaster();
        imageHeight = imageRaster.getHeight();
        imageWidth = imageRaster.getWidth();
        bandCount = imageRaster.getNumBands();
        // The image in slot 1 must be a BufferedImage backed by a DataBufferFloat, otherwise these
        // casts throw ClassCastException.
        pixelBuffer = (DataBufferFloat) imageRaster.getDataBuffer();
        dataLength = pixelBuffer.getData().length;

        // Equals midGray / (white - black). With black 0.1, white 0.5 and midGray 0.25 this is
        // 0.25 / 0.4 = 0.625, so a sample at white scales to exactly midGray before the gamma is
        // applied.
        inputScale = (float) (1.0 / ((brightEdge - darkEdge) / toneMidpoint));
        // Equals midGray / midGray^invGamma. Applied after the power, this brings the curve's
        // value at inputWhite back to midGray, matching the clamp in applyToneCurve.
        outputScale = (float) (1.0 / (PowerUtil.power(toneMidpoint, invGamma) / toneMidpoint));

        // The scratch arrays hold one band and belong to this instance, so another filter can't
        // change them. They are dropped when no sharpening is asked for.
        if (sharpenStrength != 0)
        {
            // Samples in one band. With 3 bands and 300 samples this gives 100.
            int banLength = dataLength / bandCount;
            if (scratchA == null || scratchA.length != banLength)
                scratchA = new float[banLength];
            if (scratchB == null || scratchB.length != banLength)
                scratchB = new float[banLength];
        }
        else
        {
            scratchA = null;
            scratchB = null;
        }

    }

    @Override
    public void run ()
    {
        // Progress starts at 1, and the worker phase builds on that base.
        progress.setProgress(1);
        int maxThread = AstroPixelProcessor.threadCount;
        // --- Partitioning Logic ---
        // Each thread gets a chunk rounded up to a multiple of 3 samples
        long padding = 1;
        int[][] partition = new int[maxThread][2];
        // Finds the smallest padding of at least 1 that makes the chunk a multiple of 3. With 3000
        // samples and 8 threads, 375 needs padding 3, giving chunks of 378. Because the padding is
        // at least 1, maxThread chunks always cover all samples.
        while ((padding + dataLength/maxThread) % 3 != 0)
            padding ++;

        for ( int i = 0; i < maxThread; i++ ) {

            // Ranges are half-open [start, end). In the example, thread 7 gets 2646 to 3024, which
            // the clamp below cuts to 3000.
            partition[i][0] = (int)(i * (padding + dataLength/maxThread));
            partition[i][1] = (int)(i * (padding + dataLength/maxThread) + (padding + dataLength/maxThread));
            // Threads whose start lies past the end get an empty range [dataLength, dataLength].
            if ( partition[i][0] > dataLength ) partition[i][0] = dataLength;
            if ( partition[i][1] > dataLength ) partition[i][1] = dataLength;
        }

        float[] imageBuffer = pixelBuffer.getData();

        // Widens the rolloff range with the square of detailAmount. For example, radius 0.1 and
        // amount 0.5 give 0.1 × (1 + 1.75) = 0.275.
        float detailRange = (detailRadius) * (1 + 7f * (detailAmount * detailAmount));

        float unitExponent = 1.0f;

        // Probe the rolloff at the clipped background level with both detail ranges;
        // the log ratio of the two results gives the rolloff exponent.
        float effectiveMax = (float) Math.max(1e-12, Math.min(midGray, lowerBound + (1 * range) - inputBlack));

        // 1. Calculate the shoulder parameters
        float k = midGray + detailRange;
        // With k = midGray + radius and exponent 1, applyRolloff maps midGray to itself: the base
        // is (M + r) × M / (M + r) / M = 1.
        float effectiveRangeScalar = midGray + detailRadius;

        // The reference: the rolloff with the plain radius, evaluated at the clipped background
        // level.
        float evalL1_eval = applyRolloff(effectiveMax, detailRadius, effectiveRangeScalar, midGray, unitExponent);

        double evalL1_true = applyRolloff(effectiveMax, detailRange, k, midGray, unitExponent);

        // Solves M × (evalTrue / M)^p = evalEval for p. The wider detailRange curve, raised to
        // this exponent, then matches the plain-radius curve at effectiveMax.
        float rolloffGamma = (float)(Math.log(evalL1_eval / midGray) / Math.log(evalL1_true / midGray));
        // 0/0 arises when both logs are zero, for example when effectiveMax equals midGray. The
        // exponent then falls back to 1, which leaves the rolloff unbent.
        if (Float.isNaN(rolloffGamma)) rolloffGamma = 1.0f;

        // 3. Calculate the true compactness
        float trueCompactness = 0.0f;
        // A compactness of 1 makes mapToneCurve return its input unchanged, so a zero weight
        // disables compaction.
        if (compactness == 0)	trueCompactness = 1.0f;
        else
        {
            float f = 100004.0f;
            // Stays just above 1 for moderate weights. Compactness 50 gives 100004 × 100050 /
            // (100000 × 99954) ≈ 1.001.
            trueCompactness = 100004.0f * (compactness + 100000.0f) / (100000.0f * (100004.0f - compactness));
        }

        // 4. Probe levels at lowerBound + 2 and + 1 range (fixed levels when the rolloff is disabled)
        float l_upper = 0;
        float l_lower = 0;
        // A radius of 1e9 is the value at which applyRolloff passes values through. In that case
        // fixed probe levels replace the ones taken from toneBounds.
        if (detailRadius ==  1e9)
        {
            l_upper = 0.25f;
            l_lower = 0.1f;
        }
        else
        {
            // Probes two and one range above the lower bound. For example, bound 0.05 and range
            // 0.02 give 0.09 and 0.07.
            l_upper = (float)(lowerBound + (2 * range));
            l_lower = (float)(lowerBound + (1 * range));
        }

        // Each probe takes the same chain the workers receive parameters for: tone curve, then
        // rolloff with the fitted exponent.
        float c_q = applyToneCurve(l_upper, inputBlack, inputWhite, midGray, inputScale, invGamma, outputScale, isIdentity);
        c_q = applyRolloff(c_q, detailRange, k, midGray, rolloffGamma);

        // Kept strictly inside (0, 1) so that x / m and (1 - x) / (1 - m) in mapToneCurve never
        // divide by zero.
        float axis1 = Math.max( 0.000001f, Math.min(0.999999f, c_q));

        c_q = applyToneCurve(l_lower, inputBlack, inputWhite, midGray, inputScale, invGamma, outputScale, isIdentity);

        c_q = applyRolloff(c_q, detailRange, k, midGray, rolloffGamma);

        // With s1 = 1, s2 = axis1 and s3 = trueCompactness, the lower branch gives axis1 × (x /
        // axis1)^trueCompactness, the compacted value of the lower probe.
        float comp2 = mapToneCurve(c_q, axis1, trueCompactness, 1, axis1, trueCompactness);

        // 5. Exponent that maps the compacted probe back onto the uncompacted one
        double epsilon = 0.000000000001;
        // Clamping away from 0 and 1 keeps both logs finite and the denominator nonzero.
        double probe = Math.max(epsilon, Math.min(0.999999999999, c_q));
        double clampedComp2 = Math.max(epsilon, Math.min(0.999999999999, comp2));
        // The exponent s such that comp2^s = c_q, so raising the compacted probe to s restores its
        // uncompacted value.
        float s_q = (float) (Math.log(probe) / Math.log(clampedComp2));
        if (Float.isNaN(s_q)) s_q = 1.0f;

        // Both branches of mapToneCurve meet this value at x = axis1. The lower one gives c_mid ×
        // 1^targetS, and the upper one gives (axis1 + 0)^s_q = axis1^s_q.
        float c_mid = PowerUtil.powerFloat(axis1, s_q);

        // 6. Scale s to target the true Compactness
        float targetS = trueCompactness * s_q;

        // 7. Probe values handed to the sharpening pass
        float l_outer = 0;
        // Under the pass-through radius, the outer probe is fixed at full scale.
        if (detailRadius == 1e9)
        {
            l_outer = 1.0f;
        }
        else
        {
            l_outer = (float)(lowerBound + (2.5 * range));
        }

        c_q = applyToneCurve(l_lower, inputBlack, inputWhite, midGray, inputScale, invGamma, outputScale, isIdentity);

        c_q = applyRolloff(c_q, detailRange, k, midGray, rolloffGamma);

        // The final mapping of the lower probe, with s1 = s_q, s2 = c_mid and s3 = targetS. These
        // are the same six values the workers receive.
        float out_l1 = mapToneCurve(c_q, axis1, trueCompactness, s_q, c_mid, targetS);

        c_q = applyToneCurve(l_outer, inputBlack, inputWhite, midGray, inputScale, invGamma, outputScale, isIdentity);

        c_q = applyRolloff(c_q, detailRange, k, midGray, rolloffGamma);

        float out_l2 = mapToneCurve(c_q, axis1, trueCompactness, s_q, c_mid, targetS);

        double z;
        // Scales worker progress. With sharpening, a worker reading of 100 maps to 1 + 74 = 75,
        // leaving room for the sharpening phase.
        if (sharpenAmount != 0)
        {
            z = 0.74;
        }
        else
            z = 0.99;
        // The sharpening phase starts here: 75 when sharpening follows and 100 otherwise. Its
        // reading is then scaled by 0.25 on top of that.
        double sharpenStart = (z + 0.01) * 100.0;
        // A single band goes to the mono workers. Any other band count goes to the RGB workers and
        // their sharpening task.
        if (bandCount == 1)
        {

            MonoPixelWorker[] workers = new MonoPixelWorker[maxThread];
            Future<?>[] tasks = new Future<?>[maxThread];

            for (int j = 0; j < maxThread; j++)
            {
                workers[j] = new MonoPixelWorker(this,
                        partition[j][0],
                        partition[j][1],
                        imageBuffer,
                        detailRange,
                        k,
                        rolloffGamma,
                        trueCompactness,
                        axis1,
                        s_q,
                        c_mid,
                        targetS);
                // Every worker shares imageBuffer. Each one gets a disjoint range from the
                // partition.
                tasks[j] = AstroPixelProcessor.tertiaryExecutor.submit(workers[j]);
            }

            for ( int h = 0; h < maxThread; h++ )
            {
                try
                {
                    // Tasks are awaited in index order with 1 ms timeouts. Each timeout is a
                    // chance to report progress, and only worker 0's progress feeds the overall
                    // value.
                    while (true)
                    {
                        try
                        {
                            tasks[h].get(1, TimeUnit.MILLISECONDS);
                            break;
                        }
                        catch (TimeoutException e) {
                            if (h == 0)
                            {
                                int overallProgress = (int) (1 + workers[h].progress.getProgress() * z);
                                progress.setProgress(overallProgress);
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the check below cancels the remaining workers
                    // and returns.
                    tasks[h].cancel(true);
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    // A worker failure shows the error and then sets the interrupt flag, so it
                    // takes the same cancel-and-return path as an interrupt.
                    ModuleErrorDialog.showModuleError(e, "DDPFilterWorkerMono");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    // Cancel all outstanding computation before returning
                    if (tasks != null) {
                        // cancel(true) interrupts workers that are still running, and finished
                        // ones are skipped. The buffer is left partly processed.
                        for (int i = 0; i < tasks.length; i++)
                            if (tasks[i] != null && !tasks[i].isDone())
                                tasks[i].cancel(true);
                    }
                    // Returns without setting progress to 100.
                    return;
                }
            }

            // Sharpening starts only after every worker has finished. The scratch arrays are
            // non-null here, because a nonzero float amount implies a nonzero sharpenStrength in
            // the constructor.
            if (sharpenAmount != 0)
            {
                // Receives the stretched buffer, both one-band scratch arrays, the image size, the
                // sharpen controls, and the two mapped probe values out_l1 and out_l2.
                Process32BitTask sharp = new Process32BitTask(
                        imageBuffer,
                        scratchA,
                        scratchB,
                        imageWidth,
                        imageHeight,
                        sharpenAmount,
                        sharpenSpread,
                        midGray,
                        out_l1,
                        out_l2);
                Future<?> sharpenTask = AstroPixelProcessor.tertiaryExecutor.submit(sharp);

                // The inner loop exits on completion, and both exception paths set the interrupt
                // flag and return, so the outer loop runs once in practice.
                while (!sharpenTask.isDone())
                {
                    try {
                        while (true)
                        {
                            try {
                                sharpenTask.get(1, TimeUnit.MILLISECONDS);
                                break;
                            }
                            catch (TimeoutException e)
                            {
                                // A sharpening reading of 100 takes the overall value from 75 to
                                // 100.
                                int overallProgress = (int) (sharpenStart + sharp.progress.getProgress() * 0.25);
                                progress.setProgress(overallProgress);
                            }
                        }
                    } catch (InterruptedException e) {
                        sharpenTask.cancel(true);
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "SharpenRGB32Bits");
                        Thread.currentThread().interrupt();
                    }

                    // isInterrupted() keeps the flag set, so the caller still sees it after
                    // this return.
                    if (Thread.currentThread().isInterrupted()) return;
                }
            }

        }
        else
        {

            // Mirrors the mono path with RGB workers. The same partition, the same parameters and
            // the same cancellation rules apply.
            RgbPixelWorker[] workers = new RgbPixelWorker[maxThread];
            Future<?>[] tasks = new Future<?>[maxThread];

            for (int j = 0; j < maxThread; j++)
            {
                workers[j] = new RgbPixelWorker(this,
                        partition[j][0],
                        partition[j][1],
                        imageBuffer,
                        detailRange,
                        k,
                        rolloffGamma,
                        trueCompactness,
                        axis1,
                        s_q,
                        c_mid,
                        targetS);
                tasks[j] = AstroPixelProcessor.tertiaryExecutor.submit(workers[j]);
            }

            for ( int h = 0; h < maxThread; h++ )
            {
                try
                {
                    while (true)
                    {
                        try
                        {
                            tasks[h].get(1, TimeUnit.MILLISECONDS);
                            break;
                        }
                        catch (TimeoutException e) {
                            if (h == 0)
                            {
                                int overallProgress = (int) (1 + workers[h].progress.getProgress() * z);
                                progress.setProgress(overallProgress);
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    tasks[h].cancel(true);
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    ModuleErrorDialog.showModuleError(e, "DDPFilterWorkerRGB");
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    // Cancel all outstanding computation before returning
                    if (tasks != null) {
                        for (int i = 0; i < tasks.length; i++)
                            if (tasks[i] != null && !tasks[i].isDone())
                                tasks[i].cancel(true);
                    }
                    return;
                }
            }

            if (sharpenAmount != 0)
            {
                // Unlike the mono task, this one also receives the per-band sample count.
                PreviewFilter32BitTask sharp = new PreviewFilter32BitTask(dataLength / bandCount,
                        imageBuffer,
                        scratchA,
                        scratchB,
                        imageWidth,
                        imageHeight,
                        sharpenAmount,
                        sharpenSpread,
                        midGray,
                        out_l1,
                        out_l2);
                Future<?> sharpenTask = AstroPixelProcessor.tertiaryExecutor.submit(sharp);

                while (!sharpenTask.isDone())
                {
                    try {
                        while (true)
                        {
                            try {
                                sharpenTask.get(1, TimeUnit.MILLISECONDS);
                                break;
                            }
                            catch (TimeoutException e)
                            {
                                int overallProgress = (int) (sharpenStart + sharp.progress.getProgress() * 0.25);
                                progress.setProgress(overallProgress);
                            }
                        }
                    } catch (InterruptedException e) {
                        sharpenTask.cancel(true);
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "SharpenRGB32Bits");
                        Thread.currentThread().interrupt();
                    }

                    if (Thread.currentThread().isInterrupted()) return;
                }
            }

        }

        // Reached only when no interrupt or failure occurred in either phase.
        progress.setProgress(100);

    }

    /**
     * Sends values at or below black to 0 and values at or above white to midGray. Between them
     * the result is ((v - black) × inputScale)^invGamma × outputScale. With black 0.1, white 0.5,
     * midGray 0.25 and gamma 1, the value 0.3 maps to 0.125.
     */
    static float applyToneCurve(float value,
                                        float inputBlack,
                                        float inputWhite,
                                        float midGray,
                                        float inputScale,
                                        float invGamma,
                                        float outputScale,
                                        boolean isIdentity)
    {
        if (isIdentity) return value;
        if (value <= inputBlack) return 0.0f;
        if (value >= inputWhite) return midGray;
        return PowerUtil.powerFloat((value - inputBlack) * inputScale, invGamma) * outputScale;
    }

    /**
     * A saturating curve of the form x / (x + t), scaled by k / M and raised to p. A t equal to
     * 1e9f marks the pass-through.
     */
    static float applyRolloff(float x, float t, float k, float M, float p)
    {
        if (t == 1e9f) return x;
        // Larger t flattens the curve. At x = M with k = M + t, the base is exactly 1, so the
        // result is M.
        float base = k * (x * (1 / (x + t))) / M;
        return M * PowerUtil.powerFloat(base, p);
    }

    /**
     * A two-piece curve split at m. The lower piece is a power scaled by s2. The upper piece is a
     * reflected power raised to s1, and it reaches 1 at x = 1.
     */
    static float mapToneCurve(float x, float m, float s, float s1, float s2, float s3)
    {
        if (s == 1.0f) return x;
        // Inputs outside [0, 1] are clamped first, so out-of-range samples map to the curve's
        // ends.
        x = Math.max(0f, Math.min(1.0f, x));
        if (x <= m)
        {
            // The lower piece gives s2 × (x / m)^s3, clamped to [0, 1].
            float t = x / m;
            float pow = PowerUtil.powerFloat(t, s3);
            return Math.max(0, Math.min(1, s2 * pow));
        }
        else
        {
            // The upper piece measures the distance from 1 relative to 1 - m. At x = m the power
            // term is 1, so the result is m^s1.
            float t = (1.0f - x) / (1.0f - m);
            float pow = PowerUtil.powerFloat(t, s);
            float formin = Math.max(0, Math.min(1, m + (1 - m) * (1 - pow)));
            return PowerUtil.powerFloat(formin, s1);
        }
    }


    /**
     * Changes the saturation of the three consecutive samples at currentIndex, by an amount set by
     * their luminance. bt3PixelValues must hold at least three entries, and it is overwritten.
     */
    static void sharpenPixel(int currentIndex,
                                      float[] pixels,
                                      double[] bt3PixelValues,
                                      // Color logic parameters
                                      float lowThreshold,
                                      float highThreshold,
                                      float lowerSlope,
                                      float upperSlope,
                                      // Controls
                                      double strength)
    {
        if (strength == 0) return;

        // Assumes the pixel's three channels are interleaved starting at currentIndex.
        bt3PixelValues[0] = pixels[currentIndex];
        bt3PixelValues[1] = pixels[currentIndex + 1];
        bt3PixelValues[2] = pixels[currentIndex + 2];

        // A weighted sum of the three channels. The cutoffs below are tested against this value.
        float luminance = (float) (0.2125 * bt3PixelValues[0] + 0.7154 * bt3PixelValues[1] + 0.0721 * bt3PixelValues[2]);

            // Condition: Luminance <= low (Black pivot)
            if (luminance <= lowThreshold)
                return;

            // Condition: Luminance > upperSaturationThreshold (upper cap)
            if (luminance > upperSaturationThreshold)
                return;

            float calculatedScalar = 0;

            // A triangle over luminance that rises from lowThreshold and falls from highThreshold.
            // With low 0.15, high 0.30 and slopes 6.67 and 2.22, it gives 0.5 at 0.225, 1 at 0.30
            // and about 0 at 0.75.
            if (luminance < highThreshold) {
                // Rising ramp below the knee
                calculatedScalar = (luminance - lowThreshold) * lowerSlope;
            } else {
                // Falling ramp from the knee towards the upper cap
                calculatedScalar = 1.0f - ((luminance - highThreshold) * upperSlope);
            }
            // The ramp value times strength sets the saturation change. The doubles are then
            // narrowed back into the float buffer.
            SaturationAdjuster.adjustSaturation(bt3PixelValues, calculatedScalar * strength);

            pixels[currentIndex] = (float) bt3PixelValues[0];
            pixels[currentIndex + 1] = (float) bt3PixelValues[1];
            pixels[currentIndex + 2] = (float) bt3PixelValues[2];
    }

    /**
     * Clamps to [0, maxNumber]. NaN fails both tests and is returned as is.
     */
    protected static float clampToMax(float x, float maxNumber)
    {
        if (x > maxNumber)
            x = maxNumber;
        else if (x < 0)
            x = 0;
        return x;
    }

    /**
     * Scales diff by currentFactor and damps it by a saturation factor. The damping grows with the
     * size of diff relative to a noise floor and grows slightly with brightness. Negative diffs
     * are damped less and can get a lift of up to 1.5×.
     */
    protected static float adjustSaturation(float lum, float lowThreshold, float diff, float saturationFactor, float currentFactor)
    {
        // Early exit for zero-strength
        if (currentFactor <= 0f) return 0f;
        // A zero saturation factor means no damping, so only the plain scaled difference is
        // returned.
        if (saturationFactor <= 0f) return currentFactor * diff;

        // --- 1. Noise Floor Gating ---
        final float NOISE_TRANSITION_START = 0.15f;
        final float NOISE_TRANSITION_END = 0.45f;
        final float INV_RANGE = 1.0f / (NOISE_TRANSITION_END - NOISE_TRANSITION_START);

// Use a small floor to prevent division by zero if noise_low is 0
        float safeNoise = Math.max(lowThreshold, 0.05f);

// Calculate normalized signal strength relative to noise
        float normalized = (Math.abs(diff) / safeNoise - NOISE_TRANSITION_START) * INV_RANGE;

// Clamp and apply smoothstep to the noise floor ramp
        float ramp = Math.max(0f, Math.min(1f, normalized));
        // The cubic smoothstep of the clamped ramp. For example, noise floor 0.1 and |diff| 0.03
        // give ratio 0.3, ramp 0.5 and noiseFactor 0.5.
        float noiseFactor = ramp * ramp * (3.0f - 2.0f * ramp);

// --- 2. Brightness Curve ---
// Smoothstep ramp over the brighter of lum and lowThreshold
        float bNorm = Math.max(lum, lowThreshold);
        // Brightness ramps from 0.2 to 0.7. For example, lum 0.45 gives ramp 0.5 and mask 0.5.
        float bRaw = (bNorm - 0.2f) * 2.0f;
        float bRamp = Math.max(0f, Math.min(1f, bRaw));
        float brightnessMask = bRamp * bRamp * (3.0f - 2.0f * bRamp); // Smoothstep S-curve

// --- 3. Final Synthesis ---
        float boost = 1.0f;
        float newSaturationFactor;

        // For a positive diff with saturationFactor 1, noise 0.5 and mask 0.5, the factor is 1 -
        // 0.5 × 0.925 = 0.5375.
        if (diff >= 0) {
            newSaturationFactor = 1.0f - saturationFactor * (noiseFactor * (0.85f + 0.15f * brightnessMask));
        } else {
            // Negative difference: softer fade plus a mild lift
            float negNoise = noiseFactor * (0.6f + 0.4f * brightnessMask);
            newSaturationFactor = 1.0f - saturationFactor * negNoise;
            // The lift peaks at 1.5 when negNoise is 0 and drops to 1 when negNoise is 1.
            boost *= (1.0f + 0.5f * (1.0f - negNoise));
        }

        // The boost is 1 for non-negative diffs, so for those only the damping applies.
        return boost * currentFactor * newSaturationFactor * diff;
    }

    /**
     * Returns 0 at or below r1, 1 at or above r2, and 3t² - 2t³ between them, so the midpoint
     * gives 0.5. It assumes r1 < r2.
     */
    protected static float smoothstep(float r, float r1, float r2)
    {
        if (r <= r1) return 0.0f;
        if (r >= r2) return 1.0f;
        float t = (r - r1) / (r2 - r1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Uses the BT.709 luma weights, which sum to 1.
     */
    protected static float luminance(float r, float g, float b)
    {
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

}
