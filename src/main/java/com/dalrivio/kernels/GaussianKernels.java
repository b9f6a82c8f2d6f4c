package com.dalrivio.kernels;

/**
 * Provides Gaussian kernels for image filtering.
 *
 * <p>All kernels are normalised to sum to one (over the support).
 * Two representations are produced:
 * <ul>
 *   <li>{@code float[]} for the 1D kernel used by separable algorithms.</li>
 *   <li>{@code double[][]} for the 2D kernel (radially symmetric isotropic Gaussian).</li>
 * </ul>
 *
 * @see BinomialKernels
 */
public class GaussianKernels {

    /**
     * A normalised 2D Gaussian kernel of width {@code 2 * round(sigma) + 1} (at least 3),
     * whose standard deviation is half the given value.
     */
    public static double[][] createGaussianKernel2D(double sigma) {

        // The width comes from the undivided sigma. Math.round rounds half up, so sigma 1.5 gives
        // radius 2 and width 5. Any sigma below 0.5 gives radius 0, and the next check widens that
        // to 3.
        int radius = (int) Math.round(sigma);
        int size = 2 * radius + 1;

        if (size < 3) size = 3;
        double[][] kernel = new double[size][size];
        double sum = 0;

        // From here on sigma is the actual standard deviation: half the value that set the width.
        sigma = sigma/2.0;

        double coeff = 1.0 / (2.0 * sigma * sigma);
        // The size is always odd, so the centre falls on a whole index, equal to the radius.
        double center = (size - 1) / 2.0;

        // fill kernel
        for (int y = 0; y < size; y++)
        {
            double dy = y - center;
            for (int x = 0; x < size; x++)
            {
                double dx = x - center;
                kernel[y][x] = Math.exp(-coeff * (dx*dx + dy*dy));
                sum += kernel[y][x];
            }
        }

        // normalize
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                kernel[y][x] /= sum;
            }
        }

        return kernel;
    }


    /**
     * A kernel for Gaussian blurring
     * 
     * @param kernelRadius Radius of the convolution kernel. The sigma of the function is K/2.
     */
    public static float[] createGaussianKernel1D(float kernelRadius)
    {
        if (!Float.isFinite(kernelRadius) || kernelRadius <= 0) {
            throw new IllegalArgumentException(
                    "kernelRadius must be finite and greater than zero: " + kernelRadius);
        }

        // The half width is at least 1, so the kernel is at least 3 wide. For example, radius 0.3
        // gives width 3.
        final int halfWidth = Math.max(1, Math.round(kernelRadius));
        final int kernelWidth = 2 * halfWidth + 1;
        final float[] coefficients = new float[kernelWidth];

        final double sigma = kernelRadius * 0.5;
        final double inverseTwoSigmaSquared = 1.0 / (2.0 * sigma * sigma);
        // The centre is exp(0) = 1. The loop fills mirrored pairs, so each off-centre value counts
        // twice in the sum. With radius 2 (sigma 1) the values are 1, 0.607 and 0.135, and the sum
        // is about 2.48.
        coefficients[halfWidth] = 1.0f;
        double sum = 1.0;

        for (int i = 1; i <= halfWidth; i++) {
            final double value = Math.exp(-((double) i * i) * inverseTwoSigmaSquared);
            final float coefficient = (float) value;
            coefficients[halfWidth - i] = coefficient;
            coefficients[halfWidth + i] = coefficient;
            sum += value * 2.0;
        }

        // The sum is taken in double and applied in float. The float coefficients can therefore
        // add up to one only within float rounding.
        final float invSum = (float) (1.0 / sum);
        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] *= invSum;
        }

        return coefficients;
    }
}
