package com.dalrivio.algebra;

import java.util.Arrays;

public class CholeskySolver
{
    /**
     * Returns false when AtA is not positive definite; deltaA is then untouched, but AtA and Atb
     * are already overwritten. On success AtA holds the upper triangular factor R, with R^T*R
     * equal to the Gram matrix.
     */
    public static boolean solveNormalEquations(double[][] design,double[] residuals,double[][] AtA,double[] Atb,double[] forwardScratch,double[] deltaA)
    {
        final int m = design.length;
        final int numActive = design[0].length;

        //Accumulate AtA from design rows

        NormalMatrix.accumulateGram(design,AtA,m,numActive);

        //Atb from design rows and current residuals

        Arrays.fill(Atb,0.0);
        for(int i=0;i<m;i++)
        {
            final double[] row = design[i];
            final double ri = residuals[i];

            for(int u=0;u<numActive;u++)
                Atb[u] += row[u]*ri;
        }

        //Cholesky decompose AtA in place

        if(!choleskyDecompose(AtA))
            return false;

        //Solve via forward and back substitution

        choleskySubstitute(AtA,Atb,deltaA,forwardScratch);

        return true;
    }

    /**
     * Solves A*x = b for a symmetric positive definite A, which is left unchanged: factor receives
     * the upper triangular Cholesky factor and diagonal its diagonal. Returns false when A is not
     * positive definite; x is then untouched.
     */
    public static boolean solve(double[][] A, double[] b, double[][] factor, double[] diagonal, double[] scratch, double[] x)
    {
        for(int i=0;i<A.length;i++)
            System.arraycopy(A[i],0,factor[i],0,A.length);

        if(!choleskyDecompose(factor))
            return false;

        for(int i=0;i<A.length;i++)
            diagonal[i] = factor[i][i];

        choleskySubstitute(factor,b,x,scratch);

        return true;
    }

    /**
     * Reads and writes only the diagonal and upper triangle, so the lower triangle is neither
     * needed nor changed. Example: [[4,2],[2,5]] becomes upper entries 2, 1 and 2. The negated
     * comparison also rejects a NaN pivot.
     */
    private static boolean choleskyDecompose(double[][] A)
    {
        final int n = A.length;

        for(int j=0;j<n;j++)
        {
            double sum = A[j][j];

            //Subtract contributions from rows above j

            for(int k=0;k<j;k++)
                sum -= A[k][j]*A[k][j];

            //Pivot must be positive for a positive-definite matrix

            if(!(sum>0.0)||!Double.isFinite(sum))
                return false;

            final double diag = Math.sqrt(sum);
            A[j][j] = diag;
            final double invDiag = 1.0/diag;

            //Row j right of the diagonal

            double[] aj = A[j];

            for(int i=j+1;i<n;i++)
            {
                double v = aj[i];

                for(int k=0;k<j;k++)
                    v -= A[k][j]*A[k][i];

                aj[i] = v*invDiag;
            }
        }

        return true;
    }

    //Solves A^T*A*deltaA = Atb using forward substitution (A^T * y = Atb)
    //then back substitution (A * deltaA = y), both using upper triangular storage.

    private static void choleskySubstitute(double[][] A,double[] Atb,double[] deltaA,double[] y)
    {
        final int n = A.length;

        //Forward substitution: A^T * y = Atb
        //A holds the upper triangular factor, so L[j][k] is A[k][j]

        for(int j=0;j<n;j++)
        {
            double sum = Atb[j];

            for(int k=0;k<j;k++)
                sum -= A[k][j]*y[k];

            y[j] = sum/A[j][j];
        }

        //Back substitution: A * deltaA = y

        for(int j=n-1;j>=0;j--)
        {
            // deltaA is filled from the last index down, since each entry needs the ones after it.
            double[] aj = A[j];
            double sum = y[j];

            for(int k=j+1;k<n;k++)
                sum -= aj[k]*deltaA[k];

            deltaA[j] = sum/aj[j];
        }
    }
}
