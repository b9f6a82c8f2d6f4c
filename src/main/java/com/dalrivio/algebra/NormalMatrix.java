package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Constructs the dense normal matrix A^T * A from a rectangular design matrix.
 *
 * The design matrix has one row per sample and one column per coefficient.
 * Large products are accumulated in parallel over coefficient columns so each
 * worker owns a disjoint region of the upper triangle.
 */
public class NormalMatrix {

    /** Computes A^T * A, sequentially for small matrices and in parallel for large ones. */
    public static double[][] computeGram(double[][] a) {
        // The choice depends on the element count of A. Example: 1000 rows by 20 coefficients is
        // exactly 20_000, which goes parallel. Every row must have at least a[0].length entries.
        if (a.length * a[0].length < 20_000)
            return gramSequential(a);
        return gramParallel(a);
    }

    private static double[][] gramSequential(double[][] a) {
        int rows = a.length;
        int coeffs = a[0].length;
        double[][] gram = new double[coeffs][coeffs];
        for (int row = 0; row < rows; row++) {
            double[] design = a[row];
            for (int left = 0; left < coeffs; left++) {
                double leftValue = design[left];
                double[] gramRow = gram[left];
                gramRow[left] += leftValue * leftValue;
                for (int right = left + 1; right < coeffs; right++) {
                    gramRow[right] += leftValue * design[right];
                }
            }
        }
        // Only the upper triangle was accumulated, and mirroring makes the result symmetric.
        for (int row = 1; row < coeffs; row++) {
            double[] gramRow = gram[row];
            for (int col = 0; col < row; col++) {
                gramRow[col] = gram[col][row];
            }
        }
        return gram;
    }

    /**
     * Accumulates A^T * A into a reused preallocated buffer.
     * The first {@code coeffCount} rows of {@code normalMatrix} are cleared first;
     * only the upper triangle (j >= i) is written.
     */
    public static void accumulateGram(double[][] a,
                                      double[][] normalMatrix,
                                      int rows, int coeffCount) {
        // Whole rows are cleared, so entries below the diagonal read as 0 afterward, not as
        // mirrored values. normalMatrix needs at least coeffCount rows of coeffCount entries.
        for (int row = 0; row < coeffCount; row++) {
            Arrays.fill(normalMatrix[row], 0.0);
        }
        for (int row = 0; row < rows; row++) {
            double[] design = a[row];
            for (int left = 0; left < coeffCount; left++) {
                double leftValue = design[left];
                double[] normalRow = normalMatrix[left];
                normalRow[left] += leftValue * leftValue;
                for (int right = left + 1; right < coeffCount; right++) {
                    normalRow[right] += leftValue * design[right];
                }
            }
        }
    }

    private static double[][] gramParallel(double[][] a) {
        int rows = a.length;
        int coeffs = a[0].length;
        double[][] gram = new double[coeffs][coeffs];
        // Columns go round-robin, so worker w owns gram rows w, w+stride, and so on. Each row
        // therefore has one writer and needs no locking. Example: 4 workers and 10 columns give
        // worker 1 rows 1, 5 and 9.
        int workers = Math.min(AstroPixelProcessor.threadCount, coeffs);
        List<Future<?>> futures = new ArrayList<>(workers);
        for (int worker = 0; worker < workers; worker++) {
            final int startCol = worker;
            final int stride = workers;
            futures.add(MatrixUtils2.poolExecutor.submit(() -> {
                for (int row = 0; row < rows; row++) {
                    double[] design = a[row];
                    for (int left = startCol; left < coeffs; left += stride) {
                        double leftValue = design[left];
                        double[] gramRow = gram[left];
                        // right starts at left, so this loop also adds the diagonal; the
                        // sequential version adds it as a separate term.
                        for (int right = left; right < coeffs; right++) {
                            gramRow[right] += leftValue * design[right];
                        }
                    }
                }
            }));
        }
        awaitAll(futures, "calculateHessianMT( double[][] A)");
        // Mirroring runs only after awaitAll returns, because it reads the upper triangle the
        // workers write.
        for (int row = 1; row < coeffs; row++) {
            double[] gramRow = gram[row];
            for (int col = 0; col < row; col++) {
                gramRow[col] = gram[col][row];
            }
        }
        return gram;
    }

    /** Blocks until all futures complete; reports the failure if any throw. */
    private static void awaitAll(List<Future<?>> futures, String label) {
        // An interrupt restores the flag and returns without waiting for later futures. A task
        // failure is reported and also returns. In both cases computeGram still returns the array.
        try {
            for (Future<?> f : futures) f.get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
            ModuleErrorDialog.showModuleError(ee, label);
        }
    }
}
