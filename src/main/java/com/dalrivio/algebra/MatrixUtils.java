/*
 * Dense helpers that apply a weighted combination of basis rows through a design matrix, and that
 * build normal equations from a design matrix and a residual vector.
 */
package com.dalrivio.algebra;

import java.util.Arrays;

public class MatrixUtils
{
    /**
     * Returns testDesign times the sum of basis rows weighted by activeCoeffs. The weighted sum
     * goes first into one vector of numTerms entries, so each output entry is a single dot
     * product. For basis rows [1,0] and [0,1] with coefficients 2 and 3, that vector is [2,3].
     * Only the first basis.length coefficients are read.
     */
    public static double[] projectTransposed(double[][] testDesign, double[][] basis, double[] activeCoeffs)
    {
        int dimension = testDesign.length;
        int numTerms = testDesign[0].length;
        int count = basis.length;

        double[] weightedBasis = new double[numTerms];
        double[] output = new double[dimension];

        for(int i=0;i<count;i++)
        {
            final double[] iRow = basis[i];
            final double c = activeCoeffs[i];

            for(int j=0;j<numTerms;j++)
                weightedBasis[j] += iRow[j]*c;
        }

        for(int i=0;i<dimension;i++)
        {
            final double[] iRow = testDesign[i];

            double sum = 0.0;

            for(int j=0;j<numTerms;j++)
                sum += iRow[j]*weightedBasis[j];

            output[i] = sum;
        }

        return output;
    }

    /**
     * Gives the same result as projectTransposed but writes into the caller's output array, which
     * needs at least testDesign.length entries.
     */
    public static void projectTransposedInto(double[][] testDesign, double[][] basis, double[] activeCoeffs, double[] output)
    {
        int dimension = testDesign.length;
        int numTerms = testDesign[0].length;
        int count = basis.length;
        double[] weightedBasis = new double[numTerms];

        for(int i=0;i<count;i++)
        {
            final double[] iRow = basis[i];
            final double c = activeCoeffs[i];

            for(int j=0;j<numTerms;j++)
                weightedBasis[j] += iRow[j]*c;
        }

        for(int i=0;i<dimension;i++)
        {
            final double[] iRow = testDesign[i];

            double sum = 0.0;

            for(int j=0;j<numTerms;j++)
                sum += iRow[j]*weightedBasis[j];

            output[i] = sum;
        }
    }
    /**
     * Builds AtA = design^T design and Atb = design^T residuals from the first m rows and numTerms
     * columns. Both are zeroed first so stale values never carry over.
     */
    public static void accumulateNormalEquations(int m, int numTerms, double[][] design, double[] residuals, double[][] AtA, double[] Atb) {
        Arrays.fill(Atb, 0.0);
        for(int j=0;j<numTerms;j++)
            Arrays.fill(AtA[j], 0.0);

        for(int i=0;i<m;i++)
        {
            final double[] row = design[i];
            final double ri = residuals[i];

            for(int u=0;u<numTerms;u++)
            {
                final double ru = row[u];
                Atb[u] += ru*ri;

                final double[] AtAu = AtA[u];
                AtAu[u] += ru*ru;

                for(int v=u+1;v<numTerms;v++)
                    AtAu[v] += ru*row[v];
            }
        }

        // Only the diagonal and the upper triangle were accumulated; mirroring fills the lower
        // half so AtA comes back fully symmetric.
        for(int u=1;u<numTerms;u++)
        {
            final double[] AtAu = AtA[u];

            for(int v=0;v<u;v++)
                AtAu[v] = AtA[v][u];
        }
    }
}
