/*
 * Plain dot product and matrix-vector product over dense double arrays, bounded by the first
 * argument's length (dot) and the vector's length (multiply).
 */
package com.dalrivio.algebra;

public class VectorMath {

	public static double dot(double[] left, double[] right) {
		double sum = 0.0;
		int length = left.length;
		for (int index = 0; index < length; index++) {
			sum += left[index] * right[index];
		}
		return sum;
	}

	/**
	 * result must not be vector itself.
	 */
	public static void multiply(double[][] matrix, double[] vector, double[] result) {
		int rows = matrix.length;
		int columns = vector.length;
		for (int row = 0; row < rows; row++) {
			double[] matrixRow = matrix[row];
			double sum = 0.0;
			for (int column = 0; column < columns; column++) {
				sum += matrixRow[column] * vector[column];
			}
			result[row] = sum;
		}
	}
}
