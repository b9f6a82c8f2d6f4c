package com.dalrivio.kernels;

/**
 * Provides a binomial smoothing kernel for image filtering.
 *
 * <p>The 5x5 kernel is the separable (outer) product of the 1D binomial kernel
 * {@code [1, 4, 6, 4, 1] / 16} with itself:
 * {@code K2D[i][j] = K1D[i] * K1D[j]}. It is non-negative and sums to one.
 */
public class BinomialKernels {
    /**
     * Built once and cached. Every caller gets this same array, so a caller that writes into it
     * changes the kernel for all later callers.
     */
    private static double[][] binomialKernel;

    /**
     * A kernel for a binomial function
     */
    public static double[][] getBinomialKernel()
    {
        if (binomialKernel == null) {
            binomialKernel = new double[5][5];

            //Normalised binomial kernel: outer product of [1, 4, 6, 4, 1] with itself
            //scaled by 256 = 16 * 16 (the 5x5 2D binomial kernel).
            binomialKernel[0][0] = binomialKernel[4][0] = 1.0/256.0;
            binomialKernel[0][1] = binomialKernel[4][1] = 4.0/256.0;
            binomialKernel[0][2] = binomialKernel[4][2] = 6.0/256.0;
            binomialKernel[0][3] = binomialKernel[4][3] = 4.0/256.0;
            binomialKernel[0][4] = binomialKernel[4][4] = 1.0/256.0;

            binomialKernel[1][0] = binomialKernel[3][0] = 4.0/256.0;
            binomialKernel[1][1] = binomialKernel[3][1] = 16.0/256.0;
            binomialKernel[1][2] = binomialKernel[3][2] = 24.0/256.0;
            binomialKernel[1][3] = binomialKernel[3][3] = 16.0/256.0;
            binomialKernel[1][4] = binomialKernel[3][4] = 4.0/256.0;

            // The centre row is 6 times [1, 4, 6, 4, 1]. Rows 0 and 4, and rows 1 and 3, are
            // mirror copies. All 25 entries add up to 256/256 = 1.
            binomialKernel[2][0] = 6.0/256.0;
            binomialKernel[2][1] = 24.0/256.0;
            binomialKernel[2][2] = 36.0/256.0;
            binomialKernel[2][3] = 24.0/256.0;
            binomialKernel[2][4] = 6.0/256.0;
        }
        
        return binomialKernel;
    }
}
