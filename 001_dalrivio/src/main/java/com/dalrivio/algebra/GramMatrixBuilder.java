package com.dalrivio.algebra;

import java.util.Arrays;

/// Builds the Gram matrix `X'X` in-place from a given matrix `X`.
public class GramMatrixBuilder {

	/**
	 * Computes the Gram matrix, using the multithreaded multiplier for large inputs.
	 *
	 * @param X input matrix (N×K)
	 * @param G output Gram matrix (K×K), written in place
	 */
	public static void buildGram(final double[][] X, final double[][] G) {
		final int rows = X.length;
		final int cols = X[0].length;
		int volume = rows * cols;
		// Both paths add into G, so it is zeroed first.
		for (int j = 0; j < cols; j++)
			Arrays.fill(G[j], 0.0);
		// Example: 1000 rows × 20 columns = 20000 takes the parallel path.
		if (volume < 20000)
			MatrixOps.accumulateGram(X, G);
		else
			ParallelMatrixMultiplier.transposeProductInto(X, G);
	}
}
