/*
 * Rewrites the bytes of a BufferedImage's byte raster in place. The constructor captures the
 * raster and precomputes level-mapping constants. run() derives curve constants from two histogram
 * values, splits the byte array into chunks aligned to multiples of three, and hands each chunk to
 * a mono or RGB pixel worker on the shared tertiary executor. When every worker has finished, an
 * optional sharpening task runs over the whole image using float scratch buffers owned by this
 * instance. The static helpers mapLevel, compress and mapHighlights are the curve stages; run()
 * evaluates them at a few reference levels to get the constants passed to the workers.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.colorConversion.SaturationAdjuster;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Applies the levels stretch, highlight compression and optional sharpening to an 8-bit preview image.
public class Stretch8Bits implements Runnable {
    private static final int updateNumberOfPixels = 100_000;
    final float inputLow;
    final float inputHigh;
    final float midpoint;
    /**
     * Reciprocal of the gamma argument; it is exactly 1 when gamma is 1, which the isIdentity test
     * relies on.
     */
    final float gammaInverse;
    private final float radius;
    private final float amount;
    private final float sharpenStrength;
    final float blend;
    final double lowLevel;
    final float lowerThreshold;
    final float lowerScale;
    final float upperScale;
    /**
     * Luminance ceiling for sharpenPixel: pixels brighter than 0.75 are skipped, and kneePoint and
     * upperScale are derived so that the weight ramp ends here.
     */
    private static final float upperSaturationThreshold = 0.75f;

    private final float brightness;
    private final float noiseLevel;

    private final int imageHeight;
    private final int imageWidth;
    private final int numBands;
    private final DataBufferByte pixelBuffer;
    private final int dataLength;

    final float inverseRange;
    final float outputScale;
    final float kneePoint;
    private final double levelBase;
    final double levelStep;

    private float[] scratchBufferA;
    private float[] scratchBufferB;

    /**
     * True when low is 0, high equals midpoint and gamma is 1; mapLevel then returns its input
     * untouched and skips its clamps.
     */
    final boolean isIdentity;

    /**
     * Driven by run() from 1 to 100; if run() returns early on interruption or failure, it never
     * reaches 100.
     */
    public final ProgressReporter progressListener = new ProgressReporter(new ConsoleProgressListener());

    public Stretch8Bits(Object[] param, double blackPoint, double whitePoint, double midPointIn,
                        double gammaIn, double radiusIn, double amountIn, double sharpenIn, double blendIn,
                        double lowIn, double thresholdIn, double brightIn, double noiseGain, double[] histogram) {
        this.inputLow = (float) blackPoint;
        this.inputHigh = (float) whitePoint;
        this.midpoint = (float) midPointIn;
        this.gammaInverse = (gammaIn == 1) ? 1 : (float) (1 / gammaIn);
        this.isIdentity = inputLow == 0 && inputHigh == midpoint && gammaInverse == 1;
        this.radius = (float) radiusIn;
        this.amount = (float) amountIn;
        // The histogram array needs at least two entries; run() uses them to place the background
        // and sharpening reference levels.
        this.levelBase = histogram[0];
        this.levelStep = histogram[1];
        this.sharpenStrength = (float) sharpenIn;
        this.blend = (float) blendIn;
        this.lowLevel = lowIn;
        this.lowerThreshold = (float) thresholdIn;

        // Puts the knee a quarter of the way from the lower threshold to 0.75. For example,
        // threshold 0.15 gives knee 0.30, lowerScale 1/0.15 ≈ 6.67 and upperScale 1/0.45 ≈ 2.22.
        this.kneePoint = this.lowerThreshold + 0.25f * (upperSaturationThreshold - this.lowerThreshold);
        this.lowerScale = 1f / (this.kneePoint - this.lowerThreshold);
        this.upperScale = 1f / (upperSaturationThreshold - this.kneePoint);
        this.brightness = (float) brightIn;
        // Rescales the gain onto the 0–255 byte scale; for example, noiseGain 100 gives 25.5.
        this.noiseLevel = (float) (255 * noiseGain / 1000);

        // param[1] must be a BufferedImage whose raster uses a DataBufferByte, otherwise the casts
        // throw ClassCastException. getData() returns the raster's backing array, so all later
        // writes change the image itself.
        final WritableRaster raster = ((BufferedImage) param[1]).getRaster();
        this.imageHeight = raster.getHeight();
        this.imageWidth = raster.getWidth();
        this.numBands = raster.getNumBands();
        this.pixelBuffer = (DataBufferByte) raster.getDataBuffer();
        final byte[] preloadedPixelData = pixelBuffer.getData();
        this.dataLength = preloadedPixelData.length;

        // Equals midpoint / (white − black), which maps the input range onto 0..midpoint. For
        // example, black 10, white 110 and midpoint 255 give 2.55.
        this.inverseRange = (float) (1 / ((whitePoint - blackPoint) / midPointIn));
        // Equals midpoint^(1 − gammaInverse), so an input of midpoint comes out as midpoint after
        // the power. This keeps mapLevel continuous with its value ≥ high branch.
        this.outputScale = (float) (1 / (PowerUtil.power(midPointIn, this.gammaInverse) / midPointIn));

        if (sharpenIn != 0) {
            // One float per pixel; for example, a 300-byte RGB raster gives 100.
            final int scratchSize = dataLength / numBands;
            // The scratch buffers hold one float per pixel. They belong to this instance, so
            // each filter keeps its own buffers sized to its own image.
            if (scratchBufferA == null || scratchBufferA.length != scratchSize) scratchBufferA = new float[scratchSize];
            if (scratchBufferB == null || scratchBufferB.length != scratchSize) scratchBufferB = new float[scratchSize];
        } else {
            scratchBufferA = null;
            scratchBufferB = null;
        }
    }

    @Override
    public void run() {
        progressListener.setProgress(1);

        // Each chunk is rounded up to a multiple of three so that no RGB triplet is split between
        // workers. For example, 300 bytes on 4 threads gives 76, then 78.
        final int coreCount = AstroPixelProcessor.threadCount;
        int stride = dataLength / coreCount + 1;
        while (stride % 3 != 0) {
            stride++;
        }
        final int[][] range = new int[coreCount][2];

        // Ends are clamped to dataLength, so the last range may be short and trailing ranges may
        // be empty (start equals end).
        for (int colorCycle = 0; colorCycle < coreCount; colorCycle++) {
            range[colorCycle][0] = colorCycle * stride;
            range[colorCycle][1] = colorCycle * stride + stride;
            if (range[colorCycle][0] > dataLength) range[colorCycle][0] = dataLength;
            if (range[colorCycle][1] > dataLength) range[colorCycle][1] = dataLength;
        }

        final byte[] dataBuffer = pixelBuffer.getData();

        final float satCurveFactor = 7;
        // If radius is 1e9f and amount is 0, sat_factor stays 1e9f and compress passes values
        // through unchanged.
        float sat_factor = radius * (1f + satCurveFactor * (amount * amount));
        final float slopeRatio = 1;

        // Held between 1e-12 and midpoint so the compress calls below get a positive input that
        // stays within range.
        float sat_find = (float) Math.max(1e-12, Math.min(midpoint, levelBase + slopeRatio * levelStep - inputLow));
        final float sat_subst = midpoint + sat_factor;
        final float saturatedSample = compress(sat_find, radius, midpoint + radius,
                midpoint, slopeRatio);

        final double ssd = compress(sat_find, sat_factor, midpoint + sat_factor,
                midpoint, slopeRatio);

        // The exponent e for which (ssd/midpoint)^e equals saturatedSample/midpoint. With it,
        // compress(sat_find, sat_factor, sat_subst, midpoint, sat_pix) reproduces the radius-based
        // curve's output at sat_find.
        float sat_pix = (float) (Math.log(saturatedSample / midpoint) / Math.log(ssd/midpoint));
        // A log of a non-positive ratio, or 0/0, gives NaN; falling back to 1 leaves the curve's
        // exponent neutral.
        if (Float.isNaN(sat_pix)) sat_pix = 1.0f;

        float noiseColorFilter;
        if(noiseLevel == 0) {
            noiseColorFilter = 1;

        } else {
            // The formula gives exactly 1 at noiseLevel 0, so both branches agree there. At 25.5
            // it gives about 1.22. A value of 1 makes mapHighlights a pass-through.
            noiseColorFilter = (259.0476f * (noiseLevel + 255)) / (255 * (259.0476f - noiseLevel));
        }

        float meanBackgroundHigher;
        float meanBackgroundLower;

        // 1e9f is the radius at which compress returns its input unchanged. In that case the
        // reference levels are fixed values on the 0–255 scale instead of values taken from the
        // histogram.
        if (this.radius != 1e9f) {
            meanBackgroundHigher = (float) (levelBase + 2.0 * levelStep);
            meanBackgroundLower = (float) (levelBase + levelStep);
        } else {
            meanBackgroundHigher = 63.75f;
            meanBackgroundLower = 25.5f;
        }

        // The curve's output at the higher background level, as a 0–1 fraction. It is kept
        // strictly inside (0, 1) because mapHighlights divides by it (the knee) and by one minus
        // it.
        float sat_pix_out = Math.max(
                (float)0.000001, Math.min((float)0.999999, compress(mapLevel(meanBackgroundHigher, inputLow, inputHigh, midpoint, inverseRange, gammaInverse, outputScale, isIdentity),
                        sat_factor, sat_subst, midpoint, sat_pix) / 255));

        final float sat_calculation_factor_found = compress(mapLevel(meanBackgroundLower, inputLow, inputHigh, midpoint, inverseRange, gammaInverse, outputScale, isIdentity),
                sat_factor, sat_subst, midpoint, sat_pix);

        // Passes the lower background level through the highlight curve with output exponent 1 and
        // shadow scale equal to the knee, to measure how far that curve moves it.
        final float out1_lvl = mapHighlights(sat_calculation_factor_found, sat_pix_out,
                noiseColorFilter,1,sat_pix_out,noiseColorFilter);

        double high_pix1 = Math.max(1e-12, Math.min(0.999999999999, sat_calculation_factor_found/255));
        double high_pix2 = Math.max(1e-12, Math.min(0.999999999999, out1_lvl/255));

        // The exponent e for which (out1_lvl/255)^e equals sat_calculation_factor_found/255.
        // Applied as outputExponent, it pulls the highlight curve's output at that level back to
        // its input.
        high_pix1 = Math.log(high_pix1) / Math.log(high_pix2);

        if (Double.isNaN(high_pix1)) high_pix1 = 1.0;

        // sat_pix_out1 and out2_lvl become the shadow scale and shadow exponent for the two
        // reference evaluations below.
        float sat_pix_out1 = PowerUtil.powerFloat(sat_pix_out, (float)high_pix1);

        float out2_lvl = ((noiseColorFilter) * (float)high_pix1);

        float sharpenLowLevel;
        float sharpenHighLevel;

        if (this.radius != 1e9f) {
            sharpenLowLevel = (float) (levelBase + levelStep);
            sharpenHighLevel = (float) (levelBase + 2.5 * levelStep);
        } else {
            sharpenLowLevel = 25.5f;
            sharpenHighLevel = 255.0f;
        }

        // out2_acr and out3_acr are the full curve's outputs at the two sharpening reference
        // levels; they are handed to the sharpening task.
        final float curveLevel2 = compress(mapLevel(
                sharpenLowLevel, inputLow, inputHigh, midpoint, inverseRange, gammaInverse, outputScale, isIdentity),
                sat_factor, sat_subst, midpoint, sat_pix);

        final float out2_acr = mapHighlights(curveLevel2, sat_pix_out,
                noiseColorFilter, (float)high_pix1, sat_pix_out1, out2_lvl);

        final float curveLevel3 = compress(mapLevel(
                sharpenHighLevel, inputLow, inputHigh, midpoint, inverseRange, gammaInverse, outputScale, isIdentity),
                sat_factor, sat_subst, midpoint, sat_pix);

        final float out3_acr = mapHighlights(curveLevel3, sat_pix_out,
                noiseColorFilter, (float)high_pix1, sat_pix_out1, out2_lvl);

        // The worker phase fills up to 75 when sharpening follows, otherwise to 100. For example,
        // with sharpening, 1 + 100 × 0.74 = 75, which equals progressMax, so the sharpening phase
        // continues from there.
        final double progressMultiplier = sharpenStrength != 0 ? 0.74 : 0.99;
        final double progressMax = (progressMultiplier + 0.01) * 100;


        if (numBands == 1) {
            MonoPixelWorker2[] processRange= new MonoPixelWorker2[coreCount];
            Future<?>[] futures = new Future<?>[coreCount];

            for (int colorCycle = 0; colorCycle < coreCount; colorCycle++) {
                // Each worker gets this instance, its byte range of the shared array and the curve
                // constants computed above. The ranges do not overlap, so no locking is needed.
                processRange[colorCycle] = new MonoPixelWorker2(this,
                        range[colorCycle][0], range[colorCycle][1],
                        dataBuffer,
                        sat_factor, sat_subst, sat_pix, noiseColorFilter,
                        sat_pix_out, (float)high_pix1, sat_pix_out1, out2_lvl);
                futures[colorCycle] = AstroPixelProcessor.tertiaryExecutor.submit(processRange[colorCycle]);
            }

            for (int colorCycle = 0; colorCycle < coreCount; colorCycle++) {
                try {
                    while (true) {
                        try {
                            // Polls with a 1 ms timeout, so the waiting thread can refresh the
                            // progress bar between checks.
                            futures[colorCycle].get(1, TimeUnit.MILLISECONDS);
                            break;
                        } catch (final TimeoutException e) {
                            if (colorCycle == 0) {
                                final int progressValue = (int) (1 + processRange[colorCycle].progress.getProgress() * progressMultiplier);
                                progressListener.setProgress(progressValue);
                            }
                        }
                    }
                } catch (final InterruptedException e) {
                    futures[colorCycle].cancel(true);
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    // A failed worker shows an error, then sets the interrupt flag so the check
                    // below cancels the remaining work and abandons the run.
                    ModuleErrorDialog.showModuleError(e, "DDPFilterWorkerMono");
                    Thread.currentThread().interrupt();
                }
                // Unfinished futures are cancelled so that no worker keeps writing to the image
                // after run() has returned.
                if (Thread.currentThread().isInterrupted()) {
                    if (futures != null) {
                        for (int i = 0; i < futures.length; i++) {
                            if (futures[i] != null && !futures[i].isDone()) futures[i].cancel(true);
                        }
                    }
                    return;
                }
            }

            // Sharpening runs only after every worker has completed, because it reads the
            // stretched bytes of the whole image.
            if (sharpenStrength != 0) {
                final Process8BitTask task = new Process8BitTask(dataBuffer,
                        scratchBufferA, scratchBufferB, imageWidth, imageHeight,
                        sharpenStrength, brightness, midpoint, out2_acr, out3_acr);

                final Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(task);

                while (!future.isDone()) {
                    try {
                        while (true) {
                            try {
                                future.get(1, TimeUnit.MILLISECONDS);
                                break;
                            } catch (final TimeoutException e) {
                                // The sharpening task fills the last quarter of the bar, starting
                                // at progressMax.
                                final int progressValue = (int) (progressMax + task.progress.getProgress() * 0.25);
                                progressListener.setProgress(progressValue);
                            }
                        }
                    } catch (final InterruptedException e) {
                        future.cancel(true);
                        Thread.currentThread().interrupt();
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "SharpenMono8Bits");
                        Thread.currentThread().interrupt();
                    }
                    // isInterrupted() leaves the flag set for the caller.
                    if (Thread.currentThread().isInterrupted()) return;
                }
            }





        } else {
            // Same dispatch, wait and cancel structure as the mono branch, using RGB workers.
            final RgbPixelWorker2[] processRange = new RgbPixelWorker2[coreCount];
            final Future<?>[] futures = new Future<?>[coreCount];

            for (int colorCycle = 0; colorCycle < coreCount; colorCycle++) {
                processRange[colorCycle] = new RgbPixelWorker2(this,
                        range[colorCycle][0], range[colorCycle][1],
                        dataBuffer,
                        sat_factor, sat_subst, sat_pix, noiseColorFilter,
                        sat_pix_out, (float)high_pix1, sat_pix_out1, out2_lvl);
                futures[colorCycle] = AstroPixelProcessor.tertiaryExecutor.submit(processRange[colorCycle]);
            }

            for (int colorCycle = 0; colorCycle < coreCount; colorCycle++) {
                try {
                    while (true) {
                        try {
                            futures[colorCycle].get(1, TimeUnit.MILLISECONDS);
                            break;
                        } catch (final TimeoutException e) {
                            if (colorCycle == 0) {
                                final int progressValue = (int) (1 + processRange[colorCycle].progress.getProgress() * progressMultiplier);
                                progressListener.setProgress(progressValue);
                            }
                        }
                    }
                } catch (final InterruptedException e) {
                    futures[colorCycle].cancel(true);
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, "DDPFilterWorkerRGB");
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    if (futures != null) {
                        for (int i = 0; i < futures.length; i++) {
                            if (futures[i] != null && !futures[i].isDone()) futures[i].cancel(true);
                        }
                    }
                    return;
                }
            }

            if (sharpenStrength != 0) {
                // The first argument is the pixel count, which is the byte length divided by the
                // band count.
                final PreviewFilter8BitTask task = new PreviewFilter8BitTask(dataLength / numBands, dataBuffer,
                        scratchBufferA, scratchBufferB, imageWidth,
                        imageHeight, sharpenStrength, brightness, midpoint, out2_acr, out3_acr);

                final Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(task);
                while (!future.isDone()) {
                    try {
                        while (true) {
                            try {
                                future.get(1, TimeUnit.MILLISECONDS);
                                break;
                            } catch (final TimeoutException e) {
                                final int progressValue = (int) (progressMax + task.progress.getProgress() * 0.25);
                                progressListener.setProgress(progressValue);
                            }
                        }
                    } catch (final InterruptedException e) {
                        future.cancel(true);
                        Thread.currentThread().interrupt();
                    } catch (final ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, "SharpenRGB8Bits");
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) return;
                }
            }
        }
        progressListener.setProgress(100);
    }

    /**
     * Linear stretch from low..high onto 0..mid, then a power and rescale. For example, low 10,
     * high 110, mid 255 and gamma 0.5: value 60 gives x = 127.5, then 127.5^0.5 × 255^0.5 ≈ 180.3.
     * Inputs at or below low give 0, and inputs at or above high give mid.
     */
    static float mapLevel(float value, float low, float high, float mid, float scale, float gamma,
                                  float levelScale, boolean identity) {
        if (identity) {
            return value;
        }
        if (value <= low) {
            return 0.0f;
        }
        if (value >= high) {
            return mid;
        }
        float x = (value - low) * scale;
        x = PowerUtil.powerFloat(x, gamma);
        return levelScale * x;

    }

    /**
     * Computes mid × ((scale × v/(v+softness))/mid)^exponent. For example, v 10, softness 10,
     * scale 110, mid 100 gives 55 with exponent 1 and 30.25 with exponent 2. A softness of 1e9f
     * returns v unchanged.
     */
    static float compress(float value, float softness, float scale, float mid, float exponent) {
        if (softness == 1e9f) {
            return value;
        }
        float ratio = value * (1.0f / (value + softness));
        float result = scale * ratio;
        result = result / mid;
        result = PowerUtil.powerFloat(result, exponent);
        result = mid * result;
        return result;
    }
    /**
     * A two-part curve on value/255 split at knee: a scaled power below the knee, and a power
     * mirrored at 1 above it, followed by outputExponent. For example, knee 0.5, input 191.25,
     * highlightExponent 2 and outputExponent 1 give 223.125. A highlightExponent of 1 returns the
     * input untouched.
     */
    static float mapHighlights(float value, float knee, float highlightExponent, float outputExponent,
                               float shadowScale, float shadowExponent) {
        if (highlightExponent == 1.0f) {
            return value;
        }
        float level = value / 255;
        level = Math.max(0.0f, Math.min(1.0f, level));
        // Levels at or below the knee are normalised to 0..1 by the knee, raised to
        // shadowExponent, scaled and clamped.
        if (level <= knee) {
            float shadow = level / knee;
            shadow = PowerUtil.powerFloat(shadow, shadowExponent);
            shadow = shadowScale * shadow;
            shadow = Math.max(0.0f, Math.min(1.0f, shadow));
            return shadow * 255;
        } else {
            // Above the knee, the distance to 1 is normalised by the span, so the exponent
            // compresses highlights toward 1 while the knee itself stays fixed.
            float span = 1.0f - knee;
            level = (1.0f - level) / span;
            level = PowerUtil.powerFloat(level, highlightExponent);
            level = 1.0f - level;
            level = span * level;
            level = knee + level;
            level = Math.max(0.0f, Math.min(1.0f, level));
            level = PowerUtil.powerFloat(level, outputExponent);
            return level * 255;
        }
    }

    /**
     * Works on three consecutive bytes starting at i, so i + 2 must be inside the array. The
     * saturation change is weighted by a ramp that rises from 0 at t to 1 at k, then falls by mU
     * per unit of luminance.
     */
    static void sharpenPixel(int i, byte[] pixelData, double[] pixelRGB,
                                     float t, float k, float mL, float mU, double amt) {
        if (amt == 0) {
            return;
        }
        int greenIndex = i+1;
        int blueIndex = i+2;
        pixelRGB[0] = (pixelData[i] & 255) / 255.f;
        pixelRGB[1] = (pixelData[greenIndex] & 255) / 255.f;
        pixelRGB[2] = (pixelData[blueIndex] & 255) / 255.f;
        float luminance = (float) (0.2125 * pixelRGB[0] + 0.7154 * pixelRGB[1] + 0.0721 * pixelRGB[2]);

        // Pixels at or below t, or above 0.75, are left unchanged.
        if (luminance <= t || luminance > upperSaturationThreshold) return;
        float m;
        // With t, k, mL and mU set to the threshold, knee and the two scales, luminance 0.2 gives
        // m ≈ 0.33 and luminance 0.5 gives m ≈ 0.56 (for threshold 0.15).
        if (luminance < k) {
            m = mL * (luminance - t);
        } else {
            m = 1.0f - mU * (luminance - k);
        }

        SaturationAdjuster.adjustSaturation(pixelRGB, m * amt);

        // The float-to-byte cast truncates toward zero.
        pixelData[i] = (byte) (pixelRGB[0] * 255);
        pixelData[greenIndex] = (byte) (pixelRGB[1] * 255);
        pixelData[blueIndex] = (byte) (pixelRGB[2] * 255);
    }

    /**
     * Clamps to 0..maxVal before casting. Results above 127 are stored as negative bytes; for
     * example, 200 becomes −56, which reads back as 200 when masked with & 255.
     */
    protected static byte clampToByte(float pixelValue, float maxVal) {
        if (pixelValue > maxVal) {
            pixelValue = maxVal;
        } else if (pixelValue < 0.0f) {
            pixelValue = 0.0f;
        }

        return (byte)pixelValue;
    }

}
