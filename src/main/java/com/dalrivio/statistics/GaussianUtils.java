package com.dalrivio.statistics;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Pure math utilities for building a Gaussian offset table and applying
 * clamped jitter offsets to sample values. Holds no image state.
 */
public class GaussianUtils {
    /** Precalculated normalization term of the Gaussian function. */
    private static final double sqrtTwoPi = Math.sqrt(2 * Math.PI);

    /**
     * Builds a table of offsets sampled along a Gaussian curve. Each
     * position is repeated in proportion to its Gaussian weight, so picking
     * a random entry yields a roughly Gaussian distributed offset.
     *
     * @param sigma spread of the distribution before scaling
     * @param box scale for the offsets
     * @return array of offsets
     */
    public static double[] gaussianKernel(double sigma, double box) {
        // Dividing by box here and multiplying by box at 471 cancel for the offsets, which are i *
        // sigma / 10 for i from -60 to 60, i.e. up to ±6 sigma in steps of sigma / 10. box only
        // scales the weights' height, box / (sigma * sqrt(2π)); the exponent reduces to i * i /
        // 200.
        sigma = sigma / (float) box;
        int multiplier = 10;
        int kernel_multiplier = 6;
        double positions[] = new double[2 * kernel_multiplier * multiplier + 1];
        double weights[] = new double[2 * kernel_multiplier * multiplier + 1];
        int start = -1 * kernel_multiplier * multiplier;
        int stop = kernel_multiplier * multiplier;
        double pre_calculated_normalization = 2 * sigma * sigma;
        double sum = 0;
        for (int i = start; i <= stop; i++) {
            double x = i * sigma / multiplier;
            positions[i - start] = x;
            weights[i - start] = 1 / (sigma * sqrtTwoPi) * Math.exp(-1
                    * (x * x / pre_calculated_normalization));
            sum += weights[i - start];
        }
        int n = 0;
        int total_multiplier = 10;
        // Each position gets round(weight * 10) + 1 entries, so even the tails appear once and the
        // table has at least 121 entries. With sigma = 1 and box = 1 the centre weight is 0.399,
        // giving 5 copies of 0.
        for (int i = start; i <= stop; i++) {
            int total = (int) Math.round(weights[i - start] * total_multiplier);
            for (int j = 0; j <= total; j++) {
                n++;
            }
        }
        int count = n;
        double[] kernel = new double[count];
        int t = 0;
        for (int i = start; i <= stop; i++) {
            int total = (int) Math.round(weights[i - start] * total_multiplier);
            for (int j = 0; j <= total; j++) {
                kernel[t] = positions[i - start] * box;
                t++;
            }
        }
        positions = null;
        weights = null;
        return kernel;
    }

    /**
     * Adds a randomly chosen offset to a pixel value while clamping it
     * to the min to max range.
     * <p>
     * @param pixel input unmodified pixel value
     * @param jitters array of offsets
     * @param max clamp value
     * @param min clamp value
     * @return jittered pixel
     */
    public static float jitterClamped(float pixel, double jitters[], float max,
            float min) {
        // jitters must be non-empty, since nextInt(0) throws IllegalArgumentException. max is
        // tested first, and a NaN result passes through unclamped.
        pixel += (float) jitters[ThreadLocalRandom.current().nextInt(jitters.length)];
        if (pixel > max)
            pixel = max;
        else if (pixel < min)
            pixel = min;
        return pixel;
    }

}
