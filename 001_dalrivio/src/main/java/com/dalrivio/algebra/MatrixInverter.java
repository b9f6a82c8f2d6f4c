package com.dalrivio.algebra;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class MatrixInverter {
	/**
	 * Below 200 rows the sequential Gauss-Jordan runs, and from 200 on the parallel blocked LU.
	 */
	static final int MTThreshold = 200;
	/**
	 * Replaces matrix_ with its inverse, and workingArray_ must be n×2n. Null buffers are
	 * allocated. On false, matrix_ keeps its values, and interruption or cancellation also gives
	 * false.
	 */
	public static boolean invert(double[][] matrix_, double[][] workingArray_,
			double[] flatMatrix, double[] flatInverse, int n) {
		boolean success = true;
		if (n < MTThreshold) {
			if (workingArray_ == null)
				workingArray_ = new double[matrix_.length][2 * matrix_.length];
			success = invertGaussJordan(matrix_, workingArray_);
		} else {
			if (flatMatrix == null)
				flatMatrix = new double[n * n];
			if (flatInverse == null)
				flatInverse = new double[n * n];
			ParallelLuSolver.flatten(matrix_, flatMatrix);
			try {
				// invertByLu writes the inverse back into its first argument, so flatMatrix is
				// what gets unflattened.
				success = ParallelLuSolver.invertByLu(flatMatrix, flatInverse, n);
			} catch (ExecutionException e) {
				ModuleErrorDialog.showModuleError(e, "MatrixInverseLuMT");
				return false;
			} catch (InterruptedException | CancellationException ignored) {
				if (ignored instanceof InterruptedException) Thread.currentThread().interrupt();
				return false;
			}
			ParallelLuSolver.unflatten(flatMatrix, matrix_);
		}
		return success;
	}
	/**
	 * Writes the inverse into a separate array. On the Gauss-Jordan path m is never modified.
	 */
	public static boolean invert(double[][] m, double[][] work, double[][] inverse,
			double[] flatM, double[] flatI, int n) {
		if (n < MTThreshold) {
			if (work == null)
				work = new double[m.length][2 * m.length];
			return invertGaussJordan(m, work, inverse);
		}
		if (flatM == null)
			flatM = new double[n * n];
		if (flatI == null)
			flatI = new double[n * n];
		ParallelLuSolver.flatten(m, flatM);
		try {
			boolean success = ParallelLuSolver.invertByLu(flatM, flatI, n);
			ParallelLuSolver.unflatten(flatM, inverse);
			return success;
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, "MatrixInverseLuMT");
			return false;
		} catch (InterruptedException | CancellationException ignored) {
			if (ignored instanceof InterruptedException) Thread.currentThread().interrupt();
			return false;
		}
	}
	/**
	 * Gauss-Jordan on [m | I] with partial pivoting. Example: m = [[2]] becomes [1 | 0.5], giving
	 * 0.5.
	 */
	public static boolean invertGaussJordan(double[][] m, double[][] work, double[][] inverse) {
		int n = m.length;
		int w = 2 * n;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++)
				work[i][j] = m[i][j];
			for (int j = 0; j < n; j++)
				work[i][n + j] = (i == j) ? 1.0 : 0.0;
		}
		for (int k = 0; k < n; k++) {
			int maxRow = k;
			double maxVal = Math.abs(work[k][k]);
			for (int i = k + 1; i < n; i++) {
				double v = Math.abs(work[i][k]);
				if (v > maxVal) {
					maxVal = v;
					maxRow = i;
				}
			}
			// The 1e-15 threshold is absolute, not scaled by the size of the entries.
			if (maxVal < 1e-15) return false;
			if (maxRow != k) {
				// Swaps row references instead of copying 2n values.
				double[] temp = work[k];
				work[k] = work[maxRow];
				work[maxRow] = temp;
			}
			double pivot = 1.0 / work[k][k];
			for (int j = 0; j < w; j++)
				work[k][j] *= pivot;
			for (int i = 0; i < n; i++) {
				if (i == k) continue;
				double factor = work[i][k];
				// A zero factor skips a full 2n-wide row pass.
				if (factor == 0.0) continue;
				for (int j = 0; j < w; j++)
					work[i][j] -= factor * work[k][j];
			}
		}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				inverse[i][j] = work[i][n + j];
		return true;
	}
	/**
	 * Same elimination as above, but the inverse overwrites m. On false, m is untouched.
	 */
	public static boolean invertGaussJordan(double[][] m, double[][] work) {
		int n = m.length;
		int w = 2 * n;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++)
				work[i][j] = m[i][j];
			for (int j = 0; j < n; j++)
				work[i][n + j] = (i == j) ? 1.0 : 0.0;
		}
		for (int k = 0; k < n; k++) {
			int maxRow = k;
			double maxVal = Math.abs(work[k][k]);
			for (int i = k + 1; i < n; i++) {
				double v = Math.abs(work[i][k]);
				if (v > maxVal) { maxVal = v; maxRow = i; }
			}
			if (maxVal < 1e-15) return false;
			if (maxRow != k) {
				double[] temp = work[k];
				work[k] = work[maxRow];
				work[maxRow] = temp;
			}
			double pivot = 1.0 / work[k][k];
			for (int j = 0; j < w; j++)
				work[k][j] *= pivot;
			for (int i = 0; i < n; i++) {
				if (i == k) continue;
				double factor = work[i][k];
				if (factor == 0.0) continue;
				for (int j = 0; j < w; j++)
					work[i][j] -= factor * work[k][j];
			}
		}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				m[i][j] = work[i][n + j];
		return true;
	}

}
