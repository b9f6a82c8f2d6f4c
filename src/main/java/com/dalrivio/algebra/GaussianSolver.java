/*
 * Solves a square linear system by copying the matrix and right-hand side into caller buffers,
 * running forward elimination with partial pivoting, then back substitution. The solution array
 * carries the right-hand side through elimination and ends up holding x. False is returned when a
 * pivot falls below a scale-relative tolerance or any diagonal or result is non-finite; `matrix`
 * and `rhs` are never written.
 */
package com.dalrivio.algebra;

/**
 * Dense Gaussian elimination solver with partial pivoting.
 *
 * Solves A x = b without materializing A^T * A or a general matrix inverse.
 * The supplied workspace matrix is overwritten with row-reduced coefficients.
 */
public class GaussianSolver {
    public static boolean solveGaussian(double[][] matrix, double[] rhs, double[][] workspace, double[] solution) {
        int n = matrix.length;
        double maxAbs = 0.0;
        for (int row = 0; row < n; row++) {
            double[] source = matrix[row];
            double[] target = workspace[row];
            for (int col = 0; col < n; col++) {
                double value = source[col];
                target[col] = value;
                maxAbs = Math.max(maxAbs, Math.abs(value));
            }
            solution[row] = rhs[row];
        }
        // The threshold scales with size and the largest entry: n=4 and maxAbs=10 give about
        // 2.2e-16*4*10*16 ≈ 1.4e-13. An all-zero matrix gives 0, so its first pivot fails the
        // strict test below.
        double tolerance = Math.ulp(1.0) * n * maxAbs * 16.0;

        for (int pivotRow = 0; pivotRow < n; pivotRow++) {
            int bestRow = pivotRow;
            double bestMagnitude = Math.abs(workspace[pivotRow][pivotRow]);
            for (int row = pivotRow + 1; row < n; row++) {
                double magnitude = Math.abs(workspace[row][pivotRow]);
                if (magnitude > bestMagnitude) {
                    bestMagnitude = magnitude;
                    bestRow = row;
                }
            }
            // The negated comparison also rejects a NaN magnitude, which fails every ordered test.
            if (!(bestMagnitude > tolerance) || !Double.isFinite(bestMagnitude)) return false;
            // Row references are swapped rather than copied, so the workspace rows come back
            // permuted; the right-hand side entries move with them.
            if (bestRow != pivotRow) {
                double[] rowSwap = workspace[pivotRow];
                workspace[pivotRow] = workspace[bestRow];
                workspace[bestRow] = rowSwap;
                double rhsSwap = solution[pivotRow];
                solution[pivotRow] = solution[bestRow];
                solution[bestRow] = rhsSwap;
            }

            double[] pivotRowData = workspace[pivotRow];
            double inversePivot = 1.0 / pivotRowData[pivotRow];
            for (int row = pivotRow + 1; row < n; row++) {
                double[] targetRow = workspace[row];
                double factor = targetRow[pivotRow] * inversePivot;
                // This is set to an exact zero instead of a rounded remainder. Back substitution
                // reads only the entries right of the diagonal.
                targetRow[pivotRow] = 0.0;
                for (int col = pivotRow + 1; col < n; col++) {
                    targetRow[col] -= factor * pivotRowData[col];
                }
                solution[row] -= factor * solution[pivotRow];
            }
        }

        for (int row = n - 1; row >= 0; row--) {
            double[] matrixRow = workspace[row];
            double sum = solution[row];
            for (int col = row + 1; col < n; col++) {
                sum -= matrixRow[col] * solution[col];
            }
            double diagonal = matrixRow[row];
            if (!(Math.abs(diagonal) > 0.0) || !Double.isFinite(diagonal)) return false;
            solution[row] = sum / diagonal;
            if (!Double.isFinite(solution[row])) return false;
        }
        return true;
    }
}
