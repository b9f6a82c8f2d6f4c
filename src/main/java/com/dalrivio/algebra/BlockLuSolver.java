package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Blocked LU inversion routines for large square matrices.
 *
 * The implementation factors one panel at a time, updates the trailing
 * submatrix in parallel, then solves inverse columns in independent chunks.
 */
public class BlockLuSolver {

    /** Side length of each LU panel. */
    static final int blockSize       = 32;
    /** Number of inverse columns solved per task. */
    static final int solveChunkSize  = 32;

    /** Copies {@code mat} into {@code flat} in row-major order (used before mat is overwritten). */
    public static void flatten(double[][] mat, double[] flat) {
        // mat must be square and flat at least n*n long; element (i,j) lands at i*n + j.
        int n = mat.length;
        for (int i = 0, off = 0; i < n; i++, off += n)
            System.arraycopy(mat[i], 0, flat, off, n);
    }

    /** Copies row-major {@code flat} back into {@code mat} (used after in-place inversion). */
    public static void unflatten(double[] flat, double[][] mat) {
        int n = mat.length;
        for (int i = 0, off = 0; i < n; i++, off += n)
            System.arraycopy(flat, off, mat[i], 0, n);
    }

    /**
     * Inverts a {@code size * size} matrix stored in row-major {@code AtAFlat}
     * and writes the row-major inverse back into {@code AtAFlat}.
     * {@code AtA_inv_flat} is used as workspace and receives the LU factors.
     *
     * @return {@code true} if successful; {@code false} if a near-zero pivot was found (singular).
     */
    public static boolean invertBlockedLu(double[] AtAFlat, double[] AtA_inv_flat, int size)
            throws InterruptedException, ExecutionException {

        final int threads = AstroPixelProcessor.threadCount;
        // Factoring works on the copy, so AtAFlat keeps the input until phase 2 writes the
        // inverse. A false return leaves AtAFlat unchanged.
        System.arraycopy(AtAFlat, 0, AtA_inv_flat, 0, size * size);
        // perm[i] is the original row now at position i; it defines P in P*A = L*U.
        int[] perm = new int[size];
        for (int i = 0; i < size; i++) perm[i] = i;

        // ---- Phase 1: Factor A = LU with partial row pivoting ----
        for (int block = 0; block < size; block += blockSize) {
            int blockEnd = Math.min(block + blockSize, size);

            for (int k = block; k < blockEnd; k++) {
                int kN = k * size, diag = kN + k;

                int pivotRow = k;
                double pivotAbs = Math.abs(AtA_inv_flat[diag]);
                // The search covers the full remaining column, not just the panel, so pivoting
                // matches unblocked LU.
                for (int r = k + 1; r < size; r++) {
                    double abs = Math.abs(AtA_inv_flat[r * size + k]);
                    if (abs > pivotAbs) { pivotAbs = abs; pivotRow = r; }
                }
                // This threshold is absolute and ignores the matrix scale: a matrix whose entries
                // are all near 1e-16 is rejected too.
                if (pivotAbs < 1e-15) return false;

                if (pivotRow != k) {
                    int pivOff = pivotRow * size;
                    // The swap covers the whole row, including L multipliers already stored left
                    // of k, so L stays consistent with perm.
                    for (int c = 0; c < size; c++) {
                        int a = kN + c, b = pivOff + c;
                        double tmp = AtA_inv_flat[a]; AtA_inv_flat[a] = AtA_inv_flat[b]; AtA_inv_flat[b] = tmp;
                    }
                    int tmpP = perm[k]; perm[k] = perm[pivotRow]; perm[pivotRow] = tmpP;
                }

                double pivotVal = AtA_inv_flat[diag];
                for (int i = k + 1; i < size; i++) {
                    int iN = i * size;
                    int eIdx = iN + k;
                    // L multipliers are stored below the diagonal; L's unit diagonal is not
                    // stored.
                    AtA_inv_flat[eIdx] /= pivotVal;
                    double multiplier = AtA_inv_flat[eIdx];
                    // Inside the panel only columns before blockEnd are updated. Columns to the
                    // right are brought up to date by the U-panel solve and the trailing update.
                    for (int j = k + 1; j < blockEnd; j++)
                        AtA_inv_flat[iN + j] -= multiplier * AtA_inv_flat[kN + j];
                }
            }

            // U panel: forward-substitution for columns [blockEnd, size)
            for (int k = block; k < blockEnd; k++) {
                int kN = k * size;
                // This solves L11 * U12 = A12 with the panel's unit lower triangle, using rows
                // block..k-1 that are already final.
                for (int j = blockEnd; j < size; j++) {
                    int kJ = kN + j;
                    double sum = AtA_inv_flat[kJ];
                    for (int m = block; m < k; m++)
                        sum -= AtA_inv_flat[kN + m] * AtA_inv_flat[m * size + j];
                    AtA_inv_flat[kJ] = sum;
                }
            }

            // Trailing submatrix: rank-k update in parallel
            int remaining = size - blockEnd;
            if (remaining > 0) {
                final int fBlock = block, fBlockEnd = blockEnd;
                List<Callable<Void>> mults = new ArrayList<>(threads);
                // Ceiling division. Example: remaining=100 and threads=8 give rowChunk=13, so
                // seven tasks take 13 rows and the last takes 9. Each task writes only its own
                // rows and reads panel rows no task writes.
                int rowChunk = Math.max(1, (remaining + threads - 1) / threads);
                for (int t = 0; t < threads; t++) {
                    int iStart = blockEnd + t * rowChunk;
                    int iEnd   = Math.min(size, iStart + rowChunk);
                    if (iStart >= iEnd) break;
                    final int fIS = iStart, fIE = iEnd;
                    mults.add(() -> {
                        for (int i = fIS; i < fIE; i++) {
                            int iN = i * size;
                            for (int k = fBlock; k < fBlockEnd; k++) {
                                double lik = AtA_inv_flat[iN + k];
                                // A zero multiplier contributes nothing, so its row update is
                                // skipped.
                                if (lik == 0.0) continue;
                                int kN = k * size;
                                for (int j = fBlockEnd; j < size; j++)
                                    AtA_inv_flat[iN + j] -= lik * AtA_inv_flat[kN + j];
                            }
                        }
                        return null;
                    });
                }
                // get() rethrows a task failure as ExecutionException. The next panel starts only
                // after every update has finished.
                for (Future<Void> f : AstroPixelProcessor.primaryExecutor.invokeAll(mults)) f.get();
            }
        }

        // ---- Phase 2: Solve L*U*X = P*I column-by-column, parallelized by column chunks ----
        List<Callable<Void>> invTasks = new ArrayList<>(size);
        for (int colStart = 0; colStart < size; colStart += solveChunkSize) {
            final int fCS = colStart, fCE = Math.min(size, colStart + solveChunkSize);
            invTasks.add(() -> {
                // Each task has its own xCol and writes only its own columns of AtAFlat. The LU
                // factors are only read in this phase.
                double[] xCol = new double[size];
                for (int col = fCS; col < fCE; col++) {
                    for (int i = 0; i < size; i++) {
                        // The right-hand side is column col of P*I: row i gets 1 when its original
                        // row index is col.
                        double sum = (perm[i] == col) ? 1.0 : 0.0;
                        for (int j = 0; j < i; j++)
                            sum -= AtA_inv_flat[i * size + j] * xCol[j];
                        xCol[i] = sum;
                    }
                    for (int i = size - 1; i >= 0; i--) {
                        int iN = i * size;
                        double sum = xCol[i];
                        for (int j = i + 1; j < size; j++)
                            sum -= AtA_inv_flat[iN + j] * xCol[j];
                        // Every diagonal here already passed the pivot test in phase 1.
                        xCol[i] = sum / AtA_inv_flat[iN + i];
                    }
                    for (int i = 0; i < size; i++)
                        AtAFlat[i * size + col] = xCol[i];
                }
                return null;
            });
        }
        for (Future<Void> f : AstroPixelProcessor.primaryExecutor.invokeAll(invTasks)) f.get();

        return true;
    }
}
