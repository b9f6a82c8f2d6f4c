/*
 * Removes a local background from a row-major image and measures the noise left over. Each pixel
 * of en becomes the input pixel minus a binomial-kernel weighted mean of its neighbourhood. Near
 * the edges that mean uses only in-image weights, renormalized. The residual is sigma-clipped with
 * rejectionFilters[1] at 3 low and 3 high. Its standard deviation about zero, divided by 0.875,
 * becomes sigma, which is returned with the kept-sample count, their percentage and a status flag.
 */
package com.dalrivio.statistics;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class BackgroundSubtractor {

    /**
     * Subtracts a binomial-kernel smoothed background from {@code out} and
     * estimates the noise of the residual by sigma clipping.
     *
     * @return sigma, clipped sample count, clipped percentage and a status flag
     */
    public static Object[] subtractBackground(double[] out, int width, int y_max) {
        // Taken before out is set to null, for use as the denominator of the percentage.
        final int total_size = out.length;
        double min = 0.0;
        int s = 0;

        double[][] kernel = com.dalrivio.kernels.BinomialKernels.getBinomialKernel();
        // kernel.length is used for both dimensions, so a square kernel is expected. A size of 5
        // gives a radius r of 2.
        final int size = kernel.length;
        final int r = (size - 1) / 2;
        double[] en = new double[total_size];
        double val = 0;
        // val is 0, so mult is 2^0 = 1 and neighbour offsets are plain (l - r) and (k - r) pixels.
        final int mult = (int) Math.pow(2, val);
        for (int y = 0; y < y_max; y++) {
            int buff = y * width;
            for (int x = 0; x < width; x++) {
                int temp = x + buff;
                double nn = 0;
                // near the edges only the kernel weights inside the image are used and normalized
                if (x < (mult * r) || x >= width - (mult * r) || y < (mult * r)
                        || y >= y_max - (mult * r)) {
                    // div sums only the weights of in-image neighbours, so sum / div renormalizes.
                    // At corner x = 0, y = 0 with r = 2, only the lower-right 3x3 of a 5x5 kernel
                    // contributes.
                    double sum = 0.0;
                    double div = 0.0;
                    for (int k = 0; k < size; k++) {
                        int buff2 = width * mult * (k - r);
                        for (int l = 0; l < size; l++) {
                            if (x + (mult * (l - r)) < width && x + (mult * (l - r)) >= 0
                                    && y + (mult * (k - r)) < y_max
                                    && y + (mult * (k - r)) >= 0) {
                                double v = out[temp + mult * (l - r) + buff2];
                                sum += kernel[k][l] * v;
                                div += kernel[k][l];
                            }
                        }
                    }
                    nn = sum / div;
                } else {
                    double sum = 0.0;
                    for (int k = 0; k < size; k++) {
                        int buff2 = width * mult * (k - r);
                        for (int l = 0; l < size; l++) {
                            double v = out[temp + mult * (l - r) + buff2];
                            sum += kernel[k][l] * v;
                        }
                    }
                    nn = sum;
                }
                en[temp] = out[temp] - nn;
            }
        }
        kernel = null;
        double[] subtractions = en;
        out = null;
        en = null;
        double sigma = 0.0;
        double K_LOW = 3.0d;
        double K_HIGH = 3.0d;
        final int minsize = 40;
        double[] clip = SigmaClipping.clipByMethod(AstroPixelProcessor.rejectionFilters[1], subtractions,
                minsize, K_LOW, K_HIGH, false);
        subtractions = null;
        // A null clip result gives zeros and a flag of 0 in params[3], instead of 1.
        if (clip == null) {
            Object[] params = new Object[4];
            params[0] = 0.0;
            params[1] = 0;
            params[2] = 0.0;
            params[3] = 0;
            return params;
        }
        int sc = clip.length;
        double standard_deviation = Statistics.standardDeviationAbout(clip, 0.0, false);
        clip = null;
        double w = .875;
        // A standard deviation of 1.75 gives a sigma of 1.75 / 0.875 = 2.0.
        sigma = standard_deviation / w;
        // For example, 900 kept samples out of 1000 gives 90.0.
        double percentage = ((double) sc / (double) total_size) * 100.0;
        Object[] params = new Object[4];
        params[0] = sigma;
        params[1] = sc;
        params[2] = percentage;
        params[3] = 1;
        return params;
    }
}
