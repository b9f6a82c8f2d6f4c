package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ParallelLuSolver {
	// Block size for cache-blocked operations. Each block pivots rows
	// within the block. 32x32 doubles = 8KB per block.
	static final int blockSize = 32;
	/**
	 * Flatten n×n double[][] to a single double[] of length n*n (row-major).
	 *
	 * @param matrix n×n input matrix
	 * @param flat   pre-allocated output double[n*n]
	 */
	public static void flatten(double[][] matrix, double[] flat) {
		int n = matrix.length;
		int f = 0;
		for (int i = 0; i < n; i++) {
			System.arraycopy(matrix[i], 0, flat, f, n);
			f += n;
		}
	}

	/**
	 * Unflatten a double[n*n] back to n×n double[][].
	 */
	public static void unflatten(double[] flat, double[][] matrix) {
		int n = matrix.length;
		int f = 0;
		for (int i = 0; i < n; i++) {
			System.arraycopy(flat, f, matrix[i], 0, n);
			f += n;
		}
	}

	/**
	 * Example: n = 100 gives phase-2 tasks of 32, 32, 32 and 4 columns.
	 */
	static final int solveChunkSize = 32;

	/**
	 * Inverts the row-major n×n mat in place, and flatInv ends up holding the packed LU factors.
	 * Returns false with mat unchanged when a pivot falls below 1e-15.
	 */
	public static boolean invertByLu(double[] mat, double[] flatInv, int n)
		throws InterruptedException, ExecutionException
	{
		int threadCount = AstroPixelProcessor.threadCount;

		System.arraycopy(mat, 0, flatInv, 0, n * n);
		int[] perm = new int[n];
		for (int i = 0; i < n; i++) perm[i] = i;

		for (int bStart = 0; bStart < n; bStart += blockSize) {
			final int bEnd = Math.min(bStart + blockSize, n);

			for (int k = bStart; k < bEnd; k++) {
				int kn = k * n;
				int maxRow = k;
				double maxVal = Math.abs(flatInv[kn + k]);
				// The pivot search spans all remaining rows, not just the current block.
				for (int i = k + 1; i < n; i++) {
					final double a = Math.abs(flatInv[i * n + k]);
					if (a > maxVal) { maxVal = a; maxRow = i; }
				}
				if (maxVal < 1e-15) return false;
				if (maxRow != k) {
					int krn = maxRow * n;
					// Whole rows are swapped so factored and trailing columns stay aligned.
					for (int j = 0; j < n; j++) {
						int kj = kn + j, rj = krn + j;
						double tmp = flatInv[kj]; flatInv[kj] = flatInv[rj]; flatInv[rj] = tmp;
					}
					int p = perm[k]; perm[k] = perm[maxRow]; perm[maxRow] = p;
				}
				double pivot = flatInv[kn + k];
				for (int i = k + 1; i < n; i++) {
					int in = i * n;
					// Stores the L multiplier in place and updates only the panel's columns.
					// Columns from bEnd on are updated below.
					double f = (flatInv[in + k] /= pivot);
					for (int j = k + 1; j < bEnd; j++)
						flatInv[in + j] -= f * flatInv[kn + j];
				}
			}

			// Forward substitution with the unit lower panel forms the U rows for the trailing
			// columns.
			for (int k = bStart; k < bEnd; k++) {
				int kn = k * n;
				for (int j = bEnd; j < n; j++) {
					int kj = kn + j;
					double sum = flatInv[kj];
					for (int i = bStart; i < k; i++)
						sum -= flatInv[kn + i] * flatInv[i * n + j];
					flatInv[kj] = sum;
				}
			}

			// Each task owns a disjoint row range and reads only panel rows, so the tasks need no
			// locking.
			int nRem = n - bEnd;
			if (nRem > 0) {
				List<Callable<Void>> tasks = new ArrayList<>(threadCount);
				// Example: nRem = 100 and 8 threads give 13 rows per task, with the last task
				// taking 9.
				final int rowsPer = Math.max(1, (nRem + threadCount - 1) / threadCount);

				for (int t = 0; t < threadCount; t++) {
					final int rs = bEnd + t * rowsPer;
					final int re = Math.min(n, rs + rowsPer);
					if (rs >= re) break;
				final int panelStart = bStart;
					tasks.add(() -> {
						for (int i = rs; i < re; i++) {
							int in = i * n;
							for (int kk = panelStart; kk < bEnd; kk++) {
								double f = flatInv[in + kk];
								if (f == 0.0) continue;
								int kn2 = kk * n;
								for (int j = bEnd; j < n; j++)
									flatInv[in + j] -= f * flatInv[kn2 + j];
							}
						}
						return null;
					});
				}
				for (Future<Void> f : AstroPixelProcessor.primaryExecutor.invokeAll(tasks))
					f.get();
			}
		}

		// Phase 2: parallel triangular solves. Each worker processes column blocks
		// and writes the inverse columns into mat.
		List<Callable<Void>> tasks = new ArrayList<>(n);
		// Tasks write disjoint column ranges of mat and only read flatInv.
		for (int cs = 0; cs < n; cs += solveChunkSize) {
			final int s = cs, e = Math.min(n, cs + solveChunkSize);
			tasks.add(() -> {
				double[] b = new double[n];
				for (int j = s; j < e; j++) {
					for (int i = 0; i < n; i++) {
						// Starts from column j of the permuted identity, so this solves L·U·x =
						// P·e_j.
						double sum = (perm[i] == j) ? 1.0 : 0.0;
						for (int k = 0; k < i; k++) sum -= flatInv[i * n + k] * b[k];
						b[i] = sum;
					}
					for (int i = n - 1; i >= 0; i--) {
						int in = i * n;
						double sum = b[i];
						for (int k = i + 1; k < n; k++) sum -= flatInv[in + k] * b[k];
						// The U diagonal is nonzero because every pivot passed the 1e-15 check.
						b[i] = sum / flatInv[in + i];
					}
					for (int i = 0; i < n; i++) mat[i * n + j] = b[i];
				}
				return null;
			});
		}
		for (Future<Void> f : AstroPixelProcessor.primaryExecutor.invokeAll(tasks))
			f.get();
		return true;
	}
}
