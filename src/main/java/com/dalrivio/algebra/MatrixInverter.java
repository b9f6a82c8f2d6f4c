package com.dalrivio.algebra;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Dense matrix inversion kernels.
 *
 * Large systems use blocked LU; smaller systems use Gauss-Jordan elimination.
 */
public class MatrixInverter {

    /** Side-length threshold for switching from Gauss-Jordan to blocked LU. */
    static final int MTThreshold = 200;

    // =========================================================================
    // Dispatch
    // =========================================================================

    /**
     * Dispatch to Gauss-Jordan for {@code size < MTThreshold} or blocked LU otherwise.
     * On success {@code AtA} holds the inverse.
     *
     * @param AtA_inv_buf    Gauss-Jordan scratch buffer (n x 2n); allocated when null.
     * @param flat_scratch   Row-major copy of AtA for blocked LU; receives the inverse. Ignored for GJ.
     * @param flat_inv_buf   Row-major LU workspace for blocked LU. Ignored for GJ.
     * @param size           Side length of the square matrix.
     */
    public static boolean invertAdaptive(
            double[][] AtA,
            double[][] AtA_inv_buf,
            double[] flat_scratch,
            double[] flat_inv_buf,
            int size) {

        // Example: a 150 x 150 matrix takes Gauss-Jordan; 200 x 200 and larger take blocked LU.
        if (size < MTThreshold) {
            // A null scratch becomes a new n x 2n array on each call; passing one in avoids that
            // allocation.
            if (AtA_inv_buf == null) AtA_inv_buf = new double[AtA.length][AtA.length << 1];
            return invertInPlace(AtA, AtA_inv_buf);
        }

        // Blocked LU inversion: flatten into the row-major scratch buffer (or allocate once).
        if (flat_scratch == null) flat_scratch = new double[size * size];
        if (flat_inv_buf == null) flat_inv_buf = new double[size * size];
        // Both flat buffers need at least size*size entries. AtA is rewritten only from
        // flat_scratch, which holds the inverse on success and the untouched input on a false
        // return. A singular matrix therefore leaves AtA unchanged.
        BlockLuSolver.flatten(AtA, flat_scratch);
        try {
            boolean ok = BlockLuSolver.invertBlockedLu(flat_scratch, flat_inv_buf, size);
            BlockLuSolver.unflatten(flat_scratch, AtA);
            return ok;
        } catch (ExecutionException e) {
            // A task failure is reported. AtA has not been rewritten yet and keeps its input.
            ModuleErrorDialog.showModuleError(e, "MatrixInverseLuMT");
            return false;
        } catch (CancellationException | InterruptedException e) {
            // Cancellation or interruption returns false with AtA unchanged.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return false;
        }
    }

    // =========================================================================
    // Gauss-Jordan elimination
    // =========================================================================

    /**
     * Invert the square matrix {@code A_mat} and write the result to {@code A_inv}.
     * Works for any size; uses a 2n-wide augmented matrix [A | I] in-place.
     *
     * @return {@code true} if successful; {@code false} if the matrix is singular.
     */
    public static boolean invertGaussJordan(double[][] A_mat, double[][] aug, double[][] A_inv) {
        // aug needs at least n rows of 2n entries. Its rows are swapped by reference, so their
        // order changes. A_mat is only read, and A_inv is written only on success.
        int n  = A_mat.length;
        int n2 = n << 1;

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) aug[i][j]     = A_mat[i][j];
            for (int j = 0; j < n; j++) aug[i][n + j] = (i == j) ? 1.0 : 0.0;
        }

        for (int col = 0; col < n; col++) {
            int pivotRow = col;
            double pivotVal = Math.abs(aug[col][col]);
            for (int row = col + 1; row < n; row++) {
                double v = Math.abs(aug[row][col]);
                if (v > pivotVal) { pivotVal = v; pivotRow = row; }
            }
            // This pivot threshold is absolute, not scaled to the matrix's magnitude.
            if (pivotVal < 1e-15) return false;

            if (pivotRow != col) {
                double[] tmp = aug[col]; aug[col] = aug[pivotRow]; aug[pivotRow] = tmp;
            }

            double scale = 1.0 / aug[col][col];
            // Normalizing the pivot row first makes each other row's entry in this column the
            // exact multiple to subtract.
            for (int j = 0; j < n2; j++) aug[col][j] *= scale;

            // Rows above the pivot are eliminated as well as rows below. After the last column the
            // left half is the identity and the right half is the inverse.
            for (int row = 0; row < n; row++) {
                if (row == col) continue;
                double factor = aug[row][col];
                if (factor == 0.0) continue;
                for (int j = 0; j < n2; j++)
                    aug[row][j] -= factor * aug[col][j];
            }
        }

        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                A_inv[i][j] = aug[i][n + j];
        return true;
    }

    // =========================================================================
    // Gauss-Jordan in-place
    // =========================================================================

    /**
     * In-place Gauss-Jordan elimination of a square matrix.
     * On call:  {@code A} contains the matrix to invert; {@code aug} is a 2n-column scratch buffer.
     * On return: {@code A} contains the inverse.
     *
     * @return {@code true} if successful; {@code false} if the matrix is singular.
     */
    public static boolean invertInPlace(double[][] A, double[][] aug) {
        // Same steps as invertGaussJordan, with A as both input and output. A is overwritten only
        // after every pivot passed, so a false return leaves A unchanged.
        final int n  = A.length;
        final int n2 = n << 1;

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) aug[i][j]     = A[i][j];
            for (int j = 0; j < n; j++) aug[i][n + j] = (i == j) ? 1.0 : 0.0;
        }

        for (int col = 0; col < n; col++) {
            int pivot = col;
            double pv = Math.abs(aug[col][col]);
            for (int r = col + 1; r < n; r++) {
                double v = Math.abs(aug[r][col]);
                if (v > pv) { pv = v; pivot = r; }
            }
            if (pv < 1e-15) return false;
            if (pivot != col) { double[] t = aug[col]; aug[col] = aug[pivot]; aug[pivot] = t; }

            double inv = 1.0 / aug[col][col];
            for (int j = 0; j < n2; j++) aug[col][j] *= inv;

            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                double f = aug[r][col];
                if (f == 0.0) continue;
                for (int j = 0; j < n2; j++) aug[r][j] -= f * aug[col][j];
            }
        }

        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                A[i][j] = aug[i][n + j];
        return true;
    }

    /**
     * Closed-form 3x3 matrix inverse via cofactor/adjugate expansion.
     * Writes the inverse into {@code inv} (pre-allocated 3x3). Returns {@code false} if singular.
     */
    public static boolean invert3x3(double[][] m, double[][] inv) {
        double a=m[0][0], b=m[0][1], c=m[0][2];
        double d=m[1][0], e=m[1][1], f=m[1][2];
        double g=m[2][0], h=m[2][1], k=m[2][2];

        // These are the first-row cofactors, and det is their expansion along that row. The first
        // column of the inverse reuses them because the adjugate is the transposed cofactor
        // matrix.
        double ei = e*k - f*h, fd = f*g - d*k, dh = d*h - e*g;
        double det = a*ei + b*fd + c*dh;
        // The threshold on det is absolute. Example: diag(2, 4, 5) gives ei=20, det=40 and
        // inv[0][0]=0.5.
        if (Math.abs(det) < 1e-15) return false;
        double invDet = 1.0 / det;

        inv[0][0] = ei    * invDet;  inv[0][1] = (c*h - b*k) * invDet;  inv[0][2] = (b*f - c*e) * invDet;
        inv[1][0] = fd    * invDet;  inv[1][1] = (a*k - c*g) * invDet;  inv[1][2] = (c*d - a*f) * invDet;
        inv[2][0] = dh    * invDet;  inv[2][1] = (b*g - a*h) * invDet;  inv[2][2] = (a*e - b*d) * invDet;
        return true;
    }
}
