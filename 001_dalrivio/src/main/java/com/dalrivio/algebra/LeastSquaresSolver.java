package com.dalrivio.algebra;

public class LeastSquaresSolver {
	/**
	 * Returns (XᵀX)⁻¹·Xᵀ·y, or null when the normal matrix has a pivot below 1e-15. Null scratch
	 * arrays are allocated as needed.
	 */
	public static double[] solveNormalEquations(double[][] matrix, double[] y,
												double[][] augmented,
												double[] scratch0, double[] scratch1) {
		double[][] normalMatrix = ParallelMatrixMultiplier.transposeSelfProduct(matrix);
		// invert overwrites normalMatrix with its inverse, so the next call receives the inverse.
		boolean canInvert = MatrixInverter.invert(normalMatrix, augmented, scratch0, scratch1, normalMatrix.length);
		if (canInvert)
			return ParallelMatrixMultiplier.multiplyVectorWeighted(normalMatrix, matrix, y);
		return null;
	}

	/**
	 * Builds the inverse of the normal matrix product and multiplies it with F.
	 * @param normalMatrix  input matrix
	 * @param F             right-hand matrix
	 * @return the resulting product, or null if one of the intermediate steps fails
	 */
	public static double[][] normalMatrixProduct(double[][] normalMatrix,
												   double[][] F) {
		double[][] L = MatrixOps.choleskyDecompose(normalMatrix);
		// A null from either factorization step is passed on to the caller.
		if (L == null) return null;
		double[][] R = MatrixOps.invertTriangular(L);
		if (R == null) return null;

		double[][] normalMatrixInverse = MatrixOps.multiply(transpose(R), R);
		L = R = null;
		double[][] updateVector = MatrixOps.multiply(normalMatrixInverse, F);
		normalMatrixInverse = null;
		return updateVector;
	}

	private static double[][] transpose(double[][] a) {
		double[][] t = new double[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[0].length; j++)
				t[j][i] = a[i][j];
		return t;
	}

	/**
	 * Returns false with theta untouched when the Gram matrix cannot be inverted.
	 */
	public static boolean solveViaInverse(double[][] A, double[] y,
										   double[][] scratch,
										   double[] theta) {
		double[][] G = MatrixOps.gramOf(A);
		if (!MatrixInverter.invert(G, scratch, null, null, G.length)) return false;
		MatrixOps.applyInverse(G, A, y, theta);
		return true;
	}
	/**
	 * G must be m×m and Ginv m×2m, where m is A's column count. Gauss-Jordan is used whatever the
	 * size.
	 */
	public static boolean solveGramSystem(double[][] A, double[] y, double[][] G, double[][] Ginv,
										  double[] temp, double[] theta) {
		int m = A[0].length, n = A.length;
		// G is accumulated with +=, so old values must be cleared first.
		for (int i = 0; i < m; i++)
			for (int j = 0; j < m; j++)
				G[i][j] = 0.0;
		// Example: A = [[1,2],[3,4]] gives G[0][1] = 1·2 + 3·4 = 14.
		for (int i = 0; i < m; i++)
			for (int k = 0; k < n; k++) {
				double aki = A[k][i];
				for (int j = 0; j < m; j++) {
					G[i][j] += aki * A[k][j];
				}
			}
		// G is inverted in place; Ginv serves as the working array
		if (!MatrixInverter.invertGaussJordan(G, Ginv)) return false;
		MatrixOps.applyGramInverse(G, A, y, temp, theta);
		return true;
	}
}
