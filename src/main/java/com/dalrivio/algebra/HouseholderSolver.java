/*
 * Solves the least-squares problem a*x ≈ b, with at least as many rows as columns, by Householder
 * QR with column pivoting. The inputs are copied into r and qtb. Each step swaps the remaining
 * column with the largest squared norm into place and applies one reflector to the later columns
 * of r and to qtb. Back substitution on the upper triangle gives the solution in pivoted order,
 * and colPerm maps it back to the caller's column order. A rank-deficient pivot, a non-finite
 * value or an undersized array makes it return false.
 */
package com.dalrivio.algebra;

public class HouseholderSolver {

    public static boolean solveLeastSquares(
            int rows,
            int cols,
            double[][] a,
            double[] b,
            double[][] r,
            double[] qtb,
            double[] deltaA,
            double[] maxOffSqr,
            int[] colPerm
    )
    {
        if(rows<cols)
            return false;
        // Only the first rows entries and cols columns are used, so larger arrays are accepted.
        // qtb needs at least cols entries because it later doubles as scratch for unpermuting.
        if(b.length<rows||r.length<rows||qtb.length<rows||deltaA.length<cols||maxOffSqr.length<cols||colPerm.length<cols)
            return false;

        for(int row=0;row<rows;row++)
        {
            final double[] a_row = a[row];
            final double[] r_row = r[row];

            if(a_row.length<cols||r_row.length<cols)
                return false;

            System.arraycopy(a_row,0,r_row,0,cols);
            qtb[row] = b[row];
        }

        double maxNorm = 0.0;

        for(int col=0;col<cols;col++)
        {
            double normSqr = 0.0;
            for(int row=0;row<rows;row++)
            {
                final double value = r[row][col];
                normSqr += value*value;
            }

            maxOffSqr[col] = normSqr;
            colPerm[col] = col;
            maxNorm = Math.max(maxNorm,normSqr);
        }

        if(!(maxNorm>0.0)||!Double.isFinite(maxNorm))
            return false;

        // The threshold scales machine epsilon by the problem size and the largest column norm, so
        // the relative test is the same whatever the data's units. Any pivot or diagonal not above
        // it counts as rank deficient.
        final double rankTol = Math.ulp(1.0)*Math.max(rows,cols)*Math.sqrt(maxNorm)*32.0;

        for(int k=0;k<cols;k++)
        {
            int pivot = k;
            double maxPivotNorm = maxOffSqr[k];

            // Strict greater-than keeps the earliest column on ties, so equal norms leave the
            // column order unchanged.
            for(int col=k+1;col<cols;col++)
            {
                if(maxOffSqr[col]>maxPivotNorm)
                {
                    maxPivotNorm = maxOffSqr[col];
                    pivot = col;
                }
            }

            if(pivot!=k)
            {
                swapColumns(r,rows,k,pivot);

                final double pivotNorm = maxOffSqr[k];
                maxOffSqr[k] = maxOffSqr[pivot];
                maxOffSqr[pivot] = pivotNorm;

                final int permIdx = colPerm[k];
                colPerm[k] = colPerm[pivot];
                colPerm[pivot] = permIdx;
            }

            double normUnderRow = 0.0;
            // hypot accumulates the norm without squaring each entry, avoiding overflow or
            // underflow on extreme values.
            for(int row=k;row<rows;row++)
                normUnderRow = Math.hypot(normUnderRow,r[row][k]);

            if(!(normUnderRow>rankTol)||!Double.isFinite(normUnderRow))
                return false;

            // The sign is chosen opposite to r[k][k] so the subtraction below adds magnitudes
            // instead of cancelling. Example: column [3,4] gives norm 5, rankK -5, v = [8,4],
            // houseSqr 80 and houseCenter 0.025; reflecting [3,4] gives dot 40, scalar 1 and the
            // result [-5,0].
            final double rankK = r[k][k]>=0.0?-normUnderRow:normUnderRow;

            r[k][k] -= rankK;

            double houseSqr = 0.0;
            for(int row=k;row<rows;row++)
            {
                final double value = r[row][k];
                houseSqr += value*value;
            }

            if(!(houseSqr>0.0)||!Double.isFinite(houseSqr))
                return false;

            final double houseCenter = 2.0/houseSqr;

            for(int col=k+1;col<cols;col++)
            {
                double dot = 0.0;

                for(int row=k;row<rows;row++)
                    dot += r[row][k]*r[row][col];

                final double scalar = houseCenter*dot;
                for(int row=k;row<rows;row++)
                    r[row][col] -= scalar*r[row][k];
            }

            double qtbDot = 0.0;
            for(int row=k;row<rows;row++)
                qtbDot += r[row][k]*qtb[row];

            final double qtbScalar = houseCenter*qtbDot;
            for(int row=k;row<rows;row++)
                qtb[row] -= qtbScalar*r[row][k];

            // Column k itself is never reflected: its diagonal is written directly, and the rows
            // below keep the reflector vector, so r is not zero below the diagonal on return.
            r[k][k] = rankK;
            for(int col=k+1;col<cols;col++)
            {
                // Norms are recomputed from row k+1 down, which is the part the next pivot search
                // compares.
                double normSqr = 0.0;

                for(int row=k+1;row<rows;row++)
                {
                    final double value = r[row][col];
                    normSqr += value*value;
                }

                maxOffSqr[col] = normSqr;
            }
        }

        for(int col=cols-1;col>=0;col--)
        {
            final double[] r_row = r[col];
            double rhs = qtb[col];
            for(int k=col+1;k<cols;k++)
                rhs -= r_row[k]*deltaA[k];

            final double diag = r_row[col];

            if(!(Math.abs(diag)>rankTol)||!Double.isFinite(diag))
                return false;

            deltaA[col] = rhs/diag;
            if(!Double.isFinite(deltaA[col]))
                return false;
        }

        // Unpermuting uses qtb as scratch, which overwrites its first cols entries.
        for(int col=0;col<cols;col++)
            qtb[colPerm[col]] = deltaA[col];

        System.arraycopy(qtb,0,deltaA,0,cols);
        return true;
    }

    private static void swapColumns(double[][] matrix,int rows,int firstCol,int secondCol)
    {
        for(int row=0;row<rows;row++)
        {
            final double[] matrixRow = matrix[row];
            final double temp = matrixRow[firstCol];
            matrixRow[firstCol] = matrixRow[secondCol];
            matrixRow[secondCol] = temp;
        }
    }
}
