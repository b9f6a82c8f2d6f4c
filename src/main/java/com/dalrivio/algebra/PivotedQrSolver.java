/*
 * Solves an overdetermined least-squares problem by Householder QR with column pivoting on a copy
 * of the matrix. It stops when the next pivot column's remaining norm falls under a tolerance. The
 * return value is the numerical rank, or -1 for bad dimensions or non-finite values. x receives a
 * basic solution, with zero coefficients for columns past the rank, mapped back to the original
 * column order. qr, qtb, columnNorms and permutation are caller workspace and are all overwritten.
 */
package com.dalrivio.algebra;

import java.util.Arrays;

/**
 * Pivoted Householder QR solver for dense rectangular least-squares problems.
 *
 * Solves min ||A x - b|| for rows >= cols without materializing A^T * A.
 */
public class PivotedQrSolver {
    public static int solveLeastSquares(
            int rows,
            int cols,
            double[][] a,
            double[] rhs,
            double[][] qr,
            double[] qtb,
            double[] x,
            double[] columnNorms,
            int[] permutation) {

        if (rows < cols) return -1;
        if (rhs.length < rows || qr.length < rows || qtb.length < rows
                || x.length < cols || columnNorms.length < cols || permutation.length < cols) {
            return -1;
        }

        double maxColumnNorm = 0.0;
        for (int row = 0; row < rows; row++) {
            double[] sourceRow = a[row];
            double[] targetRow = qr[row];
            if (sourceRow.length < cols || targetRow.length < cols) return -1;
            System.arraycopy(sourceRow, 0, targetRow, 0, cols);
            qtb[row] = rhs[row];
        }

        for (int col = 0; col < cols; col++) {
            double sumSq = 0.0;
            for (int row = 0; row < rows; row++) {
                double value = qr[row][col];
                sumSq += value * value;
            }
            if (!Double.isFinite(sumSq)) return -1;
            // Squared norms are stored because they serve only to rank columns, so no square root
            // is needed here.
            columnNorms[col] = sumSq;
            permutation[col] = col;
            if (sumSq > maxColumnNorm) maxColumnNorm = sumSq;
        }
        // An all-zero matrix returns rank 0 with x cleared.
        if (!(maxColumnNorm > 0.0)) {
            Arrays.fill(x, 0, cols, 0.0);
            return 0;
        }
        if (!Double.isFinite(maxColumnNorm)) return -1;

        // This is compared against an unsquared column norm, hence the square root. A 100x5 matrix
        // whose largest squared column norm is 4 gives about 2.2e-16*100*2*32 ≈ 1.4e-12.
        double tolerance = Math.ulp(1.0) * Math.max(rows, cols) * Math.sqrt(maxColumnNorm) * 32.0;
        int acceptedRank = cols;
        for (int k = 0; k < cols; k++) {
            int pivotColumn = k;
            double pivotNorm = columnNorms[k];
            for (int col = k + 1; col < cols; col++) {
                // Picks the remaining column with the largest squared norm; on a tie the earlier
                // column is kept.
                if (columnNorms[col] > pivotNorm) {
                    pivotNorm = columnNorms[col];
                    pivotColumn = col;
                }
            }

            if (pivotColumn != k) {
                swapColumns(qr, rows, k, pivotColumn);
                double normSwap = columnNorms[k];
                columnNorms[k] = columnNorms[pivotColumn];
                columnNorms[pivotColumn] = normSwap;

                int permutationSwap = permutation[k];
                permutation[k] = permutation[pivotColumn];
                permutation[pivotColumn] = permutationSwap;
            }

            double norm = 0.0;
            for (int row = k; row < rows; row++) {
                // hypot accumulates the norm without overflow or underflow in intermediate
                // squares.
                norm = Math.hypot(norm, qr[row][k]);
            }
            if (!Double.isFinite(norm)) return -1;
            // Truncates at the first small pivot, so this and later columns take no part in the
            // solve.
            if (!(norm > tolerance)) {
                acceptedRank = k;
                break;
            }

            // Alpha takes the sign opposite the diagonal, so qr[k][k] - alpha adds magnitudes
            // instead of cancelling.
            double alpha = qr[k][k] >= 0.0 ? -norm : norm;
            qr[k][k] -= alpha;
            double beta = 0.0;
            for (int row = k; row < rows; row++) {
                double value = qr[row][k];
                beta += value * value;
            }
            if (!(beta > 0.0) || !Double.isFinite(beta)) return -1;
            // With v the modified column k from row k down, beta = 2/(v·v) makes I - beta v vᵀ the
            // reflector that is applied below to the remaining columns and to qtb.
            beta = 2.0 / beta;

            for (int col = k + 1; col < cols; col++) {
                double dot = 0.0;
                for (int row = k; row < rows; row++) {
                    dot += qr[row][k] * qr[row][col];
                }
                dot *= beta;
                for (int row = k; row < rows; row++) {
                    qr[row][col] -= dot * qr[row][k];
                }
            }

            double dotB = 0.0;
            for (int row = k; row < rows; row++) {
                dotB += qr[row][k] * qtb[row];
            }
            dotB *= beta;
            for (int row = k; row < rows; row++) {
                qtb[row] -= dotB * qr[row][k];
            }

            // The diagonal now holds R's entry alpha, while rows below k keep the tail of v.
            qr[k][k] = alpha;
            for (int col = k + 1; col < cols; col++) {
                double tail = 0.0;
                for (int row = k + 1; row < rows; row++) {
                    double value = qr[row][col];
                    tail += value * value;
                }
                if (!Double.isFinite(tail)) return -1;
                // Tail norms are recomputed over the rows below k rather than downdated from
                // earlier values.
                columnNorms[col] = tail;
            }
        }

        // Back substitution runs over the leading acceptedRank block of R; entries of x past the
        // rank stay zero.
        Arrays.fill(x, 0, cols, 0.0);
        for (int row = acceptedRank - 1; row >= 0; row--) {
            double[] qrRow = qr[row];
            double sum = qtb[row];
            for (int col = row + 1; col < acceptedRank; col++) {
                sum -= qrRow[col] * x[col];
            }
            double diagonal = qrRow[row];
            if (!(Math.abs(diagonal) > tolerance) || !Double.isFinite(diagonal)) return -1;
            x[row] = sum / diagonal;
            if (!Double.isFinite(x[row])) return -1;
        }

        // qtb is no longer needed and serves as scratch to undo the pivoting: permutation [2,0,1]
        // with x = [a,b,c] yields [b,c,a].
        Arrays.fill(qtb, 0, cols, 0.0);
        for (int pivotedColumn = 0; pivotedColumn < cols; pivotedColumn++) {
            qtb[permutation[pivotedColumn]] = x[pivotedColumn];
        }
        System.arraycopy(qtb, 0, x, 0, cols);
        return acceptedRank;
    }

    private static void swapColumns(double[][] a, int rows, int left, int right) {
        for (int row = 0; row < rows; row++) {
            double[] matrixRow = a[row];
            double value = matrixRow[left];
            matrixRow[left] = matrixRow[right];
            matrixRow[right] = value;
        }
    }
}
